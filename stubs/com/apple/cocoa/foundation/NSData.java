// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSData): bytes, written to a file URL.
package com.apple.cocoa.foundation;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NSData {
    byte[] bytes;

    public NSData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] bytes() {
        return bytes.clone();
    }

    /** Writes the bytes to the file; false when it cannot (no folders are made). */
    public boolean writeToURL(URL url, boolean atomically) {
        // The atomically flag is ignored, unlike Cocoa.
        try {
            Files.write(Paths.get(url.toURI()), bytes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
