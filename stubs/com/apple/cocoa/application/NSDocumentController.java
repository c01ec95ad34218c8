// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSDocumentController).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSDocumentController {
    static final NSDocumentController shared = new NSDocumentController();
    final List<NSDocument> docs = new CopyOnWriteArrayList<>();
    volatile NSDocument current;
    private Class<?> documentClass = NSDocument.class;

    public static NSDocumentController sharedDocumentController() { return shared; }

    /** The document whose window was last made active, or the one last opened or created. */
    public NSDocument currentDocument() { return current; }

    /** The class of the documents made; it has a constructor () and one (fileName, fileType). */
    public void setDocumentClass(Class<?> c) { documentClass = c; }

    /** File ▸ New: a new untitled document with its window. */
    public NSDocument newDocument(Object sender) {
        try {
            return add((NSDocument) documentClass.getConstructor().newInstance(), true);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** File ▸ Open…: asks for project files and opens them. */
    public void openDocument(Object sender) {
        NSOpenPanel panel = NSOpenPanel.openPanel();
        if (panel.runModalForTypes(new NSArray(new Object[] {NSDocument.EXTENSION})) == NSPanel.OKButton) {
            NSArray files = panel.filenames();
            for (int i = 0; i < files.count(); i++) openDocumentWithContentsOfFile((String) files.objectAtIndex(i), true);
        }
    }

    /** Opens the project file (or brings its window forward); null, after an alert, when it cannot. */
    public NSDocument openDocumentWithContentsOfFile(String path, boolean display) {
        for (NSDocument d : docs) {
            if (new File(path).getAbsolutePath().equals(d.fileName())) {
                current = d;
                if (display && d.controller != null) d.controller.showWindow(null);
                return d;
            }
        }
        try {
            return add((NSDocument) documentClass.getConstructor(String.class, String.class).newInstance(path, NSDocument.TYPE), display);
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            NSAlertPanel.runAlert("Alert", "The document \"" + new File(path).getName() + "\" could not be opened. " + t,
                "OK", null, null);
            return null;
        }
    }

    /** Adds the document and makes its window; when that throws, the document is not kept. */
    private NSDocument add(NSDocument d, boolean display) {
        NSDocument before = current;
        docs.add(d);
        current = d;
        try {
            d.makeWindow(display);
        } catch (RuntimeException e) {
            docs.remove(d);
            current = before;
            if (d.controller != null && d.controller.window != null) d.controller.window.close();
            throw e;
        }
        return d;
    }

    /** A document closed; with a display, the program ends with its last document. */
    void remove(NSDocument d) {
        docs.remove(d);
        if (current == d) current = docs.isEmpty() ? null : docs.get(docs.size() - 1);
        if (docs.isEmpty() && !NSApplication.headless()) System.exit(0);
    }
}
