// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSPopUpButton), on Swing.
package com.apple.cocoa.application;

import javax.swing.JComboBox;

public class NSPopUpButton extends NSControl {

    NSPopUpButton() {
        super(new JComboBox<String>());
        box().addActionListener(e -> send());
    }

    @SuppressWarnings("unchecked")
    private JComboBox<String> box() { return (JComboBox<String>) c; }

    public void removeAllItems() { set(() -> box().removeAllItems()); }

    /**
     * Adds a repeated title again; Cocoa first removes the older item.
     */
    public void addItem(String title) { set(() -> box().addItem(title)); }

    public int numberOfItems() { return box().getItemCount(); }

    public String titleOfSelectedItem() { return (String) box().getSelectedItem(); }

    /** -1 when none. */
    public int indexOfSelectedItem() { return box().getSelectedIndex(); }

    /** -1 selects none; an index past the items changes nothing. */
    public void selectItemAtIndex(int i) {
        set(() -> {
            if (i >= -1 && i < box().getItemCount()) box().setSelectedIndex(i);
        });
    }

    /** Selects none when no item has the title. */
    public void selectItemWithTitle(String title) {
        set(() -> {
            int i = box().getItemCount() - 1;
            while (i >= 0 && !box().getItemAt(i).equals(title)) i--;
            box().setSelectedIndex(i);
        });
    }
}
