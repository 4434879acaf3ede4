package com.aldero.agentcomm.msgs;

import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.Notification;
import com.aldero.agentcomm.utils.JsonObjectBuilder;
import com.aldero.agentcomm.utils.JsonUtil;

import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a device's notifications as a JSON object holding one "notifications" array, and
 * serializes each notification itself as the JsonObjectBuilder for that array.
 */
public class AgentAsyncNotifMsg extends AgentMsg implements JsonObjectBuilder
{
    private static final Logger log = LoggerFactory.getLogger(AgentAsyncNotifMsg.class.getName());
    private final List<Notification> notifications;

    public AgentAsyncNotifMsg(List<Notification> notifications,
                              AgentComm comm,
                              DeviceInfo dev)
    {
        super(comm, dev);

        this.notifications = notifications;
    }

    private String buildMsgContent() throws AgentException {

        final JSONObject mainObj = new JSONObject();
        // Each notification passes through buildJsonObject below, so an invalid one makes it throw
        // JSONException there.
        final JSONArray array = JsonUtil.buildJsonArray(notifications, this);

        try {
            mainObj.put("notifications", array);
        } catch (JSONException e) {}

        // With an empty notification list the body is still sent, as an object holding an empty
        // "notifications" array.
        return mainObj.toString();
    }

    public void prepareRequestMsg() throws AgentException {

        // The path needs the device UUID, so the device must hold one before this message is
        // prepared.
        final String uri = String.format("/%d/device/%s/notifications", AgentComm.HTTP_PROTOCOL_VERSION, dev.getUUID());
        setUri(uri);
        setPostRequestMethod();
        // Content must be set before the length is computed, because setPropertyContentLength reads
        // the content field.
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
     * @param obj - the notification to serialize.
     * @param jsonObj - the json object to fill.
     * @throws JSONException
     */
    @Override
    public void buildJsonObject(Object obj, JSONObject jsonObj) throws JSONException {

        // The cast holds only while this builder is passed a list of Notification objects.
        final Notification n = (Notification) obj;

        if (!n.isValid()) {
            throw new JSONException("Notification is invalid: " + n.toString());
        } else {
            jsonObj.put("id", n.getId());

            // The "message" key is left out entirely when the notification carries no message.
            if (n.isMsg()) {
                jsonObj.put("message", n.getMsg());
            }
        }
    }
}
