/*
 * Collects the firmware version of every light that is not offline. It reports the whole
 * address-to-version map through a callback once all have answered or the retries run out. The
 * constructor seeds the map with an empty version per address, registers a version listener,
 * broadcasts one request and arms a 1500 ms timeout on a private HandlerThread. Each reply pushes
 * the timeout back and records its version on that thread, so after construction the map is
 * changed only there. When the timeout fires, missing addresses are asked one by one for up to two
 * more rounds, and then end() unregisters the listener and stops the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.Strings;

import java.util.HashMap;
import java.util.Map;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class GetAllFwVerHelper {
    private Handler mHandler;
    private Callback mCallback;
    /**
     * An empty string means no reply yet; isAllReceived and the retry loop both test for it.
     */
    private HashMap<Integer, String> fwVerMap = new HashMap<>();
    private final String TAG = "GetAllFwVerHelper";
    
    private BltcLights bltcLights = BltcLights.getInstance();

    private int retryCount = 0;
    private final int RETRY_COUNT_MAX = 3;

    private int receivedCnt = 0;

    public interface Callback {
        void onSuccess(HashMap<Integer, String> fwVerMap);
        void onFalid(HashMap<Integer, String> fwVerMap);
    }

    public GetAllFwVerHelper(Callback callback) {
        this.mCallback = callback;

        //  start background handler thread
        HandlerThread thread = new HandlerThread("GetAllFwVerHelper");
        thread.start();
        this.mHandler = new Handler(thread.getLooper());

        //  set data
        for(int i = 0 ; i < bltcLights.size() ; i++) {
            BltcLight light = bltcLights.get(i);
            // Offline lights get no entry, so they are not waited for.
            if(light != null && light.status != ConnectionStatus.OFFLINE)
                this.fwVerMap.put(light.meshAddress, "");
        }
        BltcMeshCommand.getInstance().addFwVerListener(fwVerListener);

        getAllFwVer();
        BltcDebug.DbgLog(TAG, "start, total online size=" + fwVerMap.size());
    }

    private void getAllFwVer() {
        //  broadcast address
        BltcMeshCommand.getInstance().getFwVer(65535);

        // With no online lights the map is empty, so the first timeout reports success.
        mHandler.postDelayed(runnableReceiveFwTimeOut, RECEIVE_FW_TIME_OUT);
    }

    private BltcMeshCommand.FwVerListener fwVerListener = new BltcMeshCommand.FwVerListener() {
        @Override
        public void updateFwVer(final int meshAddr, final String fwVer, int chipType , int otaCode) {
            // Removing and reposting turns the timeout into a quiet period: it fires only 1500 ms
            // after the last reply.
            mHandler.removeCallbacks(runnableReceiveFwTimeOut);

            mHandler.postDelayed(runnableReceiveFwTimeOut, RECEIVE_FW_TIME_OUT);

            // This callback may run on another thread, so the map update is handed to the handler
            // thread, where the timeout runnable also reads the map.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // put returns the previous value, so an empty value or null (an address that
                    // was not seeded) counts as a first reply. An empty fwVer leaves the entry
                    // still missing.
                    if(Strings.isEmpty(fwVerMap.put(meshAddr, fwVer))) {
                        receivedCnt ++;
                        BltcDebug.DbgLog(TAG, "fwVerListener, add new, deviceAddr=" + meshAddr + ",ver=" + fwVerMap.get(meshAddr)
                        + ",receivedCnt=" + receivedCnt);
                    } else
                        BltcDebug.DbgLog(TAG, "fwVerListener, update, deviceAddr=" + meshAddr + ",ver=" + fwVerMap.get(meshAddr));
                }
            });



        }
    };

    private final int RECEIVE_FW_TIME_OUT = 1500;
    private Runnable runnableReceiveFwTimeOut = new Runnable() {
        @Override
        public void run() {
            if(isAllReceived()) {
                if (mCallback != null)
                    mCallback.onSuccess(fwVerMap);

                end();

            } else {
                // Example with RETRY_COUNT_MAX 3: the first timeout makes retryCount 1 and
                // resends, the second makes it 2 and resends, and the third makes it 3 and fails.
                retryCount ++;

                if(retryCount < RETRY_COUNT_MAX) {
                    int count = 0;
                    for(Map.Entry<Integer, String> entry : fwVerMap.entrySet()) {
                        if(Strings.isEmpty(entry.getValue())) {
                            BltcMeshCommand.getInstance().getFwVer(entry.getKey());
                            BltcDebug.DbgLog(TAG, "retryCount=" + retryCount + ", deviceAddr=" + entry.getKey() + ",count=" + count);
                            count ++;
                        }
                    }

                    BltcDebug.DbgLog(TAG, "detect receive FW time out again");
                    mHandler.postDelayed(runnableReceiveFwTimeOut, RECEIVE_FW_TIME_OUT);
                } else {
                    if (mCallback != null)
                        mCallback.onFalid(fwVerMap);

                    end();
                }
            }
        }
    };

    private boolean isAllReceived() {
        for(Map.Entry<Integer, String> entry : fwVerMap.entrySet()) {
            if(Strings.isEmpty(entry.getValue()))
                return false;
        }
        return true;
    }

    private void end() {
        // Drops the pending timeout and any queued map updates before the looper quits. The
        // callback has already received the live fwVerMap itself.
        mHandler.removeCallbacksAndMessages(null);

        BltcMeshCommand.getInstance().removeFwVerListener(fwVerListener);
        BltcDebug.DbgLog(TAG, "end, receivedCnt=" + receivedCnt + ",total online size=" + fwVerMap.size());
        // Once the looper quits, posts from a late reply are no longer run.
        mHandler.getLooper().quit();
    }


}
