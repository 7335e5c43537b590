/*
 * Builds MyOTA with a callback that records only parse errors. The tests check that each listed
 * firmware file parses to its listed version, that a missing file fails both parsing and startOta,
 * and how compareVersion orders versions.
 */
package tw.com.alvovik.light.MeshCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.util.BltcUtil;

/** The firmware file's version (bytes 2..5) and the version rule of an update. */
@RunWith(RobolectricTestRunner.class)
public class MyOTATest {
    /**
     * Names of the callback methods that fired, in order.
     */
    private final List<String> calls = new ArrayList<>();

    private MyOTA ota(BinFilesData.BinFileData bin) {
        return new MyOTA(RuntimeEnvironment.getApplication(), new MyOTA.Callback() {
            public void updateDeviceVersion(int meshAddress, String fwVer) { }
            public void OTAProgress(int progress) { }
            public void MeshOTAProgress(int progress) { }
            public void parseFileError() { calls.add("parseFileError"); }
            public void updateFileVersion(String fileVer) { }
            public void onOTAComplete(String s) { }
            public void onError(String s) { }
            public void meshError() { }
            public void doFinish() { }
            public void onScanTimeout(Runnable quitOTARunnable, Runnable retryScanRunnable) { }
        }, bin, 0);
    }

    @Test
    public void eachListedBinFileHoldsItsListedVersionAndAMissingFileFailsTheUpdate() {
        new BltcUtil(RuntimeEnvironment.getApplication());
        BinFilesData bins = BinFilesData.getInstance();
        // parseFile returns the version read from the file, which must equal the version the bin
        // list gives for that file.
        for (int i = 0; i < bins.size(); i++) assertEquals(bins.get(i).ver, ota(bins.get(i)).parseFile());
        BinFilesData.BinFileData missingFile = bins.new BinFileCode04Data();
        missingFile.fileName = "missing.bin";
        MyOTA missing = ota(missingFile);
        assertNull(missing.parseFile());
        // parseFile and startOta both fail here, yet calls holds a single parseFileError.
        assertFalse(missing.startOta());
        assertEquals("[parseFileError]", calls.toString());
    }

    @Test
    public void versionsDifferUnlessEqualAndAMissingOneIsUnknown() {
        new BltcUtil(RuntimeEnvironment.getApplication());
        MyOTA ota = ota(BinFilesData.getInstance().get(0));
        assertEquals(0, ota.compareVersion("V0.L", "V0.L"));
        // compareVersion gives 1 for both an older V0.K and a newer V0.M against V0.L, 0 only when
        // the versions are equal, and -1 when the first is null.
        assertEquals(1, ota.compareVersion("V0.K", "V0.L"));
        assertEquals(1, ota.compareVersion("V0.M", "V0.L"));
        assertEquals(-1, ota.compareVersion(null, "V0.L"));
    }
}
