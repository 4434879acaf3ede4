/*
 * Sends one agent message over HTTP using the client held by an IHttpClient and turns the reply
 * into an AgentResponse. sendMessage builds the target URI, chooses POST with a UTF-8 text body or
 * GET, applies timeouts from the global agent settings, and copies the message's optional headers
 * and its two session cookies onto the request. After executing the request it reads the body,
 * status line and Set-Cookie headers. readCookie picks each cookie out by name, so the returned
 * AgentCookies carry the same two names that the request sends.
 */
package com.aldero.agentcomm.http;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.aldero.agentcomm.AgentConnectionException;
import com.aldero.agentcomm.AgentCookies;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.msgs.AgentMsg;
import com.aldero.osgiagent.impl.AgentMiscUtils;
import com.aldero.osgiagent.impl.AgentOsgiGlobals;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeClientConnectionWithTokens {

    private final static Logger log = LoggerFactory.getLogger(GeClientConnectionWithTokens.class.getName());
    private static String TAG = "GeHttp: ";

    public static AgentResponse sendMessage(String baseUri, AgentMsg msg, IHttpClient client) throws AgentConnectionException {
        URI uri = null;
        try {
            // The URI is plain string concatenation, so baseUri and msg.getUri() must together
            // supply exactly one separating slash. A malformed result is rethrown as
            // AgentConnectionException carrying only the parser's message.
            uri = new URI(baseUri + msg.getUri());
        } catch (URISyntaxException e) {
            throw new AgentConnectionException(e.getMessage());
        }

        log.trace(TAG + "uri: {}", uri);

        // prepare rest request
        HttpUriRequest request = null;

        // POST requires both the "POST" method and content. A POST message without content, or a
        // method such as PUT, is sent as a GET.
        if ("POST".equals(msg.getRequestMethod()) && msg.isContent()) {
            // create POST method with data
            HttpPost httpPost = new HttpPost(uri);
            EntityBuilder builder = EntityBuilder.create();
            builder.setText(msg.getContent());
            builder.setContentType(ContentType.create("text/plain", StandardCharsets.UTF_8));
            httpPost.setEntity(builder.build());
            request = httpPost;
        } else {
            // every other case is sent as GET
            request = new HttpGet(uri);
        }

        // Copying the client's default config keeps its other settings and overrides only the
        // three timeouts. httpConnectionTimeout is treated as seconds, so 30 becomes 30000 ms each
        // for connecting, leasing a pooled connection and waiting on the socket. The cast to
        // HttpRequestBase holds because both branches create an HttpGet or an HttpPost.
        RequestConfig requestConfig = RequestConfig.copy(client.getDefaultRequestConfig())
                .setConnectTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                .setConnectionRequestTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                .setSocketTimeout(AgentOsgiGlobals.getInstance().httpConnectionTimeout * 1000)
                .build();
        ((HttpRequestBase) request).setConfig(requestConfig);

        // Each header is added only when the message supplies a non-null value, otherwise it is
        // omitted.
        if (msg.getPropertyContentType() != null) {
            request.addHeader("Content-Type", msg.getPropertyContentType());
        }
        if (msg.getPropertyDate() != null) {
            request.addHeader("Date", msg.getPropertyDate());
        }
        if (msg.getPropertyUserAgent() != null) {
            request.addHeader("User-Agent", msg.getPropertyUserAgent());
        }
        if (msg.getPropertyConnection() != null) {
            request.addHeader("Connection", msg.getPropertyConnection());
        }
        if (msg.getPropertyExpect() != null) {
            request.addHeader("Expect", msg.getPropertyExpect());
        }
        // add cookies
        if (!msg.getCookies().areNull()) {
            // Both cookie values are joined into a single Cookie header, always in the order
            // __VCAP_ID__ then JSESSIONID.
            request.addHeader("Cookie", String.format("__VCAP_ID__=%s; JSESSIONID=%s", msg.getCookies().getVcapId(), msg.getCookies().getJsessionId()));
        }

        log.trace(TAG + "request: {}", request);
        log.trace(TAG + "request headers: {}", Arrays.toString(request.getAllHeaders()));

        HttpResponse response = null;
        try {
            response = client.getHttpClient().execute(request);
        } catch (IOException e) {
            throw new AgentConnectionException(String.format("Sending message failed: %s", e.getMessage()));
        }

        // A null response from execute is reported as a failure with no message.
        if (response == null) {
            throw new AgentConnectionException();
        }

        log.trace(TAG + "response={}", response);

        // retrieve response info + cookies
        String content = null;
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            try {
                // The entity stream is read into a string, and a read failure is rethrown using
                // the exception's toString. A response without an entity leaves content null.
                content = AgentMiscUtils.readContent(entity.getContent());
            } catch (IOException e) {
                throw new AgentConnectionException(e.toString());
            }
        }

        // getHeaders returns an empty array when no Set-Cookie header is present. readCookie then
        // yields null for both names.
        Header[] cookies = response.getHeaders("Set-Cookie");

        AgentResponse retval = new AgentResponse();

        retval.setRespCode(response.getStatusLine().getStatusCode());
        retval.setRespMsg(response.getStatusLine().getReasonPhrase());
        retval.setContent(content);
        // A cookie missing from the response is stored as null. For example, a reply setting only
        // JSESSIONID produces AgentCookies(null, thatValue).
        retval.setCookies(new AgentCookies(readCookie(cookies, "__VCAP_ID__"), readCookie(cookies, "JSESSIONID")));

        return retval;
    }

    /**
     * All Set-Cookie headers are scanned in order; the first element whose name matches wins.
     */
    private static String readCookie(Header[] headers, String cookieName) {
        // Names are compared case-sensitively. A header "JSESSIONID=abc; Path=/" parses to an
        // element named JSESSIONID with value abc, with Path kept as a parameter rather than as a
        // separate element.
        for (Header header : headers) {
            if (header.getElements() != null) {
                for (HeaderElement element : header.getElements()) {
                    if (element.getName() != null && element.getName().equals(cookieName)) {
                        log.trace("Found cookie: {}", cookieName);
                        return element.getValue();
                    }
                }
            }
        }
        // Null means no Set-Cookie element carried this name.
        return null;
    }
}
