/*
 * Sends Basic-authenticated HTTP requests to a base URL plus an endpoint and returns the response
 * body as text. get, post and put all go through execute, which attaches any body, builds the URI
 * and header, and turns a 401 into AuthenticationException. Call setEndpoint before any request,
 * since execute appends the endpoint to the url as it stands.
 */
package com.sytenia.cif.rest;

import java.io.IOException;
import java.util.Base64;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class CIFRestClient {

    /**
     * One client is shared by every instance; each call closes only its own response.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();
    private final String url;
    private final String authorization;
    /**
     * The endpoint is kept between setEndpoint and the next request, so calls that need different
     * endpoints must each set it first.
     */
    private String endpoint;

    public CIFRestClient(final String url, final String user, final String password) {
        this.url = url;
        // For example, user admin and password admin give "Basic YWRtaW46YWRtaW4=".
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    public void setEndpoint(final String endpoint) {
        this.endpoint = endpoint;
    }

    public String get() throws IOException, AuthenticationException {
        return execute(RequestBuilder.get(), null, null);
    }

    public String post(final String body, final String type) throws IOException, AuthenticationException {
        return execute(RequestBuilder.post(), body, type);
    }

    public String put(final String body, final String type) throws IOException, AuthenticationException {
        return execute(RequestBuilder.put(), body, type);
    }

    private String execute(final RequestBuilder request, final String body, final String type)
            throws IOException, AuthenticationException {
        if (body != null) {
            // A type of "json" gives the content type application/json; charset=UTF-8.
            request.setEntity(new StringEntity(body, ContentType.create("application/" + type, "UTF-8")));
        }
        request.setUri(url + endpoint).addHeader("Authorization", authorization);
        try (CloseableHttpResponse response = CLIENT.execute(request.build())) {
            // Only 401 is raised; any other status still returns its body.
            if (response.getStatusLine().getStatusCode() == 401) {
                throw new AuthenticationException(response.getStatusLine().toString());
            }
            return EntityUtils.toString(response.getEntity());
        }
    }
}
