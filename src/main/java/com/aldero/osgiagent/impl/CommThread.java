/*
 * Runs the agent's single communication loop, which takes AMP messages off the receive queue and
 * dispatches each by type to a handler that parses it and updates the device manager, the OSGi
 * service notifications or an OTA firmware upgrade process. Devices are learned through sync
 * status reports: an unknown sender is put through announcement (perform, then finish), then
 * registration, then a full configuration read, with statistics merged on every later sync.
 * Between messages the loop marks devices inactive after missed syncs, expires stale announcements
 * and prints device summaries on two timers. The announcement table keyed by sender address and
 * port is shared between the loop and the public announcement methods, and the uuid counter is
 * advanced only inside announcement handling.
 */
package com.aldero.osgiagent.impl;

import com.aldero.capfiles.CapFile;
import com.aldero.capfiles.CapFileNotFoundException;
import com.aldero.capfiles.CapFileParameterDefinition;
import com.aldero.capfiles.CapFileParameterNotFoundException;
import com.aldero.osgiagent.impl.devices.AbstractChildDevice;
import com.aldero.osgiagent.impl.devices.DeviceSensorX;
import com.aldero.osgiagent.impl.upgrade.OtaFirmwareInfo;
import com.aldero.osgiagent.impl.upgrade.OtaFwUpgradeProcess;
import com.aldero.osgiagent.impl.upgrade.OtaFwUpgradeProcess.State;
import com.aldero.osgiagent.model.Parameter;
import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpEngine;
import com.aldero.protocol.amp.AmpException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.msgs.ConfigurationChangeResponseMsg;
import com.aldero.protocol.amp.msgs.ConfigurationRequestMsg;
import com.aldero.protocol.amp.msgs.ConfigurationResponseMsg;
import com.aldero.protocol.amp.msgs.FinishDeviceAnnouncementRequestMsg;
import com.aldero.protocol.amp.msgs.FinishDeviceAnnouncementResponseMsg;
import com.aldero.protocol.amp.msgs.PerformDeviceAnnouncementRequestMsg;
import com.aldero.protocol.amp.msgs.PerformDeviceAnnouncementResponseMsg;
import com.aldero.protocol.amp.msgs.RegistrationRequestMsg;
import com.aldero.protocol.amp.msgs.RegistrationResponseMsg;
import com.aldero.protocol.amp.msgs.SyncStatusReportMsg;
import com.aldero.protocol.amp.msgs.fwupgrade.PackageBlockAckResponseMsg;
import com.aldero.protocol.amp.msgs.fwupgrade.PackageDeliveryAbortResponseMsg;
import com.aldero.protocol.amp.msgs.fwupgrade.PackageDeliveryNotifResponseMsg;
import com.aldero.protocol.amp.tlvs.DeviceAnnouncementTlv;
import com.aldero.protocol.amp.tlvs.FwInventoryListTlv;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work runs on the thread created by start(); run() must not be called directly, because the
 * interrupt handling in run() acts on the field set by start().
 */
public class CommThread implements Runnable {

    private static Logger log = LoggerFactory.getLogger(CommThread.class.getName());
    private static String OTA_TAG = "OtaFwUpgr: ";

    private static final String THREAD_NAME = "Comm Thread";
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 2;
    /**
     * An announcement entry older than this many seconds is dropped by
     * checkAnnouncementTimeouts(), after which sync reports from that sender are handled again.
     */
    private static final long ANNOUNCEMENT_TIMEOUT = 10; // timeout of device announcement in seconds

    private Thread thread;
    private final DevicesService service;

    /**
     * Starts at 1 and only ever grows, including for values that isValidUuid() then rejects as
     * already in use.
     */
    private int nextUnassignedUUID = 1;
    /**
     * Maps a sender "host:port" string to the time in milliseconds its announcement began; a
     * concurrent map because the add, check and remove methods are public.
     */
    private final ConcurrentMap<String, Long> announcingDevs  = new ConcurrentHashMap<>();

    /**
     * Both print intervals are in minutes, as run() converts them with TimeUnit.MINUTES.
     */
    private int printDevsSimpleInfoIntl;
    private int printDevsDetailedInfoIntl;

    public int getPrintDevsSimpleInfoIntl() {
        return printDevsSimpleInfoIntl;
    }

    public int getPrintDevsDetailedInfoIntl() {
        return printDevsDetailedInfoIntl;
    }



    public CommThread(DevicesService service) {
        this.service = service;

        printDevsSimpleInfoIntl = 1; // 1 min
        printDevsDetailedInfoIntl = 5; // 5 min
    }

    public void setPrintDevsSimpleInfoIntl(int printDevsSimpleInfoIntl) {
        this.printDevsSimpleInfoIntl = printDevsSimpleInfoIntl;
    }

    public void setPrintDevsDetailedInfoIntl(int printDevsDetailedInfoIntl) {
        this.printDevsDetailedInfoIntl = printDevsDetailedInfoIntl;
    }

    /**
     * Must be called before stop(), since stop() uses the thread created here.
     */
    public void start() {
        log.debug("Starting Comm thread");
        thread = new Thread(this, THREAD_NAME);
        // An exception escaping run() is only logged; the thread then ends and nothing here
        // restarts it.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                log.debug("Comm thread failed", e);
            }
        });
        thread.start();
    }

    /**
     * Interrupts the loop and waits at most SHUTDOWN_TIMEOUT_SECONDS; a thread still running after
     * that is only logged, not forced to stop.
     */
    public void stop() {
        log.debug("Stopping Comm thread");
        thread.interrupt();
        try {
            thread.join(TimeUnit.SECONDS.toMillis(SHUTDOWN_TIMEOUT_SECONDS));
            if (thread.isAlive()) {
                log.debug("Comm thread did not stop in {} seconds", SHUTDOWN_TIMEOUT_SECONDS);
            } else {
                log.debug("Stopped Comm thread");
            }
        } catch (InterruptedException e1) {
            // Restores the caller's interrupt flag, which the InterruptedException from join()
            // cleared.
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public void run() {
        // Both times start at now, so the first loop pass prints the detailed summary at once.
        long nextPrintDevsSimpleInfo =  System.currentTimeMillis();
        long nextPrintDevsDetailedInfo =  System.currentTimeMillis();

        // Each pass is bounded by the one-second poll below, so the activity and announcement
        // checks run about once a second even when no messages arrive.
        while (!Thread.currentThread().isInterrupted()) {
            checkDevicesActivityState();
            checkAnnouncementTimeouts();

            long currTime = System.currentTimeMillis();
            // The detailed print also pushes the simple print forward, so the two never fire in
            // the same window; with intervals 1 and 5, a detailed print at minute 0 is followed by
            // simple prints at minutes 1 to 4 and a detailed one at minute 5.
            if (nextPrintDevsDetailedInfo < currTime) {
                AgentOsgiGlobals.getInstance().devManager.printDevicesDetailedInfo();
                nextPrintDevsDetailedInfo = currTime + TimeUnit.MINUTES.toMillis(printDevsDetailedInfoIntl);
                nextPrintDevsSimpleInfo = currTime + TimeUnit.MINUTES.toMillis(printDevsSimpleInfoIntl);
            } else if (nextPrintDevsSimpleInfo < currTime) {
                AgentOsgiGlobals.getInstance().devManager.printDevicesSimpleInfo();
                nextPrintDevsSimpleInfo = currTime + TimeUnit.MINUTES.toMillis(printDevsSimpleInfoIntl);
            }

            try {
                // Waits up to one second for a message; a null result just means the timeout
                // passed.
                final AmpMsg msg = AgentOsgiGlobals.getInstance().amp.getRcvQueue().poll(1, TimeUnit.SECONDS);
                if (msg != null) {
                    handle(msg);
                }
            } catch (InterruptedException e) {
                // The caught exception cleared the interrupt flag; setting it again on this worker
                // thread makes the while condition end the loop.
                thread.interrupt();
            }
        }
    }

    /**
     * Catching every exception here keeps one malformed or unexpected message from ending the
     * loop; the failure is only logged.
     */
    private void handle(AmpMsg msg) {
        try {
            switch (msg.type) {
            case SYNC_STATUS_REPORT:
                handleSyncStatusReport(msg);
                break;
            case REGISTRATION_RESP:
                handleRegistrationResponse(msg);
                break;
            case CONFIG_RESP:
                handleConfigurationResponse(msg);
                break;
            case CONFIG_CHANGE_RESP:
                handleConfigurationChangeResponse(msg);
                break;
            case PERFORM_DEV_ANNOUN_RESP:
                handlePerformDevAnnceResponse(msg);
                break;
            case FINISH_DEV_ANNOUN_RESP:
                handleFinishDevAnnceResponse(msg);
                break;
            case PACKAGE_DELIVERY_NOTIF_RESP:
                handlePackageDeliveryNotifResponse(msg);
                break;
            case PACKAGE_DELIVERY_ABORT_RESP:
                handlePackageDeliveryAbortResponse(msg);
                break;
            case PACKAGE_BLOCK_ACK_RESP:
                handlePackageBlockAckResponse(msg);
                break;

            default:
                log.debug("Msg not supported: {}", msg);
            }
        } catch (Exception e) {
            log.debug("Cannot handle/parse msg: {}", msg, e);
        }
    }


    /**
     * The order of checks sets the device life cycle: announcement in progress, then unknown
     * device, then registration, and only after those the normal sync processing.
     */
    private void handleSyncStatusReport(AmpMsg msg) throws AmpParsingException {
        final SyncStatusReportMsg syncMsg = new SyncStatusReportMsg(msg);
        final AbstractChildDevice dev = AgentOsgiGlobals.getInstance().devManager.getDeviceByUuid(msg.uuid);

        log.debug("RX: {} from {}", syncMsg, dev);

        // While an announcement for this host and port is open, further syncs from it would start
        // a second announcement, so they are dropped until the finish response or the timeout
        // removes the entry.
        if (isFromAnnouncingDev(msg)) {
            log.debug("Skipping sync msg from announcing device: {}", msg.uuid);
            return;
        }

        // An unknown uuid starts an announcement; the entry is recorded before the request is sent
        // so the next sync from the same sender is skipped.
        if (dev == null) {
            addAnnouncingDev(msg);
            requestPerformDevAnnc(msg.addr, msg.port, msg.uuid);
            return;
        }

        // A device that asks for registration, or that has not yet answered one, gets a
        // registration request and nothing else on this sync.
        if (syncMsg.getStatusBlockTlv().getRegistrationSyncIndication() || !dev.isDevRegistered()) {
            requestDeviceRegistration(msg.addr, msg.port, msg.uuid);
            return;
        }

        // registration is ok, process sync msg

        if (syncMsg.getStatusBlockTlv().getConfigurationSyncIndication()) {
            // Marking the parameters out of sync makes the check further down request the full
            // configuration in this same pass.
            dev.setParamsInSync(false);
        }

        // A device that had been marked inactive by checkDevicesActivityState() is registered with
        // the service again, and its configuration is re-read because it may have changed
        // meanwhile.
        if (!dev.isActive()) {
            log.debug("Device {} is active again", dev);
            dev.setActive(true);
            dev.setParamsInSync(false);
            service.notifDeviceRegistered(dev.getOsgiDevice());
        }
        // Refreshes the time that checkDevicesActivityState() compares against three sync
        // intervals.
        dev.updateLastSyncMsg();

        // Statistics values are decoded with the cap file's id-to-type map and passed on with
        // notifyOnlyChanged false, so every statistic in the report is notified on each sync.
        List<AmpParameter> stats = syncMsg.getStatsBlockTlv().parseAmpStatistics(dev.getCapFile().getIdToAmpType());
        updateDeviceParameters(dev, stats, false);

        // Stays false until a configuration response is processed, so a device whose configuration
        // never arrives gets a new request on every sync.
        if (!dev.areParamsInSync()) {
            log.debug("Requesting configuration from device: {}", dev);
            requestAllConfigurationParameters(msg.addr, msg.port, msg.uuid);
        }


        // check ota fw upgrade
        OtaFirmwareInfo fwInfo = AgentOsgiGlobals.getInstance().pkgManager.getAvailableFirmware(dev.getCapFile().getDeviceType());
        // Only an armed firmware is offered; anything else clears the field, so disarming takes
        // effect on the device's next sync.
        if (fwInfo != null && fwInfo.isArmed()) {
            dev.availableFw = fwInfo;
        } else {
            dev.availableFw = null;
        }

        // A new upgrade starts only when none is running; a device not yet ready is simply retried
        // on a later sync, as nothing is queued here.
        if (!dev.isFirmwareUpgradeRunning() && dev.isNewFirmwareAvailable()) {
            if (dev.isReadyForFirmwareUpgrade()) {
                //start fw upgrade
                AgentOsgiGlobals.getInstance().otaUpgrManager.startNewUpgrade(dev, msg.addr, msg.port,  dev.availableFw);
            } else {
                log.debug("Device is not ready for fw upgrade, need wait some time: {}", dev);
            }
        }
    }

    /**
     * Creates the device on first announcement or reuses the known one, then answers with a finish
     * request carrying the uuid the device must use.
     */
    private void handlePerformDevAnnceResponse(AmpMsg msg) throws AmpParsingException {
        final PerformDeviceAnnouncementResponseMsg resp = new PerformDeviceAnnouncementResponseMsg(msg);
        log.debug("RX: {}", resp);

        // Without the announcement TLV the entry in announcingDevs is left in place, so it ends
        // only by timeout.
        if (!resp.isDeviceAnnouncementTlvPresent()) {
            log.debug("DeviceAnnouncementTlv is not present: {}", msg);
            return;
        }

        final DeviceAnnouncementTlv devAnnce = resp.getDeviceAnnouncementTlv();
        String deviceId = devAnnce.getDeviceId();
        String deviceName = devAnnce.getDeviceName();

        AmpUuid uuid = null;
        // Devices are matched by device id here, not by uuid, so a known device that reannounces
        // keeps its stored uuid.
        AbstractChildDevice dev = AgentOsgiGlobals.getInstance().devManager.getDeviceByDeviceId(deviceId);
        // new device?
        if (dev == null) {
            // The device's own uuid is kept when it is non-zero and not used by another device;
            // otherwise the counter is stepped until a free value is found.
            if (isValidUuid(msg.uuid)) {
                uuid = msg.uuid; // use uuid from msg from device
            } else {
                do {
                    uuid = getNextUuid(); // assign new uuid, skipping those devices already use
                } while (!isValidUuid(uuid));
            }

            CapFile cf = null;
            try {
                // The cap file is chosen by model id and software version; without one the device
                // is not created and its announcement entry is removed so it can announce again.
                cf = CapFile.getCapFile(devAnnce.getDeviceModelId(), devAnnce.getSwVersion());
            } catch (CapFileNotFoundException e) {
                log.debug("No capfile for device (did={}): {}", deviceId, e.getMessage());
                removeAnnouncingDev(msg);
                return;
            }
            log.debug("Found capfile {} for {}", cf, deviceId);

            // The device id doubles as the display name when the announcement carries none.
            dev = new DeviceSensorX(deviceId, (deviceName != null ? deviceName : deviceId), uuid, cf, msg.addr, msg.port);

            // If the device manager refuses the device, the announcement entry is removed and no
            // finish request is sent.
            if (!AgentOsgiGlobals.getInstance().devManager.addDevice(dev)) {
                removeAnnouncingDev(msg);
                return;
            }
        } else {
            uuid = dev.getAmpUuid();
        }

        // The header uses the uuid the device sent from so it can receive the message, while the
        // payload carries the uuid it is assigned; for a device that already had a valid uuid both
        // are the same.
        requestFinishDevAnnc(msg.addr, msg.port, msg.uuid, deviceId, uuid);
    }

    private void handleFinishDevAnnceResponse(AmpMsg msg) throws AmpParsingException {
        final FinishDeviceAnnouncementResponseMsg resp = new FinishDeviceAnnouncementResponseMsg(msg);
        log.debug("RX: {}", resp);

        // Closing the announcement lets the next sync from this address reach the registration
        // step, since the device now exists.
        removeAnnouncingDev(msg);
    }

    /**
     * Marks the device registered, records its firmware inventory and tells the service, which
     * makes later syncs skip the registration request.
     */
    private void handleRegistrationResponse(AmpMsg msg) throws AmpParsingException {
        final RegistrationResponseMsg regRsp = new RegistrationResponseMsg(msg);
        final AbstractChildDevice dev = AgentOsgiGlobals.getInstance().devManager.getDeviceByUuid(msg.uuid);

        log.debug("RX: {} from {}", regRsp, dev);

        if (dev == null) {
            log.debug("Received RegistrationResponse from unknown device: uuid={}", msg.uuid);
            return;
        }

        // Any result code TLV in a registration response is treated as an error, and the device
        // stays unregistered so the next sync asks again.
        if (regRsp.isResultCodeTlvPresent()) {
            log.debug("Device returned error in regRsp: {}: {}", msg, regRsp.getResultCodeTlv());
            return;
        }

        // A missing device info TLV is only logged; registration still goes ahead.
        if (!regRsp.isDeviceInfoTlvPresent()) {
            log.debug("DeviceInfoTlv is not present in regRsp: {}", msg);
        }

        dev.setDevRegistered(true);

        if (regRsp.isFwInventoryTlvPresent()) {
            FwInventoryListTlv fwInvTlv = regRsp.getFwInventoryTlv();
            for (FwInventoryListTlv.FwInventory fwInv : fwInvTlv.getFwInventoryList()) {
                // Only firmware type 0 entries set the running, primary and standby versions; if
                // there are several, the last one wins.
                if (fwInv.getFwType() == 0) {
                    dev.setRunningFirmware(fwInv.getRunningFw());
                    dev.setPrimaryFirmware(fwInv.getPrimaryFw());
                    dev.setStandbyFirmware(fwInv.getStandbyFw());
                }
            }
        } else {
            log.debug("FwInventoryListTlv is not present in regRsp: {}", msg);
        }

        service.notifDeviceRegistered(dev.getOsgiDevice());
    }

    /**
     * Replaces the device's configuration values, notifies only those that changed and marks the
     * parameters in sync.
     */
    private void handleConfigurationResponse(AmpMsg msg) throws AmpParsingException {
        final ConfigurationResponseMsg configRsp = new ConfigurationResponseMsg(msg);
        final AbstractChildDevice dev = AgentOsgiGlobals.getInstance().devManager.getDeviceByUuid(msg.uuid);

        log.debug("RX: {} from {}", configRsp, dev);

        // Error and missing-list responses return before the device lookup, so the parameters stay
        // out of sync and the next sync requests them again.
        if (configRsp.isResultCodeTlvPresent()) {
            log.debug("Device returned error in configRsp: {}", configRsp);
            return;
        }

        if (!configRsp.isConfigurationParameterListTlvPresent()) {
            log.debug("ConfigurationParameterListTlv is not present: {}", configRsp);
            return;
        }

        if (dev == null) {
            log.debug("Received ConfigurationResponse from unknown device: uuid={}", msg.uuid);
            return;
        }

        // With notifyOnlyChanged true, the service hears only about ids that are new or whose
        // value differs from the stored one.
        List<AmpParameter> ampParams = configRsp.getConfigurationParameterListTlv().parseAmpParameters(dev.getCapFile().getIdToAmpType());
        updateDeviceParameters(dev, ampParams, true);
        dev.setParamsInSync(true);
    }

    /**
     * Only parses and logs the response; no device or parameter state is changed here.
     */
    private void handleConfigurationChangeResponse(AmpMsg msg) throws AmpParsingException {
        ConfigurationChangeResponseMsg configChgRsp = new ConfigurationChangeResponseMsg(msg);
        AbstractChildDevice dev = AgentOsgiGlobals.getInstance().devManager.getDeviceByUuid(msg.uuid);

        log.debug("RX: {} from {}", configChgRsp, dev);

        if (!configChgRsp.isResultCodeTlvPresent()) {
            log.debug("ResultCodeTlv is not present: {}", configChgRsp);
            return;
        }
    }

    /**
     * Handles the device's answer to a package delivery notification, moving the matching upgrade
     * process from UNINITIALIZED to INITIALIZED and then sending the first block, aborting or
     * canceling by result code.
     */
    private void handlePackageDeliveryNotifResponse(AmpMsg msg) throws AmpParsingException {
        final PackageDeliveryNotifResponseMsg resp = new PackageDeliveryNotifResponseMsg(msg);
        log.debug(OTA_TAG + "{}", resp);

        // The process is looked up by the assignment id echoed in the response, so a response for
        // an unknown or finished assignment is ignored.
        int assignmentId = resp.getPackageDeliveryOperInfoTlv().getAssignmentId();
        int errCode = resp.getResultCodeTlv().getErrorCode();

        OtaFwUpgradeProcess proc = AgentOsgiGlobals.getInstance().otaUpgrManager.getOtaFwUpgradeProcessByAssignmentId(assignmentId);
        if (proc == null) {
            log.debug(OTA_TAG + "Cannot find OTA fw upgrade process by assigment id: {}", assignmentId);
            return;
        }

        // Any matched response updates the receive time, before the result code is looked at.
        proc.lastRxMsgTs = System.currentTimeMillis();
        // The state is checked to be UNINITIALIZED before the move to INITIALIZED.
        proc.checkState(State.UNINITIALIZED);
        proc.setState(State.INITIALIZED);


        switch (errCode) {
        case 20: // all ok, continue
            if (proc.blockSeqNo != 1) {
                // this should never happen, but process
                log.debug(OTA_TAG + "Block seq num should be 1 here, ignoring this error: {}", proc);
            }

            // The first block is sent with a fresh retransmission count, using the process's
            // current blockSeqNo even when it is not 1.
            proc.resetRetransmissionCounter();
            proc.sendPackageBlockNotif();
            break;

        case 21: // this should never happen, but abort if it does
            log.debug(OTA_TAG + "Received error code 21 (error – the same package download already in progress), aborting fw upgrade: {}", proc);
            // Codes 21 and 22 send an abort to the device rather than setting the state directly.
            proc.sendPackageDeliveryAbort();
            break;

        case 22: // this should never happen, but abort if it does
            log.debug(OTA_TAG + "Received error code 22 (error – another package download already in progress), abort fw upgrade: {}", proc);
            proc.sendPackageDeliveryAbort();
            break;

        case 31:
            log.debug(OTA_TAG + "Received error code 31 (error – starting firmware upgrade failed), canceling fw upgrade: {}", proc);
            // Code 31 and unknown codes set CANCELED locally and send nothing to the device.
            proc.setState(State.CANCELED); // cancel process
            break;

        default: // unknown error, cancel
            log.debug(OTA_TAG + "Received unknown error code {}/'{}', canceling fw upgrade: {}",
                    resp.getResultCodeTlv().getErrorCode(),
                    resp.getResultCodeTlv().getErrorMsg(),
                    proc);
            proc.setState(State.CANCELED);
            break;
        }
    }

    /**
     * The abort response is only logged; the process state is not changed here.
     */
    private void handlePackageDeliveryAbortResponse(AmpMsg msg) throws AmpParsingException {
        final PackageDeliveryAbortResponseMsg resp = new PackageDeliveryAbortResponseMsg(msg);
        log.debug(OTA_TAG + "{}", resp);

    }

    /**
     * Drives block transfer: each acknowledged block advances the sequence number and sends the
     * next block, until the device reports all blocks downloaded or an error.
     */
    private void handlePackageBlockAckResponse(AmpMsg msg) throws AmpParsingException {
        final PackageBlockAckResponseMsg resp = new PackageBlockAckResponseMsg(msg);
        log.debug(OTA_TAG + "{}", resp);

        int assignmentId = resp.getPackageDeliveryBlockInfoTlv().getAssignmentId();
        short blockSeqNo = resp.getPackageDeliveryBlockInfoTlv().getBlockSeqNo();
        int errCode = resp.getResultCodeTlv().getErrorCode();

        OtaFwUpgradeProcess proc = AgentOsgiGlobals.getInstance().otaUpgrManager.getOtaFwUpgradeProcessByAssignmentId(assignmentId);
        if (proc == null) {
            log.debug(OTA_TAG + "Cannot find ota fw upgrade process by assigment id: {}", assignmentId);
            return;
        }

        // Only code 23 updates lastRxMsgTs; the other codes change the state or send an abort
        // without touching it.
        switch (errCode) {
        case 23: // block acknowledged
            proc.lastRxMsgTs = System.currentTimeMillis();
            // A mismatched sequence number is only logged; the next block still follows the
            // process's own counter, so with blockSeqNo 4 and an ack for 3, block 5 is sent.
            if (proc.blockSeqNo != blockSeqNo) {
                log.debug(OTA_TAG + "Received invalid block seq num: expected={} received={}", proc.blockSeqNo, blockSeqNo);
            }
            proc.resetRetransmissionCounter();

            // The first acknowledged block moves INITIALIZED to IN_PROGRESS, and the check that
            // follows expects IN_PROGRESS on every ack.
            if (proc.getState() == State.INITIALIZED) {
                proc.setState(State.IN_PROGRESS);
            }
            proc.checkState(State.IN_PROGRESS);

            proc.blockSeqNo++; // send next block
            proc.sendPackageBlockNotif();
            break;

        case 24:
            log.debug(OTA_TAG + "Received error code 24 (OK – all blocks downloaded): {}", proc);
            // Code 24 ends the transfer by state alone; no further block is sent.
            proc.setState(State.DONE);
            break;

        case 25:
            log.debug(OTA_TAG + "Received error code 25 (error – Assignment ID or block mismatch), aborting fw upgrade: {}", proc);
            // Code 25 asks the device to abort, while unknown codes below cancel locally without a
            // message.
            proc.sendPackageDeliveryAbort();
            break;

        default: // unknown error, cancel
            log.debug(OTA_TAG + "Received unknown error code {}/'{}', canceling fw upgrade: {}",
                    resp.getResultCodeTlv().getErrorCode(),
                    resp.getResultCodeTlv().getErrorMsg(),
                    proc);
            proc.setState(State.CANCELED);
            break;
        }
    }


    /**
     * A failed send is only logged; the sender's announcement entry, already added, then stays
     * until the timeout, and its syncs are skipped meanwhile.
     */
    private void requestPerformDevAnnc(InetAddress addr, int port, AmpUuid uuid) {
        log.debug("requestPerformDevAnnc: addr={} port={} uuid={}", addr, port, uuid);
        try {
            final PerformDeviceAnnouncementRequestMsg reqMsg = new PerformDeviceAnnouncementRequestMsg();
            // Every request built here and in the other request methods takes a new session id
            // from the shared globals.
            final AmpMsg msg = reqMsg.buildAmpMsg(uuid, AgentOsgiGlobals.getInstance().getNextAmpSessionId(), addr, port);
            AgentOsgiGlobals.getInstance().amp.send(msg);
        } catch (AmpBuildingException | IOException e) {
            log.debug("Cannot send perform device announcement request: {}", e.toString());
        }
    }

    /**
     * hdrUuid addresses the message and uuid, with did, is the assignment placed in the payload.
     */
    private void requestFinishDevAnnc(InetAddress addr, int port, AmpUuid hdrUuid, String did, AmpUuid uuid) {
        log.debug("requestFinishDevAnnc: addr={} port={} hdrUuid={}, did={} uuid={}", addr, port, hdrUuid, did, uuid);
        try {
            final FinishDeviceAnnouncementRequestMsg reqMsg = new FinishDeviceAnnouncementRequestMsg(did, uuid);
            final AmpMsg msg = reqMsg.buildAmpMsg(hdrUuid, AgentOsgiGlobals.getInstance().getNextAmpSessionId(), addr, port);
            AgentOsgiGlobals.getInstance().amp.send(msg);
        } catch (AmpBuildingException | IOException e) {
            log.debug("Cannot send finish device announcement request: {}", e.toString());
        }
    }


    /**
     * A send failure is only logged; the next sync repeats the request while the device stays
     * unregistered.
     */
    private void requestDeviceRegistration(InetAddress addr, int port, AmpUuid uuid) {
        log.debug("requestDeviceRegistration: addr={} port={} uuid={}", addr, port, uuid);
        try {
            final RegistrationRequestMsg reqMsg = new RegistrationRequestMsg();
            final AmpMsg msg = reqMsg.buildAmpMsg(uuid, AgentOsgiGlobals.getInstance().getNextAmpSessionId(), addr, port);
            AgentOsgiGlobals.getInstance().amp.send(msg);
        } catch (AmpBuildingException | IOException e) {
            log.debug("Cannot send registration request: {}", e.toString());
        }
    }

    /**
     * The first constructor argument asks for all configuration parameters; a failed send is
     * retried on the next sync, since the parameters stay out of sync.
     */
    private void requestAllConfigurationParameters(InetAddress addr, int port, AmpUuid uuid) {
        log.debug("requestAllConfigurationParameters: addr={} port={} uuid={}", addr, port, uuid);
        try {
            final ConfigurationRequestMsg reqMsg = new ConfigurationRequestMsg(true, false); // true == all configuration parameters
            final AmpMsg msg = reqMsg.buildAmpMsg(uuid, AgentOsgiGlobals.getInstance().getNextAmpSessionId(), addr, port);
            AgentOsgiGlobals.getInstance().amp.send(msg);
        } catch (AmpBuildingException | IOException e) {
            log.debug("Cannot send all configuration params request: {}", e.toString());
        }
    }


    /**
     * Notifies the service first and merges the values into the device afterwards; the change
     * check must see the old values, so reversing the order would make every value look unchanged.
     */
    public void updateDeviceParameters(AbstractChildDevice dev, List<AmpParameter> ampParams, boolean notifyOnlyChanged) {

        Map<Integer, Object> params = new HashMap<Integer, Object>();
        for (AmpParameter p : ampParams) {
            params.put(p.getId(), p.getValue());
        }

        // Without notifyOnlyChanged every received id is notified, even when its value is
        // unchanged; an empty list notifies nothing but still merges nothing.
        Map<Integer, Object> paramsToNotify = params;
        if (notifyOnlyChanged) {
            paramsToNotify = getOnlyChangedParams(dev.getParams(), params);
        }

        // When several entries share an id, the earlier put was overwritten, so only the last
        // value is notified and stored.
        if (!paramsToNotify.isEmpty()) {
            notifDevParametersUpdated(dev, paramsToNotify);
        }

        // The merge is done while holding the device's parameter map, and it adds or overwrites
        // ids without removing any the device did not send.
        synchronized (dev.getParams()) {
            dev.getParams().putAll(params);
        }

    }

    /**
     * Maps each id to its cap file definition and builds an OSGi parameter; ids without a
     * definition and values that fail to build are skipped, and the service is called with what
     * remains, even an empty list.
     */
    private void notifDevParametersUpdated(AbstractChildDevice dev, Map<Integer, Object> params) {
        List<Parameter> notifParams = new LinkedList<Parameter>();

        for (Map.Entry<Integer, Object> entry : params.entrySet()) {
            Integer key = entry.getKey();
            Object value = entry.getValue();

            // lookup param definition using as id
            try {

                // Parameters are keyed by their AS id, which is the id taken from the received AMP
                // parameter.
                final CapFileParameterDefinition paramDef = dev.getCapFile().getParameterDefByAsId(key);

                try {
                    notifParams.add(paramDef.buildOsgiParameter(value));
                } catch (Exception e) {
                    log.debug("Cannot build parameter ({}) for OSGi: {}", paramDef, e.toString());
                }

            } catch (CapFileParameterNotFoundException e) {
                log.debug("Received unknown param ({}) from {}", key, dev);
            }
        }

        service.notifDevParametersUpdated(dev.getOsgiDevice(), notifParams);
    }

    /**
     * An id counts as changed when it has no stored value or its stored value is not equal to the
     * new one; old {1:5, 2:7} and new {1:5, 2:8, 3:0} give {2:8, 3:0}.
     */
    private Map<Integer, Object> getOnlyChangedParams(Map<Integer, Object> oldParams,
            Map<Integer, Object> newParams) {
        Map<Integer, Object> retMap = new HashMap<Integer, Object>();
        Object oldValue;

        for (Map.Entry<Integer, Object> entry : newParams.entrySet()) {
            Integer key = entry.getKey();
            Object value = entry.getValue();

            // A stored null is treated like a missing id, so that key is always reported.
            if ((oldValue = oldParams.get(key)) != null) {
                if (!oldValue.equals(value)) {
                    retMap.put(key, value);
                }
            } else {
                retMap.put(key, value);
            }
        }
        return retMap;
    }

    /**
     * A device goes inactive when more than three sync intervals pass since its last sync, in the
     * same units as getLastSyncMsg(); with an interval of 30000 and a last sync at 1000000 it
     * stays active until the clock passes 1090000.
     */
    private void checkDevicesActivityState() {
        for (AbstractChildDevice dev : AgentOsgiGlobals.getInstance().devManager.getDevices()) {
            // Devices already inactive are skipped, so the unregistered notification is sent only
            // once per lapse, until a sync makes the device active again.
            if (!dev.isActive() || dev.getLastSyncMsg() + (3L * dev.getSyncMsgInterval()) >= System
                    .currentTimeMillis()) {
                continue;
            }

            dev.setActive(false);
            log.debug("Device has become inactive: {}", dev);
            service.notifDeviceUnregistered(dev.getOsgiDevice());
        }
    }

    /**
     * Builds a 6-byte uuid from the counter in big-endian order in the last four bytes; e.g.
     * counter 0x00000102 gives 00 00 00 00 01 02. The counter starts at 1 so the first uuid is not
     * all zeros; the caller skips uuids devices already use.
     */
    private AmpUuid getNextUuid() {
        byte[] uuidBytes = new byte[AmpEngine.AMP_UUID_HDR_LEN];
        uuidBytes[0] = 0;
        uuidBytes[1] = 0;
        uuidBytes[2] = (byte) ((nextUnassignedUUID & 0xFF000000) >> 24);
        uuidBytes[3] = (byte) ((nextUnassignedUUID & 0x00FF0000) >> 16);
        uuidBytes[4] = (byte) ((nextUnassignedUUID & 0x0000FF00) >> 8);
        uuidBytes[5] = (byte) (nextUnassignedUUID & 0x000000FF);

        nextUnassignedUUID++;

        try {
            return new AmpUuid(uuidBytes);
        } catch (AmpException e) {
            return null;
        }
    }

    /**
     * The key for announcingDevs, so announcement state follows the sender's address and port, not
     * its uuid.
     */
    private String buildFromString(AmpMsg msg) {
        return msg.addr.getHostAddress() + ":" + msg.port;
    }

    /**
     * Drops entries whose start time plus ten seconds is past; an entry started at 5000 ms is
     * removed on the first check after 15000 ms.
     */
    public void checkAnnouncementTimeouts() {
        Iterator<Map.Entry<String, Long>> it = announcingDevs.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Long> kv = it.next();
            if ((kv.getValue() + (ANNOUNCEMENT_TIMEOUT * 1000)) < System.currentTimeMillis()) {
                log.debug("Announcement of device from {} timeouted, removing", kv.getKey());
                it.remove();
            }
        }
    }

    /**
     * A later announcement from the same address and port overwrites the start time, which
     * restarts its timeout.
     */
    public void addAnnouncingDev(AmpMsg msg) {
        String from = buildFromString(msg);
        Long startTime = System.currentTimeMillis();
        log.debug("Started announcement of dev from {} at {}", from, startTime);

        announcingDevs.put(from, startTime);
    }

    /**
     * Used to drop sync reports while an announcement from the same host and port is open.
     */
    public boolean isFromAnnouncingDev(AmpMsg msg) {
        return announcingDevs.containsKey(buildFromString(msg));
    }

    /**
     * Removing a key that is absent does nothing, so both the finish response and the failure
     * paths can call this freely.
     */
    public void removeAnnouncingDev(AmpMsg msg) {
        announcingDevs.remove(buildFromString(msg));
    }

    /**
     * A uuid is usable only if it is not all zeros and no known device already has it; the check
     * scans every device.
     */
    private boolean isValidUuid(AmpUuid uuid) {
        if (uuid.isZeros()) {
            return false;
        }

        for (AbstractChildDevice dev : AgentOsgiGlobals.getInstance().devManager.getDevices()) {
            if (dev.getAmpUuid().equals(uuid)) {
                return false;
            }
        }
        return true;
    }

}
