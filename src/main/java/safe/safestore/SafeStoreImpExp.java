/*
 * Converts the whole safe store to an XML string, and loads records back from that XML or from
 * semicolon-separated lines. The setters attach optional UI items that show progress; each is
 * checked for null before use, so any of them can be left unset. createXml reads groups, records
 * and field definitions through three managers that it opens and closes itself. importCsv and
 * parseXml build one SafeStoreRecord per record, add its fields, save it and close the shared
 * managers before moving on to the next. Failures leave these methods as unchecked rethrows of the
 * original exception or of a wrapping one.
 */
package safe.safestore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import safe.safestore.midlet.SafeStoreMidlet;
import unnamed.Logger;
import unnamed.Profiler;
import unnamed.SafeStoreUtils;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SafeStoreImpExp
{
  /**
   * Optional; parseXml appends a trace line to it before and after each imported item.
   */
  private Form form;
  private SafeStoreMidlet midlet;
  /**
   * Optional; both import methods write the running count of saved records into it.
   */
  private TextField textField = null;
  /**
   * Optional; it is stepped with INCREMENTAL_UPDATING once per exported or imported record.
   */
  private Gauge  gauge = null;
  

  public final void setGauge(Gauge gauge)
  {
    this.gauge = gauge;
  }

  public final void setTextField(TextField textField)
  {
    this.textField = textField;
  }

  public final void setForm(Form form)
  {
    this.form = form;
  }

  public SafeStoreImpExp(SafeStoreMidlet midlet)
  {
    this.midlet = midlet;
  }

  /**
   * Builds the document by string concatenation. Each group becomes a Category numbered from 1;
   * inside it, each record of that group becomes a Record numbered from 1; inside that, each field
   * with a non-blank value becomes an Item. For example, one group holding two records gives
   * Category id="1" containing Record id="1" and Record id="2".
   */
  public final String createXml()
  {
    try
    {
      RecordGroupManager safeManagerGroup = null;
      SafeRecordManager safeManagerRecord = null;
      SafeFieldManager safeManagerField = null;

      String XMLString = "";
      Logger.debug("createXML");
      XMLString = "<SafeStore version=\"" + midlet.getAppVersion() + "\">\n";
      Logger.debug("createXML dopo XMLString");

      try
      {
        safeManagerGroup = new RecordGroupManager();
        safeManagerRecord = new SafeRecordManager();
        safeManagerField = new SafeFieldManager();
        SafeBaseRecord[] safeRecordGroups = safeManagerGroup.getRecords();
        for(int i = 0;i<safeRecordGroups.length;i++)
        {
          XMLString = XMLString + "<Category id=\"" + (i+1) + "\" value=\"" + SafeStoreUtils.htmlEscape(((SafeRecordGroup)safeRecordGroups[i]).name) + "\">\n";

          // Records are fetched by the group's key, so each Record element sits under the Category
          // of its own group.
          SafeBaseRecord[] safeRecordEntries = safeManagerRecord.getRecordsByKey(((SafeRecordGroup)safeRecordGroups[i]).key);

          //Per ogni record
          for(int j = 0;j<safeRecordEntries.length;j++)
          {
            if(gauge!=null)
                gauge.setValue(Gauge.INCREMENTAL_UPDATING);
            XMLString = XMLString + "<Record id=\"" + (j+1) + "\" value=\"" + SafeStoreUtils.htmlEscape(((SafeRecord)safeRecordEntries[j]).name) + "\">\n";
            SafeRecord record = (SafeRecord)safeRecordEntries[j];
            SafeRecordFieldList recordFieldList = record.getEntries();
            //Per ogni campo del record
            for(int k = 0;k<recordFieldList.size(); k++)
            {
              String valueTemp = "";
              SafeRecordField itemField = (SafeRecordField)recordFieldList.getItem(k);
              Object tempField = itemField.content.getValue();
              // The field's definition, found by its secondKey, supplies the Item's name, type,
              // length and assistant attributes.
              SafeField s = (SafeField)safeManagerField.getRecord(itemField.secondKey);
              if (tempField != null)
                valueTemp = itemField.content.getValue().toString();
              valueTemp = SafeStoreUtils.htmlEscape(valueTemp);
              // A field whose escaped value is empty or all whitespace gets no Item, so a later
              // import does not recreate it.
              if (valueTemp.trim().length() > 0)
              {
                // The attribute names are the ones parseXml reads back. Only the name and the
                // value are escaped, and a null extra is written as an empty string.
                XMLString = XMLString + "<Item id=\""+ SafeStoreUtils.htmlEscape(s.name)+ "\" type=\"" + s.value  + "\" maxLength=\"" + s.length + "\" assistant=\"" +  s.defaultValue   + "\" assistantStructure=\"" + ((s.extra == null)?"":s.extra)  + "\" value=\"" + valueTemp + "\"/>\n";
              }
            }
            XMLString = XMLString + "</Record>\n";
          }
          XMLString = XMLString + "</Category>\n";
        }
      }
      catch (RecordStoreNotOpenException rsnoe)
      {
        Logger.error("RecordStoreNotOpenException:", rsnoe);
        // Store errors become plain Exceptions carrying the original text. They bypass the
        // Exception catch below, which covers only the try body, and reach the outer catch
        // instead.
        throw new Exception(rsnoe.toString());
      }
      catch (RecordStoreException rse)
      {
        Logger.error("RecordStoreException:", rse);
        throw new Exception(rse.toString());
      }
      catch (Exception ex)
      {
        Logger.error("Exception:", ex);
        throw ex;
      }
      finally
      {
        // Only the managers that were constructed are closed, in reverse order of creation, on
        // success and on failure alike.
        if (safeManagerField != null) safeManagerField.close();
        if (safeManagerRecord != null) safeManagerRecord.close();
        if (safeManagerGroup != null) safeManagerGroup.close();
      }

      // The closing tag is added only after every group has been written.
      return XMLString + "</SafeStore>";
    }
    catch (Throwable undeclared)
    {
      throw rethrow(undeclared);
    }
  }

  /**
   * Each line holds up to seven ';'-separated columns: category;key;user;password;date;url;note.
   * Only lines ending in '\n' are processed. Lines whose category is "Password" are imported,
   * other lines are counted as errors, and extra columns are ignored. Returns 0; a failure is
   * rethrown unchecked, as the lines after it are not imported.
   */
  public final int importCsv(String content)
  {
    String categoria = "";
    String chiave = "";
    String user = "";
    String password = "";
    String data = "";
    String url = "";
    String note = "";
    int importati = 0;
    int errori = 0;
    // Current column, 1 to 7, matching the seven variables above; characters in any later column
    // fall through the switch and are dropped.
    int colonna = 1;

    try
    {     
      for(int j=0;j<content.length();j++)
      {
        // A ';' moves to the next column and moves j to the character after it, which is then
        // handled in this same pass. If that character is another ';', j steps back so the next
        // pass counts it as a further column. For example, in "Password;;bob\n" the key stays
        // empty and bob lands in user.
        if (content.charAt(j) == ';')
        {
          colonna++;
          j++;
          if (j < content.length() && content.charAt(j) == ';') j--;
        }
        if (content.charAt(j) == '\n')
        {
          // The match ignores case, so "password" is also imported; the category name kept is the
          // one written in the line.
          if (categoria.equalsIgnoreCase("Password"))
          {
            // A line with nothing beyond its category and key is skipped, and is counted neither
            // as imported nor as an error.
            if (user.length() > 0 || password.length() > 0 || url.length() > 0 || note.length() > 0)
            {
              SafeStoreRecord safeStoreRecord = new SafeStoreRecord(categoria, chiave);
              // User and Password are always added, even when empty; the optional fields are added
              // only when present. addField's result is not checked, so a field refused for its
              // type is simply left out.
              safeStoreRecord.addField("User", "safe.safestore.SafeString", "50", user, "0", "");
              safeStoreRecord.addField("Password", "safe.safestore.SafeString", "20", password, "0", "");
              if (data != null && data.length() > 0)
              {
                safeStoreRecord.addField("ExpirationDate", "safe.safestore.SafeDate", "10", data, "0", "");
              }
              if (url != null && url.length() > 0)
              {
                safeStoreRecord.addField("WebURL","safe.safestore.SafeURL", "100", url, "0","");
              }
              if (note != null && note.length() > 0)
              {
                safeStoreRecord.addField("Note", "safe.safestore.SafeString", "256", note, "0","");
              }
              safeStoreRecord.save();
              // As in parseXml, the shared managers are closed after each record, so the next
              // record (or import) reads the records saved so far.
              SafeStoreRecord.closeManagers();
              Logger.debug("Importata chiave :" + chiave + "=" + user);
              importati++;
              if(textField!=null)
                textField.setString(Integer.toString(importati));
            }
          } // if (categoria.equalsIgnoreCase("Password"))
          else
          {
            Logger.debug("Categoria non gestita :" + categoria);
            errori++;
          }          
          // Every column is cleared, so the next line starts in column 1 with empty values.
          categoria = "";
          chiave = "";
          user = "";
          password = "";
          data = "";
          url = "";
          note = "";
          colonna = 1;
          // This moves to the first character of the next line, which the check below stores in
          // column 1 during this same pass; a blank line's '\n' is not stored.
          j++;
        }
        if (j < content.length() && content.charAt(j) != ';' && content.charAt(j) != '\n')
        {
          switch(colonna)
          {
            case 1 : categoria = categoria + content.charAt(j);  break;
            case 2 : chiave = chiave + content.charAt(j);  break;
            case 3 : user = user + content.charAt(j); break;
            case 4 : password = password + content.charAt(j); break;
            case 5 : data = data + content.charAt(j); break;
            case 6 : url = url + content.charAt(j); break;
            case 7 : note = note + content.charAt(j); break;
          }
        }
      }
      // The error count only reaches the log; the caller always gets 0.
      Logger.debug("Importati :" + importati + " in errore " + errori);
    }
    catch (Exception x)
    {
      Logger.error("SafeSToreImpExp.importCsv:", x);
      throw rethrow(x);
    }
    return (0);

  }

  /**
   * Parses the given XML text and returns the messages that parseXml collected about fields it did
   * not import, or an empty string when every field went in. Empty input returns null without
   * parsing. The bytes come from getBytes and are read back by an InputStreamReader, both using
   * the platform's default encoding.
   */
  public final String importXml(String content)
  {
    Logger.debug("importXML.ingresso");
    if (content.length() == 0)
    {
      Logger.warn("importazione annullata per mancanza di dati");
      return null;
    }
    // The profiler is stopped in the finally block, so the timing ends on failure too.
    Profiler.start("Import XML");
    ByteArrayInputStream in = null;
    String result;
    try
    {
      Logger.debug("lettura ByteArrayInputStream.prima byte: " + content.getBytes().length);
      in = new ByteArrayInputStream(content.getBytes());
      Logger.debug("lettura ByteArrayInputStream.dopo ");
      result = parseXml(in);
    }
    catch (XmlPullParserException failure)
    {
      Logger.error("XmlPullParserException:Errore nell'interpretazione della stringa", failure);
      // Parser errors are wrapped in a plain Exception that carries the parser's message.
      throw rethrow(new Exception(failure.toString()));
    }
    catch (Exception failure)
    {
      Logger.error("IOException:Errore nell'interpretazione della stringa", failure);
      throw rethrow(failure);
    }
    finally
    {
      Profiler.stop("Import XML");
    }
    Logger.debug("importXML.uscita");
    return result;
  }

  /**
   * Walks the pull-parser events. A Category start tag sets the current category. A Record start
   * tag opens a SafeStoreRecord in that category, and its constructor creates the group when it is
   * missing. Each Item start tag adds one field, and the Record end tag saves the record. Tag
   * names match ignoring case, and other tags are ignored. Returns the concatenated messages for
   * the fields that addField refused.
   */
  private String parseXml(InputStream in) throws Exception
  {
    Logger.debug("KXmlParser.start");
    String categoria = null;
    String Id = null;
    String Type = null;
    String value = null;

    String result = "";
    SafeStoreRecord safeStoreRecord = null;

    // Count of records saved so far, shown in the text field.
    int n = 0;
    int event = 0;
    String name = null;
    KXmlParser xmlPullParser = new KXmlParser();
    Logger.debug("prima di InputStreamReader");
    InputStreamReader itStream = new InputStreamReader(in);
    Logger.debug("dopo di InputStreamReader");
    // KXmlParser accepts entity definitions only once input is set, so setInput must come before
    // the loop below.
    xmlPullParser.setInput(itStream);
    // Of the entities htmlEscape writes into an export the parser knows only &quot; &amp; &lt; &gt;:
    // the named ones it writes for the other characters are defined here, so they read back.
    for (char c = 160; c < 10000; c++)
    {
      String entity = SafeStoreUtils.htmlEscape(String.valueOf(c));
      // Only escapes that start with '&' are registered, each under the text between the '&' and
      // its last character.
      if (entity.charAt(0) == '&')
        xmlPullParser.defineEntityReplacementText(entity.substring(1, entity.length() - 1), String.valueOf(c));
    }
    // The loop handles the current event before asking for the next one, so START_DOCUMENT is seen
    // first and the loop stops once next returns END_DOCUMENT.
    event = xmlPullParser.getEventType();

    do
    {
      if(event==XmlPullParser.START_DOCUMENT)
        Logger.debug("Start document");
      else if(event==XmlPullParser.END_DOCUMENT)
        Logger.debug("End document");
      else if(event==XmlPullParser.START_TAG)
      {
        name = xmlPullParser.getName();
        String defaultType = null;
        String extraType = null;
        if (name.equalsIgnoreCase("Category"))
        {
          Logger.debug("Categoria Nome : " + getAttribute(xmlPullParser, "value"));
          // The category holds until the next Category tag, so every following Record goes into
          // it.
          categoria = getAttribute(xmlPullParser, "value");
        }
        else if (name.equalsIgnoreCase("Record"))
        {
          String chiave = getAttribute(xmlPullParser, "value");
          safeStoreRecord = new SafeStoreRecord(categoria, chiave);
        }
        else if (name.equalsIgnoreCase("Item"))
        {
          Id = getAttribute(xmlPullParser, "id");
          Type = getAttribute(xmlPullParser, "type");
          value = getAttribute(xmlPullParser, "value");
          defaultType = getAttribute(xmlPullParser, "assistant");
          extraType = getAttribute(xmlPullParser, "assistantStructure");
          String Length = getAttribute(xmlPullParser, "maxLength");
          // Dates are parsed and reformatted, so the stored text takes formatDateTime's form
          // whatever form parseDateTime accepted.
          if (Type.endsWith("Date"))
            value = SafeStoreUtils.formatDateTime(SafeStoreUtils.parseDateTime(value));
          if (form != null)
            form.append("Item id=" + Id + ":" + Type + "(" + Length + ") :" + " prima safeStoreRecord.add");
          Logger.debug("Item id=" + Id + ":" + Type + "(" + Length + ") :" + " prima safeStoreRecord.add");
          if (Id != null & Type != null && value != null && value.length() > 0 && !value.equals("http://") && !value.equals(SafeDate.defaultDate))
          {
            // A value made only of spaces is logged but still added.
            if (value.trim().length() == 0)
              Logger.debug("Valore importato nullo");
            int Rc = safeStoreRecord.addField(Id, Type, Length, value, defaultType, extraType);
            // Messages are appended one after another with no separator between them.
            if (Rc == 2)
              result += "field not imported " + Id + " " + Type + "(" + Length + ") different type or length";
          }
          if (form != null)
            form.append("Item id=" + Id + "dopo safeStoreRecord.add");
          Logger.debug("Item id=" + Id + "dopo safeStoreRecord.add");
        }
      }
      else if (event == XmlPullParser.END_TAG)
      {
        name = xmlPullParser.getName();
        if (name.equalsIgnoreCase("Record"))
        {
          try
          {
            // Closing the shared managers after each save means the next Record's constructor
            // reopens them. A failed save ends the whole import, and the records saved before it
            // stay saved.
            safeStoreRecord.save();
            SafeStoreRecord.closeManagers();
            n++;
            if(textField!=null)
              textField.setString(Integer.toString(n));
            if(gauge!=null)
              gauge.setValue(Gauge.INCREMENTAL_UPDATING);
          }
          catch (Exception ex)
          {
            Logger.warn("endElement:Errore in chiamata safeStoreRecord.save() " + ex.toString());
            throw new Exception (ex.getMessage());
          }
        }

      }
      try
      {
        event = xmlPullParser.next();
      }
      catch(Throwable t)
      {
        Logger.debug("ERROR in xpp.next()");
        // The event stays as it was, so the loop cannot go on: the caller reports the error.
        throw rethrow(t);
      }
    }
    while(event!=XmlPullParser.END_DOCUMENT);

    Logger.debug("KXmlParser.end");
    return (result);
  }

  /**
   * Returns the value of the first attribute whose name matches ignoring case, or null when there
   * is none. A negative attribute count, which the pull API gives when the parser is not on a
   * start tag, also yields null.
   */
  private static String getAttribute(KXmlParser xpp, String name)
  {
    int len = 0;
    if ((len = xpp.getAttributeCount()) < 0)
      return null;
    int i = 0;
    while (i < len && !((xpp.getAttributeName(i)).equalsIgnoreCase(name)))
    {
      i++;
    }
    if (i >= len)
      return null;
    else
      return xpp.getAttributeValue(i);
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and vanishes at run time, so the original throwable leaves
    // unchanged. T is inferred as RuntimeException at call sites, and the return type lets callers
    // write throw rethrow(x) so the compiler sees that path end.
    throw (T) thrown;
  }
}
