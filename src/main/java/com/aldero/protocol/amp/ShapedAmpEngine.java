/*
 * Extends AmpEngine so that, when the shaper is enabled, four package request types go into a
 * bounded FIFO and are released in byte budgets, while all other messages go straight to the base
 * send. Two entry points share rate state. calculateRxRate turns growth of the inherited
 * rxBytesCnt into a receive rate. checkQueue uses that rate to choose the high or low transmit
 * limit, then sends as many whole queued messages as fit. Both compute rates as if called once per
 * configured period. init must run first to load settings, reset rate state and restart the CSV
 * log that each checkQueue round appends a row to.
 */
package com.aldero.protocol.amp;

import com.aldero.osgiagent.impl.AgentOsgiProperties;
import com.aldero.osgiagent.impl.AgentOsgiProperties.Prop;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapedAmpEngine extends AmpEngine
{

    private static final Logger log = LoggerFactory.getLogger(ShapedAmpEngine.class.getName());
    private static final String TAG = "ShapedAmpEngine: ";

    /**
     * Fallbacks for absent properties; periods are in ms, rates and thresholds in bytes per
     * second, matching the CSV header labels.
     */
    private static final int    DEFAULT_RX_RATE_CALC_PERIOD   = 5000;
    private static final int    DEFAULT_TX_SEND_PERIOD        = 1000;
    private static final int    DEFAULT_TX_MAX_RATE           = 10000;
    private static final int    DEFAULT_TX_MIN_RATE           = 9000;
    private static final int    DEFAULT_RX_THRESHOLD_HIGH     = 10000;
    private static final int    DEFAULT_RX_THRESHOLD_LOW      = 9000;
    /**
     * Caps txBorrowCounter, so a bucket holds at most six periods' worth of bytes.
     */
    private static final int    TX_BYTES_BORROW_PERIODS       = 5;

    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String SHAPER_LOG_FILE_PATH = "airsync/shaper_log.csv";
    private static final Charset ENCODING            = StandardCharsets.UTF_8;

    /**
     * When the queue already holds this many messages, send drops a shaped message without logging
     * or throwing.
     */
    private static final int    SENDING_QUEUE_MAX_LEN        = 50;

    /**
     * FIFO of deferred messages; nothing here synchronizes send against checkQueue.
     */
    private final Queue<AmpFragMsg> msgQueue;

    /**
     * Starts at 0, so the first rate computed counts every byte received before that call.
     */
    private long rxBytesPrev = 0;
    private double rxRate;
    private int txRateLimit;
    /**
     * Extra periods of budget added to the bucket after rounds that sent nothing.
     */
    private int txBorrowCounter;

    /**
     * Both timestamps are written into each CSV row.
     */
    private long rxRateTimestamp;
    private long txRateTimestamp;

    /* Traffic Shaper Parameters */
    protected boolean otaShaperEnabled = false;
    protected int otaShaperRxCalcPeriod = -1;
    protected int otaShaperTxSendPeriod = -1;
    protected int otaShaperTxMaxRate = -1;
    protected int otaShaperTxMinRate = -1;
    protected int otaShaperRxThresholdHigh = -1;
    protected int otaShaperRxThresholdLow = -1;

    public ShapedAmpEngine()
    {
        super();
        this.msgQueue = new LinkedList<>();
    }

    /**
     * Package-private setup: reads each shaper property or its default, starts at the high TX
     * limit with no borrowing, and recreates the log file.
     */
    void init(DatagramSocket socket, Map<String, ?> properties)
    {
        super.init(socket);

        this.otaShaperEnabled = AgentOsgiProperties.getBoolValue(properties, Prop.OTA_SHAPER_ENABLED, false);
        this.otaShaperRxCalcPeriod = AgentOsgiProperties.getIntValue(properties, Prop.OTA_SHAPER_RX_RATE_CALC_PERIOD, DEFAULT_RX_RATE_CALC_PERIOD);
        this.otaShaperTxSendPeriod = AgentOsgiProperties.getIntValue(properties, Prop.OTA_SHAPER_TX_SEND_PERIOD, DEFAULT_TX_SEND_PERIOD);
        this.otaShaperRxThresholdHigh = AgentOsgiProperties.getIntValue(properties, Prop.OTA_SHAPER_RX_THRESHOLD_HIGH, DEFAULT_RX_THRESHOLD_HIGH);
        this.otaShaperRxThresholdLow = AgentOsgiProperties.getIntValue(properties, Prop.OTA_SHAPER_RX_THRESHOLD_LOW, DEFAULT_RX_THRESHOLD_LOW);
        this.otaShaperTxMaxRate = AgentOsgiProperties.getIntValue(properties, Prop.OTA_SHAPER_TX_MAX_RATE, DEFAULT_TX_MAX_RATE);
        this.otaShaperTxMinRate = AgentOsgiProperties.getIntValue(properties, Prop.OTA_SHAPER_TX_MIN_RATE, DEFAULT_TX_MIN_RATE);
        this.rxRate = 0.0;
        this.txRateLimit = this.otaShaperTxMaxRate;
        this.txBorrowCounter = 0;
        long now = System.currentTimeMillis();
        this.rxRateTimestamp = now;
        this.txRateTimestamp = now;

        printShaperConfiguration();
        logFileInit();
    }

    @Override
    protected void send(AmpFragMsg msg) throws IOException
    {
        log.trace(TAG + "send()");
        if (this.otaShaperEnabled)
        {
            // Only these four types are shaped; they are queued or dropped and the method returns
            // without sending.
            switch (msg.mainTlv)
            {
                case PACKAGE_DELIVERY_NOTIF_REQ:
                case PACKAGE_DELIVERY_STATUS_REQ:
                case PACKAGE_DELIVERY_ABORT_REQ:
                case PACKAGE_BLOCK_NOTIF_REQ:
                    if (this.msgQueue.size() < SENDING_QUEUE_MAX_LEN)
                    {
                        this.msgQueue.add(msg);
                    }
                    return;
                default:
                    break;
            }
        }
        super.send(msg);
    }

    /**
     * One shaping round: update the limit, size the bucket, drain the queue, adjust borrowing and
     * log a row.
     */
    public void checkQueue()
    {
        this.txRateTimestamp = System.currentTimeMillis();
        log.trace(TAG + "Checking sending queue");

        // Hysteresis: the limit switches only when the rate passes the far threshold and the limit
        // sits at the opposite level, so with defaults a rate of 9500 B/s keeps whatever limit is
        // current; each switch also clears borrowing.
        if ((this.rxRate < this.otaShaperRxThresholdLow) && (this.txRateLimit == this.otaShaperTxMinRate))
        {
            this.txRateLimit = this.otaShaperTxMaxRate;
            this.txBorrowCounter = 0;
        } else if ((this.rxRate > this.otaShaperRxThresholdHigh) && (this.txRateLimit == this.otaShaperTxMaxRate))
        {
            this.txRateLimit = this.otaShaperTxMinRate;
            this.txBorrowCounter = 0;
        }
        // Integer arithmetic; e.g. limit 10000 B/s, period 1000 ms and counter 2 give
        // 10000*1000/1000*3 = 30000 bytes.
        int bucketSize = ((this.txRateLimit * this.otaShaperTxSendPeriod / 1000) * (1 + this.txBorrowCounter)); // bytes for one period, times borrowed periods
        int bytesSent = 0;

        log.trace(TAG + "TX rate limit: {} [B/s]", this.txRateLimit);
        log.trace(TAG + "Bytes available: {} [B]", bucketSize);
        log.trace(TAG + "Messages in queue: {}", this.msgQueue.size());

        boolean anythingSent = false;
        // Whole messages in FIFO order; a head that does not fit ends the round even if later
        // messages are smaller, so nothing is reordered.
        while (bytesSent < bucketSize)
        {
            AmpFragMsg nextMsg = this.msgQueue.peek();
            if (nextMsg == null)
            {
                log.trace(TAG + "No message to send");
                break;
            }

            if (nextMsg.msg_len > (bucketSize  - bytesSent))
            {
                log.trace(TAG + "Message too long: {} [B]", nextMsg.msg_len);
                break;
            }
            // A failed send is only logged; the message is still removed and its bytes counted, so
            // it is not retried.
            try {
                super.send(nextMsg);
            } catch (IOException e) {
                log.debug(TAG + "Cannot send message: {}", e.toString());
            }
            this.msgQueue.remove(nextMsg);
            anythingSent = true;
            log.trace(TAG + "Message sent: {} [B]", nextMsg.msg_len);
            bytesSent += nextMsg.msg_len;
            log.trace(TAG + "Bytes left: {} [B]", (bucketSize - bytesSent));
        }
        // A round that sent anything resets borrowing; an idle round, including one with an empty
        // queue, raises it by one up to the cap.
        if (anythingSent)
        {
            this.txBorrowCounter = 0;
        } else {
            this.txBorrowCounter = Math.min(TX_BYTES_BORROW_PERIODS, ++this.txBorrowCounter);
        }

        // Achieved rate; e.g. 7000 B sent in a 1000 ms period gives 7000.0 B/s.
        double txRealRate = (bytesSent * 1000.0 / this.otaShaperTxSendPeriod);
        // Column order matches the last header line written by logFileInit.
        StringBuilder sb = new StringBuilder(50);
        sb.append(this.txRateTimestamp);
        sb.append(";");
        sb.append(bucketSize);
        sb.append(";");
        sb.append(this.txRateLimit);
        sb.append(";");
        sb.append(bytesSent);
        sb.append(";");
        sb.append(txRealRate);
        sb.append(";");
        sb.append(this.rxRate);
        sb.append(";");
        sb.append(this.rxRateTimestamp);
        appendToLogFile(sb.toString());
    }

    /**
     * Uses the configured period, not measured elapsed time; e.g. 60000 new bytes over 5000 ms
     * give 12000.0 B/s, which is above the default high threshold and drops the TX limit at the
     * next checkQueue.
     */
    public void calculateRxRate()
    {
        this.rxRateTimestamp = System.currentTimeMillis();
        // One snapshot feeds both the rate and the stored previous value, so bytes arriving in
        // between are counted next time.
        long rxBytesCurr = rxBytesCnt;
        this.rxRate = ((rxBytesCurr - this.rxBytesPrev) * 1000.0 / this.otaShaperRxCalcPeriod);
        log.trace(TAG + "RX rate: {} [B/s]", this.rxRate);
        this.rxBytesPrev = rxBytesCurr;
    }

    /**
     * Logs every shaper setting once per init at debug level.
     */
    private void printShaperConfiguration()
    {
        StringBuilder sb = new StringBuilder(50);
        sb.append("OTA Shaper Configuration [otaShaperEnabled=");
        sb.append(this.otaShaperEnabled);
        sb.append(", otaShaperRxCalcPeriod=");
        sb.append(this.otaShaperRxCalcPeriod);
        sb.append(", otaShaperTxSendPeriod=");
        sb.append(this.otaShaperTxSendPeriod);
        sb.append(", otaShaperTxMaxRate=");
        sb.append(this.otaShaperTxMaxRate);
        sb.append(", otaShaperTxMinRate=");
        sb.append(this.otaShaperTxMinRate);
        sb.append(", otaShaperRxThresholdHigh=");
        sb.append(this.otaShaperRxThresholdHigh);
        sb.append(", otaShaperRxThresholdLow=");
        sb.append(this.otaShaperRxThresholdLow);
        sb.append("]");
        log.debug(TAG + sb.toString());
    }

    /**
     * Each init starts a fresh file: a configuration block of label;value lines followed by the
     * column header row.
     */
    private void logFileInit()
    {
        // Clean-up old log file
        File shaperLogFile = new File(SHAPER_LOG_FILE_PATH);
        if (shaperLogFile.exists())
        {
            shaperLogFile.delete();
        }

	    // Write log file header
        List<String> headers = new ArrayList<String>();
        headers.add("Configuration");
        headers.add(String.format("Shaper enabled;%s", (this.otaShaperEnabled ? "yes" : "no")));
        headers.add(String.format("RX calculation period [ms];%d", this.otaShaperRxCalcPeriod));
        headers.add(String.format("TX limit determination period [ms];%d", this.otaShaperTxSendPeriod));
        headers.add(String.format("RX thershold high [Bps];%d", this.otaShaperRxThresholdHigh));
        headers.add(String.format("RX threshold low [Bps];%d", this.otaShaperRxThresholdLow));
        headers.add(String.format("TX rate limit high [Bps];%d", this.otaShaperTxMaxRate));
        headers.add(String.format("TX rate limit low [Bps];%d", this.otaShaperTxMinRate));
        headers.add("TX timestamp [ms];Bucket size [B];TX OTA rate limit [Bps];Bytes sent [B];TX OTA real rate [Bps];RX rate [Bps];RX timestamp [ms]");
        appendToLogFile(headers);
    }

    /**
     * Opens, appends and closes the file on every call. Write errors are only logged at debug
     * level.
     */
    private void appendToLogFile(List<String> lines)
    {
        Path path = Paths.get(SHAPER_LOG_FILE_PATH);
        try (BufferedWriter bw = Files.newBufferedWriter(path, ENCODING, StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE))
        {
            for(String line : lines)
            {
                bw.write(line);
                bw.newLine();
            }
        }
        catch (IOException e)
        {
            log.debug(TAG + "Could not write to log file");
        }
    }

    /**
     * Wraps one line in a list; checkQueue calls it every round, so the file is reopened each
     * round.
     */
    private void appendToLogFile(String line)
    {
        List<String> lines = new ArrayList<String>();
        lines.add(line);
        appendToLogFile(lines);
    }
}
