// Stand-in for the mesh SDK's status-refresh parameters, written from the app's calls.
package com.telink.bluetooth.light;

public class LeRefreshNotifyParameters extends Parameters {
    /** Online-status requests after each login. */
    public void setRefreshRepeatCount(int count) {
        set(PARAM_REFRESH_REPEAT_COUNT, count);
    }

    public void setRefreshInterval(int ms) {
        set(PARAM_REFRESH_INTERVAL, ms);
    }
}
