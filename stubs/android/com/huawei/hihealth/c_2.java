// Stand-in for Huawei Health Kit's sequence-data codec: Base64 of gzip-compressed UTF-8 text, decoded.
package com.huawei.hihealth;

import android.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Base64-decodes, gunzips and reads the result as UTF-8; null gives null, and malformed Base64
 * becomes an IOException.
 */
public final class c_2 {
    private c_2() {
    }

    public static String a(String encoded) throws IOException {
        if (encoded == null) return null;
        byte[] packed;
        try {
            packed = Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
