/*
 * Stand-in for the edge runtime's HttpResponseWrapper (com.ge.dspmicro, not to be had here): the
 * status code and body of a response sent by IHttpClient.sendRequest.
 */
package com.ge.dspmicro.httpclient.api;

public class HttpResponseWrapper {
    private final int statusCode;
    private final String content;

    public HttpResponseWrapper(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
