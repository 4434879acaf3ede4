package com.aldero.protocol.amp;

import com.aldero.protocol.amp.model.AmpUuid;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A small AMP endpoint for tests: its own loopback socket and AmpEngine, no threads. Receives
 * wait at most 2 s.
 */
class AmpTestPeer implements AutoCloseable {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    final DatagramSocket socket;
    final AmpEngine engine = new AmpEngine();
    final AmpUuid uuid;
    InetAddress lastAddr;
    int lastPort;

    AmpTestPeer() throws Exception {
        socket = new DatagramSocket(0, LOOPBACK);
        socket.setSoTimeout(2000);
        engine.init(socket);
        uuid = new AmpUuid(new byte[] { 0, 0, 0, 0, 0, 1 });
    }

    /** A datagram as AmpEngine.sendMessage builds it, with the version and payload given. */
    static byte[] datagram(byte version, AmpMsg msg, byte[] payload) {
        AmpDataBuilder b = new AmpDataBuilder();
        b.putAmpHeader(new AmpHeaderData(version, msg.type.getAmpMsgType(), msg.sessionId, false, false, msg.uuid));
        b.putByteArray(payload);
        return b.getBytes();
    }

    int port() {
        return socket.getLocalPort();
    }

    byte[] receiveRaw() throws IOException {
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        lastAddr = p.getAddress();
        lastPort = p.getPort();
        return Arrays.copyOf(buf, p.getLength());
    }

    void sendRaw(byte[] data, int port) throws IOException {
        socket.send(new DatagramPacket(data, data.length, LOOPBACK, port));
    }

    @Override
    public void close() {
        socket.close();
    }
}
