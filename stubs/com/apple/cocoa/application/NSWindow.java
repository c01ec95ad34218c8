// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSWindow), on Swing: a document window
// is a JFrame with the main menu, any other a JDialog over its parent. Made only when shown with a display;
// headless, the views exist all the same.
package com.apple.cocoa.application;

import java.awt.*;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.*;

public class NSWindow {
    final JPanel content = new JPanel(null);
    final boolean document;
    String title;
    volatile NSWindow parent; // the window a sheet or panel stands over
    NSDocument doc; // the document a document window shows
    volatile Window win; // the Swing window
    volatile boolean visible;
    int code; // the answer of a modal run

    NSWindow(String title, int width, int height, boolean document) {
        this.title = title;
        this.document = document;
        content.setPreferredSize(new Dimension(width, height));
    }

    public void setTitle(String title) {
        this.title = title;
        Window w = win;
        if (w != null) NSApplication.edt(() -> {
            if (w instanceof Frame f) f.setTitle(title);
            else ((Dialog) w).setTitle(title);
        });
    }

    public void makeKeyAndOrderFront(Object sender) { show(false); }

    /** Hides the window. */
    public void orderOut(Object sender) {
        visible = false;
        if (NSApplication.key == this) NSApplication.key = parent;
        Window w = win;
        if (w != null) NSApplication.edt(() -> w.setVisible(false));
    }

    public void close() {
        orderOut(null);
        Window w = win;
        win = null;
        if (w != null) NSApplication.edt(w::dispose);
    }

    /** Shows the window; a modal one until it is hidden. */
    void show(boolean modal) {
        if (!document && parent == null && NSApplication.key != this) parent = NSApplication.key;
        visible = true;
        NSApplication.key = this;
        if (NSApplication.headless()) return;
        NSApplication.edt(() -> {
            Window w = frame();
            if (w instanceof JDialog d) d.setModalityType(modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
            w.setVisible(true);
        });
    }

    private Window frame() {
        Window owner = parent == null ? null : parent.win;
        if (win != null && !document && owner != null && win.getOwner() != owner) {
            win.dispose();
            win = null;
        }
        if (win == null) {
            if (document) {
                JFrame f = new JFrame(title);
                f.setJMenuBar(NibLoader.menuBar());
                f.setContentPane(content);
                f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                win = f;
            } else {
                JDialog d = new JDialog(owner, title);
                d.setContentPane(content);
                d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // closed by its own buttons
                win = d;
            }
            win.addWindowListener(new WindowAdapter() {
                public void windowActivated(WindowEvent e) {
                    NSApplication.key = NSWindow.this;
                    if (doc != null) NSDocumentController.shared.current = doc;
                }

                public void windowClosing(WindowEvent e) {
                    if (doc != null) doc.close();
                }
            });
            win.pack();
            win.setLocationRelativeTo(owner);
            int cascade = document ? 30 * (NSDocumentController.shared.docs.size() - 1) : 0;
            win.setLocation(win.getX() + cascade, win.getY() + cascade);
        }
        return win;
    }
}
