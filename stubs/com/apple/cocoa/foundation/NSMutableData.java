// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSMutableData).
package com.apple.cocoa.foundation;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class NSMutableData extends NSData {

    public NSMutableData() {
        super(new byte[0]);
    }

    /** Reads the file; throws when it cannot. */
    public NSMutableData(URL url) {
        super(read(url));
    }

    private static byte[] read(URL url) {
        try {
            return Files.readAllBytes(Paths.get(url.toURI()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + url + ": " + e);
        }
    }

    void append(byte[] more) {
        int old = bytes.length;
        bytes = Arrays.copyOf(bytes, old + more.length);
        System.arraycopy(more, 0, bytes, old, more.length);
    }
}
