package com.aldero.osgiagent.impl.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aldero.capfiles.CapFile;
import com.aldero.osgiagent.impl.OsgiDeviceException;
import com.aldero.osgiagent.model.DefinedParameter;
import com.aldero.osgiagent.model.Parameter;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DeviceSensorXTest {

    static int code(OsgiDeviceException e) {
        return e.getErrorCode();
    }

    /** Reads come from the cached AMP values by OSGi id; a set is checked in full before anything is sent. */
    @Test
    void osgiReadsAndRefusedWrites() throws Exception {
        DeviceSensorX dev = new DeviceSensorX("w25-1", "W25", null, CapFile.SAM_W25_IO1_XPRO_V8,
                InetAddress.getLoopbackAddress(), 5000);
        int serialNo = DefinedParameter.SERIAL_NO.definition.id;
        int led = DefinedParameter.SAM_W25_LED_STATE.definition.id;
        // The cache is keyed by AMP id; the value under 1008 is read back through SERIAL_NO's OSGi
        // id.
        dev.getParams().put(1008, "SN-1");

        assertEquals("SN-1", dev.osgiGetParameter(serialNo).getValue());
        // Only parameters that hold a value are listed, so there is one.
        assertEquals(1, dev.osgiGetAllParameters().size());
        // known but no value yet, and unknown: both "not found"
        assertEquals(2, code(assertThrows(OsgiDeviceException.class, () -> dev.osgiGetParameter(led))));
        assertEquals(2, code(assertThrows(OsgiDeviceException.class, () -> dev.osgiGetParameter(4242))));

        // read-only, then a value out of range: the batch is refused with the first error
        assertEquals(3, code(assertThrows(OsgiDeviceException.class, () -> dev.osgiSetParameters(Arrays.asList(
                Parameter.makeByte(led, (byte) 1), Parameter.makeString(serialNo, "SN-2"))))));
        // 3 is outside the LED's range, which gives error 4.
        assertEquals(4, code(assertThrows(OsgiDeviceException.class,
                () -> dev.osgiSetParameter(Parameter.makeByte(led, (byte) 3)))));
    }
}
