/*
 * Exercises the store's working screens end to end through Phone: the screen lock and inactivity
 * timeout, the category and record lists, the record edit and view forms with their field kinds,
 * import, backup, search and the about screen. Small helpers add a record, choose a list entry by
 * prefix, unlock, and read shown or grid text. Each test chains press, type and await, so an
 * action starts only after the expected display appears. Tests that read or write files use a
 * temporary home, whose emulated filesystem holds those files.
 */
package safe.safestore.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static safe.safestore.Phone.msg;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import safe.safestore.Phone;

/** Lock, categories, records, fields, search and about, through the MIDlet's screens. */
public class StoreJobsTest {

    /** Add, name, then the values for the labelled fields of the edit form, Save: back on the list. */
    private static void addRecord(Phone p, String name, String... labelValue) {
        // The current screen is captured first, so the final await requires a return to that very
        // list object rather than to any List.
        Displayable list = p.screen();
        p.press(msg("Add")).await(d -> d instanceof TextBox);
        // The name TextBox has no label, hence the empty field key; Save leads on to the record's
        // edit form.
        p.type("", name).press(msg("Save")).await(d -> d instanceof Form);
        // The values are read in pairs, label then value, so an odd count would index past the
        // end.
        for (int i = 0; i < labelValue.length; i += 2) {
            p.type(labelValue[i], labelValue[i + 1]);
        }
        p.press(msg("Save")).await(d -> d == list);
    }

    private static void chooseStarting(Phone p, String start) {
        // Any entry that begins with the given text is selected, and then the full string of the
        // selected entry is chosen, so callers pass only a prefix such as a field name followed by
        // " (".
        p.select(start);
        List l = (List) p.screen();
        p.choose(l.getString(l.getSelectedIndex()));
    }

    /** The password screen is shown; the right password leads back to the given screen. */
    private static void unlock(Phone p, Displayable back) {
        // Awaiting identity with back checks that unlocking returns to the exact screen that was
        // showing, not merely one of the same kind.
        p.unlock(Phone.PASSWORD).await(d -> d == back);
    }

    private static String shown(Phone p, String label) {
        // Works only for fields shown as a StringItem, since any other item kind fails the cast;
        // trim drops the padding around the shown text.
        return ((StringItem) p.field(label)).getText().trim();
    }

    @Test
    public void lockShowsThePasswordScreenThenReturns() throws Exception {
        try (Phone p = Phone.setUp()) {
            Displayable menu = p.menu();
            // The lock is tried at each level in turn (menu, category list, record list, record
            // view), and each one must come back to itself.
            p.press(msg("ScreenLock"));
            unlock(p, menu);
            List categories = p.open(null);
            p.press(msg("ScreenLock"));
            unlock(p, categories);
            p.choose(msg("Label_21"));
            List records = (List) p.await(d -> d instanceof List && d.getTitle().equals(msg("Label_21")));
            p.press(msg("ScreenLock"));
            unlock(p, records);
            addRecord(p, "Mail box", msg("Label_17"), "alice");
            p.choose("Mail box");
            Displayable view = p.await(d -> d instanceof Form && p.field(msg("Label_17")) != null);
            // The profile timeout is reached through public fields by reflection; setting it to 0
            // makes the view's inactivity timer fire, which is why the unlock below is awaited
            // without any command pressed.
            Object profile = p.midlet.getClass().getField("profile").get(p.midlet);
            profile.getClass().getField("timeout").setInt(profile, 0);
            unlock(p, view); // the view's inactivity timer asked
            Phone.sleep(10); // with 0 minutes any later millisecond is past the timeout
            p.press(msg("Back"));
            unlock(p, view); // checkTimeout: the next command asks first
            // Restoring 5 minutes stops further lock prompts during the walk back to the menu.
            profile.getClass().getField("timeout").setInt(profile, 5);
            p.press(msg("Back")).await(d -> d == records);
            p.press(msg("Back")).await(d -> d == categories);
            p.press(msg("Back")).await(d -> d == menu);
            p.choose(msg("Parameters"));
            p.await(d -> p.field(msg("PasswordTimer")) != null);
            // With a zero password timer saved in Parameters, opening Store from the menu asks for
            // the password, and unlocking leads back to the menu.
            p.type(msg("PasswordTimer"), "0").press(msg("Save"));
            p.menu();
            p.choose(msg("Store"));
            unlock(p, menu);
        }
    }

    @Test
    public void categoriesListAddAndDelete() {
        try (Phone p = Phone.setUp()) {
            List store = p.open(null);
            assertEquals(5, store.size());
            for (int i = 0; i < store.size(); i++) {
                // Every default category carries an icon.
                assertNotNull(store.getImage(i));
            }
            p.choose(msg("Label_21")).await(d -> d instanceof List && d.getTitle().equals(msg("Label_21")));
            // This record makes the category non-empty, so the deletion attempted later is
            // refused.
            addRecord(p, "Mail box");
            p.press(msg("Back")).await(d -> d == store);
            p.press(msg("Add")).await(d -> d instanceof TextBox);
            // A blank name is accepted by Ok, yet nothing is added and the count stays 5.
            p.type("", " ").press(msg("Ok")).await(d -> d == store);
            assertEquals(5, store.size());
            for (String name : new String[] {"Games", "Books"}) {
                p.press(msg("Add")).await(d -> d instanceof TextBox);
                p.type("", name).press(msg("Ok")).await(d -> d == store);
            }
            p.press(msg("Add")).await(d -> d instanceof TextBox);
            // A name already in the list raises CategoryExist, and Back leaves the TextBox; the
            // count of 7 is the 5 defaults plus Games and Books.
            p.type("", "Games").press(msg("Ok")).await(msg("CategoryExist"));
            p.dismiss().press(msg("Back")).await(d -> d == store);
            assertEquals(7, store.size());
            p.select(msg("Label_21"));
            p.press(msg("Del")).await(msg("ConfirmDeleteAlert"));
            // The category that holds "Mail box" is refused with CategoryNotEmpty even after
            // confirmation, while the empty "Games" is removed, leaving 6.
            p.press(msg("Ok")).await(msg("CategoryNotEmpty"));
            p.dismiss();
            p.select("Games");
            p.press(msg("Del")).await(msg("ConfirmDeleteAlert"));
            p.press(msg("Ok")).await(d -> d == store);
            assertEquals(6, store.size());
            assertFalse(Phone.text(store).contains("Games"));
        }
    }

    @Test
    public void recordsAddViewEditRenameAndDeleteAfterBackup() throws Exception {
        // A temporary home of its own, because the backup below writes a file there.
        try (Phone p = Phone.setUp(Files.createTempDirectory("phone").toFile())) {
            List list = p.open(msg("Label_21"));
            p.press(msg("Add")).await(d -> d instanceof TextBox);
            p.type("", "Mail box").press(msg("Save")).await(d -> d instanceof Form);
            assertEquals("http://", ((TextField) p.field(msg("Label_14"))).getString());
            assertNotNull(p.field(msg("Label_25")));
            p.type(msg("Label_17"), "alice").type(msg("Label_16"), "S3cret!pass").press(msg("Save"));
            p.await(d -> d == list);
            assertNotNull(list.getImage(0));
            p.choose("Mail box").await(d -> d instanceof Form);
            assertEquals("alice", shown(p, msg("Label_17")));
            // This value is shown by a PasswordGaugeItem rather than a StringItem, so shown()
            // cannot read it.
            assertEquals("PasswordGaugeItem", p.field(msg("Label_16")).getClass().getSimpleName());
            assertTrue(shown(p, msg("Label_35")).length() > 0);
            Displayable view = p.screen();
            // The edit form is also a Form, so d != view keeps the await from matching the view
            // that is still on screen.
            p.press(msg("Edit")).await(d -> d instanceof Form && d != view);
            p.type(msg("Label_17"), "bob").press(msg("Save")).await(d -> d == list);
            // The edit updated the existing record rather than adding one.
            assertEquals(1, list.size());
            // Choosing the record again builds a new view form, so the old view object cannot be
            // reused.
            p.choose("Mail box").await(d -> d instanceof Form && d != view);
            assertEquals("bob", shown(p, msg("Label_17")));
            p.press(msg("Back")).await(d -> d == list);
            addRecord(p, "Bank", msg("Label_17"), "carl");
            p.press(msg("Rename")).await(d -> d instanceof TextBox);
            // Renaming to a name already in the list raises ItemExist; the TextBox stays, so after
            // dismissing the alert a second name can be typed.
            p.type("", "Mail box").press(msg("Save")).await(msg("ItemExist"));
            p.dismiss().type("", "Bank 2").press(msg("Save")).await(d -> d == list);
            // The text after the title line lists the names in this order, "Bank 2" before "Mail
            // box".
            assertEquals("Bank 2\nMail box\n", Phone.text(list).substring(list.getTitle().length() + 1));
            // Before any backup, both Del and DelAll are blocked with DelWithoutBackup.
            p.press(msg("Del")).await(msg("DelWithoutBackup"));
            p.dismiss().press(msg("DelAll")).await(msg("DelWithoutBackup"));
            p.dismiss().press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            p.menu();
            // The confirmed backup writes into the temporary home; after it, the same list allows
            // deletion.
            p.choose(msg("Backup")).await(msg("ExportConfirm"));
            p.press(msg("Ok")).await(msg("OperazioneEseguita"));
            p.press(msg("Back"));
            p.menu();
            List again = p.open(msg("Label_21"));
            // Del leaves one record, "Mail box", and DelAll then empties the list.
            p.press(msg("Del")).await(d -> again.size() == 1 && Phone.text(d).contains("Mail box"));
            p.press(msg("DelAll")).await(d -> again.size() == 0);
        }
    }

    @Test
    public void fieldsOfEveryKindAreAddedSavedAndShown() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = Phone.setUp(home)) {
            // The import file is placed in the root of the emulated c drive, where Import lists
            // it; it holds two records with assistant items, Codes and Grid, each given its own
            // assistantStructure.
            Files.writeString(new File(home, ".microemulator/filesystem/c/fields.xml").toPath(),
                    "<SafeStore version=\"1.0.0\"><Category id=\"1\" value=\"Password\"><Record id=\"1\" value=\"Imported\">"
                    + "<Item id=\"Codes\" type=\"safe.safestore.SafeString\" maxLength=\"20\" assistant=\"2\""
                    + " assistantStructure=\"3#4\" value=\"aaaabbbbcccc\"/>"
                    + "<Item id=\"Grid\" type=\"safe.safestore.SafeString\" maxLength=\"30\" assistant=\"3\""
                    + " assistantStructure=\"0#2#1#3#1\" value=\"abcdef\"/></Record><Record id=\"2\" value=\"Short\">"
                    + "<Item id=\"Codes\" type=\"safe.safestore.SafeString\" maxLength=\"20\" assistant=\"2\""
                    + " assistantStructure=\"3#4\" value=\"ab\"/></Record></Category></SafeStore>");
            p.choose(msg("Import")).await(d -> Phone.text(d).contains("fields.xml"));
            p.choose("fields.xml").await(msg("ImportConfirm"));
            p.press(msg("Ok")).await(msg("OperazioneEseguita"));
            p.press(msg("Back"));
            p.menu();
            List list = p.open(msg("Label_21"));
            p.choose("Imported").await(d -> d instanceof Form);
            // Codes is shown as a ChoiceGroup of numbered rows: " 2-bbbb" is the second
            // four-character piece of "aaaabbbbcccc".
            assertEquals("ChoiceGroup", p.field("Codes").getClass().getSimpleName());
            assertTrue(p.text().contains(" 2-bbbb\n"));
            assertEquals("abcdef", grid(p, "Grid"));
            Displayable imported = p.screen();
            p.press(msg("Edit")).await(d -> d instanceof Form && d != imported);
            Displayable edited = p.screen();
            p.pressItem("Grid", msg("Edit")).await(d -> d instanceof TextBox);
            // The cell is cleared with empty text, and the TextBox's own "OK" command returns to
            // the same edit form.
            p.type("", "").press("OK").await(d -> d == edited);
            p.press(msg("Save")).await(d -> d == list);
            p.choose("Imported").await(d -> d instanceof Form && d != imported);
            assertEquals(" bcdef", grid(p, "Grid")); // a cleared cell keeps its place
            p.press(msg("Back")).await(d -> d == list);
            p.choose("Short").await(d -> d instanceof Form);
            assertTrue(p.text().contains(" 1-ab\n")); // a value shorter than one row
            p.press(msg("Back")).await(d -> d == list);

            p.press(msg("Add")).await(d -> d instanceof TextBox);
            p.type("", "Fielded").press(msg("Save"));
            Displayable edit = p.await(d -> d instanceof Form);
            p.press(msg("AddField"));
            p.await(d -> d instanceof List);
            // Field kinds in the AddField list read as a name followed by " (", so a prefix picks
            // one.
            chooseStarting(p, msg("Label_1") + " (");
            p.await(d -> d == edit);
            // Read back below as "12342468", where the typed "2468" follows a leading "1234".
            p.type(msg("Label_1"), "2468");
            String[][] grids = {{"Codes", "wxyz"}, {"Grid", "w"}}; // rows and table, cells of 4 and 1
            for (String[] g : grids) {
                p.press(msg("AddField")).await(d -> d instanceof List);
                chooseStarting(p, g[0] + " (");
                p.await(d -> d == edit);
                p.pressItem(g[0], msg("Edit")).await(d -> d instanceof TextBox);
                p.type("", g[1]).press("OK").await(d -> d == edit);
            }
            // DelField on the item removes Label_15 from the form at once, with no alert awaited.
            p.pressItem(msg("Label_15"), msg("DelField"));
            assertTrue(p.field(msg("Label_15")) == null);
            p.press(msg("AddField")).await(d -> d instanceof List);
            // NewField opens a form for a custom field, recognised by its Length text; the new
            // "Locker" field then holds "L-42".
            p.press(msg("NewField")).await(msg("Length"));
            p.type(msg("Name"), "Locker").type(msg("Length"), "6").press(msg("Save"));
            p.await(d -> d == edit);
            p.type("Locker", "L-42").press(msg("Save")).await(d -> d == list);

            p.choose("Fielded").await(d -> d instanceof Form);
            assertEquals("12342468", grid(p, msg("Label_1")));
            assertTrue(p.text().contains(" 1-wxyz\n"));
            // The Grid cell that received "w" reads back as "w" followed by five spaces.
            assertEquals("w     ", grid(p, "Grid"));
            assertEquals("L-42", shown(p, "Locker"));
            assertTrue(p.field(msg("Label_15")) == null);

            Displayable view = p.screen();
            p.press(msg("Edit")).await(d -> d instanceof Form && d != view);
            p.press(msg("AddField")).await(d -> d instanceof List);
            // "Locker", made with NewField, is refused with "Field not deleted" after
            // confirmation, while the Label_18 kind is removed from the list.
            p.select("Locker (");
            p.press(msg("DelField")).await(msg("ConfirmDeleteAlert"));
            p.press(msg("Ok")).await("Field not deleted");
            p.dismiss();
            p.select(msg("Label_18") + " (");
            p.press(msg("DelField")).await(msg("ConfirmDeleteAlert"));
            p.press(msg("Ok")).await(d -> d instanceof List && !Phone.text(d).contains(msg("Label_18") + " ("));
        }
    }

    /** The text a grid item (RecordGridItem) holds. */
    private static String grid(Phone p, String label) throws Exception {
        // The item's text is read by reflection through getContentText, since its class is not
        // referenced here.
        Object item = p.field(label);
        return (String) item.getClass().getMethod("getContentText").invoke(item);
    }

    @Test
    public void searchListsMatchingRecordsAndEmptyTextReturns() {
        try (Phone p = Phone.setUp()) {
            p.open(msg("Label_21"));
            addRecord(p, "Mail box", msg("Label_17"), "alice");
            addRecord(p, "Bank", msg("Label_17"), "bob");
            p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            Displayable menu = p.menu();
            p.choose(msg("Search")).await(d -> d instanceof TextBox);
            // "BOX" finds "Mail box" but not "Bank", so matching ignores case; the result list is
            // titled "Filter BOX".
            p.type("", "BOX").press(msg("Ok"));
            List found = (List) p.await(d -> d instanceof List && d.getTitle().equals("Filter BOX"));
            assertEquals(1, found.size());
            assertEquals("Mail box", found.getString(0));
            p.press(msg("Rename")).await(d -> d instanceof TextBox);
            // Renaming from the results updates the same result list in place, with the new name
            // as its only entry.
            p.type("", "Mail boxes").press(msg("Save")).await(d -> d == found);
            assertEquals("Mail boxes\n", Phone.text(found).substring(found.getTitle().length() + 1));
            p.press(msg("Back")).await(d -> d == menu);
            p.choose(msg("Search")).await(d -> d instanceof TextBox);
            // An empty search text returns straight to the menu, and no result list is shown.
            p.type("", "").press(msg("Ok")).await(d -> d == menu);
        }
    }

    @Test
    public void aboutShowsVersionAndLogAndSavesTheLog() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = Phone.setUp(home)) {
            p.choose(msg("About")).await("SafeStore Gold v.1.0.0");
            // The about text shows GiorniMancanti followed by 15.
            assertTrue(p.text().contains(msg("GiorniMancanti") + " 15"));
            p.press(msg("ViewLog")).await("Logger.init");
            p.press(msg("SaveLog")).await(msg("LogSaved"));
            // SaveLog writes TimeParallelCache.csv in the root of the emulated c drive, and the
            // file is read back from the temporary home to find the "Logger.init" entry.
            File log = new File(home, ".microemulator/filesystem/c/TimeParallelCache.csv");
            assertTrue(Files.readString(log.toPath()).contains("Logger.init"));
        }
    }
}
