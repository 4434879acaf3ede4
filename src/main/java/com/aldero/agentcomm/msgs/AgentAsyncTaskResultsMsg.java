package com.aldero.agentcomm.msgs;

import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.tasks.TaskResults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a task's results to the path given by its task id; the results object supplies both the
 * body and its content type.
 */
public class AgentAsyncTaskResultsMsg extends AgentMsg
{
    private static final Logger log = LoggerFactory.getLogger(AgentAsyncTaskResultsMsg.class.getName());
    private final TaskResults taskResults;

    public AgentAsyncTaskResultsMsg(TaskResults taskResults,
                                    AgentComm comm,
                                    DeviceInfo dev)
    {
        super(comm, dev);

        this.taskResults = taskResults;
    }

    private String buildMsgContent() throws AgentException {
        return taskResults.buildTaskResultsRequestMsgContent();
    }

    public void prepareRequestMsg() throws AgentException {

        // The task id is used as the whole request path, with no prefix added.
        setUri(taskResults.getTaskId().getId());
        setPostRequestMethod();
        // Content must be set before the length is computed, because setPropertyContentLength reads
        // the content field.
        setMsgContent(buildMsgContent());
        setPropertyContentLength();
        // The content type comes from the results object rather than always being JSON.
        setPropertyContentType(taskResults.getMsgContentType());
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
     * Implementation of validateResponseMsg interface.
     *
     * @param resp - HTTP response object.
     * @return - always true; a response code other than 204 is reported by the response object.
     * @throws AgentException
     */
    public boolean validateResponseMsg(AgentResponse resp) throws AgentException {

        resp.expectResponseCode(204);
        return true;
    }


}
