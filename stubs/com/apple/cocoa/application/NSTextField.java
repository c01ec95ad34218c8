// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSTextField), on Swing.
package com.apple.cocoa.application;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JTextField;

public class NSTextField extends NSControl {
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    NSTextField(boolean editable, String text) {
        super(new JTextField(text));
        if (!editable) {
            f().setEditable(false);
            f().setBorder(null);
            f().setOpaque(false);
        }
        f().addActionListener(e -> send());
    }

    private JTextField f() { return (JTextField) c; }

    public String stringValue() { return f().getText(); }

    public void setStringValue(String s) { set(() -> f().setText(s)); }

    /** The number the text starts with, 0 when none. */
    public double doubleValue() {
        Matcher m = NUMBER.matcher(stringValue().trim());
        return m.lookingAt() ? Double.parseDouble(m.group()) : 0;
    }

    public void setDoubleValue(double d) {
        setStringValue(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
    }

    public int intValue() { return (int) doubleValue(); }

    public void setIntValue(int i) { setStringValue(String.valueOf(i)); }
}
