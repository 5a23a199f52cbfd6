// Stand-in for the HTTP client library's request body held in memory.
package com.tssap.dtr.client.lib.protocol.entities;

public class ByteArrayEntity {

    private final byte[] mm_content;
    private final String mm_contentType;

    public ByteArrayEntity(byte[] content, String contentType) {
        mm_content = content == null ? new byte[0] : content.clone();
        mm_contentType = contentType;
    }

    public byte[] getContent() {
        return mm_content.clone();
    }

    /** The media type, or null. */
    public String getContentType() {
        return mm_contentType;
    }
}
