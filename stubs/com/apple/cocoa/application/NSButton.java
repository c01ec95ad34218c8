// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSButton), on Swing.
package com.apple.cocoa.application;

import javax.swing.*;

public class NSButton extends NSControl {

    NSButton(boolean checkBox, String title) {
        super(checkBox ? new JCheckBox(title) : new JButton(title));
        b().addActionListener(e -> send());
    }

    private AbstractButton b() { return (AbstractButton) c; }

    public int state() { return b().isSelected() ? 1 : 0; }

    public void setState(int state) { set(() -> b().setSelected(state != 0)); }
}
