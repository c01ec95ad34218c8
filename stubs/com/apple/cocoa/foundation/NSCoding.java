// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSCoding): a type only.
package com.apple.cocoa.foundation;

public interface NSCoding {
}
