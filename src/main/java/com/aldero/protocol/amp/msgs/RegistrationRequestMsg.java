package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgBuildable;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks a device for its device info and firmware inventory; carries no TLV.
 */
public class RegistrationRequestMsg implements AmpMsgBuildable {

    @Override
    public AmpMsg buildAmpMsg(AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpBuildingException {
        // The list is empty; the header alone carries uuid, session id and address.
        List<TlvElement> tlvs = new ArrayList<>();
        return new AmpMsg(TlvType.REGISTRATION_REQ, tlvs, uuid, sessionId, addr, port);
    }
}
