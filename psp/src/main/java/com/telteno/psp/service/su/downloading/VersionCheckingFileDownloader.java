/*
 * Fetches a file over HTTP and passes its body, labelled with a version, to a content transformer.
 * Each call builds a request context from the client and the current proxy settings, lets the
 * version checking strategy create the GET request and later read the version from the response,
 * and maps the status: 200 gives present content, 304 gives an empty Optional, and any other code
 * fails. Failures of any kind, including those thrown by the transformer, reach the caller as a
 * RuntimeException rather than an IOException. Proxy settings are rebuilt whenever an
 * HttpProxyUpdated event arrives.
 */
package com.telteno.psp.service.su.downloading;

import com.telteno.common.http.ConnectionLogger;
import com.telteno.common.http.HttpProxyUpdated;
import com.telteno.common.http.ProxyDependencies;
import com.telteno.common.http.ProxySetting;
import com.telteno.common.http.RequestContext;
import com.telteno.common.lang.ClassExtensionsKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public class VersionCheckingFileDownloader implements FileDownloader {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final RequestConfig requestConfig;
    private final VersionCheckingStrategy versionCheckingStrategy;
    private final HttpClient httpClient;
    private final CredentialsProvider credentialsProvider;
    /**
     * Volatile so a replacement made by the event listener is seen by later transform calls on
     * other threads; each call reads it once, when creating its request context.
     */
    private volatile ProxyDependencies proxyDependencies;

    public VersionCheckingFileDownloader(HttpClient httpClient,
                                         Optional<ProxySetting> httpProxy,
                                         CredentialsProvider credentialsProvider,
                                         VersionCheckingStrategy versionCheckingStrategy) {

        this.httpClient = Objects.requireNonNull(httpClient);
        this.credentialsProvider = credentialsProvider;
        // The client must implement Configurable, otherwise this cast throws ClassCastException;
        // its config is kept so proxy settings can be rebuilt on each update.
        this.requestConfig = ((Configurable) httpClient).getConfig();
        this.versionCheckingStrategy = versionCheckingStrategy;
        // credentialsProvider may be null; it is then passed on as an empty Optional.
        this.proxyDependencies = ProxyDependencies.createProxyDependencies(httpProxy, requestConfig, Optional.ofNullable(credentialsProvider), logger);
    }

    @Override
    public <R> R transform(FileEntry fileEntry,ContentTransformer<R> contentTransformer) {
        try {
            final RequestContext requestExecutor = new RequestContext(httpClient, proxyDependencies, fileEntry.url);
            // The strategy builds the request from the entry and also supplies the function that
            // extracts the version from a 200 response.
            final HttpGet getRequest = versionCheckingStrategy.createGetRequest(fileEntry);
            final ResponseHandler<R> responseHandler = getResponseHandler(fileEntry.url,
                    requestExecutor.getConnLogger(), contentTransformer, versionCheckingStrategy::getVersion);
            return requestExecutor.execute(getRequest, responseHandler);
        } catch (Exception e) {
            // Wraps every failure, including the bad-status exception and transformer errors, so
            // an IOException from ValidatingFileDownloader's digest check arrives only as a nested
            // cause.
            throw new RuntimeException("Cannot connect to " + fileEntry.url, e);
        }
    }

    private <R> ResponseHandler<R> getResponseHandler(final String url,
                                                      final ConnectionLogger connectionLogger,
                                                      final ContentTransformer<R> contentTransformer,
                                                      final Function<HttpResponse, String> versionExtraction) {
        return (HttpResponse httpResponse) -> {
            Optional<VersionedContent> contentOptional = logResponseThenGetVersionedContent(url,
                    connectionLogger, httpResponse, versionExtraction);
            try {
                return contentTransformer.transform(contentOptional);
            } catch (Exception e) {
                // Transformer exceptions are wrapped because a response handler may throw only
                // IOException or unchecked exceptions.
                throw new RuntimeException(e);
            }
        };
    }

    private Optional<VersionedContent> logResponseThenGetVersionedContent(String url, ConnectionLogger connectionLogger,
                    HttpResponse httpResponse, Function<HttpResponse, String> versionExtraction) throws IOException {
        
        final StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        switch (statusCode) {
            case HttpStatus.SC_OK:
                connectionLogger.connectedSuccessfully(url);
                InputStream inputStream = httpResponse.getEntity().getContent();
                // The version is read only for 200 responses, after the body stream has been
                // obtained.
                String version = versionExtraction.apply(httpResponse);
                VersionedContent versionedContent = new VersionedContent(inputStream, version);
                return Optional.of(versionedContent);
            // 304 means the server reports no change; the transformer is still called, with an
            // empty Optional.
            case HttpStatus.SC_NOT_MODIFIED:
                connectionLogger.resourceNotModified(url);
                return Optional.empty();
            default:
                connectionLogger.badResponseCode(url, statusLine);
                // Any other status, including other 2xx codes, is logged and treated as a failure
                // before the transformer runs.
                throw new RuntimeException("Cannot connect to " + url);
        }
    }


    /**
     * Rebuilds the proxy dependencies from the event's settings, a null setting becoming an empty
     * Optional; requests that already built their context keep the dependencies they read.
     */
    @EventListener
    public void onApplicationEvent(HttpProxyUpdated event) {

        final Optional<ProxySetting> proxySetting = Optional.ofNullable(event.getProxySetting());
        this.proxyDependencies = ProxyDependencies.createProxyDependencies(proxySetting, requestConfig,
                Optional.ofNullable(credentialsProvider), logger);
    }

}
