package com.telteno.common.http;

import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.slf4j.Logger;

/**
 * What a request needs to go through the current proxy: the request config naming it, and the
 * credentials provider.
 */
public class ProxyDependencies {
    private final RequestConfig requestConfig;
    private final Optional<CredentialsProvider> credentialsProvider;

    /**
     * Private, so instances come only from createProxyDependencies.
     */
    private ProxyDependencies(RequestConfig requestConfig, Optional<CredentialsProvider> credentialsProvider) {
        this.requestConfig = requestConfig;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * The request config with the proxy, if any, set in place of the one it has.
     */
    public static ProxyDependencies createProxyDependencies(Optional<ProxySetting> proxySetting,
                                                            RequestConfig requestConfig,
                                                            Optional<CredentialsProvider> credentialsProvider,
                                                            Logger logger) {
        // An absent setting gives a null host, which clears any proxy the given config already
        // had.
        HttpHost proxy = proxySetting.map(p -> new HttpHost(p.getHost(), p.getPort())).orElse(null);
        logger.info("HTTP proxy: {}", proxy != null ? proxy : "none");
        // The given config is copied, not changed; the credentials provider is passed on as it is.
        return new ProxyDependencies(RequestConfig.copy(requestConfig).setProxy(proxy).build(), credentialsProvider);
    }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    public Optional<CredentialsProvider> getCredentialsProvider() {
        return credentialsProvider;
    }
}
