// Stands in for Cocoa's nib loading: a nib here is a plain-text file in the resources (name.nib), read into
// Swing views whose outlets and actions are bound to the nib's owner. One line a view, # starts a comment:
//   window "title" width height [document]
//   kind outlet x y width height "title" action [disabled] [min=N max=N value=N] [col=id:title:width[:edit] ...]
//     kind: button check field label popup slider colorwell progress table; "-" for no outlet, title or action.
//     The outlet is the owner's public field of that name; the action its public method of that name
//     taking the sender. Frames are in pixels from the top left.
//   menu "title" | item outlet "title" action [key] | separator: the main menu, which every document window
//     shows; an item's action goes to the first that has it of: the current document, the nib's owner, the
//     document controller, the application.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;
import java.awt.event.*;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.*;

final class NibLoader {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static final List<Object> menu = new ArrayList<>(); // menu titles (String), items (Action), separators (null)

    /** Loads the nib with its owner; answers its window (null for the main menu). */
    static NSWindow load(String name, Object owner) {
        InputStream in = NibLoader.class.getResourceAsStream("/" + name + ".nib");
        if (in == null) throw new IllegalArgumentException("No nib named " + name);
        NSWindow window = null;
        boolean menus = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                List<String> l = new ArrayList<>();
                for (Matcher m = TOKEN.matcher(line); m.find(); ) l.add(m.group(1) != null ? m.group(1) : m.group(2));
                if (l.isEmpty() || l.get(0).startsWith("#")) continue;
                String[] t = l.toArray(new String[0]);
                switch (t[0]) {
                    case "window" -> window = new NSWindow(t[1], num(t[2]), num(t[3]), t.length > 4 && t[4].equals("document"));
                    case "menu" -> {
                        if (!menus) menu.clear(); // a main menu replaces the one before
                        menus = true;
                        menu.add(t[1]);
                    }
                    case "separator" -> menu.add(null);
                    case "item" -> menu.add(item(t, owner));
                    default -> view(t, window, owner);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return window;
    }

    /** A new menu bar of the main menu, for a document window. */
    static JMenuBar menuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu m = null;
        for (Object o : menu) {
            if (o instanceof String s) bar.add(m = new JMenu(s));
            else if (o == null) m.addSeparator();
            else m.add(new JMenuItem((Action) o));
        }
        return bar;
    }

    /** Sends the action to the first target that has it. */
    static void send(String action, Object sender, Object... targets) {
        for (Object t : targets) {
            if (t == null) continue;
            for (Method m : t.getClass().getMethods()) {
                if (m.getName().equals(action) && m.getParameterCount() == 1) {
                    new NSSelector(action, new Class[] {null}).invoke(t, new Object[] {sender});
                    return;
                }
            }
        }
        System.err.println("No target for action " + action);
    }

    private static Action item(String[] t, Object owner) {
        Action a = new AbstractAction(t[2]) {
            public void actionPerformed(ActionEvent e) {
                NSDocumentController dc = NSDocumentController.shared;
                send(t[3], this, dc.current, owner, dc, NSApplication.shared);
            }
        };
        // The key takes Control here; a Cocoa key equivalent takes Command.
        if (t.length > 4) a.putValue(Action.ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(t[4].charAt(0)), InputEvent.CTRL_DOWN_MASK));
        outlet(owner, t[1], a);
        return a;
    }

    private static void view(String[] t, NSWindow window, Object owner) {
        String kind = t[0], title = t[6].equals("-") ? "" : t[6];
        List<NSTableColumn> cols = new ArrayList<>();
        Map<String, Double> nums = new HashMap<>();
        boolean disabled = false;
        for (int i = 8; i < t.length; i++) {
            String[] kv = t[i].split("=", 2);
            if (kv[0].equals("col")) {
                String[] c = kv[1].split(":");
                cols.add(new NSTableColumn(c[0], c[1], num(c[2]), c.length > 3 && c[3].equals("edit")));
            } else if (kv.length == 2) nums.put(kv[0], Double.valueOf(kv[1]));
            else disabled |= kv[0].equals("disabled");
        }
        NSControl v = switch (kind) {
            case "button", "check" -> new NSButton(kind.equals("check"), title);
            case "field", "label" -> new NSTextField(kind.equals("field"), title);
            case "popup" -> new NSPopUpButton();
            case "slider" -> new NSSlider(nums.getOrDefault("min", 0.0), nums.getOrDefault("max", 1.0), nums.getOrDefault("value", 0.0));
            case "colorwell" -> new NSColorWell();
            case "progress" -> new NSProgressIndicator();
            case "table" -> new NSTableView(owner, cols.toArray(new NSTableColumn[0]));
            default -> throw new IllegalArgumentException("Unknown view kind " + kind);
        };
        v.view().setBounds(num(t[2]), num(t[3]), num(t[4]), num(t[5]));
        window.content.add(v.view());
        if (disabled) v.setEnabled(false);
        if (!t[7].equals("-")) {
            v.action = t[7];
            v.target = owner;
        }
        outlet(owner, t[1], v);
    }

    private static void outlet(Object owner, String name, Object value) {
        if (name.equals("-")) return;
        try {
            owner.getClass().getField(name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No outlet " + name + " on " + owner.getClass().getName());
        }
    }

    private static int num(String s) { return Integer.parseInt(s); }
}
