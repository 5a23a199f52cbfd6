// Stand-in for the HTTP client library's request.
package com.tssap.dtr.client.lib.protocol;

import com.tssap.dtr.client.lib.protocol.entities.ByteArrayEntity;

import java.io.IOException;

public interface IRequest {

    void setHeader(String name, String value);

    void setRequestEntity(ByteArrayEntity entity);

    /**
     * Sends the request on the connection and reads the whole response.
     *
     * @param readBody whether the response body is read (it is always read to free the socket)
     */
    IResponse perform(IConnection connection, boolean readBody) throws IOException, HTTPException;
}
