/*
 * Selects RMS records by parsing each record's bytes as a SafeRecordField and comparing that
 * field's name with the search text, ignoring case, either as a whole or as a substring.
 */
package safe.safestore;

import unnamed.TextCodec;

/**
 * Implementa il filtro di ricerca
 *
 */
public final class TextRecordFilter extends BaseRecordFilter {
    public TextRecordFilter(String text) {
        super(text);
    }

    public final boolean matches(byte[] in) {

        SafeRecordField field = new SafeRecordField();
        // The bytes are decoded with the platform default charset.
        field.deserializeBody(new StringBuffer(new String(in)));

        if (getMode() == 0) {

            return super.key.equalsId(field.firstKey);
        } else {
            return matchesText(field.name);
        }
    }

    final boolean matchesText(String text) {
        // An exact match against the escaped name is tried first. Otherwise any occurrence counts:
        // the search text bank matches the name My Bank Card, because BANK appears in MY BANK
        // CARD.
        boolean match = super.text.equalsIgnoreCase(TextCodec.escape(text));
        if (!match) {
            if (text.toUpperCase().indexOf(super.text.toUpperCase()) >= 0)
                match = true;
        }
        return match;
    }
}
