/*
 * Shows the profile held by the midlet as a settings form, and writes the edited values back to it
 * on Save. The constructor and loadFields copy values from midlet.profile into the fields.
 * commandAction checks the input and then calls saveParameters, which updates and persists the
 * profile before the store is initialised again. The second commandAction handles item commands
 * and loads a license from a file under the import path. Option indices 0 to 3 mean rapidAccess,
 * strongPassword, darkBackground and mode in all three places where the options are read or
 * written.
 */
package safe.safestore.midlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import safe.safestore.CryptoEngine;
import org.bouncycastle.crypto.CryptoException;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

//Formparametri
public final class ParametersForm extends Form implements CommandListener, ItemCommandListener {

    /**
     * Its profile, mainList, storeList and welcomeScreen are read and replaced here.
     */
    private SafeStoreMidlet midlet;
    private ChoiceGroup languageChoice;
    private ChoiceGroup logChoice;
    private TextField password;
    private TextField passwordConfirm;
    private TextField passwordTimer;
    private TextField dataPath;
    private TextField impExpPassword;
    /**
     * Stays null when the profile is licensed or still on its first run, so each use checks for
     * null.
     */
    private TextField licenseCode;
    private ChoiceGroup optionsChoice;
    private Command saveCommand;
    private Command backCommand;
    private Command helpCommand;
    private Command getLicenseCommand;

    /**
     * When true, or when the profile is on its first run, Back closes the application instead of
     * going to the main list.
     */
    private boolean firstRun;

    public ParametersForm(SafeStoreMidlet iMidlet) {
        this(iMidlet, false);
    }

    /**
     * Copies the language, both password fields, the import settings, options 0 to 2 and the log
     * level back from the profile. If decrypting impExpPassword throws, the error is logged and
     * the fields after it keep their old values.
     */
    public final void loadFields() {
        try {
            // profile.language must lie between 0 and 7, the eight entries appended by the
            // constructor.
            languageChoice.setSelectedIndex(midlet.profile.language, true);
            password.setString(midlet.profile.cipherKey);
            passwordConfirm.setString(midlet.profile.cipherKey);
            impExpPassword.setString(new String(midlet.profile.decrypt(midlet.profile.impExpPassword)).trim());
            dataPath.setString(midlet.profile.importPath.trim());
            passwordTimer.setString(Integer.toString(midlet.profile.timeout));
            if (midlet.profile.rapidAccess == 1) {
                optionsChoice.setSelectedIndex(0, true);
            } else {
                optionsChoice.setSelectedIndex(0, false);
            }
            if (midlet.profile.strongPassword) {
                optionsChoice.setSelectedIndex(1, true);
            } else {
                optionsChoice.setSelectedIndex(1, false);
            }
            if (midlet.profile.darkBackground == 1) {
                optionsChoice.setSelectedIndex(2, true);
            } else {
                optionsChoice.setSelectedIndex(2, false);
            }
            logChoice.setSelectedIndex(Logger.getLevel(), true);
            if (licenseCode != null && !midlet.profile.isLicensed()) {
                licenseCode.setString("");
            }
        } catch (CryptoException ce) {
            Logger.error("FormParameters.readParameters.CryptoException", ce);
        }

    }

    /**
     * Items are appended in a fixed order. An exception stops the appending, but the finally block
     * still adds Back, Help and the listener so the form can be left.
     */
    public ParametersForm(SafeStoreMidlet midlet, boolean firstRun) {
        super(Messages.getMessage("Parameters"));
        this.firstRun = firstRun;
        String[] optionsLabels;
        
        try {
            Logger.debug("FormParameters");
            getLicenseCommand = new Command(Messages.getMessage("GetLicenseFromFile"), Command.SCREEN, 1);
            this.midlet = midlet;
            languageChoice = new ChoiceGroup(Messages.getMessage("Language"), Choice.POPUP);

            // The position of each entry is the value stored in profile.language, so Italiano is 0
            // and English is 1. New languages must go at the end to keep stored indices valid.
            languageChoice.append("Italiano", null);
            languageChoice.append("English", null);
            languageChoice.append("Deutsch", null);
            languageChoice.append("Espa\u00f1ol", null);
            languageChoice.append("Magyar", null);
            languageChoice.append("P\u0443\u0301\u0441\u0441\u043a\u0438\u0439 \u044f\u0437\u044b\u0301\u043a", null);
            languageChoice.append("Fran\u00e7ais", null);
            languageChoice.append("Romanian", null);

            languageChoice.setSelectedIndex(midlet.profile.language, true);
            this.append(languageChoice);

            // Both password fields hold at most 12 characters and start out with the current key.
            password = new TextField(Messages.getMessage("Password"), midlet.profile.cipherKey, 12, TextField.PASSWORD);
            this.append(password);

            passwordConfirm = new TextField(Messages.getMessage("PasswordConfirm"), midlet.profile.cipherKey, 12, TextField.PASSWORD);
            this.append(passwordConfirm);

            Logger.debug("FormParameters.prima PercorsoImpExp");
            dataPath = new TextField(Messages.getMessage("PercorsoImpExp"), midlet.profile.importPath.trim(), 50, TextField.ANY);
            this.append(dataPath);
            try {
                // The stored import/export password is decrypted only when a key exists and the
                // stored bytes are not empty. If there is no stored value, or decryption fails,
                // the field starts empty and Save asks for at least 8 characters.
                if ((midlet.profile.cipherKey != null) && (midlet.profile.impExpPassword.length > 0)) {
                    impExpPassword = new TextField(Messages.getMessage("PasswordImpExp"), new String(midlet.profile.decrypt(midlet.profile.impExpPassword)), 50, TextField.NON_PREDICTIVE);
                } else {
                    impExpPassword = new TextField(Messages.getMessage("PasswordImpExp"), "", 50, TextField.NON_PREDICTIVE);
                }
            } catch (CryptoException ce) {
                Logger.debug("Non \u00e8 riuscito a decifrare la passwordImpExp.L'ho resettata io.");
                Logger.debug("FormParameters.prima PasswordImpExp:" + midlet.profile.impExpPassword);
                impExpPassword = new TextField(Messages.getMessage("PasswordImpExp"), "", 50, TextField.NON_PREDICTIVE);
            }
            this.append(impExpPassword);
            Logger.debug("FormParameters.dopo PasswordImpExp");

            // A maximum size of 1 limits the timer to a single digit, 0 to 9.
            passwordTimer = new TextField(Messages.getMessage("PasswordTimer"), new Integer(midlet.profile.timeout).toString(), 1, TextField.NUMERIC);
            this.append(passwordTimer);

            // The index of each label is the option index read in loadFields and saveParameters.
            optionsLabels = new String[4];
            optionsLabels[0] = Messages.getMessage("RapidAccess");
            optionsLabels[1] = Messages.getMessage("PasswordQuality");
            optionsLabels[2] = Messages.getMessage("DarkBackGround");
            optionsLabels[3] = "XML Backup";


            optionsChoice = new ChoiceGroup(Messages.getMessage("Options"), Choice.MULTIPLE, optionsLabels, null);
            if (midlet.profile.rapidAccess == 1) {
                optionsChoice.setSelectedIndex(0, true);
            } else {
                optionsChoice.setSelectedIndex(0, false);
            }
            if (midlet.profile.strongPassword) {
                optionsChoice.setSelectedIndex(1, true);
            } else {
                optionsChoice.setSelectedIndex(1, false);
            }
            if (midlet.profile.darkBackground == 1) {
                optionsChoice.setSelectedIndex(2, true);
            } else {
                optionsChoice.setSelectedIndex(2, false);
            }
            if (midlet.profile.getMode() == 1) {
                optionsChoice.setSelectedIndex(3, true);
            } else {
                optionsChoice.setSelectedIndex(3, false);
            }
            this.append(optionsChoice);

            // The position of each level is the value passed to Logger.setLevel on save, so OFF is
            // 0 and DEBUG is 4.
            logChoice = new ChoiceGroup(Messages.getMessage("LogLevel"), Choice.POPUP);
            logChoice.append("OFF", null);
            logChoice.append("ERROR", null);
            logChoice.append("WARN", null);
            logChoice.append("INFO", null);
            logChoice.append("DEBUG", null);
            logChoice.setSelectedIndex(Logger.getLevel(), true);
            this.append(logChoice);

            Logger.debug("FormParameters.prima isRegistered");
            // An unlicensed profile shows its registration code, and gets an editable license
            // field only after its first run. A licensed profile shows the license read-only.
            if (!midlet.profile.isLicensed()) {
                this.append(new StringItem(Messages.getMessage("RegisterCode"), new String(midlet.profile.registrationCode)));
                if (!midlet.profile.isFirstRun()) {
                    licenseCode = new TextField(Messages.getMessage("LicenseCode"), midlet.profile.license, 50, TextField.NON_PREDICTIVE);
                    licenseCode.addCommand(getLicenseCommand);
                    licenseCode.setItemCommandListener(this);
                    this.append(licenseCode);
                }
            } else {
                this.append(new StringItem(Messages.getMessage("LicenseCode"), midlet.profile.license));
            }
            // Save is added only when every item was built without an exception.
            saveCommand = new Command(Messages.getMessage("Save"), Command.SCREEN, 1);
            this.addCommand(saveCommand);
        } catch (Exception e) {
            Logger.error("Exception in FormParameters", e);
        } finally {
            backCommand = new Command(Messages.getMessage("Back"), Command.BACK, 1);
            this.addCommand(backCommand);
            helpCommand = new Command(Messages.getMessage("Help"), Command.SCREEN, 1);
            this.addCommand(helpCommand);
            this.setCommandListener(this);
        }
        Logger.debug("FormParameters. uscita");
    }

    public final void commandAction(Command c, Displayable d) {

        if (c == backCommand) {
            // Only a profile still on its first run has its "Parameters2" record store deleted
            // before shutdown, and a failed delete is ignored.
            if (midlet.profile.isFirstRun() || this.firstRun) {
                if (midlet.profile.isFirstRun()) {
                    try {
                        RecordStore.deleteRecordStore("Parameters2");
                    } catch (RecordStoreException ex) {/*ignora*/

                    }
                }
                midlet.shutdown();

            } else {
                Display.getDisplay(midlet).setCurrent(midlet.mainList);
            }
        }
        // Checks run in order, and the first failure shows an alert that stays until dismissed and
        // returns to this form, with nothing saved. The password must be at least 8 characters
        // after trimming and must match the confirmation. The import/export password must also be
        // at least 8 characters, and any typed license must activate.
        if (c == saveCommand) {
            if (password.getString().trim().length() < 8) {
                Alert alert = new Alert(Messages.getMessage("Error"), Messages.getMessage("NoNullPassword"), SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert, this);
                return;
            }
            // The comparison is exact, so "password1 " and "password1" differ even though both
            // pass the trimmed length check.
            if (password.getString().compareTo(passwordConfirm.getString()) != 0) {
                Alert alert = new Alert(Messages.getMessage("Error"), Messages.getMessage("PasswordNotConfirmed"), SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert, this);
                return;
            }
            if (impExpPassword.getString().trim().length() < 8) {
                Alert alert = new Alert(Messages.getMessage("Error"), Messages.getMessage("NoNullImpExpPassword"), SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert, this);
                return;
            }
            // An empty license field skips activation.
            if ((licenseCode != null) && (licenseCode.getString().length() > 0)) {
                //verifica validità della licenza
                if (!midlet.profile.activateLicense(licenseCode.getString())) {
                    Alert alert = new Alert(Messages.getMessage("Error"), Messages.getMessage("WrongLicense"), SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(midlet).setCurrent(alert, this);
                    return;
                }

            }

            //verifica che il parametro modified sia true
            if (!midlet.profile.isFirstRun() && !midlet.profile.cipherKey.equals(password.getString()) && !midlet.profile.isModified()) {
                Alert alert = new Alert(Messages.getMessage("Error"), Messages.getMessage("BackupBeforeChangePassword"), SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert, this);
                return;
            }


            try {
                // Reduces to firstRun with a license field that exists and is empty. Since the
                // field exists only when the profile is past its first run, this silently ignores
                // Save on a form opened with firstRun true for such a profile.
                if (((firstRun && (licenseCode != null)) && (licenseCode.getString().length()==0)) && firstRun) {
                    return;
                }
                // Save is taken off while saving and initialising, and is put back on success and
                // in the catch below.
                this.removeCommand(saveCommand);
                saveParameters();
                midlet.initializeSafeStore();
                this.addCommand(saveCommand);
                Display.getDisplay(midlet).setCurrent(midlet.mainList);

            } catch (Exception e) {
                // Any exception from saving or initialising, including an unparsable timer, is
                // shown with its text, and the form stays current.
                Logger.error("Exception:FormParameters.commandAction.saveCommand.", e);
                Alert alert = new Alert(Messages.getMessage("Error"), e.toString(), SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert, this);
                this.addCommand(saveCommand);
            }
        }

        if (c == helpCommand) {
            midlet.showNotice(Messages.getMessage("Parameters"), Messages.getMessage("Help_Parameters"), this);
        }
    }

    /**
     * The order matters. The data is re-encrypted with the old key before cipherKey is replaced,
     * and the import/export password is encrypted only after any key change.
     */
    private void saveParameters() throws Exception {
        try {
            Logger.debug("saveParameters ingresso");
            // An empty or non-numeric timer field throws NumberFormatException here, before
            // anything is changed. It is rethrown to commandAction, which restores Save.
            midlet.profile.timeout = Integer.parseInt(passwordTimer.getString());

            // Computed before the language is overwritten, so it can trigger the screen rebuild at
            // the end.
            boolean languageChanged = midlet.profile.language != languageChoice.getSelectedIndex();
            midlet.profile.language = languageChoice.getSelectedIndex();
            //Modifico la password dei dati se la password del profilo non coincide
            if (midlet.profile.isFirstRun() == false) {
                // Both keys get the same "SS" prefix that CryptoEngine.init receives below.
                if (!midlet.profile.cipherKey.equals(password.getString())) {
                    // Trimmed, as the new cipherKey below is.
                    SafeStoreUtils.changeEncryptionPassword("SS" + midlet.profile.cipherKey, "SS" + password.getString().trim());
                }
            }

            // cipherKey still holds the old key here, so this repeats the test above. It then sets
            // the trimmed key, initialises the engine and encrypts the control phrase again. A
            // CryptoException is only logged, and clearFirstRun still runs.
            if (midlet.profile.isFirstRun() || !midlet.profile.cipherKey.equals(password.getString())) {

                try {

                    midlet.profile.cipherKey = password.getString().trim();
                    CryptoEngine.init("SS" + midlet.profile.cipherKey);
                    midlet.profile.checkPasswordPhrase = midlet.profile.encrypt(AppParameters.CONTROL_PHRASE.getBytes());

                } catch (CryptoException ce) {
                    Logger.error("CryptoException:saveParameter:", ce);
                }
                midlet.profile.clearFirstRun(false);
            }
            midlet.profile.importPath = dataPath.getString().trim();
            midlet.profile.impExpPassword = midlet.profile.encrypt(impExpPassword.getString().getBytes());

            if (midlet.profile.importPath.length() > 0 && midlet.profile.importPath.charAt(midlet.profile.importPath.length() - 1) == '/') {
                midlet.profile.importPath = midlet.profile.importPath.substring(0, midlet.profile.importPath.length() - 1);

            }
            if (this.licenseCode != null) {
                // Stored as typed whenever the field exists, including an empty string.
                midlet.profile.license=this.licenseCode.getString();
            }

            // Sized to the choice's entry count, which is four, so indices 0 to 3 are valid.
            boolean[] optionsSelected = new boolean[optionsChoice.size()];
            optionsChoice.getSelectedFlags(optionsSelected);
            //accesso diretto
            if (optionsSelected[0]) {
                midlet.profile.rapidAccess = 1;
            } else {
                midlet.profile.rapidAccess = 0;
            }

            midlet.profile.strongPassword = optionsSelected[1];

            if (optionsSelected[2]) {
                midlet.profile.darkBackground = 1;
            } else {
                midlet.profile.darkBackground = 0;
            }

            if (optionsSelected[3]) {
                midlet.profile.mode = 1;
            } else {
                midlet.profile.mode = 0;
            }
            Logger.debug("saveParameters prima del save");

            // A non-zero result shows an alert, but the remaining steps still run and no exception
            // reaches commandAction.
            if (midlet.profile.saveParameters()!=0) {
                 Alert alert = new Alert("SalvataggioParametri", "Error in save parameter", SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
                 Display.getDisplay(midlet).setCurrent(alert, this);
            }
            // The selected index is the level, matching the entry order set in the constructor.
            Logger.setLevel(logChoice.getSelectedIndex());
            Logger.debug("saveParameters prima del reload");
            midlet.mainList.refreshItems();
            // A new language is shown by building this form and the category list again.
            if (languageChanged) {
                // The welcome screen is dropped, and the category list is rebuilt only if it was
                // already created.
                midlet.welcomeScreen = null;
                if (midlet.storeList != null) {
                    midlet.storeList = new CategoryListScreen(midlet);
                }
            }
        } catch (CryptoException ce) {
            Logger.error("CryptoException su saveParameters :", ce);
            throw new Exception(ce.toString());
        } catch (Exception e) {
            Logger.error("Exception during saving parameters :", e);
            throw e;
        }

    }

    public final void commandAction(Command c, Item item) {
        // The item is found by its label in the current language. The license field with
        // getLicenseCommand loads the file, and any other item falls to the relabelling branch.
        if (item.getLabel().equals(Messages.getMessage("LicenseCode"))) {
            if (c == getLicenseCommand) {
                try {
                    Logger.debug("Cerco il file di licenza");
                    String licenseFileName = dataPath.getString().trim() + "/SafeStore.lic";
                    FileConnection fc = (FileConnection) Connector.open(licenseFileName, Connector.READ);
                    if (fc.exists()) {
                        Logger.debug("file di licenza trovato");
                        DataInputStream dis = fc.openDataInputStream();
                        // A single read of up to 50 bytes, the license field's maximum. Unread
                        // bytes stay zero, and trim removes them because it drops every character
                        // at or below U+0020.
                        byte[] buffer = new byte[50];
                        dis.read(buffer);
                        dis.close();
                        Logger.debug("licenza letta");
                        licenseCode.setString(new String(buffer).trim());
                        Logger.debug("licenza impostata :" + licenseCode.getString());
                    }
                    // The connection is closed whether or not the file exists.
                    fc.close();
                } catch (IOException ioe) {
                    Logger.error("getLicenseFromFile", ioe);
                }
            }
        } else {
            // Sets each field's label again from Messages in the current language.
            languageChoice.setLabel(Messages.getMessage("Language"));
            password.setLabel(Messages.getMessage("Password"));
            passwordConfirm.setLabel(Messages.getMessage("PasswordConfirm"));
            impExpPassword.setLabel(Messages.getMessage("PercorsoImpExp"));
            passwordTimer.setLabel(Messages.getMessage("PasswordTimer"));
            optionsChoice.setLabel(Messages.getMessage("Options"));
            logChoice.setLabel(Messages.getMessage("LogLevel"));
            if (!midlet.profile.isLicensed()) {
                licenseCode.setLabel(Messages.getMessage("LicenseCode"));
            }
        }
    }
}
