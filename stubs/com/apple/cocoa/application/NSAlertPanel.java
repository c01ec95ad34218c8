// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSAlertPanel), on JOptionPane; with no
// display it writes the title and message to standard error and answers DefaultReturn.
package com.apple.cocoa.application;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;

public class NSAlertPanel {
    public static final int DefaultReturn = 1, AlternateReturn = 0, OtherReturn = -1;

    public static int runAlert(String title, String message, String defaultButton, String alternateButton, String otherButton) {
        if (NSApplication.headless()) {
            System.err.println(title + ": " + message);
            return DefaultReturn;
        }
        List<String> names = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        String[] given = {defaultButton == null ? "OK" : defaultButton, alternateButton, otherButton};
        for (int i = 0; i < 3; i++) {
            if (given[i] != null) {
                names.add(given[i]);
                codes.add(1 - i);
            }
        }
        int[] pick = {-1};
        NSApplication.edt(() -> pick[0] = JOptionPane.showOptionDialog(NSApplication.keyFrame(), message, title,
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, names.toArray(), names.get(0)));
        // closing the alert counts as its alternate (cancel) button, when it has one
        return pick[0] >= 0 ? codes.get(pick[0]) : codes.size() > 1 ? codes.get(1) : DefaultReturn;
    }
}
