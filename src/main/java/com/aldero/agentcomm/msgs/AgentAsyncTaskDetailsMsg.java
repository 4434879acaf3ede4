/*
 * Builds a GET request that reads one task and, when the reply comes back, only logs its outcome.
 * prepareRequestMsg takes the request path straight from the task id and sets the method, date and
 * user agent. It leaves content, length and type unset. parseResponseMsg does nothing, and
 * validateResponseMsg reports every response as valid.
 */
package com.aldero.agentcomm.msgs;

import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.tasks.TaskId;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAsyncTaskDetailsMsg extends AgentMsg
{
    private static final Logger log = LoggerFactory.getLogger(AgentAsyncTaskDetailsMsg.class.getName());
    private final TaskId taskId;

    public AgentAsyncTaskDetailsMsg(TaskId taskId,
                                    AgentComm comm,
                                    DeviceInfo dev)
    {
        super(comm, dev);

        this.taskId = taskId;
    }

    public void prepareRequestMsg() throws AgentException {

        // The task id string is used as the whole URI, with no protocol version prefix added here.
        setUri(taskId.getId());
        // No content is set, so isContent() stays false and no Content-Length or Content-Type
        // property is produced.
        setGetRequestMethod();
        setPropertyDate();
        setPropertyUserAgent( dev.getUserAgent() );
    }

    /**
     * Implementation of parseResponseMsg interface.
     *
     * @param resp - HTTP response object.
     * @throws AgentException
     */
    public void parseResponseMsg(AgentResponse resp) throws AgentException {
        // do nothing
    }

    /**
     * Implementation of validateResponseMsg interface; only logs the response code.
     *
     * @param resp - HTTP response object.
     * @return always true.
     * @throws AgentException
     */
    public boolean validateResponseMsg(AgentResponse resp) throws AgentException {

        // The response code only chooses a debug line. An unlisted code such as 500 falls to the
        // default branch and is not logged. Every branch reaches the same return true, so the
        // caller cannot tell success from failure.
        switch (resp.getRespCode()) {
            case HttpURLConnection.HTTP_OK: {
                log.debug("{}: operation succeeded", taskId);

                break;
            }
            case HttpURLConnection.HTTP_GONE: {
                log.debug("{}: task has been canceled", taskId);

                break;
            }
            case HttpURLConnection.HTTP_BAD_METHOD: {
                log.debug("{}: method other that POST is used on this resource", taskId);

                break;
            }
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                log.debug("{}: get message was malformed", taskId);

                break;
            }
            case HttpURLConnection.HTTP_NOT_FOUND: {
                log.debug("{}: task not exist", taskId);

                break;
            }
            default: {
                break;
            }
        }

        return true;
    }


}
