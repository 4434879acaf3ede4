/*
 * Holds the state of one block-by-block firmware transfer to a single device and sends its
 * messages through the shared AMP sender. A delivery notification first announces size, file name,
 * block size and CRC. Blocks then go out by blockSeqNo, starting at 1. Each send stamps
 * lastTxMsgTs and uses one retry, and isDead reports exhaustion. Callers advance blockSeqNo, move
 * the state into INITIALIZED or IN_PROGRESS, and reset the counter, because no method here does
 * so.
 */
package com.aldero.osgiagent.impl.upgrade;

import com.aldero.osgiagent.impl.AgentOsgiGlobals;
import com.aldero.osgiagent.impl.devices.AbstractChildDevice;
import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.model.FileType;
import com.aldero.protocol.amp.msgs.fwupgrade.PackageBlockNotifRequestMsg;
import com.aldero.protocol.amp.msgs.fwupgrade.PackageDeliveryAbortRequestMsg;
import com.aldero.protocol.amp.msgs.fwupgrade.PackageDeliveryNotifRequestMsg;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtaFwUpgradeProcess {
	private static Logger log = LoggerFactory.getLogger(OtaFwUpgradeProcess.class.getName());
	private static String TAG = "OtaFwUpgrProc: ";
	
	/**
	 * Payload bytes per block, also announced as blockSize in the delivery notification.
	 */
	private static short BLOCK_DATA_SIZE = 200;
	/**
	 * A fresh or reset counter allows five sends; the sixth takes it to -1 and isDead turns true.
	 */
	private static short RETRANSMISSIONS_NUMBER = 5;
	
	/**
	 * DONE and CANCELED are terminal: every send method returns false in them, and the manager
	 * removes such processes.
	 */
	public enum State { UNINITIALIZED, INITIALIZED, IN_PROGRESS, DONE, CANCELED }
	
	public AbstractChildDevice dev;
	public InetAddress inetAddr;
	public int port;
	private State state;
	
	public int assignmentId;
	public FileType fileType;
	public OtaFirmwareInfo fwInfo;
	public short blockSize;			// chunk size
	public short blockSeqNo;		// aka block counter (state: running)
	public short numOfBlocks;		// total number of chunks
	public int retransmissionsLeft;	// retransmission counter
	public long lastTxMsgTs;
	/**
	 * Starts equal to lastTxMsgTs, and nothing here updates it.
	 */
	public long lastRxMsgTs;
	
	private OtaFwUpgradeProcess() {}
	
	public static OtaFwUpgradeProcess init(int assignmentId, 
			AbstractChildDevice dev, InetAddress inetAddr, int port,
			OtaFirmwareInfo fwInfo) {
		
		OtaFwUpgradeProcess process = new OtaFwUpgradeProcess();
		process.dev = dev;
		process.inetAddr = inetAddr;
		process.port = port;
		process.state = State.UNINITIALIZED;
		process.assignmentId = assignmentId;
		process.fileType = FileType.FULL_IMAGE;
		process.fwInfo = fwInfo;
		process.blockSize = BLOCK_DATA_SIZE;
		process.blockSeqNo = 1;
		// Ceiling division: 1050 bytes gives 1050/200 = 5 plus 1 for the 50-byte remainder, so 6
		// blocks. An empty file gives 0 blocks.
		process.numOfBlocks = (short) (
				fwInfo.getFileSize() / BLOCK_DATA_SIZE
				+ (fwInfo.getFileSize() % BLOCK_DATA_SIZE == 0 ? 0 : 1) );
		process.retransmissionsLeft = RETRANSMISSIONS_NUMBER;
		// Starting both at creation makes the manager's 120-second retry clock run from init.
		process.lastTxMsgTs = process.lastRxMsgTs = System.currentTimeMillis();
		
		return process;
	}
	
	public State getState() {
		return state;
	}
	
	public void setState(State newState) {
		log.debug(TAG + "Changing state {} > {}: {}", state, newState, this);
		this.state = newState;
	}
	
	/**
	 * Only logs a mismatch; it neither throws nor changes state.
	 */
	public void checkState(State expectedState) {
		if (state != expectedState) {
			log.debug(TAG + "OTA fw upgrade should be in {} state: {}", expectedState, this);
		}
	}
	
	public void resetRetransmissionCounter() {
		retransmissionsLeft = RETRANSMISSIONS_NUMBER;
	}
	
	/**
	 * Counts the current block as done, so block 3 of 6 reports 50.0.
	 */
	public double getProgress() {
		if (state == State.IN_PROGRESS)
			return ((double)blockSeqNo / numOfBlocks) * 100;
		
		return 0;
	}

	/*
	 * 0. check state
	 * 1. send PackageDeliveryNotifRequestMsg to the device
	 * 2. decrement retransmission counter
	 */
	public boolean sendPackageDeliveryNotification() {
		try {
			// Terminal processes send nothing and keep their retry counter.
			if (state == State.CANCELED || state == State.DONE)
				return false;
			
			log.debug(TAG + "Sending pkg notification (retLeft={}): {}", retransmissionsLeft, this);			
			PackageDeliveryNotifRequestMsg pkgNotif = new PackageDeliveryNotifRequestMsg(
					assignmentId, fileType, fwInfo.getFileSize(), fwInfo.getFile().getName(), blockSize, fwInfo.getCrc16());
			AmpMsg reqMsg = pkgNotif.buildAmpMsg(
					dev.getAmpUuid(), AgentOsgiGlobals.getInstance().getNextAmpSessionId(), inetAddr, port);
			// Counted before the send, so a failed send also counts and waits for the next retry.
			this.lastTxMsgTs = System.currentTimeMillis();
			retransmissionsLeft--;
			AgentOsgiGlobals.getInstance().amp.send(reqMsg);
			
		} catch (AmpBuildingException | IOException e) {
			log.debug(TAG + "Cannot send package delivery notif request: {}", e.toString());
			return false;
		}
			
		return true;
	}

	/*
	 * 0. check state
	 * 1. send PackageDeliveryAbortRequestMsg to the device
	 */
	public boolean sendPackageDeliveryAbort() {
		try {
			if (state == State.CANCELED || state == State.DONE)
				return false;
			
			log.debug(TAG + "Sending pkg abort: {}", this);
			PackageDeliveryAbortRequestMsg pkgAbort = new PackageDeliveryAbortRequestMsg(assignmentId);
			AmpMsg reqMsg = pkgAbort.buildAmpMsg(
					dev.getAmpUuid(), AgentOsgiGlobals.getInstance().getNextAmpSessionId(), inetAddr, port);
			AgentOsgiGlobals.getInstance().amp.send(reqMsg);
			// Set only after the send returns normally; if building or sending throws, the state
			// is unchanged.
			setState(State.CANCELED);
			
		} catch (AmpBuildingException | IOException e) {
			log.debug(TAG + "Cannot send package delivery abort request: {}", e.toString());
			return false;
		}
		
		return true;
	}

	/*
	 * get chunk from firmware data ((blockSeqNo - 1) * blockSize)
	 * send PackageBlockNotifRequestMsg to the device
	 */
	public boolean sendPackageBlockNotif() {
		try {
			if (state == State.CANCELED || state == State.DONE)
				return false;
			// Past the last block, for example block 1 of 0 for an empty file, the transfer is
			// canceled instead of sent.
			if (blockSeqNo > numOfBlocks) {
				log.debug(TAG + "Block seq number is too big, canceling firmware upgrade: {}", this);
				setState(State.CANCELED);
				return false;
			}
			
			// Block data is read at offset (blockSeqNo-1)*blockSize, so block 6 of a 1050-byte
			// file starts at 1000.
			int chunkSize = blockSize;
			// The last block takes the remainder, for example 1050 % 200 = 50. An exact multiple
			// such as 1000 gives 0, which is replaced by the full 200.
			if (blockSeqNo == numOfBlocks) {
				// last block can be smaller
				chunkSize = fwInfo.getFileSize() % blockSize;
				if (chunkSize == 0)
					chunkSize = blockSize;
			}
			
			log.debug(TAG + "Sending pkg block {}/{} (chunkSize={}) (retLeft={}): {}", 
					blockSeqNo, numOfBlocks, chunkSize, retransmissionsLeft, this);
			log.trace(TAG + "OTA fw upgrade progress: {}%", getProgress());
			
			// get fw data block
			byte[] data = fwInfo.getFileDataChunk((blockSeqNo-1) * blockSize, chunkSize);
			
			// prepare msg
			PackageBlockNotifRequestMsg pkgBlock = new PackageBlockNotifRequestMsg(
					assignmentId, blockSeqNo, data);
			AmpMsg reqMsg = pkgBlock.buildAmpMsg(
					dev.getAmpUuid(), AgentOsgiGlobals.getInstance().getNextAmpSessionId(), inetAddr, port);
			this.lastTxMsgTs = System.currentTimeMillis();
			retransmissionsLeft--;
			AgentOsgiGlobals.getInstance().amp.send(reqMsg);
			
		} catch (AmpBuildingException | IOException e) {
			log.debug(TAG + "Cannot send package block notif request: {}", e.toString());
			return false;
		}
		
		return true;
	}

	/**
	 * A counter at exactly 0 still counts as alive.
	 */
	public boolean isDead() {
		return retransmissionsLeft < 0;
	}

	@Override
	public String toString() {
		return String.format("OtaFwUpgradeProcess [dev=%s, inetAddr=%s, port=%s, state=%s, assignmentId=%s, fileType=%s, fwInfo=%s, blockSize=%s, blockSeqNo=%s, numOfBlocks=%s, retransmissionsLeft=%s, lastTxMsgTs=%s, lastRxMsgTs=%s]",
				dev, inetAddr, port, state, assignmentId, fileType, fwInfo, blockSize, blockSeqNo, numOfBlocks,
				retransmissionsLeft, lastTxMsgTs, lastRxMsgTs);
	}
	
	
}
