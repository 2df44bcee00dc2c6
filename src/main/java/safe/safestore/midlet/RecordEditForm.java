/*
 * Builds an editing form for one stored record, either blank from a group's field definitions or
 * filled from a record's existing entries, and writes it back on Save. Each field becomes a text,
 * date or grid item that also carries its SafeRecordField, and the items Vector keeps them in the
 * order they were added, which is what the save loop reads. The two field managers stay open while
 * the form is built, because addField looks definitions up through fieldDefinitions, and are
 * closed when building ends or fails. Saving builds a fresh SafeRecord from the items, updates or
 * adds it, refreshes the parent list and returns to it.
 */
package safe.safestore.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import safe.safestore.FieldDescriptor;
import safe.safestore.RecordGroupManager;
import safe.safestore.RecordId;
import safe.safestore.SafeField;
import safe.safestore.SafeFieldManager;
import safe.safestore.SafeRecord;
import safe.safestore.SafeRecordField;
import safe.safestore.SafeRecordFieldList;
import safe.safestore.SafeRecordGroup;
import safe.safestore.SafeRecordGroupFieldManager;
import safe.safestore.SafeRecordManager;
import safe.safestore.SafeString;
import safe.safestore.SafeType;
import unnamed.Logger;
import unnamed.SafeStoreUtils;
import unnamed.Tokenizer;

/**
 * <p>
 * Visualizza il form di editing/nuovo record. Contiene Vector items di
 * TextFields
 * </p>
 */
public final class RecordEditForm extends Form implements
        CommandListener, ItemCommandListener
{
    /**
     * Opened only while saving, then closed after the write, or before the error alert when the
     * save fails.
     */
    private SafeRecordManager recordStore = null;

    /**
     * Supplies the group's field definitions for a new record; it is open only during buildForm.
     */
    private SafeRecordGroupFieldManager fieldStore = null;

    /**
     * Used by addField to find a stored entry's definition by its secondKey, so it must stay open
     * until every item has been added.
     */
    private SafeFieldManager fieldDefinitions = null;

    /**
     * Its key becomes the group key of the saved record and the firstKey of every saved entry.
     */
    private SafeRecordGroup group = null;

    /**
     * Shown on Back and after a successful save; on save it is also cast to RecordListScreen so
     * its list can be refreshed.
     */
    private Displayable parent = null;

    /**
     * Null for a new record; on save it is replaced by a newly built record that keeps the old key
     * when one existed.
     */
    private SafeRecord record = null;

    /**
     * Name given to the record built on save.
     */
    private String recordName = null;

    /**
     * Editor items in the order they were added; the save loop casts each one to FieldDescriptor,
     * and hidden LastUpdate items are included even though they are not on the form.
     */
    private Vector items = null;

    /**
     * Entries of the record being edited; set only on the edit path.
     */
    private SafeRecordFieldList fieldList = null;

    private SafeStoreMidlet midlet;

    /**
     * deleteFieldCommand is created again for each text or date field that is added.
     */
    private Command saveCommand, addFieldCommand, deleteFieldCommand;

    /**
     * Leaves the form untitled and unbuilt: no commands, items or managers are set up, and group,
     * parent and record stay null.
     */
    public RecordEditForm( SafeStoreMidlet midlet )
    {
        super( "" );
        this.midlet = midlet;
    }

    /**
     * Costruttore per edit
     * 
     * @param recordName
     *            Nome del record
     * @param group
     *            Gruppo record
     * @param record
     *            Record SafeStore
     * @param parent
     *            Componente madre
     * @param midlet
     *            midlet principale
     */
    public RecordEditForm( String recordName, SafeRecordGroup group,
            SafeRecord record, Displayable parent, SafeStoreMidlet midlet ) throws RecordStoreException
    {
        super( recordName );
        this.midlet = midlet;

        // When no group is passed, as from the list screen's Edit, the group is loaded through the
        // record's recordKey, so in that case record must be non-null.
        if ( group == null )
        {
            RecordGroupManager recordGroupStore = new RecordGroupManager();
            group = (SafeRecordGroup)recordGroupStore.getRecord( record.recordKey );
            recordGroupStore.close();
        }

        this.group = group;
        this.parent = parent;
        this.recordName = recordName;
        this.record = record;

        // Any build failure is logged and passed on, so the caller never receives a half-built
        // form.
        try
        {
            this.buildForm();
        }
        catch ( Exception e )
        {
            Logger.error( "FormItemEdit.Exception", e );
            throw e;
        }
    }

    /**
     * Adds the commands, then one item per field, taken either from the group's definitions for a
     * new record or from the record's entries. A new record whose group has no definitions fails.
     * Errors, checked ones included, are rethrown unchecked through sneakyThrow after both
     * managers have been closed.
     */
    private void buildForm()
    {
        try
        {
            int i, defaultOrder;

            Logger.debug( "FormItemEdit.jbInit.start" );

            // The form handles its own commands; commands attached to single items go to the Item
            // overload of commandAction.
            this.setCommandListener( this );
            saveCommand = new Command( Messages.getMessage( "Save" ),
                    Command.OK, 1 );
            this.addCommand( saveCommand );
            addFieldCommand = new Command( Messages.getMessage( "AddField" ),
                    Command.ITEM, 1 );
            this.addCommand( addFieldCommand );
            this.addCommand( new Command( Messages.getMessage( "Back" ),
                    Command.EXIT, 1 ) );

            // Richiede i campi

            fieldStore = new SafeRecordGroupFieldManager();
            fieldDefinitions = new SafeFieldManager();
            SafeField[] fieldsDefinitions = null;
            if ( record == null ) // NEW RECORD
            {
                Logger.debug( "FormItemEdit.jbInit.new record" );
                // Definitions come from the group's field list; a null or empty result aborts the
                // build with an exception.
                fieldsDefinitions = fieldStore.getFieldsForGroup( group.key );
                if ( fieldsDefinitions == null || fieldsDefinitions.length == 0 )
                    throw new Exception( "Field Groups empty" );
                items = new Vector( fieldsDefinitions.length );
                Logger.debug( "FormItemEdit.jbInit.m_textFields created" );

                // A profile value of 1 adds the fields in definition order; any other value adds
                // them from last to first.
                defaultOrder = midlet.profile.getDefaultRecordStoreOrder();

                // Insert new fields
                if ( defaultOrder == 1 )
                {
                    for ( i = 0; i < fieldsDefinitions.length; i++ )
                    {
                        Logger.debug( "FormItemEdit.jbInit.addField n." + i
                                + " name=" + fieldsDefinitions[ i ].name );
                        // Passing no record field makes addField create a fresh entry from the
                        // definition.
                        Item item = addField( fieldsDefinitions[ i ], null );

                        if ( item == null )
                        {
                            throw new Exception( new StringBuffer().append(
                                    "Field " ).append( i ).append(
                                    " name=" ).append(
                                    fieldsDefinitions[ i ].name )
                                    .append( " not created" ).toString() );
                        }

                        // Sposta il focus nel RecordGridItem in posizione 1
                        if ( item instanceof RecordGridItem && i == 1 )
                            ( (RecordGridItem)item ).setFocusInside();

                        Logger.debug( "FormItemEdit.jbInit.addField n." + i
                                + " added" );
                    }
                }
                else
                    for ( i = fieldsDefinitions.length - 1; i >= 0; i-- )
                    {
                        Logger.debug( "FormItemEdit.jbInit.addField n." + i
                                + " name=" + fieldsDefinitions[ i ].name );
                        // In reverse order, three definitions appear on the form as index 2, 1, 0.
                        // The focus check still tests the definition index i, not the position on
                        // the form.
                        Item item = addField( fieldsDefinitions[ i ], null );
                        if ( item == null )
                        {
                            throw new Exception( new StringBuffer().append(
                                    "Field " ).append( i ).append(
                                    " name=" ).append(
                                    fieldsDefinitions[ i ].name )
                                    .append( " not created" ).toString() );
                        }

                        // Sposta il focus nel RecordGridItem in posizione 1
                        if ( item instanceof RecordGridItem && i == 1 )
                            ( (RecordGridItem)item ).setFocusInside();

                        Logger.debug( "FormItemEdit.jbInit.addField n." + i
                                + " added" );
                    }
            }
            else
            // EDIT RECORD
            {
                Logger.debug( "FormItemEdit.jbInit.edit record" );

                // Entries are shown in their stored order, and the definition for each one is
                // looked up inside addField.
                fieldList = record.getEntries();
                items = new Vector( fieldList.size() );
                for ( i = 0; i < fieldList.size(); i++ )
                {
                    // The definition is passed as null, so addField resolves it from the entry's
                    // secondKey.
                    Item item = addField( null, (SafeRecordField)fieldList
                            .getItem( i ) );

                    // Sposta il focus nel RecordGridItem in posizione 1
                    if ( item instanceof RecordGridItem && i == 1 )
                        ( (RecordGridItem)item ).setFocusInside();
                }
            }
            Logger.debug( "FormItemEdit.jbInit.close all recordManagers" );
            // The managers are closed only after every field has been added, because addField
            // reads fieldDefinitions.
            fieldStore.close();
            fieldDefinitions.close();
            Logger.debug( "FormItemEdit.jbInit.end" );
        }
        catch ( Throwable e )
        {
            // The managers opened above are closed on the error path too.
            try
            {
                // Errors from close are ignored, so the original error is the one that is
                // rethrown.
                fieldStore.close();
                fieldDefinitions.close();
            }
            catch ( Exception closeEx )
            {
            }
            // sneakyThrow always throws; the throw keyword only tells the compiler that this path
            // ends here.
            throw sneakyThrow( e );
        }
    }

    /**
     * Visualizza l'editor appropriato per il campo in base al tipo indicato in
     * definizione dei campi.
     * 
     * @param safeField
     *            definizione del campo
     * @param safeRecordField
     *            valori del campo
     * @return Item dell'editor
     */
    public Item addField( SafeField safeField,
            SafeRecordField safeRecordField ) throws RecordStoreException
    {
        int type = TextField.ANY;
        String fieldValue;

        Logger.debug( "FormItemEdit.addField.start" );

        // A stored entry arrives without its definition, so the definition is found by the entry's
        // secondKey, which a new entry takes from its definition's key.
        if ( safeField == null && safeRecordField != null )
        {
            // recupero primo la definizione del campo da SafeFields
            safeField = (SafeField)fieldDefinitions
                    .getRecord( safeRecordField.secondKey );
        }
        String fieldDefaultValue = safeField.defaultValue;
        // Grid kinds are chosen from the definition's defaultValue, for a stored field and for a
        // new one, and they return before the date and text code below.
        if ( fieldDefaultValue.equals( SafeField.TYPE_CHOICE ) )
        {
            // Choice kinds become a two-column grid, and addRowsField appends it to items and to
            // the form itself.
            return addRowsField( safeField, safeRecordField );
        }
        if ( fieldDefaultValue.equals( SafeField.TYPE_TABLE ) )
        {
            // Tables built from here are always editable.
            return addTableField( safeField,
                    safeRecordField, true );
        }

        if ( safeRecordField == null )
        {
            Logger.debug( "FormItemEdit.addField:safeRecordField == null" );
            // A new entry is named and keyed from its definition, and its content is an instance
            // of the class named by the definition's value.
            safeRecordField = new SafeRecordField();
            safeRecordField.name = safeField.name;
            safeRecordField.secondKey = safeField.key;
            try
            {
                // A failure to load or instantiate that class, or a class that is not a SafeType,
                // falls back to SafeString.
                safeRecordField.content = (SafeType)Class.forName(
                        safeField.value ).newInstance();
            }
            catch ( Exception ex )
            {
                safeRecordField.content = new SafeString();
            }
            // The content's prefix becomes the initial text, or an empty string when there is no
            // prefix.
            fieldValue = (String)safeRecordField.content.getPrefix();
            if ( fieldValue == null ) fieldValue = "";

            Logger.debug( "FormItemEdit.addField:safeRecordField created" );

        }
        else
            fieldValue = safeRecordField.content.toString();

        Logger.debug( new StringBuffer().append( "FormItemEdit.addField:fieldValue=#" ).append(
                fieldValue ).append( "#" ).toString() );
        // The editor kind depends on the suffix of the definition's value: a value ending in Date
        // gets a date picker, and anything else gets a text item.
        if ( safeField.value.endsWith( "Date" ) )
        {
            Logger.debug( "FormItemEdit.addField: date field" );
            DateInputField dateItem = new DateInputField( safeField
                    .getLabel(), DateField.DATE, safeRecordField );
            // An empty value leaves the date picker unset; otherwise the text is parsed with
            // SafeStoreUtils.parseDateTime.
            if ( fieldValue.length() > 0 )
            {
                Logger.debug( "FormItemEdit.addField: convert date" );
                dateItem.setDate( SafeStoreUtils.parseDateTime( fieldValue ) );
            }
            // Aggiunge il comando Cancellazione campo
            deleteFieldCommand = new Command( Messages
                    .getMessage( "DelField" ), Command.ITEM, 5 );
            // Deleting this field is handled by the Item overload of commandAction, which is
            // registered as the item's listener just below.
            dateItem.addCommand( deleteFieldCommand );
            dateItem.setItemCommandListener( this );

            // Aggiunge al Vector items per ricordarsi il custom TextField
            Logger.debug( "FormItemEdit.addField: add date field" );
            // Added to items before the form, so the LastUpdate check below can read it back as
            // the last element.
            items.addElement( dateItem );
        }
        else
        {
            // An unmatched suffix keeps TextField.ANY.
            if ( safeField.value.endsWith( "String" ) )
                type = TextField.NON_PREDICTIVE;
            else
            if ( safeField.value.endsWith( "Numeric" )
                    || safeField.value.endsWith( "Int" ) )
                type = TextField.NUMERIC;
            else
            if ( safeField.value.endsWith( "URL" ) )
                type = TextField.URL;
            else
            if ( safeField.value.endsWith( "Phone" ) )
                type = TextField.PHONENUMBER;
            else
            if ( safeField.value.endsWith( "Email" ) )
                type = TextField.EMAILADDR;

            Logger.debug( "FormItemEdit.addField: Create SafeTextField" );
            Logger.debug( new StringBuffer().append( "safeField.getLabel()=" ).append(
                    safeField.getLabel() ).toString() );
            Logger.debug( new StringBuffer().append( "safeField.length=" ).append(
                    safeField.getLabel() ).toString() );
            Logger.debug( new StringBuffer().append( "fieldType=" ).append(
                    type ).toString() );
            if ( safeRecordField == null )
                Logger.debug( "safeRecordField is null" );
            // The definition's length sets the maximum size and the chosen constraint limits the
            // input; for example, a value ending in Phone gives TextField.PHONENUMBER.
            SafeTextItem safeTextItem = new SafeTextItem( safeField
                    .getLabel(), fieldValue, safeField.length, type,
                    safeRecordField );

            // Aggiunge il comando Cancellazione campo
            deleteFieldCommand = new Command( Messages
                    .getMessage( "DelField" ), Command.ITEM, 5 );
            safeTextItem.addCommand( deleteFieldCommand );
            safeTextItem.setItemCommandListener( this );

            // Aggiunge al Vector items SafeTextFields per ricordarsi il custom
            // TextField
            Logger.debug( "FormItemEdit.addField: add SafeTextField" );
            items.addElement( safeTextItem );
        }

        // A field named LastUpdate, in any case, stays in items but is not shown. The user cannot
        // edit it, and save still stamps it with the current time.
        if ( !safeField.name.equalsIgnoreCase( "LastUpdate" ) )
            this.append( (Item)items.lastElement() );

        Logger.debug( "FormItemEdit.addField.end" );

        // Returns the item just added, since each path that reaches this point has appended one to
        // items.
        return (Item)items.lastElement();
    }

    /**
     * Aggiunge una tabella al items ed una al GUI.
     * 
     * @param fieldDefinition
     *            definizione del campo della tabella
     * @param safeRecordField
     *            definizione del valore del campo da visualizzare in tabella
     * @param editable
     *            true se la tabella  editabile
     * @return la tabella aggiunta
     */
    public RecordGridItem addTableField( SafeField fieldDefinition,
            SafeRecordField safeRecordField, boolean editable )
    {
        String extra, fieldValue, columnHeaderText = null, rowHeaderText = null;
        Tokenizer token;
        int rowNumFormat, rows, colNumFormat, cols, colWidth, headerColumns;
        int constraints;

        // One extra column on the left holds the row labels.
        headerColumns = 1;

        extra = fieldDefinition.extra;
        // Parse extra
        token = new Tokenizer( extra, '#' );
        rowNumFormat = Integer.parseInt( token.getToken( 0 ) );
        rows = Integer.parseInt( token.getToken( 1 ) );
        colNumFormat = Integer.parseInt( token.getToken( 2 ) );
        cols = Integer.parseInt( token.getToken( 3 ) );
        colWidth = Integer.parseInt( token.getToken( 4 ) );

        // As in addField, a missing entry is created from the definition, with SafeString as the
        // fallback content.
        if ( safeRecordField == null )
        {
            safeRecordField = new SafeRecordField();
            safeRecordField.name = fieldDefinition.name;
            safeRecordField.secondKey = fieldDefinition.key;
            try
            {
                safeRecordField.content = (SafeType)Class.forName(
                        fieldDefinition.value ).newInstance();
            }
            catch ( Exception ex )
            {
                safeRecordField.content = new SafeString();
            }
            fieldValue = (String)safeRecordField.content.getPrefix();
            if ( fieldValue == null ) fieldValue = "";

        }
        else
            fieldValue = safeRecordField.content.toString();

        // Cells accept digits only when the value ends in Numeric or Int; otherwise they take
        // non-predictive text.
        if ( fieldDefinition.value.endsWith( "Numeric" )
                || fieldDefinition.value.endsWith( "Int" ) ) constraints = TextField.NUMERIC;
        else
            constraints = TextField.NON_PREDICTIVE;

        // The grid has one header row and one header column beyond the data, so 3 rows and 4
        // columns make a 4 by 5 grid.
        RecordGridItem rti = new RecordGridItem( fieldDefinition
                .getLabel(), Display.getDisplay( this.midlet ), rows + 1,
                cols + headerColumns, constraints, safeRecordField );
        // Row 0 and column 0 are fixed as headers.
        rti.setFixedColumns( 1 );
        rti.setFixedRows( 1 );
        rti.setLocked( false );
        rti.enableEditing( editable );

        // Columns 0 and 1 are set here and columns 1 to cols again in the loop, so every column
        // ends up with colWidth.
        rti.setColumnWidth( 0 /* column */, colWidth /* width */);
        rti.setColumnWidth( 1 /* column */, colWidth /* width */);

        // Forma i label delle colonne
        columnHeaderText = " "; // prima colonna vuota
        // The loop runs up to cols + 1 and appends one label per pass after the leading space, so
        // 4 lettered columns give the header text " ABCDE".
        for ( int c = 1; c <= cols + 1; c++ )
        {
            if ( c <= cols )
            {
                rti.setColumnWidth( c, colWidth );
            }

            // Crea label colonna
            if ( colNumFormat == 0 ) // Numeri
                columnHeaderText += SafeStoreUtils.lastChar( String.valueOf( c ), 1 );
            else
                // Lettere Up-Case
                columnHeaderText += ( (char)( ( (int)'A' ) + c - 1 ) );
        }
        // The whole header string is written into row 0 through setRowValues.
        rti.setRowValues( 0 /* row */, columnHeaderText /* label */);

        // Rettangolo header colonne
        rti.setRowFont( 0, Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL ) );
        // Header and row colours switch on the profile's darkBackground flag.
        if ( midlet.profile.darkBackground == 1 )
            rti.setRowColor( 0, 592137 );
        else
            rti.setRowColor( 0, 12302263 );

        // Intestazioni righe e rettangolo righe
        for ( int r = 1; r <= rows; r++ )
        {
            // Data rows get a large font, and the label cell in column 0 is then given a small
            // one.
            rti.setRowFont( r, Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_LARGE ) );
            if ( midlet.profile.darkBackground == 1 )
                rti.setRowColor( r, 65024 );
            else
                rti.setRowColor( r, 1858588 );

            // Selecting column 0 of the row lets the setSelected calls below change only the label
            // cell.
            rti.selectCell( r, 0 );

            rti.setSelectedFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL ) );
            // Crea label riga
            if ( rowNumFormat == 0 ) // Numeri
                rowHeaderText = String.valueOf( r );
            else
                // Lettere Up-Case
                rowHeaderText = String.valueOf( (char)( ( (int)'A' ) + r - 1 ) );
            rti.setSelectedValue( rowHeaderText );

            // Rettangolo header righe
            if ( midlet.profile.darkBackground == 1 )
                rti.setSelectedColor( 592137 );
            else
                rti.setSelectedColor( 12302263 );
        }

        // The stored text is loaded after the header row and columns have been set up.
        rti.loadText( fieldValue );

        rti.setLayout( Item.LAYOUT_LEFT );
        // The cursor starts in the first data cell, past both headers.
        rti.selectCell( 1, 1 );

        // Add into items and form
        if ( items != null )
        {
            // items is null only when the form was made with the one-argument constructor; in that
            // case the grid is returned without being added anywhere.
            items.addElement( rti );
            append( (Item)items.lastElement() );
        }

        return rti;
    }

    /**
     * Crea una RecordGridItem con un numero di righe variabile e con numero di
     * colonne pari a 2.
     * @param safeFieldDefinition
     *            definizione del campo della riga
     * @param safeRecordField
     *            definizione del valore del campo da visualizzare in riga
     * @return la riga aggiunta
     */
    public RecordGridItem addRowsField( SafeField safeFieldDefinition,
            SafeRecordField safeRecordField )
    {
        String itemValue = null;
        int rows;
        int colWidth;
        int constraints;

        String extra = safeFieldDefinition.extra;
        // Parse extra
        Tokenizer token = new Tokenizer( extra, '#' );
        // extra holds two '#' separated numbers, the row count and the width of the value column,
        // so "5#10" gives five rows with a second column 10 wide.
        rows = Integer.parseInt( token.getToken( 0 ) );
        colWidth = Integer.parseInt( token.getToken( 1 ) );

        // A missing entry is created from the definition, falling back to SafeString content.
        if ( safeRecordField == null )
        {
            safeRecordField = new SafeRecordField();
            safeRecordField.name = safeFieldDefinition.name;
            safeRecordField.secondKey = safeFieldDefinition.key;
            try
            {
                safeRecordField.content = (SafeType)Class.forName(
                        safeFieldDefinition.value ).newInstance();
            }
            catch ( Exception ex )
            {
                safeRecordField.content = new SafeString();
            }
            itemValue = (String)safeRecordField.content.getPrefix();
            if ( itemValue == null ) itemValue = "";

        }
        else
            itemValue = safeRecordField.content.toString();

        if ( safeFieldDefinition.value.endsWith( "Numeric" )
                || safeFieldDefinition.value.endsWith( "Int" ) ) constraints = TextField.NUMERIC;
        else
            constraints = TextField.NON_PREDICTIVE;

        // Two columns and no header row: column 0 shows the row number and column 1 holds the
        // value.
        RecordGridItem rti = new RecordGridItem( safeFieldDefinition
                .getLabel(), Display.getDisplay( this.midlet ), rows, 2,
                constraints, safeRecordField );
        // Only column 0 is fixed, because this grid has no header row.
        rti.setFixedColumns( 1 );
        rti.setLocked( false );
        rti.enableEditing( true ); // Abilita l'editable

        // The number column is given width 1.
        rti.setColumnWidth( 0 /* first column */, 1 /* width */);
        rti.setColumnWidth( 1 /* second column */, colWidth /* width */);

        // The text is loaded before the row labels are written into column 0.
        rti.loadText( itemValue );
        for ( int r = 0; r < rows; r++ )
        {
            rti.setRowFont( r, Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_LARGE ) );
            if ( midlet.profile.darkBackground == 1 )
                rti.setRowColor( r, 65024 );
            else
                rti.setRowColor( r, 1858588 );

            // Row r is labelled r + 1, so the labels run from 1 to rows.
            rti.selectCell( r, 0 );

            rti.setSelectedFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL ) );
            // Numeri
            rti.setSelectedValue( Integer.toString( r + 1 ) );
            // Rettangolo header righe
            if ( midlet.profile.darkBackground == 1 )
                rti.setSelectedColor( 592137 );
            else
                rti.setSelectedColor( 12302263 );
        }

        rti.setLayout( Item.LAYOUT_LEFT );
        // The cursor starts on the value cell of the first row.
        rti.selectCell( 0, 1 );

        // Add into items and form
        items.addElement( rti );
        this.append( (Item)items.lastElement() );

        return rti;
    }

    /**
     * Esegue un determinato comando
     * 
     * @param command
     *            Comando da eseguire
     * @param displayable
     *            istanza di Displayable
     */
    public void commandAction( Command command, Displayable displayable )
    {
        FieldDescriptor descriptor;

        // Back
        if ( command.getCommandType() == Command.EXIT )
        {
            // Any EXIT command returns to the parent without saving.
            Display.getDisplay( midlet ).setCurrent( this.parent );
            return;
        }

        if ( command == saveCommand )
        {
            try
            {
                // Salva i dati
                Logger.debug( "commandAction:save" );

                // Open SafeRecords
                recordStore = new SafeRecordManager();

                // Crea il record SafeStore
                RecordId oldKey = null;
                // Only an edited record has an old key.
                if ( record != null ) oldKey = record.key;

                // A new record object is built on every save, so its entries are rebuilt from
                // items, and fields removed from the form are dropped.
                record = new SafeRecord( recordName, group.key );
                // An edited record carries its old key at once, so a save that fails midway and is
                // tried again still updates the stored entry.
                if ( oldKey != null ) record.key = oldKey;

                // Legge i dati dal form
                int i;
                Logger.debug( "Create records" );
                for ( i = 0; i < this.items.size(); i++ )
                {
                    descriptor = (FieldDescriptor)items.elementAt( i );

                    // Se il nome non  vuoto o valido lo salva
                    // Or system field
                    if ( ( ( descriptor.getName().length() > 0
                            && !descriptor.getName().equals(
                                    descriptor
                                            .getDescription() ) && !descriptor
                            .getName().equals( "http://" ) ) )
                            || descriptor.getRecordField().name.equalsIgnoreCase( "LastUpdate" ) )
                    {
                        // LastUpdate gets the current time, grids get their full content text, and
                        // other items get their entered text.
                        if ( descriptor.getRecordField().name
                                .equalsIgnoreCase( "LastUpdate" ) )
                            descriptor.getRecordField().content
                                    .setValue( SafeStoreUtils.currentDateTime() );
                        else
                        if ( descriptor instanceof RecordGridItem )
                        {
                            descriptor.getRecordField().content
                                    .setValue( ( (RecordGridItem)descriptor )
                                    .getContentText() );
                        }
                        else
                            descriptor.getRecordField().content
                                    .setValue( descriptor.getName() );
                        // Every saved entry is tied to the group through firstKey.
                        descriptor.getRecordField().firstKey = this.group.key;
                        record.getEntries().addItem(
                                descriptor.getRecordField() );
                    }
                }

                // Salva nel recordStore
                if ( oldKey != null )
                {
                    // An edit replaces the stored record under its old key; a record with no old
                    // key is added as new.
                    record.key = oldKey;
                    recordStore.updateRecord( oldKey, record );
                }
                else
                {
                    recordStore.addRecord( record );
                }

                // The store is closed before the parent is refreshed, since refresh opens its own
                // manager.
                recordStore.close();
                Logger.debug( "Close RecordManager" );

                ( (RecordListScreen)this.parent ).refresh();

                // refresh e visualizza il parent
                Display.getDisplay( midlet ).setCurrent( this.parent );
                return;
            }
            catch ( Exception ex )
            {
                // Any failure is logged and the store is closed, with errors from close ignored.
                Logger.error( "FormItemEdit.commandAction", ex );
                try
                {
                    recordStore.close();
                }
                catch ( Exception closeEx )
                {
                }
                // The form stays on screen with the data, and the user is told it was not saved.
                Alert alert = new Alert( Messages.getMessage( "Error" ), ex.toString(),
                        SafeStoreUtils.loadImage( "/res/error.png" ), AlertType.ERROR );
                // The alert waits for the user, and Display then returns to this form with the
                // entered data still in place.
                alert.setTimeout( Alert.FOREVER );
                Display.getDisplay( midlet ).setCurrent( alert, this );
                return;
            }
        }
        else
        if ( command == addFieldCommand )
        {
            // Seleziona SafeFields da aggiungere
            Display.getDisplay( midlet ).setCurrent( new FieldListScreen( midlet, this ) );
        }
        else
        if ( command == deleteFieldCommand )
        {
            // Only shows this form again; the field itself is removed by the Item overload.
            Display.getDisplay( midlet ).setCurrent( this );
        }
    }

    /**
     * Cancella la FormItem item associatogli (nel Vector items e nel form)
     * 
     * @param c
     *            comando
     * @param item
     *            item da cancellare
     */
    public void commandAction( Command c, Item item )
    {
        // The item is removed from items first, so it is no longer saved, and then from the form.
        Logger.debug( new StringBuffer().append( "Cancello item=" ).append(
                item.getLabel() ).toString() );

        // Cancello il riferimento da items
        int i;
        // Items are matched by hashCode, and only the first match in each list is removed.
        for ( i = 0; i < items.size(); i++ )
            if ( ( (Item)items.elementAt( i ) ).hashCode() == item
                    .hashCode() )
            {
                items.removeElementAt( i );
                break;
            }

        // Cancello l'oggetto dal form
        for ( i = 0; i < size(); i++ )
            if ( ( get( i ) ).hashCode() == item.hashCode() )
            {
                // Returns as soon as the form entry is deleted; if no form entry matches, as with
                // a hidden LastUpdate item, the loop simply ends.
                delete( i );
                Logger.debug( "Cancellazione eseguita" );
                return;
            }
    }

    // Rilancia qualsiasi Throwable senza dichiararlo
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown ) throws T
    {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown
        // without being declared; the RuntimeException return type lets callers write throw
        // sneakyThrow(e).
        throw (T)thrown;
    }
}
