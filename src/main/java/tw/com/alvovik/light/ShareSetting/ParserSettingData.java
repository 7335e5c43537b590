/*
 * Converts the app's stored mesh, lights, groups, scenes and timers to and from a JSON settings
 * string through Gson. The nested classes mirror the JSON layout field by field; parse reads a
 * string into them and getSettingString fills them from the app's singletons and writes compact
 * JSON. Static helpers translate MAC strings, timer strings and weekday bitmasks between the JSON
 * form and BltcAlarmInfo, and re-decode strings between UTF-8 and ISO-8859-1.
 */
package tw.com.alvovik.light.ShareSetting;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;

public class ParserSettingData {
    private static final String TAG = ParserSettingData.class.getSimpleName();

    /**
     * Gson maps JSON keys to these field names directly, so renaming a field changes the JSON
     * format.
     */
    public static class Setting {
        public String name;
        public String pw;
        public LightSetting[] light;
        public Scene[] scene;
        public Group[] group;
        public Timer[] timer;
        public GroupDeviceRt[] group_device_rt;

    }
    public static class LightSetting {
        public int id;
        public String name;
        public String mac;
        public int type;
        public int sorted;
    }

    public static class GroupDeviceRt {
        public int device_id;
        public int group_id;
        public int sorted;
    }

    public static class Scene {
        public int id;
        public SceneData[] scene;
    }
    public static class Group {
        public int id;
        public String name;
        public int sorted;
        public Member[] list;
    }

    public static class Timer {
        public int id;
        /**
         * Starts empty rather than null so addTimerData can append to a freshly built Timer.
         */
        public TimerData[] timer = {};
    }

    public static class TimerData {
        public int id;
        /**
         * Empty-string defaults stay in place when the JSON omits these keys, because Gson builds
         * the object through its no-argument constructor.
         */
        public String name = "";
        public String start = "";
        public String end = "";
        public boolean enable;
        public boolean date;
        @Override
        public String toString() {
            String str = "";
            str += "id=" + id;
            str += ",name=" + name;
            str += ",start=" + start;
            str += ",end=" + end;
            str += ",enable=" + enable;
            str += ",date=" + date;
            return str;
        }
    }

    public static class SceneData {
        public int scene_id;
        public String name;

    }
    public static class Member {
        public int id;
    }

    /**
     * Returns null on malformed JSON, on null or empty input, and also when the light array is
     * missing, because reading its length throws inside the try.
     */
    public static Setting parse(String jsonStr){

        Setting setting = null;

        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();

        try {
            setting = gson.fromJson(jsonStr, Setting.class);
            Log.d(TAG, "setting.lights.length=" + setting.light.length);
            BltcDebug.DbgLog(TAG, gson.toJson(setting));
        }catch( Exception e ){
            Log.d(TAG, "Exception at parse(jsonStr)\n" + e.toString());
            BltcDebug.DbgLog(TAG, "jsonStr=" + jsonStr);
            setting = null;
        }

        return setting;
    }

    public static String getSettingString() {
        // Get the database and convert it to a json string
        Setting settings = new Setting();
        // Reads name and password from the app's current mesh; the rest comes from the BltcLights,
        // BltcGroups and BltcTimers singletons.
        Mesh mesh = TelinkLightApplication.getApp().getMesh();

        settings.name = mesh.name;
        settings.pw = mesh.password;

        settings.light = BltcLights.getInstance().convertToLightSettingArray();

        // Convert light's scenes to setting json format
        Scene[] lightScene = BltcLights.getInstance().convertToLightSceneArray();
        settings.group = BltcGroups.getInstance().convertToGroupSettingArray();
        // Convert group's scenes to setting json format
        Scene[] groupScene = BltcGroups.getInstance().convertToGroupSceneSettingArray();
        // Light scenes come first, then group scenes, e.g. 2 light scenes and 3 group scenes fill
        // indexes 0-1 and 2-4.
        Scene[] allScene = new Scene[ lightScene.length + groupScene.length];
        for(int i=0 ; i<lightScene.length ; i++ )
            allScene[i] = lightScene[i];

        for(int i=0 ; i<groupScene.length ; i++ )
            allScene[lightScene.length+i] = groupScene[i];

        settings.scene = allScene;

        settings.timer = BltcTimers.getInstance().convertToTimerSettingArray();

        settings.group_device_rt = BltcGroups.getInstance().convertToGroupDeviceRtSettingArray();

        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        BltcDebug.DbgLog(TAG, "getSettingString\n" + gson.toJson(settings));

        // Pretty-printed JSON goes only to the debug log; the returned string is compact.
        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
        return gson.toJson(settings);
    }

    public static void addTimerData(Timer timer, TimerData td){
        // Arrays are fixed-size, so a copy one longer is built with td at the end, e.g. 2 existing
        // entries become 3 with td at index 2.
        TimerData[] tds = new TimerData[timer.timer.length+1];
        for(int i=0 ; i<tds.length ; i++){
            if( i < timer.timer.length ) {
                tds[i] = timer.timer[i];
            }else{
                tds[i] = td;
            }
        }

        timer.timer = tds;
    }

    public static String convertUTF8ToString(String in){
        String out = null;
        try {
            // Each char is taken back as one ISO-8859-1 byte and the bytes are decoded as UTF-8,
            // e.g. "Ã©" becomes "é"; returns null if a charset is unsupported.
            out = new String(in.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
        return out;
    }

    public static String convertStringToUTF8(String in){
        String out = null;
        try {
            // Reverse of convertUTF8ToString: each UTF-8 byte becomes one char, e.g. "é" becomes
            // "Ã©".
            out = new String(in.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
        return out;
    }

    /**
     * setting json file record the mac like 112233445566, but light's mac address is 11:22:33:44:55:66
     * so convert setting's mac address to light's mac address format.
     * @param settingMac
     * @return light's mac address
     */
    public static String settingMacToLightMac(String settingMac){
        // Takes two characters per section, so an odd trailing character is dropped, e.g. "12345"
        // becomes "12:34"; an empty string gives "".
        String macSection[] = new String[settingMac.length()/2];
        for(int i=0 ; i<(settingMac.length()/2) ; i++){
            int offset = i*2;
            macSection[i] = settingMac.substring(offset, offset+2);
        }

        StringBuilder sb = new StringBuilder();
        for(int i=0 ; i<macSection.length ; i++){
            sb.append(macSection[i]);
            if( i < (macSection.length-1) )
                sb.append(":");
        }

        return sb.toString();
    }

    // sample timerSetting: 127 08:30
    // 127 is 1111111b, one bit per weekday
    public static BltcAlarmInfo timerDataSettingToAlarmInfo(String timerSetting){
        // Without a space, date and time stay empty, which yields no weekdays and unset time
        // fields; a parse error in one part leaves that part's fields unchanged while the other
        // part is still parsed.
        BltcAlarmInfo bltcAlarmInfo = new BltcAlarmInfo();

        String[] dateSplit = timerSetting.split(" ");
        String date = "";
        String time = "";
        if( dateSplit.length >= 2 ) {
            date = dateSplit[0];
            time = dateSplit[1];
        }else{
            Log.e(TAG, "Parse date or week selected error, timerSetting string is \"" + timerSetting + "\"");
        }
        // parse date or week selected
        if  ( date.contains("/") ) {
            // date select mode
            String[] monthDate = dateSplit[0].split("/");
            try {
                // A slash means date mode, e.g. "04/04 08:30" gives month 3 (zero-based), day 4,
                // hour 8, minute 30.
                bltcAlarmInfo.setMonth(Integer.parseInt(monthDate[0]) - 1);  // month is 0 to 11
                bltcAlarmInfo.setDay(Integer.parseInt(monthDate[1]));
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
        }else{
            // week select mode
            bltcAlarmInfo.setWeekSelected(timerDataToWeekSelected(date));
        }

        // parse time
        String[] hourMinute = time.split(":");
        if( hourMinute.length >= 2 ) {
            try {
                bltcAlarmInfo.setHour(Integer.parseInt(hourMinute[0]));
                bltcAlarmInfo.setMinute(Integer.parseInt(hourMinute[1]));
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
        }else{
            Log.e(TAG, "Parse time fail, timerSetting string is \"" + timerSetting + "\"");
        }

        return bltcAlarmInfo;
    }

    /**
     * convert BltcAlarmInfo to timeData setting format string
     * The TimerData format like this: "63 08:30" or "04/04 08:30", the first part start with week selected number or date
     * @param bltcAlarmInfo
     * @return
     */
    public static String alarmInfoToTimerSettingString(BltcAlarmInfo bltcAlarmInfo){
        // Inverse of timerDataSettingToAlarmInfo, e.g. week selection with only index 0 and index
        // 2 set and 08:30 gives "5 08:30"; date mode writes the month one-based.
        String dateStr = "";

        String timeStr;
        timeStr = String.format("%02d:%02d", bltcAlarmInfo.getHour(), bltcAlarmInfo.getMinute());
        if( bltcAlarmInfo.isWeekMode() ){
            // week mode
            dateStr = booleanArrayToDecimalString( bltcAlarmInfo.getWeekSelected() );
        }else{
            // date mode
            dateStr = String.format("%02d/%02d", bltcAlarmInfo.getMonth()+1, bltcAlarmInfo.getDay());
        }

        return dateStr + " " + timeStr;
    }

    private static String booleanArrayToDecimalString( boolean[] booleanValues ){
        int decimal = booleanArrayToDecimal(booleanValues);
        return String.valueOf(decimal);
    }

    /**
     * Element i sets bit i, e.g. {true, true, false} gives 3.
     */
    private static int booleanArrayToDecimal( boolean[] booleanValues ){
        int decimal = 0;
        int b = 1;
        for(int i=0 ; i<booleanValues.length ; i++){
            if( booleanValues[i] ){
                decimal += b;
            }
            b = b << 1;
        }

        return decimal;
    }

    public static boolean[] timerDataToWeekSelected(String timerDataSetting){
        // Bits 0 to 6 map to indexes 0 to 6 and higher bits are ignored, e.g. 65 marks indexes 0
        // and 6; text that isn't an integer leaves every day false.
        boolean[] weekSelected = new boolean[7];
        Arrays.fill(weekSelected, false);
        int week = 0;
        try {
            week = Integer.parseInt(timerDataSetting);
            int flag = 1;
            for(int i=0 ; i<7 ; i++){
                if( (week & flag) > 0 ){
                    weekSelected[i] = true;
                }
                else{
                    weekSelected[i] = false;
                }
                flag = flag << 1;
            }
        }catch( Exception e ){
            Log.d(TAG, e.toString());
        }

        return weekSelected;
    }
}
