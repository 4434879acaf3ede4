/*
 * Stand-in for a sensor device that the gateway manages over AMP (no device can be had here): an
 * AMP peer on loopback built from the agent's own protocol classes. It sends sync reports (NON),
 * answers each request of the gateway with an ACK carrying the request's session id,
 * holds the parameter values of its capability file and applies configuration changes, and takes
 * firmware blocks, the last one acknowledged with code 24. It lives in the package of AmpEngine,
 * whose init is package-private.
 */
package com.aldero.protocol.amp;

import com.aldero.capfiles.CapFile;
import com.aldero.capfiles.CapFileNotFoundException;
import com.aldero.capfiles.CapFileParameterDefinition;
import com.aldero.osgiagent.model.DefinedParameter;
import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;
import com.aldero.protocol.amp.tlv.TlvType;
import com.aldero.protocol.amp.tlvs.ConfigurationParameterListTlv;
import com.aldero.protocol.amp.tlvs.PackageDeliveryBlockInfoTlv;
import com.aldero.protocol.amp.tlvs.PackageDeliveryOperInfoTlv;
import com.aldero.protocol.amp.tlvs.ResultCodeTlv;
import com.aldero.utils.ProxMiscUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeviceStandIn {

	private final String deviceId;
	private final CapFile capFile;
	private final InetAddress gwAddr;
	private final int gwPort;
	private final long syncMs;
	private final String runningFw;
	private final DatagramSocket socket;
	private final AmpEngine engine = new AmpEngine();
	private final AmpLastSessions lastSessions = new AmpLastSessions(AmpEngine.AMP_LAST_RECV_MSG_LIST_SIZE,
			AmpEngine.AMP_LAST_RECV_MSG_LIST_AGING_TIME);
	private final Map<Integer, Object> values = new TreeMap<>();
	private final List<AmpMsg> received = new ArrayList<>();
	private final Thread receiver = new Thread(this::receiveLoop, "device stand-in");
	private ScheduledExecutorService syncs;
	private AmpUuid uuid;
	private boolean reporting = true;
	private boolean configChanged;
	private String standbyFw = "";
	private int assignmentId = -1;
	private int fwSize;
	private ByteArrayOutputStream fw = new ByteArrayOutputStream();

	/**
	 * @param port own UDP port, 0 for any; @param runningFw the firmware version it reports
	 */
	public DeviceStandIn(String deviceId, int modelId, int swVersion, int port, long syncMs, InetAddress gwAddr, int gwPort,
			String runningFw) throws CapFileNotFoundException, IOException, AmpException {
		this.deviceId = deviceId;
		this.capFile = CapFile.getCapFile(modelId, swVersion);
		this.syncMs = syncMs;
		this.gwAddr = gwAddr;
		this.gwPort = gwPort;
		this.runningFw = runningFw;
		this.uuid = new AmpUuid(new byte[AmpEngine.AMP_UUID_HDR_LEN]);
		for (CapFileParameterDefinition p : capFile.getParameters()) {
			String v = p.getGeId() == DefinedParameter.DEVICE_ID.definition.id ? deviceId
					: p.getGeId() == DefinedParameter.REPORTING_INTERVAL.definition.id ? Long.toString(Math.max(1, syncMs / 1000))
					: p.getAmpType() == AmpParamType.STR ? "1.0" : "0";
			values.put(p.getAsId(), parse(p.getAmpType(), v));
		}
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		engine.init(socket);
	}

	public void start() {
		receiver.start();
		syncs = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "device stand-in sync"));
		syncs.scheduleAtFixedRate(this::sendSync, 0, syncMs, TimeUnit.MILLISECONDS);
	}

	public void stop() throws InterruptedException {
		syncs.shutdownNow();
		socket.close();
		receiver.join(2000);
	}

	public int port() {
		return socket.getLocalPort();
	}

	public synchronized AmpUuid uuid() {
		return uuid;
	}

	/** The values it holds, by AMP id. */
	public synchronized Map<Integer, Object> values() {
		return new TreeMap<>(values);
	}

	/** Changes a value as the device itself would; a configuration value is flagged in the next sync. */
	public synchronized void setValue(int ampId, Object value) {
		values.put(ampId, value);
		configChanged |= !isStatistic(ampId);
	}

	/** Stops or resumes the sync reports. */
	public synchronized void setReporting(boolean on) {
		reporting = on;
	}

	/** The firmware image received so far. */
	public synchronized byte[] firmware() {
		return fw.toByteArray();
	}

	/** Waits for the first received request of the type not returned before; null after the timeout. */
	public synchronized AmpMsg await(TlvType type, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (AmpMsg m : received) {
				if (m.type == type) {
					received.remove(m);
					return m;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	private boolean isStatistic(int ampId) {
		return capFile.getParameters().stream().anyMatch(p -> p.getAsId() == ampId && p.isStatistic());
	}

	static Object parse(AmpParamType type, String s) {
		switch (type) {
		case U8: case I8: return Byte.valueOf(s);
		case U16: case I16: return Short.valueOf(s);
		case U32: case I32: return Integer.valueOf(s);
		case U64: case I64: return Long.valueOf(s);
		case FLOAT: return Float.valueOf(s);
		case DOUBLE: return Double.valueOf(s);
		case BOOL: return Boolean.valueOf(s);
		default: return s;
		}
	}

	private List<AmpParameter> params(boolean statistics) {
		List<AmpParameter> list = new ArrayList<>();
		for (CapFileParameterDefinition p : capFile.getParameters()) {
			if (p.isStatistic() == statistics) {
				list.add(new AmpParameter(p.getAsId(), p.getAmpType(), values.get(p.getAsId())));
			}
		}
		return list;
	}

	private synchronized void sendSync() {
		if (!reporting) {
			return;
		}
		try {
			AmpDataBuilder stats = new AmpDataBuilder();
			for (AmpParameter p : params(true)) {
				stats.putAmpParameter(p);
			}
			byte status = (byte) (configChanged ? 0x80 : 0); // configuration changed
			send(new AmpMsg(TlvType.SYNC_STATUS_REPORT, List.of(new TlvElement(TlvSubType.STATUS_BLOCK, new byte[] { status }),
					new TlvElement(TlvSubType.STATS_BLOCK, stats.getBytes())), uuid, (byte) 0, gwAddr, gwPort));
		} catch (IOException | AmpException e) {
			System.out.println(deviceId + ": cannot send sync: " + e);
		}
	}

	private void send(AmpMsg msg) throws IOException {
		if (msg.type != TlvType.SYNC_STATUS_REPORT || msg.tlvs.get(0).getValue()[0] != 0) {
			System.out.println(deviceId + " -> " + msg.type + " sid " + msg.sessionId + " uuid " + msg.uuid);
		}
		if (msg.type == TlvType.PACKAGE_BLOCK_ACK_RESP) {
			// declared NON, yet it answers a CON: it goes out with an ACK header
			AmpDataBuilder b = new AmpDataBuilder();
			b.putAmpHeader(new AmpHeaderData(AmpEngine.AMP_VERSION, AmpMsgType.ACK, msg.sessionId, false, false, msg.uuid));
			byte[] payload = msg.buildPayload();
			b.putByteArray(AmpEncryption.encrypt(payload, 0, payload.length));
			byte[] data = b.getBytes();
			socket.send(new DatagramPacket(data, data.length, msg.addr, msg.port));
			return;
		}
		synchronized (engine) {
			engine.sendMessage(msg);
		}
	}

	private void receiveLoop() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				AmpMsg msg;
				synchronized (engine) {
					msg = engine.receiveMessage(Arrays.copyOf(buf, p.getLength()), p.getAddress(), p.getPort());
				}
				if (msg == null || msg.type.getAmpMsgType() != AmpMsgType.CON || lastSessions.findInDuplicates(msg.sessionId)) {
					continue;
				}
				lastSessions.addToDuplicates(msg.sessionId);
				lastSessions.performAgingOfSessions();
				System.out.println(deviceId + " <- " + msg.type + " sid " + msg.sessionId);
				TlvElement[] answer = answer(msg);
				synchronized (this) {
					received.add(msg);
					notifyAll();
				}
				if (answer != null) {
					send(new AmpMsg(TlvType.getEnumByValue(msg.type.getValue() + (msg.type == TlvType.PACKAGE_BLOCK_NOTIF_REQ ? 1 : 0x40)),
							List.of(answer), uuid(), msg.sessionId, msg.addr, msg.port));
				}
			} catch (IOException | AmpException | RuntimeException e) {
				if (!socket.isClosed()) {
					System.out.println(deviceId + ": " + e);
				}
			}
		}
	}

	private static TlvElement tlv(List<TlvElement> tlvs, TlvSubType type) throws AmpParsingException {
		return tlvs.stream().filter(t -> t.getType() == type).findFirst()
				.orElseThrow(() -> new AmpParsingException(type + " missing"));
	}

	/** The TLVs of the answer to a request, or null for none. */
	private synchronized TlvElement[] answer(AmpMsg req) throws AmpException {
		AmpDataBuilder b = new AmpDataBuilder();
		switch (req.type) {
		case PERFORM_DEV_ANNOUN_REQ:
			b.putString(deviceId);
			b.putString(deviceId);
			b.putInt(capFile.getDeviceModelId());
			b.putShort((short) capFile.getInterfaceVersion());
			return new TlvElement[] { new TlvElement(TlvSubType.DEVICE_ANNOUNCEMENT, b.getBytes()) };
		case FINISH_DEV_ANNOUN_REQ: {
			AmpDataParser p = new AmpDataParser(tlv(req.tlvs, TlvSubType.UUID_ANNOUNCEMENT).getValue());
			if (p.getString().equals(deviceId)) {
				uuid = new AmpUuid(ProxMiscUtils.hexStringToByteArray(p.getString()));
			}
			return new TlvElement[0];
		}
		case REGISTRATION_REQ: {
			b.putByteArray(uuid.getBytes());
			b.putInt(capFile.getDeviceModelId());
			b.putShort((short) capFile.getInterfaceVersion());
			b.putString("SN-" + deviceId);
			AmpDataBuilder fwi = new AmpDataBuilder();
			fwi.putByte((byte) 0);
			fwi.putString(runningFw);
			fwi.putString(standbyFw);
			fwi.putString(runningFw);
			return new TlvElement[] { new TlvElement(TlvSubType.DEVICE_INFO, b.getBytes()), new TlvElement(TlvSubType.FW_INVENTORY_LIST, fwi.getBytes()) };
		}
		case CONFIG_REQ:
			configChanged = false;
			return new TlvElement[] { new ConfigurationParameterListTlv(params(false)).buildTlv() };
		case CONFIG_CHANGE_REQ: {
			ResultCodeTlv rc = new ResultCodeTlv(0, null);
			try {
				for (AmpParameter p : new ConfigurationParameterListTlv(tlv(req.tlvs, TlvSubType.CONFIG_PARAM_LIST))
						.parseAmpParameters(capFile.getIdToAmpType())) {
					values.put(p.getId(), p.getValue());
					configChanged = true;
					System.out.println(deviceId + ": set " + p.getId() + " = " + p.getValue());
				}
			} catch (AmpParsingException e) {
				rc = new ResultCodeTlv(1, e.getMessage());
			}
			return new TlvElement[] { rc.buildTlv() };
		}
		case PACKAGE_DELIVERY_NOTIF_REQ: {
			PackageDeliveryOperInfoTlv oi = new PackageDeliveryOperInfoTlv(tlv(req.tlvs, TlvSubType.PACKAGE_DELIVERY_OPER_INFO));
			AmpDataParser p = new AmpDataParser(tlv(req.tlvs, TlvSubType.PACKAGE_INFO).getValue());
			p.getByte();
			fwSize = p.getInt();
			standbyFw = p.getString();
			assignmentId = oi.getAssignmentId();
			fw = new ByteArrayOutputStream();
			System.out.println(deviceId + ": firmware " + standbyFw + ", " + fwSize + " bytes");
			return new TlvElement[] { oi.buildTlv(), new ResultCodeTlv(20, null).buildTlv() };
		}
		case PACKAGE_BLOCK_NOTIF_REQ: {
			PackageDeliveryBlockInfoTlv bi = new PackageDeliveryBlockInfoTlv(tlv(req.tlvs, TlvSubType.PACKAGE_DELIVERY_BLOCK_INFO));
			int code = 25;
			if (bi.getAssignmentId() == assignmentId && fw.size() < fwSize) {
				fw.writeBytes(tlv(req.tlvs, TlvSubType.PACKAGE_BLOCK).getValue());
				code = fw.size() >= fwSize ? 24 : 23;
				System.out.println(deviceId + ": firmware block " + bi.getBlockSeqNo() + ", " + fw.size() + "/" + fwSize + " bytes");
			}
			return new TlvElement[] { bi.buildTlv(), new ResultCodeTlv(code, code == 25 ? "Assignment ID or block mismatch" : null).buildTlv() };
		}
		case PACKAGE_DELIVERY_ABORT_REQ:
			assignmentId = -1;
			return new TlvElement[] { tlv(req.tlvs, TlvSubType.PACKAGE_DELIVERY_OPER_INFO), new ResultCodeTlv(0, null).buildTlv() };
		default:
			return null;
		}
	}

	/**
	 * Arguments: device id, model id (hex), software version (of a capability file), then optionally
	 * its UDP port (0: any), sync interval in seconds (default 5), the gateway's address (default
	 * 127.0.0.1:50100) and its running firmware version (default 1.0). Typed lines: {@code set <AMP
	 * id> <value>}, {@code pause}, {@code resume}, {@code values}.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: DeviceStandIn <device id> <model id hex> <sw version> [port] [sync s] [gateway host:port] [running fw]");
			System.exit(2);
		}
		String[] gw = (args.length > 5 ? args[5] : "127.0.0.1:" + AmpApi.AMP_PORT).split(":");
		DeviceStandIn dev = new DeviceStandIn(args[0], Integer.parseInt(args[1].replaceFirst("^0x", ""), 16), Integer.parseInt(args[2]),
				args.length > 3 ? Integer.parseInt(args[3]) : 0, 1000L * (args.length > 4 ? Integer.parseInt(args[4]) : 5),
				InetAddress.getByName(gw[0]), Integer.parseInt(gw[1]), args.length > 6 ? args[6] : "1.0");
		System.out.println(args[0] + ": " + dev.capFile + " on 127.0.0.1:" + dev.port() + ", values " + dev.values());
		dev.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 3);
			try {
				if (w[0].equals("set") && w.length == 3) {
					int id = Integer.parseInt(w[1]);
					dev.setValue(id, parse(dev.capFile.getIdToAmpType().get(id), w[2]));
				} else if (w[0].equals("pause") || w[0].equals("resume")) {
					dev.setReporting(w[0].equals("resume"));
				}
				System.out.println(args[0] + ": values " + dev.values());
			} catch (RuntimeException e) {
				System.out.println("Commands: set <AMP id> <value> | pause | resume | values (" + e + ")");
			}
		}
		dev.stop();
	}
}
