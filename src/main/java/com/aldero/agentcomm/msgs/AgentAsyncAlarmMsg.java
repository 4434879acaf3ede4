package com.aldero.agentcomm.msgs;

import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.Alarm;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.utils.JsonObjectBuilder;
import com.aldero.agentcomm.utils.JsonUtil;

import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a device's alarms as a JSON object holding one "alarms" array, and serializes each alarm
 * itself as the JsonObjectBuilder for that array.
 */
public class AgentAsyncAlarmMsg extends AgentMsg implements JsonObjectBuilder
{
    private static final Logger log = LoggerFactory.getLogger(AgentAsyncAlarmMsg.class.getName());
    private final List<Alarm> alarms;

    public AgentAsyncAlarmMsg(List<Alarm> alarms,
                              AgentComm comm,
                              DeviceInfo dev)
    {
        super(comm, dev);

        this.alarms = alarms;
    }

    private String buildMsgContent() throws AgentException {

        final JSONObject mainObj = new JSONObject();
        // Each alarm passes through buildJsonObject below, so an invalid alarm makes it throw
        // JSONException there.
        final JSONArray array = JsonUtil.buildJsonArray(alarms, this);

        try {
            mainObj.put("alarms", array);
        } catch (JSONException e) {}

        // With an empty alarm list the body is still sent, as an object holding an empty "alarms"
        // array.
        return mainObj.toString();
    }

    public void prepareRequestMsg() throws AgentException {

        // The path needs the device UUID, so the device must hold one before this message is
        // prepared.
        final String uri = String.format("/%d/device/%s/alarms", AgentComm.HTTP_PROTOCOL_VERSION, dev.getUUID());
        setUri(uri);
        setPostRequestMethod();
        // Content must be set before the length is computed, because setPropertyContentLength reads
        // the content field and leaves the length unset while it is null.
        setMsgContent(buildMsgContent());
        setPropertyContentLength();
        setPropertyContentType(MsgContentType.JSON_UTF8);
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

    /**
     * Implementation of the Json Serializer.
     *
     * @param obj - the alarm to serialize.
     * @param jsonObj - the json object to fill.
     * @throws JSONException
     */
    @Override
    public void buildJsonObject(Object obj, JSONObject jsonObj) throws JSONException {

        // The cast holds only while this builder is passed a list of Alarm objects.
        final Alarm a = (Alarm) obj;

        if (!a.isValid()) {
            throw new JSONException("Alarm is invalid: " + a.toString());
        } else {
            jsonObj.put("id", a.getId());
            // State is sent as its string form; the sync status message puts the state object
            // itself.
            jsonObj.put("state", a.getState().toString());

            // The "message" key is left out entirely when the alarm carries no message.
            if (a.isMsg()) {
                jsonObj.put("message", a.getMsg());
            }
        }
    }
}
