/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) BodyPart: one part of a request body, its
 * text content and media type.
 */
package network;

import java.nio.charset.StandardCharsets;

public class BodyPart {
    private final String content;
    private final String mediaType;

    public BodyPart(String content, String mediaType) {
        this.content = content;
        this.mediaType = mediaType;
    }

    public String getContent() {
        return content;
    }

    public String getMediaType() {
        return mediaType;
    }

    public byte[] getBytes() {
        return content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
    }
}
