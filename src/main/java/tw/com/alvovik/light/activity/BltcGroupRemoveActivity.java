/*
 * Lets the user multi-select groups in a grid and delete them. Confirm first scans the selected
 * groups, and for the first one with an offline member it shows a warning offering to proceed or
 * go back. With no offline member, removal runs at once. Each removed group is deleted from the
 * database, loses its app scenes and scenes and the timers aimed at its address, and gets one
 * delete-group mesh command per member. It is then dropped from BltcGroups, the list is saved
 * once, and the screen closes.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.DelGroupRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class BltcGroupRemoveActivity extends BaseActivity{
    private String TAG = "BltcGroupRemoveActivity";

    private ImageView imageBack;
    private GridView gridGroups;
    private BltcTwoButtonBar twoButtonBar;

    private BltcGroups bltcGroups;
    private BltcGroupRemoveListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_remove);

        bltcGroups = BltcGroups.getInstance();
        mAdapter = new BltcGroupRemoveListAdapter(this);

        gridGroups = findViewById(R.id.grid_list_group);
        gridGroups.setAdapter(mAdapter);

        twoButtonBar = findViewById(R.id.two_button_bar_group_remove);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });
    }

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // go and noGo are created once per listener and are reused by the warning dialog and both
        // buttons.
        final Runnable go = new Runnable() {
            @Override
            public void run() {
                removeGroup();
            }
        };
        final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        };

        @Override
        public void clickLeft() {
            // The first selected group with an offline member shows a warning, offering go and
            // noGo. go runs directly only when no warning was shown.
            boolean isWarningOffLine = false;
            // Scans adapter positions; each group is looked up by the name shown at that position.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.isSelected(i)) {
                    String itemName = mAdapter.getItem(i);
                    BltcGroup group = bltcGroups.get(itemName);
                    BltcLight offLine = BltcGroups.getOffLineMember(group);
                    if (offLine != null) {
                        // Only the first selected group with an offline member is reported, and
                        // the loop stops there.
                        BltcUtil.showGroupMemberOffLineWarning(BltcGroupRemoveActivity.this, group.name, offLine.name, go, noGo);
                        isWarningOffLine = true;
                        break;
                    }
                }
            }

            if (!isWarningOffLine) {
                go.run();
            }
        }

        @Override
        public void clickRight() {
            noGo.run();
        }
    };

    /**
     * The loop tests the count and then decrements it, so with 3 groups the body sees indices 2,
     * 1, 0. The list is saved only if at least one index was selected, and the screen closes
     * either way.
     */
    private void removeGroup() {
        int size = bltcGroups.size();
        boolean removed = false;

        while (size-- > 0) {
            if (mAdapter.isSelected(size)) {
                // Groups are matched by displayed name, so the adapter's sorted order need not
                // match the order inside bltcGroups.
                String groupName = mAdapter.getItem(size);
                BltcGroup group = bltcGroups.get(groupName);

                // A name with no matching group skips the cleanup, yet remove and the removed flag
                // still run.
                if (group != null) {
                    // Clean-up order: database, scenes, timers, then the member commands; the
                    // in-memory list entry is dropped afterwards.
                    DatabaseController.getInstance().removeGroup(group);
                    removeGroupAppSceneAndScene(group);
                    removeTimerTargetToGroup(group);
                    this.removeGroupMember(group);
                }
                bltcGroups.remove(group);

                removed = true;
            }
        }
        if (removed)
            bltcGroups.save();

        onBackPressed();
    }

    /**
     * Iterates over a copy, so changes to group.appScenes during each removal cannot disturb the
     * loop.
     */
    private void removeGroupAppSceneAndScene(BltcGroup group) {
        List<BltcAppScene> removeAppScene = new ArrayList<>();
        for (BltcAppScene bltcAppScene : group.appScenes) {
            removeAppScene.add(bltcAppScene);
        }

        for (BltcAppScene bltcAppScene : removeAppScene) {
            BltcSceneController.removeAppSceneAndScene(group.meshAddress, bltcAppScene);
        }
    }

    private void removeTimerTargetToGroup(BltcGroup group) {
        BltcScheduleSetController timeSetController = BltcScheduleSetController.getInstance();
        BltcTimers bltcTimers = BltcTimers.getInstance();

        // Walks from the last index down, so a removal cannot shift an unvisited timer into an
        // already visited slot. Timers are matched by target mesh address.
        for (int i = bltcTimers.size() - 1; i >= 0; i--) {
            BltcTimers.BltcTimer timer = bltcTimers.getTimer(i);
            if (timer.targetMeshAddr == group.meshAddress)
                bltcTimers.removeTimerAndScheduleSet(timer.name, group.meshAddress);
        }
    }

    /**
     * Queues one delete-group command per member address; the commands run later from
     * MeshCmdQueue, and removal does not wait for them.
     */
    private void removeGroupMember(final BltcGroup g){
        for (int i=0;i<g.getMemberSize();i++){
            MeshCmdQueue.getInstance().Offer(new DelGroupRunnable(g.getMemberAddr(i),g.meshAddress));
        }
    }

    /**
     * Multi-select list marked with a minus icon, in which every group shows the same group icon;
     * names follow the order built by getGroups.
     */
    private class BltcGroupRemoveListAdapter extends BltcIconListAdapter {
        private ArrayList<BltcGroup> mGroups = new ArrayList<>();

        public BltcGroupRemoveListAdapter(Context context){
            super(context);
            super.setSelectedIcon(R.drawable.icon_mark_minus);
            super.setSelectedMode(SelectMode.MULTI_SELECT);

            ArrayList<Integer> IconIds = new ArrayList<Integer>();
            ArrayList<String> NameStings = new ArrayList<String>();

            Integer tempGroupInt = 0;
            String  tempGroup;
            getGroups();

            for (int i=0;i<mGroups.size();i++) {
                BltcGroup group = mGroups.get(i);
                if (group != null) {
                    tempGroup = group.name;
                    NameStings.add(tempGroup);
                    tempGroupInt = R.drawable.icon_group_on;
                    IconIds.add(tempGroupInt);
                }
            }

            Integer[] iconIdArray = IconIds.toArray(new Integer[mGroups.size()]);
            String[] NameStringArray = NameStings.toArray(new String[mGroups.size()]);
            super.setData(iconIdArray, NameStringArray);
        }

        /**
         * Groups with sort of 0 or less come first, ordered by ascending mesh address, followed by
         * groups with positive sort, ordered by ascending sort. For example, A(sort 0, addr 3),
         * B(sort 2), C(sort 0, addr 1) and D(sort 1) give C, A, D, B.
         */
        private void getGroups(){
            mGroups.clear();
            BltcGroups bltcGroups = BltcGroups.getInstance();
            ArrayList<BltcGroup> sortArrList = new ArrayList<>();
            ArrayList<BltcGroup> unsortArrList = new ArrayList<>();
            for (int k=0; k<bltcGroups.size(); k++){
                if (bltcGroups.get(k).sort > 0)
                    sortArrList.add(bltcGroups.get(k));
                else
                    unsortArrList.add(bltcGroups.get(k));
            }
            Collections.sort(unsortArrList, new Comparator<BltcGroup>() {
                @Override
                public int compare(BltcGroup o1, BltcGroup o2) {
                    return o1.meshAddress - o2.meshAddress;
                }
            });
            mGroups.addAll(unsortArrList);
            Collections.sort(sortArrList, new Comparator<BltcGroup>() {
                @Override
                public int compare(BltcGroup o1, BltcGroup o2) {
                    return o1.sort - o2.sort;
                }
            });
            mGroups.addAll(sortArrList);
        }
    }
}
