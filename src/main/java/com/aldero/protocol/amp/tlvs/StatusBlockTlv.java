/*
 * Decodes a one-byte STATUS_BLOCK value into flags and small counters. The constructor checks the
 * subtype and parses at once; the object has no building path. The raw byte is kept alongside the
 * fields derived from it.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

public class StatusBlockTlv implements AmpTlvParsable {

    private byte status;
    
    private boolean configurationSyncIndication;
    private boolean registrationSyncIndication;
    private boolean fwInstallErrorIndication;
    private byte totalLogIndication;
    private byte severityLogIndication;
    
    public StatusBlockTlv(TlvElement tlv) throws AmpParsingException {
        tlv.checkTlvType(TlvSubType.STATUS_BLOCK);
        parseTlv(tlv);
    }
    
    public byte getStatus() {
        return status;
    }

    public boolean getConfigurationSyncIndication() {
        return configurationSyncIndication;
    }

    public boolean getRegistrationSyncIndication() {
        return registrationSyncIndication;
    }

    public boolean getFwInstallErrorIndication() {
        return fwInstallErrorIndication;
    }

    public byte getTotalLogIndication() {
        return totalLogIndication;
    }

    public byte getSeverityLogIndication() {
        return severityLogIndication;
    }

    public void parseTlv(TlvElement tlv) throws AmpParsingException {
        // Parse data
        AmpDataParser parser = new AmpDataParser(tlv.getValue());
        // The value must be exactly one byte; checkEnd runs before any bit is decoded.
        status = parser.getByte();
        parser.checkEnd();
        // Bits 7, 6 and 5 are single flags. Bits 4 and 3 form one two-bit field, bits 1 and 0
        // another, and bit 2 is not read.
        configurationSyncIndication = (status & 0x80) != 0;
        registrationSyncIndication = (status & 0x40) != 0;
        fwInstallErrorIndication = (status & 0x20) != 0;
        // The mask removes the sign bits that shifting a negative byte brings in. For example,
        // status 0xA9 gives configuration true, registration false, fwInstallError true, total
        // (0xA9 >> 3) & 3 = 1, and severity 0xA9 & 3 = 1.
        totalLogIndication = (byte) ((status >> 3) & 0x03);
        severityLogIndication = (byte) (status & 0x03);
    }

    @Override
    public String toString() {
        return String
                .format("StatusBlockTlv [status=0x%02X, configurationSyncIndication=%s, registrationSyncIndication=%s, fwInstallErrorIndication=%s, totalLogIndication=%s, severityLogIndication=%s]", 
                		status, configurationSyncIndication, registrationSyncIndication, fwInstallErrorIndication, 
                		totalLogIndication, severityLogIndication);
    }
}
