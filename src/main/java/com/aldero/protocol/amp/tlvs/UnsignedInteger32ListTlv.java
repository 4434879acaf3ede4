/*
 * Builds a UINT32_LIST TLV whose value is the given integers, each written with putInt in list
 * order. The list is stored as given, so later changes to it show up in the next buildTlv.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.tlv.AmpTlvBuildable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import java.util.List;

public class UnsignedInteger32ListTlv implements AmpTlvBuildable {
    private final List<Integer> values;

    public UnsignedInteger32ListTlv(List<Integer> values) {
        this.values = values;
    }

    public List<Integer> getValues() {
        return values;
    }

    public TlvElement buildTlv() throws AmpBuildingException {
        AmpDataBuilder builder = new AmpDataBuilder();
        // No count is written before the items, so the receiver can tell how many there are only
        // from the value length; an empty list gives an empty value, and a null element fails on
        // unboxing.
        for (Integer i : values) {
            builder.putInt(i);
        }
        return new TlvElement(TlvSubType.UINT32_LIST, builder.getBytes());
    }

    @Override
    public String toString() {
        return String.format("UnsignedInteger32ListTlv [values=%s]", values);
    }
}
