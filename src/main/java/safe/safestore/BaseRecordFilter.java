package safe.safestore;

import javax.microedition.rms.RecordFilter;

/**
 * Classe per selezionare alcuni record
 *
 */
public abstract class BaseRecordFilter implements RecordFilter {
    protected SafeBaseRecord item = null;
    protected RecordId key = null; // id da utilizzare
    private int mode = 0;
    protected String text = null; //testo da cercare

    protected BaseRecordFilter(RecordId key, SafeBaseRecord item) {
        this.item = item;
        this.key = key;
    }

    /**
     * The text constructor sets mode 1. The key constructor leaves mode 0 and text null.
     */
    protected BaseRecordFilter(String text) {
        mode = 1;
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Verifica se ha la chiave
     *
     * @param id chiave
     */
    public boolean matchesKey(RecordId id) {
        // Valid only for filters built with a key, because the text constructor leaves key null.
        return key.equalsId(id);
    }

    boolean matchesText(String text) {
        // Case-insensitive exact match, and text must be set.
        return this.text.equalsIgnoreCase(text);
    }
}
