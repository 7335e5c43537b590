/*
 * Tests the rules in BltcGroups, BltcScheduleSetController, BltcMeshCommand and BltcTimers that
 * groups and timers depend on. After the @Before step, each test registers plain objects in the
 * shared singletons. It then checks the addresses and ids handed out, or the bytes an alarm
 * becomes. The timer() helper adds a timer for a target with a given id and first alarm id.
 */
package tw.com.alvovik.light.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.ShareSetting.Setups;

/** The rules groups and timers rest on: group addresses, alarm id spaces, the alarm bytes, the timer limits. */
@RunWith(RobolectricTestRunner.class)
public class GroupTimerRulesTest {
    private static BltcTimers.BltcTimer timer(int target, int id, int alarmIdStart) {
        BltcTimers.BltcTimer t = new BltcTimers.BltcTimer();
        t.name = "T" + target + "_" + id;
        t.targetMeshAddr = target;
        t.id = id;
        t.alarmIdStart = alarmIdStart;
        BltcTimers.getInstance().add(t);
        return t;
    }

    /**
     * Every test expects to start with no groups, lights or timers, and relies on this step to
     * give that before each one.
     */
    @Before
    public void nothingStored() {
        Setups.forget();
    }

    @Test
    public void groupsTakeTheLowestFreeAddressOf0x8001To0x8010() {
        BltcGroups groups = BltcGroups.getInstance();
        // The group space runs from 0x8001 to 0x8010, sixteen addresses. With 0x8001, 0x8002 and
        // 0x8004 taken, the lowest free one is 0x8003.
        assertEquals(0x8001, groups.getFreeGroupAddr());
        for (int a : new int[]{0x8001, 0x8002, 0x8004}) {
            BltcGroup g = new BltcGroup();
            g.meshAddress = a;
            groups.add(g);
        }
        assertEquals(0x8003, groups.getFreeGroupAddr());
        // Fills the rest, skipping 0x8004 because it is already there, so all sixteen are used and
        // -1 means none is free.
        for (int a = 0x8003; a <= 0x8010; a++) {
            if (a == 0x8004) continue;
            BltcGroup g = new BltcGroup();
            g.meshAddress = a;
            groups.add(g);
        }
        assertEquals(16, groups.size());
        assertEquals(-1, groups.getFreeGroupAddr());
    }

    @Test
    public void alarmIdsComeInPairsInEachTargetsOwnSpace() {
        BltcScheduleSetController c = BltcScheduleSetController.getInstance();
        BltcLight light = new BltcLight();
        light.meshAddress = 5;
        BltcLights.getInstance().add(light);
        // Lights, and address 0, use alarm ids 1 to 8, while group 0x8000+n uses 8n+1 to 8n+8. So
        // 0x8001 starts at 9, 0x8010 starts at 129, and 0x8000 has no space.
        assertArrayEquals(new int[]{1, 2}, c.getTwoFreeAlarmIdForTimer(5));
        assertArrayEquals(new int[]{9, 10}, c.getTwoFreeAlarmIdForTimer(0x8001));
        assertArrayEquals(new int[]{129, 130}, c.getTwoFreeAlarmIdForTimer(0x8010));
        assertNull(c.getTwoFreeAlarmIdForTimer(0x8000));
        // Ids 1, 5, 7 and 3 each take the pair id and id+1 through a schedule set, filling 1 to 8;
        // only a set marks a pair as used.
        for (int id : new int[]{1, 5, 7, 3}) {
            timer(5, id, id);
            if (id == 3) assertArrayEquals(new int[]{3, 4}, c.getTwoFreeAlarmIdForTimer(5)); // a timer with no set blocks nothing
            BltcScheduleSet set = new BltcScheduleSet();
            set.alarmIdStart = id;
            set.alarmIdStop = id + 1;
            light.scheduleSets.add(set);
        }
        // All eight ids of light 5 are taken, while light 6 has its own empty space.
        assertNull(c.getTwoFreeAlarmIdForTimer(5));
        assertArrayEquals(new int[]{1, 2}, c.getTwoFreeAlarmIdForTimer(6));
        // the read-back ranges and the map table a target's alarms are in
        assertEquals(9, c.getAlarmIdMin(0x8001));
        assertEquals(16, c.getAlarmIdMax(0x8001));
        assertEquals(1, c.getAlarmIdMin(0));
        assertEquals(8, c.getAlarmIdMax(0));
        assertEquals(0, BltcTimers.getTimerTableIdx(0x8008)); // ids 65..72: table 0 (1..72)
        assertEquals(1, BltcTimers.getTimerTableIdx(0x8009)); // ids 73..80: table 1
    }

    @Test
    public void alarmBytesAreOpIdCmdMonthDayHourMinuteSecondScene() {
        BltcScheduleSetController c = BltcScheduleSetController.getInstance();
        BltcMeshCommand mc = BltcMeshCommand.getInstance();
        BltcScheduleSet set = new BltcScheduleSet();
        set.alarmIdStart = 9;
        set.alarmIdStop = 10;
        set.startMonth = 11; // December
        set.startDay = 24;
        set.startHour = 18;
        set.startMinute = 30;
        set.stopMonth = 0;
        set.stopDay = 1;
        set.stopHour = 6;
        set.startAction = BltcScheduleSet.ACTION_SCENE;
        set.startSceneId = 10;
        // The month is stored from 0, so 11 goes out as 12. The same bytes come out whether they
        // are built from the set or from its alarm info.
        byte[] start = {0, 9, (byte) 0x82, 12, 24, 18, 30, 1, 10};
        assertArrayEquals(start, mc.getAlarmStartParams((byte) 0, set));
        assertArrayEquals(start, mc.getStartAlarmParams((byte) 0, c.getStartAlarmInfo(set)));
        // The stop alarm uses the given op byte 2 and id 10, sends month 0 as 1, and carries no
        // scene.
        byte[] stop = {2, 10, (byte) 0x80, 1, 1, 6, 0, 0, 0};
        assertArrayEquals(stop, mc.getAlarmStopParams((byte) 2, set));
        assertArrayEquals(stop, mc.getStopAlarmParams((byte) 2, c.getStopAlarmInfo(set)));

        set.isWeekMode = true;
        set.enable = false;
        set.startAction = BltcScheduleSet.ACTION_ON;
        // In week mode the month byte is 0 and the day byte holds one bit per selected day:
        // indexes 0 and 5 give 0x21, and index 6 gives 0x40.
        set.weekSelectStart = new boolean[]{true, false, false, false, false, true, false};
        set.stopAction = BltcScheduleSet.ACTION_ON;
        set.weekSelectStop = new boolean[]{false, false, false, false, false, false, true};
        assertArrayEquals(new byte[]{0, 9, 0x11, 0, 0x21, 18, 30, 1, 10}, mc.getStartAlarmParams((byte) 0, c.getStartAlarmInfo(set)));
        assertArrayEquals(new byte[]{0, 10, 0x11, 0, 0x40, 6, 0, 0, 0}, mc.getStopAlarmParams((byte) 0, c.getStopAlarmInfo(set)));

        // the device's read-back (A5, the stored bytes, a count) of group 0x8010's first alarm matches what was sent
        set.alarmIdStart = 129;
        set.startSceneId = 130;
        BltcAlarmInfo sent = c.getStartAlarmInfo(set), back = new BltcAlarmInfo();
        // The reply is 0xA5 followed by bytes 1 to 8 of what was sent. Parsing it must give back
        // id 129 and an info equal to the one sent.
        byte[] p = mc.getStartAlarmParams((byte) 0, sent), reply = new byte[10];
        reply[0] = (byte) 0xA5;
        System.arraycopy(p, 1, reply, 1, 8);
        back.update(reply);
        assertEquals(129, back.id);
        assertTrue(sent.compare(back));
    }

    @Test
    public void fourTimersATargetAndEightInAll() {
        BltcTimers timers = BltcTimers.getInstance();
        // A target has timer ids 1 to 4. The lowest free one is given, and 0 means all four are
        // used.
        assertEquals(1, timers.getFreeTimerId(0x8001));
        timer(0x8001, 1, 9);
        timer(0x8001, 3, 13);
        assertEquals(2, timers.getFreeTimerId(0x8001));
        timer(0x8001, 2, 11);
        timer(0x8001, 4, 15);
        assertEquals(0, timers.getFreeTimerId(0x8001));
        assertEquals(1, timers.getFreeTimerId(7));
        // Counted over all targets, ids go up to 8. With 1 to 4 used the next is 5, and -1 comes
        // back once eight timers exist.
        assertEquals(5, timers.getFreeTimerId());
        for (int id = 5; id <= 8; id++) timer(7, id, 1);
        assertEquals(-1, timers.getFreeTimerId());
    }
}
