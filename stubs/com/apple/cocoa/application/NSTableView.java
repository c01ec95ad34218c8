// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSTableView), on Swing's JTable.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.function.Supplier;
import javax.swing.*;
import javax.swing.table.*;

/**
 * Shows a table on a Swing JTable inside a scroll pane: the model asks the owner for rows and
 * values when the owner is a DataSource, and a single Cells object draws and edits every value by
 * its column's data cell, with checkbox and push-button clicks handled by a mouse listener.
 */
public class NSTableView extends NSControl {

    /** What a table asks its data source, the nib's owner. */
    public interface DataSource {
        int numberOfRowsInTableView(NSTableView tableView);

        Object tableViewObjectValueForLocation(NSTableView tableView, NSTableColumn column, int row);

        void tableViewSetObjectValueForLocation(NSTableView tableView, Object value, NSTableColumn column, int row);
    }

    private final NSTableColumn[] cols;
    private final DataSource ds;
    private final JScrollPane pane;
    private final AbstractTableModel model = new AbstractTableModel() {
        public int getRowCount() {
            return ds == null ? 0 : ds.numberOfRowsInTableView(NSTableView.this);
        }

        public int getColumnCount() {
            return cols.length;
        }

        public String getColumnName(int c) {
            return cols[c].title;
        }

        public Object getValueAt(int r, int c) {
            return ds.tableViewObjectValueForLocation(NSTableView.this, cols[c], r);
        }

        public boolean isCellEditable(int r, int c) { // check boxes and push buttons answer clicks (below)
            NSCell k = cols[c].cell;
            return k.enabled && (k instanceof NSPopUpButtonCell || k instanceof NSSliderCell
                || k.getClass() == NSCell.class && k.editable && cols[c].editable);
        }

        public void setValueAt(Object v, int r, int c) {
            put(v, r, c);
        }
    };

    NSTableView(Object owner, NSTableColumn[] cols) {
        super(new JTable());
        this.cols = cols;
        ds = owner instanceof DataSource ? (DataSource) owner : null;
        JTable t = t();
        t.setModel(model);
        t.setRowHeight(22);
        t.setFillsViewportHeight(true);
        t.getTableHeader().setReorderingAllowed(false);
        t.putClientProperty("terminateEditOnFocusLost", true);
        Cells cells = new Cells();
        for (int i = 0; i < cols.length; i++) {
            TableColumn tc = t.getColumnModel().getColumn(i);
            tc.setPreferredWidth(cols[i].width);
            tc.setCellRenderer(cells);
            tc.setCellEditor(cells);
        }
        t.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                int r = t.rowAtPoint(e.getPoint()), c = t.columnAtPoint(e.getPoint());
                if (r >= 0 && c >= 0 && t.isEnabled() && cols[c].cell instanceof NSButtonCell b && b.enabled) {
                    // A checkbox cell (type 3) that is on gets 0 and any other gets 1; a
                    // push-button cell always gets 1. The action is sent on every mouse release,
                    // even one outside the rows.
                    put(b.type == 3 && on(model.getValueAt(r, c)) ? 0 : 1, r, c);
                }
                send();
            }
        });
        pane = new JScrollPane(t);
    }

    private JTable t() { return (JTable) c; }

    JComponent view() { return pane; }

    private void put(Object value, int row, int col) {
        if (ds != null) ds.tableViewSetObjectValueForLocation(this, value, cols[col], row);
        t().repaint();
    }

    private static boolean on(Object v) { return v instanceof Number && ((Number) v).intValue() != 0; }

    /** The columns, in nib order. */
    public NSArray tableColumns() { return new NSArray(cols); }

    /** Asks the data source again; the selected rows that still exist stay selected. */
    public void reloadData() {
        set(() -> {
            int[] selected = t().getSelectedRows();
            model.fireTableDataChanged();
            for (int r : selected) if (r < t().getRowCount()) t().addRowSelectionInterval(r, r);
        });
    }

    public int numberOfSelectedRows() { return t().getSelectedRowCount(); }

    /** -1 when none. */
    public int selectedRow() { return t().getSelectedRow(); }

    public boolean isRowSelected(int row) { return t().isRowSelected(row); }

    /** Selects the row, keeping the rows already selected when extend is true; sends no action. */
    public void selectRow(int row, boolean extend) {
        set(() -> {
            if (extend) t().addRowSelectionInterval(row, row);
            else t().setRowSelectionInterval(row, row);
        });
    }

    /** Shows each value by its column's data cell, and edits it by the same. */
    private class Cells extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
        private final DefaultTableCellRenderer text = new DefaultTableCellRenderer();
        private Supplier<Object> value = () -> null;

        public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int r, int c) {
            NSCell k = cols[c].cell;
            JComponent x = k.getClass() == NSCell.class
                ? (JComponent) text.getTableCellRendererComponent(t, v, sel, foc, r, c) : make(k, v);
            if (k.getClass() != NSCell.class) {
                x.setOpaque(true);
                x.setBackground(sel ? t.getSelectionBackground() : t.getBackground());
            }
            x.setFont(k.font != null ? k.font.font : t.getFont());
            x.setEnabled(k.enabled && t.isEnabled());
            return x;
        }

        private JComponent make(NSCell k, Object v) {
            if (k instanceof NSButtonCell b) {
                if (b.type != 3) return new JButton(b.title);
                JCheckBox x = new JCheckBox();
                x.setSelected(on(v));
                x.setHorizontalAlignment(SwingConstants.CENTER);
                return x;
            }
            if (k instanceof NSPopUpButtonCell p) {
                JComboBox<String> x = new JComboBox<>(p.items.toArray(new String[0]));
                int i = v instanceof Number ? ((Number) v).intValue() : -1;
                x.setSelectedIndex(i >= 0 && i < x.getItemCount() ? i : -1);
                return x;
            }
            // A slider cell's value maps onto 0 to 1000 steps of its span, so an edit returns the
            // nearest thousandth of the span. Cocoa's slider cells hold any double instead.
            NSSliderCell s = (NSSliderCell) k;
            double f = v instanceof Number ? ((Number) v).doubleValue() : s.min, span = s.max - s.min;
            return new JSlider(0, 1000, span > 0 ? (int) Math.round((f - s.min) / span * 1000) : 0);
        }

        public Component getTableCellEditorComponent(JTable t, Object v, boolean sel, int r, int c) {
            NSCell k = cols[c].cell;
            JComponent x = k.getClass() == NSCell.class ? new JTextField() : make(k, v);
            if (x instanceof JComboBox<?> box) {
                box.addActionListener(e -> stopCellEditing());
                value = box::getSelectedIndex;
                SwingUtilities.invokeLater(() -> {
                    if (box.isShowing()) box.showPopup(); // a popup cell opens on the click that starts the edit
                });
            } else if (x instanceof JSlider s) {
                double lo = ((NSSliderCell) k).min, hi = ((NSSliderCell) k).max;
                s.addChangeListener(e -> {
                    if (!s.getValueIsAdjusting()) stopCellEditing();
                });
                value = () -> lo + s.getValue() * (hi - lo) / 1000;
            } else {
                JTextField f = (JTextField) x;
                f.setText(v == null ? "" : v.toString());
                f.addActionListener(e -> stopCellEditing());
                value = f::getText;
            }
            if (k.font != null) x.setFont(k.font.font);
            return x;
        }

        public Object getCellEditorValue() {
            return value.get();
        }

        /** Text edits on a double click, popups and sliders on one. */
        public boolean isCellEditable(EventObject e) {
            if (!(e instanceof MouseEvent m)) return true;
            int c = t().columnAtPoint(m.getPoint());
            return m.getClickCount() >= 2 || c >= 0 && cols[c].cell.getClass() != NSCell.class;
        }
    }
}
