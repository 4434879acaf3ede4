/*
 * Encodes two flags into a single-byte configuration parameter set indicator TLV.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.tlv.AmpTlvBuildable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

public class ConfigurationParameterSetIndicatorTlv implements AmpTlvBuildable {

	private final boolean allParametersIndicator;
	private final boolean modifiedParametersIndicator;

	public ConfigurationParameterSetIndicatorTlv(boolean allParams, boolean modifiedParams) {
		this.allParametersIndicator = allParams;
		this.modifiedParametersIndicator = modifiedParams;
	}

	public boolean isAllParametersIndicatorSet() {
		return allParametersIndicator;
	}

	public boolean isModifiedParametersIndicatorSet() {
		return modifiedParametersIndicator;
	}

	@Override
	public TlvElement buildTlv() throws AmpBuildingException {
		// All parameters is bit 0x80 and modified parameters is bit 0x40. Both true gives 0xC0,
		// only modified gives 0x40, and the six lower bits stay zero.
		byte indicator = 0;
		// The compound |= narrows the int result back to byte, so 0x80 is stored as the byte value
		// -128.
		indicator |= allParametersIndicator ? 0x80 : 0x00;
		indicator |= modifiedParametersIndicator ? 0x40 : 0x00;
		AmpDataBuilder builder = new AmpDataBuilder();
		builder.putByte(indicator);
		return new TlvElement(TlvSubType.CONFIG_PARAM_SET_IND, builder.getBytes());
	}

	@Override
	public String toString() {
		return String.format(
				"ConfigurationParameterSetIndicatorTlv [allParametersIndicator=%s, modifiedParametersIndicator=%s]",
				allParametersIndicator, modifiedParametersIndicator);
	}

}
