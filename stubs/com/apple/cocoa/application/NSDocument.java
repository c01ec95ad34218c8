// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSDocument): a project document
// ("MidiMaster Project", extension mmp) and its window.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSMutableData;
import java.io.File;

public class NSDocument {
    public static final int ChangeDone = 0, ChangeCleared = 2;
    static final String TYPE = "MidiMaster Project", EXTENSION = "mmp";
    private String fileName, fileType = TYPE;
    private int changes;
    NSWindowController controller;

    /** A new, untitled document. */
    public NSDocument() { }

    /** Reads the file and hands it to loadDataRepresentation; throws when it cannot be read or is refused. */
    public NSDocument(String fileName, String fileType) {
        this.fileName = new File(fileName).getAbsolutePath();
        this.fileType = fileType;
        NSData data;
        try {
            data = new NSMutableData(new File(fileName).toURI().toURL());
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        if (!loadDataRepresentation(data, fileType)) throw new IllegalArgumentException("Not a " + fileType + ": " + fileName);
    }

    public String windowNibName() { return null; }

    public void awakeFromNib() { }

    public void windowControllerDidLoadNib(NSWindowController controller) { }

    public NSData dataRepresentationOfType(String type) { return null; }

    public boolean loadDataRepresentation(NSData data, String type) { return false; }

    /** null until saved or opened. */
    public String fileName() { return fileName; }

    public void updateChangeCount(int change) { changes = change == ChangeCleared ? 0 : changes + 1; }

    public void removeWindowController(NSWindowController c) { if (c == controller) controller = null; }

    /** File ▸ Save: asks for a file first when untitled. */
    public void saveDocument(Object sender) { save(fileName == null); }

    /** File ▸ Save As… */
    public void saveDocumentAs(Object sender) { save(true); }

    String displayName() { return fileName == null ? "Untitled" : new File(fileName).getName(); }

    /** Makes the window from windowNibName(), with the document as owner; shows it when display is true. */
    void makeWindow(boolean display) {
        controller = new NSWindowController(windowNibName(), this);
        NSWindow w = controller.window();
        if (display) w.show(false);
    }

    private boolean save(boolean ask) {
        String path = fileName;
        if (ask) {
            NSSavePanel panel = NSSavePanel.savePanel();
            panel.setRequiredFileType(EXTENSION);
            if (panel.runModal() != NSPanel.OKButton) return false;
            path = panel.filename();
        }
        String why = "";
        try {
            NSData data = dataRepresentationOfType(fileType);
            if (data != null && data.writeToURL(new File(path).toURI().toURL(), true)) {
                fileName = new File(path).getAbsolutePath();
                updateChangeCount(ChangeCleared);
                if (controller != null && controller.window != null) controller.window.setTitle(displayName());
                return true;
            }
        } catch (Exception e) {
            why = " " + e;
        }
        NSAlertPanel.runAlert("Alert", "The document could not be saved as " + path + "." + why, "OK", null, null);
        return false;
    }

    /** The window's close box: asks about unsaved changes, then closes the document; false when it stays. */
    boolean close() {
        if (changes > 0) {
            int a = NSAlertPanel.runAlert("Alert", "Do you want to save the changes you made in \"" + displayName() + "\"?",
                "Save", "Cancel", "Don't Save");
            if (a == NSAlertPanel.AlternateReturn || a == NSAlertPanel.DefaultReturn && !save(fileName == null)) return false;
        }
        if (controller != null && controller.window != null) controller.window.close();
        NSDocumentController.shared.remove(this);
        return true;
    }
}
