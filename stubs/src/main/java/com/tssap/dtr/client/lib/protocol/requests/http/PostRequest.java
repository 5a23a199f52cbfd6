// Stand-in for the HTTP client library's POST request.
package com.tssap.dtr.client.lib.protocol.requests.http;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.tssap.dtr.client.lib.protocol.Connection;
import com.tssap.dtr.client.lib.protocol.HTTPException;
import com.tssap.dtr.client.lib.protocol.IConnection;
import com.tssap.dtr.client.lib.protocol.IRequest;
import com.tssap.dtr.client.lib.protocol.IResponse;
import com.tssap.dtr.client.lib.protocol.entities.ByteArrayEntity;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The path is resolved against the connection's base URL (see {@link Connection}). */
public class PostRequest implements IRequest {

    private final String mm_path;
    private final Map<String, String> mm_headers = new LinkedHashMap<String, String>();
    private ByteArrayEntity mm_entity;
    private boolean mm_logging;
    private Location mm_location;

    public PostRequest(String path) {
        mm_path = path;
    }

    public void setHeader(String name, String value) {
        mm_headers.put(name, value);
    }

    public void setRequestEntity(ByteArrayEntity entity) {
        mm_entity = entity;
    }

    /** With logging on and a location set, each request and its outcome are logged there (INFO). */
    public void enableLogging(boolean enable) {
        mm_logging = enable;
    }

    public void setLocation(Location location) {
        mm_location = location;
    }

    public IResponse perform(IConnection connection, boolean readBody) throws IOException, HTTPException {
        if (!(connection instanceof Connection)) {
            throw new HTTPException("Unsupported connection: " + connection);
        }
        Connection c = (Connection) connection;
        String target = c.resolve(mm_path);
        log("POST " + target + " (" + (mm_entity == null ? 0 : mm_entity.getContent().length) + " bytes)");
        try {
            IResponse r = c.send("POST", mm_path, mm_headers, mm_entity);
            log("POST " + target + " answered HTTP " + r.getStatus() + " in " + r.getDuration() + " ms");
            return r;
        } catch (IOException e) {
            log("POST " + target + " failed: " + e);
            throw e;
        }
    }

    private void log(String message) {
        if (mm_logging && mm_location != null) {
            mm_location.logT(Severity.INFO, message);
        }
    }
}
