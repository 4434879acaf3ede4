package com.aldero.protocol.amp.msgs.fwupgrade;

import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgParsable;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.PackageDeliveryBlockInfoTlv;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PackageBlockAckResponseMsg.
 */
public class PackageBlockAckResponseMsg implements AmpMsgParsable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(PackageBlockAckResponseMsg.class.getName());

    /** The package delivery block info TLV. */
    private PackageDeliveryBlockInfoTlv packageDeliveryBlockInfoTlv;

    /** The result code TLV. */
    private ResultCodeTlv resultCodeTlv;

    /**
     * Instantiates a new package block ACK response message.
     * 
     * @param msg
     *            the message
     * @throws AmpParsingException
     *             Parsing error
     */
    public PackageBlockAckResponseMsg(AmpMsg msg) throws AmpParsingException {
        // Parsing happens here, so a built object always holds both required TLVs.
        parseAmpMsg(msg);
    }

    /**
     * Gets the package delivery block info TLV.
     * 
     * @return the package delivery block info TLV
     */
    public PackageDeliveryBlockInfoTlv getPackageDeliveryBlockInfoTlv() {
        return packageDeliveryBlockInfoTlv;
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
     * Checks if package delivery block info TLV is present.
     * 
     * @return true, if is package delivery block info TLV present
     */
    public boolean isPackageDeliveryBlockInfoTlvPresent() {
        return packageDeliveryBlockInfoTlv != null;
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
        // The type is verified first, so a mismatched message throws without reading its TLVs.
        msg.checkMsgType(TlvType.PACKAGE_BLOCK_ACK_RESP);

        for (TlvElement tlv : msg.tlvs) {
            try {
                // Duplicate TLVs of one type overwrite each other; the last one is kept.
                switch (tlv.getType()) {
                case PACKAGE_DELIVERY_BLOCK_INFO:
                    packageDeliveryBlockInfoTlv = new PackageDeliveryBlockInfoTlv(tlv);
                    break;
                case RESULT_CODE:
                    resultCodeTlv = new ResultCodeTlv(tlv);
                    break;
                default:
                    log.debug("Ignoring {}; not supported in {}", tlv, getClass().getSimpleName());
                }
            } catch (AmpParsingException e) {
                // Parse failures of a single TLV are swallowed and logged; the required checks
                // below decide whether the message fails.
                log.debug("Problem with parsing TLV", e);
            }
        }

        // Both the block info and the result code must be present; missing either throws.
        if (!isPackageDeliveryBlockInfoTlvPresent()) {
            throw new AmpParsingException("PackageDeliveryBlockInfoTlv is missing in " + getClass().getSimpleName());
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
        return String.format("PackageBlockAckResponseMsg [packageDeliveryBlockInfoTlv=%s, resultCodeTlv=%s]", packageDeliveryBlockInfoTlv,
                resultCodeTlv);
    }
}
