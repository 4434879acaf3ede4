/*
 * Stand-in for the edge runtime's HTTP client service interface (com.ge.dspmicro, not to be had
 * here), with the members the agent calls.
 */
package com.ge.dspmicro.httpclient.api;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpClient {
    RequestConfig getDefaultRequestConfig();

    HttpClient getHttpClient();

    /** Sends the request and reads the whole response body. */
    HttpResponseWrapper sendRequest(HttpUriRequest request) throws java.io.IOException;
}
