/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) request body: its parts, in order.
 */
package com.lorrerel.qutts;

import java.util.ArrayList;
import java.util.List;

import network.BodyPart;

public class HttpBody {
    private final List<BodyPart> parts = new ArrayList<>();

    public HttpBody(BodyPart... parts) {
        for (BodyPart p : parts) {
            this.parts.add(p);
        }
    }

    public BodyPart getPart(int index) {
        return index < parts.size() ? parts.get(index) : null;
    }

    public int getPartCount() {
        return parts.size();
    }
}
