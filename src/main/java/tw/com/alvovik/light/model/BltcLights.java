/*
 * Keeps the app's in-memory list of mesh lights in one process-wide instance, with lookups by
 * position, name, MAC or mesh address and a round-robin allocator for free mesh addresses. The
 * list lives in a static holder that load() fills asynchronously from the database: it merges by
 * mesh address, puts unsorted lights first and then those with a positive sort value in ascending
 * order, and only then starts loadTriacMode for the mode-carrying types. Two mesh-command
 * listeners, registered when getInstance first builds the object, write firmware and online-status
 * reports into the matching lights. The rest maps type and subtype codes to enums, builds default
 * names, converts the list to and from share-setting structures, and picks icon resources from a
 * per-type table adjusted by status, mode and group count.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.ConnectionStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.DataBase.TriacHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcLights
{
    private static final String TAG = BltcLights.class.getSimpleName();
    public static final int MAX_SIZE = 128;
    public static final int MESHADDR_USEABLE_MAX_RANGE = 250;

    public static final String fileName = "welcome.lights";

    /**
     * Static, so the instance methods and the static load() share one list and one allocation
     * cursor; load() swaps in a new list object rather than reordering the existing one.
     */
    private static BltcLightsCoreData coreData = new BltcLightsCoreData();
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance written by
     * another thread.
     */
    private static volatile BltcLights bltcLights = null;


    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * passed the first check from each building an instance and registering the listeners twice.
     */
    public static BltcLights getInstance()
    {
        if (bltcLights == null)
        {
            synchronized (BltcLights.class)
            {
                if (bltcLights == null)
                {
                    bltcLights = new BltcLights();
                }
            }
        }
        return bltcLights;
    }

    /**
     * Registering here means firmware and online-status reports are applied only once getInstance
     * has been called; finalize removes the same two listeners.
     */
    private BltcLights()
    {
        BltcMeshCommand.getInstance().addFwVerListener(fwVerListener);
        BltcMeshCommand.getInstance().addOnlineStatusListener(onlineStatusListener);
    }

    /**
     * Positions at or past the end fall back to the last light instead of failing, e.g. with 3
     * lights position 7 returns index 2; with an empty list max becomes -1 and null is returned.
     */
    public BltcLight get(int position)
    {
        int max = bltcLights.size();
        if (position < max)
        {
            return coreData.lights.get(position);
        }
        else
        {
            Log.d("BltcLights", "position(" + position + ") over maximum(" + max + ")");
            max = max - 1;
        }
        if (max < 0) return null;
        return coreData.lights.get(max);
    }

    /**
     * The scan stops at the first light whose name is null, so names of lights after it in the
     * list are not compared.
     */
    public boolean isNameExist(String name)
    {
        for (int i = 0; i < coreData.lights.size(); i++)
        {
            BltcLight device = coreData.lights.get(i);
            if (device.name == null) break;
            if (device.name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Returns the first light in list order whose name equals the argument, or null if none does.
     */
    public BltcLight get(String name)
    {
        for (int i = 0; i < coreData.lights.size(); i++)
        {
            BltcLight device = coreData.lights.get(i);
            if (device.name.equals(name)) return device;
        }
        return null;
    }

    /**
     * MAC comparison goes through BltcUtil.isMacMatch rather than String.equals; returns the first
     * matching index or -1.
     */
    public int getPosition(String mac)
    {
        for (int i = 0; i < coreData.lights.size(); i++)
        {
            if (BltcUtil.isMacMatch(coreData.lights.get(i).macAddress, mac))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same match rule as getPosition(String) but returns the light itself, or null when nothing
     * matches.
     */
    public BltcLight getByMacAddress(String mac)
    {
        for (int i = 0; i < coreData.lights.size(); i++)
        {
            BltcLight device = coreData.lights.get(i);
            if (BltcUtil.isMacMatch(device.macAddress, mac))
            {
                return device;
            }
        }
        return null;
    }

    /**
     * Index of the first light with this mesh address, or -1; later lights with the same address
     * are never reached.
     */
    public int getPosition(int meshAddress)
    {
        for (int i = 0; i < coreData.lights.size(); i++)
        {
            if (coreData.lights.get(i).meshAddress == meshAddress)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first light with this mesh address, or null; the listeners and the share-setting
     * import rely on this lookup.
     */
    public BltcLight getByMeshAddress(int meshAddr)
    {
        for (int i = 0; i < coreData.lights.size(); i++)
        {
            BltcLight device = coreData.lights.get(i);
            if (device.meshAddress == meshAddr)
            {
                return device;
            }
        }
        return null;
    }

    /**
     * add device, unless a device with the same mac address already exists
     */
    public void add(BltcLight device)
    {
        // Duplicates are decided by MAC through isExist, not by mesh address; a rejected device is
        // only logged, so the caller gets no signal.
        if (!isExist(device.macAddress))
        {
            coreData.lights.add(device);
        }
        else
        {
            BltcDebug.DbgLog(TAG, device.macAddress + " exist, can not add");
        }
    }

    /**
     * Removes by index, so every later light's position shifts down by one.
     */
    public void remove(int position)
    {
        coreData.lights.remove(position);
    }

    public int size()
    {
        return coreData.lights.size();
    }

    /**
     * Any exception thrown during the scan is logged and the method then reports false, as if the
     * MAC were absent.
     */
    public boolean isExist(String mac)
    {
        try
        {
            for (BltcLight device : coreData.lights)
            {
                if (BltcUtil.isMacMatch(device.macAddress, mac))
                {
                    return true;
                }
            }
        } catch (Exception e)
        {
            Log.d(getClass().getSimpleName(), "isExist(String mac)," + e.toString());
        }
        return false;
    }

    /**
     * Mesh-address check used by allocateMeshAddress to skip addresses already taken.
     */
    public boolean isExist(int meshAddress)
    {
        for (int i = 0; i < coreData.lights.size(); i++)
        {
            if (coreData.lights.get(i).meshAddress == meshAddress)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the shared cursor from the last result and returns the first address not held by a
     * listed light, wrapping from 255 back to 1; e.g. cursor 5 with 6 and 7 taken tries 6, 7 and
     * returns 8, leaving the cursor at 8. The address is not reserved, so two calls without an add
     * in between return different addresses because the cursor has moved.
     */
    public int allocateMeshAddress()
    {
        // Marks each address found in use, indexed directly by address 1 to 255.
        boolean[] all = new boolean[256];
        Arrays.fill(all, false);

        int tryCount = 1;
        int j = 1;
        do
        {
            // Increment before testing, so the address returned last time is not handed out again;
            // 255 + 1 = 256 becomes 1 through the subtraction below.
            coreData.preallocateMeshAddress++;
            if (coreData.preallocateMeshAddress < 1)
            {
                coreData.preallocateMeshAddress = 1;
            } else if (coreData.preallocateMeshAddress > 255)
            {
                coreData.preallocateMeshAddress = coreData.preallocateMeshAddress - 255;
            }
            if (isExist(coreData.preallocateMeshAddress))
            {
                all[coreData.preallocateMeshAddress] = true;
                if (tryCount > 255)
                {
                    for (j = 1; j <= 255; j++)
                    {
                        if (!all[j]) break;
                    }
                    if (j >= 255)
                    {
                        coreData.preallocateMeshAddress = 0;
                    } else
                    {
                        coreData.preallocateMeshAddress = j;
                    }
                    break;
                }
                tryCount++;
            } else
            {
                break;
            }
        } while (tryCount < 255);

        return coreData.preallocateMeshAddress;
    }

    /**
     * Writes into the light at this index; positions follow the order load() produced.
     */
    public void updateStatus(int position, ConnectionStatus status)
    {
        coreData.lights.get(position).status = status;
    }

    // save to local db
    public boolean save()
    {
        DatabaseController databaseController = DatabaseController.getInstance();
        if (databaseController != null)
        {
            databaseController.saveBltcLights(null);
        }
        return true;
    }


    /**
     * The database answers through the callback, so coreData.lights changes after this method
     * returns; callers reading the list right away see the old contents.
     */
    public static void load()
    {
        DatabaseController databaseController = DatabaseController.getInstance();
        databaseController.loadLights(new LightHelper.LoadLightsCompleteCallback()
        {
            @Override
            public void onComplete(List<BltcLight> dbLights)
            {
                ArrayList<BltcLight> unSort_lights = new ArrayList<>();
                ArrayList<BltcLight> sorted_lights = new ArrayList<>();

                List<BltcLight> useful_lights = new ArrayList<>();
                // Memory wins over the database: a stored light whose mesh address is already in
                // the list is dropped, e.g. one added during a scan before the load finished.
                for (BltcLight dbLight : dbLights)
                {
                    boolean isAdd = true;
                    for (int i = 0; i < coreData.lights.size(); i++)
                    {
                        if (coreData.lights.get(i).meshAddress == dbLight.meshAddress)
                        {
                            isAdd = false;
                            break;
                        }
                    }
                    if (isAdd)
                    {
                        coreData.lights.add(dbLight);
                    }
                }

                // Lights with sort 0 or below keep their current relative order and go first;
                // those with a positive sort value are ordered after them.
                for (int i = 0; i < coreData.lights.size(); i++)
                {
                    if (coreData.lights.get(i).sort > 0)
                    {
                        sorted_lights.add(coreData.lights.get(i));
                    }
                    else
                    {
                        unSort_lights.add(coreData.lights.get(i));
                    }
                }
                useful_lights.addAll(unSort_lights);

                /**
                 * sort
                 */
                Collections.sort(sorted_lights, new Comparator<BltcLight>()
                {
                    @Override
                    public int compare(BltcLight left, BltcLight right)
                    {
                        return left.sort - right.sort;
                    }
                });
                useful_lights.addAll(sorted_lights);
                // The cast holds because useful_lights was created as an ArrayList.
                coreData.lights = (ArrayList<BltcLight>) useful_lights;

                Log.d("loadLights", "dbLights.size=" + dbLights.size() + ",lights.size=" + coreData.lights.size());

                // Runs after the list is replaced so the mode callbacks attach to the lights in
                // the final list.
                loadTriacMode();
            }
        });

    }

    /**
     * Only these types carry a stored mode. Each callback writes into its own light whenever
     * the database answers, which can be after this method returns.
     */
    private static void loadTriacMode()
    {
        // Each light is captured in the anonymous callback, so a late answer still updates that
        // same light object even if the list is later replaced.
        for (int i = 0; i < coreData.lights.size(); i++)
        {
            BltcLight l = coreData.lights.get(i);
            if (l.type == BltcLight.LightType.Triac0_10V
                    || l.type == BltcLight.LightType.Triac1_10V
                    || l.type == BltcLight.LightType.Adapter0_10V
                    || l.type == BltcLight.LightType.Adapter0_10V_Microwave
                    || l.type == BltcLight.LightType.Strip)
            {
                // One database request per qualifying light, keyed by its mesh address.
                DatabaseController.getInstance().loadTriacMode(l.meshAddress, new TriacHelper.LoadTriacModeCallback()
                {
                    @Override
                    public void onLoadTriacMode(int triacMode)
                    {
                        l.mTriacMode = triacMode;
                        BltcDebug.DbgLog(TAG, l.name + ", load mTriacMode=" + BltcMeshCommand.geTriacModeName(triacMode));
                    }
                });
            }
        }
    }


    /**
     * Filled lazily by getLightType and kept per instance.
     */
    private HashMap<Integer, BltcLight.LightType> lightTypeMap;

    /**
     * Keys are the enum type codes; if two constants shared a code, the later put would win.
     */
    private void initLightTypeMap()
    {
        lightTypeMap = new HashMap<>();
        lightTypeMap.put(BltcLight.LightType.SC.getTypeCode(), BltcLight.LightType.SC);
        lightTypeMap.put(BltcLight.LightType.CCT.getTypeCode(), BltcLight.LightType.CCT);
        lightTypeMap.put(BltcLight.LightType.RGB.getTypeCode(), BltcLight.LightType.RGB);
        lightTypeMap.put(BltcLight.LightType.RGBW.getTypeCode(), BltcLight.LightType.RGBW);
        lightTypeMap.put(BltcLight.LightType.RGBWW.getTypeCode(), BltcLight.LightType.RGBWW);
        lightTypeMap.put(BltcLight.LightType.Dimmer.getTypeCode(), BltcLight.LightType.Dimmer);
        lightTypeMap.put(BltcLight.LightType.FIXTURE.getTypeCode(), BltcLight.LightType.FIXTURE);
        lightTypeMap.put(BltcLight.LightType.Remote.getTypeCode(), BltcLight.LightType.Remote);
        lightTypeMap.put(BltcLight.LightType.Motion.getTypeCode(), BltcLight.LightType.Motion);
        lightTypeMap.put(BltcLight.LightType.Repeater.getTypeCode(), BltcLight.LightType.Repeater);
        lightTypeMap.put(BltcLight.LightType.Relay.getTypeCode(), BltcLight.LightType.Relay);
        lightTypeMap.put(BltcLight.LightType.Relay_2port.getTypeCode(), BltcLight.LightType.Relay_2port);
        lightTypeMap.put(BltcLight.LightType.Relay_4port.getTypeCode(), BltcLight.LightType.Relay_4port);
        lightTypeMap.put(BltcLight.LightType.Switch.getTypeCode(), BltcLight.LightType.Switch);
        lightTypeMap.put(BltcLight.LightType.CO_TH.getTypeCode(), BltcLight.LightType.CO_TH);
        lightTypeMap.put(BltcLight.LightType.DL_CCT.getTypeCode(), BltcLight.LightType.DL_CCT);
        lightTypeMap.put(BltcLight.LightType.Triac0_10V.getTypeCode(), BltcLight.LightType.Triac0_10V);
        lightTypeMap.put(BltcLight.LightType.Triac1_10V.getTypeCode(), BltcLight.LightType.Triac1_10V);
        lightTypeMap.put(BltcLight.LightType.Remote18Key.getTypeCode(), BltcLight.LightType.Remote18Key);
        lightTypeMap.put(BltcLight.LightType.Adapter0_10V.getTypeCode(), BltcLight.LightType.Adapter0_10V);
        lightTypeMap.put(BltcLight.LightType.Adapter0_10V_Microwave.getTypeCode(), BltcLight.LightType.Adapter0_10V_Microwave);
        lightTypeMap.put(BltcLight.LightType.Strip.getTypeCode(), BltcLight.LightType.Strip);
        lightTypeMap.put(BltcLight.LightType.RGBTW.getTypeCode(), BltcLight.LightType.RGBTW);
        lightTypeMap.put(BltcLight.LightType.WN198.getTypeCode(), BltcLight.LightType.WN198);
        lightTypeMap.put(BltcLight.LightType.WN196.getTypeCode(), BltcLight.LightType.WN196);
        lightTypeMap.put(BltcLight.LightType.WN196_Out.getTypeCode(), BltcLight.LightType.WN196_Out);
        lightTypeMap.put(BltcLight.LightType.Switch1_4Key.getTypeCode(), BltcLight.LightType.Switch1_4Key);
    }


    /**
     * Builds the map on first use; a code not in the map yields UNKNOWN rather than null, so
     * callers can compare without a null check.
     */
    public BltcLight.LightType getLightType(int typeCode)
    {
        if (lightTypeMap == null || lightTypeMap.isEmpty())
        {
            initLightTypeMap();
        }
        BltcLight.LightType lightType = lightTypeMap.get(typeCode);
        if (lightType == null) lightType = BltcLight.LightType.UNKNOWN;
        return lightType;
    }

    /**
     * Subtype lookup table, filled lazily by getStype.
     */
    private HashMap<Integer, BltcLight.SType> lightStypeMap;

    private void initStypeMap()
    {
        lightStypeMap = new HashMap<>();
        lightStypeMap.put(BltcLight.SType.BM021.getCode(), BltcLight.SType.BM021);
        lightStypeMap.put(BltcLight.SType.BM026_PA_OUTDOOR.getCode(), BltcLight.SType.BM026_PA_OUTDOOR);
        lightStypeMap.put(BltcLight.SType.BM026_NON_PA.getCode(), BltcLight.SType.BM026_NON_PA);
        lightStypeMap.put(BltcLight.SType.GW_PA.getCode(), BltcLight.SType.GW_PA);
        lightStypeMap.put(BltcLight.SType.GW_NON_PA.getCode(), BltcLight.SType.GW_NON_PA);
        lightStypeMap.put(BltcLight.SType.RC_BOARD_PA.getCode(), BltcLight.SType.RC_BOARD_PA);
        lightStypeMap.put(BltcLight.SType.RC_BOARD_NON_PA.getCode(), BltcLight.SType.RC_BOARD_NON_PA);
        lightStypeMap.put(BltcLight.SType.E3_8266_BOARD.getCode(), BltcLight.SType.E3_8266_BOARD);
        lightStypeMap.put(BltcLight.SType.BM027_PA.getCode(), BltcLight.SType.BM027_PA);
        lightStypeMap.put(BltcLight.SType.BM027_NON_PA.getCode(), BltcLight.SType.BM027_NON_PA);
        lightStypeMap.put(BltcLight.SType.BM020.getCode(), BltcLight.SType.BM020);
        lightStypeMap.put(BltcLight.SType.BM023.getCode(), BltcLight.SType.BM023);
        lightStypeMap.put(BltcLight.SType.BM025.getCode(), BltcLight.SType.BM025);
        lightStypeMap.put(BltcLight.SType.BM026_PA.getCode(), BltcLight.SType.BM026_PA);
        lightStypeMap.put(BltcLight.SType.BM028_PA.getCode(), BltcLight.SType.BM028_PA);
        lightStypeMap.put(BltcLight.SType.BM028_NON_PA.getCode(), BltcLight.SType.BM028_NON_PA);
        lightStypeMap.put(BltcLight.SType.BM032_NON_PA.getCode(), BltcLight.SType.BM032_NON_PA);
        lightStypeMap.put(BltcLight.SType.BM035.getCode(), BltcLight.SType.BM035);
    }

    /**
     * Same lazy pattern as getLightType; codes not in the map yield SType.UNKNOW.
     */
    public BltcLight.SType getStype(int code)
    {
        if (lightStypeMap == null || lightStypeMap.isEmpty())
        {
            initStypeMap();
        }
        BltcLight.SType sType = lightStypeMap.get(code);
        if (sType == null) sType = BltcLight.SType.UNKNOW;
        return sType;
    }

    /**
     * Name is a type prefix, an underscore and the last three characters of the MAC without
     * colons, e.g. RGB with "AA:BB:CC:DD:EE:FF" gives "RGB_EFF". Without a MAC, or with fewer than
     * three characters, the mesh address is zero-padded to three digits instead: mesh 7 gives
     * "RGB_007". The online-status listener relies on this "<type>_<3 chars>" shape to recognise
     * names it may replace.
     */
    public String getDefaultName(BltcLight device)
    {
        StringBuilder deviceName = new StringBuilder();
        if (device.type == BltcLight.LightType.Switch1_4Key)
        {
            deviceName.append("WS");
        }
        else if (device.type == BltcLight.LightType.WN198
                || device.type == BltcLight.LightType.WN196
                || device.type == BltcLight.LightType.WN196_Out)
        {
            deviceName.append("SS_Adapter");
        }
        else if (device.type == BltcLight.LightType.Triac0_10V)
        {
            deviceName.append("Triac0~10V");
        }
        else if (device.type == BltcLight.LightType.Triac1_10V)
        {
            deviceName.append("Triac1~10V");
        }
        else if (device.type == BltcLight.LightType.Remote18Key)
        {
            deviceName.append("Remote");
        }
        else if (device.type == BltcLight.LightType.Adapter0_10V
                || device.type == BltcLight.LightType.Adapter0_10V_Microwave)
        {
            deviceName.append("Adapter0~10V");
        }
        else
        {
            // Types without a special prefix use the enum constant name, so an untyped light gets
            // "UNKNOWN_" + tag.
            deviceName.append(device.type.name());
        }

        deviceName.append("_");
        String macTag = "";
        if (device.macAddress != null)
        {
            macTag = device.macAddress.replace(":", "");
        }
        if (macTag.length() == 3)
        {
            // already three characters
        }
        else if (macTag.length() > 3)
        {
            macTag = macTag.substring(macTag.length() - 3);
        }
        else
        {
            // %03d pads to a minimum width only, so mesh address 1234 stays "1234".
            macTag = String.format("%03d", device.meshAddress);

        }
        deviceName.append(macTag);
        return deviceName.toString();
    }


    /**
     * Imports lights first and scenes second, so scene entries can find lights created in the
     * first pass. It modifies the passed setting in place, since any renamed light names are
     * written back into it.
     */
    public void updateFromShareSetting(ParserSettingData.Setting setting)
    {
        Log.d(TAG, "updateFromShareSetting start");
        int lightLen = setting.light.length;
        for (int i = 0; i < lightLen; i++)
        {
            BltcLight device = null;
            int meshAddress = setting.light[i].id;
            device = getByMeshAddress(meshAddress);
            // Unknown mesh addresses become new lights that start with the default night scene;
            // existing lights are updated in place.
            if (device == null)
            {
                device = new BltcLight();
                device.meshAddress = meshAddress;
                // The shape is set only when a DL_CCT light is created here; an existing light
                // keeps its shape.
                if (getLightType(setting.light[i].type) == BltcLight.LightType.DL_CCT)
                {
                    device.shapeId = 9;//dl style
                }
                BltcSceneController.appendDefaultNightScene(device);
                add(device);
                Log.d(TAG, "updateFromShareSetting, creat new mDevice, meshAddress=" + device.meshAddress + ",mac=" + device.macAddress);
            }
            Log.d(TAG, "updateFromShareSetting,mDevice name update, from " + device.name + " to " + setting.light[i].name);
            int c = 0;
            // The device's own current name counts as taken, so importing an unchanged name onto
            // an existing light still renames it. Suffixes accumulate on the already-suffixed
            // name: "Lamp" taken gives "Lamp-1"; if that is taken too, "Lamp-1-2".
            while (isNameExist(setting.light[i].name))
            {
                c++;
                setting.light[i].name = setting.light[i].name + "-" + c;
            }
            device.name = setting.light[i].name;
            device.type = getLightType(setting.light[i].type);
            device.sort = setting.light[i].sorted;
            // The setting holds the shortened lowercase MAC written by convertToLightSettingArray,
            // and it is converted back here.
            device.macAddress = ParserSettingData.settingMacToLightMac(setting.light[i].mac);
        }
        int sceneLen = setting.scene.length;
        for (int i = 0; i < sceneLen; i++)
        {
            // Entries with ids of 0x8000 and above are skipped and never looked up as lights.
            if (setting.scene[i].id >= 0x8000) continue;

            ParserSettingData.SceneData[] data = setting.scene[i].scene;
            BltcLight device = getByMeshAddress(setting.scene[i].id);
            if (device == null) continue;
            int sizeAppScene = data.length;
            for (int j = 0; j < sizeAppScene; j++)
            {
                int appSceneId = setting.scene[i].scene[j].scene_id;
                // App scenes are matched by scene id; a new one also gets a BltcScene with the
                // same id, while a match is only renamed.
                BltcAppScene app = BltcSceneController.getAppScene(device.appScenes, appSceneId);
                if (app == null)
                {
                    app = new BltcAppScene(setting.scene[i].scene[j].name, setting.scene[i].scene[j].scene_id);
                    device.appScenes.add(app);
                    BltcScene scene = new BltcScene();
                    scene.id = appSceneId;
                    device.scenes.add(scene);
                    Log.d(TAG, "updateFromShareSetting, create new AppScene " + app.name + ",appSceneId=" + app.id + ",sceneId=" + appSceneId);
                }
                else
                {
                    Log.d(TAG, "updateFromShareSetting, update AppScene name from " + app.name + " to " + setting.scene[i].scene[j].name);
                    app.name = setting.scene[i].scene[j].name;
                }
            }
            // Re-sorts after merging because new app scenes were appended at the end.
            Collections.sort(device.appScenes);
        }
        Log.d(TAG, "updateFromShareSetting end");
    }

    /**
     * export to share setting
     */
    public ParserSettingData.LightSetting[] convertToLightSettingArray()
    {
        ArrayList<ParserSettingData.LightSetting> lights = new ArrayList<>();
        for (int i = 0; i < size(); i++)
        {
            BltcLight device = get(i);
            ParserSettingData.LightSetting light = new ParserSettingData.LightSetting();
            light.id = device.meshAddress;
            light.name = device.name;
            String mac = device.macAddress.replace(":", "");
            if (mac.length() > 8) mac = mac.substring(mac.length() - 8, mac.length());//end 8 digit
            light.mac = mac;
            light.mac = light.mac.toLowerCase();
            light.type = device.type.getTypeCode();
            light.sorted = device.sort;
            lights.add(light);
        }
        return lights.toArray(new ParserSettingData.LightSetting[lights.size()]);
    }

    /**
     * export to share setting
     */
    public ParserSettingData.Scene[] convertToLightSceneArray()
    {
        ArrayList<ParserSettingData.Scene> scenes = new ArrayList<>();
        for (int i = 0; i < size(); i++)
        {
            BltcLight device = get(i);
            ParserSettingData.Scene scene = new ParserSettingData.Scene();
            scene.id = device.meshAddress;
            ArrayList<ParserSettingData.SceneData> datas = new ArrayList<>();
            for (int j = 0; j < device.appScenes.size(); j++)
            {
                try
                {
                    BltcAppScene appScene = device.appScenes.get(j);
                    if (appScene.isNightAppScene()) continue;
                    ParserSettingData.SceneData data = new ParserSettingData.SceneData();
                    data.name = appScene.name;
                    data.scene_id = BltcSceneController.getScene(device.meshAddress, appScene).id;
                    datas.add(data);
                } catch (Exception e)
                {
                    Log.d(TAG, "convertToLightSceneArray," + e.toString());
                }
            }
            if (datas.size() > 0)
            {
                scene.scene = datas.toArray(new ParserSettingData.SceneData[datas.size()]);
                scenes.add(scene);
            }
        }
        return scenes.toArray(new ParserSettingData.Scene[scenes.size()]);
    }

    /**
     * Holds the allocation cursor and the light list that every instance and static method share.
     */
    private static class BltcLightsCoreData implements Serializable
    {
        int preallocateMeshAddress = 0;
        ArrayList<BltcLight> lights = new ArrayList<>();
    }


    /**
     * Each row is {type code, on icon, off icon, offline icon, icon for a group view with 8 or
     * more groups}; lookups take the first row whose type code matches.
     */
    private static final int[][] lightIconTable = new int[][]
            {
                    //SC
                    {1, R.drawable.icon_bulb_mono, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_mono_over},
                    //CCT
                    {2, R.drawable.icon_bulb_mono, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_mono_over},
                    //RGB
                    {3, R.drawable.icon_bulb_rgb, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_rgb_over},
                    //RGBW
                    {4, R.drawable.icon_bulb_rgb, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_rgb_over},
                    //RGBWW
                    {5, R.drawable.icon_bulb_rgb, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_rgb_over},
                    //Dimmer
                    {6, R.drawable.icon_dimmer_on, R.drawable.icon_dimmer_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_mono_over},
                    //Fixture
                    {10, R.drawable.icon_bulb_mono, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_mono_over},
                    //Remote
                    {12, R.drawable.icon_remote, R.drawable.icon_remote,
                            R.drawable.icon_remote, R.drawable.icon_remote},
                    //Motion
                    {13, R.drawable.icon_motion, R.drawable.icon_motion,
                            R.drawable.icon_motion, R.drawable.icon_motion},
                    //Repeater
                    {16, R.drawable.icon_repeater_on, R.drawable.icon_repeater_on,
                            R.drawable.icon_repeater_offline, R.drawable.icon_repeater_on},
                    //Relay
                    {17, R.drawable.icon_relay_on, R.drawable.icon_relay_off,
                            R.drawable.icon_relay_offline, R.drawable.icon_relay_on_g},
                    //Relay 2port
                    {18, R.drawable.icon_relay_on, R.drawable.icon_relay_off,
                            R.drawable.icon_relay_offline, R.drawable.icon_relay_on_g},
                    //Relay 4port
                    {19, R.drawable.icon_relay_on, R.drawable.icon_relay_off,
                            R.drawable.icon_relay_offline, R.drawable.icon_relay_on_g},
                    //Switch
                    {20, R.drawable.icon_switch, R.drawable.icon_switch,
                            R.drawable.icon_switch, R.drawable.icon_switch},
                    //CO_TH
                    {21, R.drawable.icon_co_th, R.drawable.icon_co_th,
                            R.drawable.icon_co_th, R.drawable.icon_co_th},
                    //DL CCT
                    {23, R.drawable.icon_bulb_mono, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_mono_over},
                    //Triac0_10V
                    {24, R.drawable.icon_triac_0_10v_br, R.drawable.icon_triac_0_10v_off,
                            R.drawable.icon_triac_0_10v_offline, R.drawable.icon_triac_over},
                    //Triac1_10V
                    {26, R.drawable.icon_triac_0_10v_br, R.drawable.icon_triac_0_10v_off,
                            R.drawable.icon_triac_0_10v_offline, R.drawable.icon_triac_over},
                    //RGBTW
                    {27, R.drawable.icon_bulb_rgb, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_bulb_rgb_over},
                    //Remote18Key
                    {28, R.drawable.x_key, R.drawable.x_key,
                            R.drawable.x_key, R.drawable.x_key},
                    //Adapter0_10V
                    {29, R.drawable.icon_triac_0_10v_br, R.drawable.icon_triac_0_10v_off,
                            R.drawable.icon_triac_0_10v_offline, R.drawable.icon_triac_over},
                    //Adapter0_10V microwave
                    {30, R.drawable.icon_adapter_microwave_br, R.drawable.icon_adapter_microwave_off,
                            R.drawable.icon_adapter_microwave_offline, R.drawable.icon_adapter_microwave_br_g},
                    //Strip
                    {31, R.drawable.icon_linearlight_cct, R.drawable.icon_linearlight_off,
                            R.drawable.icon_linearlight_offline, R.drawable.icon_linearlight_cct_g},
                    //strip other
                    {31, R.drawable.icon_linearlight_cct, R.drawable.icon_linearlight_off,
                            R.drawable.icon_linearlight_offline, R.drawable.icon_linearlight_cct_g},
                    //motion new
                    {32, R.drawable.icon_motion, R.drawable.icon_motion, R.drawable.icon_motion, R.drawable.icon_motion},
                    {34, R.drawable.icon_motion, R.drawable.icon_motion, R.drawable.icon_motion, R.drawable.icon_motion},
                    {35, R.drawable.icon_motion, R.drawable.icon_motion, R.drawable.icon_motion, R.drawable.icon_motion},
                    //Switch1_4Key
                    {38, R.drawable.wall_switch_1key, R.drawable.wall_switch_1key, R.drawable.wall_switch_1key, R.drawable.wall_switch_1key},
                    // DL
                    {153, R.drawable.icon_bulb_mono, R.drawable.icon_bulb_off,
                            R.drawable.icon_bulb_disconnect, R.drawable.icon_triac_over},
            };



    /**
     * A custom shape icon wins when the light's shape is allowed and DevicesShape has one.
     * Otherwise the table row gives an icon by status, and the per-type blocks below then override
     * it for Dimmer and for the mode-carrying types when ON.
     */
    public int getLightIconResourceId(BltcLight l, boolean isGroup)
    {
        if (isShpaeExist(l))
        {
            int resId = DevicesShape.getResIcon(l, isGroup, l.groupTable.size());
            if (resId != DevicesShape.NOT_EXIST) return resId;
        }


        final int INDEX_TYPE = 0;
        final int INDEX_ON = 1;
        final int INDEX_OFF = 2;
        final int INDEX_OFFLINE = 3;
        final int INDEX_GROUP_OVER = 4;

        boolean isFound = false;
        int iconId = 0;

        // Matches on the numeric type code, so an enum whose code has no row falls through to the
        // disconnect icon.
        for (int i = 0; i < lightIconTable.length; i++)
        {
            if (l.type.getTypeCode() == lightIconTable[i][INDEX_TYPE])
            {
                iconId = 0;
                // Only ON, OFF and OFFLINE select a column; any other status leaves iconId at 0,
                // which becomes the disconnect icon below.
                switch (l.status)
                {
                    case ON:
                        iconId = lightIconTable[i][INDEX_ON];
                        break;
                    case OFF:
                        iconId = lightIconTable[i][INDEX_OFF];
                        break;
                    case OFFLINE:
                        iconId = lightIconTable[i][INDEX_OFFLINE];
                        break;
                    default:
                        break;
                }

                // In group view, 8 or more entries in groupTable switch to the fifth column
                // whatever the status, e.g. 8 groups while OFFLINE still shows the group-over
                // icon.
                if (isGroup)
                {
                    if (l.groupTable.size() >= 8)
                    {
                        iconId = lightIconTable[i][INDEX_GROUP_OVER];
                    }
                }
                isFound = true;
                break;
            }
        }
        // Catches both a type with no table row and a status with no column.
        if (!isFound || iconId == 0)
        {
            iconId = R.drawable.icon_bulb_disconnect;
        }
        // The low variants replace only the exact on and off dimmer icons, so the offline icon is
        // left as it is.
        if (l.type == BltcLight.LightType.Dimmer)
        {
            if (l.isDimmerLow && iconId == R.drawable.icon_dimmer_on)
            {
                iconId = R.drawable.icon_dimmer_low_on;
            }
            else if (l.isDimmerLow && iconId == R.drawable.icon_dimmer_off)
            {
                iconId = R.drawable.icon_dimmer_low_off;
            }
            if (isGroup)
            {
                if (l.groupTable.size() >= 8)
                {
                    iconId = R.drawable.icon_bulb_mono_over;
                }
            }
        }
        // For an ON Triac0_10V, mode 5 and mode 2 each pick their own icon and every other mode
        // shows the brightness icon; group view with 8 or more groups overrides all three.
        if (l.type == BltcLight.LightType.Triac0_10V && l.status == ConnectionStatus.ON)
        {
            if (l.mTriacMode == 5)
            {
                iconId = R.drawable.icon_triac_0_10v_rgbw;
            }
            else if (l.mTriacMode == 2)
            {
                iconId = R.drawable.icon_triac_0_10v_ct;
            }
            else
            {
                iconId = R.drawable.icon_triac_0_10v_br;
            }

            if (isGroup)
            {
                if (l.groupTable.size() >= 8)
                {
                    iconId = R.drawable.icon_triac_over;
                }
            }
        }
        // Triac1_10V has only the mode 2 variant; any other mode falls back to the brightness
        // icon.
        if (l.type == BltcLight.LightType.Triac1_10V && l.status == ConnectionStatus.ON)
        {
            if (l.mTriacMode == 2)
            {
                iconId = R.drawable.icon_triac_0_10v_ct;
            }
            else
            {
                iconId = R.drawable.icon_triac_0_10v_br;
            }

            if (isGroup)
            {
                if (l.groupTable.size() >= 8)
                {
                    iconId = R.drawable.icon_triac_over;
                }
            }
        }

        // Adapters start from the brightness icon and switch when the mode is 6 or 2.
        if (l.type == BltcLight.LightType.Adapter0_10V && l.status == ConnectionStatus.ON)
        {
            iconId = R.drawable.icon_triac_0_10v_br;
            if (l.mTriacMode == 6 || l.mTriacMode == 2)
            {
                iconId = R.drawable.icon_triac_0_10v_ct;
            }
            if (isGroup)
            {
                if (l.groupTable.size() >= 8)
                {
                    iconId = R.drawable.icon_triac_over;
                }
            }
        }

        if (l.type == BltcLight.LightType.Adapter0_10V_Microwave && l.status == ConnectionStatus.ON)
        {
            iconId = R.drawable.icon_adapter_microwave_br;
            if (l.mTriacMode == 6 || l.mTriacMode == 2)
            {
                iconId = R.drawable.icon_adapter_microwave_cct;
            }
            if (isGroup)
            {
                if (l.groupTable.size() >= 8)
                {
                    iconId = R.drawable.icon_adapter_microwave_br_g;
                }
            }
        }
        // Strips start from the colour icon and switch to the CCT icon when the mode is 1 or 2.
        if (l.type == BltcLight.LightType.Strip && l.status == ConnectionStatus.ON)
        {
            iconId = R.drawable.icon_linearlight_colors;
            if (l.mTriacMode == 1 || l.mTriacMode == 2)
            {
                iconId = R.drawable.icon_linearlight_cct;
            }
            if (isGroup)
            {
                if (l.groupTable.size() >= 8)
                {
                    iconId = R.drawable.icon_linearlight_cct_g;
                }
            }
        }
        return iconId;
    }

    /**
     * A shape applies only when shapeId is nonzero and the type is one whose shape may change.
     */
    private boolean isShpaeExist(BltcLight l)
    {
        boolean isShpaeExist = (l.shapeId != 0) ? true : false;
        if (!canChangeShape(l.type))
        {
            isShpaeExist = false;
        }
        return isShpaeExist;
    }

    /**
     * Builds the allowed list on every call and scans it; types not listed keep their table icons.
     */
    public boolean canChangeShape(BltcLight.LightType lightType)
    {
        BltcLight.LightType[] lightTypes = new BltcLight.LightType[]{
                BltcLight.LightType.SC,
                BltcLight.LightType.CCT,
                BltcLight.LightType.RGB,
                BltcLight.LightType.RGBW,
                BltcLight.LightType.RGBWW,
                BltcLight.LightType.Triac0_10V,
                BltcLight.LightType.Triac1_10V,
                BltcLight.LightType.Adapter0_10V,
                BltcLight.LightType.Adapter0_10V_Microwave,
                BltcLight.LightType.DL_CCT,
                BltcLight.LightType.Strip,
        };

        for (int i = 0; i < lightTypes.length; i++)
        {
            if (lightTypes[i] == lightType)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * icon of the device shown as on when it is off; offline stays offline
     */
    public int getLightIconResIdOnOrOffLine(BltcLight l)
    {
        try
        {
            BltcLight tempLight = l.clone();
            if (tempLight.status == ConnectionStatus.OFF)
            {
                tempLight.status = ConnectionStatus.ON;
            }
            return getLightIconResourceId(tempLight, false);
        }
        catch (Exception e)
        {
            Log.d(TAG,e.toString());
        }
        return R.drawable.icon_bulb_disconnect;
    }


    /**
     * Null device or null type yields false, with the null type logged.
     */
    public boolean isRelay(BltcLight device)
    {
        if (device == null) return false;
        if (device.type == null)
        {
            BltcDebug.DbgLog(TAG, "isRelay(), mDevice.type is null");
            return false;
        }
        return device.type == BltcLight.LightType.Relay
                || device.type == BltcLight.LightType.Relay_2port
                || device.type == BltcLight.LightType.Relay_4port;
    }



    /**
     * Types that may join groups, checked by isGroupAble with a linear scan.
     */
    private final BltcLight.LightType GROUP_ABLE_TYPES[] = new BltcLight.LightType[]{
            BltcLight.LightType.SC,
            BltcLight.LightType.CCT,
            BltcLight.LightType.RGB,
            BltcLight.LightType.RGBW,
            BltcLight.LightType.RGBWW,
            BltcLight.LightType.Dimmer,
            BltcLight.LightType.FIXTURE,
            BltcLight.LightType.Relay,
            BltcLight.LightType.Relay_2port,
            BltcLight.LightType.Relay_4port,
            BltcLight.LightType.Triac0_10V,
            BltcLight.LightType.Triac1_10V,
            BltcLight.LightType.Adapter0_10V,
            BltcLight.LightType.Adapter0_10V_Microwave,
            BltcLight.LightType.DL_CCT,
            BltcLight.LightType.RGBTW,
            BltcLight.LightType.Strip,
            BltcLight.LightType.WN198,
            BltcLight.LightType.WN196,
            BltcLight.LightType.WN196_Out
    };

    public boolean isGroupAble(BltcLight light)
    {
        for (BltcLight.LightType type : GROUP_ABLE_TYPES)
        {
            if (type == light.type) return true;
        }
        return false;
    }


    /**
     * Reports for mesh addresses not in the list are ignored; otherwise the firmware version, chip
     * type and OTA code are overwritten together.
     */
    private BltcMeshCommand.FwVerListener fwVerListener = new BltcMeshCommand.FwVerListener()
    {
        @Override
        public void updateFwVer(int meshAddress, String fwVer, int chipType, int otaCode)
        {
            BltcLight device = getByMeshAddress(meshAddress);
            if (device == null) return;
            device.fwVer = fwVer;
            device.chipType = chipType;
            device.otaCode = otaCode;
        }
    };


    /**
     * Fills in a type only while the light is still UNKNOWN, then renames it if its name still has
     * the default shape, e.g. "UNKNOWN_EFF" becomes "RGB_EFF" when an RGB report arrives. A name
     * the user changed does not split into exactly that pattern and is kept.
     */
    private BltcMeshCommand.OnlineStatusListener onlineStatusListener = new BltcMeshCommand.OnlineStatusListener()
    {
        @Override
        public void onlineStatusChanged(int meshAddress, ConnectionStatus status, int brightness, BltcLight.LightType type, boolean isDimmerLow)
        {
            BltcLight device = getByMeshAddress(meshAddress);
            if (device == null)
            {
                return;
            }

            if (device.type == BltcLight.LightType.UNKNOWN)
            {
                device.type = type;
                String[] str = device.name.split("_");
                try
                {
                    if (str.length == 2
                            && str[0].equals(BltcLight.LightType.UNKNOWN.name())
                            && str[1].length() == 3)
                    {
                        device.name = getDefaultName(device);
                    }
                }
                catch (Exception e)
                {
                    BltcDebug.DbgLog(TAG,e.toString());
                }
            }
            // The dimmer-low flag follows each report, and getLightIconResourceId reads it to pick
            // the low icons.
            if (device.type == BltcLight.LightType.Dimmer)
            {
                if (isDimmerLow)
                {
                    if (!device.isDimmerLow)
                    {
                        device.isDimmerLow = true;
                    }
                }
                else
                {
                    if (device.isDimmerLow)
                    {
                        device.isDimmerLow = false;
                    }
                }
            }
            // Status is logged only on change, but the last-online time is refreshed on every
            // report, including repeats.
            if (device.status != status)
            {
                device.status = status;
                BltcDebug.DbgLog(TAG, "onlineStatusListener, status changed," + device.name + ",meshAddr=" + device.meshAddress + ",status=" + device.status.name() + ",brightness=" + brightness);
            }
            device.updateLastOnlineDate();
        }
    };

    /**
     * Undoes the constructor's listener registration before the object is reclaimed.
     */
    @Override
    protected void finalize() throws Throwable
    {
        BltcMeshCommand.getInstance().removeFwVerListener(fwVerListener);
        BltcMeshCommand.getInstance().removeOnlineStatusListener(onlineStatusListener);
        super.finalize();
    }

    /**
     * True for a null type, UNKNOWN, DL_CCT and the three relay types; every other type, RGBTW
     * included, gives false.
     */
    public boolean isNotAvailable(BltcLight.LightType type)
    {
        if (type == null) return true;
        if (type == BltcLight.LightType.UNKNOWN) return true;
        if (type == BltcLight.LightType.DL_CCT) return true;
        if (type == BltcLight.LightType.RGBTW) return false;
        if (type == BltcLight.LightType.Relay
                || type == BltcLight.LightType.Relay_2port
                || type == BltcLight.LightType.Relay_4port) return true;

        return false;
    }

    public boolean isNotAvailable(BltcLight light)
    {
        // A null light gives false, while a light with a null type gives true through the overload
        // above.
        if(light == null) return false;
        return isNotAvailable(light.type);
    }

}
