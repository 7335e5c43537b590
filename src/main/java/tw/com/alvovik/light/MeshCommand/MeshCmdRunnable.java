/*
 * Base type for queued mesh commands: it holds the queue's completion callback plus the 3000 ms
 * timeout and the limit of 3 attempts used by subclasses, and its own run() does nothing.
 */
package tw.com.alvovik.light.MeshCommand;

/**
 * 將事件循環雙執行緒還有定時器轉換成執行緒列隊for mesh cmd
 * 傳接口
 */
public class MeshCmdRunnable implements Runnable{
    protected RunCmdCallback mRunCmdCallback;
    protected int TIME_OUT_MS = 3000; //timer
    protected int RETRY_CNT_LIMIT = 3;

    public void setRunCmdCallback(RunCmdCallback runCmdCallback) {
        this.mRunCmdCallback = runCmdCallback;
    }

    public interface RunCmdCallback {
        void onSuccess();
        void onFail();
    }
    @Override
    public void run() {

    }
}
