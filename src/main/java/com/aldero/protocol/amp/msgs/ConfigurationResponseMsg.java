package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgParsable;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.ConfigurationParameterListTlv;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device's answer to ConfigurationRequestMsg: the parameter list, or a result code on error.
 */
public class ConfigurationResponseMsg implements AmpMsgParsable {

    private static Logger log = LoggerFactory.getLogger(ConfigurationResponseMsg.class.getName());

    private ResultCodeTlv resultCodeTlv;

    private ConfigurationParameterListTlv configurationParameterListTlv;

    /**
     * Parsing runs in the constructor, so a bad message throws before any object exists.
     */
    public ConfigurationResponseMsg(AmpMsg msg) throws AmpParsingException {
        parseAmpMsg(msg);
    }

    /**
     * This returns null when the device answered with only a result code.
     */
    public ConfigurationParameterListTlv getConfigurationParameterListTlv() {
        return configurationParameterListTlv;
    }

    public boolean isResultCodeTlvPresent() {
        return resultCodeTlv != null;
    }

    public boolean isConfigurationParameterListTlvPresent() {
        return configurationParameterListTlv != null;
    }

    @Override
    public void parseAmpMsg(AmpMsg msg) throws AmpParsingException {
        msg.checkMsgType(TlvType.CONFIG_RESP);

        // For each TLV type, the last occurrence that parses wins.
        for (TlvElement tlv : msg.tlvs) {
            try {
                switch (tlv.getType()) {
                case RESULT_CODE:
                    resultCodeTlv = new ResultCodeTlv(tlv);
                    break;
                case CONFIG_PARAM_LIST:
                    configurationParameterListTlv = new ConfigurationParameterListTlv(tlv);
                    break;
                default:
                    log.debug("Ignoring {}; not supported in {}", tlv, getClass().getSimpleName());
                }
            } catch (AmpParsingException e) {
                log.debug("Problem with parsing TLV", e);
            }
        }

        // Either TLV suffices and both may be present, so callers test each with its is...Present
        // method before use.
        if (!isResultCodeTlvPresent() && !isConfigurationParameterListTlvPresent()) {
            throw new AmpParsingException("ResultCodeTlv or ConfigurationParameterListTlv should be present in " + getClass().getSimpleName());
        }
    }

    @Override
    public String toString() {
        return String.format("ConfigurationResponseMsg [resultCodeTlv=%s, configurationParameterListTlv=%s]", resultCodeTlv,
                configurationParameterListTlv);
    }
}
