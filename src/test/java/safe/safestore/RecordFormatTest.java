package safe.safestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static safe.safestore.Phone.msg;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The record text format and the encrypted store the records live in. */
public class RecordFormatTest {

    private static final String SEPARATORS = "a\0b\u0001c\u0002d\u0003e";

    @Test
    public void recordTextRoundTripKeepsSeparatorsInNamesAndValues() {
        SafeRecord record = new SafeRecord("name " + SEPARATORS, new RecordId(4));
        record.key = new RecordId(9);
        for (String value : new String[] {SEPARATORS, ""}) {
            SafeRecordField field = new SafeRecordField();
            field.name = "field " + SEPARATORS;
            field.firstKey = new RecordId(4);
            field.secondKey = new RecordId(7);
            field.content = new SafeString();
            field.content.setValue(value);
            record.getEntries().addItem(field);
        }
        SafeRecord back = new SafeRecord();
        back.deserializeBody(record.serializeBody());
        assertEquals(9, back.key.getValue());
        assertEquals(4, back.recordKey.getValue());
        assertEquals("name " + SEPARATORS, back.name);
        assertEquals(2, back.getEntries().size());
        for (int i = 0; i < 2; i++) {
            SafeRecordField field = (SafeRecordField) back.getEntries().getItem(i);
            assertEquals("field " + SEPARATORS, field.name);
            assertEquals(7, field.secondKey.getValue());
            assertEquals(i == 0 ? SEPARATORS : "", field.content.getValue());
        }
    }

    @Test
    public void recordsKeepNamesAndFieldsAfterARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = Phone.start(home)) {
            p.firstRun();
            p.settings().pick(msg("Options"), 1, false).press(msg("Save")); // no password icons: no list reads the fields
            p.menu();
            p.choose(msg("Store"));
            p.await(d -> d instanceof List && msg("Category").equals(d.getTitle()));
            p.choose(msg("Label_21"));
            List list = (List) p.await(d -> d instanceof List && msg("Label_21").equals(d.getTitle()));
            p.press(msg("Add")).await(d -> d instanceof TextBox);
            p.type("", "Mail box").press(msg("Save")).await(d -> d instanceof Form);
            p.type(msg("Label_17"), "alice").type(msg("Label_25"), "555 123").press(msg("Save"));
            p.await(d -> d == list);
        }
        for (String name : new String[] {"Mail box", "Mail"}) { // renamed after the first restart, before any view
            try (Phone p = Phone.start(home)) {
                p.await(d -> d instanceof Form && p.field(msg("AccessPassword")) != null);
                p.type(msg("AccessPassword"), Phone.PASSWORD).press(msg("Ok"));
                p.await(d -> d instanceof List && Phone.text(d).contains(msg("Search")));
                p.choose(msg("Store"));
                p.await(d -> d instanceof List && msg("Category").equals(d.getTitle()));
                p.choose(msg("Label_21"));
                List list = (List) p.await(d -> d instanceof List && Phone.text(d).contains(name));
                if (name.equals("Mail box")) {
                    p.select(name).press(msg("Rename")).await(d -> d instanceof TextBox);
                    p.type("", "Mail").press(msg("Save")).await(d -> d == list && Phone.text(d).contains("Mail\n"));
                }
                p.choose("Mail").await(d -> d instanceof Form);
                assertEquals("alice", ((StringItem) p.field(msg("Label_17"))).getText().trim());
                assertEquals("555 123", ((StringItem) p.field(msg("Label_25"))).getText().trim());
                assertTrue(p.field(msg("Label_35")) != null);
            }
        }
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
            byte[] stored = Files.readAllBytes(files.filter(f -> f.toString().contains("SafeRecs")).findFirst().get());
            assertTrue(!new String(stored, "ISO-8859-1").contains("alice"));
        }
    }
}
