package com.aldero.protocol.amp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.msgs.RegistrationRequestMsg;
import com.aldero.protocol.amp.msgs.RegistrationResponseMsg;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;

import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.jupiter.api.Test;

class AmpEngineTest {

    /** A datagram as AmpEngine.sendMessage builds it, with the version and payload given. */
    static byte[] datagram(byte version, AmpMsg msg, byte[] payload) {
        AmpDataBuilder b = new AmpDataBuilder();
        b.putAmpHeader(new AmpHeaderData(version, msg.type.getAmpMsgType(), msg.sessionId, false, false, msg.uuid));
        b.putByteArray(payload);
        return b.getBytes();
    }

    @Test
    void discardsWrongVersionAndPartialBlocks() throws Exception {
        AmpEngine engine = new AmpEngine();
        AmpMsg sync = new AmpMsg(TlvType.SYNC_STATUS_REPORT, List.of(new TlvElement(TlvSubType.STATUS_BLOCK, new byte[] { (byte) 0x80 })),
                new AmpUuid(new byte[] { 0, 0, 0, 0, 0, 1 }), (byte) 7, AmpTestPeer.LOOPBACK, 1);
        byte[] plain = sync.buildPayload();
        byte[] cipher = AmpEncryption.encrypt(plain, 0, plain.length);

        AmpMsg ok = engine.receiveMessage(datagram(AmpEngine.AMP_VERSION, sync, cipher), AmpTestPeer.LOOPBACK, 1);
        assertEquals(TlvType.SYNC_STATUS_REPORT, ok.type);
        assertEquals(sync.uuid, ok.uuid);
        assertArrayEquals(new byte[] { (byte) 0x80 }, ok.tlvs.get(0).getValue());

        assertNull(engine.receiveMessage(datagram((byte) 5, sync, cipher), AmpTestPeer.LOOPBACK, 1));
        assertNull(engine.receiveMessage(datagram(AmpEngine.AMP_VERSION, sync, plain), AmpTestPeer.LOOPBACK, 1));
    }

    @Test
    void conIsResentUntilItsAck() throws Exception {
        try (AmpTestPeer gw = new AmpTestPeer(0); AmpTestPeer dev = new AmpTestPeer(1)) {
            gw.engine.sendMessage(new RegistrationRequestMsg().buildAmpMsg(dev.uuid, (byte) 9, AmpTestPeer.LOOPBACK, dev.port()));
            byte[] first = dev.receiveRaw();
            for (int i = 0; i < 10; i++) { // 5 s of 500-ms ticks
                gw.engine.handleTimers();
            }
            assertArrayEquals(first, dev.receiveRaw());
            AmpMsg req = dev.engine.receiveMessage(first, dev.lastAddr, dev.lastPort);
            assertEquals(TlvType.REGISTRATION_REQ, req.type);

            AmpMsg ack = new AmpMsg(TlvType.REGISTRATION_RESP, List.of(new ResultCodeTlv(7, "busy").buildTlv()), dev.uuid, req.sessionId,
                    dev.lastAddr, dev.lastPort);
            dev.engine.sendMessage(ack);
            assertEquals("busy", new RegistrationResponseMsg(gw.receive()).getResultCodeTlv().getErrorMsg());

            for (int i = 0; i < 200; i++) {
                gw.engine.handleTimers();
            }
            dev.socket.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, dev::receiveRaw);
            dev.engine.sendMessage(ack); // no CON left for a second ACK
            assertNull(gw.receive());
        }
    }
}
