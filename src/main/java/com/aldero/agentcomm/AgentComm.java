/*
 * Sends every agent message through sendMsg. It prepares the message, attaches the current session
 * cookies, sends it with the HTTP client chosen by global settings, updates the cookies from the
 * reply, and then validates and parses the reply. Synchronous status reporting also keeps a
 * schedule: sendSynchronousStatus computes the next send time, and getMillisToNextSyncStatus and
 * isReadyToSendSyncStatus read it. Before a status send, devices are announced when any active one
 * lacks a UUID. A change of session cookies resets the sync state of all managed devices and of
 * the topology.
 */
package com.aldero.agentcomm;

import com.aldero.agent.DeviceManager;
import com.aldero.agent.TopologyManager;
import com.aldero.agentcomm.http.GeClientConnectionWithTokens;
import com.aldero.agentcomm.model.Alarm;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.Notification;
import com.aldero.agentcomm.msgs.AgentAsyncAlarmMsg;
import com.aldero.agentcomm.msgs.AgentAsyncNotifMsg;
import com.aldero.agentcomm.msgs.AgentAsyncTaskDetailsMsg;
import com.aldero.agentcomm.msgs.AgentAsyncTaskResultsMsg;
import com.aldero.agentcomm.msgs.AgentDeviceAnnouncement;
import com.aldero.agentcomm.msgs.AgentMsg;
import com.aldero.agentcomm.msgs.AgentSyncStatusAMsg;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskResults;
import com.aldero.osgiagent.impl.AgentOsgiGlobals;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main library class.
 */
public final class AgentComm
{

	private final static Logger log = LoggerFactory.getLogger(AgentComm.class.getName());

	/** Airsync HTTP protocol version. */
	public static final int HTTP_PROTOCOL_VERSION = 8;
	/** Airsync HTTP protocol version type. */
	public static final char HTTP_PROTOCOL_VERSION_TYPE = 'A';

	/** Settings */
	private final AgentSettings settings;

	/** Agent mode */
	private final AgentMode mode;

	/** Agent HW device */
	private final DeviceInfo deviceInfo;

	/** Base server URI string . */
	private final String baseUri;

	/** Date of next synchronous message */
	private long nextSyncMsg;
	/** Date of last synchronous message */
	private long lastSyncMsg;
	/** Calculated base time of next synchronous message */
	private long nextSyncMsgCalculation;

	/** Session cookies */
	private AgentCookies cookies;

	/** Random numbers generator */
	private final Random r;


	/**
	 * Creates instance of {@link AgentComm}.
	 * 
	 * @param mode
	 *            mode of agent
	 * @param dev
	 *            device
	 * @param settings
	 *            settings
	 * @throws AgentException
	 */
	public AgentComm(AgentMode mode, DeviceInfo dev, AgentSettings settings) throws AgentException
	{
		// Validation runs before any field is set, so invalid settings fail construction outright.
		settings.validate();

		this.mode = mode;
		this.deviceInfo = dev;
		this.settings = settings;
		this.baseUri = buildBaseUriStr();

		// Starting nextSyncMsg at 0 makes isReadyToSendSyncStatus true right away, while the
		// schedule base starts at construction time.
		nextSyncMsg = 0;
		lastSyncMsg = 0;
		nextSyncMsgCalculation = System.currentTimeMillis();
		r = new Random(System.currentTimeMillis());

		cookies = AgentCookies.loadFromFile();
	}

	public boolean isConcentratorMode()
	{
		return mode == AgentMode.CONCENTRATOR;
	}

	public AgentSettings getSettings()
	{
		return this.settings;
	}

	public DeviceInfo getDeviceInfo()
	{
		return this.deviceInfo;
	}

	public String getBaseUri()
	{
		return this.baseUri;
	}

	/**
	 * Sends an already prepared message using the registered GE HTTP client.
	 */
	private AgentResponse sendPreparedMsg(AgentMsg msg) throws AgentConnectionException
	{
		// The global flag picks the client. If the chosen client is not registered, the send fails
		// with a connection error instead of trying the other client.
		if(AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens)
		{
			if(AgentOsgiGlobals.getInstance().httpClientNoUaa != null)
			{
				log.debug("Using GE Http Client without UAA");
				return GeClientConnectionWithTokens.sendMessage(baseUri, msg, AgentOsgiGlobals.getInstance().httpClientNoUaa);
			}
			else
			{
				throw new AgentConnectionException("GE Http Client (without UAA) not registered!");
			}

		} else
		{
			if(AgentOsgiGlobals.getInstance().httpClientUaa != null)
			{
				log.trace("Using GE Http Client with UAA");

				return GeClientConnectionWithTokens.sendMessage(baseUri, msg, AgentOsgiGlobals.getInstance().httpClientUaa);
			}
			else
			{
				throw new AgentConnectionException("GE Http Client (with UAA) not registered!");
			}
		}

	}

	public AgentResponse sendMsg(AgentMsg msg) throws AgentException
	{
		msg.prepareRequestMsg();
		msg.setCookies(cookies);
		msg.printMsgInfo();

		AgentResponse resp = sendPreparedMsg(msg);

		resp.printInfo();
		// Cookies are handled before validation, so a cookie change takes effect even when the
		// response then fails validation or parsing.
		handleCookies(resp);

		msg.validateResponseMsg(resp);

		msg.parseResponseMsg(resp);

		return resp;
	}

	public AgentResponse sendSynchronousStatus(List<DeviceStatus> devices) throws AgentException
	{
		long currTime = System.currentTimeMillis();

		if (settings.onDemandReportingEnabled)
		{
			// Seconds until reachability expires, rounded up: 2500 ms left gives 3.
			int newInterval = (int) Math.ceil((settings.getReachabilityExpirationTime() - currTime) / 1000.0);

			if (newInterval <= 0)
			{
				// Thrown before lastSyncMsg is updated, so an expired device leaves the timing
				// state untouched.
				throw new AgentException("Device reachability expired (cloud reporting mode: ON_DEMAND)");
			}

			settings.setSyncMsgInterval(newInterval);
		} else
		{
			// First call, or the last send at most one interval before the scheduled time: keep the
			// fixed schedule by stepping whole intervals past now. Otherwise, e.g. after the
			// interval was shortened, restart the schedule from now.
			if (lastSyncMsg == 0 || (lastSyncMsg + (1000 * settings.getSyncMsgInterval())) >= nextSyncMsgCalculation)
				while (nextSyncMsgCalculation <= currTime)
				{
					// Example with a 60 s interval: with base T and a first call at T+150 s, the
					// base steps through T+60 s and T+120 s to T+180 s.
					nextSyncMsgCalculation += 1000 * settings.getSyncMsgInterval();
				}
			else
			{
				nextSyncMsgCalculation = currTime + (1000 * settings.getSyncMsgInterval());
			}

			// Offset and random backoff are both in seconds. An offset of 5 and a backoff of 10
			// give a delay of 5 to 14 s after the base.
			long delay = settings.getSyncMsgOffset() + (settings.getSyncMsgBackoff() > 0 ? r.nextInt(settings.getSyncMsgBackoff()) : 0);
			nextSyncMsg = nextSyncMsgCalculation + (1000 * delay);
		}
		// Set in both reporting modes and before the announcement, so a schedule that has already
		// advanced stays advanced if the announcement or the send then fails.
		lastSyncMsg = currTime;

		if (!allActiveDevicesHaveUUIDs(devices))
		{
			performDeviceAnnouncement(devices);
		}

		AgentSyncStatusAMsg syncMsg = new AgentSyncStatusAMsg(devices, this);
		return sendMsg(syncMsg);
	}

	/**
	 * Sends asynchronous alarms message to cloud.
	 * 
	 * @param alarms
	 *            alarms to be sent
	 * @throws AgentException
	 */
	public AgentResponse sendAsynchronousAlarms(List<Alarm> alarms) throws AgentException
	{
		return sendAsynchronousAlarms(alarms, deviceInfo);
	}

	public AgentResponse sendAsynchronousAlarms(List<Alarm> alarms, DeviceInfo dev) throws AgentException
	{
		AgentMsg msg = new AgentAsyncAlarmMsg(alarms, this, dev);
		return sendMsg(msg);
	}

	public AgentResponse sendAsynchronousNotifications(List<Notification> notifications) throws AgentException
	{
		return sendAsynchronousNotifications(notifications, deviceInfo);
	}

	public AgentResponse sendAsynchronousNotifications(List<Notification> notifications, DeviceInfo dev) throws AgentException
	{
		// Notifications and task-details requests need the device's UUID, unlike alarms and task
		// results, which are sent without this check.
		if (!dev.hasUUID())
		{
			throw new AgentException("Parent UUID is missing");
		}

		AgentMsg msg = new AgentAsyncNotifMsg(notifications, this, dev);
		return sendMsg(msg);
	}

	public AgentResponse sendAsynchronousTaskDetails(TaskId task) throws AgentException
	{
		return sendAsynchronousTaskDetails(task, deviceInfo);
	}

	public AgentResponse sendAsynchronousTaskDetails(TaskId task, DeviceInfo dev) throws AgentException
	{
		if (!dev.hasUUID())
		{
			throw new AgentException("Parent UUID is missing");
		}

		AgentMsg msg = new AgentAsyncTaskDetailsMsg(task, this, dev);
		return sendMsg(msg);
	}

	public AgentResponse sendAsynchronousTaskResults(TaskResults taskResults) throws AgentException
	{
		return sendAsynchronousTaskResults(taskResults, deviceInfo);
	}

	public AgentResponse sendAsynchronousTaskResults(TaskResults taskResults, DeviceInfo dev) throws AgentException
	{
		AgentMsg msg = new AgentAsyncTaskResultsMsg(taskResults, this, dev);
		return sendMsg(msg);
	}

	/**
	 * Gets time in milliseconds to next synchronous status message (with
	 * backoff). Returns 0 if agent should be ready to send next synchronous
	 * message.
	 */
	public Long getMillisToNextSyncStatus()
	{
		if (settings.onDemandReportingEnabled)
		{
			// On-demand mode has no fixed schedule: a constant 100 ms is returned here, and
			// isReadyToSendSyncStatus always returns false.
			return 100L;
		}
		return Math.max(nextSyncMsg - System.currentTimeMillis(), 0);
	}

	/**
	 * Returns <b>true</b> if synchronous status message should be send now.
	 */
	public boolean isReadyToSendSyncStatus()
	{
		if (settings.onDemandReportingEnabled)
		{
			return false;
		}
		return System.currentTimeMillis() >= nextSyncMsg;
	}

	private String buildBaseUriStr()
	{
		StringBuilder sb = new StringBuilder(50);

		if (settings.getUseSecureConn())
		{
			sb.append("https://");
		} else
		{
			sb.append("http://");
		}

		sb.append(settings.getServerHost());
		sb.append(":");
		sb.append(settings.getServerPort());

		return sb.toString();
	}

	private void performDeviceAnnouncement(List<DeviceStatus> devices) throws AgentException
	{
		log.debug("Performing device announcement: {}", devices);
		AgentDeviceAnnouncement annMsg = new AgentDeviceAnnouncement(devices, this);
		sendMsg(annMsg);

		// The check repeats after the announcement exchange. If any active device still lacks a
		// UUID, the sync status message is not sent.
		if (!allActiveDevicesHaveUUIDs(devices))
		{
			throw new AgentException("Some devices are missing UUIDs, skipped sync status message");
		}
	}

	private void handleCookies(AgentResponse resp)
	{
		// The first cookies received are adopted. The comparison below then finds them equal, so
		// adoption alone does not reset any device.
		if (cookies.areNull() && !resp.getCookies().areNull())
		{
			cookies = resp.getCookies();
			cookies.saveToFile();
		}

		// Any differing cookies, including a reply whose two cookie values are both null, are
		// treated as a new session. UUIDs and all sync flags are cleared on every managed device,
		// and the topology is marked out of sync and unsent, so active devices get announced again
		// before the next status send.
		if (!cookies.areNull() && !cookies.equals(resp.getCookies()))
		{
			for (DeviceStatus dev : DeviceManager.getInstance().getDevices())
			{
				dev.getInfo().setUUID(null);
				dev.setConfigInSync(false);
				dev.setReportedInSyncMsg(false);
				dev.setUpgradeStatusReported(false);
				dev.setRegistrationInSync(false);
			}
			TopologyManager.getInstance().setTopologyInSync(false);
			TopologyManager.getInstance().setInitialTopologySent(false);
			
			cookies = resp.getCookies();
			cookies.saveToFile();
		}
	}

	private boolean allActiveDevicesHaveUUIDs(List<DeviceStatus> devices)
	{
		// Inactive devices are ignored, and an empty list counts as all having UUIDs.
		for (DeviceStatus dev : devices)
		{
			if (dev.getIsActive() && !dev.getInfo().hasUUID())
			{
				return false;
			}
		}
		return true;
	}

	public void printInfo()
	{
		if (!log.isInfoEnabled())
		{
			return;
		}

		log.debug("Airsync HTTP protocol version: {}/{}", HTTP_PROTOCOL_VERSION, HTTP_PROTOCOL_VERSION_TYPE);
		log.debug("Agent mode: {}", mode);
		log.debug("Agent info: {}", deviceInfo);
		log.debug("Base URI: {}", baseUri);
		log.debug("Settings: {}", settings);
	}

}
