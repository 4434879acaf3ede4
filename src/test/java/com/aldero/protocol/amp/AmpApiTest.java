package com.aldero.protocol.amp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.msgs.ConfigurationChangeRequestMsg;
import com.aldero.protocol.amp.msgs.ConfigurationChangeResponseMsg;
import com.aldero.protocol.amp.msgs.RegistrationRequestMsg;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.ConfigurationParameterListTlv;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AmpApiTest {

    AmpApi amp;
    AmpTestPeer dev;

    @BeforeEach
    void start() throws Exception {
        amp = new AmpApi(50, new HashMap<String, String>());
        amp.start();
        dev = new AmpTestPeer();
    }

    @AfterEach
    void stop() {
        dev.close();
        amp.stop();
    }

    /**
     * These messages carry the device's UUID and go to the gateway's AMP port.
     */
    AmpMsg toGateway(TlvType type, byte sid, TlvElement... tlvs) {
        return new AmpMsg(type, List.of(tlvs), dev.uuid, sid, AmpTestPeer.LOOPBACK, AmpApi.AMP_PORT);
    }

    @Test
    void requestResentUntilTheDeviceAnswers() throws Exception {
        // One parameter per AMP type, with values that fill their widths: -56 as U8 is 200, 300
        // needs 16 bits, 70000 needs more than 16, and 1L << 40 more than 32. The string has a
        // non-ASCII character.
        List<AmpParameter> params = List.of(AmpParameter.makeUint8(101, (byte) -56), AmpParameter.makeUint16(102, (short) 300),
                AmpParameter.makeUint32(103, 70000), AmpParameter.makeUint64(104, 1L << 40), AmpParameter.makeFloat(105, 21.5f),
                AmpParameter.makeDouble(106, -0.25), AmpParameter.makeBoolean(107, true), AmpParameter.makeString(1061, "Küche"));
        AmpMsg req = new ConfigurationChangeRequestMsg(params).buildAmpMsg(dev.uuid, (byte) 5, AmpTestPeer.LOOPBACK, dev.port());
        // sendAndWaitResponse blocks until the answer arrives, so it runs off the test thread.
        CompletableFuture<AmpMsg> rsp = CompletableFuture.supplyAsync(() -> {
            try {
                return amp.sendAndWaitResponse(req, 8000);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });

        byte[] first = dev.receiveRaw(); // lost; AmpApi's timer resends after 5 s
        // The resend comes 5 s after the first send; 7 s leaves a margin.
        dev.socket.setSoTimeout(7000);
        // The resend is the first datagram byte for byte.
        assertArrayEquals(first, dev.receiveRaw());
        AmpMsg got = dev.engine.receiveMessage(first, dev.lastAddr, dev.lastPort);
        // The parameter list TLV is parsed with each id's type supplied from outside.
        Map<Integer, AmpParamType> id2Type = params.stream().collect(Collectors.toMap(AmpParameter::getId, AmpParameter::getType));
        List<AmpParameter> back = new ConfigurationParameterListTlv(got.tlvs.get(0)).parseAmpParameters(id2Type);
        // Every value, of every type, survives the round trip unchanged.
        assertEquals(params.stream().map(AmpParameter::getValue).toList(), back.stream().map(AmpParameter::getValue).toList());

        AmpMsg ack = toGateway(TlvType.CONFIG_CHANGE_RESP, got.sessionId, new ResultCodeTlv(0, null).buildTlv());
        dev.engine.sendMessage(ack);
        dev.engine.sendMessage(ack); // its CON is gone, so this one is dropped
        // The first ACK completes the wait, with result code 0.
        assertEquals(0, new ConfigurationChangeResponseMsg(rsp.get(2, TimeUnit.SECONDS)).getResultCodeTlv().getErrorCode());
        // The dropped duplicate never reaches the receive queue.
        assertNull(amp.getRcvQueue().poll(300, TimeUnit.MILLISECONDS));
        // The received byte count includes the dropped duplicate, so it matches everything the
        // device sent.
        assertEquals(dev.engine.txBytesCnt, amp.getRxBytesCnt());

        AmpMsg unanswered = new RegistrationRequestMsg().buildAmpMsg(dev.uuid, (byte) 6, AmpTestPeer.LOOPBACK, dev.port());
        // An unanswered request throws TimeoutException once its 300 ms run out.
        assertThrows(TimeoutException.class, () -> amp.sendAndWaitResponse(unanswered, 300));
    }

    @Test
    void deviceMessagesReachTheQueueOnce() throws Exception {
        AmpMsg sync = toGateway(TlvType.SYNC_STATUS_REPORT, (byte) 1, new TlvElement(TlvSubType.STATUS_BLOCK, new byte[] { 0x40 }));
        // whole blocks that decrypt to garbage: the engine throws and the receive loop goes on
        dev.sendRaw(AmpTestPeer.datagram(AmpEngine.AMP_VERSION, sync, new byte[16]), AmpApi.AMP_PORT);
        AmpMsg con = toGateway(TlvType.CONFIG_REQ, (byte) 2);
        dev.engine.sendMessage(con);
        dev.engine.sendMessage(con); // a resend with the same session id
        dev.engine.sendMessage(sync);

        // The CON and its resend give one queue entry; the garbled datagram gives none.
        AmpMsg first = amp.getRcvQueue().poll(2, TimeUnit.SECONDS);
        assertEquals(TlvType.CONFIG_REQ, first.type);
        AmpMsg second = amp.getRcvQueue().poll(2, TimeUnit.SECONDS);
        assertEquals(TlvType.SYNC_STATUS_REPORT, second.type);
        // A queued message keeps the sender's UUID and source port, which a reply needs.
        assertEquals(dev.uuid, second.uuid);
        assertEquals(dev.port(), second.port);
        assertNull(amp.getRcvQueue().poll(300, TimeUnit.MILLISECONDS));
    }
}
