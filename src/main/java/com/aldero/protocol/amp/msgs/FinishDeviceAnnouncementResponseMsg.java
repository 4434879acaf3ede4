package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgParsable;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device's answer to FinishDeviceAnnouncementRequestMsg; no TLV is required.
 */
public class FinishDeviceAnnouncementResponseMsg implements AmpMsgParsable {

    private static Logger log = LoggerFactory.getLogger(FinishDeviceAnnouncementResponseMsg.class.getName());

    private ResultCodeTlv resultCodeTlv;

    public FinishDeviceAnnouncementResponseMsg(AmpMsg msg) throws AmpParsingException {
        parseAmpMsg(msg);
    }

    @Override
    public void parseAmpMsg(AmpMsg msg) throws AmpParsingException {
        // A wrong message type throws. After that, no TLV is required, so an empty TLV list
        // parses.
        msg.checkMsgType(TlvType.FINISH_DEV_ANNOUN_RESP);

        for (TlvElement tlv : msg.tlvs) {
            try {
                switch (tlv.getType()) {
                case RESULT_CODE:
                    // The last result code that parses wins.
                    resultCodeTlv = new ResultCodeTlv(tlv);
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
        return String.format("FinishDeviceAnnouncementResponseMsg [resultCodeTlv=%s]", resultCodeTlv);
    }
}
