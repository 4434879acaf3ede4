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
 * The Class PackageDeliveryAbortResponseMsg.
 */
public class PackageDeliveryAbortResponseMsg implements AmpMsgParsable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(PackageDeliveryAbortResponseMsg.class.getName());

    /** The package delivery oper info TLV. */
    private PackageDeliveryOperInfoTlv packageDeliveryOperInfoTlv;

    /** The result code TLV. */
    private ResultCodeTlv resultCodeTlv;

    /**
     * Instantiates a new package delivery abort response message.
     * 
     * @param msg
     *            the message
     * @throws AmpParsingException
     *             Parsing error
     */
    public PackageDeliveryAbortResponseMsg(AmpMsg msg) throws AmpParsingException {
        // Parsing runs in the constructor, so an instance always holds both required TLVs or is
        // never created.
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
        // A message of another type is rejected before any TLV is parsed.
        msg.checkMsgType(TlvType.PACKAGE_DELIVERY_ABORT_RESP);

        for (TlvElement tlv : msg.tlvs) {
            try {
                // If a TLV type appears twice, the last parsed one is kept.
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
                // A TLV that fails to parse leaves its field null; only the checks below make that
                // fatal.
                log.debug("Problem with parsing TLV", e);
            }
        }

        // Both the oper info and the result code are required; the first one missing is the one
        // reported.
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
        return String.format("PackageDeliveryAbortResponseMsg [packageDeliveryOperInfoTlv=%s, resultCodeTlv=%s]", packageDeliveryOperInfoTlv,
                resultCodeTlv);
    }
}
