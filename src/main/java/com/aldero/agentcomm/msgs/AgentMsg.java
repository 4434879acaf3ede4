package com.aldero.agentcomm.msgs;

import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentCookies;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.utils.DateUtil;
import com.aldero.agentcomm.utils.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents base abstract agent msg in API Server.
 */
public abstract class AgentMsg
{
    private static final Logger log = LoggerFactory.getLogger(AgentMsg.class.getName());

    /** Agent Communication passed to the message object to be possible to use it's functionality*/
    protected final AgentComm comm;

    /** Related device used while building message*/
    protected final DeviceInfo dev;

    protected String uri;
    protected String requestMethod;
    protected String content;

    // properties sent within the message
    protected String propertyContentLength;
    protected String propertyContentType;
    protected String propertyDate;
    protected String propertyUserAgent;
    protected String propertyConnection;
    protected String propertyExpect;

    protected AgentCookies cookies;


    /**
     * Subclasses fill in the request fields in prepareRequestMsg; until then every field is null.
     */
    public AgentMsg(AgentComm comm, DeviceInfo dev) {
        this.comm = comm;
        this.dev = dev;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////////////////////////

    public String getContent() {
        return content;
    }

    public String getUri() {
        return uri;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getPropertyContentLength() {
        return propertyContentLength;
    }

    public String getPropertyContentType() {
        return propertyContentType;
    }

    public String getPropertyDate() {
        return propertyDate;
    }

    public String getPropertyUserAgent() {
        return propertyUserAgent;
    }

    public String getPropertyConnection() {
        return propertyConnection;
    }

    public String getPropertyExpect() {
        return propertyExpect;
    }

    public AgentCookies getCookies() {
        return cookies;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Setters
    ///////////////////////////////////////////////////////////////////////////

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setPostRequestMethod() {
        requestMethod = "POST";
    }

    public void setGetRequestMethod() {
        requestMethod = "GET";
    }

    public void setMsgContent(String content) {
        this.content = content;
    }

    /**
     * The length in bytes of the content encoded as UTF-8.
     */
    public void setPropertyContentLength() {
        if (content != null) {
            propertyContentLength = Integer.toString(content.getBytes(StandardCharsets.UTF_8).length);
        }
    }

    /**
     * Uses the agent's own device info, unlike the overload that takes the user agent of the
     * message's device.
     */
    public void setPropertyUserAgent() {
        setPropertyUserAgent(comm.getDeviceInfo().getUserAgent() );
    }

    public void setPropertyUserAgent(String ua) {
        propertyUserAgent = ua;
    }

    public void setPropertyContentType(String type) {
        propertyContentType = type;
    }

    public void setPropertyContentType(MsgContentType type) {
        propertyContentType = type.toString();
    }

    public void setPropertyConnection(String conn) {
        propertyConnection = conn;
    }

    public void setPropertyExpect(String expect) {
        propertyExpect = expect;
    }

    public void setPropertyDate() {
        Calendar cal = Calendar.getInstance();
        // Date is taken at the time this is called, so it is set when the request is prepared, not
        // when it is sent.
        propertyDate = DateUtil.buildGmtDateString(cal.getTime());
    }

    public void setCookies(AgentCookies cookies) {
        this.cookies = cookies;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Other
    ///////////////////////////////////////////////////////////////////////////

    /** @return flag indicates that body is not empty*/
    public boolean isContent() {
        // Both null and empty content count as having no body.
        return !StringUtil.isNullOrEmpty(content);
    }

    /** Print message info to the debug log stream*/
    public void printMsgInfo() {

        // print only in debug mode
        if (!log.isDebugEnabled()) {
            return;
        }

        // mask the activation code, keeping only its last 4 characters
        String contentToPrint = content;

        // The masking works by string replacement over the whole body, so every occurrence of the
        // unmasked part is replaced.
        if (this instanceof AgentDeviceAnnouncement) {
            AgentDeviceAnnouncement announMsg = (AgentDeviceAnnouncement) this;

            if (contentToPrint != null) {

                // Everything except the last 4 characters is replaced; for example "ABCDEFGH" is
                // logged as "****EFGH". An activation code shorter than 4 characters makes
                // substring throw.
                contentToPrint = contentToPrint.replace( announMsg.activation_code.substring(0, announMsg.activation_code.length()-4), "****");
            }
        }

        // print depends on log level
        if (log.isTraceEnabled()) {
            log.trace("AgentMsg: uri={} reqMethod={} | propContentLength={} propContentType={} propDate={} propUserAgent={} propConnection={} propExpect={} cookies={} | content [{}]: {}",
                    uri, requestMethod,
                    propertyContentLength, propertyContentType, propertyDate, propertyUserAgent, propertyConnection, propertyExpect, cookies,
                    contentToPrint != null ? contentToPrint.length() : 0, contentToPrint
            );
        }
        else {
            log.debug("AgentMsg: uri={} reqMethod={} | content [{}]: {}",
                    uri, requestMethod,
                    contentToPrint != null ? contentToPrint.length() : 0, contentToPrint
            );
        }
    }

    /** Implement method preparing request content as the String containing json object required by server.
     *
     * @throws AgentException
     */
    public abstract void prepareRequestMsg() throws AgentException;

    /** Implement method parsing response content from the String containing json object received from server.
     *
     * @param resp - HTTP response object.
     * @throws AgentException
     * */
    public abstract void parseResponseMsg(AgentResponse resp) throws AgentException;

    /** Validate response params as an HTTP response code, some timestamp, cookie etc.
     *
     * @param resp - HTTP response object.
     * @return flag indicates that message's response is valid.
     * @throws AgentException
     */
    public abstract boolean validateResponseMsg(AgentResponse resp) throws AgentException;
}
