/*
 * Builds the outgoing request that asks for the state of a package delivery. The constructor keeps
 * only an assignment id, and buildAmpMsg wraps that id in one PackageDeliveryOperInfoTlv inside an
 * AmpMsg of type PACKAGE_DELIVERY_STATUS_REQ, addressed with the caller's uuid, session id,
 * address and port. The instance is immutable, so it can be built more than once, and each call
 * returns a new AmpMsg.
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
 * The Class PackageDeliveryStatusRequestMsg.
 */
public class PackageDeliveryStatusRequestMsg implements AmpMsgBuildable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(PackageDeliveryStatusRequestMsg.class.getName());

    /** The assignment id. */
    private final int assignmentId;

    /**
     * Instantiates a new package delivery status request message.
     * 
     * @param assignmentId
     *            the assignment id
     */
    public PackageDeliveryStatusRequestMsg(int assignmentId) {
        // Any int is accepted here, zero and negative values included, because nothing is checked
        // before the value is encoded.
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

        // One slot is enough, because only the delivery operation TLV is added.
        List<TlvElement> tlvs = new ArrayList<TlvElement>(1);
        tlvs.add(new PackageDeliveryOperInfoTlv(assignmentId).buildTlv());
        // The body has the same shape as the abort request, so the type passed here is the only
        // thing that decides which request the message is.
        return new AmpMsg(TlvType.PACKAGE_DELIVERY_STATUS_REQ, tlvs, uuid, sessionId, addr, port);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only the assignment id is printed, because it is the sole state this message holds.
        return String.format("PackageDeliveryStatusRequestMsg [assignmentId=%s]", assignmentId);
    }
}
