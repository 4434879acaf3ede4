package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgParsable;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.DeviceAnnouncementTlv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device's answer to PerformDeviceAnnouncementRequestMsg. The announcement TLV is optional; the
 * caller checks it.
 */
public class PerformDeviceAnnouncementResponseMsg implements AmpMsgParsable {

    private static Logger log = LoggerFactory.getLogger(PerformDeviceAnnouncementResponseMsg.class.getName());

    private DeviceAnnouncementTlv deviceAnnouncementTlv;

    public PerformDeviceAnnouncementResponseMsg(AmpMsg msg) throws AmpParsingException {
        parseAmpMsg(msg);
    }

    /**
     * This returns null when the TLV was absent or failed to parse; check
     * isDeviceAnnouncementTlvPresent first.
     */
    public DeviceAnnouncementTlv getDeviceAnnouncementTlv() {
        return deviceAnnouncementTlv;
    }

    public boolean isDeviceAnnouncementTlvPresent() {
        return deviceAnnouncementTlv != null;
    }

    @Override
    public void parseAmpMsg(AmpMsg msg) throws AmpParsingException {
        // A wrong message type throws. Nothing else can fail the whole message.
        msg.checkMsgType(TlvType.PERFORM_DEV_ANNOUN_RESP);

        for (TlvElement tlv : msg.tlvs) {
            try {
                switch (tlv.getType()) {
                case DEVICE_ANNOUNCEMENT:
                    // The last announcement that parses wins.
                    deviceAnnouncementTlv = new DeviceAnnouncementTlv(tlv);
                    break;
                default:
                    log.debug("Ignoring {}; not supported in {}", tlv, getClass().getSimpleName());
                }
            } catch (AmpParsingException e) {
                log.debug("Problem with parsing TLV", e);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("PerformDeviceAnnouncementResponseMsg [deviceAnnouncementTlv=%s]", deviceAnnouncementTlv);
    }
}
