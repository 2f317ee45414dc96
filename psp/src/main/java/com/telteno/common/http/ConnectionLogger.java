/*
 * Writes one log line per connection outcome to the logger it is given: successes and unmodified
 * resources at info level, and bad responses at warn level with the status line.
 */
package com.telteno.common.http;

import org.apache.http.StatusLine;
import org.slf4j.Logger;

/**
 * Logs how a connection went.
 */
public class ConnectionLogger {
    private final Logger logger;

    public ConnectionLogger(Logger logger) {
        this.logger = logger;
    }

    public void connectedSuccessfully(String url) {
        logger.info("Connected to {}", url);
    }

    public void resourceNotModified(String url) {
        logger.info("Not modified: {}", url);
    }

    public void badResponseCode(String url, StatusLine statusLine) {
        logger.warn("Bad response from {}: {}", url, statusLine);
    }
}
