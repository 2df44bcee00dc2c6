/*
 * Builds one stored record, a name inside a group with an ordered list of field definitions and
 * their values. It writes that record through four record managers held in static fields and
 * shared by every instance. The constructor opens any manager that is null and creates the named
 * group when it is missing; addField collects field definitions, storing new ones; save turns them
 * into typed contents and adds or updates the record. closeManagers closes all four and clears
 * them, so the calls run constructor, addField for each field, save, then closeManagers, and the
 * next instance reopens the managers.
 */
package safe.safestore;

import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import safe.safestore.midlet.DateInputField;
import safe.safestore.midlet.SafeTextItem;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

public final class SafeStoreRecord
{
  private String groupName;
  private String itemName;
  /**
   * SafeField definitions in the order they were added; each one's note carries the value that
   * save stores.
   */
  private Vector fields;

  /**
   * Shared by every instance; null means the manager has not been opened yet or was closed by
   * closeManagers.
   */
  private static SafeFieldManager       managerField = null;
  private static RecordGroupManager     managerGroup = null;
  private static SafeRecordManager    managerRecord = null;
  private static SafeRecordGroupFieldManager managerFieldGroup = null;

  public SafeStoreRecord()
  {
    // Empty names skip group creation in the constructor below.
    this("", "");
  }

  public SafeStoreRecord(String groupName, String itemName)
  {
    try
    {
      this.groupName = groupName;
      this.itemName  = itemName;
      fields = new Vector();

      // Only null managers are opened, so instances built between two closeManagers calls share
      // the same ones.
      if (managerField == null)        {managerField = new SafeFieldManager();}
      if (managerGroup == null)        {managerGroup = new RecordGroupManager();}
      if (managerFieldGroup == null)  { managerFieldGroup = new SafeRecordGroupFieldManager();}
      if (managerRecord == null)      { managerRecord = new SafeRecordManager();}

      if (groupName !=  null && groupName.length() > 0 && managerGroup.getGroupKey(groupName) == null)
        addNewGroup(groupName);
    }
    catch (RecordStoreException rsx)
    {
      // Store errors are printed and swallowed, so an instance can exist while a manager is still
      // null; addField or save then fails.
      rsx.printStackTrace();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Stores a new group whose single field definition is LastUpdate of type SafeDate, then links
   * the group to the stored LastUpdate definition in the group-field store. Returns the new
   * group's key. Returns null after a logged store error, or when the number of stored LastUpdate
   * definitions is anything other than one; in that case the group is already stored.
   */
  public static RecordId addNewGroup(String groupName)
  {
    SafeFieldManager managerFieldTmp   = null;
    Logger.debug("addNewGroup : " + groupName);

    SafeRecordGroupField[] safeRecordGroupFields = null;
    try
    {
      SafeRecordGroup gruppo = new SafeRecordGroup(groupName, (short) -1, "UserCategory.png", new SafeField[] {new SafeField("LastUpdate",(short) 35, (short) 10, "safe.safestore.SafeDate")});

      // Opened afresh: a store closed by another of its users (the category list) is closed for all.
      managerGroup = new RecordGroupManager();
      RecordId gruppoKey = managerGroup.addRecord(gruppo);

      //Accedo al field LastUpdate e relaziono i due elementi (gruppo-field)
      managerFieldTmp = new SafeFieldManager();
      SafeBaseRecord lastUpdateTemp[] = managerFieldTmp.getRecordsByName("LastUpdate");
      if (lastUpdateTemp.length != 1)
      {
        Logger.warn("LastUpdate field not found");
        managerFieldTmp.close();
        return null;
      }

      safeRecordGroupFields = new SafeRecordGroupField[1];
      safeRecordGroupFields[0] = new SafeRecordGroupField(gruppo.key, lastUpdateTemp[0].key);
      // This replaces the shared group-field manager, so closeManagers closes this new one.
      managerFieldGroup = new SafeRecordGroupFieldManager();
      managerFieldGroup.addRecord(safeRecordGroupFields[0]);
      managerFieldTmp.close();
      return gruppoKey;
    }
    catch (RecordStoreException rse)
    {
      Logger.error("ListCategories.commandAction.RecordStoreException:", rse);
    }
    catch (Exception ex)
    {
      Logger.error("ListCategories.commandAction:.Exception", ex);
    }
    return null;
  }

  /**
   * Finds the field definition by display name. When none exists, it creates and stores one with
   * the given length, or with a default of 10 for Date types and 20 otherwise. An existing
   * definition is reused if its type is a String type or equals fieldType; otherwise 2 is returned
   * and nothing is added. Returns 0 when the field is added, with fieldNote as its value.
   */
  public final int addField(String displayName, String fieldType, String fieldLength, String fieldNote, String defaultType, String extraType)
  {
    SafeField campoRecord = null;
    SafeBaseRecord[] campoTemp;

    try
    {
      Logger.debug("add : " + displayName);
      if (((campoTemp = managerField.getRecordsByName(displayName)) == null || campoTemp.length == 0))
      {
        //Field non presente => aggiungo
        try
        {
          if (fieldLength == null || fieldLength.length() == 0)
          {
            if (fieldType.endsWith("Date"))
              fieldLength="10";
            else
              fieldLength="20";
          }

          Logger.debug("Nuovo campo da importazione : " + displayName + " " + fieldType + "(" + fieldLength + ")");
          // A non-numeric length makes parseShort throw, which the outer catch rethrows unchecked.
          campoRecord = new SafeField(displayName, (short) -1, Short.parseShort(fieldLength), fieldType, defaultType, extraType);
          managerField.addRecord(campoRecord);
        }
        catch (RecordStoreException rse)
        {
          Logger.error("SafeStoreRecord.add : Aggiungendo campo itemName " + displayName, rse);
          throw new Exception(rse.toString());
        }
      }
      else
      {
        campoRecord = (SafeField) campoTemp[0];

        if (campoRecord.value.endsWith("String") || campoRecord.value.equals(fieldType))
        {
          //Manage cut input.
          if (fieldLength != null && campoRecord.length < Integer.parseInt(fieldLength) && fieldNote != null && fieldNote.length() > 0 && fieldNote.length() > campoRecord.length)
            fieldNote = fieldNote.substring(0, campoRecord.length);
        }
        else
        {
          // Different type: the field is not imported
          return 2;
        }

      }

      // The value rides on the definition object itself, which is then queued for save.
      campoRecord.note = fieldNote;
      fields.addElement(campoRecord);
      return (0);
    }
    catch (Throwable undeclared)
    {
      throw rethrow(undeclared);
    }
  }

  /**
   * Turns each field's note into a typed content, in the order the fields were added. Then it
   * updates the record stored under itemName, or adds it when none exists. Returns 0; any failure
   * is rethrown unchecked.
   */
  public final int save()
  {
    Object[] items;
    RecordId recordKey = null;
    SafeRecordField[] recordFields = null;

    int i = 0;
    try
    {
      // The key is looked up first; a found key makes save update that record instead of adding a
      // new one.
      recordKey = managerRecord.getKeyByName(itemName);

      recordFields = new SafeRecordField[fields.size()];
      items = new Object[fields.size()];

      Logger.debug("save per itemName:" + itemName);
      for(i = 0;i<fields.size(); i++)
      {
        Logger.debug("Field Name" + ((SafeField)fields.elementAt(i)).name);
        recordFields[i] = new SafeRecordField();
        recordFields[i].name = ((SafeField)fields.elementAt(i)).name;
        recordFields[i].secondKey = ((SafeField)fields.elementAt(i)).key;

        try
        {
          // The content type is the class named in the definition's value; any failure to load or
          // create that class falls back to SafeString.
          recordFields[i].content = (SafeType)Class.forName(((SafeField)fields.elementAt(i)).value).newInstance();
        }
        catch (Exception x)
        {
          recordFields[i].content = new SafeString();
        }

        String valoreNote = "";

        //Load data from note
        valoreNote = ((SafeField)fields.elementAt(i)).note;

        if (((SafeField) fields.elementAt(i)).value.endsWith("Date"))
        {

          DateInputField itDate = new DateInputField(((SafeField)fields.elementAt(i)).getLabel(), DateField.DATE, recordFields[i]);
          // An empty date value becomes SafeDate.defaultDate before it is parsed.
          if (valoreNote.equals(""))
            valoreNote = SafeDate.defaultDate;

          itDate.setDate(SafeStoreUtils.parseDateTime(valoreNote));
          items[i] = itDate;
        }
        else
        {
          int constraints = TextField.ANY;
          // TYPE_CHOICE and TYPE_TABLE defaults get free text whatever the value type.
          if (((SafeField)fields.elementAt(i)).defaultValue.equals(SafeField.TYPE_CHOICE) || ((SafeField)fields.elementAt(i)).defaultValue.equals(SafeField.TYPE_TABLE))
            constraints = TextField.ANY;
          else if (((SafeField)fields.elementAt(i)).value.endsWith("String"))
            constraints = TextField.ANY;
          else if (((SafeField)fields.elementAt(i)).value.endsWith("Numeric") || ((SafeField)fields.elementAt(i)).value.endsWith("Int"))
          {
            // NUMERIC is dropped for lengths over 9; for example, a 12-digit Int field gets ANY.
            constraints = TextField.NUMERIC;
            if (((SafeField)fields.elementAt(i)).length > 9)
              constraints = TextField.ANY;

          }
          else if (((SafeField)fields.elementAt(i)).value.endsWith("URL"))
            constraints = TextField.URL;
          else if (((SafeField)fields.elementAt(i)).value.endsWith("Phone"))
            constraints = TextField.PHONENUMBER;
          else if (((SafeField)fields.elementAt(i)).value.endsWith("EMail"))
            constraints = TextField.EMAILADDR;
          items[i] = new SafeTextItem(((SafeField)fields.elementAt(i)).getLabel(), valoreNote, ((SafeField)fields.elementAt(i)).length, constraints, recordFields[i]);
        }
      }
      try
      {
        RecordId groupKey = managerGroup.getGroupKey(groupName);
        SafeRecord safeRecord = new SafeRecord(itemName, groupKey);

        // A record with no fields is still saved; the empty case is only logged.
        if (items.length == 0)
        {
          Logger.info("Nessun campo da importare per " + groupName + "." + itemName);
        }

        for (i = 0; i < items.length; i++)
        {
          FieldDescriptor itTemp = (FieldDescriptor)items[i];
          // Each item writes its getName text into its record field's content and tags the field
          // with the group key. The fields join the record in the order they were added.
          itTemp.getRecordField().content.setValue(itTemp.getName());
          itTemp.getRecordField().firstKey = groupKey;
          safeRecord.getEntries().addItem(itTemp.getRecordField());
        }

        if (recordKey != null)
        {
          // The updated record keeps the key found at the start.
          safeRecord.key = recordKey;
          managerRecord.updateRecord(recordKey, safeRecord);
        }
        else
        {
          managerRecord.addRecord(safeRecord);
        }

      }
      catch (Exception x)
      {
        // A failure here is logged, then rethrown like any other: the record was not saved.
        Logger.warn("SafeStoreRecord.save.Exception" + x.getMessage());
        throw x;
      }
      return (0);

    }
    catch (Exception x)
    {

      Logger.error("SafeStoreRecord.save.Exception", x);
      // i is the index where the failure happened in either loop; after both loops it equals the
      // field count, so no field is named.
      if (recordFields != null && i < fields.size() && recordFields[i].name != null)
        Logger.warn("Campo dell'errore " + itemName + "." + recordFields[i].name);
      // The caller receives a generic exception; the cause reaches only the log.
      throw rethrow(new Exception("SafeStoreRecord.save.Exception"));
    }
      
  }

  /**
   * Each close has its own try, so one failure does not stop the others; a manager whose close
   * fails stays set and is not reopened. All four managers must be open: a call with any of them
   * null, such as a second call in a row, throws NullPointerException.
   */
  public static void closeManagers ()
  {
    try
    {
      managerRecord.close();
      managerRecord=null;
    }
    catch (RecordStoreException recordStoreException)
    {
      Logger.error ("Error closing Manager safeManagerRecord", recordStoreException);
    }
    try
    {
      managerField.close();
      managerField = null;
    }
    catch (RecordStoreException recordStoreException)
    {
      Logger.error ("Error closing Manager safeManagerField", recordStoreException);
    }
    try
    {
      managerGroup.close();
      managerGroup = null;
    }
    catch (RecordStoreException recordStoreException)
    {
      Logger.error ("Error closing Manager safeManagerGroup", recordStoreException);
    }
    try
    {
      managerFieldGroup.close();
      managerFieldGroup=null;
    }
    catch (RecordStoreException recordStoreException)
    {
      Logger.error ("Error closing Manager safeManagerFieldGroup", recordStoreException);
    }
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The unchecked cast vanishes at run time, so the original throwable leaves unchanged while
    // callers need not declare it.
    throw (T) thrown;
  }
}
