package safe.safestore.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static safe.safestore.Phone.msg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import safe.safestore.Phone;

/** Backup and import (CSV, XML, .jpg), through the folder file:///c of a phone home. */
public class BackupImportTest {

    /**
     * Holds every character esc rewrites plus ';' and '#', so a round trip checks XML escaping and
     * that these characters come back unchanged.
     */
    static final String VALUE = "Ab 1 & < > \" ; # 9";
    /** One record in each default category and in the user's category "Email", as the backup writes them. */
    static final String XML = "<SafeStore version=\"1.0.0\">\n" + category("BankAccount", "My bank", "IBAN")
            + category("CreditCard", "Visa <gold>", "Number") + category("Mail", "Home mail", "User")
            + category("Note", "Memo 7", "Note") + category("Password", "Site & co", "Password")
            + category("Email", "Work", "User") + "</SafeStore>";

    /**
     * One Category holding one Record holding one SafeString Item; the field name becomes the Item
     * id, and every item gets VALUE.
     */
    static String category(String name, String record, String field) {
        return "<Category id=\"1\" value=\"" + esc(name) + "\">\n<Record id=\"1\" value=\"" + esc(record) + "\">\n<Item id=\""
                + field + "\" type=\"safe.safestore.SafeString\" maxLength=\"20\" assistant=\"0\" assistantStructure=\"\""
                + " value=\"" + esc(VALUE) + "\"/>\n</Record>\n</Category>\n";
    }

    static String esc(String s) {
        // The ampersand must be replaced first; otherwise the & of each entity just added would be
        // escaped again, turning "<" into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Test
    public void importListsCsvXmlJpgAndFillsTheCategoriesOfThoseNames() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = Phone.setUp(home)) {
            p.choose(msg("Store"));
            List cats = (List) p.await(d -> d instanceof List && msg("Category").equals(d.getTitle()));
            p.press(msg("Add")).await(d -> d instanceof TextBox);
            // Five default categories plus Email make six.
            p.type(null, "Email").press(msg("Ok")).await(d -> d == cats && cats.size() == 6);
            p.press(msg("Back"));
            p.menu();
            write(home, "all.xml", XML);
            write(home, "notes.txt", "not listed");
            write(home, "SafeStore1.jpg", "");
            write(home, "a.csv", "");
            p.choose(msg("Import"));
            List files = (List) p.await(d -> msg("ImportableFiles").equals(d.getTitle()));
            // notes.txt is left out, while the empty .jpg and .csv files are still listed.
            assertEquals(3, files.size());
            assertEquals(Set.of("all.xml", "SafeStore1.jpg", "a.csv"),
                    Set.of(files.getString(0), files.getString(1), files.getString(2)));
            p.press(msg("Back"));
            p.menu();
            assertTrue(importFile(p, "all.xml").contains(msg("OperazioneEseguita")));
            Map<String, String> records = records(p);
            // The "" entry is the category list text: its title, then the categories in list order
            // with Email between two default ones, then an empty last line.
            assertEquals(String.join("\n", msg("Category"), msg("Label_22"), msg("Label_20"), msg("Label_31"), "Email",
                    msg("Label_19"), msg("Label_21"), ""), records.get(""));
            String[] in = {"Bank accounts/My bank", "Credit cards/Visa <gold>", "E-mail/Home mail", "Notes/Memo 7",
                "Passwords/Site & co", "Email/Work"};
            // tailSet("A") leaves out the "" key, which sorts before every name; each XML category
            // is expected under its shown name, such as BankAccount under Bank accounts.
            assertEquals(new TreeSet<>(Set.of(in)), new TreeSet<>(records.keySet()).tailSet("A"));
            for (String r : in) {
                // A form line is the label, a space and the value, so this finds the imported
                // value unescaped.
                assertTrue(r, records.get(r).contains(" " + VALUE + "\n"));
            }
        }
    }

    @Test
    public void csvTakesPasswordLinesColumnByColumn() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = Phone.setUp(home)) {
            write(home, "list.csv", "Password;Mail box;joe;s3cret & <x>;01/02/2030;http://mail.example;a \"note\" # 1\n"
                    + "password;Only pw;;pw 2;;;\n\n" // empty columns, lower case, then a blank line
                    + "Password;Url only;;;;http://u.example;\n"
                    + "Password;Date only;;;02/03/2031;;\n" // a date alone is no record
                    + "Bank;Other;u;p;;;\n" // another category: an error
                    + "Password;Extra;u3;p3;;;n3;more\n"
                    + "Password;No newline;u4;p4");
            importFile(p, "list.csv");
            importFile(p, "list.csv"); // again: the same records, updated by name
            Map<String, String> r = records(p);
            // Only four records are expected: the date-only line, the Bank line and the
            // four-column last line without a newline make none.
            assertEquals(Set.of("", "Passwords/Extra", "Passwords/Mail box", "Passwords/Only pw", "Passwords/Url only"),
                    r.keySet());
            // Ampersand, angle brackets and quotes from the CSV must appear literally in the form.
            assertTrue(r.get("Passwords/Mail box"), r.get("Passwords/Mail box").contains(msg("Label_17") + " joe\n"
                    + msg("Label_16") + " s3cret & <x>\n \n" + msg("Label_14") + " http://mail.example\n"
                    + msg("Label_15") + " a \"note\" # 1\n"));
            assertTrue(r.get("Passwords/Only pw").endsWith(msg("Label_17") + " \n" + msg("Label_16") + " pw 2\n"));
            assertTrue(r.get("Passwords/Url only").endsWith(msg("Label_16") + " \n" + msg("Label_14") + " http://u.example\n"));
            // The eighth column of the Extra line is not kept.
            assertTrue(r.get("Passwords/Extra").endsWith(msg("Label_16") + " p3\n" + msg("Label_15") + " n3\n"));
            // Four entries after two imports show that the second import replaced records by name
            // instead of adding copies.
            assertEquals(4, p.open(msg("Label_21")).size());
        }
    }

    @Test
    public void backupWritesTheJpgAndXmlThatAFreshSetUpImportsBack() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Map<String, String> before;
        File jpg;
        try (Phone p = Phone.setUp(home)) {
            // also a name and a value that URL decoding would change, and a letter htmlEscape names
            write(home, "all.xml", XML.replace("</SafeStore>", category("Note", "Caff\u00e8 100%", "Note")
                    .replace(esc(VALUE), "a+b %41 \u00e8") + "</SafeStore>"));
            importFile(p, "all.xml");
            before = records(p);
            // The '+' and "%41" come back as written, not decoded.
            assertTrue(before.get("Notes/Caff\u00e8 100%").contains(" a+b %41 \u00e8\n"));
            p.open(msg("Label_21"));
            p.press(msg("Del"));
            // Deleting a category before any backup is expected to raise the DelWithoutBackup
            // alert.
            assertTrue(p.await(d -> d instanceof Alert).toString(), p.text().contains(msg("DelWithoutBackup")));
            p.dismiss().press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            p.menu();
            backup(p);
            // Both backup files are named SafeStore plus 12 digits; the XML copy exists because
            // setUp turned XML Backup on.
            jpg = folder(home).listFiles((d, n) -> n.matches("SafeStore\\d{12}\\.jpg"))[0];
            File xml = folder(home).listFiles((d, n) -> n.matches("SafeStore\\d{12}\\.xml"))[0];
            String clear = new String(crypt(false, Phone.IMPEXP, Files.readAllBytes(jpg.toPath())), StandardCharsets.UTF_8);
            // The .jpg decrypts with the backup password to exactly the text of the .xml.
            assertEquals(Files.readString(xml.toPath()), clear);
            assertTrue(clear.contains("value=\"" + esc(VALUE) + "\""));
            List again = p.open(msg("Label_21"));
            // After a backup, Del empties the list with no alert.
            p.press(msg("Del")).await(d -> d == again && again.size() == 0);
        }
        File fresh = Files.createTempDirectory("phone").toFile();
        // Only the .jpg reaches the fresh home; folder creates the directory before that phone
        // starts.
        Files.copy(jpg.toPath(), new File(folder(fresh), jpg.getName()).toPath());
        try (Phone p = Phone.setUp(fresh)) {
            assertTrue(importFile(p, jpg.getName()).contains(msg("OperazioneEseguita")));
            // The fresh phone has the same passwords from Phone, and the .jpg alone must rebuild
            // every category and record as they were before the deletion.
            assertEquals(before, records(p));
        }
    }

    @Test
    public void aJpgMadeWithAnotherBackupPasswordOrACutXmlIsAnErrorAndImportsNothing() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = Phone.setUp(home)) {
            Files.write(new File(folder(home), "other.jpg").toPath(), crypt(true, "another pass", XML.getBytes()));
            String done = importFile(p, "other.jpg");
            // A wrong key must be reported as CryptoKeyWrong and never as success.
            assertTrue(done, done.contains("Error: " + msg("CryptoKeyWrong")));
            assertFalse(done.contains(msg("OperazioneEseguita")));
            write(home, "cut.xml", XML.substring(0, XML.indexOf("<Item") + 20)); // a file cut short
            done = importFile(p, "cut.xml");
            assertTrue(done, done.contains("Error: ") && !done.contains(msg("OperazioneEseguita")));
            // Only the "" key remains: neither failed import leaves a record behind, not even from
            // the Category and Record begun before the cut.
            assertEquals(Set.of(""), records(p).keySet());
        }
    }

    @Test
    public void aBackupThatCannotBeEncryptedLeavesRecordsSavedWithTheMasterKey() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = Phone.setUp(home)) {
            write(home, "all.xml", XML);
            importFile(p, "all.xml");
            // 49 characters but 58 bytes: more than a Blowfish key takes (56)
            String pass = "perch\u00e9 \u00e8 cos\u00ec: la citt\u00e0 pi\u00f9 bella \u00e8 gi\u00e0 l\u00e0, per\u00f2!";
            p.settings().type(msg("PasswordImpExp"), pass).press(msg("Save"));
            p.menu();
            p.choose(msg("Backup"));
            p.await(msg("ExportConfirm"));
            // The backup must fail with an error on screen; the edit that follows checks that
            // records are still saved with the master key.
            p.press(msg("Ok")).await("Error :");
            p.press(msg("Back"));
            p.menu();
            List l = p.open(msg("Label_21"));
            p.choose("Site & co").await(d -> d instanceof Form && Phone.command(d, msg("Edit")) != null);
            p.press(msg("Edit")).await(d -> d instanceof Form && Phone.command(d, msg("Save")) != null);
            p.type(msg("Label_16"), "pw 2").press(msg("Save")).await(d -> d == l);
            p.press(msg("Back")).await(d -> msg("Category").equals(d.getTitle()));
            p.press(msg("Back"));
            p.menu();
        }
        try (Phone p = Phone.start(home)) {
            p.unlock(Phone.PASSWORD).menu();
            // After a restart and unlock with the master password, the edit made after the failed
            // backup is still there.
            assertTrue(records(p).get("Passwords/Site & co").contains(msg("Label_16") + " pw 2\n"));
        }
    }

    // ---- driving the screens ----

    static File folder(File home) {
        File c = new File(home, ".microemulator/filesystem/c");
        // mkdirs lets tests write fixture files into a home before its phone starts.
        c.mkdirs();
        return c;
    }

    static void write(File home, String name, String text) throws Exception {
        Files.writeString(new File(folder(home), name).toPath(), text);
    }

    /** Imports the file of the folder and returns what the form then shows; back to the menu. */
    static String importFile(Phone p, String name) {
        p.choose(msg("Import"));
        p.await(d -> msg("ImportableFiles").equals(d.getTitle()));
        p.choose(name).await(msg("ImportConfirm"));
        p.press(msg("Ok"));
        // Waits for success or any error text, so callers assert on the returned text.
        String shown = Phone.text(p.await(d -> Phone.text(d).contains(msg("OperazioneEseguita"))
                || Phone.text(d).contains("Error")));
        p.press(msg("Back"));
        p.menu();
        return shown;
    }

    static void backup(Phone p) {
        p.choose(msg("Backup"));
        p.await(msg("ExportConfirm"));
        // Only success is awaited; a failed backup ends in the await's AssertionError once the
        // wait limit passes.
        p.press(msg("Ok")).await(msg("OperazioneEseguita"));
        p.press(msg("Back"));
        p.menu();
    }

    /** Every record as "category/record" -> its edit form (reached through its view); "" -> the category list. */
    static Map<String, String> records(Phone p) {
        // TreeMap keeps keys sorted, so "" comes first, and whole stores compare by content with
        // equals.
        Map<String, String> all = new TreeMap<>();
        p.choose(msg("Store"));
        List cats = (List) p.await(d -> d instanceof List && msg("Category").equals(d.getTitle()));
        all.put("", Phone.text(cats));
        for (int i = 0; i < cats.size(); i++) {
            String cat = cats.getString(i);
            p.choose(cat);
            List recs = (List) p.await(d -> d instanceof List && cat.equals(d.getTitle()));
            for (int j = 0; j < recs.size(); j++) {
                String rec = recs.getString(j);
                // Each record is opened in its view and then in its edit form; the edit form's
                // text is what gets stored.
                p.choose(rec).await(d -> d instanceof Form && Phone.command(d, msg("Edit")) != null);
                p.press(msg("Edit"));
                all.put(cat + "/" + rec, Phone.text(p.await(d -> d instanceof Form && Phone.command(d, msg("Save")) != null)));
                // Back from the edit form must return straight to the record list.
                p.press(msg("Back")).await(d -> d == recs);
            }
            p.press(msg("Back")).await(d -> d == cats);
        }
        p.press(msg("Back"));
        p.menu();
        return all;
    }

    /** Blowfish with PKCS7 padding keyed by the password, as SafeStore's backups are. */
    static byte[] crypt(boolean encrypt, String password, byte[] in) throws Exception {
        // PaddedBufferedBlockCipher pads with PKCS7 by default, over Blowfish's 8-byte blocks.
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new BlowfishEngine());
        // The key bytes come from the platform default charset.
        c.init(encrypt, new KeyParameter(password.getBytes()));
        // getOutputSize is an upper bound: encrypting 10 bytes gives 16, and decrypting those 16
        // yields only 10 once the padding goes, so the result is trimmed to n.
        byte[] out = new byte[c.getOutputSize(in.length)];
        int n = c.processBytes(in, 0, in.length, out, 0);
        n += c.doFinal(out, n);
        return java.util.Arrays.copyOf(out, n);
    }
}
