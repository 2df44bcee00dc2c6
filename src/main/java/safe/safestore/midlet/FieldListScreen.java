/*
 * Shows the stored field definitions as a list so the user can add one to the RecordEditForm that
 * opened it, open NewFieldForm to define a new one, or delete an unused one. commandAction works
 * as a small state machine: state 0 handles commands on the list, and state 2 handles the answer
 * to the delete confirmation alert. fieldIds holds the RecordId of each list row at the same
 * index, so getSelectedIndex() picks the key, and both must always change together. Each store
 * access opens a manager and closes it as soon as the read or delete is done.
 */
package safe.safestore.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import safe.safestore.RecordId;
import safe.safestore.SafeBaseRecord;
import safe.safestore.SafeField;
import safe.safestore.SafeFieldManager;
import safe.safestore.SafeRecordManager;
import unnamed.Logger;
import unnamed.SafeStoreUtils;
import unnamed.Profiler;

/** classe che visualizza la lista dei campi utilizzabili nei cadastrini
 */
public final class FieldListScreen extends List implements CommandListener {
	//
	// Attributi
	//
	// riferimento al MIDlet
	private SafeStoreMidlet midlet;
	// riferimento al caller
	private RecordEditForm formCaller;
	// lista campi
	private Vector fieldIds = null;
	// pulsanti comando della lista
	private javax.microedition.lcdui.Command okCommand;
	private javax.microedition.lcdui.Command newCommand;
	private javax.microedition.lcdui.Command deleteCommand;
	// connessione al data store coi campi
	private SafeFieldManager rms = null;
	// stato operativo corrente
	private int state = 0;  // 0=attesa comando 2=attesa conferma cancellazione 
	//
	public FieldListScreen(SafeStoreMidlet midlet, RecordEditForm formCaller) {
		// IMPLICIT type makes selecting a row fire the select command, which is set to okCommand
		// further down.
		super(Messages.getMessage("Fields"),List.IMPLICIT);
		this.midlet = midlet;
		this.formCaller = formCaller;
		state = 0;
		try {
			this.setTitle(Messages.getMessage("Fields"));
			// inizializzare i comandi
			this.okCommand = new javax.microedition.lcdui.Command(Messages.getMessage("Ok"),javax.microedition.lcdui.Command.SCREEN,1);  
			this.addCommand(this.okCommand);  
			this.newCommand = new javax.microedition.lcdui.Command(Messages.getMessage("NewField"),javax.microedition.lcdui.Command.SCREEN,1);  
			this.addCommand(this.newCommand );  
			this.deleteCommand = new javax.microedition.lcdui.Command(Messages.getMessage("DelField"),javax.microedition.lcdui.Command.SCREEN,1);  
			this.addCommand(this.deleteCommand  );  
			// Back is not kept in a field because commandAction recognizes it by its EXIT type,
			// not by identity.
			this.addCommand(new javax.microedition.lcdui.Command(Messages.getMessage("Back"),javax.microedition.lcdui.Command.EXIT,1));  
			//
			this.setSelectCommand(okCommand);
			this.setCommandListener(this);
		    // Any exception from loading is logged by the catch below, leaving the list with
		    // whatever rows were appended before the failure.
		    loadFields();
		}catch(Exception e) {
			Logger.logError("ListFields.Exception",e);
		}
	}  
	/** caricamento lista dei campi utilizzabili nei cadastrino */
	private void loadFields() throws Exception {
	      Profiler.start("Load Fields");
			SafeField item  = null;
			SafeBaseRecord[] records = null;
			int index = 0;
			try {
				rms = new SafeFieldManager();
				// The Vector is sized from the full record count, which includes the LastUpdate
				// field that the loop below leaves out.
				fieldIds = new Vector(rms.getRecordCount() );  
				records = rms.filterRecords(null,null);
				for(index = 0; index < records.length; index++) {
					// escludere il campo speciale data di ultimo aggiornamento
					if (!((SafeField)records[index]).name.equals("LastUpdate")) {
						// ricercare il tipo di campo e individuare
						String typeSuffix = "";
						// The field's value holds a type name, and the text after its last dot is
						// used as a short type tag in the row label.
						String type = ((SafeField)records[index]).value;
						int indexShort = type.length()-1;
                        while (indexShort>=0 && !type.substring(indexShort,indexShort+1).equals(".") )
                        	indexShort--;
                        // Skips the dot plus four more characters, so the type needs at least four
                        // characters after its last dot; for example "x.TypeDate" has its dot at 1
                        // and substring(6) gives "Date". With no dot, indexShort stays at -1 and
                        // the cut starts at 4.
                        typeSuffix = type.substring(indexShort+4+1);
                        // On screens 240 pixels wide or less only the first letter is kept, so a
                        // field labelled Name of length 10 shows as "Name (D 10)".
                        if (this.getWidth() <=240)
                        	typeSuffix = typeSuffix.substring(0,1);
						this.append(((SafeField)records[index]).getLabel()+" ("+typeSuffix+ " "+((SafeField)records[index]).length+ ")", null);
						// The key is added only for rows actually appended, keeping fieldIds
						// aligned with list indexes after the LastUpdate field is skipped.
						this.fieldIds.addElement(records[index].key);  
					}
				}
				rms.close();
			}catch(Exception e) {
				Logger.logError("ListFields.loadFieldsList",e);
				// The store is closed before the exception is passed on to the constructor, which
				// logs it.
				rms.close();
				throw e;
			}  
	      Profiler.stop("Load Fields");
	} 
	// gestione evento selezione un comando
	public final void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		try {
				switch(this.state) {
				    // When checkTimeout returns true the command is dropped.
				    case 0:	if (midlet.checkTimeout(this))
								return;
							// comando back: ritorna alla lista principale 
							if( c.getCommandType() == javax.microedition.lcdui.Command.EXIT )  
							{  
								// ritorna alla schermata della lista
								Display.getDisplay(this.midlet).setCurrent(this.formCaller);
							}
							// aggiungere il campo al cadastrino in fase di creazione/modifica
							if (c.getLabel().equalsIgnoreCase(Messages.getMessage("Ok"))) {
								Logger.logDebug("Campo scelto ("+getSelectedIndex()+")"+fieldIds.elementAt(getSelectedIndex()).toString());
								this.rms = new SafeFieldManager();
								// A missing record gives null, which the check below turns into an
								// exception that the outer catch logs.
								SafeField safeField = (SafeField)this.rms.getRecord((RecordId)fieldIds.elementAt(getSelectedIndex()));
								// chiudere la connessione dopo la lettura
								this.rms.close();
								Item newFieldItem = null;
								if (safeField == null)
									throw new Exception("safeField == null");
								Logger.logDebug("if safeField.assistant");
								if (formCaller == null)
									throw new Exception("formItemEditCaller == null");
								// defaultValue picks the editor. TYPE_CHOICE and TYPE_TABLE produce
								// grid items that take the focus; anything else becomes a plain
								// field.
								if (safeField.defaultValue.equals(SafeField.TYPE_CHOICE ) ) {
									Logger.logDebug("ASSISTANT_COLLECTIONS");
									newFieldItem = this.formCaller.addRowsField(safeField,null);
									((RecordGridItem)newFieldItem).setFocusInside();
								}
								else if (safeField.defaultValue.equals(SafeField.TYPE_TABLE )) {
									Logger.logDebug("ASSISTANT_CHESSBOARD");
									newFieldItem = this.formCaller.addTableField(safeField,null,true);
									((RecordGridItem)newFieldItem).setFocusInside();
								}
								else {
									Logger.logDebug("Normal field");
									// Every defaultValue other than the two grid types becomes a
									// plain field.
									newFieldItem = this.formCaller.addField(safeField,null);
								}
								if (newFieldItem == null)
									throw new Exception("newFieldItem == null");
								Logger.logDebug("Before setCurrent");
								Display.getDisplay(midlet).setCurrent( this.formCaller);
								Logger.logDebug("Before setCurrentItem");
								// The form must be current before setCurrentItem, so that the
								// focus moves to the field that was just added.
								Display.getDisplay(midlet).setCurrentItem( newFieldItem);
								Logger.logDebug("Afther setCurrentItem");
							}
							// cancellare campo dalla lista dei campi                            
							if (c==deleteCommand)
							{
								// mostrare allert con conferma cancellazione
								Alert alert = new Alert(Messages.getMessage("Fields"),Messages.getMessage("ConfirmDeleteAlert"),SafeStoreUtils.loadImage("/res/info.png"),AlertType.WARNING);  
								alert.setTimeout(Alert.FOREVER);
								// okCommand is replaced by a new object here, but both states
								// match Ok by its label, so the list's select command still works.
								this.okCommand = new javax.microedition.lcdui.Command(Messages.getMessage("Ok"),javax.microedition.lcdui.Command.SCREEN,1);  
								alert.addCommand(this.okCommand);  
								alert.addCommand(new javax.microedition.lcdui.Command(Messages.getMessage("Back"),javax.microedition.lcdui.Command.EXIT,1));  
								alert.setCommandListener(this);
								// The alert uses this class as its listener, so state 2 routes its
								// Ok or Back to the deletion branch.
								this.state = 2;
								Display.getDisplay(midlet).setCurrent(alert,this); 
							} 
							// creare un nuovo campo
							if (c==this.newCommand) {
								Display.getDisplay(midlet).setCurrent(new NewFieldForm(midlet, this.formCaller));
							}
							break;
					case 2:	// cancellazione del record selezionato
							// The state goes back to 0 first, so any outcome, including an
							// exception, leaves the list waiting for commands.
							this.state = 0;
							// cancella il record se e' stata confermata la cancellazione
							if (c.getLabel().equalsIgnoreCase(Messages.getMessage("Ok"))) {
								this.rms = new SafeFieldManager();
								SafeRecordManager recordManager = new SafeRecordManager();
								// The field is deleted only when SafeRecordManager holds no entry
								// under that field's key; otherwise a warning alert is shown.
								if (!recordManager.containsKey((RecordId)this.fieldIds.elementAt(getSelectedIndex() ) )) {
									recordManager.close();
									try {
										this.rms.deleteRecord((RecordId)this.fieldIds.elementAt(getSelectedIndex() ) );
									} finally {
										this.rms.close();
									}
									// fieldIds is trimmed before the row is deleted, because
									// deleting the row changes getSelectedIndex.
									this.fieldIds.removeElementAt(getSelectedIndex());
									this.delete(getSelectedIndex());
									Display.getDisplay(midlet).setCurrent(this);
								}
								else {
									recordManager.close();
									this.rms.close();
					        		Alert alert = new Alert(Messages.getMessage("Fields") ,"Field not deleted because just used",SafeStoreUtils.loadImage("/res/info.png"),AlertType.WARNING);
					        		alert.setTimeout(Alert.FOREVER);
					        		// Passing the list as the next screen brings it back once the
					        		// user dismisses the alert.
					        		Display.getDisplay(midlet).setCurrent(alert, this);
								}
							}
							else
								Display.getDisplay(midlet).setCurrent(this);
					// Case 2 runs on into default, which only breaks.
					default:
							break;
				}
				//
			}catch(javax.microedition.rms.RecordStoreException rse) {
				// Store errors and other errors are only logged, so a failed command leaves the
				// current screen as it is.
				Logger.logError("ListFields.commandAction.RecordStoreException",rse);
			}catch(Exception e) {
				Logger.logError("ListFields.commandAction.Exception",e);
			}
	}  
}
