package com.aldero.osgiagent.api;

import com.aldero.osgiagent.model.Device;
import com.aldero.osgiagent.model.Parameter;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * The service the agent bundle provides to other bundles. Every call is asynchronous; the
 * {@link Result} carries the value or an error code.
 */
public interface DevicesFacade {

    /**
     * Returns at once; get() on the Future blocks until the Result is ready.
     */
    public Future<Result<Collection<Device>>> getDevices();

    public Future<Result<Collection<Parameter>>> getAllParameters(String deviceId);

    /**
     * parameterId is the OSGi id, as in DefinedParameter and Parameter.getId.
     */
    public Future<Result<Parameter>> getParameter(String deviceId, int parameterId);

    public Future<Result<Void>> setParameter(String deviceId, Parameter parameter);

    /**
     * Sets several parameters of one device in one request: all or nothing.
     */
    public Future<Result<Void>> setParameters(String deviceId, Collection<Parameter> parameters);

    /**
     * Asks the agent to report to the cloud now and keep the device reachable for the given
     * number of seconds.
     */
    public Future<Result<Void>> reportToCloud(int intervalSeconds);
}
