/*
 * Shows an audio unit's parameters in a six-column table in an editor window and lets the user
 * change a value with a slider column. The constructor stores the unit, the window title and the
 * owning SoundSources. awakeFromNib runs after the window's interface loads; it sets small fonts,
 * puts a slider cell in the third column and sets the title. loadValues then fetches the parameter
 * ID list and reloads the table, and the data-source methods read and write parameters by row
 * through that list. The close button hands shutdown back to the caller through AUEditTerminate.
 */
import com.apple.audio.units.AUParameterInfo;
import com.apple.audio.units.AudioUnit;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSSliderCell;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSIndexSet;
import com.apple.cocoa.foundation.NSSelector;

import java.net.URL;

public class AUEditController extends NSWindowController implements NSTableView.DataSource {

    public NSTableView paramTable;

    private AudioUnit aUnit = null;
    private String windowTitle = null;
    private SoundSources caller;
    /**
     * Parameter IDs from the unit, indexed by table row; while it is null the table reports zero
     * rows.
     */
    private int[] params = null;

    /**
     * Editor Window Controller
     * 
     * @param audioUnit -
     *            the audio unit to edit
     * @param title -
     *            the title string for the edit window
     * @param caller -
     *            the stage in the music chain we are working with
     */

    public AUEditController(AudioUnit audioUnit, String title, SoundSources caller) {
        // Loads the window from the "AUEdit" interface file, which is what connects paramTable and
        // triggers awakeFromNib.
        super("AUEdit");
        aUnit = audioUnit;
        windowTitle = title;
        this.caller = caller;
    }

    public void awakeFromNib() {
        // set up the table columns from NIB by code hackery
        NSArray cols = paramTable.tableColumns();
        // Columns are taken by position 0 to 5, so the column order in the interface file must
        // match; the data source methods instead match columns by identifier.
        NSTableColumn nameColumn = (NSTableColumn) cols.objectAtIndex(0);
        NSCell nameCell = nameColumn.dataCell();
        nameCell.setFont(NSFont.messageFontOfSize(10));

        NSTableColumn minColumn = (NSTableColumn) cols.objectAtIndex(1);
        NSCell minCell = minColumn.dataCell();
        minCell.setFont(NSFont.messageFontOfSize(10));

        // A special column that so we can have a sliding bar in cell
        NSTableColumn valColumn = (NSTableColumn) cols.objectAtIndex(2);
        // The slider replaces the column's data cell; its range is not fixed here but set for each
        // row in tableViewObjectValueForLocation just before that row's value is returned.
        NSSliderCell slider = new NSSliderCell();
        
        slider.setControlSize(NSCell.SmallControlSize);
        valColumn.setDataCell(slider);
        slider.setAction(new NSSelector("mouseAction", new Class[] { null }));

        NSTableColumn maxColumn = (NSTableColumn) cols.objectAtIndex(3);
        NSCell maxCell = maxColumn.dataCell();
        maxCell.setFont(NSFont.messageFontOfSize(10));
        
        NSTableColumn numvalColumn = (NSTableColumn) cols.objectAtIndex(4);
        NSCell numvalCell = numvalColumn.dataCell();
        numvalCell.setFont(NSFont.messageFontOfSize(10));

        NSTableColumn unitColumn = (NSTableColumn) cols.objectAtIndex(5);
        NSCell unitCell = unitColumn.dataCell();
        unitCell.setFont(NSFont.messageFontOfSize(10));

        NSWindow theWin = window();
        theWin.setTitle(windowTitle);
    }

    public void loadValues() {
        try {
            // If the unit throws, the error is printed and params keeps its earlier value, so the
            // table keeps showing the previous list.
            params = aUnit.getParameterList();

            paramTable.reloadData();
        } catch (Exception e) {
            System.out.println("loadValues:" + e);
        }
    }
    
    public void closeBtnPressed(Object sender) {
       caller.AUEditTerminate();
    }

    public int numberOfRowsInTableView(NSTableView tableView) {
        if(params != null)
            return params.length;
        else
            return 0;
    }

    public Object tableViewObjectValueForLocation(NSTableView tableView, NSTableColumn tableColumn, int rowIndex) {
        // The row is mapped to a parameter ID through params; every lookup below uses scope 0 and
        // element 0.
        int paramNo = params[rowIndex];

        try {
            AUParameterInfo paramInfo = aUnit.getParameterInfo(0, paramNo);

            String id = (String) tableColumn.identifier();
            
            if (id.equals("Name")) {
                return paramInfo.getName();
            }
            
            if (id.equals("Min")) {
                return new Float(paramInfo.getMinValue());
            }
            
            if (id.equals("Max")) {
                return new Float(paramInfo.getMaxValue());
            }
            
            // The slider's range is set from this parameter before its value is returned, so rows
            // with different ranges share one cell; for example min 0, max 2 and value 1 puts the
            // knob at the midpoint.
            if (id.equals("Value")) {
                NSSliderCell sc = (NSSliderCell) tableColumn.dataCellForRow(rowIndex);
                sc.setMinValue(paramInfo.getMinValue());
                sc.setMaxValue(paramInfo.getMaxValue());
                return new Float(aUnit.getParameter(paramNo, 0, 0));
            }
            
            // Reads the same live value as the Value column, so the number and the slider always
            // show the same reading.
            if (id.equals("ValNum")) {
                return new Float(aUnit.getParameter(paramNo, 0, 0));
            }
            
            if (id.equals("Unit")) {
                return Utils.getUnit(paramInfo.getUnit());
            }
        } catch (Exception e) {
            System.out.println("tvovfl:" + e);
        }

        // Returned when the column identifier matches none of the six names or when the unit
        // throws.
        return "Bum";
    }

    /**
     * Only the Value column is writable; edits arriving for any other column are ignored.
     */
    public void tableViewSetObjectValueForLocation(NSTableView inTableView, Object inObject, NSTableColumn inTableColumn, int inRowIndex) {
        // Trap bounds problem set almost immediately after program load
        if(inRowIndex >= numberOfRowsInTableView(inTableView)) return;

        if(((String) inTableColumn.identifier()).equals("Value")) {
            // The slider delivers its value as a Double, which is narrowed to float for
            // setParameter.
            Double newVal = (Double) inObject;

            int paramNo = params[inRowIndex];

            try {
                // fudge from double to float. Ugly.
                aUnit.setParameter(paramNo, 0, 0, newVal.floatValue(), 0);

                // Have to reload whole table because they all change when we
                // change one.
                paramTable.reloadData();
            } catch (Exception e) {
                System.out.println("tvsovfl:" + e);
            }
        }
    }

    // ************* Dummy functions to integrate with Apple tv ************

    public boolean tableViewWriteRowsToPasteboard(NSTableView tableView, NSIndexSet rows, NSPasteboard pasteboard) {
        // This and the following data-source methods refuse row dragging and drops and ignore
        // sorting, so the table only displays and edits values.
        return false;
    }

    public boolean tableViewWriteRowsToPasteboard(NSTableView tableView, NSArray rows, NSPasteboard pasteboard) {
        return false;
    }

    public int tableViewValidateDrop(NSTableView tableView, NSDraggingInfo info, int rowIndex, int operation) {
        return 0;
    }

    public boolean tableViewAcceptDrop(NSTableView tableView, NSDraggingInfo info, int rowIndex, int operation) {
        return false;
    }

    public void tableViewSortDescriptorsDidChange(NSTableView tableView, NSArray sortDescriptors) {
    }

    public NSArray tableViewNamesOfPromisedFilesDroppedAtDestination(NSTableView tableView, URL url, NSIndexSet indexSet) {
        return null;
    }
}
