package com.apps.ips.teachernotes3;

import com.apps.ips.teachernotes3.standin.LocalDropboxRequestor;
import com.dropbox.core.DbxRequestConfig;

/**
 * Where the cloud clients send their requests: the real Google and Dropbox services, unless the
 * setting teachernotes.cloud.root (a system property) names the root URL of a stand-in server on
 * this machine, which then gets the Google API calls and, through LocalDropboxRequestor, Dropbox's.
 */
final class CloudSettings {
    /**
     * The property is read on every call, so only clients built after it changes follow a new
     * root.
     */
    static final String ROOT = "teachernotes.cloud.root";

    private CloudSettings() {
    }

    /**
     * When the property is set it wins over the caller's default.
     */
    static String googleRootUrl(String defaultRootUrl) {
        return System.getProperty(ROOT, defaultRootUrl);
    }

    /**
     * Without the property, the config keeps the library's own HTTP requestor.
     */
    static DbxRequestConfig dropboxConfig(String clientIdentifier) {
        String root = System.getProperty(ROOT);
        if (root == null) {
            return new DbxRequestConfig(clientIdentifier);
        }
        return DbxRequestConfig.newBuilder(clientIdentifier).withHttpRequestor(new LocalDropboxRequestor(root)).build();
    }
}
