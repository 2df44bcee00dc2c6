/*
 * Drives the MIDlet through an emulated Phone to check how it starts and ends: a fresh first run
 * that sets the passwords and seeds categories, a second start on the same home folder that asks
 * for the password, and exit with confirmation. Each step waits for a screen, matched by message
 * text or a predicate, before it acts.
 */
package safe.safestore.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static safe.safestore.Phone.msg;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import safe.safestore.Phone;

/** First-run set-up, unlock and exit. */
public class StartTest {

    @Test
    public void firstRunRefusesWeakPasswordsThenCreatesTheDefaultCategories() {
        try (Phone p = Phone.start()) {
            p.await(msg("Help_Welcome"));
            p.press(msg("Ok"));
            p.await(d -> d instanceof Form && p.field(msg("PasswordConfirm")) != null);
            // The refusal awaited below comes from this seven-character main password, since the
            // import/export password is given the valid value.
            p.type(msg("Password"), "short77").type(msg("PasswordConfirm"), "short77");
            p.type(msg("PasswordImpExp"), Phone.IMPEXP).press(msg("Save"));
            assertTrue(p.await(msg("NoNullPassword")) instanceof Alert);
            p.dismiss();
            // After the alert the form keeps its fields; the confirmation differs by one trailing
            // character, so the mismatch check rejects it.
            p.type(msg("Password"), Phone.PASSWORD).type(msg("PasswordConfirm"), Phone.PASSWORD + "x");
            p.press(msg("Save"));
            p.await(msg("PasswordNotConfirmed"));
            p.dismiss();
            // Only the confirmation is retyped; the password field still holds the value from the
            // previous attempt.
            p.type(msg("PasswordConfirm"), Phone.PASSWORD).press(msg("Save"));
            p.await(d -> d instanceof List && Phone.text(d).contains(msg("Store")));
            p.choose(msg("Store"));
            // Both the menu and the category list are List screens, so the category list is told
            // apart by lacking the Search entry.
            List store = (List) p.await(d -> d instanceof List && !Phone.text(d).contains(msg("Search")));
            assertEquals(5, store.size());
            // The five default categories, each matched by label key anywhere in the list text.
            for (int label : new int[] {20, 21, 22, 19, 31}) {
                assertTrue(Phone.text(store).contains(msg("Label_" + label)));
            }
        }
    }

    @Test
    public void laterStartAsksThePasswordAndCountsWrongOnes() throws Exception {
        // A shared temporary home lets the second start find the store that the first run wrote.
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = Phone.start(home)) {
            p.firstRun();
        }
        try (Phone p = Phone.start(home)) {
            Form ask = (Form) p.await(d -> d instanceof Form && Phone.command(d, msg("Ok")) != null
                    && p.text().contains(msg("Password")));
            p.type(msg("Password"), "not the one").press(msg("Ok"));
            // The first wrong attempt is reported with a count prefix "1°"; the same password form
            // then stays current.
            p.await("1\u00b0 " + msg("WrongPassword"));
            assertTrue(p.screen() == ask);
            p.type(msg("Password"), Phone.PASSWORD).press(msg("Ok"));
            p.await(d -> d instanceof List && Phone.text(d).contains(msg("Search")));
        }
    }

    @Test
    public void exitAsksThenEnds() {
        try (Phone p = Phone.setUp()) {
            p.press(msg("Exit"));
            p.await(msg("ExitConfirm"));
            p.press(msg("Ok"));
            assertTrue(p.awaitDestroyed());
        }
    }
}
