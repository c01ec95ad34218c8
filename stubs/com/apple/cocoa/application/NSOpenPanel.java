// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSOpenPanel), on JFileChooser;
// with no display it answers cancel.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;

public class NSOpenPanel extends NSSavePanel {

    public static NSOpenPanel openPanel() { return new NSOpenPanel(); }

    public void setCanChooseDirectories(boolean flag) { dirs = flag; }

    public void setCanChooseFiles(boolean flag) { files = flag; }

    /** Asks for a file with one of the extensions. */
    public int runModalForTypes(NSArray extensions) {
        String[] e = new String[extensions.count()];
        for (int i = 0; i < e.length; i++) e[i] = (String) extensions.objectAtIndex(i);
        return run(false, e);
    }

    public NSArray filenames() { return new NSArray(file == null ? new Object[0] : new Object[] {file}); }
}
