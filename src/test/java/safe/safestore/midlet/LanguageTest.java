/*
 * Checks the message bundles and switching language. Bundles are loaded from the classpath; each
 * language's key set must match the default one, and its source file must be pure ASCII. The UI
 * tests look up every expected label in the Spanish bundle, so they depend on no fixed translation
 * text. The last test sets the JVM default locale to Spanish for a first run and restores it
 * afterwards.
 */
package safe.safestore.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static safe.safestore.Phone.msg;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import safe.safestore.Phone;

/** Language: the eight message files, switching language, a first run in the phone's language. */
public class LanguageTest {

    /**
     * suffix is "" for the default bundle or "_xx" for a language; the stream is closed by
     * try-with-resources.
     */
    static Properties messages(String suffix) throws Exception {
        Properties p = new Properties();
        try (InputStream in = LanguageTest.class.getResourceAsStream("/res/messages" + suffix + ".properties")) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void everyLanguageFileHasTheKeysOfTheDefaultOneInAscii() throws Exception {
        Properties en = messages("");
        for (String xx : AppParameters.languages) {
            // The message names the language whose key set differs.
            assertEquals(xx, en.keySet(), messages("_" + xx).keySet());
            // Reads the source file relative to the working directory, not from the classpath, to
            // see its raw bytes.
            byte[] bytes = Files.readAllBytes(new File("src/main/resources/res/messages_" + xx + ".properties").toPath());
            for (byte b : bytes) {
                // Java bytes are signed, so any byte from 0x80 to 0xFF is negative; b >= 0 for
                // every byte means the file is ASCII.
                assertTrue(xx + " is not ASCII", b >= 0);
            }
        }
    }

    @Test
    public void choosingSpanishShowsMenuParametersAndStoreInSpanish() throws Exception {
        Properties es = messages("_es");
        try (Phone p = Phone.setUp()) {
            p.choose(msg("Parameters"));
            p.await(d -> d instanceof Form && p.field(msg("Language")) != null);
            // Index 3 of the Language choice must be Spanish, since the next wait expects the
            // Spanish Store label in the menu.
            p.pick(msg("Language"), 3, true).press(msg("Save"));
            p.await(d -> d instanceof List && Phone.text(d).contains(es.getProperty("Store")));
            p.choose(es.getProperty("Parameters"));
            p.await(d -> d instanceof Form && p.field(es.getProperty("Language")) != null);
            // The Parameters form opens under its Spanish label; Back returns to the menu list.
            p.press(es.getProperty("Back")).await(d -> d instanceof List);
            p.choose(es.getProperty("Store"));
            List store = (List) p.await(d -> es.getProperty("Category").equals(d.getTitle()));
            assertTrue(Phone.text(store).contains(es.getProperty("Label_21")));
        }
    }

    /** The categories sort by translated label, so a lookup by name must not assume name order. */
    @Test
    public void firstRunInThePhoneLanguageThenCsvImportLandsInPasswords() throws Exception {
        Properties es = messages("_es");
        File home = Files.createTempDirectory("phone").toFile();
        Locale before = Locale.getDefault();
        // Set before the phone starts so the first run picks up Spanish; restored in finally for
        // the other tests.
        Locale.setDefault(new Locale("es"));
        try (Phone p = Phone.start(home)) {
            p.await(es.getProperty("Help_Welcome"));
            p.press(es.getProperty("Ok"));
            p.await(d -> d instanceof Form && p.field(es.getProperty("PasswordConfirm")) != null);
            p.type(es.getProperty("Password"), Phone.PASSWORD).type(es.getProperty("PasswordConfirm"), Phone.PASSWORD);
            p.type(es.getProperty("PasswordImpExp"), Phone.IMPEXP).type(es.getProperty("PercorsoImpExp"), "file:///c");
            p.press(es.getProperty("Save"));
            p.await(d -> d instanceof List && Phone.text(d).contains(es.getProperty("Search")));
            Files.write(new File(home, ".microemulator/filesystem/c/pw.csv").toPath(),
                    "Password;mybank;alice;secret99;;;;\n".getBytes());
            p.choose(es.getProperty("Import"));
            p.await(d -> d instanceof List && Phone.text(d).contains("pw.csv"));
            p.choose("pw.csv").await(es.getProperty("ImportConfirm"));
            p.press(es.getProperty("Ok")).await(es.getProperty("OperazioneEseguita"));
            p.press(es.getProperty("Ok")).await(d -> d instanceof List);
            p.choose(es.getProperty("Store"));
            List store = (List) p.await(d -> es.getProperty("Category").equals(d.getTitle()));
            p.choose(es.getProperty("Label_21"));
            // d != store makes sure the screen is the opened category and not the category list.
            p.await(d -> d != store && Phone.text(d).contains("mybank"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
