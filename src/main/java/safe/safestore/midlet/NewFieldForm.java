/*
 * Collects a name, a value type and a maximum length for a new field, checks them, stores the
 * field through SafeFieldManager and hands it to the RecordEditForm that opened this form. The
 * constructor builds the inputs and commands and listens to itself. commandAction does the work on
 * Save, while Back returns to the caller. Each input error shows an alert over this form, so the
 * user can correct the values.
 */
package safe.safestore.midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import safe.safestore.SafeBaseRecord;
import safe.safestore.SafeField;
import safe.safestore.SafeFieldManager;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

/**
 * Form per la definizione di un nuovo campo
 */
public final class NewFieldForm extends Form implements CommandListener {

    // tipi di valore ammessi, nell'ordine della ChoiceGroup
    private static final String[] types = {"String", "Numeric", "Date", "URL", "Phone"};

    /**
     * Used for the timeout check and to reach the Display for every screen change.
     */
    private SafeStoreMidlet midlet;
    // form di modifica che ha richiesto il nuovo campo
    private RecordEditForm caller;

    private TextField nameField = new TextField(Messages.getMessage("Name"), "", 20, TextField.ANY);
    private ChoiceGroup typeChoice = new ChoiceGroup(Messages.getMessage("Type"), ChoiceGroup.POPUP, types, null);
    /**
     * Numeric with at most 3 characters, so any parsed value fits a short (up to 999).
     */
    private TextField lengthField = new TextField(Messages.getMessage("Length"), "", 3, TextField.NUMERIC);

    public NewFieldForm(SafeStoreMidlet midlet, RecordEditForm caller) {
        super(Messages.getMessage("NewField"));
        this.midlet = midlet;
        this.caller = caller;

        append(nameField);
        append(typeChoice);
        append(lengthField);
        addCommand(new Command(Messages.getMessage("Save"), Command.OK, 1));
        addCommand(new Command(Messages.getMessage("Back"), Command.EXIT, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // When checkTimeout returns true, the command is dropped, whatever it was.
        if (midlet.checkTimeout(this))
            return;

        if (c.getCommandType() == Command.EXIT) {
            Display.getDisplay(midlet).setCurrent(caller);
            return;
        }

        String name = nameField.getString().trim();
        // lunghezza vuota, non valida o zero non ammessa
        short length = 0;
        try {
            // An empty or non-numeric entry makes parseShort throw; length then stays 0 and the
            // check below rejects it.
            length = Short.parseShort(lengthField.getString());
        }
        catch (NumberFormatException e) {
        }
        // A name of only spaces is empty after trim and is rejected too.
        if (name.length() == 0 || length <= 0) {
            showError("NoNullField");
            return;
        }

        try {
            SafeFieldManager fieldStore = new SafeFieldManager();
            // il nome non deve essere gia' definito
            SafeBaseRecord[] found = fieldStore.getRecordsByName(name);
            if (found != null && found.length > 0) {
                // The store is closed here because this path returns before the close further
                // down.
                fieldStore.close();
                showError("FieldExist");
                return;
            }
            // labelIndex -1: la label e' il nome del campo
            SafeField field = new SafeField(name, (short)-1, length,
                    "safe.safestore.Safe" + types[typeChoice.getSelectedIndex()]);
            // The field is stored before it goes to the caller; its type is the class named after
            // the chosen entry, so index 4 gives safe.safestore.SafePhone.
            fieldStore.addRecord(field);
            fieldStore.close();

            caller.addField(field, null);
            Display.getDisplay(midlet).setCurrent(caller);
        }
        catch (Exception e) {
            // A store failure is only logged; the form stays on screen with no message.
            Logger.exception("NewFieldForm.commandAction", e);
        }
    }

    private void showError(String messageKey) {
        Alert alert = new Alert(Messages.getMessage("Error"), Messages.getMessage(messageKey),
                SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
        // FOREVER keeps the alert until it is dismissed; then the second argument of setCurrent
        // brings this form back.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, this);
    }
}
