package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgBuildable;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.ConfigurationParameterSetIndicatorTlv;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks a device for all or for the modified configuration parameters.
 */
public class ConfigurationRequestMsg implements AmpMsgBuildable {

    /**
     * Both flags pass unchecked, so both true or both false reach the TLV as given.
     */
    private final boolean allParams;
    private final boolean modifiedParams;

    public ConfigurationRequestMsg(boolean allParams, boolean modifiedParams) {
        this.allParams = allParams;
        this.modifiedParams = modifiedParams;
    }

    @Override
    public AmpMsg buildAmpMsg(AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpBuildingException {
        // The message always carries exactly this one indicator TLV.
        List<TlvElement> tlvs = new ArrayList<>(1);
        tlvs.add(new ConfigurationParameterSetIndicatorTlv(allParams, modifiedParams).buildTlv());
        return new AmpMsg(TlvType.CONFIG_REQ, tlvs, uuid, sessionId, addr, port);
    }

    @Override
    public String toString() {
        return String.format("ConfigurationRequestMsg [allParams=%s, modifiedParams=%s]", allParams, modifiedParams);
    }
}
