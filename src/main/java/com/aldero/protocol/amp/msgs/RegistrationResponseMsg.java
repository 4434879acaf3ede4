package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgParsable;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.DeviceInfoTlv;
import com.aldero.protocol.amp.tlvs.FwInventoryListTlv;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class RegistrationResponseMsg.
 */
public class RegistrationResponseMsg implements AmpMsgParsable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(RegistrationResponseMsg.class.getName());

    /** The result code TLV. */
    private ResultCodeTlv resultCodeTlv;

    /** The device info TLV. */
    private DeviceInfoTlv deviceInfoTlv;

    /** The fw inventory TLV. */
    private FwInventoryListTlv fwInventoryTlv;

    /**
     * Instantiates a new registration response message.
     * 
     * @param msg
     *            the message
     * @throws AmpParsingException
     *             Parsing error
     */
    public RegistrationResponseMsg(AmpMsg msg) throws AmpParsingException {
        // The whole message is parsed here, so a constructed object always has passed the type
        // check and the presence check below; any AmpParsingException from them escapes the
        // constructor.
        parseAmpMsg(msg);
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
     * Gets the device info TLV.
     * 
     * @return the device info TLV
     */
    public DeviceInfoTlv getDeviceInfoTlv() {
        return deviceInfoTlv;
    }

    /**
     * Gets the fw inventory TLV.
     * 
     * @return the fw inventory TLV
     */
    public FwInventoryListTlv getFwInventoryTlv() {
        return fwInventoryTlv;
    }

    /**
     * Checks if result code TLV is present.
     * 
     * @return true, if is result code TLV present
     */
    public boolean isResultCodeTlvPresent() {
        return resultCodeTlv != null;
    }

    /**
     * Checks if device info TLV is present.
     * 
     * @return true, if is device info TLV present
     */
    public boolean isDeviceInfoTlvPresent() {
        return deviceInfoTlv != null;
    }

    /**
     * Checks if fw inventory TLV is present.
     * 
     * @return true, if is fw inventory TLV present
     */
    public boolean isFwInventoryTlvPresent() {
        return fwInventoryTlv != null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldero.protocol.amp.AmpMsgParsable#parseAmpMsg(com.aldero.protocol.amp.AmpMsg)
     */
    @Override
    public void parseAmpMsg(AmpMsg msg) throws AmpParsingException {
        // Checked before any TLV is read, so a message of another type fails at once and no field
        // is set from it.
        msg.checkMsgType(TlvType.REGISTRATION_RESP);

        for (TlvElement tlv : msg.tlvs) {
            try {
                // A repeated TLV type overwrites the earlier one, so the last occurrence wins.
                switch (tlv.getType()) {
                case RESULT_CODE:
                    resultCodeTlv = new ResultCodeTlv(tlv);
                    break;
                case DEVICE_INFO:
                    deviceInfoTlv = new DeviceInfoTlv(tlv);
                    break;
                case FW_INVENTORY_LIST:
                    fwInventoryTlv = new FwInventoryListTlv(tlv);
                    break;
                default:
                    log.debug("Ignoring {}; not supported in {}", tlv, getClass().getSimpleName());
                }
            } catch (AmpParsingException e) {
                // A TLV that fails to parse is logged and skipped, leaving its field null; the
                // message only fails if the check below then finds a required TLV missing.
                log.debug("Problem with parsing TLV", e);
            }
        }

        // Either one of the two is enough; the firmware inventory is always optional, so callers
        // must check its presence before use.
        if (!isResultCodeTlvPresent() && !isDeviceInfoTlvPresent()) {
            throw new AmpParsingException("ResultCodeTlv or DeviceInfoTlv should be present in " + getClass().getSimpleName());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("RegistrationResponseMsg [deviceInfoTlv=%s, fwInventoryTlv=%s, resultCodeTlv=%s]", deviceInfoTlv, fwInventoryTlv,
                resultCodeTlv);
    }
}
