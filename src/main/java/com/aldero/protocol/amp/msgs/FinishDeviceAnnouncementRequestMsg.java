package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgBuildable;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.UuidAnnouncementTlv;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells an announced device the UUID it must use from now on; the header carries the UUID it used so far.
 */
public class FinishDeviceAnnouncementRequestMsg implements AmpMsgBuildable {

    /**
     * deviceId and newUuid travel together in one UuidAnnouncementTlv.
     */
    private final String deviceId;
    private final AmpUuid newUuid;

    public FinishDeviceAnnouncementRequestMsg(String deviceId, AmpUuid newUuid) {
        this.deviceId = deviceId;
        this.newUuid = newUuid;
    }

    @Override
    public AmpMsg buildAmpMsg(AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpBuildingException {
        List<TlvElement> tlvs = new ArrayList<>(1);
        // This is the only TLV in the message.
        tlvs.add(new UuidAnnouncementTlv(deviceId, newUuid).buildTlv());
        return new AmpMsg(TlvType.FINISH_DEV_ANNOUN_REQ, tlvs, uuid, sessionId, addr, port);
    }

    @Override
    public String toString() {
        return String.format("FinishDeviceAnnouncementRequestMsg [deviceId=%s, uuid=%s]", deviceId, newUuid);
    }
}
