package com.aldero.protocol.amp.msgs;

import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgParsable;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.StatsBlockTlv;
import com.aldero.protocol.amp.tlvs.StatusBlockTlv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SyncStatusReportMsg.
 */
public class SyncStatusReportMsg implements AmpMsgParsable {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(SyncStatusReportMsg.class.getName());

    /** The status block TLV. */
    private StatusBlockTlv statusBlockTlv;

    /** The stats block TLV. */
    private StatsBlockTlv statsBlockTlv;

    /**
     * Instantiates a new sync status report message.
     * 
     * @param msg
     *            the message
     * @throws AmpParsingException
     */
    public SyncStatusReportMsg(AmpMsg msg) throws AmpParsingException {
        // Parsing runs in the constructor, so an instance exists only if both required blocks were
        // found.
        parseAmpMsg(msg);
    }

    /**
     * Gets the status block TLV.
     * 
     * @return the status block TLV
     */
    public StatusBlockTlv getStatusBlockTlv() {
        return statusBlockTlv;
    }

    /**
     * Gets the stats block TLV.
     * 
     * @return the stats block TLV
     */
    public StatsBlockTlv getStatsBlockTlv() {
        return statsBlockTlv;
    }

    /**
     * Checks if status block TLV is present.
     * 
     * @return true, if is status block TLV present
     */
    public boolean isStatusBlockTlvPresent() {
        return statusBlockTlv != null;
    }

    /**
     * Checks if stats block TLV is present.
     * 
     * @return true, if is stats block TLV present
     */
    public boolean isStatsBlockTlvPresent() {
        return statsBlockTlv != null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldero.protocol.amp.AmpMsgParsable#parseAmpMsg(com.aldero.protocol.amp.AmpMsg)
     */
    @Override
    public void parseAmpMsg(AmpMsg msg) throws AmpParsingException {
        // Rejects any other message type before any field is touched.
        msg.checkMsgType(TlvType.SYNC_STATUS_REPORT);

        for (TlvElement tlv : msg.tlvs) {
            try {
                // When a block type repeats, the later one replaces the earlier.
                switch (tlv.getType()) {
                case STATUS_BLOCK:
                    statusBlockTlv = new StatusBlockTlv(tlv);
                    break;
                case STATS_BLOCK:
                    statsBlockTlv = new StatsBlockTlv(tlv);
                    break;
                // Alarm and station stats TLVs are accepted silently instead of being logged as
                // unsupported; their content is dropped.
                case ALARM_BLOCK:
                    // known but not parsed
                    break;
                case STATION_STATS:
                    // known but not parsed
                    break;
                default:
                    log.debug("Ignoring {}; not supported in {}", tlv, getClass().getSimpleName());
                }
            } catch (AmpParsingException e) {
                // A malformed block is only logged here; if it was a required one, the checks
                // below turn that into a failure of the whole message.
                log.debug("Problem with parsing TLV", e);
            }
        }

        // Both blocks are required, so after a successful parse both getters return non-null.
        if (!isStatusBlockTlvPresent()) {
            throw new AmpParsingException("StatusBlockTlv is missing in " + getClass().getSimpleName());
        }

        if (!isStatsBlockTlvPresent()) {
            throw new AmpParsingException("StatsBlockTlv is missing in " + getClass().getSimpleName());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("SyncStatusReportMsg [statusBlockTlv=%s, statsBlockTlv=%s]", statusBlockTlv, statsBlockTlv);
    }

}
