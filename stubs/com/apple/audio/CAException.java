// Stand-in for Apple's Core Audio Java API (com.apple.audio.CAException).
package com.apple.audio;

public class CAException extends Exception {
    public CAException(String message) {
        super(message);
    }
}
