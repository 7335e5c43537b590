/*
 * Runs queued mesh commands one at a time through a lazily created shared instance. Offer()
 * attaches a callback so that each command's success or failure starts the next one. It starts the
 * queue itself only when nothing is running.
 */
package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 將事件循環雙執行緒還有定時器轉換成執行緒列隊for mesh cmd
 */
public class MeshCmdQueue {
    private static volatile MeshCmdQueue meshCmdQueue;
    Queue<MeshCmdRunnable> mQueue = new LinkedList<MeshCmdRunnable>();

    private boolean isRunning = false;

    public static MeshCmdQueue getInstance() {
        if(meshCmdQueue == null) {
            synchronized (MeshCmdQueue.class) {
                if(meshCmdQueue == null)
                    meshCmdQueue = new MeshCmdQueue();
            }
        }
        return meshCmdQueue;
    }

    public void Offer(MeshCmdRunnable cmdRunnable){
        // This replaces any callback already set on the command.
        cmdRunnable.setRunCmdCallback(new MeshCmdRunnable.RunCmdCallback() {
            @Override
            public void onSuccess() {
                runQueue();
            }

            @Override
            public void onFail() {
                runQueue();
            }
        });

        mQueue.offer(cmdRunnable);

        if (!isRunning) {
            runQueue();
        }
    }

    /**
     * Example: offering A to an idle queue runs A at once, while offering B with A pending only
     * queues B. A's callback then polls and runs B, and B's callback finds the queue empty and
     * clears isRunning. If run() throws, isRunning keeps its old value.
     */
    private void runQueue() {
        if (mQueue.isEmpty()) {
            isRunning = false;
        } else {
            try {
                MeshCmdRunnable meshCmdRunnable = mQueue.poll();
                meshCmdRunnable.run();
                isRunning = true;
            } catch (Exception e) {
                Log.e("MeshCmdQueue",e.toString());
                e.printStackTrace();
            }
        }
    }

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    public int size() {
        return mQueue.size();
    }
}
