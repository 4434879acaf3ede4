/*
 * Stand-in for the edge runtime's factory of HTTP clients that add cloud tokens (com.ge.dspmicro,
 * a sign-in service not to be had here).
 */
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

public interface IPredixCloudHttpClientFactory {
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    void deleteHttpClient(IHttpClient client);
}
