package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgBuildable;
import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.ConfigurationParameterListTlv;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets new values of configuration parameters on a device.
 */
public class ConfigurationChangeRequestMsg implements AmpMsgBuildable {

    private final List<AmpParameter> params;

    public ConfigurationChangeRequestMsg(List<AmpParameter> params) {
        // The list is kept, not copied, so changes made before buildAmpMsg reach the message.
        this.params = params;
    }

    @Override
    public AmpMsg buildAmpMsg(AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpBuildingException {
        List<TlvElement> tlvs = new ArrayList<>(1);
        // Every parameter goes into this one list TLV. The message carries no other TLV.
        tlvs.add(new ConfigurationParameterListTlv(params).buildTlv());
        // The uuid, session id and address are the caller's; only the TLVs come from this class.
        return new AmpMsg(TlvType.CONFIG_CHANGE_REQ, tlvs, uuid, sessionId, addr, port);
    }

    @Override
    public String toString() {
        return String.format("ConfigurationChangeRequestMsg [params=%s]", params);
    }
}
