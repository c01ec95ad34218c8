// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSIndexSet): a type only.
package com.apple.cocoa.foundation;

public class NSIndexSet {
}
