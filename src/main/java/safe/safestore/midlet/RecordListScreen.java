/*
 * Lists records by name, either those of one group (mode 1) or those matching a search filter
 * (mode 2), and runs the view, add, edit, rename and delete commands on the selected one. refresh
 * reloads the list and fills recordKeys in step, so list index i and recordKeys index i name the
 * same record, and each command reads the selected key through that pairing. A SafeRecordManager
 * is opened for each operation and closed after it. With strong passwords on in the profile, each
 * entry gets an icon showing the strength of its first password-like field.
 */
package safe.safestore.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

import safe.safestore.BaseRecordFilter;
import safe.safestore.RecordGroupManager;
import safe.safestore.RecordId;
import safe.safestore.SafeBaseRecord;
import safe.safestore.SafeRecord;
import safe.safestore.SafeRecordField;
import safe.safestore.SafeRecordFieldList;
import safe.safestore.SafeRecordGroup;
import safe.safestore.SafeRecordManager;
import safe.safestore.SafeStoreInitializer;
import unnamed.Logger;
import unnamed.Profiler;
import unnamed.SafeStoreUtils;

/**
 * <p>
 * Classe List che mostra la lista di records superiori. Pu vedere la lista di
 * categorie che la lista di item. Dalle categorie si pu vedere la lista di item
 * in un determinato categoria. Dagli item si pu vedere l'item scelto.
 * </p>
 * 
 */
public final class RecordListScreen extends List implements CommandListener
{
    /**
     * Reassigned by each operation that opens the store.
     */
    private SafeRecordManager recordStore = null;

    /**
     * Null in filter mode; refresh uses it to choose between the group's records and the filter.
     */
    private SafeRecordGroup group = null;

    private Displayable parent = null;

    /**
     * Keys of the listed records, kept in the same order as the list entries.
     */
    private Vector recordKeys = new Vector();

    private SafeStoreMidlet midlet;

    private Command okCommand, addCommand, deleteCommand, deleteAllCommand,
            backCommand, editCommand;

    /**
     * Position of the password-like field in the last record checked by refresh, or -1 when none
     * was found.
     */
    private int passwordFieldIndex = -1;

    private Command renameCommand;

    /**
     * Set only in filter mode.
     */
    private BaseRecordFilter filter = null;

    /**
     * Only mode 1 gets the Add and DelAll commands.
     */
    private int mode; // record di un gruppo (1) o record corrispondenti al filtro (2)

    private Command lockCommand;

    /**
     * Costruttore che mostra l'elenco dei record di un gruppo.
     * 
     * @param group
     *            record group di cui mostrare i record
     * @param parent
     *            componente chiamante
     * @param midlet
     *            midlet principale
     */
    public RecordListScreen( SafeRecordGroup group, Displayable parent,
            SafeStoreMidlet midlet )
    {
        // The title is the group's label, and an implicit list fires the select command when an
        // entry is chosen.
        super( group.getLabel(), Choice.IMPLICIT );
        this.midlet = midlet;
        this.group = group;
        this.parent = parent;
        this.mode = 1;
        // Failures are logged and passed on to the caller.
        try
        {
            buildCommands();
        }
        catch ( Exception e )
        {
            Logger.error( "ListItems.Exception", e );
            throw e;
        }
    }

    /**
     * Costruttore che mostra l'elenco dei record secondo un filtro di ricerca
     * 
     * @param filter
     *            filtro di ricerca
     * @param parent
     *            componente chiamante
     * @param midlet
     *            midlet principale
     */
    public RecordListScreen( BaseRecordFilter filter, Displayable parent,
            SafeStoreMidlet midlet )
    {
        super( new StringBuffer().append( "Filter " ).append( filter.getText() )
                .toString(), Choice.IMPLICIT );
        this.midlet = midlet;
        this.filter = filter;
        this.parent = parent;
        this.mode = 2;
        try
        {
            buildCommands();
        }
        catch ( Exception e )
        {
            Logger.error( "ListItems.Exception", e );
            throw e;
        }
    }

    /**
     * Fills the list first, because which commands are added depends on whether it has entries and
     * on the mode.
     */
    private void buildCommands()
    {
        refresh();
        this.setCommandListener( this );
        backCommand = new Command( Messages.getMessage( "Back" ),
                Command.EXIT, 1 );
        this.addCommand( backCommand );
        okCommand = new Command( Messages.getMessage( "Ok" ), Command.SCREEN, 1 );
        // Ok is added ahead of Add when there are entries and after it when the list is empty;
        // either way it is added exactly once.
        if ( this.size() > 0 )
        {
            this.addCommand( okCommand );
        }
        if ( mode == 1 ) // se non faccio un filtro posso inserire un record
        {
            addCommand = new Command( Messages.getMessage( "Add" ),
                    Command.SCREEN, 1 );
            this.addCommand( addCommand );
        }
        if ( this.size() == 0 )
        {
            this.addCommand( okCommand );
        }
        editCommand = new Command( Messages.getMessage( "Edit" ), Command.SCREEN,
                1 );
        this.addCommand( editCommand );
        deleteCommand = new Command( Messages.getMessage( "Del" ), Command.SCREEN,
                1 );
        this.addCommand( deleteCommand );
        renameCommand = new Command( Messages.getMessage( "Rename" ),
                Command.SCREEN, 1 );
        this.addCommand( renameCommand );
        if ( mode == 1 )
        {
            deleteAllCommand = new Command( Messages.getMessage( "DelAll" ),
                    Command.SCREEN, 2 );
            this.addCommand( deleteAllCommand );
        }
        lockCommand = new Command( Messages.getMessage( "ScreenLock" ),
                Command.SCREEN, 3 );
        this.addCommand( lockCommand );
        // Choosing an entry acts as Ok.
        this.setSelectCommand( okCommand );
    }

    /**
     * Ridisegna la lista degli item
     */
    public void refresh()
    {
        SafeBaseRecord[] recordsList;
        Image image = null;

        // Timed through Profiler under the same label that is passed to stop.
        Profiler.start( "Visualizzazione Lista Categorie" );

        try {
        // The list and recordKeys are cleared together so that they stay aligned.
        this.deleteAll();
        this.recordKeys.removeAllElements();
        recordStore = new SafeRecordManager();
        // A group lists its own records; in filter mode the filter picks them.
        if ( group != null )
        {
            recordsList = recordStore.getRecordsByKey( group.key );
        }
        else
        {
            recordsList = recordStore.filterRecords( filter, null );
        }
        // A null result leaves the list empty.
        for ( int i = 0; recordsList != null && i < recordsList.length; i++ )
        {
            recordKeys.addElement( ( (SafeRecord)recordsList[ i ] ).key );

            // The icon is worked out only with strongPassword on; otherwise image stays null and
            // the entries have no icon.
            if ( midlet.profile.strongPassword )
            {
                Object passwordFieldValue = null;

                // Trova la posizione di Password
                try
                {
                    SafeRecord itemRecord;
                    SafeRecordField field;
                    int j;

                    // Each record is read again by its key to reach its fields.
                    itemRecord = (SafeRecord)recordStore.getRecord( (RecordId)recordKeys
                            .elementAt( i ) );
                    SafeRecordFieldList fields = itemRecord.getEntries();
                    this.passwordFieldIndex = -1;
                    for ( j = 0; j < fields.size(); j++ )
                    {
                        field = (SafeRecordField)fields.getItem( j );
                        // The first field whose name contains password or pwd, in any case, is
                        // used; UserPwd, for example, matches.
                        if ( field.name.toLowerCase().indexOf( "password" ) >= 0
                                || field.name.toLowerCase().indexOf( "pwd" ) >= 0 )
                        {
                            this.passwordFieldIndex = j;
                            passwordFieldValue = field.content.getValue();
                            break;
                        }
                    }
                    // A missing field, or one with no value, gives PasswordQuality0.png; otherwise
                    // the file name carries the value from passwordStrength, so a result of 3
                    // loads /res/PasswordQuality3.png.
                    if ( this.passwordFieldIndex < 0 || passwordFieldValue == null )
                        image = SafeStoreUtils.loadImage( "/res/PasswordQuality0.png" );
                    else
                        image = SafeStoreUtils.loadImage( new StringBuffer().append( "/res/PasswordQuality" )
                                .append(
                                        String.valueOf( SafeStoreUtils.passwordStrength( passwordFieldValue
                                                .toString() ) ) ).append( ".png" ).toString() );
                }
                catch ( InvalidRecordIDException invalidRecordIdEx )
                {
                    Logger
                            .debug( "ListaItems.refresh.InvalidRecordIDException" );
                    // no icon rather than the previous record's
                    image = null;
                }
            }

            // The entry is appended even when its icon could not be worked out.
            this.append( ( (SafeRecord)recordsList[ i ] ).name, image );
        }
        recordStore.close();
        // The first entry is selected whenever the list is not empty.
        if ( this.size() >= 1 )
        {
            this.setSelectedIndex( 0, true );
        }
        } catch ( Exception e ) {
            // Errors are only logged, and the list keeps whatever was appended before the failure.
            Logger.error( "ListItems.refresh.Exception", e );
        }

        // Profiler is stopped on both the normal and the error path.
        Profiler.stop( "Visualizzazione Lista Categorie" );
    }

    /**
     * Esegue un determinato comando
     * 
     * @param c
     *            Comando da eseguire
     * @param s
     *            istanza di Displayable
     */
    public void commandAction( Command c, Displayable s )
    {
        SafeRecord record;
        SafeBaseRecord[] recordsList;

        try
        {
            // When checkTimeout returns true, the command is dropped entirely.
            if ( midlet.checkTimeout( this ) )
                return;

            if ( c.getCommandType() == Command.EXIT )
            {
                Display.getDisplay( midlet ).setCurrent( this.parent );
            }
            if ( c == lockCommand )
                midlet.showScreen( this );

            // Add opens the name entry screen for a new record in this group with 0 and no record,
            // while Rename passes 1 and the selected record.
            if ( c == addCommand )
            {
                Display.getDisplay( midlet ).setCurrent(
                        new RecordNameDisplayable( this.group, this, midlet,
                                0, null ) );
            }
            // The selected index picks the key from recordKeys, which relies on refresh having
            // filled both in the same order.
            if ( ( c == okCommand ) && this.getSelectedIndex() != -1 )
            {
                recordStore = new SafeRecordManager();
                record = (SafeRecord)recordStore
                        .getRecord( (RecordId)recordKeys.elementAt( this
                                .getSelectedIndex() ) );
                recordStore.close();

                // waitForCacheThread runs before the view is shown.
                SafeStoreInitializer.waitForCacheThread( midlet, null );

                Display.getDisplay( midlet ).setCurrent(
                        new FormItemView( record, this, midlet ) );
            }
            if ( ( c == editCommand ) && this.getSelectedIndex() != -1 )
            {
                recordStore = new SafeRecordManager();
                record = (SafeRecord)recordStore
                        .getRecord( (RecordId)recordKeys.elementAt( this
                                .getSelectedIndex() ) );
                recordStore.close();
                // Passing null as the group makes the form load it from the record's recordKey.
                RecordEditForm formItemEditScreen = new RecordEditForm(
                        record.name, null, record, this, midlet );

                SafeStoreInitializer.waitForCacheThread( midlet, null );

                Display.getDisplay( midlet ).setCurrent( formItemEditScreen );
            }
            if ( ( c == renameCommand ) && this.getSelectedIndex() != -1 )
            {
                recordStore = new SafeRecordManager();
                record = (SafeRecord)recordStore
                        .getRecord( (RecordId)recordKeys.elementAt( this
                                .getSelectedIndex() ) );
                recordStore.close();
                // In filter mode group is null, so the group is loaded through the record's
                // recordKey. this.group stays null, so refresh keeps using the filter.
                SafeRecordGroup recordGroup = this.group;
                // this.group is null in mode 2, so the group is read from the store through the
                // record's recordKey.
                if ( this.mode == 2 )
                {
                    // Recupera il gruppo del record
                    RecordGroupManager recordGroupStore = new RecordGroupManager();
                    recordGroup = (SafeRecordGroup)recordGroupStore
                            .getRecord( record.recordKey );
                    recordGroupStore.close();
                }

                Display.getDisplay( midlet ).setCurrent(
                        new RecordNameDisplayable( recordGroup, this, midlet,
                                1, record ) );
            }

            // DelAll is added only in mode 1, so group is set whenever this branch runs.
            if ( c == deleteAllCommand )
            {
                // When profile.isModified() is false, only a confirmation alert with the
                // DelWithoutBackup message is shown, nothing is deleted, and the alert returns to
                // this list.
                if ( !midlet.profile.isModified() )
                {
                    Alert alertDialog = new Alert( null, Messages
                            .getMessage( "DelWithoutBackup" ), null,
                            AlertType.CONFIRMATION );
                    alertDialog.setTimeout( Alert.FOREVER );
                    Display.getDisplay( midlet ).setCurrent( alertDialog, this );
                }
                else
                {
                    recordStore = new SafeRecordManager();
                    recordsList = recordStore.getRecordsByKey( group.key );
                    // Every record of the group is deleted, and then the list is rebuilt.
                    for ( int i = 0; i < recordsList.length; i++ )
                    {
                        recordStore.deleteRecord( recordsList[ i ].key );
                    }
                    recordStore.close();
                    this.refresh();
                }
            }
            if ( c == deleteCommand && this.getSelectedIndex() != -1 )
            {
                // Same guard as DelAll: without isModified() the alert is shown and the record is
                // kept.
                if ( !midlet.profile.isModified() )
                {
                    Alert alertDialog = new Alert( null, Messages
                            .getMessage( "DelWithoutBackup" ), null,
                            AlertType.CONFIRMATION );
                    alertDialog.setTimeout( Alert.FOREVER );
                    Display.getDisplay( midlet ).setCurrent( alertDialog, this );
                }
                else
                {
                    recordStore = new SafeRecordManager();
                    // The record is read once by its key before it is deleted.
                    recordStore.getRecord( (RecordId)recordKeys
                            .elementAt( this.getSelectedIndex() ) );
                    try
                    {
                        recordStore.deleteRecord( (RecordId)recordKeys.elementAt( this
                                .getSelectedIndex() ) );
                        // The key is removed from recordKeys, and refresh then rebuilds both lists
                        // from the store.
                        recordKeys.removeElementAt( this.getSelectedIndex() );
                        recordStore.close();
                        this.refresh();
                    }
                    catch ( Exception e )
                    {
                        // A failed delete is logged and the command ends without a refresh.
                        Logger.error( "ListItems.commandAction.Exception-deleting record", e );
                        return;
                    }
                }
            }
        }
        catch ( RecordStoreException e )
        {
            // Store errors from any branch are only logged, and the list stays as it was.
            Logger.error( "ListItems.commandAction.RecordStoreException", e );
            return;
        }
        catch ( Exception e )
        {
            Logger.error( "ListItems.commandAction.Exception", e );
        }
    }
}
