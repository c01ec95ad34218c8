// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSApplication), on Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import javax.swing.SwingUtilities;

public class NSApplication {
    static final int RunStoppedResponse = -1000;
    static final NSApplication shared = new NSApplication();
    static volatile NSWindow key;
    private final Deque<NSWindow> modal = new ConcurrentLinkedDeque<>(); // innermost first

    public static NSApplication sharedApplication() { return shared; }

    /** Loads the nib with its owner: views, outlets and actions. */
    public static boolean loadNibNamed(String name, Object owner) {
        try {
            NibLoader.load(name, owner);
            return true;
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    /** Runs until Quit (with a display and no document open, it opens an untitled one). */
    public void run() {
        NSDocumentController dc = NSDocumentController.shared;
        if (!headless() && dc.docs.isEmpty()) dc.newDocument(null);
        synchronized (this) {
            while (true) try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** File ▸ Quit: closes each document (asking about unsaved changes) and ends the program. */
    public void terminate(Object sender) {
        for (NSDocument d : NSDocumentController.shared.docs) if (!d.close()) return;
        System.exit(0);
    }

    /** null when none. */
    public NSWindow keyWindow() { return key; }

    public void beginSheet(NSWindow sheet, NSWindow docWindow, Object delegate, NSSelector didEnd, Object context) {
        sheet.parent = docWindow;
        if (docWindow != null && !docWindow.visible) docWindow.show(false);
    }

    public void endSheet(NSWindow sheet) { }

    /** Shows the window modally until stopModal or stopModalWithCode and answers the code; 0 at once headless. */
    public int runModalForWindow(NSWindow window) {
        if (headless()) return 0;
        window.code = RunStoppedResponse;
        modal.push(window);
        try {
            window.show(true);
        } finally {
            modal.remove(window);
        }
        return window.code;
    }

    public void stopModal() { stopModalWithCode(RunStoppedResponse); }

    public void stopModalWithCode(int code) {
        NSWindow w = modal.peek();
        if (w != null) {
            w.code = code;
            w.orderOut(null);
        }
    }

    static boolean headless() { return GraphicsEnvironment.isHeadless(); }

    static Window keyFrame() {
        NSWindow k = key;
        return k == null ? null : k.win;
    }

    /** Runs r on the event thread and waits for it. */
    static void edt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else try {
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
