// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSPopUpButtonCell): a popup of its
// items; its value and answer are an Integer index.
package com.apple.cocoa.application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSPopUpButtonCell extends NSCell {
    final List<String> items = new CopyOnWriteArrayList<>();

    public void removeAllItems() { items.clear(); }

    public void addItem(String title) { items.add(title); }
}
