/*
 * Turns a send action and a failure action into a queued command that resends on a timer until a
 * subclass ends it or the attempts run out.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.util.BltcDebug;

/**
 * 將事件循環雙執行緒還有定時器轉換成執行緒列隊for mesh cmd
 * 傳接口，以timer處理flow
 */
public class MeshCmdRunnableV2 extends MeshCmdRunnable {
    private Runnable mRunnableSendCmd;
    private Runnable mRunnableHandleFail;
    protected int retryCnt = 0;
    protected Timer mTimer = new Timer();

    public void setRunnable(Runnable sendCmd, Runnable handleFail) {
        mRunnableSendCmd = sendCmd;
        mRunnableHandleFail = handleFail;
    }

    public void go() {
        MeshCmdQueue.getInstance().Offer(this);
    }

    @Override
    public void run() {
        BltcDebug.DbgLog("MeshCmdRunnableV2","run()");
        // The first attempt runs directly on the calling thread, and later attempts run on the
        // Timer thread.
        new TimeoutTask().run();
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            // With the limit of 3, sends happen at 0, 3000 and 6000 ms. The task at 9000 ms finds
            // retryCnt at 3 and runs the failure action instead.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;

                mRunnableSendCmd.run();//send cmd

                if(mTimer != null) {
                    mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);//timer任務
                }
                BltcDebug.DbgLog("MeshCmdRunnableV2","TimeoutTask.run(),retryCnt=" + retryCnt);
            } else {
                BltcDebug.DbgLog("MeshCmdRunnableV2","TimeoutTask.run(), retryCnt=" + retryCnt + ",over limit");

                //fail handler
                mRunnableHandleFail.run();

                end();
            }
        }
    }

    protected void end() {
        BltcDebug.DbgLog("MeshCmdRunnableV2","end," + toString());
        // Clearing mTimer stops a running TimeoutTask from scheduling another attempt, and it
        // makes a repeated end() call do nothing.
        if(mTimer != null) {
            BltcDebug.DbgLog("MeshCmdRunnableV2",mTimer.toString() + " cancel");
            mTimer.cancel();
            mTimer = null;
        }
    }

}
