/*
 * Shows the main menu as an implicit list of eight entries and sends each choice to the matching
 * screen held on the midlet, creating most of those screens on first use. One listener serves the
 * list and also the alerts and search box it opens. The int state therefore records which screen
 * the next command comes from: 0 the menu, 1 the exit confirmation, 2 the search box, 3 the update
 * result. Each secondary screen sets state before it is shown, and its branch sets it back to 0
 * when control returns to the list. Menu selections pass a timeout check and a licence check
 * before they are dispatched.
 */
package safe.safestore.midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import safe.safestore.SafeStoreInitializer;
import safe.safestore.TextRecordFilter;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

public final class MainMenuList extends List implements CommandListener {

    private final SafeStoreMidlet midlet;
    private Command okCommand;
    private Command exitCommand;
    /**
     * Recreated each time an alert is built; in state 1 only this exact instance confirms the
     * exit, and any other command returns to the menu.
     */
    private Command confirmCommand;
    private int state = 0;
    private Command backCommand;
    private Command screenLockCommand;
    private Command checkUpdateCommand;

    public MainMenuList(SafeStoreMidlet ml) {
        // IMPLICIT makes the list fire a command when an entry is selected; with setSelectCommand
        // below, that command is okCommand rather than List.SELECT_COMMAND.
        super("SafeStore Gold Edition", List.IMPLICIT);
        state = 0;
        midlet = ml;
        // The append order fixes the indexes that commandAction switches on and that refreshItems
        // rewrites, so the three must stay in step.
        this.append(Messages.getMessage("Store"), SafeStoreUtils.loadImage("/res/store.png"));
        this.append(Messages.getMessage("Search"), SafeStoreUtils.loadImage("/res/search.png"));
        this.append(Messages.getMessage("Parameters"), SafeStoreUtils.loadImage("/res/config.png"));
        this.append(Messages.getMessage("Send"), SafeStoreUtils.loadImage("/res/bluetooth.png"));
        this.append(Messages.getMessage("Receive"), SafeStoreUtils.loadImage("/res/bluetooth.png"));
        this.append(Messages.getMessage("Backup"), SafeStoreUtils.loadImage("/res/backup.png"));
        this.append(Messages.getMessage("Import"), SafeStoreUtils.loadImage("/res/restore.png"));
        this.append(Messages.getMessage("About"), SafeStoreUtils.loadImage("/res/info.png"));


        okCommand = new Command(Messages.getMessage("Ok"), Command.SCREEN, 1);
        exitCommand = new Command(Messages.getMessage("Exit"), Command.EXIT, 1);
        backCommand = new Command(Messages.getMessage("Back"), Command.BACK, 1);
        screenLockCommand = new Command(Messages.getMessage("ScreenLock"), Command.SCREEN, 3);
        checkUpdateCommand = new Command(Messages.getMessage("CheckForUpdate"), Command.SCREEN, 3);
        this.addCommand(okCommand);
        this.addCommand(screenLockCommand);
        this.addCommand(checkUpdateCommand);
        this.addCommand(exitCommand);
        this.setSelectCommand(okCommand);
        this.setCommandListener(this);
    }

    /**
     * Rewrites the label and image of each existing entry in place, reading every label again
     * through Messages. It relies on the eight entries from the constructor, because set() needs a
     * valid index.
     */
    public void refreshItems() {
        set(0, Messages.getMessage("Store"), SafeStoreUtils.loadImage("/res/store.png"));
        set(1, Messages.getMessage("Search"), SafeStoreUtils.loadImage("/res/search.png"));
        set(2, Messages.getMessage("Parameters"), SafeStoreUtils.loadImage("/res/config.png"));
        set(3, Messages.getMessage("Send"), SafeStoreUtils.loadImage("/res/bluetooth.png"));
        set(4, Messages.getMessage("Receive"), SafeStoreUtils.loadImage("/res/bluetooth.png"));
        set(5, Messages.getMessage("Backup"), SafeStoreUtils.loadImage("/res/backup.png"));
        set(6, Messages.getMessage("Import"), SafeStoreUtils.loadImage("/res/restore.png"));
        set(7, Messages.getMessage("About"), SafeStoreUtils.loadImage("/res/info.png"));
    }

    public void commandAction(Command c, Displayable s) {
        Alert a;

        try {
            Logger.debug("commandAction.start");
            // Dispatch on where the command came from, since the list, the alerts and the search
            // box all share this listener.
            switch (state) {
                case 0:
                    if (c == exitCommand) {
                        // The confirmation alert stays until a command is chosen. Its Back command
                        // is EXIT-typed, but in state 1 only the confirmCommand instance ends the
                        // midlet.
                        a = new Alert(null, Messages.getMessage("ExitConfirm"), null, AlertType.WARNING);
                        a.setTimeout(Alert.FOREVER);
                        confirmCommand = new Command(Messages.getMessage("Ok"), Command.SCREEN, 1);
                        a.addCommand(confirmCommand);
                        a.addCommand(new Command(Messages.getMessage("Back"), Command.EXIT, 1));
                        a.setCommandListener(this);
                        state = 1;
                        // setCurrent(alert, this) names the list as the screen after dismissal,
                        // but the alert's own listener replaces the default dismiss, so the return
                        // is handled in case 1.
                        Display.getDisplay(midlet).setCurrent(a, this);
                        return;
                    }
                    if (c == screenLockCommand) {
                        // No return here, so the timeout check below still runs. Because
                        // screenLockCommand is neither okCommand nor SELECT_COMMAND, nothing
                        // further happens for it.
                        midlet.showScreen(this);
                    }
                    if (c == checkUpdateCommand) {
                        UpdateChecker checker = new UpdateChecker(midlet);
                        // A true result shows the up-to-date message; otherwise the alert appends
                        // the checker's toString text to the other message.
                        if(checker.checkForUpdate()) {
                            a = new Alert(null, Messages.getMessage("YouhaveLastVersion"), null, AlertType.INFO);                            
                        } else {
                            a = new Alert(null, Messages.getMessage("YouHaveNotLastVersion")+" "+checker.toString(), null, AlertType.INFO);                            
                        }
                        // State 3 makes the next command from this alert simply return to the
                        // list.
                        state = 3;
                        a.setTimeout(Alert.FOREVER);
                        confirmCommand = new Command(Messages.getMessage("Ok"), Command.SCREEN, 1);
                        a.addCommand(confirmCommand); 
                        a.setCommandListener(this);
                        Display.getDisplay(midlet).setCurrent(a, this);
                        return;
                    }
                    // When the midlet reports a timeout the selection is dropped; only commands
                    // that got past the exit, lock and update branches reach this check.
                    if (midlet.checkTimeout(this)) {
                        return;
                    }
                    if (c == okCommand || c == List.SELECT_COMMAND) {
                        // Entries act only when the profile is licensed or still usable; otherwise
                        // the command is ignored and the list stays current.
                        if (midlet.profile.isLicensed() || midlet.profile.isUsable()) {
                            switch (getSelectedIndex()) {
                                case 0:
                                    Display.getDisplay(midlet).setCurrent(midlet.storeList);
                                    break;
                                case 1:
                                    // The search box lives on the midlet, is built once with a 30
                                    // character limit, and keeps its earlier text between
                                    // searches.
                                    if (midlet.inputBox == null) {
                                        midlet.inputBox = new TextBox(Messages.getMessage("Search"), "", 30, TextField.SENSITIVE);
                                    }
                                    state = 2;
                                    // Adding a command that is already on a screen has no effect
                                    // in LCDUI, so repeated searches do not pile up commands.
                                    // State 2 is set first so the box's commands are read as
                                    // search input.
                                    midlet.inputBox.addCommand(okCommand);
                                    midlet.inputBox.addCommand(backCommand);
                                    midlet.inputBox.setCommandListener(this);
                                    Display.getDisplay(midlet).setCurrent(midlet.inputBox);
                                    break;
                                case 2:
                                    // Waits on the cache thread before the parameters form is
                                    // built or reloaded; loadFields runs on every visit so the
                                    // form shows current values.
                                    SafeStoreInitializer.waitForCacheThread(midlet, null);
                                    if (midlet.welcomeScreen == null) {
                                        midlet.welcomeScreen = new ParametersForm(midlet);
                                    }
                                    midlet.welcomeScreen.loadFields();
                                    Display.getDisplay(midlet).setCurrent(midlet.welcomeScreen);
                                    break;
                                case 3:
                                    // The Bluetooth send and receive forms are built on first use
                                    // and reset with initScreen on later visits.
                                    if (midlet.bluetoothClientForm == null) {
                                        midlet.bluetoothClientForm = new BluetoothClientForm(midlet);
                                    } else {
                                        midlet.bluetoothClientForm.initScreen();
                                    }
                                    Display.getDisplay(midlet).setCurrent(midlet.bluetoothClientForm);
                                    break;
                                case 4:
                                    if (midlet.bluetoothServerForm == null) {
                                        midlet.bluetoothServerForm = new BluetoothServerForm(midlet);
                                    } else {
                                        midlet.bluetoothServerForm.initScreen();
                                    }
                                    Display.getDisplay(midlet).setCurrent(midlet.bluetoothServerForm);
                                    break;
                                case 5:
                                    if (midlet.importExportForm == null) {
                                        midlet.importExportForm = new FormImportExport(midlet);
                                    }
                                    // Backup and Import share one FormImportExport; the argument
                                    // picks the mode, 2 for backup and 1 for import.
                                    midlet.importExportForm.show(2);
                                    break;
                                case 6:
                                    Logger.debug("MainMenu->Import");
                                    if (midlet.importExportForm == null) {
                                        midlet.importExportForm = new FormImportExport(midlet);
                                    }
                                    Logger.debug("formImportExport.show");
                                    midlet.importExportForm.show(1);
                                    break;
                                case 7:
                                    if (midlet.aboutScreen == null) {
                                        midlet.aboutScreen = new AboutScreen(midlet);
                                    }
                                    Display.getDisplay(midlet).setCurrent(midlet.aboutScreen);
                                    break;
                                case 8:
                                    AppParameters.deleteAllRecordStores();
                                    midlet.shutdown();
                                    break;
                                case 9:
                                    SafeStoreUtils.dumpRecordStores(null);
                                    break;
                            }
                        } else {
                            return;
                        }
                    }
                    break;
                case 1:
                    // Only the confirm instance created for the exit alert shuts the midlet down;
                    // any other command cancels and returns to the menu.
                    if (c == confirmCommand) {
                        midlet.shutdown();
                    } else {
                        state = 0;
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                    break;
                case 2:
                    // Back or an empty search returns to the menu. Otherwise records are listed
                    // through a TextRecordFilter over the typed text, and this list is passed to
                    // the result screen.
                    if (midlet.inputBox.getString().length() == 0 || c == backCommand) {
                        Display.getDisplay(midlet).setCurrent(this);
                    } else {
                        Display.getDisplay(midlet).setCurrent(new RecordListScreen(new TextRecordFilter(midlet.inputBox.getString()), this, midlet));
                    }
                    // Reset for every outcome so the next command is read as coming from the menu.
                    state = 0;
                    break;
                case 3:
                    Display.getDisplay(midlet).setCurrent(this);
                    state = 0;
                    break;
            }
        } catch (Throwable t) {
            // Any failure is only logged; state keeps whatever value it held when the error was
            // thrown.
            Logger.error("ListMainMenu.commandAction.Throwable" + t.toString());
        }
    }
}
