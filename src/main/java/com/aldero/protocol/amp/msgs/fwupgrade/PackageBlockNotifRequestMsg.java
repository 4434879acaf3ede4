package com.aldero.protocol.amp.msgs.fwupgrade;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgBuildable;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.PackageBlockTlv;
import com.aldero.protocol.amp.tlvs.PackageDeliveryBlockInfoTlv;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PackageBlockNotifRequestMsg.
 */
public class PackageBlockNotifRequestMsg implements AmpMsgBuildable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(PackageBlockNotifRequestMsg.class.getName());

    /** The assignment id. */
    private final int assignmentId;

    /** The block sequence no. */
    private final short blockSeqNo;

    /** The data. */
    private final byte[] blockData;

    /**
     * Instantiates a new package block notification request message.
     * 
     * @param assignmentId
     *            the assignment id
     * @param blockSeqNo
     *            the block sequence no
     * @param blockData
     *            the data chunk
     */
    public PackageBlockNotifRequestMsg(int assignmentId, short blockSeqNo, byte[] blockData) {
        // The array is stored by reference, so later changes to it by the caller show up in the
        // built message.
        this.assignmentId = assignmentId;
        this.blockSeqNo = blockSeqNo;
        this.blockData = blockData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldero.protocol.amp.AmpMsgBuildable#buildAmpMsg(com.aldero.protocol.amp.model.AmpUuid, byte,
     *      java.net.InetAddress, int)
     */
    @Override
    public AmpMsg buildAmpMsg(AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpBuildingException {

        // The list holds two TLVs; the capacity of 1 only sizes the initial list, which grows as
        // needed.
        List<TlvElement> tlvs = new ArrayList<>(1);
        // Block info goes first, then the data block, and the message carries them in this order.
        tlvs.add(new PackageDeliveryBlockInfoTlv(assignmentId, blockSeqNo).buildTlv());
        tlvs.add(new PackageBlockTlv(blockData).buildTlv());
        return new AmpMsg(TlvType.PACKAGE_BLOCK_NOTIF_REQ, tlvs, uuid, sessionId, addr, port);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints every byte of the block, so the string grows with the block size.
        return String.format("PackageBlockNotifRequestMsg [assignmentId=%s, blockSeqNo=%s, blockData=%s]", assignmentId, blockSeqNo,
                Arrays.toString(blockData));
    }
}
