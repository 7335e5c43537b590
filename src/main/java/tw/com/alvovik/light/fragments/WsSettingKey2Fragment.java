/*
 * Two-button version: sets key to 2 and its own layout before the base class inflates the layout
 * and sizes the arrays, then binds each row's action text, target text and not-set icon into slots
 * 0 and 1. Each click layout gets a handler carrying its slot, so the click callback and
 * setPositionSetting share the same 0-based positions.
 */
package tw.com.alvovik.light.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

public class WsSettingKey2Fragment extends WsSettingBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        key = 2;
        layoutId = R.layout.fragment_ws_setting_key2;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        wsClickLayouts[0] = view.findViewById(R.id.ws_2key_button_setting1_click_layout);
        ConstraintLayout layout1 = view.findViewById(R.id.ws_2key_button_setting1);
        actionTexts[0] = layout1.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[0] = layout1.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[0] = layout1.findViewById(R.id.item_ws_button_setting_not_setting_img);

        // Second row; its children share ids with the first, which is why they are searched inside
        // layout2 only.
        wsClickLayouts[1] = view.findViewById(R.id.ws_2key_button_setting2_click_layout);
        ConstraintLayout layout2 = view.findViewById(R.id.ws_2key_button_setting2);
        actionTexts[1] = layout2.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[1] = layout2.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[1] = layout2.findViewById(R.id.item_ws_button_setting_not_setting_img);

        for (int i = 0; i < wsClickLayouts.length; i++) {
            // The outer listener has to be set before this view is created, since it is copied
            // into each handler here.
            OnKeyClickListener deviceListener = new OnKeyClickListener(i, listener);
            wsClickLayouts[i].setOnClickListener(deviceListener);
        }

        return view;
    }
}
