/*
 * Provides one process-wide entry point that saves, loads and deletes mesh, light, group, timer,
 * scene and triac records. Each request is handed to a helper class or a DAO of BtLightDatabase
 * and run on a background thread through AsyncTask.execute. init must be called with a Context
 * before getInstance, which otherwise returns null; the first successful call builds the instance
 * and binds it to the database obtained for that context. Several save methods copy an in-memory
 * singleton (BltcGroups, BltcLights, BltcTimers), or wrap a single item in a list, and reuse the
 * list-based helper. Load results arrive through callbacks; createMeshByPassword is the
 * synchronous exception, deriving a Mesh directly from a four-character password.
 */
package tw.com.alvovik.light.DataBase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;

/**
 * Database manager, take care of database meshData in light
 */

public class DatabaseController {
    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    public static final String DATE_FORMAT = "yyyy-MM-dd_HH:mm:ss";
    /**
     * Factory credentials copied into every Mesh built by createMeshByPassword as its factoryName
     * and factoryPassword.
     */
    public static final String FACTORY_MESH_NAME = "Smart_mesh";
    public static final String FACTORY_MESH_PASSWORD = "8888";

    /**
     * Assigned once inside getInstance when the singleton is created; isDataBaseReady reports
     * whether it is set.
     */
    private BtLightDatabase btLightDatabase;
    /**
     * Lazily created singleton, guarded by the double-checked locking in getInstance.
     */
    private static DatabaseController INSTANCE;
    /**
     * Set by init; getInstance will neither create nor return an instance while this is null.
     */
    private static Context mContext = null;

    /**
     * Stores the context and delegates to getInstance. A later init with another context replaces
     * mContext, but an existing instance keeps the database it was first built with, because
     * INSTANCE is already non-null.
     */
    public static DatabaseController init(Context context) {
        mContext = context;
        return getInstance();
    }

    /**
     * Returns null with a warning when init has not run yet, so callers must check for null or
     * guarantee init happened first.
     */
    public static DatabaseController getInstance() {
        if (mContext == null) {
            Log.w("DatabaseController", "Do not call getInstance before init()");
            return null;
        }

        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the outer test from each creating an instance.
        if (INSTANCE == null) {
            synchronized (DatabaseController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DatabaseController();
                    INSTANCE.btLightDatabase = BtLightDatabase.getInstance(mContext);
                    mContext = mContext;
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Runs GroupHelper.updateGroups off the calling thread. updateGroups posts its own task, so
     * the callback fires only after that second task has written every group.
     */
    public void saveGroups(final List<BltcGroup> groups,
                           final GroupHelper.GroupOperationCompleteCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new GroupHelper(btLightDatabase).updateGroups(groups, callback);
            }
        });
    }

    /**
     * Wraps the group in a one-element list and reuses saveGroups, so the callback runs once,
     * after this single group is written.
     */
    public void saveGroup(final BltcGroup group,
                          final GroupHelper.GroupOperationCompleteCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<BltcGroup> groups = new ArrayList<>();
                groups.add(group);
                saveGroups(groups, callback);
            }
        });
    }

    /**
     * Copies BltcGroups by index when the task runs, not when this method is called, so groups
     * added in between are included.
     */
    public void saveBltcGroups(final GroupHelper.GroupOperationCompleteCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcGroups bltcGroups = BltcGroups.getInstance();
                List<BltcGroup> groups = new ArrayList<>();
                for (int i = 0; i < bltcGroups.size(); i++) {
                    groups.add(bltcGroups.get(i));
                }
                new GroupHelper(btLightDatabase).updateGroups(groups, callback);
            }
        });
    }

    /**
     * Writes one schedule set under the owner address targetAddr through the list-based helper.
     */
    public void saveScheduleset(final int targetAddr, final BltcScheduleSet scheduleSet) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<BltcScheduleSet> scheduleSets = new ArrayList<>();
                scheduleSets.add(scheduleSet);
                new ScheduleSetHelper(btLightDatabase).updateScheduleSetTables(targetAddr, scheduleSets);
            }
        });
    }

    /**
     * Builds parallel one-element lists: index i of the address list and index i of the sort list
     * describe the same member.
     */
    public void saveMember(final int groupAddr, final int memberAddr, final int sort) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<Integer> memberAddrs = new ArrayList<>();
                memberAddrs.add(memberAddr);
                List<Integer> memberSorts = new ArrayList<>();
                memberSorts.add(sort);
                new GroupMemberHelper(btLightDatabase).updateMemberTables(groupAddr, memberAddrs, memberSorts);
            }
        });
    }

    public void removeGroup(final BltcGroup group) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new GroupHelper(btLightDatabase).removeGroup(group);
            }
        });
    }

    /**
     * Resolves the group from the in-memory BltcGroups by address. It clears the member's scenes
     * and schedule sets tied to that group before deleting the membership row itself.
     */
    public void removeMember(final int groupAddr, final int memberAddr) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupAddr);
                new SceneHelper(btLightDatabase).deleteMemberScene(group, memberAddr);
                new TimerHelper(btLightDatabase).removeMemberScheduleSet(group, memberAddr);
                new GroupMemberHelper(btLightDatabase).removeMemberTable(groupAddr, memberAddr);
            }
        });
    }

    public void loadGroups(final GroupHelper.LoadGroupsCompleteCallback loadGroupsCompleteCallback){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new GroupHelper(btLightDatabase).loadGroups(loadGroupsCompleteCallback);
            }
        });
    }

    /**
     * True once getInstance has assigned the database for this instance.
     */
    public boolean isDataBaseReady() {
        return (btLightDatabase != null);
    }

    public void saveMesh(final Mesh mesh, final MeshHelper.SaveMeshCompleteCallback saveMeshCompleteCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new MeshHelper(btLightDatabase).saveMesh(mesh, saveMeshCompleteCallback);
            }
        });
    }

    public void loadMesh(final MeshHelper.LoadMeshCompleteCallback loadMeshCompleteCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new MeshHelper(btLightDatabase).loadMesh(loadMeshCompleteCallback);
            }
        });
    }

    /**
     * After the light row is added, a separate triac mode record is stored only for the eight
     * light types listed below; every other type gets no triac record. The changedNotify callback
     * goes to addLight, not to the triac save.
     */
    public void addLight(final BltcLight lightDeviceNew, final LightHelper.SaveLightsCompleteCallback changedNotify) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new LightHelper(btLightDatabase).addLight(lightDeviceNew, changedNotify);
                // This type list matches the one in removeLight; keep the two lists in step so a
                // triac record written here is also deleted there.
                if (lightDeviceNew.type == BltcLight.LightType.Triac0_10V ||
                        lightDeviceNew.type == BltcLight.LightType.Triac1_10V ||
                        lightDeviceNew.type == BltcLight.LightType.Adapter0_10V ||
                        lightDeviceNew.type == BltcLight.LightType.Adapter0_10V_Microwave ||
                        lightDeviceNew.type == BltcLight.LightType.Strip ||
                        lightDeviceNew.type == BltcLight.LightType.WN198 ||
                        lightDeviceNew.type == BltcLight.LightType.WN196 ||
                        lightDeviceNew.type == BltcLight.LightType.WN196_Out)
                    new TriacHelper(btLightDatabase).saveTriacMode(lightDeviceNew.meshAddress, lightDeviceNew.mTriacMode);
            }
        });
    }

    public void updateLight(final BltcLight lightDeviceChanged, final LightHelper.SaveLightsCompleteCallback changedNotify) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new LightHelper(btLightDatabase).updateLight(lightDeviceChanged, changedNotify);
            }
        });
    }

    /**
     * Compares the in-memory lights with the stored ones through LightHelper.chcekLoadLights and
     * only logs a mismatch; nothing is returned or corrected.
     */
    private void checkLoadLights(LightHelper lightHelper) {
        BltcLights bltcLights = BltcLights.getInstance();
        List<BltcLight> lights = new ArrayList<>();
        for (int i = 0; i < bltcLights.size(); i++)
            lights.add(bltcLights.get(i));
        if (!lightHelper.chcekLoadLights(lights)) {
            Log.d(TAG, "add mDevice, load check fail");
        }
    }

    /**
     * Deletes the light row, then the triac record for the same eight types that addLight writes
     * one for.
     */
    public void removeLight(final BltcLight lightDeviceRemoved) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new LightHelper(btLightDatabase).removeLight(lightDeviceRemoved);
                if (lightDeviceRemoved.type == BltcLight.LightType.Triac0_10V ||
                        lightDeviceRemoved.type == BltcLight.LightType.Triac1_10V ||
                        lightDeviceRemoved.type == BltcLight.LightType.Adapter0_10V ||
                        lightDeviceRemoved.type == BltcLight.LightType.Adapter0_10V_Microwave ||
                        lightDeviceRemoved.type == BltcLight.LightType.Strip ||
                        lightDeviceRemoved.type == BltcLight.LightType.WN198 ||
                        lightDeviceRemoved.type == BltcLight.LightType.WN196 ||
                        lightDeviceRemoved.type == BltcLight.LightType.WN196_Out)
                    new TriacHelper(btLightDatabase).removeTriac(lightDeviceRemoved.meshAddress);
            }
        });
    }

    public void saveLights(final List<BltcLight> lights,
                           final LightHelper.SaveLightsCompleteCallback updateLightsNotify) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new LightHelper(btLightDatabase).saveLights(lights, updateLightsNotify);
            }
        });

    }

    /**
     * Copies BltcLights by index and hands the copy to saveLights, which queues a further
     * background task before the write happens.
     */
    public void saveBltcLights(final LightHelper.SaveLightsCompleteCallback updateLightsNotify) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcLights bltcLights = BltcLights.getInstance();
                List<BltcLight> lights = new ArrayList<>();
                for (int i = 0; i < bltcLights.size(); i++)
                    lights.add(bltcLights.get(i));
                saveLights(lights, updateLightsNotify);
            }
        });
    }

    public void loadLights(final LightHelper.LoadLightsCompleteCallback loadLightsNotify) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new LightHelper(btLightDatabase).loadLights(loadLightsNotify);
            }
        });
    }

    /**
     * Copies BltcTimers through getTimer(i) and saves the whole list in one helper call.
     */
    public void saveBltcTimers(final TimerHelper.SaveTimerCompleteCallback updateTimersNotify) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcTimers bltcTimers = BltcTimers.getInstance();
                List<BltcTimers.BltcTimer> bltcTimerList = new ArrayList<>();
                for (int i = 0; i < bltcTimers.size(); i++)
                    bltcTimerList.add(bltcTimers.getTimer(i));
                new TimerHelper(btLightDatabase).saveTimers(bltcTimerList, updateTimersNotify);
            }
        });
    }

    /**
     * Wraps one timer in a list so the same list-based save path is used.
     */
    public void saveTimer(final BltcTimers.BltcTimer bltcTimer, final TimerHelper.SaveTimerCompleteCallback updateTimersNotify) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<BltcTimers.BltcTimer> bltcTimerList = new ArrayList<>();
                bltcTimerList.add(bltcTimer);
                new TimerHelper(btLightDatabase).saveTimers(bltcTimerList, updateTimersNotify);
            }
        });
    }

    public void loadTimers(final TimerHelper.LoadTimerCompleteCallback loadTimersNotify) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new TimerHelper(btLightDatabase).loadTimers(loadTimersNotify);
            }
        });
    }

    /**
     * Removes the timer together with its schedule sets in one helper call.
     */
    public void removeTimerAndScheduleSet(final BltcTimers.BltcTimer bltcTimer) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new TimerHelper(btLightDatabase).removeTimerAndScheduleSet(bltcTimer);
            }
        });
    }

    /**
     * groupOrMemberAddr may name either a group or a single member; the helper writes the app
     * scene and its scene rows for that address.
     */
    public void saveAppSceneAndScene(final int groupOrMemberAddr, final BltcAppScene appScene) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new AppSceneHelper(btLightDatabase).updateAppSceneAndScene(groupOrMemberAddr, appScene);
            }
        });
    }

    public void removeAppSceneAndScene(final int groupOrMemberAddr, final BltcAppScene appScene) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new AppSceneHelper(btLightDatabase).removeAppSceneAndScene(groupOrMemberAddr, appScene);
            }
        });
    }

    /**
     * Reads every table except the mesh table and discards the results; only a debug log line
     * marks completion.
     */
    public void testGetAllTables() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.lightDao().getAll();
                btLightDatabase.groupTableDao().getAll();
                btLightDatabase.groupMemberDao().getAll();
                btLightDatabase.appSceneDao().getAll();
                btLightDatabase.sceneDao().getAll();
                btLightDatabase.timerDao().getAll();
                btLightDatabase.scheduleSetDao().getAll();
                BltcDebug.DbgLog(TAG, "get all tables");
            }
        });
    }

    /**
     * Empties seven tables but leaves the mesh table, so the stored mesh name and password
     * survive; cleardDb also clears the mesh.
     */
    public void removeAllDevices() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.lightDao().removeAll();
                btLightDatabase.groupTableDao().removeAll();
                btLightDatabase.groupMemberDao().removeAll();
                btLightDatabase.appSceneDao().removeAll();
                btLightDatabase.sceneDao().removeAll();
                btLightDatabase.timerDao().removeAll();
                btLightDatabase.scheduleSetDao().removeAll();
            }
        });
    }

    /**
     * Empties all eight tables, including the mesh table.
     */
    public void cleardDb() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.meshDao().removeAll();
                btLightDatabase.lightDao().removeAll();
                btLightDatabase.groupTableDao().removeAll();
                btLightDatabase.groupMemberDao().removeAll();
                btLightDatabase.appSceneDao().removeAll();
                btLightDatabase.sceneDao().removeAll();
                btLightDatabase.timerDao().removeAll();
                btLightDatabase.scheduleSetDao().removeAll();
            }
        });
    }

    /**
     * Linear scan returning the first matching index, or -1 when the array is null or lacks the
     * value; for example indexOf({5,7,7}, 7) returns 1.
     */
    public static int indexOf(byte[] array, byte valueToFind) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) {
            if (valueToFind == array[i]) return i;
        }
        return -1;
    }

    // Derives a 4-character mesh name suffix from a 4-character password
    private String generateName(String password) {
        // Any other length gives null, which createMeshByPassword turns into a null Mesh; a null
        // password throws NullPointerException here.
        if (password.length() != 4)
            return null;
        // Alphabet of 62 characters; each output character is alphabet[|sum| % 62], so the result
        // always uses only these characters.
        byte[] alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes();
        byte[] mSecretKey = "BnCENc0De".getBytes();
        // Uses the default charset; a character not found in the alphabet yields indexOf -1, which
        // still adds into the sum instead of failing.
        byte[] pwd = password.getBytes();
        byte[] namebytes = new byte[4];
        // The first output character depends on password characters 0 and 1, the second on 1 and
        // 2, the third on 2 alone, the fourth on 2 and 3, each combined with two or three fixed
        // key bytes. Math.abs comes before %, so a negative sum still lands in 0..61.
        namebytes[0] = alphabet[Math.abs(indexOf(alphabet, pwd[0]) + indexOf(alphabet, pwd[1]) + indexOf(alphabet, mSecretKey[1]) + indexOf(alphabet, mSecretKey[6])) % (alphabet.length)];
        namebytes[1] = alphabet[Math.abs(indexOf(alphabet, pwd[1]) + indexOf(alphabet, pwd[2]) + indexOf(alphabet, mSecretKey[3]) + indexOf(alphabet, mSecretKey[8])) % (alphabet.length)];
        namebytes[2] = alphabet[Math.abs(indexOf(alphabet, pwd[2]) + indexOf(alphabet, mSecretKey[0]) + indexOf(alphabet, mSecretKey[2]) + indexOf(alphabet, mSecretKey[5])) % (alphabet.length)];
        namebytes[3] = alphabet[Math.abs(indexOf(alphabet, pwd[3]) + indexOf(alphabet, pwd[2]) + indexOf(alphabet, mSecretKey[7]) + indexOf(alphabet, mSecretKey[4])) % (alphabet.length)];
        // All four bytes come from the ASCII alphabet, so the resulting string is exactly four
        // characters long.
        String names = new String(namebytes);
        return names;
    }

    /**
     * Builds an unsaved Mesh named "Smart_" plus the four derived characters, with the given
     * password and the factory credentials; the caller must pass it to saveMesh to persist it.
     */
    public Mesh createMeshByPassword(String password) {
        String str = generateName(password);
        if (str == null) {
            return null;
        } else {
            Mesh meshData = new Mesh();
            meshData.name = "Smart_" + str;
            meshData.password = password;
            meshData.factoryName = FACTORY_MESH_NAME;
            meshData.factoryPassword = FACTORY_MESH_PASSWORD;
            return meshData;
        }
    }

    /**
     * Deletes only the membership rows for this address across all groups; unlike removeMember, it
     * leaves scenes and schedule sets untouched.
     */
    public void removeMemberFromAllGroups(final int memberAddr){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.groupMemberDao().deleteByMemberAddress(memberAddr);
            }
        });
    }

    public void loadTriacMode(final int meshAddress, final TriacHelper.LoadTriacModeCallback loadTriacModeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new TriacHelper(btLightDatabase).loadTriacMode(meshAddress, loadTriacModeCallback);
            }
        });
    }

    public void saveTriacMode(final int meshAddress, final int mTriacMode) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new TriacHelper(btLightDatabase).saveTriacMode(meshAddress, mTriacMode);
            }
        });
    }

    public void removeTriac(final int meshAddress) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new TriacHelper(btLightDatabase).removeTriac(meshAddress);
            }
        });
    }
}
