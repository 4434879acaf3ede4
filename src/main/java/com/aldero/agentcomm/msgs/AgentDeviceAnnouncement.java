/*
 * Announces the local devices that still lack a server UUID, then stores the UUIDs the server
 * hands back. The constructor keeps the device list and takes the activation code from the
 * settings. prepareRequestMsg must run first to POST the JSON body to the announcement path. On a
 * 200 reply, parseResponseMsg matches each returned did against that same list and writes the UUID
 * into the matching device's info in place.
 */
package com.aldero.agentcomm.msgs;

import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.DeviceStatus;

import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentDeviceAnnouncement extends AgentMsg
{
    private static final Logger log = LoggerFactory.getLogger(AgentDeviceAnnouncement.class.getName());

    /**
     * The build step reads this list and parseResponseMsg changes the very same DeviceStatus
     * objects, so UUIDs land on the caller's devices.
     */
    List<DeviceStatus> devices;

    /**
     * Package-visible, and read by AgentMsg.printMsgInfo, which replaces all but its last four
     * characters with **** in logged content.
     */
    String activation_code;

    public AgentDeviceAnnouncement(List<DeviceStatus> devices,
                                   AgentComm comm)
    {
        super(comm, comm.getDeviceInfo());

        this.devices = devices;
        this.activation_code = comm.getSettings().getActivationCode();
    }

    private String buildMsgContent() throws AgentException
    {
        JSONObject mainObj = new JSONObject();
        JSONArray devArr = new JSONArray();

        for (DeviceStatus device : devices)
        {
            // Only active devices without a UUID are announced. Once parseResponseMsg has set a
            // UUID, later announcements skip that device. If every device is skipped, the body
            // still goes out with an empty device_list.
            if (!device.getIsActive() || device.getInfo().hasUUID()) {
                continue;
            }

            try {
                JSONObject devObj = new JSONObject();
                devObj.put("did", device.getInfo().getDeviceId());
                devObj.put("name", device.getInfo().getDeviceName());

                // Hex, zero-padded to 8 digits: a model id of 255 becomes 000000ff.
                String devModel = String.format("%08x", device.getInfo().getModelId());
                devObj.put("dev_model", devModel);

                // Hex, zero-padded to 4 digits: a software version of 258 becomes 0102.
                String swVer = String.format("%04x", device.getInfo().getSoftwareVersion());
                devObj.put("sw_version", swVer);

                // The object is added only after all four puts succeed, so a device whose put
                // throws is left out whole rather than half-written.
                devArr.put(devObj);
            } catch (JSONException e) {
                // just ignore this device (if any fields not set)
                log.debug("Cannot add device to announce, ignoring: {}", e.toString());
            }
        }

        // A failure here can't be skipped the way a single device can, so it becomes an
        // AgentException and prepareRequestMsg sets no content.
        try {
            mainObj.put("activation_code", activation_code);
            mainObj.put("device_list", devArr);
        } catch (JSONException e) {
            log.debug(e.toString());
            throw new AgentException(e.getMessage());
        }

        return mainObj.toString();
    }

    public void prepareRequestMsg() throws AgentException
    {
        String uri = String.format("/%d/device_announcement", AgentComm.HTTP_PROTOCOL_VERSION);
        setUri(uri);
        setPostRequestMethod();
        // Content must be set before setPropertyContentLength, which measures the UTF-8 bytes of
        // the content field.
        setMsgContent(buildMsgContent());
        setPropertyContentLength();
        setPropertyContentType(MsgContentType.JSON_UTF8);
        setPropertyDate();
        setPropertyUserAgent( dev.getUserAgent() );
    }

    public void parseResponseMsg(AgentResponse resp) throws AgentException
    {
        // A code other than 200, or a null body, leaves every UUID unchanged without error, and
        // validateResponseMsg accepts any response.
        if (resp.checkResponseCode(200)) {
            String json = resp.getContent();

            if (json != null)
            {
                try {
                    JSONTokener tokener = new JSONTokener(json);
                    JSONObject obj = new JSONObject(tokener);
                    // A missing uuid_list, or an entry without did or uuid, throws JSONException
                    // and ends the parse as an AgentException. UUIDs already set from earlier
                    // entries stay set.
                    JSONArray devArray = obj.getJSONArray("uuid_list");

                    for (int i = 0; i < devArray.length(); i++) {
                        final String did = devArray.getJSONObject(i).getString("did");
                        final String uuid = devArray.getJSONObject(i).getString("uuid");

                        // Every device with a matching did is updated, so duplicate ids all get
                        // the same UUID. A did with no match is ignored.
                        for (DeviceStatus device : devices) {

                            if (did.equals(device.getInfo().getDeviceId())) {
                                final String oldUUID = device.getInfo().getUUID();

                                // A first assignment, where the old UUID is null, is not logged;
                                // only a replaced, different UUID is.
                                if (oldUUID != null && !uuid.equals(oldUUID)) {
                                    log.debug("Device UUID has changed (did={}): {} > {}",
                                            did, oldUUID, uuid);
                                }

                                device.getInfo().setUUID(uuid);
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    throw new AgentException(e.getMessage());
                }
            }
        }
    }

    public boolean validateResponseMsg(AgentResponse resp) throws AgentException
    {
        return true;
    }
}
