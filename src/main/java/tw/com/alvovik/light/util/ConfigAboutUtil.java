package tw.com.alvovik.light.util;

import android.os.Build;

public class ConfigAboutUtil {
    /**
     * whether running on android 15 or above
     * @return true if running on android 15 or above
     */
    public static boolean isAndroid15OrAbove(){
        // API level 35 and every later level count as Android 15 or above.
        int sdkInt = Build.VERSION.SDK_INT;
        return (sdkInt >= 35);  // 35 (0x23): Android 15
    }
}
