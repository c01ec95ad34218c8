// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSSavePanel), on JFileChooser;
// with no display it answers cancel.
package com.apple.cocoa.application;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class NSSavePanel extends NSPanel {
    String type, file;
    boolean dirs, files = true;

    public static NSSavePanel savePanel() { return new NSSavePanel(); }

    public void setRequiredFileType(String type) { this.type = type; }

    public int runModal() { return run(true, type == null ? null : new String[] {type}); }

    /** The chosen file, with the required extension. */
    public String filename() {
        return type != null && file != null && !file.endsWith("." + type) ? file + "." + type : file;
    }

    int run(boolean save, String[] extensions) {
        if (NSApplication.headless()) return CancelButton;
        int[] answer = {CancelButton};
        NSApplication.edt(() -> {
            JFileChooser fc = new JFileChooser();
            if (extensions != null && extensions.length > 0) fc.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions), extensions));
            fc.setFileSelectionMode(!dirs ? JFileChooser.FILES_ONLY : files ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
            int r = save ? fc.showSaveDialog(NSApplication.keyFrame()) : fc.showOpenDialog(NSApplication.keyFrame());
            if (r == JFileChooser.APPROVE_OPTION) {
                file = fc.getSelectedFile().getPath();
                answer[0] = OKButton;
            }
        });
        return answer[0];
    }
}
