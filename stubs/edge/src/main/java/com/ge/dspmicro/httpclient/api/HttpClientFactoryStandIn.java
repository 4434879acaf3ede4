/*
 * Stand-in for the edge runtime's HTTP client factories (com.ge.dspmicro, not to be had here):
 * both flavours create clients that send real HTTP through Apache HttpClient. The token flavour
 * belongs to a sign-in service and sends without tokens.
 */
package com.ge.dspmicro.httpclient.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientFactoryStandIn implements IHttpClientFactory, IPredixCloudHttpClientFactory {

    @Override
    public IHttpClient createHttpClient() {
        return new Client();
    }

    @Override
    public IHttpClient createPredixCloudHttpClient() {
        return new Client();
    }

    @Override
    public void deleteHttpClient(IHttpClient client) {
        if (client instanceof Client) {
            try {
                ((Client) client).httpClient.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    private static final class Client implements IHttpClient {
        private final RequestConfig config = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(30000).build();
        private final CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(config).build();

        @Override
        public RequestConfig getDefaultRequestConfig() {
            return config;
        }

        @Override
        public HttpClient getHttpClient() {
            return httpClient;
        }

        @Override
        public HttpResponseWrapper sendRequest(HttpUriRequest request) throws IOException {
            HttpResponse response = httpClient.execute(request);
            String content = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
            return new HttpResponseWrapper(response.getStatusLine().getStatusCode(), content);
        }
    }
}
