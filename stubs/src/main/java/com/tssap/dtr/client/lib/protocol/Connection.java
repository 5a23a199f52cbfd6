// Stand-in for the HTTP client library's connection to one server, handing each request to java.net.HttpURLConnection.
package com.tssap.dtr.client.lib.protocol;

import com.tssap.dtr.client.lib.protocol.entities.ByteArrayEntity;
import com.tssap.dtr.client.lib.protocol.session.BasicAuthenticator;
import com.tssap.dtr.client.lib.protocol.session.SessionContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A base URL (protocol://host:port/path), the session's credentials, timeouts and compression.
 * A request path without a leading "/" is resolved below the base path ("ds" on
 * http://h:1/sld gives http://h:1/sld/ds); one with a leading "/" is taken from the server root.
 */
public class Connection implements IConnection {

    private final URL mm_url;
    private final ISessionContext mm_context;
    private boolean mm_compression;
    private int mm_readTimeout;
    private int mm_connectTimeout;
    private boolean mm_closed;

    public Connection(String url, ISessionContext context) throws MalformedURLException {
        this(new URL(url), context);
    }

    public Connection(URL url, ISessionContext context) {
        mm_url = url;
        mm_context = context;
    }

    /** Whether responses may come gzip-compressed (Accept-Encoding: gzip). */
    public void enableCompression(boolean enable) {
        mm_compression = enable;
    }

    /** Read timeout in milliseconds, 0 for none. */
    public void setSocketReadTimeout(int millis) {
        mm_readTimeout = millis;
    }

    /** Connect timeout in milliseconds, 0 for none. */
    public void setSocketConnectTimeout(int millis) {
        mm_connectTimeout = millis;
    }

    public ISessionContext getSessionContext() {
        return mm_context;
    }

    public String getProtocol() {
        return mm_url.getProtocol();
    }

    public String getHost() {
        return mm_url.getHost();
    }

    public int getPort() {
        return mm_url.getPort();
    }

    public synchronized void close() {
        mm_closed = true;
    }

    /** The absolute URL a request path goes to. */
    public String resolve(String path) {
        String base = mm_url.getProtocol() + "://" + mm_url.getHost() + ":" + mm_url.getPort();
        if (path == null || path.length() == 0) {
            return base + mm_url.getPath();
        }
        if (path.startsWith("/")) {
            return base + path;
        }
        String basePath = mm_url.getPath();
        return base + (basePath.endsWith("/") ? basePath : basePath + "/") + path;
    }

    /**
     * Sends one request and reads the whole response. With an authenticator in the session
     * context, credentials go with the request when it is preemptive, else once more in answer to
     * a 401 basic challenge.
     *
     * @param headers request headers (name to value); Content-Length is computed, not taken
     * @param entity the body, or null
     */
    public IResponse send(String method, String path, Map<String, String> headers, ByteArrayEntity entity) throws IOException, HTTPException {
        synchronized (this) {
            if (mm_closed) {
                throw new IOException("Connection to " + mm_url + " is closed");
            }
        }
        BasicAuthenticator auth = null;
        if (mm_context instanceof SessionContext) {
            auth = ((SessionContext) mm_context).getAuthenticator();
        }
        long start = System.currentTimeMillis();
        boolean withCredentials = auth != null && auth.isPreemptive();
        Response r = exchange(method, path, headers, entity, withCredentials ? auth : null, start);
        if (r.mm_status == HttpURLConnection.HTTP_UNAUTHORIZED && auth != null && !withCredentials
                && r.mm_challenge != null && r.mm_challenge.toLowerCase().startsWith("basic")) {
            r = exchange(method, path, headers, entity, auth, start);
        }
        return r;
    }

    private Response exchange(String method, String path, Map<String, String> headers, ByteArrayEntity entity, BasicAuthenticator auth,
            long start) throws IOException, HTTPException {
        String target = resolve(path);
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(target).openConnection();
        try {
            c.setRequestMethod(method);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(mm_connectTimeout);
            c.setReadTimeout(mm_readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (!"Content-Length".equalsIgnoreCase(e.getKey())) {
                        c.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
            }
            if (mm_compression) {
                c.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (auth != null) {
                c.setRequestProperty("Authorization", auth.getAuthorization());
            }
            if (entity != null) {
                if (entity.getContentType() != null && c.getRequestProperty("Content-Type") == null) {
                    c.setRequestProperty("Content-Type", entity.getContentType());
                }
                byte[] body = entity.getContent();
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = c.getResponseCode();
            if (status < 0) {
                throw new HTTPException("No valid HTTP response from " + target);
            }
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] content = new byte[0];
            if (in != null) {
                if ("gzip".equalsIgnoreCase(c.getHeaderField("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                content = readAll(in);
            }
            return new Response(status, System.currentTimeMillis() - start, c.getHeaderField("WWW-Authenticate"), content);
        } finally {
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public String toString() {
        return mm_url.toString();
    }

    private static class Response implements IResponse {
        final int mm_status;
        final long mm_duration;
        final String mm_challenge;
        final byte[] mm_content;

        Response(int status, long duration, String challenge, byte[] content) {
            mm_status = status;
            mm_duration = duration;
            mm_challenge = challenge;
            mm_content = content;
        }

        public int getStatus() {
            return mm_status;
        }

        public long getDuration() {
            return mm_duration;
        }

        public String toString() {
            return "HTTP " + mm_status + " (" + mm_content.length + " bytes, " + mm_duration + " ms)";
        }
    }
}
