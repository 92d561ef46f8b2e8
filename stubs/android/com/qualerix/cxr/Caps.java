// Stand-in for the glasses SDK's Caps: the key/value payload of a custom command, serialized for the link.
package com.qualerix.cxr;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Caps {
    private final Map<String, String> values = new LinkedHashMap<>();

    public int size() {
        return values.size();
    }

    /** One "key=value" line per entry, UTF-8. */
    public byte[] serialize() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }
}
