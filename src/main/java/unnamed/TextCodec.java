package unnamed;

/**
 * Rende un testo sicuro dentro il formato dei record, i cui separatori sono '\0', '\u0001',
 * '\u0002' e '\u0003': ogni separatore diventa MARK seguito dalla sua cifra. Il testo gia'
 * codificato non contiene separatori, quindi escape lo lascia com'e'.
 */
public final class TextCodec {

    private static final char MARK = '\u0004';

    public static String escape(String text) {
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= '\u0003') {
                out.append(MARK).append((char) ('0' + c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String unescape(String text) {
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == MARK && i + 1 < text.length() && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '3') {
                out.append((char) (text.charAt(++i) - '0'));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
