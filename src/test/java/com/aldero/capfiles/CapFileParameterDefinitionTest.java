package com.aldero.capfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.agentcomm.model.ParamType;
import com.aldero.osgiagent.model.Parameter;
import com.aldero.protocol.amp.AmpParamType;
import com.aldero.protocol.amp.model.AmpParameter;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CapFileParameterDefinitionTest {

    /** A device value goes to OSGi by GE id and type; a value set through OSGi goes to AMP by AirSync id and type. */
    @Test
    void convertsBetweenDeviceAndOsgiSides() throws Exception {
        CapFileParameterDefinition led = CapFileParameterDefinition.SAM_R21_LED_STATE;
        // The byte from the device comes out as an Integer under the GE id.
        Parameter p = led.buildOsgiParameter((byte) 1);
        assertEquals(led.getGeId(), p.getId());
        assertEquals(1, p.getValue());

        assertTrue(led.validateValue(1));
        // validateValue takes the OSGi-side type: 2 is out of range, and a Byte is refused even
        // when its value is in range.
        assertFalse(led.validateValue(2));
        assertFalse(led.validateValue((byte) 1));
        // On the way to AMP, the Integer is narrowed to a U8 byte under AirSync id 1004.
        AmpParameter amp = led.buildAmpParameter(1);
        assertEquals(1004, amp.getId());
        assertEquals(AmpParamType.U8, amp.getType());
        assertEquals((byte) 1, amp.getValue());

        // a device's SSID id differs on the two sides
        assertEquals(CapFileParameterDefinition.SAM_W25_WIFI_SSID.getGeId(),
                CapFileParameterDefinition.GT202_WIFI_SSID.buildOsgiParameter("net").getId());

        // an integral value for a fraction parameter is refused, not converted
        assertThrows(Exception.class, () -> CapFileParameterDefinition.SAM_R21_TEMPERATURE.buildOsgiParameter(21));
        // A double is accepted and stored as a float.
        assertEquals(21.5f, CapFileParameterDefinition.SAM_R21_TEMPERATURE.buildOsgiParameter(21.5).getValue());
    }

    /** SENSOR_X parameters take their AMP id and type from the OSGi definition; the writable ones validate. */
    @Test
    void sensorXParametersFollowTheirOsgiDefinition() throws Exception {
        CapFileParameterDefinition interval = CapFileParameterDefinition.SENSOR_X_REPORTING_INTERVAL;
        // For SENSOR_X parameters the AirSync id is the GE id itself.
        assertEquals(interval.getGeId(), interval.getAsId());
        assertFalse(interval.isReadOnly());
        assertTrue(interval.validateValue(900));
        assertFalse(interval.validateValue(901));
        // As for the LED, the type is checked as well as the value, so a Short is refused.
        assertFalse(interval.validateValue((short) 5));
        AmpParameter amp = interval.buildAmpParameter(60);
        assertEquals(AmpParamType.U32, amp.getType());
        assertEquals(interval.getAsId(), amp.getId());
    }

    /** DeviceSensorX finds a parameter by its GE id, so GE ids are unique per capfile; the OSGi view drops lists. */
    @Test
    void eachCapFileHasUniqueGeIdsAndAnOsgiDefinition() {
        for (CapFile cf : CapFile.values()) {
            Set<Integer> geIds = new HashSet<>();
            int lists = 0;
            for (CapFileParameterDefinition p : cf.getParameters()) {
                // HashSet.add returns false on a repeat. The message names the capfile and the
                // parameter.
                assertTrue(geIds.add(p.getGeId()), cf + ": duplicate GE id " + p);
                if (p.getGeType() == ParamType.LIST) lists++;
            }
            // The OSGi definition has one entry for each parameter that is not of type LIST.
            assertEquals(cf.getParameters().size() - lists, cf.getDeviceDefinitionForOsgiApi().parameters.size(), cf.toString());
        }
    }
}
