/*
 * Adds a list of devices to one group by queuing an AddGroupRunnable per member on MeshCmdQueue
 * and gathering their results. Each result lands in one of three lists: succeeded, failed or group
 * full. Once their combined size equals the member count, the callback receives all three lists as
 * they are, not copies.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class AddGroupHelper {
    private final String TAG = getClass().getSimpleName();
    private int mGroupAddr;
    private ArrayList<Integer> mMemberList, successList = new ArrayList<>(), failList = new ArrayList<>(), fullList = new ArrayList<>();
    private ResultCallback mCallback;

    public AddGroupHelper(int groupAddr, ArrayList<Integer> memberList, ResultCallback callback) {
        mGroupAddr = groupAddr;
        mMemberList = memberList;
        mCallback = callback;
    }

    public void run() {
        for (int i = 0; i < mMemberList.size(); i++) {
            AddGroupRunnable runnable = new AddGroupRunnable(mMemberList.get(i).intValue(), mGroupAddr, new AddGroupRunnable.AddGroupResultCallback() {
                @Override
                public void onSuccess(int deviceAddr) {
                    // A repeated success for the same address is recorded once, so the total in
                    // checkEnd does not count a device twice.
                    boolean exist = false;
                    for (int j = 0; j < successList.size(); j++) {
                        if (successList.get(j).intValue() == deviceAddr) {
                            BltcDebug.DbgLog(TAG, deviceAddr+ ",already exist in successList");
                            exist = true;
                            break;
                        }
                    }
                    if (!exist)
                        successList.add(Integer.valueOf(deviceAddr));
                    checkEnd();
                }

                @Override
                public void onFail(int deviceAddr, String errorMsg) {
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(deviceAddr);
                    BltcDebug.DbgLog(TAG, "addGroup onFail, " + light.name + "(" + deviceAddr + ")," + errorMsg);
                    // Only this exact error text goes into the group-full list; any other message
                    // counts as an ordinary failure.
                    if (errorMsg.equals("group register full")) {
                        fullList.add(Integer.valueOf(deviceAddr));
                    } else {
                        failList.add(Integer.valueOf(deviceAddr));
                    }
                    checkEnd();
                }
            });
            MeshCmdQueue.getInstance().Offer(runnable);
        }
    }

    private void checkEnd(){
        // For example, with three members, two successes and one full group sum to 3 and fire the
        // callback. An empty member list queues nothing, so this check is never reached and no
        // callback is made.
        if(successList.size()+failList.size()+fullList.size()==mMemberList.size()){
            if(mCallback!=null){
                mCallback.addGroupEnd(mGroupAddr,successList,failList,fullList);
            }
        }
    }



    public interface ResultCallback{
        //groupAddr, devices (success, fail, group full)
        void addGroupEnd(int groupAddr, ArrayList<Integer> success,ArrayList<Integer> fail, ArrayList<Integer> groupFull);
    }
}
