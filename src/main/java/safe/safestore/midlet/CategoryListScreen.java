package safe.safestore.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import safe.safestore.RecordGroupManager;
import safe.safestore.RecordId;
import safe.safestore.SafeBaseRecord;
import safe.safestore.SafeRecordGroup;
import safe.safestore.SafeRecordManager;
import safe.safestore.SafeStoreInitializer;
import safe.safestore.SafeStoreRecord;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

/** classe che visualizza la lista delle categorie di cadastrini esistenti */
public final class CategoryListScreen extends List implements javax.microedition.lcdui.CommandListener {
	private SafeStoreMidlet midlet;
	private Vector categoryIds = null;
	private javax.microedition.lcdui.Command okCommand;
	private javax.microedition.lcdui.Command addCommand;
	private javax.microedition.lcdui.Command deleteCommand;
	private RecordGroupManager rms = null;
	private TextBox nameBox;
	// stato operativo corrente
	private int state = 0;  // 0=attesa comando 1=attesa nome categoria 2=attesa conferma cancellazione
	private Command screenLockCommand;
	// 
	public CategoryListScreen(SafeStoreMidlet midlet) {
		// The rows and categoryIds are parallel: row i is the category whose key is categoryIds
		// element i.
		super( Messages.getMessage("Category"),List.IMPLICIT);
		this.midlet = midlet;
		state = 0;
		try {
			//
			this.setTitle(Messages.getMessage("Category"));
			// inizializzare i comandi
			this.okCommand = new javax.microedition.lcdui.Command(Messages.getMessage("Ok"),javax.microedition.lcdui.Command.ITEM, 1);  
			this.addCommand(this.okCommand);  
			this.addCommand = new javax.microedition.lcdui.Command(Messages.getMessage("Add"),javax.microedition.lcdui.Command.ITEM, 1);  
			this.addCommand(this.addCommand);  
			this.deleteCommand = new javax.microedition.lcdui.Command(Messages.getMessage("Del"),javax.microedition.lcdui.Command.ITEM, 1);  
			this.addCommand(this.deleteCommand);  
			// blocco schermo
			screenLockCommand = new javax.microedition.lcdui.Command(Messages.getMessage("ScreenLock"),javax.microedition.lcdui.Command.SCREEN,1);
			addCommand(screenLockCommand);
			this.addCommand(new javax.microedition.lcdui.Command(Messages.getMessage("Back"),javax.microedition.lcdui.Command.EXIT,1));  
			//
			this.setSelectCommand(okCommand);
			//
			this.setCommandListener(this);
			//
		    loadCategories();
		}catch(Exception e) {
			Logger.logError("ListCategories.Exception",e);
		}
	}  
	/**
	 * Can be called again to refresh the list: rows are cleared and the id vector is rebuilt, so
	 * nothing is duplicated.
	 */
	public final void loadCategories( ) {
		try {
			// connettersi al data store
			rms = new RecordGroupManager();
			categoryIds = new Vector(rms.getRecordCount() ); 
			// ricercare tutti i record 
			SafeBaseRecord[] records = rms.getRecords();
			this.deleteAll();
			// caricare i record in una lista  
			for(int index = 0; index < records.length; index++) {
				// The icon path is built from the category description. A description "X.png"
				// gives "/res/X.png".
				this.append(((SafeRecordGroup)records[index]).getLabel() ,SafeStoreUtils.loadImage("/res/"+((SafeRecordGroup)records[index]).description));    
				this.categoryIds.addElement(records[index].key);  
			}
			this.rms.close();
			// Selecting the first row keeps getSelectedIndex valid for Ok and Delete whenever the
			// list is not empty.
			if (this.size() >= 1)
				this.setSelectedIndex(0,true);
		}catch(Exception e) {
			Logger.logError("ListCategories.loadRecordGroupList",e);
		}
	}  
	// gestione evento selezione un comando
	public final void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		try {
			switch(this.state) {
		    case 0:	// verificare se e' scattato il temout di autenticazione
					// When checkTimeout returns true, the command is not handled.
					if (this.midlet.checkTimeout(this))
						return;
					// comando back: ritorna alla lista principale 
					if( c.getCommandType() == javax.microedition.lcdui.Command.EXIT )  
					   {  
						   Display.getDisplay(this.midlet).setCurrent(midlet.mainList);
					   }
					// comando : visualizza il lockScreen
					if (c == this.screenLockCommand) {
							this.midlet.showScreen(this);
					}
					// aprire la lista record appartenenti alla categoria selezionata
					if (c==this.okCommand) {
						// attendere eventuale termine del cache thread
						SafeStoreInitializer.waitForCacheThread(midlet,null);
						this.rms = new RecordGroupManager();
						RecordListScreen lf;
						try {
							// The selected row index is used directly as an index into categoryIds.
							lf = new RecordListScreen((SafeRecordGroup)this.rms.getRecord((RecordId)this.categoryIds.elementAt(this.getSelectedIndex() )), this, midlet);
						} finally {
							// chiudere dopo l'uso
							this.rms.close();
						}
						// visualizzare la lista dei campi prelevati dallo store
						Display.getDisplay(this.midlet).setCurrent(lf);
					}
					// cancellare record dalla lista
					if (c==this.deleteCommand)
					{
						// mostrare allert con conferma cancellazione
						Alert alert = new Alert(Messages.getMessage("Category"),Messages.getMessage("ConfirmDeleteAlert"),SafeStoreUtils.loadImage("/res/info.png"),AlertType.WARNING);  
						alert.setTimeout(Alert.FOREVER);
						alert.addCommand(this.okCommand);  
						alert.addCommand(new javax.microedition.lcdui.Command(Messages.getMessage("Back"),javax.microedition.lcdui.Command.EXIT,1));  
						alert.setCommandListener(this);
						// In state 2 the alert's Ok, matched by label, confirms the deletion; any
						// other command cancels it.
						this.state = 2; 
						Display.getDisplay(this.midlet).setCurrent(alert,this); 
					} 
					// aggiungere categoria alla lista
					if( c == this.addCommand )  
					{  
						// testbox per inserimento del nome della categoria
					    this.nameBox = new TextBox( Messages.getMessage("Category"),  
					    	                   "",  
					    					   20,  
					    					   javax.microedition.lcdui.TextField.ANY  
					                          );  
						this.nameBox.addCommand(this.okCommand);
						this.nameBox.addCommand(new javax.microedition.lcdui.Command(Messages.getMessage("Back"),javax.microedition.lcdui.Command.EXIT,1));
						this.nameBox.setCommandListener(this);
						// In state 1 the next command comes from the name box.
						state=1;
						Display.getDisplay(this.midlet).setCurrent(nameBox );  
					}
					break;
			// Back, or a name that is blank after trimming, returns to the list without saving.
			case 1:	this.state = 0;
					if (c.getCommandType() == javax.microedition.lcdui.Command.EXIT || nameBox.getString().trim().length() ==0) {
						Display.getDisplay(this.midlet).setCurrent(this);
						return;
					}
					// accettare inserimento categoria
					if (c.getLabel().equalsIgnoreCase(Messages.getMessage("Ok"))) {
						// verificare se la categoria e' gia' presente
		                rms = new RecordGroupManager();
		                // A non-null key means a category with this name already exists.
		                RecordId groupKey = rms.getGroupKey(nameBox.getString() );
		                rms.close();
		                if ( groupKey!=null) {
							// mostrare un messaggio di errore
							Alert alert = new Alert(Messages.getMessage("Error") ,Messages.getMessage("CategoryExist"),SafeStoreUtils.loadImage("/res/error.png"),javax.microedition.lcdui.AlertType.ERROR);  
							alert.setTimeout(Alert.FOREVER);
							// State goes back to 1 and the alert returns to the name box, so the
							// name can be edited and submitted again.
							this.state = 1; 
							Display.getDisplay(this.midlet).setCurrent(alert,   nameBox ); 
							break; 
		                }
						// aggiungere alla lista pagine  
			        	if ((groupKey = SafeStoreRecord.addNewGroup(nameBox.getString())) != null) {
							// The new key and the new row are both appended at the end, which
							// keeps the two aligned.
							this.categoryIds.addElement(groupKey);  
							this.append(nameBox.getString(),SafeStoreUtils.loadImage("/res/"+"UserCategory.png"));    
							Display.getDisplay(this.midlet).setCurrent(this);
			        	}
					}
					break;
			case 2: //cancellazione del record selezionato
				    this.state = 0;
				    // cancella il record se e' stato confermato da delete
					if (c.getLabel().equalsIgnoreCase(Messages.getMessage("Ok")))
					{
						// verifica che la categoria selezionata sia vuota
		                SafeRecordManager rms = new SafeRecordManager();
	                    SafeBaseRecord[] records = rms.getRecordsByKey((RecordId)this.categoryIds.elementAt(this.getSelectedIndex() ) );
  	                    rms.close();
	                    if (records != null && records.length > 0) {
							// mostrare un messaggio di errore
							Alert alert = new Alert(Messages.getMessage("Error"),Messages.getMessage("CategoryNotEmpty"),SafeStoreUtils.loadImage("/res/error.png"),AlertType.ERROR);  
							alert.setTimeout(Alert.FOREVER);
							this.state = 0; 
							Display.getDisplay(this.midlet).setCurrent(alert,this); 
							break; 
	                    }
		                // cancella il record dallo store e quindi dalla lista
						this.rms = new RecordGroupManager();
						this.rms.deleteRecord((RecordId)this.categoryIds.elementAt(this.getSelectedIndex() ) );
						this.rms.close();
						// The key and the row are removed at the same index. The selection is read
						// before the row is deleted.
						this.categoryIds.removeElementAt(this.getSelectedIndex());
						this.delete(this.getSelectedIndex());
						this.state = 0;
					}
					// After this, case 2 falls through to default, which only breaks.
					Display.getDisplay(this.midlet).setCurrent(this);
				default:
						break;
			}
			//
		}catch(javax.microedition.rms.RecordStoreException rse) {
			Logger.logError("commandAction.RecordStoreException",rse);
		}catch(Exception e) {
			Logger.logError("commandAction.Exception",e);
		}
	}  
}
