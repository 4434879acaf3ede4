/*
 * Wraps a single assignment id as the value of a PACKAGE_DELIVERY_OPER_INFO TLV. It can be built
 * from a plain int for sending, or parsed from a received element after its subtype is checked.
 * Either way the value holds exactly one int, written by buildTlv and read by parseTlv.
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

public class PackageDeliveryOperInfoTlv implements AmpTlvParsable, AmpTlvBuildable {
    private static Logger log = LoggerFactory.getLogger(PackageDeliveryOperInfoTlv.class.getName());

    private int assignmentId;

    public PackageDeliveryOperInfoTlv(int assignmentId) {
        super();
        this.assignmentId = assignmentId;
    }
    
    /**
     * The subtype check comes first, so a mismatched element fails before parseTlv touches its
     * value.
     */
    public PackageDeliveryOperInfoTlv(TlvElement tlv) throws AmpParsingException {
        tlv.checkTlvType(TlvSubType.PACKAGE_DELIVERY_OPER_INFO);
        parseTlv(tlv);
    }

    public int getAssignmentId() {
        return assignmentId;
    }

    /**
     * The value holds only the int, with no length or count in front of it.
     */
    public TlvElement buildTlv() throws AmpBuildingException {
        AmpDataBuilder builder = new AmpDataBuilder();
        builder.putInt(assignmentId);
        return new TlvElement(TlvSubType.PACKAGE_DELIVERY_OPER_INFO, builder.getBytes());
    }

    /**
     * checkEnd follows the single read, so a value holding more than one int does not pass as this
     * type.
     */
    public void parseTlv(TlvElement tlv) throws AmpParsingException {
        AmpDataParser parser = new AmpDataParser(tlv.getValue());
        assignmentId = parser.getInt();
        parser.checkEnd();
    }

    @Override
    public String toString() {
        return String.format("PackageDeliveryOperInfoTlv [assignmentId=%s]", assignmentId);
    }
}
