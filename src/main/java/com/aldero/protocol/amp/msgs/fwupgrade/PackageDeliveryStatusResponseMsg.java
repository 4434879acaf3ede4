/*
 * Decodes a package delivery status response from an AMP message into its two mandatory TLVs, the
 * delivery operation info and the result code. The constructor runs parseAmpMsg at once. That
 * method checks the message type, turns each known TLV into its typed wrapper, and then throws if
 * either wrapper is still unset, so a constructed object carries both.
 */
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
 * 
 * To be used as response.
 *
 */
public class PackageDeliveryStatusResponseMsg implements AmpMsgParsable {

	private static Logger log = LoggerFactory.getLogger(PackageDeliveryStatusResponseMsg.class.getName());

	/**
	 * mandatory
	 */
	private PackageDeliveryOperInfoTlv packageDeliveryOperInfoTlv;
	/**
	 * mandatory
	 */	
	private ResultCodeTlv resultCodeTlv;

	public PackageDeliveryStatusResponseMsg(AmpMsg msg) throws AmpParsingException {
		parseAmpMsg(msg);
	}

	public PackageDeliveryOperInfoTlv getPackageDeliveryOperInfoTlv() {
		return packageDeliveryOperInfoTlv;
	}

	public ResultCodeTlv getResultCodeTlv() {
		return resultCodeTlv;
	}

	public boolean isPackageDeliveryOperInfoTlvPresent() {
		return (packageDeliveryOperInfoTlv != null);
	}
	
	public boolean isResultCodeTlvPresent() {
		return (resultCodeTlv != null);
	}

	@Override
	public void parseAmpMsg(AmpMsg msg) throws AmpParsingException {

		msg.checkMsgType(TlvType.PACKAGE_DELIVERY_STATUS_RESP);

		// A later TLV of the same type overwrites an earlier one, and TLVs of any other type are
		// logged at debug level and skipped.
		for (TlvElement tlv : msg.tlvs) {
			try {
				switch (tlv.getType()) {
				case PACKAGE_DELIVERY_OPER_INFO:
					packageDeliveryOperInfoTlv = new PackageDeliveryOperInfoTlv(tlv);
					break;
				case RESULT_CODE:
					resultCodeTlv = new ResultCodeTlv(tlv);
					break;
				default:
					log.debug("Ignoring {}; not supported in {}", tlv, this.getClass().getSimpleName());
				}
			} catch (AmpParsingException e) {
				// A TLV that fails to parse is only logged, so a malformed mandatory TLV shows up
				// below as missing rather than as its own parse error.
				log.debug("Problem with parsing TLV", e);
			}
		}

		// The operation info is checked first, so if both TLVs are absent the exception names only
		// PackageDeliveryOperInfoTlv.
		if (!isPackageDeliveryOperInfoTlvPresent()) {
			throw new AmpParsingException(
					"PackageDeliveryOperInfoTlv is missing in " + this.getClass().getSimpleName());
		}
		if (!isResultCodeTlvPresent()) {
			throw new AmpParsingException(
					"ResultCodeTlv is missing in " + this.getClass().getSimpleName());
		}		
	}

	@Override
	public String toString() {
		return String.format("PackageDeliveryStatusResponseMsg [packageDeliveryOperInfoTlv=%s, resultCodeTlv=%s]",
				packageDeliveryOperInfoTlv, resultCodeTlv);
	}

}
