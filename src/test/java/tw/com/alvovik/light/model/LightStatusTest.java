/*
 * Tests how a status notification becomes a light's fields. Each reply is dispatched through
 * BltcMeshCommand to a listener that passes the parsed values to BltcLight.updateStatus. Replies
 * of seven and eight bytes and a too-short one are checked.
 */
package tw.com.alvovik.light.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.NotificationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;

/** A lamp's 0xDB status reply as the light takes it (BltcLight.updateStatus): colour, CCT, cycle, mode, level, motor. */
@RunWith(RobolectricTestRunner.class)
public class LightStatusTest {
    private final BltcLight light = new BltcLight();

    /**
     * Adds a listener for this one dispatch only and builds a QUERY_STATUS_NOTIFY notification
     * from device 3 carrying the given bytes. The listener is removed afterwards so it does not
     * outlive the reply.
     */
    private void reply(int... bytes) {
        BltcMeshCommand.QueryStatusListener l = (addr, color, ct, cycle, mode, level, workingMode) ->
                light.updateStatus(color, ct, cycle, mode, level, workingMode);
        BltcMeshCommand.getInstance().addQueryStatusListener(l);
        NotificationInfo info = new NotificationInfo();
        info.src = 3;
        info.params = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) info.params[i] = (byte) bytes[i];
        BltcMeshCommand.getInstance().performed(new NotificationEvent(this, BltcMeshCommand.QUERY_STATUS_NOTIFY, info));
        BltcMeshCommand.getInstance().removeQueryStatusListener(l);
    }

    @Test
    public void rgbBytesMakeAnOpaqueColourAndTheModeKeepsTheCycleBit() {
        // The bytes in order are red, green, blue, colour temperature, cycle time, mode and level.
        // The three colour bytes become 0xFF123456, with full alpha.
        reply(0x12, 0x34, 0x56, 40, 20, 0x80, 75);
        assertEquals(0xFF123456, light.color);
        assertEquals(40, light.colorTemperature);
        assertEquals(20, light.cycleTime);
        assertEquals((byte) 0x80, light.mode);
        assertEquals(75, light.brightness);
        assertEquals(0, light.workingMode); // a 7-byte reply has none
        assertFalse(light.isSupportMotor());
    }

    @Test
    public void aMotorLampReportsItsPositionInRedAndWorkingModeNine() {
        // The eighth byte is the working mode, and 9 marks a motor lamp, whose position of 25
        // comes in the red byte.
        reply(25, 0, 0, 60, 0, 4, 100, 9);
        assertEquals(25, light.color >> 16 & 0xFF);
        assertEquals(4, light.mode);
        assertEquals(60, light.colorTemperature);
        assertTrue(light.isSupportMotor());
    }

    @Test
    public void aShortReplyChangesNothing() {
        // With six bytes the colour and the mode keep the values a new light has.
        reply(1, 2, 3, 4, 5, 6);
        assertEquals(BltcGroup.DEFAULT_COLOR, light.color);
        assertEquals(1, light.mode);
    }
}
