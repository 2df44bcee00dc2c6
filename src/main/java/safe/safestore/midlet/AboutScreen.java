/*
 * Builds an information form and, from it, a second form that shows the application log and can
 * save it. Both forms send their commands to this object's commandAction. The mode field records
 * which form is on screen, so the same handler can tell whose commands it is receiving. Saving the
 * log shows an alert and then returns here, while the back command on either form returns to the
 * midlet's main list.
 */
package safe.safestore.midlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import unnamed.Logger;
import unnamed.SafeStoreUtils;

/**
 * Rappresenta la schermata di informazioni Il log della applicazione viene
 * visualizzato e salvato da questa schermata.
 */
public final class AboutScreen extends Form implements CommandListener {

	// Referenze
	private SafeStoreMidlet midlet;

	// Forms
	private StringItem textItem;
	private ImageItem companyLogo;
	private ImageItem splashLogo;
	private StringItem safeStoreItem;
	// Controlli
	private Command backCommand;

	/**
	 * Created only when the log view opens. In mode 1 it is the sole command compared by identity,
	 * so any other command on that view acts as back.
	 */
	private Command saveLogCommand;
	private Command viewLogCommand;

	// Situazin delo screen
	private int mode = 0;

	/**
	 * Costruttore
	 */
	public AboutScreen(SafeStoreMidlet sSMidlet) {
		super(Messages.getMessage("About"));

		this.midlet = sSMidlet;

		// Mode 0 means this information form is displayed; mode 1 means the log view built in
		// commandAction is displayed.
		this.mode = 0;

		this.splashLogo = new ImageItem("", SafeStoreUtils
				.loadImage("/res/SafeStoreSplash.png"),
				ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "Logo SafeStore");
		this.append(splashLogo);

		this.textItem = new StringItem("", "SafeStore Gold v."
				+ this.midlet.getAppVersion());
		this.append(textItem);

		// Exactly one status line is appended: "Licensed", the days left while the profile is
		// still usable, or the expired message.
		if (midlet.profile.isLicensed()) {
			this.append("Licensed");
		} else {
			if (this.midlet.profile.isUsable()) {
				this.append(new StringItem("", Messages
						.getMessage("GiorniMancanti")
						+ " "
						+ String.valueOf(midlet.profile.getTimeBombDaysLeft())));
			} else {
				this
						.append(Messages
								.getMessage("ExpiredEvaluatedTime"));
			}
		}

		this.textItem = new StringItem("", "\nby Example Soft S.r.l.");
		this.append(textItem);

		this.append(new StringItem("", "http://www.vendor.example",
				StringItem.HYPERLINK));

		// Provide device IMEI
		String imei = SafeStoreUtils.getImei();
		// The IMEI row appears only when the utility returns a value.
		if (imei != null) {
			this.append(new StringItem("IMEI:", imei));
		}

		this.companyLogo = new ImageItem("", SafeStoreUtils
				.loadImage("/res/Aldea.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER,
				"Logo SafeStore");
		this.append(this.companyLogo);

		this.safeStoreItem = new StringItem("", Messages
				.getMessage("SafeStoreAbout"));
		this.safeStoreItem.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		this.append(this.safeStoreItem);

		this.viewLogCommand = new Command(Messages
				.getMessage("ViewLog"), Command.SCREEN, 1);
		this.addCommand(viewLogCommand);

		this.backCommand = new Command(Messages
				.getMessage("Back"), Command.BACK, 1);
		this.addCommand(this.backCommand);

		// This form listens to its own commands; commandAction later makes it the listener of the
		// log view too.
		this.setCommandListener(this);
	}

	/**
	 * Implementa le azioni da compiere una volta selezionato un certo comando.
	 * 
	 * @param c
	 *            comando selezionato dall'utente
	 * @param arg1
	 *            referenze ulteriori
	 */
	public final void commandAction(Command c, Displayable arg1) {
		// Modo visione informazioni
		if (this.mode == 0) {
			// This form carries only back and view log, so every other command in mode 0 opens the
			// log view.
			if (c == this.backCommand) {
				Display.getDisplay(midlet).setCurrent(midlet.mainList);
				return;
			}

			// Modo visione contenuto del log
			Form saveLogScreen = new Form(Messages
					.getMessage("ViewLog"));
			// The log text is read once, when the view is built, so entries logged while it is
			// displayed do not appear.
			this.safeStoreItem = new StringItem("", Logger.getLog());
			this.safeStoreItem.setFont(Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			saveLogScreen.append(this.safeStoreItem);
			this.saveLogCommand = new Command(Messages
					.getMessage("SaveLog"), Command.SCREEN, 1);
			saveLogScreen.addCommand(this.saveLogCommand);
			saveLogScreen.addCommand(new Command(Messages
					.getMessage("Back"), Command.EXIT, 1));
			saveLogScreen.setCommandListener(this);
			// Set before the log form is shown, so that its next command is handled by the mode 1
			// branch.
			this.mode = 1;
			Display.getDisplay(this.midlet).setCurrent(saveLogScreen);
		}
		// Siamo in modalita' salva log
		else {
			Alert alert = null;

			if (c == saveLogCommand) {
				try {
					//Salvataggio su file dei log.
					Logger.saveLog(midlet.profile.importPath);
					alert = new Alert(null,
							Messages.getMessage("LogSaved"), null,
							null);
				} catch (IOException e) {
					e.printStackTrace();
					alert = new Alert(null,
							Messages
									.getMessage("ErrorSaveLog"),
							null, null);
				}

				alert.setTimeout(Alert.FOREVER);
				alert.setType(AlertType.CONFIRMATION);
				// The alert then returns to this information form rather than the log view, which
				// is consistent with mode being reset to 0 below.
				Display.getDisplay(midlet).setCurrent(alert, this);

			} else {
				Display.getDisplay(this.midlet).setCurrent(midlet.mainList);
			}
			// Reset on both the save path and the back path, so the next command is handled as
			// coming from this form.
			this.mode = 0;
		}
	}
}
