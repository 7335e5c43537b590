/*
 * Keeps one in-memory list of lighting timers, each tying a name and timer id to a target mesh
 * address and an alarm id, and links each timer to the schedule sets held by lights and groups. A
 * lazily created singleton shares its static list with the static loader, so timers merged in by
 * load() appear in whatever instance getInstance() returns. Addresses below 0x8000 are single
 * lights and 0x8000 and above are groups; that split decides where schedule sets are looked up,
 * added and removed. updateFromShareSetting and convertToTimerSettingArray translate between this
 * list with its schedule sets and the shared-setting format of ParserSettingData.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.TimerHelper;
import tw.com.alvovik.light.DataBase.TimerTable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * Singleton facade: every instance method reads or changes the static timer list, so all callers
 * work on one shared view.
 */
public class BltcTimers implements Serializable{
    private static final String TAG = "BltcTimers";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile BltcTimers bltcTimers;
    /**
     * Created when the class loads, so load() can fill its list before getInstance() has ever run.
     */
    private static BltcTimersCoreData timersCoreData = new BltcTimersCoreData();
    /**
     * Set in getInstance to the very same list object as timersCoreData.mTimers, so additions made
     * through either reference are seen by both.
     */
    private static ArrayList<BltcTimer> mTimers;
    /**
     * Upper bound of global timer ids in getFreeTimerId, modulus in getTimerIdFromAlarmIdStart,
     * and the alarm id span given to each group.
     */
    public static final int TIMER_COUNT_MAX =8;
    /**
     * Per-target limit checked by getFreeTimerId(int).
     */
    public static final int TARGET_TIMER_COUNT_MAX =4;
    public static final String fileName ="welcome.timers";

    private static class BltcTimersCoreData implements Serializable {
        ArrayList<BltcTimer> mTimers = new ArrayList<>();
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops two
     * threads that both passed the outer check from each creating an instance.
     */
    public static BltcTimers getInstance(){
        if (bltcTimers == null) {
            synchronized (BltcLights.class) {
                if (bltcTimers == null) {
                    bltcTimers = new BltcTimers();
                    bltcTimers.mTimers = timersCoreData.mTimers;
                }
            }
        }
        return bltcTimers;
    }

    /**
     * Appends without checking name or id, so callers are expected to use isTimerNameDuplicate and
     * getFreeTimerId first.
     */
    public void add(BltcTimer bltcTimer){
        mTimers.add(bltcTimer);
        Log.d(TAG,"add timer, name="+bltcTimer.name+", id="+bltcTimer.id);
    }

    /**
     * Removes by list position; an index outside 0..size()-1 throws IndexOutOfBoundsException.
     */
    public void remove(int i){
        mTimers.remove(i);
    }

    /**
     * Matches are collected first and removed afterwards, because removing inside the for-each
     * over mTimers would throw ConcurrentModificationException.
     */
    public void removeByTarget(int targetMeshAddr){
        List<BltcTimer> removeTimers= new ArrayList<>();
        for (BltcTimer t: mTimers){
            if(t.targetMeshAddr ==targetMeshAddr){
                removeTimers.add(t);
            }
        }
        // BltcTimer does not override equals, so remove matches by identity and takes out exactly
        // the collected objects.
        for (BltcTimer t: removeTimers){
            mTimers.remove(t);
        }
    }

    public void removeBltcTimer(BltcTimer bltcTimer){
        mTimers.remove(bltcTimer);
    }

    /**
     * The timer must exist for this name and target, otherwise getTimer returns null and the
     * address check throws NullPointerException. Its schedule set goes first, through the
     * controller, then the timer leaves the list.
     */
    public void removeTimerAndScheduleSet(String name, int targetAddr) {
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        BltcTimer timer = getTimer(name,targetAddr);
        // The timer's own address picks light or group handling; the passed targetAddr is only
        // forwarded to the controller.
        if (timer.targetMeshAddr < 0x8000) {
            scheduleSetController.removeLightScheduleSet(targetAddr,timer);
        } else {
            scheduleSetController.removeGroupScheduleSet(targetAddr,timer);
        }
        mTimers.remove(timer);
    }
    /**
     * Same removal as above for a timer the caller already holds, which skips the name lookup.
     */
    public void removeTimerAndScheduleSet(BltcTimer timer, int targetAddr) {
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        if (timer.targetMeshAddr < 0x8000) {
            scheduleSetController.removeLightScheduleSet(targetAddr,timer);
        } else {
            scheduleSetController.removeGroupScheduleSet(targetAddr,timer);
        }
        mTimers.remove(timer);
    }

    public int size() {
        return mTimers.size();
    }

    public BltcTimer getTimer(int i) {
        return mTimers.get(i);
    }

    /**
     * Returns the first timer whose address and exact name both match, or null when none does.
     */
    public BltcTimer getTimer(String name,int targetMeshAddr) {
        for (BltcTimer timer:mTimers){
            if(timer.targetMeshAddr==targetMeshAddr&&timer.name.equals(name)){
                return timer;
            }
        }
        return null;
    }

    /**
     * Matches on address and alarmIdStart; updateFromShareSetting uses it because shared data
     * identifies timers by alarm id, not by timer id.
     */
    public BltcTimer getTimer(int targetMeshAddr,int alarmIdStart) {
        for (BltcTimer timer:mTimers){
            if(timer.targetMeshAddr==targetMeshAddr&&timer.alarmIdStart==alarmIdStart){
                return timer;
            }
        }
        return null;
    }

    public String getName(int i) {
        return mTimers.get(i).name;
    }

    public int getTargetMeshAddr(int i) {
        return mTimers.get(i).targetMeshAddr;
    }

    /**
     * Checks names across every target with case-sensitive equals, so "Timer" and "timer" are
     * distinct.
     */
    public boolean isTimerNameDuplicate(String name) {
        for (BltcTimer timer:mTimers){
            if(timer.name.equals(name))
                return true;
        }
        return false;
    }
    /**
     * Same check limited to the timers of one target address.
     */
    public boolean isTimerNameDuplicateInTarget(String name,int targetMeshAddr) {
        List<BltcTimer> timers = getTimersOfTarget(targetMeshAddr);
        for (BltcTimer timer:timers){
            if(timer.name.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Rejects null, empty and names whose first character is a space, so " a" fails while "a " and
     * a leading tab pass.
     */
    public boolean isTimerNameLegal(String timerName){
        if(timerName ==null)
            return false;
        if(timerName.isEmpty())
            return false;
        if(timerName.charAt(0)==' ')
            return false;
        return true;
    }

    /**
     * Only the name is set; targetMeshAddr, id and alarmIdStart stay 0 until the caller fills
     * them.
     */
    public BltcTimer createBltcTimer(String name) {
        BltcTimer ret = new BltcTimer();
        ret.name = name;
        return ret;
    }

    /**
     * Unlike the BltcTimer(TimerTable) constructor, this factory also copies alarmIdStart from the
     * row.
     */
    public BltcTimer createBltcTimer(TimerTable timerTable) {
        BltcTimer ret = new BltcTimer();
        ret.name = timerTable.name;
        ret.targetMeshAddr = timerTable.targetMeshAddr;
        ret.id = timerTable.timerId;
        ret.alarmIdStart = timerTable.alarmIdStart;
        return ret;
    }

    /**
     * Merges database rows into the shared list: a loaded timer is added only if no present timer
     * has the same id and target address, so repeated loads add no duplicates and never replace or
     * remove entries.
     */
    public static void load() {
        DatabaseController.getInstance().loadTimers(new TimerHelper.LoadTimerCompleteCallback() {
            @Override
            public void onComplete(List<BltcTimer> bltcTimers) {
                for (BltcTimer d : bltcTimers) {
                    boolean isNew = true;
                    for (BltcTimer od : timersCoreData.mTimers) {
                        if (od.id == d.id && od.targetMeshAddr == d.targetMeshAddr) {
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        timersCoreData.mTimers.add(d);
                        BltcDebug.DbgLog(TAG, "loadTimers, timersCoreData add timer, "+d.toString());
                    }
                }
            }
        });
    }
    /**
     * Delegates to DatabaseController with a null argument and returns true whatever the outcome.
     */
    public boolean save(){
        DatabaseController.getInstance().saveBltcTimers(null);
        return true;
    }


    /**
     * Same value as size().
     */
    public int getTimersCount() {
        return mTimers.size();
    }

    /**
     * Returns the lowest id from 1 to 8 that no timer on any target uses; ids {1, 2, 4} give 3,
     * and -1 comes back when all eight are taken.
     */
    public int getFreeTimerId() {
        for (int i=1;i<=TIMER_COUNT_MAX;i++){
            boolean isFree = true;
            for (BltcTimer timer:mTimers){
                if(timer.id==i){
                    isFree = false;
                    break;
                }
            }
            if(isFree)
                return i;
        }
        return -1;
    }
    /**
     * Per-target variant that returns 0, not -1, when the target already holds four timers or no
     * id is free; ids {2, 3} give 1.
     */
    public int getFreeTimerId(int targetMeshAddr) {
        List<BltcTimer> timers =getTimersOfTarget(targetMeshAddr);
        if(timers.size() >= TARGET_TIMER_COUNT_MAX)
            return 0;
        for (int i=1;i<= TARGET_TIMER_COUNT_MAX;i++){
            boolean isFree = !isTimerIdExist(timers, i);
            if(isFree)
                return i;
        }
        return 0;
    }

    private boolean isTimerIdExist(List<BltcTimer> timers,int id) {
        for (BltcTimer timer:timers){
            if(timer.id==id)
                return true;
        }
        return false;
    }

    /**
     * Static, and reads through the static singleton, so getInstance() must have run first or
     * bltcTimers is null. The returned list is new, but its elements are the shared timer objects.
     */
    public static ArrayList<BltcTimer> getTimersOfTarget(int targetMeshAddr) {
        ArrayList<BltcTimer> ret = new ArrayList<>();
        for (int i=0;i<bltcTimers.size();i++){
            BltcTimers.BltcTimer timer = bltcTimers.getTimer(i);
            if(timer.targetMeshAddr ==targetMeshAddr){
                ret.add(timer);
            }
        }
        return ret;
    }

    /**
     * Plain data record; only toString is overridden, so equality and hashing stay identity-based.
     */
    public static class BltcTimer implements Serializable {
        public String name;
        public int targetMeshAddr;
        public int id;
        public int alarmIdStart;

        public BltcTimer(){
        }
        /**
         * Leaves alarmIdStart at 0; createBltcTimer(TimerTable) copies it as well.
         */
        public BltcTimer(TimerTable timerTable){
            this.name = timerTable.name;
            this.targetMeshAddr = timerTable.targetMeshAddr;
            this.id = timerTable.timerId;
        }
        @Override
        public String toString() {
            // Starting with Object.toString adds the class name and hash code, so log lines tell
            // apart instances whose fields are equal.
            String ret="";
            ret += super.toString();
            ret += ",name="+name+",targetMeshAddr="+targetMeshAddr+",id="+id+",alarmIdStart="+alarmIdStart;
            return ret;
        }
    }

    /**
     * Appends the number to the localized prefix, for example prefix plus "3" for i = 3.
     */
    public String getDefaultTimerName(int i) {
        return BltcUtil.getStringResource(R.string.default_timer_name)+Integer.toString(i);
    }

    /**
     * Looks up the light or group that owns the target address, then picks the schedule set whose
     * alarmIdStart matches the timer's. Returns null, after logging, when that owner is not
     * registered.
     */
    public BltcScheduleSet getScheduleSet(BltcTimer bltcTimer) {
        BltcScheduleSetController sc =BltcScheduleSetController.getInstance();
        if(bltcTimer.targetMeshAddr <0x8000) {//light
            BltcLights bltcLights =BltcLights.getInstance();
            BltcLight light = bltcLights.getByMeshAddress(bltcTimer.targetMeshAddr);
            if(light ==null) {
                Log.e(TAG, "abnormal, timer can't get mDevice target");
                return null;
            }
            return sc.getScheduleSetByAlarmIdStart(light.scheduleSets, bltcTimer.alarmIdStart);
        }else{//group
            BltcGroups bltcGroups = BltcGroups.getInstance();
            BltcGroup group = bltcGroups.getByMeshAddress(bltcTimer.targetMeshAddr);
            if(group ==null) {
                Log.e(TAG, "abnormal, timer can't get group target");
                return null;
            }
            BltcScheduleSetController.getInstance().converToGroupMemberScheduleName(bltcTimer.name);
            return sc.getScheduleSetByAlarmIdStart(group.scheduleSets,bltcTimer.alarmIdStart);
        }
    }

    /**
     * 0x8000 itself counts as a group, matching the below-0x8000 light test used throughout.
     */
    public boolean isTargetToGroup(BltcTimers.BltcTimer timer){
        return(timer.targetMeshAddr >=0x8000);
    }

    /**
     * Calendar.MONTH is zero-based (January is 0), so it indexes the array directly; the array
     * needs at least twelve entries.
     */
    public String getMonthString(Context context,Calendar calendar) {
        String[] months=context.getResources().getStringArray(R.array.array_month_simple);
        int month=calendar.get(Calendar.MONTH);
        BltcDebug.DbgLog(TAG, "getMonthString,calendar.get(Calendar.MONTH)="+calendar.get(Calendar.MONTH)+",months["+month+"]="+months[month] );
        return ""+months[month];
    }
    public String getFullMonthString(Context context, Calendar calendar) {
        String[] months=context.getResources().getStringArray(R.array.array_month);
        int month=calendar.get(Calendar.MONTH);
        return ""+months[month];
    }

    /**
     * The pattern " dd" yields a leading space and a two-digit day, so the 5th becomes " 05"
     * before the suffix; the formatter uses the default locale.
     */
    public String getDayString(Context context, Calendar calendar) {
        SimpleDateFormat formatter = new SimpleDateFormat(" dd");
        return formatter.format(calendar.getTime())+context.getResources().getString(R.string.timer_day_suffix);
    }

    /**
     * Counts timers of one target without building the list that getTimersOfTarget returns.
     */
    public int getTargetTimerCount(int targetAddr) {
        int cnt =0;
        for (BltcTimer timer:mTimers){
            if(timer.targetMeshAddr == targetAddr)
                cnt++;
        }
        return cnt;
    }

    /**
     * A timer whose schedule set cannot be found reads as disabled.
     */
    public boolean getEnable(BltcTimer timer) {
        BltcScheduleSet scheduleSet = getScheduleSet(timer);
        if(scheduleSet ==null){
            BltcDebug.DbgLog("BltcTimers", timer.name+",targetAddr="+timer.targetMeshAddr+", get null scheduleSet");
            return false;
        }else {
            return scheduleSet.enable;
        }
    }
    /**
     * Applies shared settings: each target block's entries are matched on target address and alarm
     * id. An unknown pair gets a new timer and a schedule set attached to the light, or to the
     * group and each registered member light. A known pair gets its schedule set ensured and
     * refreshed, then copied into the owners' matching sets.
     */
    public void updateFromShareSetting(ParserSettingData.Setting settingData){
        Log.d(TAG,"updateFromShareSetting start");
        for (int i = 0; i< settingData.timer.length; i++){
            // A block id is the target mesh address, while each TimerData id is an alarm id start,
            // not a timer id.
            int targetAddr = settingData.timer[i].id;
            ParserSettingData.TimerData[] timerDatas = settingData.timer[i].timer;
            for(int j = 0; j< timerDatas.length; j++){
                ParserSettingData.TimerData timerData =timerDatas[j];
                int timerId = timerData.id;
                BltcTimer timer = getTimer(targetAddr,timerId);
                if(timer ==null){
                    timer = new BltcTimer();
                    timer.targetMeshAddr = targetAddr;
                    timer.name = timerData.name;
                    timer.alarmIdStart = timerData.id;
                    // Derives the timer id from the alarm id. For example, alarmIdStart 11 gives
                    // 11 % 8 / 2 + 1 = 2.
                    timer.id = getTimerIdFromAlarmIdStart(timer.alarmIdStart);
                    BltcScheduleSet targetBltcScheduleSet;
                    // Each timer takes a pair of alarm ids, start and start + 1; for lights the
                    // set is filled first and attached only once the light is found.
                    if(targetAddr < 0x8000){
                        targetBltcScheduleSet = new BltcScheduleSet();
                        targetBltcScheduleSet.alarmIdStart = timer.alarmIdStart;
                        targetBltcScheduleSet.alarmIdStop = timer.alarmIdStart +1 ;
                        updateScheduleSetByTimerData(targetBltcScheduleSet,timerData);
                        // A target light that is not registered is logged and its timer skipped.
                        BltcLight targetLight = BltcLights.getInstance().getByMeshAddress(targetAddr);
                        if(targetLight == null){
                            Log.e(TAG,"updateFromShareSetting, target mDevice is null, targetAddress="+targetAddr+",timerData="+timerData);
                            // Continuing here skips the add at the end, so no timer is recorded
                            // for an unregistered light.
                            continue;
                        }
                        targetLight.scheduleSets.add(targetBltcScheduleSet);
                    }else{
                        BltcGroups bltcGroups =BltcGroups.getInstance();
                        BltcGroup group = bltcGroups.getByMeshAddress(targetAddr);
                        // A target group or member light that is not registered is logged and
                        // skipped.
                        if(group == null){
                            Log.e(TAG,"updateFromShareSetting, target group is null, targetAddress="+targetAddr+",timerData="+timerData);
                            continue;
                        }
                        ArrayList<Integer> memberAddrs = group.getMembersAddresses();
                        targetBltcScheduleSet = new BltcScheduleSet();
                        targetBltcScheduleSet.alarmIdStart = timer.alarmIdStart;
                        targetBltcScheduleSet.alarmIdStop = timer.alarmIdStart +1 ;
                        updateScheduleSetByTimerData(targetBltcScheduleSet,timerData);
                        // One schedule set object is added to the group and to every registered
                        // member light, so later edits to it show in all of them.
                        group.scheduleSets.add(targetBltcScheduleSet);
                        for (int k=0;k<memberAddrs.size();k++){
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddrs.get(k));
                            if(light == null) continue;
                            light.scheduleSets.add(targetBltcScheduleSet);
                        }
                    }
                    // The new timer enters the shared list only after its schedule set has been
                    // attached.
                    getInstance().add(timer);
                }else {//timer !=null
                    // Known timer: its schedule set may be missing if the owner's list lost it.
                    BltcScheduleSet currentBltcScheduleSet = getScheduleSet(timer);
                    BltcScheduleSet targetBltcScheduleSet;
                    // A replacement set is built and attached to the owner, or only logged when
                    // the owner is missing; it then serves as currentBltcScheduleSet so the update
                    // below fills it.
                    if(currentBltcScheduleSet==null){
                        targetBltcScheduleSet = new BltcScheduleSet();
                        targetBltcScheduleSet.alarmIdStart = timerId;
                        targetBltcScheduleSet.alarmIdStop = timerId+1;
                        if(targetAddr < 0x8000){
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(targetAddr);
                            if(light!=null) {
                                light.scheduleSets.add(targetBltcScheduleSet);
                            }else{
                                Log.d(TAG,"updateFromShareSetting, target mDevice is null, targetAddress="+targetAddr+",timerData="+timerData);
                            }
                        }else{
                            BltcGroups bltcGroups =BltcGroups.getInstance();

                            BltcGroup group = bltcGroups.getByMeshAddress(targetAddr);
                            if(group!=null) {
                                group.scheduleSets.add(targetBltcScheduleSet);
                                ArrayList<Integer> memberAddrs = group.getMembersAddresses();
                                for (int k = 0; k < memberAddrs.size(); k++) {
                                    BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddrs.get(k));
                                    if(light!=null) {
                                        light.scheduleSets.add(targetBltcScheduleSet);
                                    }else
                                        Log.e(TAG,"updateFromShareSetting, member mDevice is null, targetAddress="+targetAddr+",timerData="+timerData);
                                }
                            }else
                                Log.e(TAG,"updateFromShareSetting, target group is null, targetAddress="+targetAddr+",timerData="+timerData);
                        }

                        currentBltcScheduleSet= targetBltcScheduleSet;
                    }
                    // The shared data's name overwrites the local name.
                    timer.name = timerData.name;

                    // Also rewrites alarmIdStart and alarmIdStop from timerData.id, which equals
                    // timerId in this branch.
                    updateScheduleSetByTimerData(currentBltcScheduleSet,timerData);

                    // Copies the refreshed fields into the light's own set with that alarm id;
                    // that set is often currentBltcScheduleSet itself, which makes the copy a
                    // no-op.
                    if (targetAddr < 0x8000) {
                        BltcLight light = BltcLights.getInstance().getByMeshAddress(targetAddr);
                        if(light == null)
                            continue;
                        targetBltcScheduleSet = BltcScheduleSetController.getInstance().getScheduleSet(light.scheduleSets,currentBltcScheduleSet.alarmIdStart);
                        if(targetBltcScheduleSet ==null ){
                            targetBltcScheduleSet= new BltcScheduleSet();
                            targetBltcScheduleSet.alarmIdStart = currentBltcScheduleSet.alarmIdStart;
                            targetBltcScheduleSet.alarmIdStop = currentBltcScheduleSet.alarmIdStart+1;
                        }
                        copyScheduleSetContent(currentBltcScheduleSet,targetBltcScheduleSet);
                    } else {
                        BltcGroups bltcGroups =BltcGroups.getInstance();
                        BltcGroup group = bltcGroups.getByMeshAddress(targetAddr);
                        if(group == null)
                            continue;
                        targetBltcScheduleSet = BltcScheduleSetController.getInstance().getScheduleSetByAlarmIdStart(group.scheduleSets,currentBltcScheduleSet.alarmIdStart);
                        copyScheduleSetContent(currentBltcScheduleSet,targetBltcScheduleSet);
                        // Each registered member light gets the group's values: its set with the
                        // same alarm id is found, or created and added, then overwritten.
                        for (int k=0;k<group.getMemberSize();k++){
                            int memberAddr = group.getMemberAddr(k);
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddr);
                            if(light == null)
                                continue;
                            BltcScheduleSet tempBlcScheduleSet = BltcScheduleSetController.getInstance().getScheduleSet(light.scheduleSets,currentBltcScheduleSet.alarmIdStart) ;
                            if(tempBlcScheduleSet==null){
                                tempBlcScheduleSet = new BltcScheduleSet();
                                light.scheduleSets.add(tempBlcScheduleSet);
                                tempBlcScheduleSet.alarmIdStart = currentBltcScheduleSet.alarmIdStart;
                                tempBlcScheduleSet.alarmIdStop = currentBltcScheduleSet.alarmIdStart+1;
                            }
                            copyScheduleSetContent(currentBltcScheduleSet,tempBlcScheduleSet);
                        }
                    }
                }
            }
        }
        Log.d(TAG, "updateFromShareSetting end");
    }

    /**
     * Copies mode, enable flag and start and stop timing, but not the alarm ids, so the target
     * keeps its own.
     */
    private void copyScheduleSetContent(BltcScheduleSet source, BltcScheduleSet target) {
        target.isWeekMode = source.isWeekMode;
        target.enable = source.enable;
        target.weekSelectStart = source.weekSelectStart;
        target.startMonth = source.startMonth;
        target.startDay = source.startDay;
        target.startHour = source.startHour;
        target.startMinute = source.startMinute;
        target.weekSelectStop = source.weekSelectStop;
        target.stopMonth = source.stopMonth;
        target.stopDay = source.stopDay;
        target.stopHour = source.stopHour;
        target.stopMinute = source.stopMinute;
    }

    /**
     * Parses both time strings before the try, so errors there propagate to the caller. Inside the
     * try, any exception is logged and swallowed, which can leave the set partly updated. Date
     * mode sets month and day, week mode sets week selections, and both set hour and minute;
     * fields of the unused mode keep their old values.
     */
    private void updateScheduleSetByTimerData(BltcScheduleSet scheduleSet, ParserSettingData.TimerData timerData) {
        BltcAlarmInfo startInfo = ParserSettingData.timerDataSettingToAlarmInfo(timerData.start);
        BltcAlarmInfo stopInfo = ParserSettingData.timerDataSettingToAlarmInfo(timerData.end);
        try {
            scheduleSet.enable = timerData.enable;
            scheduleSet.alarmIdStart = timerData.id;
            scheduleSet.alarmIdStop = timerData.id + 1;
            if (timerData.date) {
                scheduleSet.isWeekMode = false;
                scheduleSet.startMonth = startInfo.getMonth();
                scheduleSet.startDay = startInfo.getDay();
                scheduleSet.stopMonth = stopInfo.getMonth();
                scheduleSet.stopDay = stopInfo.getDay();
            } else {
                scheduleSet.isWeekMode = true;
                scheduleSet.weekSelectStart = startInfo.weekSelected;
                scheduleSet.weekSelectStop = stopInfo.weekSelected;
            }
            scheduleSet.startHour = startInfo.getHour();
            scheduleSet.startMinute = startInfo.getMinute();
            scheduleSet.stopHour = stopInfo.getHour();
            scheduleSet.stopMinute = stopInfo.getMinute();
        } catch (Exception e) {
            Log.e(TAG,"updateScheduleSetByTimerData,"+e.toString());
        }
    }


    /**
     * Groups timers by target into one Timer entry per address, in order of first appearance;
     * timers on 0x8001, 5 and 0x8001 give two entries, 0x8001 holding two and 5 holding one. Since
     * the entry is created before conversion, a target whose timers all lack schedule sets still
     * appears, with no timer data.
     */
    public ParserSettingData.Timer[] convertToTimerSettingArray() {
        int timersCount = getTimersCount();
        ArrayList<ParserSettingData.Timer> timers = new ArrayList<>();
        for (int i=0;i<timersCount;i++){
            BltcTimer timer = getTimer(i);
            ParserSettingData.Timer timerSetting = getTimerSetting(timers,timer.targetMeshAddr);
            if(timerSetting ==null){
                timerSetting = new ParserSettingData.Timer();
                timerSetting.id = timer.targetMeshAddr;
                timers.add(timerSetting);
            }
            ParserSettingData.TimerData timerData = convertToTimerData(timer);
            if(timerData !=null)
                ParserSettingData.addTimerData(timerSetting,timerData);
        }
        return timers.toArray(new ParserSettingData.Timer[timers.size()]);
    }


    /**
     * Builds the shared form of one timer, or returns null after logging when its schedule set
     * cannot be resolved.
     */
    private ParserSettingData.TimerData convertToTimerData(BltcTimer timer) {
        BltcScheduleSetController sc= BltcScheduleSetController.getInstance();
        BltcScheduleSet schebuleSet= sc.getSchebuleSet(timer);
        // The name lookup here tolerates a target light or group that is no longer registered.
        if(schebuleSet ==null){
            String name;
            if(timer.targetMeshAddr < 0x8000){
                BltcLight light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
                name = light != null ? light.name : null;
            }else{
                BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
                name = group != null ? group.name : null;
            }
            Log.d(TAG,"Timer "+timer.name+" of "+name+" abnormal");
            return null;
        }
        ParserSettingData.TimerData timerData = new ParserSettingData.TimerData();
        timerData.name = timer.name;
        // The alarm id start is written as the id, which is how updateFromShareSetting reads it
        // back.
        timerData.id = timer.alarmIdStart;
        timerData.enable = schebuleSet.enable;
        timerData.date = !schebuleSet.isWeekMode;

        // Start and stop infos carry hour and minute plus either the week selection or the month
        // and day, chosen by the set's mode.
        BltcAlarmInfo startInfo =new BltcAlarmInfo();
        startInfo.setHour(schebuleSet.startHour);
        startInfo.setMinute(schebuleSet.startMinute);
        startInfo.setWeekMode(schebuleSet.isWeekMode);
        if (startInfo.isWeekMode()){
            startInfo.setWeekSelected(schebuleSet.weekSelectStart);
        }else {
            startInfo.setMonth(schebuleSet.startMonth);
            startInfo.setDay(schebuleSet.startDay);
        }

        BltcAlarmInfo stopInfo =new BltcAlarmInfo();
        stopInfo.setHour(schebuleSet.stopHour);
        stopInfo.setMinute(schebuleSet.stopMinute);
        stopInfo.setWeekMode(schebuleSet.isWeekMode);
        if (stopInfo.isWeekMode()){
            stopInfo.setWeekSelected(schebuleSet.weekSelectStop);
        }else {
            stopInfo.setMonth(schebuleSet.stopMonth);
            stopInfo.setDay(schebuleSet.stopDay);
        }
        timerData.start = ParserSettingData.alarmInfoToTimerSettingString(startInfo);
        timerData.end = ParserSettingData.alarmInfoToTimerSettingString(stopInfo);
        return timerData;
    }

    /**
     * Linear search by target address; null when no entry exists yet.
     */
    private ParserSettingData.Timer getTimerSetting(ArrayList<ParserSettingData.Timer> timers, int targetMeshAddr) {
        for (ParserSettingData.Timer timer:timers){
            if(timer.id ==targetMeshAddr)
                return timer;
        }
        return null;
    }

    /**
     * Alarm ids 1, 3, 5 and 7 give timer ids 1, 2, 3 and 4; 8 gives 0 / 2 + 1 = 1, and group id 9
     * gives 9 % 8 = 1, then 1 / 2 + 1 = 1.
     */
    public int getTimerIdFromAlarmIdStart(int alarmIdStart) {
        return alarmIdStart % TIMER_COUNT_MAX / 2 + 1;
    }

    /**
     * Lights return 8; groups 0x8001 to 0x8010 return 8 + n * 8, so 0x8001 gives 16 and 0x8002
     * gives 24. Every other address returns 0.
     */
    public static int getAlarmIdMax(int targetMeshAddr) {
        int ret=0;
        if(targetMeshAddr <0x8000){
            ret = TIMER_COUNT_MAX;
        }else if(targetMeshAddr >=0x8001 && targetMeshAddr <= 0x8010){
            ret = 8 + (targetMeshAddr-0x8000)*TIMER_COUNT_MAX;
        }
        return ret;
    }
    /**
     * Lights return 1 and group 0x8001 returns 9, so 0x8001 owns ids 9 to 16, which is four start
     * and stop pairs; 0x8010 owns 129 to 136, and other addresses return 0.
     */
    public static int getAlarmIdMini(int targetMeshAddr) {
        int ret=0;
        if(targetMeshAddr <0x8000){
            ret = 1;
        }else if(targetMeshAddr >=0x8001 && targetMeshAddr <= 0x8010){
            ret = 1 + (targetMeshAddr-0x8000)*TIMER_COUNT_MAX;
        }
        return ret;
    }

    /**
     * Groups 0x8009 to 0x8010 map to table 1, 0x8011 to 0x8018 to table 2, and everything else,
     * including lights and 0x8001 to 0x8008, to table 0.
     */
    public static int getTimerTableIdx(int targetMeshAddr) {
        int ret=0;
        if(targetMeshAddr >0x8008 && targetMeshAddr <0x8011){
            ret = 1;
        }else if(targetMeshAddr >0x8010 && targetMeshAddr <0x8019){
            ret = 2;
        }
        return ret;
    }
}
