/*
 * Holds an error code with an optional message in a RESULT_CODE TLV, built for sending or parsed
 * from a received element. The message is present on the wire only after the int code. parseTlv
 * treats any bytes left after the code as the message, and buildTlv writes the message only for a
 * nonzero code.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.AmpTlvBuildable;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

public class ResultCodeTlv implements AmpTlvParsable, AmpTlvBuildable {

    private int errorCode;
    private String errorMsg;

    public ResultCodeTlv(TlvElement element) throws AmpParsingException {
        element.checkTlvType(TlvSubType.RESULT_CODE);
        parseTlv(element);
    }
    
    /** Create a result code TLV with optional error message.
     * @param errorCode error code, zero means no error.
     * @param errorMsg optional error message.
     */
    public ResultCodeTlv(int errorCode, String errorMsg) {
        super();
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Whether a message exists is decided by leftover bytes alone; a value holding just the int
     * leaves errorMsg as it was, which is null for a freshly parsed instance.
     */
    public void parseTlv(TlvElement element) throws AmpParsingException {
        // Parse data
        AmpDataParser parser = new AmpDataParser(element.getValue());
        errorCode = parser.getInt();
        if (parser.hasRemaining()) {
            errorMsg = parser.getString();
        }
        parser.checkEnd();
    }

    public TlvElement buildTlv() throws AmpBuildingException {
        AmpDataBuilder builder = new AmpDataBuilder();
        builder.putInt(errorCode);
        // A message paired with a zero code is dropped. For example, new ResultCodeTlv(0, "ok")
        // encodes only the int, so the receiving side parses errorMsg as null.
        if (errorCode != 0 && errorMsg != null) {
            builder.putString(errorMsg);
        }
        return new TlvElement(TlvSubType.RESULT_CODE, builder.getBytes());
    }

    @Override
    public String toString() {
        // The code is shown in hex, padded to at least two digits, so 10 prints as 0x0A and 4096
        // as 0x1000.
        return String.format("ResultCodeTlv [errorCode=0x%02X, errorMsg=%s]", errorCode, errorMsg);
    }
}
