/*
 * Stand-in for the edge runtime's factory of plain HTTP clients (com.ge.dspmicro, not to be had
 * here).
 */
package com.ge.dspmicro.httpclient.api;

public interface IHttpClientFactory {
    IHttpClient createHttpClient();

    void deleteHttpClient(IHttpClient client);
}
