/*
 * Runs the modal registration window. Continue ends the modal session with code 0, while Enter
 * stores the typed key and ends it with code 1 only when Utils.checkRegistration then passes;
 * otherwise it warns and leaves the window open.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;

public class RegistrationController extends NSWindowController {
    public NSTextField regKey;
    
    public RegistrationController() {
        // Loads the window from the nib named Registration.
        super("Registration");
    }
    
    public NSWindow getWindow() {
        return window();
    }
    
    public void continueKeyPressed(Object sender) {
        NSApplication.sharedApplication().stopModalWithCode(0);
    }
    
    public void enterKeyPressed(Object sender) {
        String enteredKey = regKey.stringValue();
        Utils.saveRegistrationKey(enteredKey);
        if (Utils.checkRegistration()) {
            NSApplication.sharedApplication().stopModalWithCode(1);
        } else {
            Utils.warningAlert("Invalid Registration Key");
        }
    }
    
    public void regKeyPressed(Object sender) {
        
    }
}
