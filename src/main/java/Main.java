import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSDocumentController;

/** The start: project documents are MyDocument; opens the project files named, or a new one. */
public class Main {
    public static void main(String[] args) {
        NSDocumentController dc = NSDocumentController.sharedDocumentController();
        dc.setDocumentClass(MyDocument.class);
        NSApplication.loadNibNamed("MainMenu", new Controller());
        for (String path : args) dc.openDocumentWithContentsOfFile(path, true);
        if (args.length == 0) dc.newDocument(null);
        NSApplication.sharedApplication().run();
    }
}
