/*
 * Tests the settings after a first run: changing the password, refusing weak or mismatched
 * passwords, display and log options, the license code and the lock timer. withThreeRecords sets
 * up a phone and imports three records; each test then starts the phone again on the same home to
 * check what was saved. BackupImportTest.records gives a map of the records that is compared
 * before and after a change. alert presses Save and returns the error text shown.
 */
package safe.safestore.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static safe.safestore.Phone.msg;
import static safe.safestore.midlet.BackupImportTest.backup;
import static safe.safestore.midlet.BackupImportTest.records;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

import org.junit.Test;

import safe.safestore.Phone;

/** The parameters after the first run. */
public class ParametersTest {

    static final String NEW = "new pass 22 "; // saved trimmed

    @Test
    public void changingThePasswordNeedsABackupThenReencryptsEveryRecord() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Map<String, String> before;
        try (Phone p = withThreeRecords(home)) {
            p.settings().type(msg("Password"), NEW).type(msg("PasswordConfirm"), NEW);
            // With no backup yet, Save is refused with this message.
            assertEquals(msg("BackupBeforeChangePassword"), alert(p));
            p.press(msg("Back"));
            p.menu();
            backup(p);
            List l = p.open(msg("Label_21"));
            p.select("Beta");
            p.press(msg("Del")).await(d -> d == l && l.size() == 2); // Gamma now follows a deleted record
            p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            p.menu();
            // Snapshot after Beta is deleted and before the password changes.
            before = records(p);
            // The backup now exists, so the same change is accepted.
            p.settings().type(msg("Password"), NEW).type(msg("PasswordConfirm"), NEW).press(msg("Save"));
            p.menu();
        }
        try (Phone p = Phone.start(home)) {
            p.unlock(Phone.PASSWORD);
            // The old password is refused, and the message counts the failed attempt.
            p.await("1\u00b0 " + msg("WrongPassword"));
            p.unlock(NEW.trim());
            p.menu();
            // Every record still reads the same under the new password.
            assertEquals(before, records(p));
            backup(p);
            List l = p.open(msg("Label_21"));
            p.select("Gamma");
            p.press(msg("Edit")).await(d -> d instanceof Form);
            // Writes Gamma's Label_16 with an '&'; the last assertion expects it unchanged in the
            // records.
            p.type(msg("Label_16"), "pc & 2").press(msg("Save")).await(d -> d == l);
            p.select("Alpha");
            p.press(msg("Del")).await(d -> d == l && l.size() == 1);
            p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            p.menu();
            Map<String, String> after = records(p);
            // One fewer after Alpha's deletion.
            assertEquals(before.size() - 1, after.size());
            assertTrue(after.get("Passwords/Gamma").contains(msg("Label_16") + " pc & 2\n"));
        }
    }

    @Test
    public void settingsRefuseWeakPasswordsAndTheOptionsTakeEffect() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = withThreeRecords(home)) {
            // With the default options the password text colour is 0xffffff and the list shows an
            // image at index 0.
            assertNotNull(viewAlpha(p, 0xffffff).getImage(0));
            // Each step fixes one fault and leaves the next, so each alert names only one: short
            // password, then mismatched confirmation, then short backup password.
            p.settings().type(msg("Password"), "short77").type(msg("PasswordConfirm"), "short77");
            assertEquals(msg("NoNullPassword"), alert(p));
            p.type(msg("Password"), Phone.PASSWORD).type(msg("PasswordConfirm"), Phone.PASSWORD + "x");
            assertEquals(msg("PasswordNotConfirmed"), alert(p));
            p.type(msg("PasswordConfirm"), Phone.PASSWORD).type(msg("PasswordImpExp"), "short77");
            assertEquals(msg("NoNullImpExpPassword"), alert(p));
            // Log level index 4 and the options 0 on, 1 and 2 off; the checks below expect colour
            // 0, no list image and DEBUG entries in the log.
            p.type(msg("PasswordImpExp"), Phone.IMPEXP).pick(msg("LogLevel"), 4, true);
            p.pick(msg("Options"), 0, true).pick(msg("Options"), 1, false).pick(msg("Options"), 2, false);
            p.press(msg("Save"));
            p.menu();
            assertNull(viewAlpha(p, 0).getImage(0));
            p.choose(msg("About")).await(d -> d instanceof Form);
            p.press(msg("ViewLog"));
            assertTrue(p.await(msg("ViewLog")).toString(), p.text().contains(";DEBUG;"));
            p.press(msg("Back"));
            p.menu();
        }
        try (Phone p = Phone.start(home)) {
            p.unlock(Phone.PASSWORD);
            p.await(d -> msg("Category").equals(d.getTitle())); // quick access
            p.press(msg("Back"));
            p.menu();
            // A 31-character code that is refused with WrongLicense.
            p.settings().type(msg("LicenseCode"), "ABCDEF0123456789012345678901234");
            assertEquals(msg("WrongLicense"), alert(p));
            // Puts a license file in home, then fires the license field's first item command the
            // way the form would.
            BackupImportTest.write(home, "SafeStore.lic", "XYZ987 licence");
            Item code = p.field(msg("LicenseCode"));
            // Phone.get reads the fields "commandListener" and "commands" declared on Item.
            ItemCommandListener listener = (ItemCommandListener) Phone.get(Item.class, code, "commandListener");
            Command read = (Command) ((java.util.Vector<?>) Phone.get(Item.class, code, "commands")).get(0);
            assertEquals(msg("GetLicenseFromFile"), read.getLabel());
            p.serially(() -> listener.commandAction(read, code));
            assertEquals("XYZ987 licence", ((javax.microedition.lcdui.TextField) code).getString());
            // Cleared so that Save does not fail on the license code.
            p.type(msg("LicenseCode"), "");
            // With a timer of 0, opening Store asks to unlock at once.
            p.type(msg("PasswordTimer"), "0").press(msg("Save"));
            p.menu();
            p.choose(msg("Store"));
            p.unlock(Phone.PASSWORD); // locked at once, then back to the menu
            p.menu();
        }
    }

    @Test
    public void aLongBackupPasswordIsKeptAndASaveWithNoTimerChangesNothing() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        String longPass = "backup pass phrase with many words, 48 chars !!!"; // 56 bytes once encrypted
        Map<String, String> before;
        try (Phone p = withThreeRecords(home)) {
            p.settings().type(msg("PasswordImpExp"), longPass).press(msg("Save"));
            p.menu();
            backup(p);
            before = records(p);
            // Password and timer are changed, but the alert is dismissed and Back leaves without
            // saving, so the restart below still unlocks with the old password.
            p.settings().type(msg("Password"), NEW).type(msg("PasswordConfirm"), NEW).type(msg("PasswordTimer"), "");
            alert(p);
            p.press(msg("Back"));
            p.menu();
        }
        try (Phone p = Phone.start(home)) {
            p.unlock(Phone.PASSWORD).menu();
            assertEquals(before, records(p));
            p.settings();
            // The long backup password is read back whole.
            assertEquals(longPass, ((javax.microedition.lcdui.TextField) p.field(msg("PasswordImpExp"))).getString());
        }
    }

    /**
     * Three records with passwords pa, pb and pc in category "Password"; all use id "1".
     */
    static final String THREE = "<SafeStore version=\"1.0.0\">\n<Category id=\"1\" value=\"Password\">\n"
            + record("Alpha", "pa") + record("Beta", "pb") + record("Gamma", "pc") + "</Category>\n</SafeStore>";

    static String record(String name, String password) {
        return "<Record id=\"1\" value=\"" + name + "\"><Item id=\"Password\" type=\"safe.safestore.SafeString\""
                + " maxLength=\"20\" assistant=\"0\" assistantStructure=\"\" value=\"" + password + "\"/></Record>\n";
    }

    static Phone withThreeRecords(File home) throws Exception {
        Phone p = Phone.setUp(home);
        BackupImportTest.write(home, "three.xml", THREE);
        BackupImportTest.importFile(p, "three.xml");
        return p;
    }

    /** Presses Save and returns the text of the Error alert, dismissed. */
    static String alert(Phone p) {
        p.press(msg("Save"));
        String text = ((Alert) p.await(d -> d instanceof Alert)).getString();
        // Dismissed so the form is back in front for the next typing.
        p.dismiss();
        return text;
    }

    /** Opens Passwords and Alpha's view, checks its password colour, and goes back to the menu; gives the list. */
    static List viewAlpha(Phone p, int colour) throws Exception {
        List l = p.open(msg("Label_21"));
        p.choose("Alpha");
        // The int colour is boxed and compared with the stored value.
        assertEquals(colour, color((Form) p.await(d -> d instanceof Form)));
        p.press(msg("Back")).await(d -> d == l);
        p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
        p.press(msg("Back"));
        p.menu();
        return l;
    }

    /** The text colour of the record view's password item. */
    static Object color(Form view) throws Exception {
        for (int i = 0; i < view.size(); i++) {
            // Matched by simple class name, since the item's type is not imported; its "color"
            // field is read through Phone.get.
            if (view.get(i).getClass().getSimpleName().equals("PasswordGaugeItem")) {
                return Phone.get(view.get(i).getClass(), view.get(i), "color");
            }
        }
        // null if the form has no such item, which fails the colour assertion in viewAlpha.
        return null;
    }
}
