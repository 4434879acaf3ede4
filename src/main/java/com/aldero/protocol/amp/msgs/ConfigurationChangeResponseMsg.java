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
 * A device's answer to ConfigurationChangeRequestMsg; the result code (0 = OK) is mandatory.
 */
public class ConfigurationChangeResponseMsg implements AmpMsgParsable {

    private static Logger log = LoggerFactory.getLogger(ConfigurationChangeResponseMsg.class.getName());

    private ResultCodeTlv resultCodeTlv;

    /**
     * Parsing runs in the constructor, so a bad message throws before any object exists.
     */
    public ConfigurationChangeResponseMsg(AmpMsg msg) throws AmpParsingException {
        parseAmpMsg(msg);
    }

    public ResultCodeTlv getResultCodeTlv() {
        return resultCodeTlv;
    }

    public boolean isResultCodeTlvPresent() {
        return resultCodeTlv != null;
    }

    @Override
    public void parseAmpMsg(AmpMsg msg) throws AmpParsingException {
        msg.checkMsgType(TlvType.CONFIG_CHANGE_RESP);

        // If RESULT_CODE occurs twice, the last one that parses wins.
        for (TlvElement tlv : msg.tlvs) {
            try {
                switch (tlv.getType()) {
                case RESULT_CODE:
                    resultCodeTlv = new ResultCodeTlv(tlv);
                    break;
                default:
                    log.debug("Ignoring {}; not supported in {}", tlv, getClass().getSimpleName());
                }
            } catch (AmpParsingException e) {
                log.debug("Problem with parsing TLV", e);
            }
        }

        // This is checked after the loop, so the result code may come in any position.
        if (!isResultCodeTlvPresent()) {
            throw new AmpParsingException("ResultCodeTlv is missing in " + getClass().getSimpleName());
        }
    }

    @Override
    public String toString() {
        return String.format("ConfigurationChangeResponseMsg [resultCodeTlv=%s]", resultCodeTlv);
    }
}
