/*
 * Drives the backup and restore screen: show(mode) sets the stage, and commandAction advances it
 * on each OK press. The int field mode carries the stage between presses: 1 is choosing a file, 2
 * is confirming a backup, 4 is confirming an import and 3 is finished. A backup writes the store
 * as XML, encrypted with the export password, to a .jpg file, and also writes a plain .xml copy
 * when the profile mode is 1. A restore reads a chosen .csv, .xml or .jpg file, decrypts .jpg
 * files with the export password, and hands the text to SafeStoreImpExp. CryptoEngine holds a
 * global key, so the export key is swapped in only around encryption.
 */
package safe.safestore.midlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import safe.safestore.CryptoEngine;
import safe.safestore.SafeStoreImpExp;
import safe.safestore.SafeStoreInitializer;
import org.bouncycastle.crypto.InvalidCipherTextException;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

/**
 * 
 * Import e Export da files csv, xml e jpg
 * 
 */
public final class FormImportExport extends Form implements CommandListener{
	private final SafeStoreMidlet midlet;
	private Command okCommand, backCommand, helpCommand;
	private TextField importedItemsField;
	private ProgressGauge progressGauge;
	/**
	 * Built once by searchImportFile and reused; it is null until the first import.
	 */
	private List importList = null;
	/**
	 * Stage set by show and commandAction: 1 is the file list, 2 is the backup confirmation, 3 is
	 * finished and 4 is the import confirmation; any other value makes OK do nothing past the
	 * checks.
	 */
	private int mode;
	/**
	 * filePath is set when a file is picked in stage 1 and read by the import in stage 4;
	 * backupFile names the last file exportToXml wrote and is shown after a backup.
	 */
	private String filePath, backupFile = "";
	/** Costruttore */
	public FormImportExport(final SafeStoreMidlet m) {
		super(Messages.getMessage("Backup")+" "+  Messages.getMessage("Restore"));
		midlet = m;
		okCommand = new Command(Messages.getMessage("Ok"), Command.OK, 1);
		backCommand = new Command(Messages.getMessage("Back"), Command.BACK, 1);
		helpCommand = new Command(Messages.getMessage("Help"), Command.ITEM, 1);
		progressGauge = new ProgressGauge("Progress");
		// Holds up to 10 characters and is handed to SafeStoreImpExp through setTextField during
		// an import.
		importedItemsField = new TextField(Messages.getMessage("ImportedItems"), "", 10, TextField.UNEDITABLE);
		addCommand(okCommand);
		addCommand(backCommand);
		addCommand(helpCommand);
		setCommandListener(this);
	}
	
	/** Gestisce i comandi */
	public final void commandAction(final Command command, final Displayable displayable) {
		Logger.debug("FormImportExport.commandAction.start");
		if(command == okCommand) {
			// These two checks run on every OK press, whatever the stage, so an empty export
			// password or a blank path blocks even the finished stage, and the warning returns to
			// the main list.
			if(midlet.profile.impExpPassword.length == 0){
				final Alert dialog = new Alert(null, Messages.getMessage("NoNullPassword"), null, AlertType.WARNING);
				dialog.setTimeout(Alert.FOREVER);
				Display.getDisplay(midlet).setCurrent(dialog,midlet.mainList);    			
				return;
			}
			if(midlet.profile.importPath.trim().length()==0){
				final Alert dialog = new Alert(null, Messages.getMessage("NoNullImpExpPercorso"), null, AlertType.WARNING);
				dialog.setTimeout(Alert.FOREVER);
				Display.getDisplay(midlet).setCurrent(dialog,midlet.mainList);    			
				return;
			}
			switch(mode) {
				case 1:
					Logger.debug("FormImportExport.commandAction.IMPORT.start");
					if (importList.getSelectedIndex() > -1) {
						// With importPath "/bk" and the entry "SafeStore1.jpg" the path becomes
						// "/bk/SafeStore1.jpg"; its ending picks the import branch in stage 4.
						filePath = midlet.profile.importPath+"/"+importList.getString(importList.getSelectedIndex());
						deleteAll();
						append(Messages.getMessage("ImportConfirm") + " " + filePath + " ? ");
						Logger.debug("FormImportExport.commandAction.IMPORT.fileName="+filePath);
						mode = 4;
						Display.getDisplay(midlet).setCurrent(this);
					} else {
						// An empty list has selected index -1; the message goes on this form and
						// OK is removed, so only Back and Help remain.
						append(Messages.getMessage("NoImportFile")+midlet.profile.importPath);
						removeCommand(okCommand);
					}
					Logger.debug("FormImportExport.commandAction.IMPORT.end");
					break;
				case 2:
					removeCommand(okCommand);
					// Waits for the record cache before the store is turned into XML.
					SafeStoreInitializer.waitForCache(midlet,null);
					if(exportToXml() == 0) {
						append(new StringItem( "", Messages.getMessage("BackupFile") + " " + backupFile+"\n", Item.PLAIN));
						final StringItem si = new StringItem("", Messages.getMessage("OperazioneEseguita"), Item.PLAIN);
						append(si);
						Display.getDisplay(midlet).setCurrent(this);
						Display.getDisplay(midlet).setCurrentItem(si);
						// Stage 3 makes the next OK return to the main list.
						mode = 3;
						midlet.profile.markModified();
					}
					break;
				case 3:
					Display.getDisplay(midlet).setCurrent(midlet.mainList);
					break;
				case 4:
					Logger.debug("FormImportExport.commandAction.IMPORTFILE");
					if(command == okCommand) {
						// OK and Back are removed while the import runs and added back afterwards,
						// whether it succeeded or failed.
						removeCommand(okCommand);
						removeCommand(backCommand);
						SafeStoreInitializer.waitForCacheThread(midlet,null);
						try{
							if (filePath.endsWith("csv")){
								Logger.debug("import csv.start");
								DataInputStream in = null;
								StringItem si = null;
								FileConnection conn = null;
								conn = (FileConnection)Connector.open(filePath,Connector.READ);
								// The whole file is read into one buffer sized by fileSize, and
								// the connection is closed before parsing.
								byte[] bufferRead = new byte[(int) conn.fileSize()];
								try {
									in   = conn.openDataInputStream();
									in.readFully(bufferRead);
								} finally {
									if (in != null) in.close();
									conn.close();
								}
								// The bytes become text in the platform default encoding.
								final String file = new String(bufferRead);
								final SafeStoreImpExp safeStoreImpExp = new SafeStoreImpExp(midlet);
								safeStoreImpExp.setForm(this);
								progressGauge.start();
								safeStoreImpExp.setTextField(importedItemsField);
								safeStoreImpExp.importCsv(file);
								progressGauge.stop();
								si = new StringItem("", Messages.getMessage("OperazioneEseguita"), Item.PLAIN);
								append(si);
								Display.getDisplay(midlet).setCurrent(this);
								Display.getDisplay(midlet).setCurrentItem(si);
								mode = 3;
								Logger.debug("import csv.end");
							}else if (filePath.endsWith("jpg") || filePath.endsWith("xml")){
								Logger.debug("import xml.start");
								StringItem si = null;
								if(importFromXml() == 0) {
									si = new StringItem("", Messages.getMessage("OperazioneEseguita"));
									append(si);
									Display.getDisplay(midlet).setCurrent(this);
									Display.getDisplay(midlet).setCurrentItem(si);
									mode = 3;
								}
								Logger.debug("import xml.end");
							}
						}catch(IOException e){
							Logger.exception("FormImportExport.commandAction.IMPORTFILE.IOException"+filePath, e);
							append("Error: "+filePath+" "+e.toString());
						}catch(final Throwable e){
							Logger.error("FormImportExport.commandAction.IMPORTFILE.Throwable"+e.toString());
						}
						addCommand(okCommand);
						addCommand(backCommand);
					}
					break;
			}
		}
		if(command == backCommand) {
			// OK may have been removed in stage 1, 2 or 4; removing it and adding it again leaves
			// it on the form once for the next use.
			removeCommand(okCommand);
			addCommand(okCommand);
			Display.getDisplay(midlet).setCurrent(midlet.mainList);
		}
		if(command == helpCommand){
			// Stage 4 and the finished stage show the backup help, because only stage 1 counts as
			// import here.
			if(mode == 1){
				midlet.showNotice(Messages.getMessage("Import"), Messages.getMessage("Help_Import"), this);
			}else{
				midlet.showNotice(Messages.getMessage("Backup"), Messages.getMessage("Help_Backup"), this);
			}
		}
		Logger.debug("FormImportExport.commandAction.end");
	} // commandAction
	
	/** Export XML */
	private int exportToXml() {
		FileConnection fconn = null;
		DataOutputStream out = null;
		try {
			// Returns -1 for an empty export password, 0 once the files are written, and 1 after
			// any exception, whose message is also appended to the form.
			if(midlet.profile.impExpPassword.length == 0){
				return -1;
			}
			final SafeStoreImpExp safeStoreImpExp = new SafeStoreImpExp(midlet);
			safeStoreImpExp.setGauge(progressGauge);
			progressGauge.setValue(Gauge.CONTINUOUS_RUNNING);
			this.append(progressGauge);
			progressGauge.start();
			Display.getDisplay(midlet).setCurrent(this);
			Display.getDisplay(midlet).setCurrentItem(progressGauge);
			// The timestamp from compactTimestamp gives each backup its own SafeStore*.jpg name,
			// which searchImportFile later lists.
			backupFile = midlet.profile.importPath+"/SafeStore"+SafeStoreUtils.compactTimestamp()+".jpg";
			fconn = (FileConnection)Connector.open(backupFile);
			// create is called only when the file is missing, since FileConnection.create throws
			// on an existing file.
			if (!fconn.exists()) {
				fconn.create();
			}
			out = fconn.openDataOutputStream();
			final String finalFile = safeStoreImpExp.createXml();
			// The engine is keyed with the decrypted export password only for this encryption; the
			// finally block restores the user's key so other code keeps using it.
			CryptoEngine.init(new String(midlet.profile.decrypt(midlet.profile.impExpPassword)));
			try {
				out.write(CryptoEngine.encrypt(finalFile.getBytes()));
			} finally {
				// La chiave dell'utente torna anche se cifratura o scrittura falliscono
				CryptoEngine.init("SS".concat(midlet.profile.cipherKey));
			}
			out.close();
			fconn.close();
			//Prova a salvare anche in chiaro
			if(midlet.profile.getMode()==1) {
				// Cleared so that, if opening the second file fails, the finally block does not
				// close the first file's handles a second time.
				fconn = null;
				out = null;
				backupFile = midlet.profile.importPath+"/SafeStore"+SafeStoreUtils.compactTimestamp()+".xml";
				fconn = (FileConnection)Connector.open(backupFile);
				if (!fconn.exists()){
					fconn.create();
				}
				out = fconn.openDataOutputStream();
				out.write(finalFile.getBytes());
				out.close();
				fconn.close();
			}
			progressGauge.setValue(Gauge.CONTINUOUS_IDLE);
			progressGauge.stop();
			return 0;
		} catch(Exception e) {
			Logger.exception("FormImportExport.exportToXml", e);
			this.append("Error :" + e.getMessage());
		} finally {
			// Closes whatever is still open on the failure path; errors from close are ignored.
			try {
				if (out != null) out.close();
				if (fconn != null) fconn.close();
			} catch (IOException e) {}
		}
		return 1;
	}// esport XML
	
	/**
	 * Returns 0 after an import, 2 when reading the file raises IOException, and 1 on any other
	 * exception, for example InvalidCipherTextException from a wrong export password on a .jpg;
	 * each error message is appended to the form.
	 */
	private int importFromXml() { // import from XML and JPG
		DataInputStream in = null;
		FileConnection fconn = null;
		Logger.debug("FormImportExport.importFromXml start");
		String finalFile, errorReport = null;
		try {
			final SafeStoreImpExp safeStoreImpExp = new SafeStoreImpExp(midlet);
			fconn = null;
			in = null;
			fconn = (FileConnection) Connector.open(filePath, Connector.READ);
			Logger.debug("Read file :"+filePath);
			in = fconn.openDataInputStream();
			final byte[] fileInByteArray = new byte[(int)fconn.fileSize()];
			in.readFully(fileInByteArray);
			in.close();
			Logger.debug("File length:"+fileInByteArray.length);
			// The counter field loses its UNEDITABLE flag while the import runs and gets it back
			// at the end.
			importedItemsField.setConstraints(TextField.ANY);
			this.append(importedItemsField);
			progressGauge.setValue(Gauge.CONTINUOUS_RUNNING);
			this.append(progressGauge);
			progressGauge.start();
			safeStoreImpExp.setTextField(importedItemsField);
			Display.getDisplay(midlet).setCurrent(this);
			Display.getDisplay(midlet).setCurrentItem(importedItemsField);
			Display.getDisplay(midlet).setCurrentItem(progressGauge);
			// .jpg files are the encrypted backups written by exportToXml and are decrypted with
			// the stored export password; .xml files are imported as plain text.
			if(filePath.endsWith("jpg")){
				Logger.debug("Decifro file jpg");
				finalFile = CryptoEngine.performDecrypt(midlet.profile.decrypt(midlet.profile.impExpPassword),fileInByteArray);
				Logger.debug("safeStoreXml.length:"+finalFile.length());
				errorReport = safeStoreImpExp.importXml(finalFile);
				Logger.debug("safeStoreImpExp.importXML");
			}else{
				errorReport = safeStoreImpExp.importXml(new String(fileInByteArray));
			}
			// A non-empty report from importXml is logged and appended to the form.
			if(errorReport != null && errorReport.length()>0){
				Logger.debug(errorReport);
				this.append(errorReport);
			}
			importedItemsField.setConstraints(TextField.UNEDITABLE);
			progressGauge.setValue(Gauge.CONTINUOUS_IDLE);
			progressGauge.stop();
		}catch(IOException ioe){
			Logger.exception("FormImportExport.importFromXml.IOException"+filePath,ioe);
			append("File not found"+filePath);
			return 2;
		}catch(Exception e){
			finalFile = null;
			if(e instanceof InvalidCipherTextException){
				finalFile = "Error: "+Messages.getMessage("CryptoKeyWrong");
			}else{
				finalFile = "Error: "+ filePath+ e.toString();
			}
			append(finalFile);
			Logger.error(finalFile);
			return 1;
		}finally{
			try{
				if(in != null) in.close();
				if(fconn != null) fconn.close();
			}catch(IOException e){
			}
		}
		// The category list of the store screen is reloaded only after a successful import, and
		// only when that screen exists.
		if(midlet.storeList!=null){
			midlet.storeList.loadCategories();
		}
		Logger.debug("FormImportExport.importFromXml end");
		return 0;
	} // import XML

	public final void show(int mode) throws Exception {
		this.mode = mode;
		Logger.debug("formImportExport.show.start");
		deleteAll();
		// Mode 1 shows the file list instead of this form, and mode 2 shows this form with a
		// confirmation text; any other mode clears the form and shows nothing.
		if (mode == 1) {
			this.setTitle(Messages.getMessage("Import"));
			searchImportFile();
		} else if (mode == 2) {
			this.setTitle(Messages.getMessage("Backup"));
			this.append(Messages.getMessage("ExportConfirm"));
			Display.getDisplay(midlet).setCurrent(this);
		}
		Logger.debug("formImportExport.show.end");
	} // show
	
	/** Mostra file */
	void searchImportFile() throws Exception {
		try{
			Logger.debug("searchImportFile.start");
			// Only names matching SafeStore*.* come back; the loop below narrows them to .csv,
			// .xml and .jpg.
			Enumeration list =SafeStoreUtils.listFiles(midlet.profile.importPath,"SafeStore*.*");
			// With OK as the list's select command, choosing an entry runs commandAction with
			// okCommand while the stage is 1.
			if(importList== null){
				Logger.debug("searchImportFile listImportFile==null");
				importList= new List(Messages.getMessage("ImportableFiles"), Choice.IMPLICIT);
				importList.addCommand(okCommand);
				importList.addCommand(backCommand);
				importList.setCommandListener(this);
				importList.setSelectCommand(okCommand);
			}
			// Cleared on every call so the entries match the folder as it is now.
			importList.deleteAll();
			while(list != null  &&  list.hasMoreElements()) {
				String fileImport = (String)list.nextElement();
				Logger.debug("searchImportFile.fileName="+fileImport);
				if ((fileImport.endsWith(".csv")) || (fileImport.endsWith(".xml")) || (fileImport.endsWith(".jpg")) ) { 
					importList.append(fileImport, null);
				}
			}
			Display.getDisplay(midlet).setCurrent(importList);
			Logger.debug("searchImportFile.end");
		}catch(Exception e){
			Logger.exception("searchImportFile.Exception", e);
			// Logged, then rethrown to the caller of show.
			throw e;
		}
	}

} // FormImportExport
