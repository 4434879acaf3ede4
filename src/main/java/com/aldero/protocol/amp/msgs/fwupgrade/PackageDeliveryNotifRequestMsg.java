package com.aldero.protocol.amp.msgs.fwupgrade;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgBuildable;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.model.FileType;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.PackageDeliveryOperInfoTlv;
import com.aldero.protocol.amp.tlvs.PackageInfoTlv;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PackageDeliveryNotifRequestMsg.
 */
public class PackageDeliveryNotifRequestMsg implements AmpMsgBuildable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(PackageDeliveryNotifRequestMsg.class.getName());

    /** The assignment id. */
    private final int assignmentId;

    /** The file type. */
    private final FileType fileType;

    /** The file size. */
    private final int fileSize;

    /** The file name. */
    private final String fileName;

    /** The block size. */
    private final short blockSize;

    /** The signature. */
    private final short signature;

    /**
     * Instantiates a new package delivery notification request message.
     * 
     * @param assignmentId
     *            the assignment id
     * @param fileType
     *            the file type
     * @param fileSize
     *            the file size
     * @param fileName
     *            the file name
     * @param blockSize
     *            the block size
     * @param signature
     *            the signature
     */
    public PackageDeliveryNotifRequestMsg(int assignmentId, FileType fileType, int fileSize, String fileName, short blockSize, short signature) {
        // All values are stored as given; none is checked here, so limits are left to the TLV
        // builders.
        this.assignmentId = assignmentId;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.blockSize = blockSize;
        this.signature = signature;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldero.protocol.amp.AmpMsgBuildable#buildAmpMsg(com.aldero.protocol.amp.model.AmpUuid, byte,
     * java.net.InetAddress, int)
     */
    @Override
    public AmpMsg buildAmpMsg(AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpBuildingException {

        // Two TLVs are added; the initial capacity of 1 only affects list sizing.
        List<TlvElement> tlvs = new ArrayList<>(1);
        // Oper info comes first, then package info, and the message keeps this order.
        tlvs.add(new PackageDeliveryOperInfoTlv(assignmentId).buildTlv());
        // File type, size, name, block size and signature all travel in a single package info TLV.
        tlvs.add(new PackageInfoTlv(fileType, fileSize, fileName, blockSize, signature).buildTlv());
        return new AmpMsg(TlvType.PACKAGE_DELIVERY_NOTIF_REQ, tlvs, uuid, sessionId, addr, port);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format(
                "PackageDeliveryNotifRequestMsg [assignmentId=%s, fileType=%s, fileSize=%s, fileName=%s, blockSize=%s, signature=%s]", assignmentId,
                fileType, fileSize, fileName, blockSize, signature);
    }
}
