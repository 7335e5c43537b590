/*
 * Shows what each button of a multi-button wall switch is set to do: a target name and an action
 * text, or a not-set icon. A subclass first sets key and layoutId, then calls onCreateView here,
 * which inflates that layout and sizes every per-button array to key; the subclass then binds the
 * views for each position. setPositionSetting stores one button's function, target address and
 * scene id and redraws that row, and onResume redraws all rows from the stored values through
 * updateSetting.
 */
package tw.com.alvovik.light.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class WsSettingBaseFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();
    /**
     * Button count; every array below gets this length, so a subclass must set it before
     * onCreateView runs.
     */
    protected int key = 1;
    /**
     * Layout inflated by onCreateView; subclasses replace it before calling super.
     */
    protected int layoutId = R.layout.fragment_ws_setting_key1;

    /**
     * Per-button settings indexed by position; they stay in the fragment so onResume can redraw
     * every row from them.
     */
    protected int[] functions;
    protected int[] groupIds;
    protected int[] sceneIds;

    protected ImageView[] wsNotSettings;
    protected TextView[] targetTexts;
    protected TextView[] actionTexts;
    protected RelativeLayout[] wsClickLayouts;

    public static int WS_OFF = 0x0000;
    public static int WS_ON = 0x0001;
    public static int WS_ON_OFF = 0x0002;
    public static int WS_SCENE = 0x0003;
    public static int WS_SCENE_ON_OFF = 0x0004;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(layoutId, container, false);

        // The arrays start at zero, so until setPositionSetting gives a position a nonzero group,
        // that button shows the not-set icon.
        functions = new int[key];
        groupIds = new int[key];
        sceneIds = new int[key];
        Arrays.fill(functions, 0);
        Arrays.fill(groupIds, 0);
        Arrays.fill(sceneIds, 0);

        // The view slots are left empty here; the subclass fills each one after this returns, and
        // setPositionSetting writes into them, so it needs them filled first.
        wsNotSettings = new ImageView[key];
        targetTexts = new TextView[key];
        actionTexts = new TextView[key];
        wsClickLayouts = new RelativeLayout[key];

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Redraws every row from the stored values each time the fragment comes back to the front.
        updateSetting();
    }

    protected OnRemoteKeyClickListener listener;
    public interface OnRemoteKeyClickListener {
        void onClickListener(View view, int key);
    }

    public void setOnClickListener(OnRemoteKeyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards a click on a button row to the outer listener, together with the row's position,
     * which indexes the same arrays as setPositionSetting.
     */
    protected static class OnKeyClickListener implements View.OnClickListener {
        private final OnRemoteKeyClickListener listener;
        private final int type;

        /**
         * 建制
         */
        public OnKeyClickListener(int type, OnRemoteKeyClickListener listener) {
            this.type = type;
            // The listener is captured here, so one set later through setOnClickListener does not
            // reach views that are already wired.
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onClickListener(v, type);
        }
    }

    protected void updateSetting() {

        for (int i = 0; i < key; i++) {
            setPositionSetting(i, this.functions[i], this.groupIds[i], this.sceneIds[i]);
        }
    }

    /**
     * Turns a mesh address into a display name: 0 and 0xFFFF mean all, 1 to 0x7FFF name a single
     * light, and 0x8000 to 0xFFFE name a group; anything outside 0 to 0xFFFF gives an empty
     * string.
     */
    protected String getTargetName(int targetMesh) {

        // 確認目標對映位址是否在正常範圍
        if (targetMesh < 0x0000) return "";
        if (targetMesh > 0xFFFF) return "";

        if (targetMesh == 0x0000) {
            return BltcUtil.getStringResource(R.string.target_all);
        } else if (targetMesh < 0x8000) {
            // A light with no record or no name gives an empty string.
            BltcLight light = BltcLights.getInstance().getByMeshAddress(targetMesh);
            if (light != null && light.name != null) {
                return light.name;
            } else {
                return "";
            }
        } else if (targetMesh == 0xFFFF) {
            return BltcUtil.getStringResource(R.string.target_all);
        } else {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(targetMesh);
            if (group != null && group.name != null) {
                return group.name;
            } else {
                // For example, 0x8001 with no stored group, or a group with no name, falls back to
                // the default name built for that address.
                return BltcGroups.getInstance().getGroupDefaultName(targetMesh);
            }
        }
    }

    /**
     * 設定按鈕設定
     *
     * @param position 按鈕位置
     * @param function 功能
     * @param groupId  目標位址
     * @param sceneId  情境編號
     */
    public void setPositionSetting(int position, int function, int groupId, int sceneId) {
        BltcDebug.DbgLog(TAG, "setPositionSetting position: " + position +
                ", function: " + function +
                ",groupId: " + groupId +
                ", sceneId: " + sceneId);

        // Values are stored before drawing so that updateSetting can redraw them later; position
        // must be below key.
        this.functions[position] = function;
        this.groupIds[position] = groupId;
        this.sceneIds[position] = sceneId;

        // A target of 0 marks the button as not set: only the icon's visibility changes, and the
        // text views keep whatever they held.
        if (groupIds[position] == 0x0000) {
            wsNotSettings[position].setVisibility(View.VISIBLE);
        } else {
            wsNotSettings[position].setVisibility(View.GONE);
            targetTexts[position].setText(getTargetName(this.groupIds[position]));

            if (functions[position] == WS_ON) {
                actionTexts[position].setText(getString(R.string.remote_key_funcetion_name_on));
            } else if (functions[position] == WS_ON_OFF) {
                actionTexts[position].setText(getString(R.string.remote_key_funcetion_name_on_off));
            } else if (functions[position] == WS_SCENE) {

                // The scene is looked up by target and scene id; with no saved scene, a default
                // name is built from the scene number.
                BltcAppScene scene = BltcSceneController.getAppScene(this.groupIds[position], this.sceneIds[position]);
                if (scene != null) {
                    actionTexts[position].setText(scene.name);
                } else {
                    int sceneNumber = BltcSceneController.getAppSceneId(this.groupIds[position], this.sceneIds[position]);
                    actionTexts[position].setText(BltcSceneController.getDefaultAppSceneName(sceneNumber));
                }
            } else if (functions[position] == WS_SCENE_ON_OFF) {

                // Same lookup as the scene case, with the off label appended after a slash, giving
                // scene name + "/" + off.
                BltcAppScene scene = BltcSceneController.getAppScene(this.groupIds[position], this.sceneIds[position]);
                if (scene != null) {
                    actionTexts[position].setText(scene.name + "/" + getString(R.string.remote_key_funcetion_name_off));
                } else {
                    int sceneNumber = BltcSceneController.getAppSceneId(this.groupIds[position], this.sceneIds[position]);
                    actionTexts[position].setText(BltcSceneController.getDefaultAppSceneName(sceneNumber) + "/" + getString(R.string.remote_key_funcetion_name_off));
                }
            } else {
                // WS_OFF and any unrecognised function code both show the off label.
                actionTexts[position].setText(getString(R.string.remote_key_funcetion_name_off));
            }
        }
    }

}
