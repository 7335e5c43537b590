/*
 * Manages the schedule sets kept on lights and groups. It hands out free alarm id pairs, turns
 * alarm infos read from a device into schedule sets and back, and edits or removes sets in the
 * local light and group lists and on the mesh through BltcMeshCommand. Sets are found by their
 * start alarm id, and the stop id handed out here is the next number. Lights use ids 1 to 8, and
 * each group address gets its own block of eight. Edits change the stored set objects in place
 * before the mesh command is sent.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.GetAlarmNotificationParser;

import java.util.ArrayList;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;

public class BltcScheduleSetController {
    String TAG = this.getClass().getSimpleName();
    /**
     * Second value written into every stop alarm and every start alarm, used instead of the sets'
     * own startSecond and stopSecond.
     */
    public static final  int STOP_ALARM_SECOND =0;
    public static final  int START_ALARM_SECOND=1;

    private BltcScheduleSetController(){
    }
    private static volatile BltcScheduleSetController scheduleSetController =null;
    /**
     * Lazily creates the single instance; the volatile field and the second null check inside the
     * lock keep two threads from each building one.
     */
    public static BltcScheduleSetController getInstance(){

        if(scheduleSetController ==null){
            synchronized (BltcScheduleSetController.class){
                if(scheduleSetController ==null){
                    scheduleSetController =new BltcScheduleSetController();
                }
            }
        }
        return scheduleSetController;
    }


    /**
     * 找timer的alarmId,每個timer上的有二個alarmId，前者是開始時間，後者為結束時間，預設 OPN to CLOSE
     */
    public int[] getTwoFreeAlarmIdForTimer(int targetMeshAddr){
        // Search window: light addresses below 0x8000 use ids 1 to 8, and a group address A from
        // 0x8001 uses ids starting at 9+(A-0x8001)*8, so 0x8002 gives 17 to 24. The end value is
        // exclusive. Address 0x8000 matches neither branch and returns null.
        int startAlarmId=0;
        int endAlarmId =0;

        if(targetMeshAddr < 0x8000 ){//燈
            startAlarmId = 1;
            endAlarmId=9;

        }else if(targetMeshAddr>=0x8001){//群組
            startAlarmId = 9+(targetMeshAddr-0x8001)*8;;
            endAlarmId=17+(targetMeshAddr-0x8001)*8;

        }else {
            Log.d(TAG, "getTwoFreeAlarmIdForTimer(), illegal targetAddress = "+Integer.toHexString(targetMeshAddr));
            return null;
        }
        // Tries pairs (start, start+1) in steps of two and returns the first pair where neither id
        // belongs to a timer on the same target. For example, with ids 1 and 2 taken, a light gets
        // {3, 4}; the result is null when all four pairs are taken.
        for (int i = startAlarmId; i < endAlarmId; i+=2) {
            if (isAlarmIdUsed(targetMeshAddr, i) || isAlarmIdUsed(targetMeshAddr, i + 1)) {
                continue;
            } else {
                return new int[]{i, (i + 1)};
            }
        }
        Log.d(TAG, "getTwoFreeAlarmIdForTimer,no free Alarm Id");
        return null;
    }

    /**
     * An id counts as used when any timer aimed at the same address has a schedule set whose start
     * or stop id equals it; timers whose set cannot be found are ignored.
     */
    private boolean isAlarmIdUsed(int targetMeshAddr, int id){
        BltcTimers timers = BltcTimers.getInstance();

        for (int i = 0; i < timers.size(); i++) {
            BltcTimers.BltcTimer timer = timers.getTimer(i);
            if(timer.targetMeshAddr == targetMeshAddr){
                BltcScheduleSet bltcScheduleSet = timers.getScheduleSet(timer);
                if(bltcScheduleSet!=null) {
                    if (id == bltcScheduleSet.alarmIdStart) {
                        return true;
                    }else if(id == bltcScheduleSet.alarmIdStop) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies every field, with new weekday arrays so later edits to one set do not show in the
     * other. The name must be non-null, because new String(null) throws NullPointerException.
     */
    public BltcScheduleSet cloneBltcScheculeSet(BltcScheduleSet o){
        BltcScheduleSet clone = new BltcScheduleSet();


        clone.name =new String(o.name);
        clone.enable = o.enable;
        clone.isWeekMode = o.isWeekMode;
        clone.alarmIdStart = o.alarmIdStart;
        clone.alarmIdStop = o.alarmIdStop;
        clone.weekSelectStart =(boolean[]) o.weekSelectStart.clone();
        clone.weekSelectStop =(boolean[]) o.weekSelectStop.clone();
        clone.startMonth = o.startMonth;
        clone.startDay = o.startDay;
        clone.startHour = o.startHour;
        clone.startMinute = o.startMinute;
        clone.stopMonth = o.stopMonth;
        clone.stopDay = o.stopDay;
        clone.stopHour = o.stopHour;
        clone.stopMinute = o.stopMinute;

        clone.startAction = o.startAction;
        clone.startSceneId = o.startSceneId;
        clone.startSecond = o.startSecond;

        clone.stopAction = o.stopAction;
        clone.stopSceneId = o.stopSceneId;
        clone.stopSecond = o.stopSecond;

        return clone;
    }

    /**
     * Returns the first set whose name equals name and whose start id equals id, or null; every
     * set in list needs a non-null name.
     */
    public BltcScheduleSet getScheduleSetByNameAndAlarmIdStart(ArrayList<BltcScheduleSet> list, String name, int id){

        for(BltcScheduleSet set: list){
            if(set.name.equals(name)){
                if(set.alarmIdStart == id) {
                    return set;
                }
            }
        }
        return null;
    }
    /**
     * Returns the first set with the given start id, or null; later duplicates are never reached.
     */
    public BltcScheduleSet getScheduleSetByAlarmIdStart(ArrayList<BltcScheduleSet> list, int id){

        for(BltcScheduleSet set: list){

            if(set.alarmIdStart == id) {
                return set;
            }
        }
        return null;
    }
    public String schedulerSetToString(BltcScheduleSet schedulerSet){
        StringBuilder s = new StringBuilder();

        s.append("BltcScheduleSet, Name="+schedulerSet.name);
        if(schedulerSet.enable){
            s.append(", enable\n");
        }else {
            s.append(", disable\n");
        }
        if(schedulerSet.isWeekMode) {
            s.append("week mMode\n");
            s.append(String.format("Start, Alarm ID=%d," +
                    "weekSelect[7]={", schedulerSet.alarmIdStart));
            // Each weekday flag is followed by a comma, so the list ends with a trailing comma
            // before the closing brace.
            for(int i =0 ; i< schedulerSet.weekSelectStart.length;i++){
                    s.append(Boolean.toString(schedulerSet.weekSelectStart[i])+",");
            }

            s.append(String.format("}\nTime %d:%d",
                    schedulerSet.startHour,schedulerSet.startMinute));
            s.append(String.format("\nStop, Alarm ID=%d," +
                    "weekSelect[7]={", schedulerSet.alarmIdStop));

            for(int i =0 ; i< schedulerSet.weekSelectStop.length;i++){
                    s.append(Boolean.toString(schedulerSet.weekSelectStop[i])+",");
            }
            s.append(String.format("}\nTime %d:%d",
                    schedulerSet.stopHour,schedulerSet.stopMinute));

        }else {
            s.append("date mMode");
            s.append(String.format(",Start, AlarmId=%d, date= %d/%d, %d:%d",
                    schedulerSet.alarmIdStart,schedulerSet.startMonth,schedulerSet.startDay,
                    schedulerSet.startHour,schedulerSet.startMinute));
            s.append(String.format(",Stop, AlarmId=%d, date= %d/%d, %d:%d",
                    schedulerSet.alarmIdStop,schedulerSet.stopMonth,schedulerSet.stopDay,
                    schedulerSet.stopHour,schedulerSet.stopMinute));
        }


        return s.toString();
    }

    /**
     * 從燈上刪除schedule
     */
    public void removeLightScheduleSet(int targetMeshAddr,
                                                  BltcTimers.BltcTimer timer){
        // Looks up the set on the light by the timer's start id, sends the removal to that light,
        // then drops the set from the light's list. Nothing happens when the light address is
        // unknown, and an unknown set only logs.
        BltcLights lights = BltcLights.getInstance();
        BltcLight light = lights.getByMeshAddress(targetMeshAddr);
        if(light!=null){
            BltcScheduleSet schedulerSet =  getScheduleSetByAlarmIdStart(light.scheduleSets,timer.alarmIdStart);
            if(schedulerSet == null){
                Log.d(TAG, "remove schedule, scheduleSet not found "+timer.name);
                return;
            }
            BltcMeshCommand.getInstance().alarmRemove(light.meshAddress,schedulerSet);
            light.scheduleSets.remove(schedulerSet);
        }
    }

    /**
     * 從群組及群組成員的上，刪除舊的schedule
     */
    public void removeGroupScheduleSet(int targetMeshAddr,
                                                  BltcTimers.BltcTimer t){
        BltcGroups groups = BltcGroups.getInstance();
        BltcGroup group = groups.getByMeshAddress(targetMeshAddr);
        // schedulerName is only used in log lines.
        String schedulerName = converToGroupMemberScheduleName(t.name);

        if(group!=null){
            BltcScheduleSet schedulerSet = getScheduleSetByAlarmIdStart(group.scheduleSets,t.alarmIdStart);
            if(schedulerSet == null){
                Log.d(TAG, "removeTimerByTarget, group scheduleSet not found "+t.name);
                return;
            }

            // Member copies are removed only from the local lists; this method sends a single
            // alarmRemove, to the group address, after the loop. Members without a matching set
            // are skipped with a log line.
            for (int i = 0; i < group.getMemberSize(); i++) {
                BltcLight light = group.getMemberLight(i);
                BltcScheduleSet scheduleSet = getScheduleSetByAlarmIdStart(light.scheduleSets,t.alarmIdStart);
                if(scheduleSet==null){
                    Log.d(TAG, "remove schedule, group member scheduleSet not found "+schedulerName);
                    continue;
                }
                light.scheduleSets.remove(scheduleSet);

            }
            BltcMeshCommand.getInstance().alarmRemove(group.meshAddress,schedulerSet);//發命給群組

            group.scheduleSets.remove(schedulerSet);//群組移除schedule

        }
    }

    public BltcScheduleSet getSchebuleSet(BltcTimers.BltcTimer t){
        // Addresses below 0x8000 are looked up as lights, and all others, 0x8000 included, as
        // groups. Returns null when the target or its set is missing.
        if(t.targetMeshAddr <0x8000){
            BltcLights lights = BltcLights.getInstance();
            BltcLight light = lights.getByMeshAddress(t.targetMeshAddr);
            if(light== null){
                return null;
            }else {
               return getScheduleSetByAlarmIdStart(light.scheduleSets,t.alarmIdStart);
            }

        }else {
            BltcGroups groups = BltcGroups.getInstance();
            BltcGroup group = groups.getByMeshAddress(t.targetMeshAddr);
            if(group == null){
                return null;
            }else {
               return getScheduleSetByAlarmIdStart(group.scheduleSets,t.alarmIdStart);
            }
        }
    }
    public void modifyLightScheduleSet(BltcTimers.BltcTimer t, BltcScheduleSet newScheduleSet ){
        BltcMeshCommand command = BltcMeshCommand.getInstance();


        // t must resolve to a stored set, or the first assignment throws NullPointerException. The
        // set is changed in place and keeps its name, alarm ids, actions, scene ids and seconds.
        // Weekday arrays are cloned so the two sets do not share them.
        BltcScheduleSet oldScheduleSet =getSchebuleSet(t);

        oldScheduleSet.enable = newScheduleSet.enable;
        oldScheduleSet.isWeekMode = newScheduleSet.isWeekMode;
        oldScheduleSet.weekSelectStart = newScheduleSet.weekSelectStart.clone();
        oldScheduleSet.weekSelectStop = newScheduleSet.weekSelectStop.clone();
        oldScheduleSet.startMonth = newScheduleSet.startMonth;
        oldScheduleSet.startDay = newScheduleSet.startDay;
        oldScheduleSet.startHour = newScheduleSet.startHour;
        oldScheduleSet.startMinute = newScheduleSet.startMinute;
        oldScheduleSet.stopMonth = newScheduleSet.stopMonth;
        oldScheduleSet.stopDay = newScheduleSet.stopDay;
        oldScheduleSet.stopHour = newScheduleSet.stopHour;
        oldScheduleSet.stopMinute = newScheduleSet.stopMinute;

        command.alarmChange(t.targetMeshAddr, oldScheduleSet);
    }


    public void modifyGroupScheduleSet(BltcTimers.BltcTimer timer,BltcScheduleSet newScheduleSet){
        BltcGroups groups = BltcGroups.getInstance();
        BltcGroup group =groups.getByMeshAddress(timer.targetMeshAddr);
        // The group address must be known and its set found, and each member must hold a set with
        // the timer's start id; otherwise the updates below throw NullPointerException.
        BltcScheduleSet oldScheduleSet = getSchebuleSet(timer);
        //先修改群組的ScheduleSet
        oldScheduleSet.enable = newScheduleSet.enable;
        oldScheduleSet.isWeekMode = newScheduleSet.isWeekMode;
        oldScheduleSet.weekSelectStart = newScheduleSet.weekSelectStart.clone();
        oldScheduleSet.weekSelectStop = newScheduleSet.weekSelectStop.clone();
        oldScheduleSet.startMonth = newScheduleSet.startMonth;
        oldScheduleSet.startDay = newScheduleSet.startDay;
        oldScheduleSet.startHour = newScheduleSet.startHour;
        oldScheduleSet.startMinute = newScheduleSet.startMinute;
        oldScheduleSet.stopMonth = newScheduleSet.stopMonth;
        oldScheduleSet.stopDay = newScheduleSet.stopDay;
        oldScheduleSet.stopHour = newScheduleSet.stopHour;
        oldScheduleSet.stopMinute = newScheduleSet.stopMinute;
        //再修改所有群組成員上ScheduleSet
        for (int i = 0; i < group.getMemberSize(); i++) {
            // Member sets get the same fields, each with its own array copies, but no per-member
            // command is sent: only the group's set goes out, to the group address, after the
            // loop.
            BltcLight light = group.getMemberLight(i);

            BltcScheduleSet oldScheduleSet_i = getScheduleSetByAlarmIdStart(light.scheduleSets,timer.alarmIdStart);

            oldScheduleSet_i.enable =  newScheduleSet.enable;
            oldScheduleSet_i.isWeekMode = newScheduleSet.isWeekMode;
            oldScheduleSet_i.weekSelectStart =(boolean[]) newScheduleSet.weekSelectStart.clone();
            oldScheduleSet_i.weekSelectStop =(boolean[]) newScheduleSet.weekSelectStop.clone();
            oldScheduleSet_i.startMonth =  newScheduleSet.startMonth;
            oldScheduleSet_i.startDay =  newScheduleSet.startDay;
            oldScheduleSet_i.startHour =  newScheduleSet.startHour;
            oldScheduleSet_i.startMinute =  newScheduleSet.startMinute;
            oldScheduleSet_i.stopMonth =  newScheduleSet.stopMonth;
            oldScheduleSet_i.stopDay =  newScheduleSet.stopDay;
            oldScheduleSet_i.stopHour =  newScheduleSet.stopHour;
            oldScheduleSet_i.stopMinute =  newScheduleSet.stopMinute;

        }
        //發送命令
        BltcMeshCommand.getInstance().alarmChange(group.meshAddress, oldScheduleSet);
    }

    /**
     * 由alarmInfo組出ScheduleSet
     */
    public ArrayList<BltcScheduleSet> getScheduleSets(ArrayList<BltcAlarmInfo> alarmInfos, int lightMeshAddr){

        // The window covers this address's eight ids; for example, 0x8001 gives 9 to 16, read as
        // pairs (9,10), (11,12), (13,14) and (15,16). A pair is kept only when both halves are in
        // alarmInfos, so a lone start or stop alarm is dropped.
        int idMax=getAlarmIdMax(lightMeshAddr);
        int idMin = getAlarmIdMin(lightMeshAddr);

        ArrayList<BltcScheduleSet> list = new ArrayList<>();
        for (int alarmId = idMin; alarmId <= idMax ;alarmId+=2){

            BltcAlarmInfo startInfo = getBltcAlarmInfo(alarmInfos,alarmId);
            BltcAlarmInfo stopInfo = getBltcAlarmInfo(alarmInfos,alarmId+1);
            if(startInfo!=null&&stopInfo!=null){
                BltcScheduleSet schedulerSet = getScheduleSet(startInfo,stopInfo,lightMeshAddr);
                list.add(schedulerSet);
            }
        }
        return list;
    }


    /**
     * 取得alarmId的alarmInfo
     */
    private  BltcAlarmInfo getBltcAlarmInfo(ArrayList<BltcAlarmInfo> alarmInfos, int alarmId){
        // The first info with the id wins; null when none has it.
        for (BltcAlarmInfo info : alarmInfos){
            if( info.id == alarmId){
                return info;
            }
        }
        return null;
    }



    /**
     * timer set
     */
    public BltcScheduleSet getScheduleSet(BltcAlarmInfo startInfo,BltcAlarmInfo stopInfo,int targetMeshAddr)
    {
        // Only the start info supplies enable, mode, action and scene id; stopAction and
        // stopSceneId keep their defaults of OFF and 0. Weekday arrays are assigned by reference,
        // so the set shares them with the infos.
        BltcScheduleSet set = new BltcScheduleSet();

        set.enable = startInfo.enable;
        set.alarmIdStart = startInfo.id;
        set.alarmIdStop =stopInfo.id;

        set.isWeekMode = startInfo.isWeekMode();
        set.weekSelectStart = startInfo.weekSelected;
        set.startMonth = startInfo.getMonth();
        set.startDay = startInfo.getDay();
        set.startHour = startInfo.getHour();
        set.startMinute = startInfo.getMinute();
        set.weekSelectStop = stopInfo.weekSelected;
        set.stopMonth = stopInfo.getMonth();
        set.stopDay = stopInfo.getDay();
        set.stopHour = stopInfo.getHour();
        set.stopMinute = stopInfo.getMinute();
        set.startAction = startInfo.action.getValue();
        set.startSceneId = startInfo.sceneId;
        // Names come from the stop id, so stop id 10 gives Timer_5.
        // converToGroupMemberScheduleName returns its input, so group addresses 0x8001 to 0x8010
        // end up with the same name.
        set.name = "Timer_"+set.alarmIdStop/2;
        if(targetMeshAddr<= 0x8010&&targetMeshAddr >=0x8001)
            set.name = converToGroupMemberScheduleName(set.name);

        return set;
    }

    /**
     * Same search as getScheduleSetByAlarmIdStart: the first set with the start id, or null.
     */
    public BltcScheduleSet getScheduleSet(ArrayList<BltcScheduleSet> sets, int alarmIdStart){
        for ( BltcScheduleSet set : sets){
            if( set.alarmIdStart == alarmIdStart){
                return set;
            }
        }
        return null;
    }

    public void updateScheduleset(BltcScheduleSet target,BltcScheduleSet source){

        // Copies every field except the name and the two alarm ids. Weekday arrays are assigned by
        // reference, so target and source share them afterwards.
        target.enable = source.enable;
        target.isWeekMode = source.isWeekMode;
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
        target.startAction = source.startAction;
        target.startSceneId = source.startSceneId;
        target.startSecond = source.startSecond;

        target.stopAction = source.stopAction;
        target.stopSceneId = source.stopSceneId;
        target.stopSecond = source.stopSecond;


    }

    public BltcAlarmInfo getStartAlarmInfo(BltcScheduleSet set ){
        BltcAlarmInfo startAlarmInfo = new BltcAlarmInfo();
        startAlarmInfo.id = set.alarmIdStart;
        startAlarmInfo.enable = set.enable;
        // Week mode sends the start weekday flags; date mode sends month and day instead and
        // leaves the weekday field unset.
        if(set.isWeekMode){
            startAlarmInfo.type = GetAlarmNotificationParser.AlarmType.WEEK;
            startAlarmInfo.weekSelected = set.weekSelectStart;

        }else {
            startAlarmInfo.type = GetAlarmNotificationParser.AlarmType.DAY;
            startAlarmInfo.setMonth(set.startMonth);
            startAlarmInfo.setDay(set.startDay);
        }
        startAlarmInfo.setHour(set.startHour);
        startAlarmInfo.setMinute(set.startMinute);
        startAlarmInfo.setSecond(START_ALARM_SECOND);
        // Codes other than ACTION_OFF, ACTION_ON and ACTION_SCENE fall back to ON for the start
        // alarm, while getStopAlarmInfo falls back to OFF.
        switch (set.startAction){
            case BltcScheduleSet.ACTION_OFF:
                startAlarmInfo.action = GetAlarmNotificationParser.AlarmAction.OFF;
                break;
            case BltcScheduleSet.ACTION_ON:
                startAlarmInfo.action = GetAlarmNotificationParser.AlarmAction.ON;
                break;
            case BltcScheduleSet.ACTION_SCENE:
                startAlarmInfo.action = GetAlarmNotificationParser.AlarmAction.SCENE;
                break;
            default:
                startAlarmInfo.action = GetAlarmNotificationParser.AlarmAction.ON;
        }
        startAlarmInfo.sceneId = set.startSceneId;
        return startAlarmInfo;
    }

    public BltcAlarmInfo getStopAlarmInfo(BltcScheduleSet set ){
        BltcAlarmInfo stopAlarmInfo = new BltcAlarmInfo();
        stopAlarmInfo.id = set.alarmIdStop;
        stopAlarmInfo.enable = set.enable;
        if(set.isWeekMode){
            stopAlarmInfo.type = GetAlarmNotificationParser.AlarmType.WEEK;
            stopAlarmInfo.weekSelected =set.weekSelectStop;
        }else {
            stopAlarmInfo.type = GetAlarmNotificationParser.AlarmType.DAY;
            stopAlarmInfo.setMonth(set.stopMonth);
            stopAlarmInfo.setDay(set.stopDay);
        }
        stopAlarmInfo.setHour(set.stopHour);
        stopAlarmInfo.setMinute(set.stopMinute);
        stopAlarmInfo.setSecond(STOP_ALARM_SECOND);
        switch (set.stopAction){
            case BltcScheduleSet.ACTION_OFF:
                stopAlarmInfo.action = GetAlarmNotificationParser.AlarmAction.OFF;
                break;
            case BltcScheduleSet.ACTION_ON:
                stopAlarmInfo.action = GetAlarmNotificationParser.AlarmAction.ON;
                break;
            case BltcScheduleSet.ACTION_SCENE:
                stopAlarmInfo.action = GetAlarmNotificationParser.AlarmAction.SCENE;
                break;
            default:
                stopAlarmInfo.action = GetAlarmNotificationParser.AlarmAction.OFF;
        }
        stopAlarmInfo.sceneId = set.stopSceneId;
        return stopAlarmInfo;
    }

    //燈板群組成員的scheduleName
    public String converToGroupMemberScheduleName(String name){
        // Returns the name unchanged, so group members carry the group's schedule name.
        return name;
    }

    public int getAlarmIdMax(int lightMeshAddr) {
        // Group addresses 0x8001 to 0x8010 get a max of 8+(A-0x8000)*8, so 0x8010 gives 136;
        // lights and every other address get 8.
        int max = 8;
        if(lightMeshAddr>=0x8001 && lightMeshAddr<= 0x8010  ){
            max = 8+(lightMeshAddr-0x8000)*8;
        }
        return max;
    }

    public int getAlarmIdMin(int lightMeshAddr) {
        // The matching lower bound is 1+(A-0x8000)*8, so 0x8001 gives 9; every other address gets
        // 1. For 0x8001 to 0x8010 this gives the same eight-id block that
        // getTwoFreeAlarmIdForTimer searches.
        int min = 1;
        if(lightMeshAddr>=0x8001 && lightMeshAddr<= 0x8010  ){
            min = 1+(lightMeshAddr-0x8000)*8;
        }
        return min;
    }
}
