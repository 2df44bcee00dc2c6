package safe.safestore.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static safe.safestore.Phone.msg;
import static safe.safestore.midlet.BackupImportTest.backup;
import static safe.safestore.midlet.BackupImportTest.menu;
import static safe.safestore.midlet.BackupImportTest.open;
import static safe.safestore.midlet.BackupImportTest.records;
import static safe.safestore.midlet.BackupImportTest.settings;

import java.io.File;
import java.lang.reflect.Field;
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

/** J8 the parameters after the first run. */
public class ParametersTest {

    static final String NEW = "new pass 22 "; // saved trimmed

    @Test
    public void changingThePasswordNeedsABackupThenReencryptsEveryRecord() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Map<String, String> before;
        try (Phone p = withThreeRecords(home)) {
            settings(p).type(msg("Password"), NEW).type(msg("PasswordConfirm"), NEW);
            assertEquals(msg("BackupBeforeChangePassword"), alert(p));
            p.press(msg("Back"));
            menu(p);
            backup(p);
            List l = open(p, msg("Label_21"));
            select(p, l, "Beta");
            p.press(msg("Del")).await(d -> d == l && l.size() == 2); // Gamma now follows a deleted record
            p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            menu(p);
            before = records(p);
            settings(p).type(msg("Password"), NEW).type(msg("PasswordConfirm"), NEW).press(msg("Save"));
            menu(p);
        }
        try (Phone p = Phone.start(home)) {
            unlock(p, Phone.PASSWORD);
            p.await("1\u00b0 " + msg("WrongPassword"));
            unlock(p, NEW.trim());
            menu(p);
            assertEquals(before, records(p));
            backup(p);
            List l = open(p, msg("Label_21"));
            select(p, l, "Gamma");
            p.press(msg("Edit")).await(d -> d instanceof Form);
            p.type(msg("Label_16"), "pc & 2").press(msg("Save")).await(d -> d == l);
            select(p, l, "Alpha");
            p.press(msg("Del")).await(d -> d == l && l.size() == 1);
            p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            menu(p);
            Map<String, String> after = records(p);
            assertEquals(before.size() - 1, after.size());
            assertTrue(after.get("Passwords/Gamma").contains(msg("Label_16") + " pc & 2\n"));
        }
    }

    @Test
    public void settingsRefuseWeakPasswordsAndTheOptionsTakeEffect() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = withThreeRecords(home)) {
            List l = open(p, msg("Label_21"));
            assertNotNull(l.getImage(0));
            p.choose("Alpha");
            assertEquals(0xffffff, color((Form) p.await(d -> d instanceof Form)));
            p.press(msg("Back")).await(d -> d == l);
            p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            menu(p);
            settings(p).type(msg("Password"), "short77").type(msg("PasswordConfirm"), "short77");
            assertEquals(msg("NoNullPassword"), alert(p));
            p.type(msg("Password"), Phone.PASSWORD).type(msg("PasswordConfirm"), Phone.PASSWORD + "x");
            assertEquals(msg("PasswordNotConfirmed"), alert(p));
            p.type(msg("PasswordConfirm"), Phone.PASSWORD).type(msg("PasswordImpExp"), "short77");
            assertEquals(msg("NoNullImpExpPassword"), alert(p));
            p.type(msg("PasswordImpExp"), Phone.IMPEXP).pick(msg("LogLevel"), 4, true);
            p.pick(msg("Options"), 0, true).pick(msg("Options"), 1, false).pick(msg("Options"), 2, false);
            p.press(msg("Save"));
            menu(p);
            List l2 = open(p, msg("Label_21"));
            assertNull(l2.getImage(0));
            p.choose("Alpha");
            assertEquals(0, color((Form) p.await(d -> d instanceof Form)));
            p.press(msg("Back")).await(d -> d == l2);
            p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            menu(p);
            p.choose(msg("About")).await(d -> d instanceof Form);
            p.press(msg("ViewLog"));
            assertTrue(p.await(msg("ViewLog")).toString(), p.text().contains(";DEBUG;"));
            p.press(msg("Back"));
            menu(p);
        }
        try (Phone p = Phone.start(home)) {
            unlock(p, Phone.PASSWORD);
            p.await(d -> msg("Category").equals(d.getTitle())); // quick access
            p.press(msg("Back"));
            menu(p);
            settings(p).type(msg("LicenseCode"), "ABCDEF0123456789012345678901234");
            assertEquals(msg("WrongLicense"), alert(p));
            BackupImportTest.write(home, "SafeStore.lic", "XYZ987 licence");
            Item code = p.field(msg("LicenseCode"));
            ItemCommandListener listener = (ItemCommandListener) get(Item.class, code, "commandListener");
            Command read = (Command) ((java.util.Vector<?>) get(Item.class, code, "commands")).get(0);
            assertEquals(msg("GetLicenseFromFile"), read.getLabel());
            p.serially(() -> listener.commandAction(read, code));
            assertEquals("XYZ987 licence", ((javax.microedition.lcdui.TextField) code).getString());
            p.type(msg("LicenseCode"), "");
            p.type(msg("PasswordTimer"), "0").press(msg("Save"));
            menu(p);
            p.choose(msg("Store"));
            unlock(p, Phone.PASSWORD); // locked at once, then back to the menu
            menu(p);
        }
    }

    static final String THREE = "<SafeStore version=\"1.0.0\">\n<Category id=\"1\" value=\"Password\">\n"
            + record("Alpha", "pa") + record("Beta", "pb") + record("Gamma", "pc") + "</Category>\n</SafeStore>";

    static String record(String name, String password) {
        return "<Record id=\"1\" value=\"" + name + "\"><Item id=\"Password\" type=\"safe.safestore.SafeString\""
                + " maxLength=\"20\" assistant=\"0\" assistantStructure=\"\" value=\"" + password + "\"/></Record>\n";
    }

    static Phone withThreeRecords(File home) throws Exception {
        Phone p = BackupImportTest.setUp(home);
        BackupImportTest.write(home, "three.xml", THREE);
        BackupImportTest.importFile(p, "three.xml");
        return p;
    }

    /** Presses Save and returns the text of the Error alert, dismissed. */
    static String alert(Phone p) {
        p.press(msg("Save"));
        String text = ((Alert) p.await(d -> d instanceof Alert)).getString();
        p.dismiss();
        return text;
    }

    static void unlock(Phone p, String password) {
        p.await(d -> d instanceof Form && p.field(msg("AccessPassword")) != null && Phone.command(d, msg("Ok")) != null);
        p.type(msg("AccessPassword"), password).press(msg("Ok"));
    }

    static void select(Phone p, List l, String entry) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(entry)) {
                int at = i;
                p.serially(() -> l.setSelectedIndex(at, true));
            }
        }
    }

    /** The text colour of the record view's password item. */
    static Object color(Form view) throws Exception {
        for (int i = 0; i < view.size(); i++) {
            if (view.get(i).getClass().getSimpleName().equals("PasswordGaugeItem")) {
                return get(view.get(i).getClass(), view.get(i), "color");
            }
        }
        return null;
    }

    static Object get(Class<?> k, Object target, String name) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
