/*
 * Carries a configuration parameter list TLV in either direction. Built from a parameter list, it
 * encodes each parameter through AmpDataBuilder. Built from a TlvElement, it keeps the element and
 * decodes it only when parseAmpParameters is given the id-to-type map. Each constructor sets only
 * one of tlv and params, so each direction needs its matching constructor.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParamType;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.tlv.AmpTlvBuildable;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationParameterListTlv implements AmpTlvParsable, AmpTlvBuildable {

	private static Logger log = LoggerFactory.getLogger(ConfigurationParameterListTlv.class.getName());

	/**
	 * Set only by the TlvElement constructor; parseAmpParameters reads from it.
	 */
	private TlvElement tlv;

	private List<AmpParameter> params;

	public ConfigurationParameterListTlv(List<AmpParameter> params) {
		this.params = params;
	}

	public ConfigurationParameterListTlv(TlvElement tlv) throws AmpParsingException {
		tlv.checkTlvType(TlvSubType.CONFIG_PARAM_LIST);
		this.tlv = tlv;
	}

	@Override
	public TlvElement buildTlv() throws AmpBuildingException {
		AmpDataBuilder builder = new AmpDataBuilder();
		// A parameter the builder rejects is logged and left out, so the result can hold fewer
		// parameters than the list.
		for (AmpParameter param : params) {
			try {
				builder.putAmpParameter(param);
			} catch (AmpBuildingException e) {
				log.debug("Cannot add param ({}), ignoring: {}", param, e.getMessage());
			}
		}
		return new TlvElement(TlvSubType.CONFIG_PARAM_LIST, builder.getBytes());
	}

	@Override
	public void parseTlv(TlvElement tlv) throws AmpParsingException {
		// parsing needs the id-to-type map, see parseAmpParameters
	}

	public List<AmpParameter> parseAmpParameters(Map<Integer, AmpParamType> id2Type) throws AmpParsingException {

		List<AmpParameter> parsed = new LinkedList<>();

		AmpDataParser parser = new AmpDataParser(tlv.getValue());

		log.debug("Parsing parameters, id2type map {}", id2Type);

		// Reads parameters back to back until no bytes remain; an empty value yields an empty
		// list.
		while (parser.hasRemaining()) {
			parsed.add(parser.getAmpParameter(id2Type));
		}

		parser.checkEnd();

		return parsed;
	}

	@Override
	public String toString() {
		return String.format("ConfigurationParameterListTlv [tlv=%s, params=%s]", tlv, params);
	}

}
