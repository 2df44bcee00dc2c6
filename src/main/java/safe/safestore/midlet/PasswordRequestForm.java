/*
 * Asks for the access password and checks it by decrypting a stored check phrase with the typed
 * key; on a match it starts the store and moves to the next screen. show() prepares the form for
 * another prompt. It records where to go after a successful login, clears the field and re-adds
 * the OK command that a successful login removes. On every command the typed text becomes the
 * profile's cipher key before any check. After a match, the licence state decides between an
 * expiry error leading to the parameters form, a near-expiry warning, or going straight on.
 */
package safe.safestore.midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import safe.safestore.SafeStoreInitializer;
import org.bouncycastle.crypto.CryptoException;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

/**
 * Primo accesso alle note con richiesta password.
 */
public final class PasswordRequestForm extends Form implements CommandListener {

    /**
     * Set once here and never changed, so show() never deletes an item.
     */
    private Command okCommand;
    private Command exitCommand;
    /**
     * Counts failed attempts since the last success; the fourth failure shuts the midlet down.
     */
    private int wrongCount = 0;

    SafeStoreMidlet midlet = null;
    private TextField passwordField;
    private StringItem messageItem = null;
    private Gauge progressGauge = new Gauge(Messages.getMessage("Loading"), false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
    /**
     * Index of a form item for show() to delete; -1 means there is none.
     */
    private int pendingItemIndex = -1;
    /**
     * Screen to show after a successful login; when null, commandAction falls back to the store
     * list or the main menu.
     */
    private Displayable nextDisplayable;

    public PasswordRequestForm(SafeStoreMidlet ML) {

        super("SafeStore Gold Edition");
        pendingItemIndex = -1;
        append(new ImageItem("", SafeStoreUtils.loadImage("/res/SafeStoreLogin.png"), ImageItem.LAYOUT_LEFT, "Logo SafeStore"));
        // Password field capped at 12 characters; its content is read as the cipher key.
        passwordField = new TextField(Messages.getMessage("AccessPassword"), "", 12, TextField.PASSWORD);
        append(passwordField);
        messageItem = new StringItem("", "");
        append(messageItem);
        midlet = ML;
        okCommand = new Command(Messages.getMessage("Ok"), Command.SCREEN, 1);
        exitCommand = new Command(Messages.getMessage("Exit"), Command.EXIT, 1);
        addCommand(okCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        Logger.debug("FormPasswordRequest.commandAction ingresso");
        // Set before the command is identified, so even Exit overwrites the profile key with the
        // field's text.
        midlet.profile.cipherKey = passwordField.getString();
        if (c == exitCommand) {
            Alert a = new Alert(null, Messages.getMessage("ExitConfirm"), null, null);
            a.setTimeout(Alert.FOREVER);
            a.setType(AlertType.CONFIRMATION);
            if (nextDisplayable == null) {
                nextDisplayable = midlet.mainList;
            }
            // The confirmation alert is shown, and shutdown follows at once without waiting for an
            // answer.
            Display.getDisplay(midlet).setCurrent(a, nextDisplayable);
            midlet.shutdown();
        }
        // A blank or whitespace-only entry is ignored and does not count as a wrong attempt.
        if (c == okCommand && midlet.profile.cipherKey.trim().length() > 0) {
            try {
                // The key is right when the decrypted check phrase equals the control phrase. A
                // mismatch without an exception changes nothing, while any exception counts as a
                // wrong attempt.
                if (new String(midlet.profile.decrypt(midlet.profile.checkPasswordPhrase)).equals(midlet.profile.CONTROL_PHRASE)) {
                    // OK is removed on success so it cannot fire again; show() adds it back before
                    // the next prompt.
                    removeCommand(okCommand);
                    midlet.initializeSafeStore();
                    if (nextDisplayable == null) {
                        // With no target from show(), rapidAccess equal to 1 opens the store list
                        // directly, and any other value opens the main menu.
                        if (midlet.profile.rapidAccess == 1) {
                            nextDisplayable = midlet.storeList;
                        } else {
                            nextDisplayable = midlet.mainList;
                        }
                    }
                    this.wrongCount = 0;
                    messageItem.setText("");
                    // Records the moment of login as the midlet's last activity.
                    midlet.lastActivity = System.currentTimeMillis();
                    progressGauge.setValue(0);
                    // Neither licensed nor usable: the error alert's Back command leads to the
                    // parameters form instead of nextDisplayable.
                    if (!midlet.profile.isLicensed() && !midlet.profile.isUsable()) {
                        Alert alert = new Alert(Messages.getMessage("Error"), Messages.getMessage("ExpiredEvaluatedTime"), null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        alert.addCommand(new Command(Messages.getMessage("Back"), Command.EXIT, 1));
                        SafeStoreInitializer.waitForCacheThread(midlet, null);
                        if (midlet.welcomeScreen == null) {
                            midlet.welcomeScreen = new ParametersForm(midlet, true);
                        }
                        midlet.welcomeScreen.loadFields();
                        alert.setCommandListener(new ScreenReturnListener(midlet, midlet.welcomeScreen));
                        Display.getDisplay(midlet).setCurrent(alert);
                    } else if (midlet.profile.isUsable() && midlet.profile.getTimeBombDaysLeft() <= 5) {
                        Alert alert = new Alert(Messages.getMessage("Information"), Messages.getMessage("ExpiringEvaluatedTime") + midlet.profile.getTimeBombDaysLeft(), null, AlertType.WARNING);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(midlet).setCurrent(alert, nextDisplayable);
                    } else {
                        Logger.debug("salto a nextpassword" + nextDisplayable.getTitle());
                        Display.getDisplay(midlet).setCurrent(nextDisplayable);
                    }
                }
            } catch (CryptoException e) {
                this.wrongCount++;
                // Shows the attempt number with the message; e.g. the second failure reads 2°
                // followed by the text.
                messageItem.setText(wrongCount + "° " + Messages.getMessage("WrongPassword"));
                // wrongCount must exceed 3, so shutdown comes on the fourth failure in a row.
                if (this.wrongCount > 3) {
                    midlet.shutdown();
                }
            } catch (Exception e) {
                this.wrongCount++;
                messageItem.setText(wrongCount + "° " + Messages.getMessage("WrongPassword"));
                if (this.wrongCount > 3) {
                    midlet.shutdown();
                }
            }
        }
        Logger.debug("FormPasswordRequest.commandAction uscita");
    }

    public final void show(Displayable next) {
        Logger.debug("FormPasswordRequest.show ingresso");
        nextDisplayable = next;
        passwordField.setString("");
        try {
            // Removing first and adding again leaves exactly one OK command, whether or not a
            // login removed it; a failure to remove is ignored.
            removeCommand(okCommand);
        } catch (Exception e) {
        }
        if (pendingItemIndex != -1) {
            delete(pendingItemIndex);
        }
        addCommand(okCommand);
        Display.getDisplay(midlet).setCurrent(this);
        Logger.debug("FormPasswordRequest.show uscita");
    }
}
