/*
 * Runs a paged mesh pairing broadcast on its own HandlerThread and reports each newly answering
 * device once through Callback. start() registers the response listener, resets the page counter
 * and, by mMode, schedules page sends either on a fixed timeline (MODE_FIXED) or one page at a
 * time, advancing after each quiet period (MODE_FLEXIBLE). Every page goes out twice,
 * CMD_INTERVAL_MS apart. A timeout that responses keep pushing back decides when the run is
 * finished. end() or stop() clears all pending posts, unregisters the listener and quits the
 * thread, and the next start() builds a new one.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcUtil;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

public class MeshPairBroadcastHelper {
    private final String TAG = MeshPairBroadcastHelper.class.getSimpleName();

    private BltcMeshCommand meshCommand;

    /**
     * Shared by the posted runnables, the end timeout and the response listener: both timing
     * methods set it to 0, each page send raises it by one, and reaching MAX_PAGE marks the last
     * page.
     */
    private int pageIdx = 1;
    private final int MAX_PAGE = 4;
    /**
     * Quiet period in milliseconds after the last page (or, in flexible mode, after each page)
     * before the run counts as finished.
     */
    private final int END_TIME_OUT = 3000;

    protected Callback mCallback;
    /**
     * MAC addresses already reported in this run; cleared by start() so each device is reported
     * once per run.
     */
    protected ArrayList<String> mMacList = new ArrayList<>();

    private int mInterval = 2;
    private int mTimes = 3;
    private int mKeepTime = 0;
    private boolean mShow = false;
    private Handler mHandler;
    /**
     * Null after end() or stop(); start() checks it to decide whether a new thread and Handler are
     * needed.
     */
    private volatile HandlerThread mThread;

    /**
     * Fixed mode spacing between pages; CMD_INTERVAL_MS below is the gap before a page's repeat
     * send.
     */
    private final int PAGE_CMD_INTERVAL_MS = 2000;
    private final int CMD_INTERVAL_MS = 300;

    private final int MODE_FIXED = 3010;
    private final int MODE_FLEXIBLE = 3020;

    /**
     * Picks the scheduling path in start(), the meaning of the end timeout, and when responses
     * restart that timeout.
     */
    private int mMode = MODE_FIXED;


    private boolean isNewDeviceBroadcast = true;
    private boolean isOldDeviceBroadcast = true;
    /**
     * Flexible mode step: sends the next page, then arms the end timeout, whose runnable posts
     * this task again until MAX_PAGE is reached.
     */
    private Runnable taskSendPageBroadcastCmd = new Runnable() {
        @Override
        public void run() {
            // now send broadcast
            pageIdx++;
            sendBroadcastCmd(pageIdx);
            // The repeat reads pageIdx when it runs, so it resends the same page; the next
            // increment comes only after the 3000 ms end check.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcastCmd(pageIdx);
                }
            }, CMD_INTERVAL_MS);
            if (pageIdx >= MAX_PAGE) {
                if (mCallback != null) {
                    mCallback.sendPageBroadcastCmdEnd();
                }
            }
            startDetectEnd();

        }
    };

    public MeshPairBroadcastHelper() {
        meshCommand = BltcMeshCommand.getInstance();
        DbgLog("MeshPairBroadcastHelper", "init");
        mMacList.clear();
        HandlerThread thread = new HandlerThread(MeshPairBroadcastHelper.class.getSimpleName() + "HandlerThread");
        thread.start();
        mThread = thread;
        Looper looper = thread.getLooper();
        mHandler = new Handler(looper);
    }

    public void setKeepTime(int timeAfterLoseSignal) {
        this.mKeepTime = timeAfterLoseSignal;
    }

    public void setShow(boolean enableShow) {
        mShow = enableShow;
    }

    /**
     * The connected-device lookup is for logging only, and any exception in it is ignored.
     */
    public void start(Callback l) {
        DbgLog(TAG, "start");
        try {
            DeviceInfo dev = TelinkLightApplication.getApp().getConnectDevice();
            String fwVer = null;
            if (dev != null) {
                if (dev.scanRecord != null) {
                    fwVer = BltcUtil.getFwVerFromAdvertise(dev.scanRecord);
                }
            }
            DbgLog(TAG, "connectDevcie,"+dev.macAddress+",fwVer="+(fwVer==null?"null":fwVer));
        } catch (Exception ee) {
        }
        mMacList.clear();
        // Recreates the worker thread after end() or stop() has quit it; without this, later posts
        // would go to a dead looper.
        if (mThread == null) {
            HandlerThread thread = new HandlerThread(MeshPairBroadcastHelper.class.getSimpleName() + "HandlerThread");
            thread.start();
            mThread = thread;
            mHandler = new Handler(thread.getLooper());
        }
        // Registered before any send so that early responses are not missed.
        meshCommand.addMeshPariBroadcastListener(broadcastListener);
        pageIdx = 1;
        mCallback = l;

        if (mMode == MODE_FIXED) {
            sendBroadcastCmdFixdTiming();
        } else {
            sendBroadcastCmdFlexibleTiming();
        }
    }

    public void enableNewDeviceBroadcast(boolean enable) {
        isNewDeviceBroadcast = enable;
    }

    public void enableOldDeviceBroadcast(boolean enable) {
        isOldDeviceBroadcast = enable;
    }

    /**
     * Fixed timeline, for example with the direct page enabled: page 0 at 0 and 300 ms, pages 1 to
     * 4 at 600, 2600, 4600 and 6600 ms (each repeated 300 ms later), then the end check at 9600 ms
     * at the earliest.
     */
    private void sendBroadcastCmdFixdTiming() {
        mMode = MODE_FIXED;
        int totalDelay = 0;
        int directPageDelay = CMD_INTERVAL_MS;

        pageIdx = 0;

        // Page 0 is sent only when enabled through setEnableDirectConnectDeviceBoradcast;
        // otherwise totalDelay stays 0 and page 1 starts at once.
        if (enableDirectConnectDeviceBoradcast) {
            // page 0: directly connected device
            sendBroadcastCmd(0);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcastCmd(0);
                }
            }, directPageDelay);
            totalDelay += directPageDelay;
        }


        // Doubling leaves 600 ms after the first page 0 send, so both page 0 sends happen before
        // page 1.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // All four page runnables are posted together with offsets i *
                // PAGE_CMD_INTERVAL_MS; each one raises pageIdx, so they run as pages 1 to 4 in
                // order.
                for (int i = 0; i < MAX_PAGE; i++) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // now send broadcast
                            pageIdx++;
                            sendBroadcastCmd(pageIdx);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendBroadcastCmd(pageIdx);
                                }
                            }, CMD_INTERVAL_MS);
                            if (pageIdx >= MAX_PAGE) {
                                if (mCallback != null) {
                                    mCallback.sendPageBroadcastCmdEnd();
                                }
                            }
                            // In fixed mode the end timeout is armed only once, after the last
                            // page.
                            if (pageIdx >= MAX_PAGE) {
                                startDetectEnd();
                            }
                        }
                    }, i * PAGE_CMD_INTERVAL_MS);
                }
            }
        }, totalDelay * 2);


    }

    /**
     * With the same page 0 step as fixed mode, but page 1 and each later page are sent only after
     * the previous page's quiet period, so replies stretch the run.
     */
    private void sendBroadcastCmdFlexibleTiming() {
        int totalDelay = 0;
        int directPageDelay = CMD_INTERVAL_MS;

        pageIdx = 0;

        if (enableDirectConnectDeviceBoradcast) {
            sendBroadcastCmd(0);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcastCmd(0);
                }
            }, directPageDelay);
            totalDelay += directPageDelay;
        }

        // start 1st time cmd
        mHandler.postDelayed(taskSendPageBroadcastCmd, totalDelay * 2);
    }


    /**
     * Builds a setting from the current options and sends one page. Pages 1 to 3 use range 64,
     * page 4 uses 63, and page 0 uses range 0 with mesh address 0 instead of 0xffff.
     */
    private void sendBroadcastCmd(int page) {
        DbgLog(TAG, "sendBroadcastCmd, page=" + page);
        BltcMeshCommand.BroadcastSetting bltcSetting = meshCommand.new BroadcastSetting();
        bltcSetting.isNewDevices = isNewDeviceBroadcast;
        bltcSetting.isOldDevices = isOldDeviceBroadcast;
        bltcSetting.enableShow = mShow;
        bltcSetting.interval = mInterval;
        bltcSetting.times = mTimes;
        bltcSetting.keepTime = mKeepTime;
        bltcSetting.page = page;

        if (bltcSetting.page < 4) {
            bltcSetting.range = 64;
        } else {
            bltcSetting.range = 63;
        }

        // page 0 goes only to the directly connected device
        int dstMeshAddr = 0xffff;
        if (bltcSetting.page == 0) {
            bltcSetting.range = 0;
            dstMeshAddr = 0;
        }
        meshCommand.startMeshPairBroadcast(dstMeshAddr, bltcSetting);
    }

    /**
     * Off by default, so page 0 is skipped unless a caller enables it before start().
     */
    private boolean enableDirectConnectDeviceBoradcast = false;
    public void setEnableDirectConnectDeviceBoradcast(boolean enalbe) {
        enableDirectConnectDeviceBoradcast = enalbe;
    }

    private void sendBroadcastCmdToDirectDevice() {
        DeviceInfo dev = TelinkLightApplication.getApp().getConnectDevice();
        String mac = "null";
        if (dev != null) {
            if (dev.macAddress != null) {
                mac = dev.macAddress;
            }
        }
        DbgLog(TAG, "sendBroadcastCmdToDirectDevice,mac=" + mac);
        BltcMeshCommand.BroadcastSetting bltcSetting = meshCommand.new BroadcastSetting();
        bltcSetting.isNewDevices = isNewDeviceBroadcast;
        bltcSetting.isOldDevices = isOldDeviceBroadcast;
        bltcSetting.enableShow = mShow;
        bltcSetting.interval = mInterval;
        bltcSetting.times = mTimes;
        bltcSetting.keepTime = mKeepTime;
        bltcSetting.page = 0;
        bltcSetting.range = 0;

        int dstMeshAddr = 0;
        meshCommand.startMeshPairBroadcast(dstMeshAddr, bltcSetting);
    }




    /**
     * Adds a post without removing earlier ones; restartDetectEnd is the variant that replaces a
     * pending timeout.
     */
    private void startDetectEnd() {
        DbgLog(TAG, "startDetectEnd, pageIdx="+pageIdx+",END_TIME_OUT="+END_TIME_OUT);

        mHandler.postDelayed(runnableDetectEnd, END_TIME_OUT);
    }

    private void restartDetectEnd() {
        mHandler.removeCallbacks(runnableDetectEnd);
        mHandler.postDelayed(runnableDetectEnd, END_TIME_OUT);
    }

    /**
     * On timeout, fixed mode waits again until the last page is out and then ends. Flexible mode
     * sends the next page, or ends after the last one.
     */
    private Runnable runnableDetectEnd = new Runnable() {
        @Override
        public void run() {
            DbgLog(TAG, "runnableDetectEnd");
            if (mMode == MODE_FIXED) {
                if (pageIdx < MAX_PAGE) {
                    restartDetectEnd();
                } else {
                    end();
                }
            } else {
                if (pageIdx < MAX_PAGE) {
                    mHandler.post(taskSendPageBroadcastCmd);
                } else {
                    end();
                }
            }
        }
    };

    /**
     * Gives the end callback first, then drops every pending post (repeat sends included),
     * unregisters the listener and quits the thread. The callback stays set, unlike in stop().
     */
    private void end() {
        DbgLog(TAG, "end");
        if (mCallback != null) {
            mCallback.end();
        }
        mHandler.removeCallbacksAndMessages(null);
        meshCommand.removeMeshPairBroadcastListener(broadcastListener);
        HandlerThread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.quit();
        }
    }

    /**
     * Same teardown as end() but without the end callback; it also clears mCallback so later
     * responses report nothing.
     */
    public void stop() {
        DbgLog(TAG, "stop");
        mHandler.removeCallbacksAndMessages(null);
        meshCommand.removeMeshPairBroadcastListener(broadcastListener);
        HandlerThread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.quit();
        }
        mCallback = null;
    }

    /**
     * Handles each pairing response: it may push back the end timeout, and it reports the device
     * only if its MAC is new in this run.
     */
    private BltcMeshCommand.MeshPairBroadcastListener broadcastListener = new BltcMeshCommand.MeshPairBroadcastListener() {
        @Override
        public void broadcastResponse( int srcAddr, String mac, BltcLight.LightType type, int ownerAddr, BltcLight.SType stype) {
            // Locks mMacList so the duplicate check and the add happen as one step.
            synchronized (mMacList) {
                if (mMode == MODE_FLEXIBLE) {
                    restartDetectEnd();
                }
                // Before the last page in fixed mode, the timeout is not yet armed, so responses
                // do not extend anything.
                if (mMode == MODE_FIXED) {
                    if (pageIdx >= MAX_PAGE) {
                        restartDetectEnd();
                    }
                }
                // A duplicate MAC returns here, after the timeout restart above, so repeated
                // replies still keep the run alive.
                Iterator<String> iterator = mMacList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(mac)) {
                        DbgLog(TAG, mac + ",have found already");
                        return;
                    }
                }
                mMacList.add(mac);
                if (mCallback != null) {
                    mCallback.findDevice(srcAddr, mac, type, ownerAddr, stype);
                }
            }
        }
    };

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * findDevice fires once per new MAC. sendPageBroadcastCmdEnd fires when the last page is sent,
     * before its quiet period. end fires only when the timeout finishes the run, not after stop().
     */
    public static interface Callback {
        void findDevice(int srcAddress, String mac, BltcLight.LightType type, int ownerAddr, BltcLight.SType stype);
        void sendPageBroadcastCmdEnd();
        void end();
    }
}
