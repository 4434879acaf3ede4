package com.aldero.protocol.amp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;
import com.aldero.protocol.amp.tlv.TlvType;

import java.util.List;

import org.junit.jupiter.api.Test;

class AmpEngineTest {

    @Test
    void discardsWrongVersionAndPartialBlocks() throws Exception {
        AmpEngine engine = new AmpEngine();
        AmpMsg sync = new AmpMsg(TlvType.SYNC_STATUS_REPORT, List.of(new TlvElement(TlvSubType.STATUS_BLOCK, new byte[] { (byte) 0x80 })),
                new AmpUuid(new byte[] { 0, 0, 0, 0, 0, 1 }), (byte) 7, AmpTestPeer.LOOPBACK, 1);
        byte[] plain = sync.buildPayload();
        byte[] cipher = AmpEncryption.encrypt(plain, 0, plain.length);

        AmpMsg ok = engine.receiveMessage(AmpTestPeer.datagram(AmpEngine.AMP_VERSION, sync, cipher), AmpTestPeer.LOOPBACK, 1);
        assertEquals(TlvType.SYNC_STATUS_REPORT, ok.type);
        assertEquals(sync.uuid, ok.uuid);
        assertArrayEquals(new byte[] { (byte) 0x80 }, ok.tlvs.get(0).getValue());

        assertNull(engine.receiveMessage(AmpTestPeer.datagram((byte) 5, sync, cipher), AmpTestPeer.LOOPBACK, 1));
        assertNull(engine.receiveMessage(AmpTestPeer.datagram(AmpEngine.AMP_VERSION, sync, plain), AmpTestPeer.LOOPBACK, 1));
    }

    @Test
    void duplicateRingOfMoreThan127Entries() {
        AmpLastSessions ring = new AmpLastSessions(200, 30);
        for (int sid = 0; sid < 201; sid++) {
            ring.addToDuplicates(sid);
        }
        assertTrue(ring.findInDuplicates(199) && ring.findInDuplicates(200) && !ring.findInDuplicates(0));
    }
}
