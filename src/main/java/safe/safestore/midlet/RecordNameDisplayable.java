/*
 * A text box for entering a record name: in mode 0 it names a new record, and in any other mode it
 * renames an existing one. On Save it checks the typed name against the store for duplicates, then
 * either saves the renamed record or opens RecordEditForm for the new one. Back returns to the
 * calling list screen.
 */
package safe.safestore.midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import safe.safestore.RecordId;
import safe.safestore.SafeRecord;
import safe.safestore.SafeRecordGroup;
import safe.safestore.SafeRecordManager;
import safe.safestore.SafeStoreInitializer;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

/**
 * a TextBox to edit the record name
 */
public final class RecordNameDisplayable extends TextBox implements CommandListener {
	private SafeStoreMidlet midlet;
	private int mode = 0;
	private SafeRecord record;
	
	private SafeRecordGroup group = null;
	private RecordListScreen parentScreen = null;
	
	public RecordNameDisplayable(SafeRecordGroup group, RecordListScreen parent, SafeStoreMidlet midlet, int mode, SafeRecord record) {
		// Starts with the record's current name, or empty when there is no record, and accepts up
		// to 50 characters.
		super((mode == 0 ? Messages.getMessage("New") : Messages.getMessage("Edit")) + Messages.getMessage("Item"), record != null ? record.name : "" , 50, TextField.NON_PREDICTIVE);
		
		this.midlet = midlet;
		this.mode = mode;
		this.record = record;
		this.group = group;
		this.parentScreen = parent;
		try{
			setCommandListener(this);
			this.addCommand(new Command(Messages.getMessage("Back"), Command.EXIT, 1));
			this.addCommand(new Command(Messages.getMessage("Save"), Command.OK, 1));
		}catch(Exception ex){
			Logger.exception("RecordNameDisplayable.Exception",ex);
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		// Nothing happens when checkTimeout returns true.
		if(!midlet.checkTimeout(this)){
			if(c.getCommandType() == Command.EXIT){
				Display.getDisplay(midlet).setCurrent(this.parentScreen);
			}else{
				if(getString().length() > 0){
					try{
						final SafeRecordManager db = new SafeRecordManager();
						RecordId existingKey = db.getKeyByName(getString());
						// A name held by any record blocks a new record; when renaming, only a
						// different record blocks it, so saving an unchanged name passes. A store
						// error during this check is only logged, and saving goes on.
						if(existingKey != null && (mode == 0 || !existingKey.equalsId(record.key))){
							db.close();
							Alert a = new Alert(Messages.getMessage("Error"), Messages.getMessage("ItemExist"), SafeStoreUtils.loadImage("/res/error.png"), AlertType.ERROR);
							a.setTimeout(Alert.FOREVER);
							Display.getDisplay(midlet).setCurrent(a, this);
							return;
						}
						db.close();
					}catch(RecordStoreException e){
						Logger.exception("RecordNameDisplayable.commandAction", e);
					}
				}
				// An empty name fails both length checks, so nothing is saved or opened.
				if(mode != 0 && getString().length() > 0){
					try{
						this.record.name = getString();
						final SafeRecordManager db = new SafeRecordManager();
						db.updateRecord(record.key, this.record);
						db.close();
						parentScreen.refresh();
						Display.getDisplay(midlet).setCurrent(parentScreen);
					}catch(RecordStoreException e){
						Logger.exception("RecordNameDisplayable.RecordStoreException", e);
					}catch(Exception ex){
						Logger.exception("RecordNameDisplayable.Exception", ex);
					}
				}else{
					if(getString().length()	>0 ){
						try{
							 // Waits for the cache thread, then opens the edit form for a new
							 // record with the typed name and the given group.
							 SafeStoreInitializer.waitForCacheThread(midlet,null);
							 Display.getDisplay(midlet).setCurrent(new RecordEditForm(getString(), group, null, parentScreen, midlet));
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
}
