/*
 * Carries an assignment id and a block sequence number as the value of a
 * PACKAGE_DELIVERY_BLOCK_INFO TLV, and works in both directions. One constructor takes the two
 * numbers for buildTlv to encode. The other checks the incoming element's subtype and fills the
 * fields through parseTlv. Both paths share one layout, an int followed by a short, so the order
 * of fields in buildTlv and parseTlv must stay in step.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.AmpTlvBuildable;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageDeliveryBlockInfoTlv implements AmpTlvParsable, AmpTlvBuildable {
    private static Logger log = LoggerFactory.getLogger(PackageDeliveryBlockInfoTlv.class.getName());

    private int assignmentId;
    private short blockSeqNo;

    public PackageDeliveryBlockInfoTlv(int assignmentId, short blockSeqNo) {
        super();
        this.assignmentId = assignmentId;
        this.blockSeqNo = blockSeqNo;
    }
    
    /**
     * The subtype is checked before any bytes are read, so an element of another type fails here
     * and is never decoded with this layout.
     */
    public PackageDeliveryBlockInfoTlv(TlvElement tlv) throws AmpParsingException {
        tlv.checkTlvType(TlvSubType.PACKAGE_DELIVERY_BLOCK_INFO);
        parseTlv(tlv);
    }

    public int getAssignmentId() {
        return assignmentId;
    }

    public short getBlockSeqNo() {
        return blockSeqNo;
    }

    /**
     * The id is written before the sequence number, which is the order parseTlv reads them back.
     */
    public TlvElement buildTlv() throws AmpBuildingException {
        AmpDataBuilder builder = new AmpDataBuilder();
        builder.putInt(assignmentId);
        builder.putShort(blockSeqNo);
        return new TlvElement(TlvSubType.PACKAGE_DELIVERY_BLOCK_INFO, builder.getBytes());
    }

    /**
     * The fields are read in build order, and checkEnd runs only after both are taken, so the
     * whole value has been consumed by the expected layout when it is called.
     */
    public void parseTlv(TlvElement tlv) throws AmpParsingException {
        AmpDataParser parser = new AmpDataParser(tlv.getValue());
        assignmentId = parser.getInt();
        blockSeqNo = parser.getShort();
        parser.checkEnd();
    }

    @Override
    public String toString() {
        return String.format("PackageDeliveryBlockInfoTlv [assignmentId=%s, blockSeqNo=%s]", assignmentId, blockSeqNo);
    }
}
