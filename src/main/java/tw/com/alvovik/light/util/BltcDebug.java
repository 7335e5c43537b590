/*
 * Collects static debug helpers: a status-code-to-name lookup, an appending log file writer, and a
 * check list of device MAC strings. The check list is used in order: initCheckControlMac clears
 * the flags, checkFoundDeviceMac marks each found address, and dumpNoCheckedMac builds the
 * summary. The flags are static, so they persist across calls until cleared. dumpMacNotInApp and
 * dumpInAppMacList read the BltcLights singleton instead of the flags.
 */
package tw.com.alvovik.light.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

public class BltcDebug {
    public static final boolean BLTC_DBG = true;
    public static final boolean LOG_TO_FILE_ENABLE = false;

    public static void DbgLog(String tag, String msg) {
    }

    /**
     * Formats the current wall-clock time with the pattern shown. A new SimpleDateFormat is made
     * per call, so no instance of that non-thread-safe formatter is shared between threads.
     */
    private static String getCurrentTime() {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:.ss.SSS");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Maps a numeric status code to its constant name through a switch; for example, 52 gives
     * STATUS_OTA_PROGRESS and 13 gives STATUS_UPDATE_ALL_MESH_COMPLETED. A code with no case, such
     * as 6, returns the empty string rather than null, so callers can concatenate the result
     * directly.
     */
    public static String getDeviceInfoStatsuName(int statsu) {
        String result = "";
        switch (statsu) {
            case 0:
                result = "STATUS_CONNECTING";
                break;

            case 1:
                result = "STATUS_CONNECTED";
                break;

            case 21:
                result = "STATUS_GET_LTK_FAILURE";
                break;

            case 20:
                result = "STATUS_GET_LTK_COMPLETED";
                break;

            case 2:
                result = "STATUS_LOGINING";
                break;

            case 3:
                result = "STATUS_LOGIN";
                break;

            case 4:
                result = "STATUS_LOGOUT";
                break;

            case 5:
                result = "STATUS_ERROR_N";
                break;

            case 52:
                result = "STATUS_OTA_PROGRESS";
                break;

            case 50:
                result = "STATUS_OTA_COMPLETED";
                break;

            case 51:
                result = "STATUS_OTA_FAILURE";
                break;

            case 60:
                result = "STATUS_GET_FIRMWARE_COMPLETED";
                break;

            case 61:
                result = "STATUS_GET_FIRMWARE_FAILURE";
                break;

            case 40:
                result = "STATUS_MESH_SCAN_COMPLETED";
                break;

            case 41:
                result = "STATUS_MESH_SCAN_TIMEOUT";
                break;

            case 30:
                result = "STATUS_MESH_OFFLINE";
                break;

            case 11:
                result = "STATUS_UPDATING_MESH";
                break;

            case 10:
                result = "STATUS_UPDATE_MESH_COMPLETED";
                break;

            case 12:
                result = "STATUS_UPDATE_MESH_FAILURE";
                break;

            case 13:
                result = "STATUS_UPDATE_ALL_MESH_COMPLETED";
                break;

            case 70:
                result = "STATUS_DELETE_COMPLETED";
                break;

            case 71:
                result = "STATUS_DELETE_FAILURE";
                break;
        }
        return result;
    }

    /**
     * Chosen lazily on the first logToFile call and then kept for the life of the process, so
     * every line from one run goes to the same file.
     */
    private static String logFileName;

    /**
     * Names the file after the current minute as yyyyMMddHHmm digits plus ".log". Two runs that
     * start in the same minute get the same name, and the second run appends to the first run's
     * file.
     */
    public static String getLogFileName() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        return sdf.format(new Date(System.currentTimeMillis())) + ".log";
    }

    private static void logToFile (String contents) {
        if (logFileName == null || logFileName.isEmpty()) {
            logFileName = getLogFileName();
        }

        // The log lives in a BLTC_LOG folder under the external storage root. mkdirs creates any
        // missing parents, and its result is not checked, so a failure surfaces later as an
        // IOException from the writer.
        File root = Environment.getExternalStorageDirectory();
        String pathString = root.getAbsolutePath() + File.separator + "BLTC_LOG";
        File filePath = new File(pathString);

        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        File file = new File(filePath, logFileName);

        // A failed createNewFile only prints its stack trace; FileWriter in append mode also
        // creates the file when it is missing.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // The writer opens in append mode and is closed after each line, so every call pushes
            // its line to disk. On an IOException the stack trace is printed and the line is lost.
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.append(contents);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returned by the lookup when a MAC is absent; a negative value cannot collide with an array
     * index.
     */
    private static final int NOT_EXIST = -100;
    /**
     * Fixed list of device MAC strings in upper-case, colon-separated form. Matching is exact
     * string equality, so a lower-case or differently separated address counts as not listed.
     */
    private static final String[] controlMacList = {
            "68:EC:62:00:00:0B" ,
            "68:EC:62:00:00:E1" ,
            "68:EC:62:00:10:E1" ,
            "68:EC:62:00:AE:41" ,
            "68:EC:62:00:AE:45" ,
            "68:EC:62:00:AE:47" ,
            "68:EC:62:00:AE:49" ,
            "68:EC:62:00:AE:4A" ,
            "68:EC:62:00:AE:4B" ,
            "68:EC:62:00:AE:AB" ,
            "68:EC:62:00:AE:C7" ,
            "68:EC:62:00:B3:2B" ,
            "68:EC:62:00:B3:2C" ,
            "68:EC:62:00:B3:2D" ,
            "68:EC:62:00:B3:2E" ,
            "68:EC:62:00:B3:30" ,
            "68:EC:62:00:B3:31" ,
            "68:EC:62:00:B3:32" ,
            "68:EC:62:00:B3:33" ,
            "68:EC:62:00:B3:34" ,
            "68:EC:62:00:B3:35" ,
            "68:EC:62:00:B3:36" ,
            "68:EC:62:00:B3:37" ,
            "68:EC:62:00:B3:38" ,
            "68:EC:62:00:B3:39" ,
            "68:EC:62:00:B3:3A" ,
            "68:EC:62:00:B3:3C" ,
            "68:EC:62:00:B3:3D" ,
            "68:EC:62:00:B3:3E" ,
            "68:EC:62:00:B3:3F" ,
            "68:EC:62:00:B3:40" ,
            "68:EC:62:00:B3:42" ,
            "68:EC:62:00:B3:43" ,
            "68:EC:62:00:B3:44" ,
            "68:EC:62:00:B3:45" ,
            "68:EC:62:00:B3:46" ,
            "68:EC:62:00:B3:48" ,
            "68:EC:62:00:B3:49" ,
            "68:EC:62:00:B3:4B" ,
            "68:EC:62:00:B3:4C" ,
            "68:EC:62:00:B3:4E" ,
            "68:EC:62:00:B3:4F" ,
            "68:EC:62:00:B3:51" ,
            "68:EC:62:00:B3:52" ,
            "68:EC:62:00:B3:53" ,
            "68:EC:62:00:B3:59" ,
            "68:EC:62:00:B3:5A" ,
            "68:EC:62:00:B3:5D" ,
            "68:EC:62:00:B3:5F" ,
            "68:EC:62:00:B6:4F" ,
            "68:EC:62:00:B6:51" ,
            "68:EC:62:00:B6:52" ,
            "68:EC:62:00:B6:53" ,
            "68:EC:62:00:B6:55" ,
            "68:EC:62:00:B6:59" ,
            "68:EC:62:00:B6:5B" ,
            "68:EC:62:00:B6:5C" ,
            "68:EC:62:00:B6:5D" ,
            "68:EC:62:00:B6:65" ,
            "68:EC:62:00:B6:66" ,
            "68:EC:62:00:B6:67" ,
            "68:EC:62:00:B6:6C" ,
            "68:EC:62:00:B6:6D" ,
            "68:EC:62:00:B6:6E" ,
            "68:EC:62:00:B6:6F" ,
            "68:EC:62:00:B6:70" ,
            "68:EC:62:00:B6:71" ,
            "68:EC:62:00:B6:73" ,
            "68:EC:62:00:B6:76" ,
            "68:EC:62:00:B6:77" ,
            "68:EC:62:00:B6:78" ,
            "68:EC:62:00:B6:79" ,
            "68:EC:62:00:B6:7A" ,
            "68:EC:62:00:B6:7B" ,
            "68:EC:62:00:B6:7D" ,
            "68:EC:62:00:B6:81" ,
            "68:EC:62:00:B6:82" ,
            "68:EC:62:00:B6:83" ,
            "68:EC:62:00:B6:84" ,
            "68:EC:62:00:B6:85" ,
            "68:EC:62:00:B6:8A" ,
            "68:EC:62:00:B6:8B" ,
            "68:EC:62:00:B6:8C" ,
            "68:EC:62:00:B6:8D" ,
            "68:EC:62:00:B6:8E" ,
            "68:EC:62:00:B6:8F" ,
            "68:EC:62:00:B6:94" ,
            "68:EC:62:00:B6:96" ,
            "68:EC:62:00:B6:97" ,
            "68:EC:62:00:B6:98" ,
            "68:EC:62:00:B6:99" ,
            "68:EC:62:00:B6:9E" ,
            "68:EC:62:00:B6:9F" ,
            "68:EC:62:00:B6:A0" ,
            "68:EC:62:00:B6:A1" ,
            "68:EC:62:00:B6:A2" ,
            "68:EC:62:00:B6:A3" ,
            "68:EC:62:00:B6:A8" ,
            "68:EC:62:00:B6:A9" ,
            "68:EC:62:00:B6:AA" ,
            "68:EC:62:00:B6:AB" ,
            "68:EC:62:00:B6:AC" ,
            "68:EC:62:00:B6:AD" ,
            "68:EC:62:00:B7:8D" ,
            "68:EC:62:00:B7:8E" ,
            "68:EC:62:00:B8:CC" ,
            "68:EC:62:00:B8:D1" ,
            "68:EC:62:00:B8:D6" ,
            "68:EC:62:00:B8:DF" ,
            "68:EC:62:00:B8:E0" ,
            "68:EC:62:00:B8:E5" ,
            "68:EC:62:00:B8:E9" ,
            "68:EC:62:00:B8:EA" ,
            "68:EC:62:00:B8:F3" ,
            "68:EC:62:00:B8:F4" ,
            "68:EC:62:00:B8:FD" ,
            "68:EC:62:00:B8:FE" ,
            "68:EC:62:00:B9:07" ,
            "68:EC:62:00:B9:08" ,
            "68:EC:62:00:B9:11" ,
            "68:EC:62:00:B9:12" ,
            "68:EC:62:00:B9:1B" ,
            "68:EC:62:00:B9:1C" ,
            "68:EC:62:00:B9:25" ,
            "68:EC:62:00:B9:26" ,
            "68:EC:62:01:11:FC" ,
            "68:EC:62:01:27:C7" ,
            "68:EC:62:01:29:FB"

    };
    /**
     * One flag per list entry, at the same index as in controlMacList. The array is sized from the
     * list, so adding an entry needs no other change.
     */
    private static boolean[] isMacChecked = new boolean[controlMacList.length];

    /**
     * Clears every flag before a new round of checks; without this, devices seen in an earlier
     * round still count as found.
     */
    public static void initCheckControlMac() {
        Arrays.fill(isMacChecked, false);
    }

    /**
     * Scans the list in order and returns the index of the first equal entry. A null mac never
     * equals an entry and yields NOT_EXIST.
     */
    private static int getIdxOfControlMacList(String mac) {
        for (int i = 0; i < controlMacList.length ; i++) {
            if (controlMacList[i].equals(mac)) {
                return i;
            }
        }
        return NOT_EXIST;
    }

    /**
     * Marks a listed MAC as found and returns true, or returns false for an address not in the
     * list. Marking the same MAC twice leaves the count unchanged, because each entry holds a flag
     * rather than a counter.
     */
    public static boolean checkFoundDeviceMac(String mac) {
        int idx = getIdxOfControlMacList(mac);
        if(idx == NOT_EXIST) {
            return false;
        }
        isMacChecked[idx] = true;
        return true;
    }

    /**
     * Counts the set flags and collects each unset entry on its own line. When every flag is set,
     * it returns the list length with a fixed all-found note. Otherwise it reports the found
     * count, the missing count and the missing list; for example, with 3 entries unset it reports
     * the list length minus 3 as found and lists those 3.
     */
    public static String dumpNoCheckedMac() {
        StringBuilder result = new StringBuilder();
        int isCheckedCount = 0;

        for (int i = 0; i < isMacChecked.length ; i++) {
            boolean aIsChecked = isMacChecked[i];
            if (aIsChecked) {
                isCheckedCount++;
            } else {
                result.append("\n" + controlMacList[i]);
            }
        }

        if (isCheckedCount == controlMacList.length) {
            return controlMacList.length + "pcs,全都找到";
        }
        return "找到" + isCheckedCount + "pcs,沒找到" + (controlMacList.length - isCheckedCount) + "pcs,列表如下" + result.toString();
    }

    /**
     * Checks each listed MAC against the BltcLights singleton with isExist and lists those the
     * singleton does not hold, ending with a total line. It reads the stored device collection,
     * not the scan flags, so it does not depend on initCheckControlMac.
     */
    public static String dumpMacNotInApp() {
        int totalCount = 0;
        BltcLights bltcDevices = BltcLights.getInstance();
        StringBuilder result = new StringBuilder("Devices not in app");
        for (int i = 0; i < controlMacList.length; i ++) {
            if (!bltcDevices.isExist(controlMacList[i])) {
                totalCount++;
                result.append("\n" + controlMacList[i] + ",not in app");
            }
        }
        result.append("\n,total " + totalCount + " pcs");
        return result.toString();
    }

    /**
     * Collects the MAC strings of every stored device, skipping null devices and devices without a
     * MAC. The strings are sorted, so the output order does not depend on storage order, and they
     * are returned one per line under a header.
     */
    public static String dumpInAppMacList() {
        BltcLights bltcDevices = BltcLights.getInstance();
        ArrayList<String> macList = new ArrayList<>();
        for (int i = 0; i < bltcDevices.size(); i ++) {
            BltcLight aDevice = bltcDevices.get(i);
            if (aDevice != null && aDevice.macAddress != null) {
                macList.add(aDevice.macAddress);
            }
        }
        Collections.sort(macList);
        StringBuilder result = new StringBuilder("Device in app");
        for (int i = 0; i < macList.size(); i++) {
            result.append("\n" + macList.get(i));
        }
        return result.toString();

    }
}
