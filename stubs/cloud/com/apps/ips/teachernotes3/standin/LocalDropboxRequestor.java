// Stand-in for Dropbox's HTTPS API, which this machine cannot reach: the HttpRequestor the
// request config uses when the setting teachernotes.cloud.root names a stand-in server on this
// machine (see CloudSettings). It sends every Dropbox request, for the api and content hosts
// alike, to <root>dropbox/<path> over plain HTTP, where that server handles it against a folder.
package com.apps.ips.teachernotes3.standin;

import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LocalDropboxRequestor extends StandardHttpRequestor {
    private final String root;

    public LocalDropboxRequestor(String root) {
        super(Config.DEFAULT_INSTANCE);
        this.root = root;
    }

    @Override
    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
        // getFile() keeps path and query but drops the host, unlike the real requestor.
        return super.prepRequest(root + "dropbox" + new URL(url).getFile(), headers, streaming);
    }
}
