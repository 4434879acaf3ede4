/*
 * Builds a UUID_ANNOUNCEMENT TLV that pairs a device id with a uuid for sending. Both are written
 * as strings, the device id first and then the uuid's hex string form.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.AmpTlvBuildable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

public class UuidAnnouncementTlv implements AmpTlvBuildable {

    private final String deviceId;
    private final AmpUuid uuid;

    public UuidAnnouncementTlv(String did, AmpUuid uuid) {
        this.deviceId = did;
        this.uuid = uuid;
    }
    
    public String getDeviceId() {
        return deviceId;
    }

    public AmpUuid getUuid() {
        return uuid;
    }

    public TlvElement buildTlv() throws AmpBuildingException {
        AmpDataBuilder builder = new AmpDataBuilder();
        builder.putString(deviceId);
        // The uuid goes out as text from getUuidHexString, not as raw bytes, so the value holds
        // two strings back to back.
        builder.putString(uuid.getUuidHexString());
        return new TlvElement(TlvSubType.UUID_ANNOUNCEMENT, builder.getBytes());
    }

    @Override
    public String toString() {
        return String.format("UuidAnnouncementTlv [deviceId=%s, uuid=%s]", deviceId, uuid);
    }
}
