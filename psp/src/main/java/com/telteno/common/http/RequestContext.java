/*
 * Runs HTTP requests through one client. Each request gets the proxy's request config and, when
 * one is present, its credentials provider set on a fresh client context. getConnLogger offers a
 * logger for reporting how each connection went.
 */
package com.telteno.common.http;

import com.telteno.common.lang.ClassExtensionsKt;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.slf4j.LoggerFactory;

/**
 * Runs requests to one URL through the client with the proxy dependencies.
 */
public class RequestContext {
    private final HttpClient httpClient;
    private final ProxyDependencies proxyDependencies;
    private final ConnectionLogger connLogger;

    public RequestContext(HttpClient httpClient, ProxyDependencies proxyDependencies, String url) {
        this.httpClient = httpClient;
        this.proxyDependencies = proxyDependencies;
        // Because thisClass is called from this constructor, the logger is named after
        // RequestContext.
        this.connLogger = new ConnectionLogger(LoggerFactory.getLogger(ClassExtensionsKt.thisClass()));
    }

    public ConnectionLogger getConnLogger() {
        return connLogger;
    }

    /**
     * Runs the request with the proxy's request config and credentials, the response to the
     * handler.
     */
    public <T> T execute(HttpRequestBase request, ResponseHandler<? extends T> responseHandler) throws IOException {
        // Overwrites any config the request already had, so the proxy setting always applies.
        request.setConfig(proxyDependencies.getRequestConfig());
        // A new context per call keeps the credentials and state of one request from carrying over
        // into the next.
        HttpClientContext context = HttpClientContext.create();
        proxyDependencies.getCredentialsProvider().ifPresent(context::setCredentialsProvider);
        return httpClient.execute(request, responseHandler, context);
    }
}
