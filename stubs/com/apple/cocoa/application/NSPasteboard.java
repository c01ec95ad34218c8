// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSPasteboard): a type only.
package com.apple.cocoa.application;

public class NSPasteboard {
}
