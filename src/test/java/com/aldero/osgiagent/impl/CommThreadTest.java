package com.aldero.osgiagent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.capfiles.AirSyncDeviceType;
import com.aldero.capfiles.CapFile;
import com.aldero.osgiagent.impl.devices.DeviceSensorX;
import com.aldero.osgiagent.impl.upgrade.OtaFirmwareFilter;
import com.aldero.osgiagent.impl.upgrade.OtaFirmwareInfo;
import com.aldero.osgiagent.impl.upgrade.OtaFwUpgradeManager;
import com.aldero.osgiagent.impl.upgrade.OtaFwUpgradeProcess;
import com.aldero.osgiagent.impl.upgrade.OtaFwUpgradeProcess.State;
import com.aldero.osgiagent.model.Device;
import com.aldero.osgiagent.model.Parameter;
import com.aldero.osgiagent.notifications.api.NotificationReceiver;
import com.aldero.protocol.amp.AmpApi;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpEncryption;
import com.aldero.protocol.amp.AmpEngine;
import com.aldero.protocol.amp.AmpHeaderData;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpMsgType;
import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.PackageDeliveryBlockInfoTlv;
import com.aldero.protocol.amp.tlvs.PackageDeliveryOperInfoTlv;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;
import com.aldero.utils.ProxMiscUtils;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The device-side rules of CommThread, run over AmpApi with devices played by hand on loopback. */
class CommThreadTest {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * AgentOsgiGlobals is one shared instance, so start() replaces its managers, executor and
     * AmpApi before every test.
     */
    final AgentOsgiGlobals g = AgentOsgiGlobals.getInstance();
    final BlockingQueue<Set<String>> updates = new LinkedBlockingQueue<>();
    CommThread comm;

    /** A device's socket: sends datagrams with the header type given, receives the gateway's. */
    static class Peer extends DatagramSocket {
        Peer() throws Exception {
            // Port 0 takes a free loopback port, so several peers can run side by side.
            super(0, LOOPBACK);
            // A missing reply fails after 3 s instead of blocking the test.
            setSoTimeout(3000);
        }

        void send(TlvType type, AmpMsgType hdr, byte sid, AmpUuid uuid, TlvElement... tlvs) throws Exception {
            AmpDataBuilder b = new AmpDataBuilder();
            // The header goes out in clear with the UUID and session id; only the payload after it
            // is encrypted.
            b.putAmpHeader(new AmpHeaderData(AmpEngine.AMP_VERSION, hdr, sid, false, false, uuid));
            byte[] payload = new AmpMsg(type, List.of(tlvs), uuid, sid, null, 0).buildPayload();
            b.putByteArray(AmpEncryption.encrypt(payload, 0, payload.length));
            byte[] d = b.getBytes();
            // Every datagram goes to the gateway's fixed AMP port, whatever port this socket
            // holds.
            send(new DatagramPacket(d, d.length, LOOPBACK, AmpApi.AMP_PORT));
        }

        AmpMsg receive(TlvType expected) throws Exception {
            byte[] buf = new byte[2048];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            receive(p);
            AmpHeaderData h = new AmpDataParser(Arrays.copyOf(buf, p.getLength())).getAmpHeader();
            // The ciphertext starts after the fixed header plus the UUID header.
            byte[] plain = AmpEncryption.decrypt(Arrays.copyOfRange(buf, AmpEngine.AMP_HDR_LEN + AmpEngine.AMP_UUID_HDR_LEN, p.getLength()));
            AmpMsg m = AmpMsg.parseFromBytes(plain, h.uuid, h.sessionId, p.getAddress(), p.getPort());
            // A message of any other type fails here. This is how the tests check that the gateway
            // sent nothing in between.
            assertEquals(expected, m.type);
            return m;
        }
    }

    @BeforeEach
    void start() throws Exception {
        g.devManager = DeviceManager.createNew();
        g.otaUpgrManager = OtaFwUpgradeManager.createNew(5);
        g.executor = Executors.newSingleThreadExecutor();
        g.running = true;
        g.amp = new AmpApi(50, new HashMap<String, String>());
        g.amp.start();
        DevicesService service = new DevicesService();
        service.setNotificationReceiver(new NotificationReceiver() {
            public void deviceRegistered(Device device) {
            }

            public void deviceUnregistered(String deviceId) {
            }

            // Each notification adds one set of "id=value" strings, so the queue keeps
            // notifications in order and a test can count them.
            public void parametersUpdated(String deviceId, Collection<Parameter> params) {
                updates.add(params.stream().map(p -> p.getId() + "=" + p.getValue()).collect(Collectors.toSet()));
            }
        });
        comm = new CommThread(service);
        comm.start();
    }

    @AfterEach
    void stop() {
        comm.stop();
        g.amp.stop();
        g.executor.shutdownNow();
        g.running = false;
    }

    static AmpUuid uuid(int last) throws Exception {
        // Six bytes, all zero except the last, so the tests tell UUIDs apart by that byte.
        return new AmpUuid(new byte[] { 0, 0, 0, 0, 0, (byte) last });
    }

    /** The announcement a sync with this header UUID starts; returns the UUID the gateway gives. */
    static AmpUuid announce(Peer dev, String did, AmpUuid hdrUuid) throws Exception {
        // A sync status report from the device starts the exchange; the gateway answers by asking
        // for the announcement.
        dev.send(TlvType.SYNC_STATUS_REPORT, AmpMsgType.NON, (byte) 0, hdrUuid, new TlvElement(TlvSubType.STATUS_BLOCK, new byte[1]),
                new TlvElement(TlvSubType.STATS_BLOCK, new byte[0]));
        AmpMsg req = dev.receive(TlvType.PERFORM_DEV_ANNOUN_REQ);
        // Announcement body: the did twice, the model id as an int, then a short.
        AmpDataBuilder da = new AmpDataBuilder();
        da.putString(did);
        da.putString(did);
        da.putInt(AirSyncDeviceType.SAM_R21_XPRO_GENERIC_SENSOR.getDeviceModelId());
        da.putShort((short) 5);
        // Each answer reuses the request's session id so the gateway can pair the two.
        dev.send(TlvType.PERFORM_DEV_ANNOUN_RESP, AmpMsgType.ACK, req.sessionId, hdrUuid, new TlvElement(TlvSubType.DEVICE_ANNOUNCEMENT, da.getBytes()));
        AmpMsg fin = dev.receive(TlvType.FINISH_DEV_ANNOUN_REQ);
        AmpDataParser ua = new AmpDataParser(fin.tlvs.get(0).getValue());
        // The finish request echoes the did, followed by the given UUID as a hex string.
        assertEquals(did, ua.getString());
        dev.send(TlvType.FINISH_DEV_ANNOUN_RESP, AmpMsgType.ACK, fin.sessionId, hdrUuid);
        return new AmpUuid(ProxMiscUtils.hexStringToByteArray(ua.getString()));
    }

    @Test
    void announcedDeviceKeepsItsOwnUuidOrGetsTheNextOne() throws Exception {
        try (Peer a = new Peer(); Peer b = new Peer(); Peer c = new Peer()) {
            assertEquals(uuid(1), announce(a, "a", uuid(0)));
            // A header UUID other than uuid(0) is kept and uses no counter value, so c gets 2
            // next.
            assertEquals(uuid(0x42), announce(b, "b", uuid(0x42)));
            assertEquals(uuid(2), announce(c, "c", uuid(0)));
            assertEquals(uuid(1), announce(a, "a", uuid(0)), "a known device keeps its UUID");
            // a device's own UUID that the counter reaches later is skipped
            assertEquals(uuid(3), announce(b, "d", uuid(3)));
            assertEquals(uuid(4), announce(c, "e", uuid(0)));
        }
    }

    @Test
    void onlyNewOrChangedValuesAreNotifiedWhenAsked() throws Exception {
        // The device is built by hand and updated directly, so no announcement is needed.
        DeviceSensorX dev = new DeviceSensorX("a", "a", uuid(1), CapFile.SAM_R21_XPRO_GENERIC_SENSOR_V5, LOOPBACK, 1);
        // With true, only new or changed values are notified; with false, every value given is
        // notified.
        comm.updateDeviceParameters(dev, List.of(AmpParameter.makeUint8(1004, (byte) 0), AmpParameter.makeString(1031, "1.0")), true);
        comm.updateDeviceParameters(dev, List.of(AmpParameter.makeUint8(1004, (byte) 1), AmpParameter.makeString(1031, "1.0")), true);
        comm.updateDeviceParameters(dev, List.of(AmpParameter.makeUint8(1004, (byte) 1)), true);
        comm.updateDeviceParameters(dev, List.of(AmpParameter.makeUint8(1004, (byte) 1), AmpParameter.makeString(1031, "1.0")), false);
        // The first call notifies both values. The second notifies only 1004, since 1031 is
        // unchanged.
        assertEquals(Set.of("1004=0", "1031=1.0"), updates.poll(2, TimeUnit.SECONDS));
        assertEquals(Set.of("1004=1"), updates.poll(2, TimeUnit.SECONDS));
        // This set comes from the fourth call, which shows the third call sent nothing.
        assertEquals(Set.of("1004=1", "1031=1.0"), updates.poll(2, TimeUnit.SECONDS), "nothing changed: no notification");
        // The cache keeps the latest value by AMP id, as a Byte.
        assertEquals((byte) 1, dev.getParams().get(1004));
    }

    static State await(OtaFwUpgradeProcess p, State s) throws InterruptedException {
        // Polls up to 50 times at 50 ms, 2.5 s in all. It returns the state actually reached, so a
        // failed assertion shows it.
        for (int i = 0; i < 50 && p.getState() != s; i++) {
            Thread.sleep(50);
        }
        return p.getState();
    }

    static void answerAbort(Peer dev, AmpUuid uuid) throws Exception {
        // The abort must be read and answered. Otherwise the loop's next receive would get it in
        // place of the next notification.
        AmpMsg abort = dev.receive(TlvType.PACKAGE_DELIVERY_ABORT_REQ);
        dev.send(TlvType.PACKAGE_DELIVERY_ABORT_RESP, AmpMsgType.ACK, abort.sessionId, uuid, abort.tlvs.get(0), new ResultCodeTlv(0, null).buildTlv());
    }

    @Test
    void anOtaNotificationThatCannotBeSentStillCountsTowardsItsEnd() throws Exception {
        // An empty file is enough, since no block is ever sent.
        File file = File.createTempFile("ota-fw", ".bin");
        OtaFirmwareInfo fw = new OtaFirmwareInfo(1, new OtaFirmwareFilter(AirSyncDeviceType.SAM_R21_XPRO_GENERIC_SENSOR), "2.0", file, "");
        DeviceSensorX d = new DeviceSensorX("o", "o", uuid(7), CapFile.SAM_R21_XPRO_GENERIC_SENSOR_V5, LOOPBACK, 9);
        g.amp.stop(); // every send fails
        g.otaUpgrManager.startNewUpgrade(d, LOOPBACK, 9, fw);
        OtaFwUpgradeProcess p = d.fwUpgrProcess;
        // startNewUpgrade already sent the first notification, so five more make six failed sends.
        for (int i = 0; i < 5; i++) {
            p.sendPackageDeliveryNotification();
        }
        assertTrue(p.isDead(), "six failed sends, as six unanswered ones");
    }

    /** Codes below 100 answer the delivery notification; the others, less 100, the first block. */
    @Test
    void otaStateFollowsEachResultCode() throws Exception {
        File file = File.createTempFile("ota-fw", ".bin");
        // 450 bytes are enough for the block 2 that follows code 123.
        Files.write(file.toPath(), new byte[450]);
        OtaFirmwareInfo fw = new OtaFirmwareInfo(1, new OtaFirmwareFilter(AirSyncDeviceType.SAM_R21_XPRO_GENERIC_SENSOR), "2.0", file, "");
        // 21 and 22 cancel with an abort, 31 and 99 cancel without one. The block codes: 23 goes
        // on, 24 finishes, 25 cancels with an abort, 99 cancels.
        Map<Integer, State> states = Map.of(21, State.CANCELED, 22, State.CANCELED, 31, State.CANCELED, 99, State.CANCELED,
                123, State.IN_PROGRESS, 124, State.DONE, 125, State.CANCELED, 199, State.CANCELED);
        try (Peer dev = new Peer()) {
            DeviceSensorX d = new DeviceSensorX("o", "o", uuid(7), CapFile.SAM_R21_XPRO_GENERIC_SENSOR_V5, LOOPBACK, dev.getLocalPort());
            for (int code : List.of(21, 22, 31, 99, 123, 124, 125, 199)) {
                // A new manager for each code, so every code starts a fresh upgrade process.
                g.otaUpgrManager = OtaFwUpgradeManager.createNew(5);
                g.otaUpgrManager.startNewUpgrade(d, LOOPBACK, dev.getLocalPort(), fw);
                OtaFwUpgradeProcess p = d.fwUpgrProcess;
                AmpMsg req = dev.receive(TlvType.PACKAGE_DELIVERY_NOTIF_REQ);
                dev.send(TlvType.PACKAGE_DELIVERY_NOTIF_RESP, AmpMsgType.ACK, req.sessionId, d.getAmpUuid(),
                        new PackageDeliveryOperInfoTlv(p.assignmentId).buildTlv(), new ResultCodeTlv(code < 100 ? code : 20, null).buildTlv());
                if (code < 100) {
                    assertEquals(states.get(code), await(p, states.get(code)), "code " + code);
                    // Only 21 and 22 bring an abort. If 31 or 99 sent one, the next iteration's
                    // receive would fail on its type.
                    if (code < 30) {
                        answerAbort(dev, d.getAmpUuid());
                    }
                    continue;
                }
                AmpMsg block = dev.receive(TlvType.PACKAGE_BLOCK_NOTIF_REQ);
                // The state stays INITIALIZED until the first block is acknowledged.
                assertEquals(State.INITIALIZED, p.getState());
                // answered with an ACK header, as the CON it answers needs
                dev.send(TlvType.PACKAGE_BLOCK_ACK_RESP, AmpMsgType.ACK, block.sessionId, d.getAmpUuid(),
                        new PackageDeliveryBlockInfoTlv(p.assignmentId, (short) 1).buildTlv(), new ResultCodeTlv(code - 100, null).buildTlv());
                assertEquals(states.get(code), await(p, states.get(code)), "code " + code);
                if (code == 123) {
                    // After block code 23 the gateway sends the next block, number 2.
                    assertEquals(2, new PackageDeliveryBlockInfoTlv(dev.receive(TlvType.PACKAGE_BLOCK_NOTIF_REQ).tlvs.get(0)).getBlockSeqNo());
                } else if (code == 125) {
                    answerAbort(dev, d.getAmpUuid());
                }
            }
        }
    }
}
