// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSDraggingInfo): a type only.
package com.apple.cocoa.application;

public interface NSDraggingInfo {
}
