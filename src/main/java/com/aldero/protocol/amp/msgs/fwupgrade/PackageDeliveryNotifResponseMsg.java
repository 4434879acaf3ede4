package com.aldero.protocol.amp.msgs.fwupgrade;

import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgParsable;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.PackageDeliveryOperInfoTlv;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PackageDeliveryNotifResponseMsg.
 */
public class PackageDeliveryNotifResponseMsg implements AmpMsgParsable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(PackageDeliveryNotifResponseMsg.class.getName());

    /** The package delivery oper info TLV. */
    private PackageDeliveryOperInfoTlv packageDeliveryOperInfoTlv;

    /** The result code TLV. */
    private ResultCodeTlv resultCodeTlv;

    /**
     * Instantiates a new package delivery notification response message.
     * 
     * @param msg
     *            the message
     * @throws AmpParsingException
     *             Parsing error
     */
    public PackageDeliveryNotifResponseMsg(AmpMsg msg) throws AmpParsingException {
        // The message is parsed on construction, so a created object always has both required
        // TLVs.
        parseAmpMsg(msg);
    }

    /**
     * Gets the package delivery oper info TLV.
     * 
     * @return the package delivery oper info TLV
     */
    public PackageDeliveryOperInfoTlv getPackageDeliveryOperInfoTlv() {
        return packageDeliveryOperInfoTlv;
    }

    /**
     * Gets the result code TLV.
     * 
     * @return the result code TLV
     */
    public ResultCodeTlv getResultCodeTlv() {
        return resultCodeTlv;
    }

    /**
     * Checks if package delivery oper info TLV is present.
     * 
     * @return true, if is package delivery oper info TLV present
     */
    public boolean isPackageDeliveryOperInfoTlvPresent() {
        return packageDeliveryOperInfoTlv != null;
    }

    /**
     * Checks if result code TLV is present.
     * 
     * @return true, if is result code TLV present
     */
    public boolean isResultCodeTlvPresent() {
        return resultCodeTlv != null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldero.protocol.amp.AmpMsgParsable#parseAmpMsg(com.aldero.protocol.amp.AmpMsg)
     */
    @Override
    public void parseAmpMsg(AmpMsg msg) throws AmpParsingException {
        // Type is verified before the TLVs, so a wrong message type fails immediately.
        msg.checkMsgType(TlvType.PACKAGE_DELIVERY_NOTIF_RESP);

        for (TlvElement tlv : msg.tlvs) {
            try {
                // Repeated TLV types overwrite the field, so the last one wins.
                switch (tlv.getType()) {
                case PACKAGE_DELIVERY_OPER_INFO:
                    packageDeliveryOperInfoTlv = new PackageDeliveryOperInfoTlv(tlv);
                    break;
                case RESULT_CODE:
                    resultCodeTlv = new ResultCodeTlv(tlv);
                    break;
                default:
                    log.debug("Ignoring {}; not supported in {}", tlv, getClass().getSimpleName());
                }
            } catch (AmpParsingException e) {
                // One bad TLV is logged and skipped, not fatal by itself; the required checks
                // below decide.
                log.debug("Problem with parsing TLV", e);
            }
        }

        // Oper info and result code are both mandatory; each missing one throws with its own
        // message.
        if (!isPackageDeliveryOperInfoTlvPresent()) {
            throw new AmpParsingException("PackageDeliveryOperInfoTlv is missing in " + getClass().getSimpleName());
        }

        if (!isResultCodeTlvPresent()) {
            throw new AmpParsingException("ResultCodeTlv is missing in " + getClass().getSimpleName());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("PackageDeliveryNotifResponseMsg [packageDeliveryOperInfoTlv=%s, resultCodeTlv=%s]", packageDeliveryOperInfoTlv,
                resultCodeTlv);
    }
}
