/*
 * Holds a STATS_BLOCK element and decodes its value into a list of parameters only when asked. The
 * constructor checks the subtype and keeps the element, and parseTlv does nothing. The caller
 * supplies, at call time, the map from parameter id to type that each entry is decoded with.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParamType;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsBlockTlv implements AmpTlvParsable {
    private static Logger log = LoggerFactory.getLogger(StatsBlockTlv.class.getName());

    /**
     * The raw element is kept so parseAmpStatistics can decode it with whatever id-to-type map the
     * caller passes, possibly several times.
     */
    private final TlvElement tlv;

    public StatsBlockTlv(TlvElement element) throws AmpParsingException {
        element.checkTlvType(TlvSubType.STATS_BLOCK);
        this.tlv = element;
    }

    public void parseTlv(TlvElement element) throws AmpParsingException {
        // No need to parse
    }

    /**
     * Each pass asks the parser for one whole parameter and stops only when no bytes remain, so an
     * empty value returns an empty list. Entries keep their wire order.
     */
    public List<AmpParameter> parseAmpStatistics(Map<Integer, AmpParamType> id2Type) throws AmpParsingException {
        List<AmpParameter> stats = new LinkedList<AmpParameter>();
        AmpDataParser parser = new AmpDataParser(tlv.getValue());
        log.debug("Parsing statistics, id2type map {}", id2Type);
        while (parser.hasRemaining()) {
            stats.add(parser.getAmpParameter(id2Type));
        }
        parser.checkEnd();
        return stats;
    }

    @Override
    public String toString() {
        return String.format("StatsBlockTlv [tlv=%s]", tlv);
    }
}
