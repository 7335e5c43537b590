/*
 * Describes the firmware files offered for OTA update and picks the one that fits a given device.
 * A single lazily built instance fills its list once, in the order set by initBinFileData.
 * getMatchBinFile then walks that list and asks each entry's isMatch until one accepts. Each entry
 * is an inner subclass of BinFileData that sets its display name, version text, type codes, OTA
 * code, chip type and file name in its constructor, and overrides isMatch with its own rule.
 * Matching reads the device's otaCode and, for some entries, its chipType; no isMatch consults the
 * types or sTypes lists.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BinFilesData implements Serializable {

    /**
     * Filled only by initBinFileData; its index order is what get(index) and getMatchBinFile see.
     */
    private ArrayList<BinFileData> mBinFiles = new ArrayList<>();
    private static BinFilesData INSTANCE;

    /**
     * Private so that getInstance is the only way to build the list; the string resources for
     * names and versions are read here, once.
     */
    private BinFilesData() {
        init();
    }

    private void init() {
        initBinFileData();
    }

    /**
     * List order is match priority, because getMatchBinFile returns the first entry that accepts
     * the device. A device with otaCode 4 gets BinFileCode0467Data on chip 0x67 and
     * BinFileCode04Data on any other chip type.
     */
    private void initBinFileData() {
        // Clearing first keeps the list at exactly five entries even if this runs again.
        mBinFiles.clear();
        mBinFiles.add(new BinFileCode0467Data());
        mBinFiles.add(new BinFileCode04Data());
        mBinFiles.add(new BinFileCode03Data());
        mBinFiles.add(new BinFileCode20Data());
        mBinFiles.add(new BinFileCode06Data());
    }

    /**
     * Double-checked lazy creation: the first test skips locking once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from each building one.
     */
    public static BinFilesData getInstance() {
        if (INSTANCE == null) {
            synchronized (BinFilesData.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BinFilesData();
                }
            }
        }
        return INSTANCE;
    }

    public int size() {
        return mBinFiles.size();
    }

    public BinFileData get(int index) {
        return mBinFiles.get(index);
    }

    /**
     * Returns the first entry whose isMatch accepts the device, or null when none does; a null
     * device also yields null because every override rejects null. It reads the shared instance
     * rather than this, which holds the same list. Example: a device with otaCode 6 is rejected by
     * both otaCode-4 entries and by the otaCode-3 and 0x20 entries, then accepted by
     * BinFileCode06Data.
     */
    public BinFileData getMatchBinFile(BltcLight light) {
        BinFilesData binFilesData = BinFilesData.getInstance();
        for (int i = 0; i < binFilesData.size(); i++) {
            BinFileData binData = binFilesData.get(i);
            if (binData.isMatch(light))
                return binData;
        }

        return null;
    }

    /**
     * Base description of one firmware file. As a non-static inner class, each instance is tied to
     * an enclosing BinFilesData; the subclasses fill the public fields in their constructors.
     */
    public class BinFileData implements Serializable {
        public String name;
        public ArrayList<Integer> types = new ArrayList<>();
        public ArrayList<Integer> sTypes = new ArrayList<>();
        public String ver;
        public String fileName;
        public int otaCode;
        public int chipType;

        /**
         * Linear scan of types; returns false on an empty list.
         */
        public boolean isMatchTypes(int type) {
            for (int slTypes : types) {
                if (slTypes == type)
                    return true;
            }
            return false;
        }

        public boolean isMatchStypes(int stypes) {
            for (int slStypes : sTypes) {
                if (slStypes == stypes)
                    return true;
            }
            return false;
        }

        /**
         * Resolves the mesh address through BltcLights and delegates to isMatch(BltcLight); if the
         * lookup yields null, every override shown returns false.
         */
        public boolean isMatch(int meshAddress) {
            BltcLights instance = BltcLights.getInstance();
            return isMatch(instance.getByMeshAddress(meshAddress));
        }

        /**
         * The base rule accepts nothing; each entry in the list overrides it.
         */
        public boolean isMatch(BltcLight device) {
            return false;
        }
    }

    /**
     * Entry for otaCode 4 on chip 0x67; its name and version come from string resources at
     * construction.
     */
    public class BinFileCode0467Data extends BinFileData {
        public BinFileCode0467Data() {
            super.name = BltcUtil.getStringResource(R.string.light_series_name);
            super.ver = BltcUtil.getStringResource(R.string.light_series_fw_ver_67);
            super.types.add(BltcLight.LightType.SC.getTypeCode());
            super.types.add(BltcLight.LightType.CCT.getTypeCode());
            super.types.add(BltcLight.LightType.RGBW.getTypeCode());
            super.types.add(BltcLight.LightType.RGBWW.getTypeCode());
            super.types.add(BltcLight.LightType.Dimmer.getTypeCode());
            super.types.add(BltcLight.LightType.Repeater.getTypeCode());
            super.types.add(BltcLight.LightType.Relay.getTypeCode());
            super.types.add(BltcLight.LightType.Relay_2port.getTypeCode());
            super.types.add(BltcLight.LightType.Relay_4port.getTypeCode());
            super.types.add(BltcLight.LightType.Triac0_10V.getTypeCode());
            super.otaCode = 4;
            super.chipType = 0x67;
            super.fileName = "TelinkMeshLight_v0.L_20200211_1746.bin";
        }

        @Override
        public boolean isMatch(BltcLight device) {
            boolean isMatch = false;
            if (null == device) {
                BltcDebug.DbgLog(BinFileCode0467Data.class.getSimpleName(), "mDevice is null");
                return false;
            }
            // Matches only otaCode-4 devices on chip 0x67.
            if (device.otaCode == super.otaCode && device.chipType == super.chipType)
                isMatch = true;

            // The log call is wrapped so that an exception while building or writing the line is
            // logged instead, and the computed result is still returned.
            try {
                BltcDebug.DbgLog(BinFileCode0467Data.class.getSimpleName(), "mDevice name=" + device.name
                        + ", FW=" + device.fwVer
                        + ",otaCode=" + device.otaCode + ",isMatch=" + isMatch);
            } catch (Exception e) {
                BltcDebug.DbgLog(BinFileCode0467Data.class.getSimpleName(), e.toString());
            }
            return isMatch;
        }
    }

    /**
     * Fallback otaCode-4 entry. Its chipType field is stored, but isMatch does not use it and
     * tests only otaCode and the 0x67 exclusion.
     */
    public class BinFileCode04Data extends BinFileData {
        public BinFileCode04Data() {
            super.name = BltcUtil.getStringResource(R.string.light_series_name);
            super.ver = BltcUtil.getStringResource(R.string.light_series_fw_ver);
            super.types.add(BltcLight.LightType.SC.getTypeCode());
            super.types.add(BltcLight.LightType.CCT.getTypeCode());
            super.types.add(BltcLight.LightType.RGBW.getTypeCode());
            super.types.add(BltcLight.LightType.RGBWW.getTypeCode());
            super.types.add(BltcLight.LightType.Dimmer.getTypeCode());
            super.types.add(BltcLight.LightType.Repeater.getTypeCode());
            super.types.add(BltcLight.LightType.Relay.getTypeCode());
            super.types.add(BltcLight.LightType.Relay_2port.getTypeCode());
            super.types.add(BltcLight.LightType.Relay_4port.getTypeCode());
            super.types.add(BltcLight.LightType.Triac0_10V.getTypeCode());
            super.otaCode = 4;
            super.chipType = 105;
            super.fileName = "FireBee_8269_v0.O_20211014_1143.bin";
        }

        @Override
        public boolean isMatch(BltcLight device) {
            boolean isMatch = false;
            if (null == device) {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), "mDevice is null");
                return false;
            }
            // chip type 0x67 with ota code 4 is excluded here
            if (device.otaCode == super.otaCode && !(device.otaCode == 4 && device.chipType == 0x67))
                isMatch = true;

            try {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), "mDevice name=" + device.name
                        + ", FW=" + device.fwVer
                        + ",otaCode=" + device.otaCode + ",isMatch=" + isMatch);
            } catch (Exception e) {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), e.toString());
            }
            return isMatch;
        }
    }

    /**
     * Entry for otaCode 3. Matching ignores chipType, so any chip reporting otaCode 3 gets this
     * file.
     */
    public class BinFileCode03Data extends BinFileData {
        public BinFileCode03Data() {
            super.name = BltcUtil.getStringResource(R.string.switch_series_name);
            super.ver = BltcUtil.getStringResource(R.string.switch_series_fw_ver);
            super.types.add(BltcLight.LightType.Switch.getTypeCode());
            super.otaCode = 3;
            super.chipType = 88;
            super.fileName = "FirebeeExt_8258_v0.9_20221017_1146.bin";
        }

        @Override
        public boolean isMatch(BltcLight device) {
            boolean isMatch = false;
            if (null == device) {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), "mDevice is null");
                return false;
            }
            if (device.otaCode == super.otaCode)
                isMatch = true;

            try {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), "mDevice name=" + device.name
                        + ", FW=" + device.fwVer
                        + ",otaCode=" + device.otaCode + ",isMatch=" + isMatch);
            } catch (Exception e) {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), e.toString());
            }
            return isMatch;
        }
    }

    /**
     * Entry for otaCode 0x20 (32); as with the otaCode-3 entry, only otaCode is compared.
     */
    public class BinFileCode20Data extends BinFileData {
        public BinFileCode20Data() {
            super.name = BltcUtil.getStringResource(R.string.remote_series_name);
            super.ver = BltcUtil.getStringResource(R.string.remote_series_fw_ver);
            super.types.add(BltcLight.LightType.Remote.getTypeCode());
            super.otaCode = 0x20;
            super.chipType = 0x66;
            super.fileName = "light_8266_remote_control_v1.5_20220912_1123.bin";
        }

        @Override
        public boolean isMatch(BltcLight device) {
            boolean isMatch = false;
            if (null == device) {
                BltcDebug.DbgLog(BinFileCode20Data.class.getSimpleName(), "mDevice is null");
                return false;
            }
            if (device.otaCode == super.otaCode)
                isMatch = true;

            try {
                BltcDebug.DbgLog(BinFileCode20Data.class.getSimpleName(), "mDevice name=" + device.name
                        + ", FW=" + device.fwVer
                        + ",otaCode=" + device.otaCode + ",isMatch=" + isMatch);
            } catch (Exception e) {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), e.toString());
            }
            return isMatch;
        }
    }

    /**
     * Entry for otaCode 6. It shares type Switch and chipType 88 with the otaCode-3 entry, so only
     * otaCode tells them apart; its version text is a literal rather than a string resource.
     */
    public class BinFileCode06Data extends BinFileData {
        public BinFileCode06Data() {
            super.name = BltcUtil.getStringResource(R.string.ota_code_06_name);
            super.types.add(BltcLight.LightType.Switch.getTypeCode());
            super.otaCode = 6;
            super.chipType = 88;
            super.fileName = "Light_8258_v0.E_20240514_1152_ct_160hz.bin";
            super.ver = "V0.E";
        }

        @Override
        public boolean isMatch(BltcLight device) {
            boolean isMatch = false;
            if (null == device) {
                BltcDebug.DbgLog(BinFileCode06Data.class.getSimpleName(), "mDevice is null");
                return false;
            }
            if (device.otaCode == super.otaCode)
                isMatch = true;

            try {
                BltcDebug.DbgLog(BinFileCode06Data.class.getSimpleName(), "mDevice name=" + device.name
                        + ", FW=" + device.fwVer
                        + ",otaCode=" + device.otaCode + ",isMatch=" + isMatch);
            } catch (Exception e) {
                BltcDebug.DbgLog(BinFileCode06Data.class.getSimpleName(), e.toString());
            }
            return isMatch;
        }
    }
}
