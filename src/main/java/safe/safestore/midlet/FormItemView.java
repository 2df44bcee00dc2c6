/*
 * Read-only Form that shows one record. buildView walks the record's fields, looks up each field's
 * definition in a SafeFieldManager, and appends a widget chosen by the definition's type, skipping
 * blank values. Grid fields become two-row RecordGridItems, choice fields a popup of numbered
 * slices, and table fields a RecordEditForm table item. Password-like fields get a strength gauge
 * and the rest plain text, with LastUpdate moved to the end. An InactivityTimer runs for the view;
 * Back and Edit cancel it, and Edit opens a RecordEditForm once the cache thread is done.
 */
package safe.safestore.midlet;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import safe.safestore.SafeField;
import safe.safestore.SafeFieldManager;
import safe.safestore.SafeRecord;
import safe.safestore.SafeRecordField;
import safe.safestore.SafeRecordFieldList;
import safe.safestore.SafeStoreInitializer;
import unnamed.Logger;
import unnamed.SafeStoreUtils;
import unnamed.Tokenizer;

/**
  * Visualizzazione di un record
  */
public final class FormItemView
    extends Form implements CommandListener, ItemCommandListener {

  private SafeRecord record = null;
  private Displayable returnScreen = null;
  private SafeFieldManager fieldStore = null;
  private SafeStoreMidlet midlet;
  /**
   * Cancelled on Back and Edit; a cancelled java.util.Timer cannot accept new tasks.
   */
  private Timer timer = new Timer();
  private Hashtable itemFields = new Hashtable();

  /**
   * Not added to this form itself; it is attached to the slice form built in the item handler,
   * where choosing it returns to this view.
   */
  private Command okCommand = new Command(Messages.getMessage("Ok"),
                                          Command.OK, 1);
  private Command editCommand = new Command(Messages.getMessage("Edit"),
                                          Command.OK, 1);

  /**
    * Creazione Form per visualizzare il record.
    * @param record SafeRecord
    * @param returnScreen Displayable
    * @param midlet SafeStoreMidlet
    */
  public FormItemView(SafeRecord record, Displayable returnScreen,
                  SafeStoreMidlet midlet) {
    // The record name becomes the form title. A failure while building is only logged, leaving a
    // partly built form.
    super(record.name);

    this.midlet = midlet;
    this.record = record;
    this.returnScreen = returnScreen;


    try {
      buildView();
    }
    catch (Exception e) {
      Logger.exception("FormItemView", e);
    }
  }

  private void buildView() throws RecordStoreException {
    Object o;
    Item item;
    StringItem si;
    StringItem dateItem = null;
    SafeRecordField fld;

      //Impostazione Grafica
      boolean focused = false;

      setCommandListener(this);
      addCommand(new Command(Messages.getMessage("Back"), Command.BACK, 1));
      addCommand(editCommand);

      // Definitions are looked up per field by secondKey, and the manager is closed in the finally
      // below even if building fails.
      fieldStore = new SafeFieldManager();

      SafeRecordFieldList fieldsList = record.getEntries();

      try {
      for (int z = 0; z < fieldsList.size(); z++) {
        fld = (SafeRecordField)fieldsList.getItem(z);
        item = null;

        o = fld.content.getValue();
        // Fields whose value is null or only whitespace are skipped entirely.
        if (o != null && o.toString().trim().length() > 0) {

          SafeField fldDef = (SafeField)fieldStore.getRecord(fld.secondKey);

          if (o == null)
            o = "";
          else
            o = fld.content.getValue().toString();

          // The definition's defaultValue carries the display type; only the first grid item
          // appended receives focus.
          if (fldDef.defaultValue.equals(SafeField.TYPE_GRID)) {
            //FIELD=RECORDGRIDITEM
            item = createFieldItem(fldDef.getLabel(), (String)o);
            append(item);
            if (focused == false) {
              Display.getDisplay(midlet).setCurrentItem(item);
              focused = true;
            }
          }
          else if (fldDef.defaultValue.equals(SafeField.TYPE_CHOICE)) {
            // extra has the form "rows#linesize". The value is cut into at most rows slices of
            // linesize characters, each prefixed with its 1-based number padded to two characters.
            // For example, "abcdefgh" with 5#3 gives three entries, for abc, def and gh.
            Tokenizer token = new Tokenizer(fldDef.extra, '#');
            int rows = Integer.parseInt(token.getToken(0));
            int linesize = Integer.parseInt(token.getToken(1));
            ChoiceGroup password = new ChoiceGroup(fldDef.getLabel(), ChoiceGroup.POPUP);
            for (int zz=0; zz<rows && zz*linesize < ((String)o).length(); zz++) {
              password.append(SafeStoreUtils.padLeft(Integer.toString(zz+1), 2, " ") +
                  "-" + ((String)o).substring(zz*linesize, Math.min(zz*linesize+linesize, ((String)o).length())), null);
            }
            // A non-blank value always yields at least one entry, so index 0 exists.
            password.setSelectedIndex(0, true);
            append(password);
          }
          else if (fldDef.defaultValue.equals(SafeField.TYPE_TABLE)) {
            //FIELD=TABLE
            item = new RecordEditForm(midlet).addTableField(fldDef, fld, false);

            append(item);
          }

          else {
            si = new StringItem(fldDef.getLabel(),
                                ((String)o) + "\n");
            // LastUpdate is held back and appended after all the other fields.
            if (fld.name.equals("LastUpdate")) {
              dateItem = si;
            }
            else if (fld.name.toLowerCase().indexOf("password") >= 0 ||
                fld.name.toLowerCase().indexOf("pwd") >= 0)
              {
                // Names containing "password" or "pwd" in any case get a gauge whose image file is
                // picked by the passwordStrength score of the value; on the dark background its
                // colour is set to white.
                item = new PasswordGaugeItem(fldDef.getLabel(),
                                (String)o,
                                "/res/PasswordQuality" +
                                SafeStoreUtils.passwordStrength( (String)o) +
                                ".png");
                if (midlet.profile.darkBackground == 1)
                  ( (PasswordGaugeItem)item).setColor(0xff, 0xff, 0xff);

                append(item);
              }
            else
              append(si);
          }

        }
      } //FINE LOOP FIELDS
      }
      finally {
        fieldStore.close();
      }
      if (dateItem != null)
        append(dateItem);

      // InactivityTimer first runs after 1 ms and then every 300 ms.
      timer.schedule(new InactivityTimer(this, midlet, this), 1, 300);
  }

  /**
    * Creazione grafica del campo
    * @param label String
    * @param fldValue String
    * @return RecordGridItem
    */
  private RecordGridItem createFieldItem(String label, String fldValue) {
    Display currentDisplay = Display.getDisplay(midlet);
    RecordGridItem fieldItem;
    String limiters = "";

    // Grid of 2 rows with one column per character of the value.
    fieldItem = new RecordGridItem(label, currentDisplay, 2,
                               fldValue.length(), 0, null);

    fieldItem.setLocked(true);
    // Row 0 is a ruler built from each 1-based position through lastChar, in a small monospace
    // font. It sits above the value, in a large monospace font, in row 1; both row colours depend
    // on darkBackground.
    for (int i=1; i<=fldValue.length(); i++)
      limiters+=SafeStoreUtils.lastChar(String.valueOf(i), 1);
    fieldItem.setRowValues(0, limiters);
    fieldItem.setRowFont(0, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    if (midlet.profile.darkBackground == 1)
      fieldItem.setRowColor(0, 592137);
    else
      fieldItem.setRowColor(0, 12302263);

    fieldItem.setRowValues(1, fldValue);
    fieldItem.setRowFont(1, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    if (midlet.profile.darkBackground == 1)
      fieldItem.setRowColor(1, 65024);
    else
      fieldItem.setRowColor(1, 1858588);

    fieldItem.setRowSpan(2);

    return fieldItem;
  }


  /**
    * Metodi Standard della Classe Form
    * @param command
    * @param displayable
    */
  public void commandAction(Command command, Displayable displayable) {
    Logger.debug("FormItemView.commandAction ingresso");

    // When checkTimeout returns true, the method returns without showing returnScreen.
    if (command.getCommandType() == Command.BACK) {
      timer.cancel();
      if (midlet.checkTimeout(this)) {
        Logger.debug("FormItemView.commandAction uscita da tasto Exit");
        return;
      }
      Display.getDisplay(midlet).setCurrent(returnScreen);
    }

    if (command == okCommand) {
      Display.getDisplay(midlet).setCurrent(this);
    }
    if (command == editCommand) {
      try {
        // The edit form is built before the timer is cancelled, so a construction failure is
        // logged and leaves this view and its timer running.
        RecordEditForm form = new RecordEditForm(record.name, null, this.record, returnScreen, midlet);
        // la vista non torna dopo la modifica: il suo timer di inattivita' si ferma
        timer.cancel();

        // Blocks until the cache thread has finished before the edit form is shown.
        SafeStoreInitializer.waitForCacheThread(midlet, null);
        Display.getDisplay(midlet).setCurrent(form);
      }
      catch (Exception e) {
        Logger.exception("FormItemView.commandAction.Exception", e);
      }
    }
    Logger.debug("FormItemView.commandAction uscita");
  }

  //PUBBLIC METHOD//

  public void commandAction(Command c, Item item) {
    Logger.debug("FormItemView.commandAction Item ingresso");

    // The field is looked up in itemFields by the item's hash code.
    if (c == okCommand) {
      try {
        SafeRecordField fld = (SafeRecordField)itemFields.get(new Long(item.hashCode()));
        Object o = fld.content.getValue();

        String fldContent;
        if (o == null)
          fldContent = "";
        else
          fldContent = fld.content.getValue().toString();

        fieldStore = new SafeFieldManager();
        SafeField fldDef = (SafeField)fieldStore.getRecord(fld.secondKey);
        fieldStore.close();

        Tokenizer token = new Tokenizer(fldDef.extra, '#');
        // The first two tokens of extra are read as halfcols and linesize; a page number at or
        // above halfcols returns without showing anything.
        int halfcols = Integer.parseInt(token.getToken(0));
        int linesize = Integer.parseInt(token.getToken(1));
        TextField textfield = (TextField)item;
        int pages = Integer.parseInt(textfield.getString());
        if (pages >= halfcols) {
          return;
        }
        fldContent = fldContent.substring( (halfcols * (pages - 1)) - 1,
                                          (halfcols * (pages - 1)) - 1 +
                                          linesize);
        // The slice is shown in a new form whose Ok command returns to this view through the
        // Displayable handler.
        RecordGridItem resultItem = createFieldItem(Integer.toString(pages) + " " + fld.name, fldContent);
        Form resultForm = new Form("");
        resultForm.append(resultItem);
        resultForm.addCommand(okCommand);
        resultForm.setCommandListener(this);

        Display.getDisplay(midlet).setCurrent(resultForm);
      }
      catch (RecordStoreException rse) {
        rse.printStackTrace();
      }
      catch (Exception e) {
        Logger.exception("FormItemView.commandAction.Exception", e);
      }
    }
    Logger.debug("FormItemView.commandAction Item uscita");
  }

}
