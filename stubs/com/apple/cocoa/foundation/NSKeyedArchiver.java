// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSKeyedArchiver): keyed values written
// into the data as an XML property list (a dict of keys to string, real, integer, true/false and base64 data).
package com.apple.cocoa.foundation;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a flat dict keyed by the caller's keys, unlike Cocoa's keyed archives, whose plist holds
 * $archiver, $top and $objects; the format argument is ignored.
 */
public class NSKeyedArchiver {
    private final NSMutableData data;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public NSKeyedArchiver(NSMutableData data) {
        this.data = data;
    }

    /** Only the XML property list format (100) is written. */
    public void setOutputFormat(int format) {
    }

    /**
     * A null leaves the key out entirely, where Cocoa records a $null reference.
     */
    public void encodeObjectForKey(Object o, String key) {
        if (o != null) values.put(key, o);
    }

    public void encodeFloatForKey(float f, String key) {
        values.put(key, f);
    }

    public void encodeIntForKey(int i, String key) {
        values.put(key, i);
    }

    public void encodeBoolForKey(boolean b, String key) {
        values.put(key, b);
    }

    public void finishEncoding() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            sb.append("\t<key>").append(escape(e.getKey())).append("</key>\n\t");
            if (v instanceof Boolean) sb.append((Boolean) v ? "<true/>" : "<false/>");
            else if (v instanceof Float) sb.append("<real>").append(v).append("</real>");
            else if (v instanceof Integer) sb.append("<integer>").append(v).append("</integer>");
            else if (v instanceof NSData) sb.append("<data>").append(Base64.getEncoder().encodeToString(((NSData) v).bytes)).append("</data>");
            else sb.append("<string>").append(escape(v.toString())).append("</string>");
            sb.append('\n');
        }
        sb.append("</dict>\n</plist>\n");
        data.bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
