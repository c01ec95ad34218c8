// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSTableColumn).
package com.apple.cocoa.application;

public class NSTableColumn {
    final String id, title;
    final int width;
    final boolean editable; // whether its text can be edited
    volatile NSCell cell = new NSCell();

    NSTableColumn(String id, String title, int width, boolean editable) {
        this.id = id;
        this.title = title;
        this.width = width;
        this.editable = editable;
    }

    public Object identifier() { return id; }

    public NSCell dataCell() { return cell; }

    public void setDataCell(NSCell cell) { this.cell = cell; }

    public NSCell dataCellForRow(int row) { return cell; }
}
