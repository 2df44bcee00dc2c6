/*
 * Edits one value of a RecordGridItem on a full-screen text box: the constructor saves the screen
 * that is current at that moment, and both OK and Cancel return to that screen and focus the item.
 * Only OK writes the text back, through setSelectedValue.
 */
package safe.safestore.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputBox extends TextBox implements CommandListener {

    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private RecordGridItem callback;
    private Display display;
    // the screen holding the grid, shown again on OK and Cancel
    private Displayable parent;

    public InputBox(String title, String text, RecordGridItem callback,
            Display display, int allowedLength, int constraints) {
        // A null text becomes empty, and other text is trimmed. NUMERIC with a length of 10 or
        // more becomes ANY: NUMERIC with 12 gives ANY, while NUMERIC with 9 stays NUMERIC.
        super(title, (text == null) ? "" : text.trim(), allowedLength,
                ((constraints == TextField.NUMERIC)
                && (allowedLength >= 10)) ? (TextField.ANY) : constraints);

        this.callback = callback;
        this.display = display;
        // The box must be built before it is made current, or it would save itself as the screen
        // to return to.
        this.parent = display.getCurrent();
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // MicroEmulator's setCurrentItem does nothing, so the grid's screen is made current here.
        display.setCurrent(parent);
        if (c == okCommand) {
            // The edited string is passed as typed, without trimming.
            callback.setSelectedValue(getString());
            display.setCurrentItem(callback);
        } else if (c == cancelCommand) {
            display.setCurrentItem(callback);
        }
    }
}
