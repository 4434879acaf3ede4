/*
 * Builds the outgoing request that aborts a package delivery. The constructor keeps only an
 * assignment id, and buildAmpMsg wraps that id in one PackageDeliveryOperInfoTlv inside an AmpMsg
 * of type PACKAGE_DELIVERY_ABORT_REQ, addressed with the caller's uuid, session id, address and
 * port. The matching reply is parsed by PackageDeliveryAbortResponseMsg, which fails unless both a
 * PackageDeliveryOperInfoTlv and a ResultCodeTlv come back.
 */
package com.aldero.protocol.amp.msgs.fwupgrade;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgBuildable;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.PackageDeliveryOperInfoTlv;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PackageDeliveryAbortRequestMsg.
 */
public class PackageDeliveryAbortRequestMsg implements AmpMsgBuildable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(PackageDeliveryAbortRequestMsg.class.getName());

    /** The assignment id. */
    private final int assignmentId;

    /**
     * Instantiates a new package delivery abort request message.
     * 
     * @param assignmentId
     *            the assignment id
     */
    public PackageDeliveryAbortRequestMsg(int assignmentId) {
        // The id is stored without any check and is final, so each buildAmpMsg call on one
        // instance encodes the same id.
        this.assignmentId = assignmentId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldero.protocol.amp.AmpMsgBuildable#buildAmpMsg(com.aldero.protocol.amp.model.AmpUuid, byte,
     * java.net.InetAddress, int)
     */
    @Override
    public AmpMsg buildAmpMsg(AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpBuildingException {

        // Capacity 1 matches the single TLV this message carries.
        List<TlvElement> tlvs = new ArrayList<>(1);
        tlvs.add(new PackageDeliveryOperInfoTlv(assignmentId).buildTlv());
        // Only this message type tells an abort apart from a status request, since both send the
        // same kind of TLV built from the assignment id.
        return new AmpMsg(TlvType.PACKAGE_DELIVERY_ABORT_REQ, tlvs, uuid, sessionId, addr, port);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("PackageDeliveryAbortRequestMsg [assignmentId=%s]", assignmentId);
    }
}
