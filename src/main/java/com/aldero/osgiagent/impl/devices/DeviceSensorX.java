/*
 * Exposes a sensor child device's cached parameters to AirSync and OSGi callers, using the
 * CapFile's parameter definitions to map IDs and convert values in both directions. Read methods
 * walk the CapFile definitions and look each one up in the shared params map, skipping definitions
 * with no cached value or a failed conversion. Write methods convert every incoming value to an
 * AmpParameter first, send them together in one configuration change request through
 * requestConfigurationChange, check the device's result code, and only then hand the values to
 * commThread.updateDeviceParameters to refresh the cache. A single bad parameter aborts the batch
 * before anything is sent.
 */
package com.aldero.osgiagent.impl.devices;

import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.capfiles.CapFile;
import com.aldero.capfiles.CapFileParameterDefinition;
import com.aldero.capfiles.CapFileParameterNotFoundException;
import com.aldero.osgiagent.impl.AgentOsgiGlobals;
import com.aldero.osgiagent.impl.OsgiDeviceException;
import com.aldero.osgiagent.impl.OsgiDeviceParameterNotFoundException;
import com.aldero.osgiagent.model.Parameter;
import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpException;
import com.aldero.protocol.amp.AmpMsg;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.msgs.ConfigurationChangeRequestMsg;
import com.aldero.protocol.amp.msgs.ConfigurationChangeResponseMsg;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the parent for all device state; this class adds only the translation between AirSync,
 * OSGi and AMP parameter forms.
 */
public class DeviceSensorX extends AbstractChildDevice {

	private static Logger log = LoggerFactory.getLogger(DeviceSensorX.class.getName());

	public DeviceSensorX(String deviceId, String deviceName, AmpUuid ampUuid,
			CapFile capfile, InetAddress inetAddr, int port) 
	{
		// pass params to parent
		super(deviceId, deviceName, ampUuid, capfile, inetAddr, port);
	}

	/** 
	 * {@inheritDoc}
	 * Returns configuration parameters
	 */
	@Override
	public List<ConfigParam> asGetParameters() 
			throws AgentDDLNotImplementedException, AgentDDLExecutionException 
	{
		// Only non-statistic definitions are included, so the result may be shorter than the
		// CapFile's parameter list, or empty before any values have been stored.
		List<ConfigParam> config = new LinkedList<ConfigParam>();
		// from params build config parameters (by CapFile definitions)
		for (CapFileParameterDefinition paramDef : capfile.getParameters()) {
			// skip statistics
			if (paramDef.isStatistic()) continue;
			// get value
			Object value = params.get(paramDef.getAsId());
			// A missing value is logged and skipped rather than failing the whole call.
			if (value == null) {
				log.debug("Cannot get value of {}; ignoring AirSync config param", paramDef);
				continue;
			}
			try {
				// A conversion failure drops only this parameter; the rest of the list is still
				// returned.
				config.add(paramDef.buildAirSyncConfigParam(value));
			}
			catch (Exception e) {
				log.debug("Cannot add AirSync config param ({}): {}", paramDef, e.toString());
			}
		}
		return config;
	}
	
	/** 
	 * {@inheritDoc}
	 * Set configuration parameters
	 * Updates internal device parameters.
	 */
	@Override
	public boolean asSetParameters(List<ConfigParam> params) 
			throws AgentDDLNotImplementedException, AgentDDLExecutionException 
	{
		log.debug("Set device parameter(s): {} for {}", params, this);
		// An unknown AirSync id throws from the lookup below before any message is built, so
		// nothing reaches the device.
		List<AmpParameter> values = new LinkedList<AmpParameter>();
		for (ConfigParam p : params) {
			CapFileParameterDefinition paramDef = getCapFileParameterDefinitionByAsId(p.getId());
			// add as amp parameter
			try {
				values.add(paramDef.buildAmpParameter(p.getValue()));
			}
			catch (Exception e) {
				log.debug("Cannot build AmpParameter for {}:", paramDef, e);
				// Any one bad value aborts the whole batch, so the device never gets a partial
				// update.
				throw new AgentDDLExecutionException("Cannot build AmpParameter: " + p.getId());
			}
		}
		ConfigurationChangeResponseMsg configChgRsp = null;
		try {
			// All values go out in one request with a 30000 ms (30 s) timeout.
			configChgRsp = requestConfigurationChange(values, 30000);
		}
		catch (AmpException | IOException | TimeoutException e) {
			throw new AgentDDLExecutionException("Error: " + e.toString());
		}
		// A non-zero error code means the device rejected the change; the cache is left untouched
		// because the update below is skipped.
		if (configChgRsp.getResultCodeTlv().getErrorCode() != 0) {
			throw new AgentDDLExecutionException(String.format("Device returned error: code=%s msg=%s", 
					configChgRsp.getResultCodeTlv().getErrorCode(), configChgRsp.getResultCodeTlv().getErrorMsg()));
		}
		// update internal device parameters according to newly received values
		AgentOsgiGlobals.getInstance().commThread.updateDeviceParameters(this, values, true);
		// Every failure throws, so this method never returns false.
		return true;
	}
	
	/** 
	 * {@inheritDoc}
	 * Returns statistic parameters
	 */
	@Override
	public List<StatParam> asGetStatistics() 
			throws AgentDDLNotImplementedException, AgentDDLExecutionException 
	{
		// Mirrors asGetParameters but keeps only statistic definitions, so each definition appears
		// in exactly one of the two lists.
		List<StatParam> stats = new LinkedList<StatParam>();
		// from params build statistics parameters (by CapFile definitions)
		for (CapFileParameterDefinition paramDef : capfile.getParameters()) {
			// skip non-statistics
			if (! paramDef.isStatistic()) continue;
			// get value
			Object value = params.get(paramDef.getAsId());
			if (value == null) {
				log.debug("Cannot get value of {}; ignoring AirSync stat", paramDef);
				continue;
			}
			try {
				stats.add(paramDef.buildAirSyncStatParam(value));
			}
			catch (Exception e) {
				log.debug("Cannot add AirSync stat ({}): {}", paramDef, e.toString());
			}
		}
		return stats;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<Parameter> osgiGetAllParameters() throws OsgiDeviceException {
		// Unlike the AirSync getters there is no statistic filter here, so both configuration and
		// statistic parameters are returned.
		List<Parameter> retParams = new LinkedList<Parameter>();
		// build OSGi params for all CapFile definitions that have a value
		for (CapFileParameterDefinition paramDef : capfile.getParameters()) {
			Object value = params.get(paramDef.getAsId());
			if (value == null) {
				log.debug("Cannot get value of {}; ignoring OSGi param", paramDef);
				continue;
			}
			try {
				Parameter param = paramDef.buildOsgiParameter(value);
				retParams.add(param);
				log.trace("Adding OSGi param: {}", param);
			}
			catch (Exception e) {
				log.debug("Cannot add OSGi param ({}): {}", paramDef, e.toString());
			}
		}
		return retParams;
	}

	/** {@inheritDoc} */
	@Override
	public Parameter osgiGetParameter(int parameterId) throws OsgiDeviceException {
		// An unknown id and a missing value both surface as OsgiDeviceParameterNotFoundException;
		// only the message tells them apart.
		CapFileParameterDefinition paramDef = getCapFileParameterDefinitionByOsgiId(parameterId);
		Object value = params.get(paramDef.getAsId());
		if (value == null) {
			throw new OsgiDeviceParameterNotFoundException("Cannot get value for parameter: " + parameterId);
		}
		try {
			Parameter param = paramDef.buildOsgiParameter(value);
			log.debug("Got OSGi param: {}", param);
			return param;
		}
		catch (Exception e) {
			log.debug("Cannot return OSGi param ({}): {}", paramDef, e.toString());
			// A conversion failure is wrapped in the generic OsgiDeviceException with no code.
			throw new OsgiDeviceException("Unknown error: " + e.toString());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void osgiSetParameter(Parameter parameter) throws OsgiDeviceException {
		// Wrapping the single parameter as a one-element list gives it the same checks and the
		// same single request as a batch.
		osgiSetParameters(Arrays.asList(parameter));
	}
	
	@Override
	public void osgiSetParameters(Collection<Parameter> parameters) throws OsgiDeviceException {
		// Each parameter gets three checks in order, each with its own code: writable (3), valid
		// value (4), convertible (-1). Transport errors give code 7 and a device rejection gives
		// code 6. All checks finish before anything is sent.
		log.debug("Set device parameter(s): {} for {}", parameters, this);
		List<AmpParameter> values = new LinkedList<AmpParameter>();
		for (Parameter p : parameters) {
			CapFileParameterDefinition paramDef = getCapFileParameterDefinitionByOsgiId(p.getId());
			// check writeable
			if (paramDef.isReadOnly()) {
				throw new OsgiDeviceException(3,
						"Parameter not writeable: " + p.getId());
			}
			if (! paramDef.validateValue(p.getValue())) {
				throw new OsgiDeviceException(4,
						String.format("Parameter %s value is invalid: %s", paramDef, p)); 
			}
			// add as amp parameter
			try {
				values.add(paramDef.buildAmpParameter(p.getValue()));
			}
			catch (Exception e) {
				log.debug("Cannot build AmpParameter for {}:", paramDef, e);
				throw new OsgiDeviceException(-1, "Cannot change parameter: " + p.getId());
			}
		}
		// request configuration change to device
		ConfigurationChangeResponseMsg configChgRsp = null;
		try {
			configChgRsp = requestConfigurationChange(values, 30000);
		} catch (AmpException | IOException | TimeoutException e) {
			throw new OsgiDeviceException(7,
					"Error: " + e.toString());
		}
		// evaluate response
		if (configChgRsp.getResultCodeTlv().getErrorCode() != 0) {
			throw new OsgiDeviceException(
						6,
						String.format("Device returned error: code=%s msg=%s", 
								configChgRsp.getResultCodeTlv().getErrorCode(), 
								configChgRsp.getResultCodeTlv().getErrorMsg())
					);
		}
		// update internal device parameters according to newly received values
		AgentOsgiGlobals.getInstance().commThread.updateDeviceParameters(this, values, true);
	}

	/** Returns CapFileParameterDefinition for OSGi parameter ID */
	private CapFileParameterDefinition getCapFileParameterDefinitionByOsgiId(int parameterId) 
			throws OsgiDeviceParameterNotFoundException 
	{
		try {
			// OSGi ids are resolved through the CapFile's GeId lookup, and the CapFile exception
			// is mapped to the OSGi not-found type.
			return capfile.getParameterDefByGeId(parameterId);
		}
		catch (CapFileParameterNotFoundException e) {
			throw new OsgiDeviceParameterNotFoundException("Cannot get parameter definition: " + parameterId);
		}
	}
	
	/** Returns CapFileParameterDefinition for AirSync ID (as AirSync parameter ID is used) */
	private CapFileParameterDefinition getCapFileParameterDefinitionByAsId(String parameterId) 
			throws AgentDDLExecutionException 
	{
		try {
			// The CapFile exception is mapped to AgentDDLExecutionException, so asSetParameters
			// reports an unknown id through its declared exception type.
			return capfile.getParameterDefByAsId(parameterId);
		}
		catch (CapFileParameterNotFoundException e) {
			throw new AgentDDLExecutionException("Cannot get parameter definition: " + parameterId);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void printDetailedInfo() {
		// All output goes to debug level, so nothing is printed unless debug logging is enabled
		// for this class.
		log.debug(">>> {}", toString());
		log.debug("  > ampUuid={} syncMsgInterval={} lastSyncMsg={} paramsInSync={}", 
				ampUuid, syncMsgInterval, lastSyncMsg, paramsInSync);
		log.debug("  > Parameters [{}]: {}", params.size(), params);
		log.debug("  > FW: runningFw={} primaryFw={} standbyFw={}", runningFw, primaryFw, standbyFw);
		log.debug("  > FW: availableFw={} fwUpgrProcess={}", availableFw, fwUpgrProcess);
	}
	
	@Override
	public String toString() {
		// Adds port and syncMsgInterval to the fields shown by the parent's version.
		return String.format(
				"DeviceSensorX [active=%s, inetAddr=%s, port=%s, capfile=%s, ampUuid=%s, " +
				"syncMsgInterval=%s, devInfo=%s]", 
				this.active, this.inetAddr, port, capfile, ampUuid, syncMsgInterval, devInfo);
	}
	
	/** 
	 * Request configuration change. 
	 * Builds configuration change request message, sends it and waits for response. 
	 * @param params AMP parameters with new values
	 * @return Received response
	 */
	public ConfigurationChangeResponseMsg requestConfigurationChange(List<AmpParameter> params, long timeout) 
			throws AmpBuildingException, IOException, TimeoutException, AmpParsingException 
	{
		// The request is addressed by the device's AMP UUID and endpoint, and a new session id is
		// taken from the globals for each call.
		AmpMsg reqMsg = new ConfigurationChangeRequestMsg(params).buildAmpMsg(
				ampUuid, 
				AgentOsgiGlobals.getInstance().getNextAmpSessionId(), 
				inetAddr, 
				port);
		// Blocks for up to timeout ms; a TimeoutException propagates to the caller, which maps it
		// to its own exception type.
		AmpMsg rspMsg = AgentOsgiGlobals.getInstance().amp.sendAndWaitResponse(reqMsg, timeout);
		// Parsing the reply may throw AmpParsingException; the result code is not checked here but
		// by the callers.
		ConfigurationChangeResponseMsg configChgRsp = new ConfigurationChangeResponseMsg(rspMsg);
		log.debug("Received response to config change req: {}", configChgRsp);
		return configChgRsp;
	}
	
}
