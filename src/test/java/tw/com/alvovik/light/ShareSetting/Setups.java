package tw.com.alvovik.light.ShareSetting;

import static tw.com.alvovik.light.MeshFixture.await;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcUtil;

/** A phone's setup in memory as its screens leave it (test data), and the memory a process death takes. */
public final class Setups {
    /** Mesh Smart_abcd/5678; Desk, Sofa, Hall; group Living (Desk, Sofa); scenes Reading (Desk), Movie (Living); timers Wake (Hall, weekdays), Night (Living, a date). */
    public static void sharer() {
        Mesh mesh = new Mesh();
        mesh.name = "Smart_abcd";
        mesh.password = "5678";
        mesh.factoryName = DatabaseController.FACTORY_MESH_NAME;
        mesh.factoryPassword = DatabaseController.FACTORY_MESH_PASSWORD;
        TelinkLightApplication.getApp().setupMesh(mesh);
        light(0x21, "Desk", BltcLight.LightType.CCT, "A4:C1:38:00:00:21", 1);
        light(0x42, "Sofa", BltcLight.LightType.RGBW, "A4:C1:38:00:00:42", 2);
        light(0x63, "Hall", BltcLight.LightType.SC, "A4:C1:38:00:00:63", 3);
        scene(0x21, "Reading");

        BltcGroup group = new BltcGroup();
        group.meshAddress = 0x8001;
        group.name = "Living";
        group.sort = 1;
        group.addMemberAddr(0x21);
        group.addMemberAddr(0x42);
        group.appScenes.add(BltcSceneController.createNightAppScene());
        BltcGroups.getInstance().add(group);
        scene(0x8001, "Movie");

        BltcScheduleSet wake = new BltcScheduleSet();
        wake.isWeekMode = true;
        wake.weekSelectStart = new boolean[]{false, true, true, true, true, true, false};
        wake.weekSelectStop = wake.weekSelectStart.clone();
        wake.startHour = 7;
        wake.stopHour = 8;
        wake.stopMinute = 15;
        timer(0x63, "Wake", wake);
        BltcScheduleSet night = new BltcScheduleSet();
        night.startMonth = 11;
        night.startDay = 24;
        night.startHour = 22;
        night.startMinute = 30;
        night.stopMonth = 11;
        night.stopDay = 25;
        night.stopHour = 1;
        night.enable = false;
        timer(0x8001, "Night", night);
    }

    private static void light(int address, String name, BltcLight.LightType type, String mac, int sort) {
        BltcLight light = new BltcLight();
        light.meshAddress = address;
        light.name = name;
        light.type = type;
        light.macAddress = mac;
        light.sort = sort;
        BltcSceneController.appendDefaultNightScene(light);
        BltcLights.getInstance().add(light);
    }

    private static void scene(int address, String name) {
        BltcSceneController.setAppScene(address, new BltcAppScene(name, 2));
        BltcScene scene = new BltcScene();
        scene.id = BltcSceneController.getSceneId(address, 2);
        BltcSceneController.setScene(address, scene);
    }

    /** The target's first timer, on its first free alarm pair; a group's members get a copy of its schedule. */
    private static void timer(int address, String name, BltcScheduleSet set) {
        set.name = name;
        set.alarmIdStart = BltcTimers.getAlarmIdMini(address);
        set.alarmIdStop = set.alarmIdStart + 1;
        if (address < 0x8000) {
            BltcLights.getInstance().getByMeshAddress(address).scheduleSets.add(set);
        } else {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(address);
            group.scheduleSets.add(set);
            for (int member : group.getMembersAddresses()) {
                BltcLights.getInstance().getByMeshAddress(member).scheduleSets.add(BltcScheduleSetController.getInstance().cloneBltcScheculeSet(set));
            }
        }
        BltcTimers.BltcTimer timer = BltcTimers.getInstance().createBltcTimer(name);
        timer.targetMeshAddr = address;
        timer.id = 1;
        timer.alarmIdStart = set.alarmIdStart;
        BltcTimers.getInstance().add(timer);
    }

    /** What a process death takes: the lists in memory and the mesh set up. */
    public static void forget() {
        while (BltcLights.getInstance().size() > 0) BltcLights.getInstance().remove(0);
        while (BltcGroups.getInstance().size() > 0) BltcGroups.getInstance().remove(0);
        while (BltcTimers.getInstance().size() > 0) BltcTimers.getInstance().remove(0);
        TelinkLightApplication.getApp().setupMesh(null);
    }

    /** A new phone: nothing in the air, in memory or stored (the store outlives a test in this JVM). */
    public static Phone newPhone() {
        Air.reset();
        Phone phone = new Phone();
        new BltcUtil(RuntimeEnvironment.getApplication());
        forget();
        CountDownLatch cleared = new CountDownLatch(1);
        DatabaseController.init(RuntimeEnvironment.getApplication()).cleardDb();
        DatabaseController.getInstance().loadMesh(mesh -> cleared.countDown());
        await(cleared);
        return phone;
    }

    /** sharer()'s lights, groups and timers stored as the app stores them, then gone from memory. */
    public static void storeTheSetup() {
        sharer();
        CountDownLatch saved = new CountDownLatch(3);
        DatabaseController.getInstance().saveBltcLights(saved::countDown);
        DatabaseController.getInstance().saveBltcGroups(saved::countDown);
        DatabaseController.getInstance().saveBltcTimers(saved::countDown);
        await(saved);
        forget();
    }

    /** The user leaves the app with Back and its process dies: a new process (memory empty, a new service), not yet launched. */
    public static Phone restart(Phone phone) {
        phone.back();
        phone.run(2000);
        forget();
        return new Phone();
    }
}
