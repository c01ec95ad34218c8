/*
 * Reads a synth's program list into two parallel arrays, program numbers and names. It keeps only
 * entries whose bank bits are at most 0x100, and records the row where program 0x100 appears, so
 * melodic and drum tracks get separate ranges of rows. Name lookup, popup filling and popup
 * reading all index the same arrays, so a popup position plus the range start maps back to a
 * program number. checkValidity reports whether any row was kept.
 */
import com.apple.audio.CAException;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.CAMemoryObject;
import com.apple.cocoa.application.NSPopUpButton;

public class InstrumentTable {

	/**
	 * Stays 0x80 unless a program numbered 0x100 is seen; in that case hasDrums also becomes true.
	 */
	private int drumStartIndex = 0x80;

	private int tableRows = 0;

	private int midiProgNo[] = null;

	private String programName[] = null;

	private boolean hasDrums = false;

	public InstrumentTable(MusicDevice synth) {
		populate(synth);
	}

	public void populate(MusicDevice synth) {

		CAMemoryObject nameBuffer = new CAMemoryObject(100, false);
		byte[] nameBytes = new byte[100];

		try {
			// Number of program names
			this.tableRows = synth.getIntProperty(1000, 0, 0);
		} catch (CAException e) {
		    Utils.warningAlert("InstrumentTable:populate1:"+e);
			return;
		}

		// Sized for every reported slot; only the first rowIndex entries are filled.
		midiProgNo = new int[this.tableRows];
		programName = new String[this.tableRows];

		int i; // Array/slot no in instrument table
		int j = 0; // Program No.
		int rowIndex = 0; // Slot index in temp table

		try {
			for (i = 0; i < this.tableRows; i++) {
				// Program number at slot i
				j = synth.getIntProperty(1004, 0, i);
				// For example, j = 0x105 has bank 0x100, is kept and is stored as program 5; j =
				// 0x205 has bank 0x200 and is skipped.
				int bank = j & 0xFFFFFF00;
				if (bank <= 0x100) {
					// Program name for program j
					int len = synth.getProperty(1001, 0, j, nameBuffer);
					nameBuffer.copyToArray(0, nameBytes, 0, len);
					this.programName[rowIndex] = new String(nameBytes, 0, len);
					if (j == 0x100) {
						this.drumStartIndex = rowIndex;
						this.hasDrums = true;
					}
					if (j > 0x7F)
						j = j & 0x7F;
					this.midiProgNo[rowIndex] = j;
					rowIndex++;
				}
			}
			
			// Set tablerows to valid slots only
			this.tableRows = rowIndex;
		} catch (CAException e) {
			// On failure, the rows read so far remain usable.
			this.tableRows = rowIndex;
		    Utils.warningAlert("InstrumentTable:populate2:"+e);
		}
	}

	public String getInstrumentName(int midiProg, boolean isDrumTrack) {
		int start = 0;
		int end = 0;

		// Get correct range of instruments
		if (this.drumStartIndex > this.tableRows)
			end = this.tableRows;
		else
			end = this.drumStartIndex;

		// Drum tracks search from drumStartIndex to the end; other tracks search from 0 up to
		// drumStartIndex or tableRows, whichever is smaller.
		if (isDrumTrack) {
			start = this.drumStartIndex;
			end = this.tableRows;
		}

		for (int i = start; i < end; i++) {
			if (midiProgNo[i] == midiProg) {
				return this.programName[i];
			}
		}

		return "Unknown";
	}

	public void populatePopUp(NSPopUpButton btn, boolean isDrumTrack,
			int midiProg) {
		int start = 0;
		int end = 0;
		int selectedIndex = 0;

		// Clean up popup before insertions.
		btn.removeAllItems();

		// Get correct range of instruments
		start = 0;
		// Melodic tracks stop before the drum rows; when the table has no drums, all rows are used
		// instead.
		end = this.drumStartIndex;

		if (this.hasDrums) {
			if (isDrumTrack) {
				start = this.drumStartIndex;
				end = this.tableRows;
			}
		} else {
			end = this.tableRows;
		}

		for (int i = start; i < end; i++) {
			if (midiProgNo[i] == midiProg)
				selectedIndex = i - start;
			btn.addItem(this.programName[i]);
		}
		btn.selectItemAtIndex(selectedIndex);

	}

	public int getPopUpProgNo(NSPopUpButton btn, boolean isDrumTrack) {
		int newIndex = btn.indexOfSelectedItem();

		// Set slot we read from
		if (isDrumTrack && this.hasDrums) {
			// Reverses populatePopUp's offset: popup item 3 on a drum track with drumStartIndex
			// 128 reads row 131.
			return midiProgNo[newIndex + this.drumStartIndex];
		} else {
			return midiProgNo[newIndex];
		}
	}

	public boolean checkValidity() {
		if (tableRows == 0) {
			// no instruments loaded, tell calling program
			return false;
		} else {
			return true;
		}
	}

}
