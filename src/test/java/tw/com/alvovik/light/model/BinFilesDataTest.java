/*
 * Tests the firmware lookup in BinFilesData against bare lights that carry only an OTA code and a
 * chip type, including a code with no bin and a null light.
 */
package tw.com.alvovik.light.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.alvovik.light.util.BltcUtil;

/** The firmware a device gets: the first listed bin whose OTA code, and for code 4 the chip type, is the device's. */
@RunWith(RobolectricTestRunner.class)
public class BinFilesDataTest {
    /**
     * Returns the matched bin as its name and version, or null when none matches.
     */
    private static String match(int otaCode, int chipType) {
        BltcLight light = new BltcLight();
        light.otaCode = otaCode;
        light.chipType = chipType;
        BinFilesData.BinFileData bin = BinFilesData.getInstance().getMatchBinFile(light);
        return bin == null ? null : bin.name + " " + bin.ver;
    }

    @Test
    public void binsAreMatchedByOtaCodeAndChipTypeAndAnUnknownCodeOrDeviceGetsNone() {
        new BltcUtil(RuntimeEnvironment.getApplication());
        // Code 4 is split by chip type, so 0x67 and 105 get different light versions.
        assertEquals("Light series V0.L", match(4, 0x67));
        assertEquals("Light series V0.O", match(4, 105));
        assertEquals("Switch series V0.9", match(3, 88));
        assertEquals("Remote series V1.5", match(0x20, 0x66));
        assertEquals("Light series (CT) V0.E", match(6, 88));
        // Code 5 has no bin, and a null light gets none either.
        assertNull(match(5, 0x67));
        assertNull(BinFilesData.getInstance().getMatchBinFile(null));
        assertFalse(BinFilesData.getInstance().get(0).isMatch(77));
    }
}
