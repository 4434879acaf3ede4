package com.aldero.protocol.amp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's AMP endpoint: owns the UDP socket and the engine, runs the receive loop and the
 * engine's periodic tasks. Received messages go to a waiting sendAndWaitResponse (an ACK with its
 * session id) or else to the receive queue. Every call into the engine holds the engine's lock.
 */
public class AmpApi {

	private static final Logger log = LoggerFactory.getLogger(AmpApi.class.getName());

	/** UDP port the agent listens on; devices send to it from their own port. */
	public static final int							AMP_PORT		= 50100;

	// Larger than AMP_MTU: padding to whole blocks can take a datagram past it.
	private static final int						RCV_BUFFER_LEN	= 2048;

	private final DatagramSocket					socket;
	private final ShapedAmpEngine					engine			= new ShapedAmpEngine();
	private final BlockingQueue<AmpMsg>				rcvQueue;
	/**
	 * Remembers recent CON session ids to drop resends; the timer task ages them out.
	 */
	private final AmpLastSessions					lastSessions	= new AmpLastSessions(AmpEngine.AMP_LAST_RECV_MSG_LIST_SIZE,
			AmpEngine.AMP_LAST_RECV_MSG_LIST_AGING_TIME);
	/**
	 * One waiter per session id: a second wait on the same id replaces the first, which then times
	 * out.
	 */
	private final Map<Byte, BlockingQueue<AmpMsg>>	waiters			= new ConcurrentHashMap<>();
	private final Thread							rcvThread		= new Thread(this::receiveLoop, "AMP receiver");
	/**
	 * One thread, so the periodic tasks never overlap one another.
	 */
	private final ScheduledExecutorService			timers			= Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "AMP timers"));

	/**
	 * Opens the socket on AMP_PORT and initialises the engine with the agent properties (ota.shaper.*).
	 */
	public AmpApi(int rcvQueueLen, Map<String, ?> props) throws SocketException {
		socket = new DatagramSocket(AMP_PORT);
		engine.init(socket, props);
		// Bounded: when full, deliver drops incoming messages rather than block the receive
		// thread.
		rcvQueue = new LinkedBlockingQueue<>(rcvQueueLen);
	}

	public void start() {
		// start may be called only once; a second Thread.start throws IllegalThreadStateException.
		rcvThread.start();
		timers.scheduleAtFixedRate(locked("timers", () -> {
			engine.handleTimers();
			lastSessions.performAgingOfSessions();
		}), AmpTimer.AMP_TIMER_PERIOD, AmpTimer.AMP_TIMER_PERIOD, TimeUnit.MILLISECONDS);
		if (engine.otaShaperEnabled) {
			timers.scheduleAtFixedRate(locked("shaper", engine::checkQueue), engine.otaShaperTxSendPeriod, engine.otaShaperTxSendPeriod,
					TimeUnit.MILLISECONDS);
			timers.scheduleAtFixedRate(locked("rx rate", engine::calculateRxRate), engine.otaShaperRxCalcPeriod, engine.otaShaperRxCalcPeriod,
					TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Ends the timer and receive threads and closes the socket.
	 */
	public void stop() {
		// Timers stop first; closing the socket then makes the blocked receive throw, and the loop
		// sees the socket closed and ends.
		timers.shutdownNow();
		socket.close();
		try {
			timers.awaitTermination(1, TimeUnit.SECONDS);
			rcvThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void send(AmpMsg msg) throws IOException {
		synchronized (engine) {
			engine.sendMessage(msg);
		}
	}

	/**
	 * Sends a CON and waits for the ACK with its session id, which then does not reach the receive
	 * queue.
	 */
	public AmpMsg sendAndWaitResponse(AmpMsg req, long timeoutMs) throws IOException, TimeoutException {
		BlockingQueue<AmpMsg> waiter = new ArrayBlockingQueue<>(1);
		// Registered before sending, so an ACK that comes back before poll starts still finds its
		// waiter.
		waiters.put(req.sessionId, waiter);
		try {
			send(req);
			AmpMsg rsp = waiter.poll(timeoutMs, TimeUnit.MILLISECONDS);
			if (rsp == null) {
				throw new TimeoutException("No AMP response in " + timeoutMs + " ms to " + req);
			}
			return rsp;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for AMP response");
		} finally {
			// Removes only this call's waiter, leaving one a later call put under the same id.
			waiters.remove(req.sessionId, waiter);
		}
	}

	public BlockingQueue<AmpMsg> getRcvQueue() {
		return rcvQueue;
	}

	public long getRxBytesCnt() {
		synchronized (engine) {
			// Read under the lock the receive thread holds while adding to it.
			return engine.rxBytesCnt;
		}
	}

	public long getTxBytesCnt() {
		synchronized (engine) {
			return engine.txBytesCnt;
		}
	}

	/**
	 * Runs the task under the engine's lock; a failure is logged and the next period runs anyway.
	 */
	private Runnable locked(String name, Runnable task) {
		return () -> {
			try {
				synchronized (engine) {
					task.run();
				}
			} catch (RuntimeException e) {
				log.debug("AMP {} task failed", name, e);
			}
		};
	}

	private void receiveLoop() {
		// One buffer serves every datagram; the copy below keeps a parsed message from seeing the
		// next one's bytes.
		byte[] buf = new byte[RCV_BUFFER_LEN];
		while (!socket.isClosed()) {
			// A fresh packet each time, since receive shrinks a packet's length to the datagram it
			// got.
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				// After stop closes the socket, receive throws; that is expected and not logged.
				if (!socket.isClosed()) {
					log.debug("AMP receive failed", e);
				}
				continue;
			}
			try {
				// The engine takes the array length as the datagram length.
				AmpMsg msg = receive(Arrays.copyOf(buf, packet.getLength()), packet.getAddress(), packet.getPort());
				if (msg != null) {
					deliver(msg);
				}
			} catch (AmpParsingException | RuntimeException e) {
				log.debug("Discarding AMP datagram from {}:{}: {}", packet.getAddress(), packet.getPort(), e.toString());
			}
		}
		log.debug("AMP receiver stopped");
	}

	/**
	 * Returns null for a discarded datagram or a CON whose session id was seen lately (a resend).
	 */
	private AmpMsg receive(byte[] data, InetAddress addr, int port) throws AmpParsingException {
		synchronized (engine) {
			// Counted before parsing, so discarded and duplicate datagrams are included.
			engine.rxBytesCnt += data.length;
			AmpMsg msg = engine.receiveMessage(data, addr, port);
			if (msg != null && msg.type.getAmpMsgType() == AmpMsgType.CON) {
				if (lastSessions.findInDuplicates(msg.sessionId)) {
					log.debug("Duplicate CON dropped (sid:{})", msg.sessionId);
					return null;
				}
				lastSessions.addToDuplicates(msg.sessionId);
			}
			return msg;
		}
	}

	private void deliver(AmpMsg msg) {
		if (msg.type.getAmpMsgType() == AmpMsgType.ACK) {
			// Removed on first match, so a second ACK with that id goes to the receive queue.
			BlockingQueue<AmpMsg> waiter = waiters.remove(msg.sessionId);
			if (waiter != null) {
				waiter.offer(msg);
				return;
			}
		}
		if (!rcvQueue.offer(msg)) {
			log.debug("AMP receive queue full, dropping {}", msg);
		}
	}
}
