package unnamed;

import java.util.Vector;

/**
 * Divide un testo nei token compresi tra i separatori. I token vuoti tra due separatori
 * restano (i campi sono letti per posizione); il testo dopo l'ultimo separatore e' un token
 * solo se non e' vuoto.
 */
public final class Tokenizer extends Vector {

    public Tokenizer(StringBuffer text, char separator) {
        this(text.toString(), separator);
    }

    public Tokenizer(String text, char separator) {
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            addElement(text.substring(start, end));
            start = end + 1;
        }
        if (start < text.length()) {
            addElement(text.substring(start));
        }
    }

    public final String getToken(int i) {
        return (String) elementAt(i);
    }
}
