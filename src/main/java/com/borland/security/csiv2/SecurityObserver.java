package com.borland.security.csiv2;

import com.borland.security.util.SecurityLogger;

/**
 * Watches the security service's connections; its logger takes their log lines.
 */
public class SecurityObserver {

    /**
     * SSLConnection's shared default observer hands this one logger to every connection.
     */
    public final SecurityLogger _logger;

    public SecurityObserver(SecurityLogger logger) {
        _logger = logger;
    }
}
