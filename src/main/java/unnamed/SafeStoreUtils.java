/*
 * Static helpers for a MIDP application. They format and parse day/month/year timestamps, pad
 * strings, escape HTML entities and percent-decode text, rate password strength, read device
 * properties, and maintain RMS record stores. The class has no fields; the state its methods share
 * is the SafeRecs.dat and SafeRecs.new record stores and the key held by CryptoEngine.
 * changeEncryptionPassword is the one multi-step flow: it drives numRecords, deleteRecordStore,
 * copyRecordStoreChangePassword and copyRecordStore in a fixed order that keeps one full copy of
 * the records at each step, and calls CryptoEngine.init only at the end. formatDateTime writes the
 * dd/MM/yyyy HH:mm layout that parseDateTime reads back.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import safe.safestore.CryptoEngine;
import org.bouncycastle.crypto.CryptoException;

/**
 * Utility generiche dell'applicazione
 */
public final class SafeStoreUtils {
	
	/**
	 * Returns the JSR-75 property fileconn.dir.photos when it is set and non-empty. Otherwise it
	 * picks a path by a case-insensitive substring test on microedition.platform, where the first
	 * of the three vendor checks to match wins and the file system root is the fallback. That
	 * fallback calls toUpperCase on microedition.platform, so that property must be non-null
	 * whenever fileconn.dir.photos is missing.
	 */
	public static String photoDirectory() {
		String directory = System.getProperty("fileconn.dir.photos");
		if (directory == null || directory.length() == 0) {
			if (System.getProperty("microedition.platform").toUpperCase().indexOf("SAMSUNG")>=0) {
				directory = "file:///Photo";
			} else if (System.getProperty("microedition.platform").toUpperCase().indexOf("MOTOROLA")>=0) {
				directory = "file:///camera/incamera";
			} else if (System.getProperty("microedition.platform").toUpperCase().indexOf("SONY")>=0) {
				directory = "file:///c:/camera";
			} else {
				directory = "file:///";
			}
		}
		return directory;
	}
	
	/**
	 * Builds a string of numRipetizioni space characters by repeated concatenation; a count of
	 * zero or less gives the empty string.
	 */
	public static String spaces(char carattere , int numRipetizioni) {
		String out = "";
		for (int i=0; i < numRipetizioni; i++)
			out += ' ';
		return out;
	}

    /**
     * Formats the current local time as dd/MM/yyyy HH:mm:ss with every field zero-padded; a time
     * of 9 hours 5 minutes 7 seconds ends the string with 09:05:07. Calendar.MONTH is zero-based,
     * hence the +1. The 19-character result is also accepted by parseDateTime, which reads only
     * its hour and minute.
     */
    public static String currentDateTime() {
        Calendar c = Calendar.getInstance();
        Date d = new Date();
        d.getTime();
        c.setTime(d);
        return
        padLeftNumber(c.get(Calendar.DATE), 2, "0") +
        "/" +
        padLeftNumber(c.get(Calendar.MONTH)+1, 2, "0") +
        "/" +
        padLeftNumber(c.get(Calendar.YEAR), 4, "0") +
        " " +
        padLeftNumber(c.get(Calendar.HOUR_OF_DAY), 2, "0") +
        ":" +
        padLeftNumber(c.get(Calendar.MINUTE), 2, "0") +
        ":" +
        padLeftNumber(c.get(Calendar.SECOND), 2, "0");
    }

    /**
     * Builds a 12-digit yyyyMMddHHmm stamp of the current local time with no separators, so stamps
     * with four-digit years sort as text in time order; 9:05 ends the stamp with 0905. Seconds are
     * left out, so two calls in the same minute return the same value.
     */
    public static String compactTimestamp() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        return
        padLeftNumber(c.get(Calendar.YEAR), 4, "0") +
        padLeftNumber(c.get(Calendar.MONTH)+1, 2, "0") +
        padLeftNumber(c.get(Calendar.DATE), 2, "0") +
        padLeftNumber(c.get(Calendar.HOUR_OF_DAY), 2, "0") +
        padLeftNumber(c.get(Calendar.MINUTE), 2, "0");
    }

    /**
     * Same layout as currentDateTime for the given date but without seconds: dd/MM/yyyy HH:mm, 16
     * characters. This is the fixed-width form parseDateTime reads, with the hour at index 11 and
     * the minute at index 14.
     */
    public static String formatDateTime(Date d) {

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return
        padLeftNumber(c.get(Calendar.DATE), 2, "0") +
        "/" +
        padLeftNumber(c.get(Calendar.MONTH)+1, 2, "0") +
        "/" +
        padLeftNumber(c.get(Calendar.YEAR), 4, "0") +
        " " +
        padLeftNumber(c.get(Calendar.HOUR_OF_DAY), 2, "0") +
        ":" +
        padLeftNumber(c.get(Calendar.MINUTE), 2, "0");
    }

    /**
     * Left-pads the decimal form of value with copies of spazio up to length characters:
     * padLeftNumber(5, 2, "0") gives "05" and padLeftNumber(7, 4, "0") gives "0007". A number with
     * exactly length digits comes back unpadded, and one with more digits than length gives the
     * empty string rather than the number. spazio is added once per missing character, so a
     * two-character spazio doubles the padding.
     */
    public static String padLeftNumber(int value, int length, String spazio) {
        String out="";
        String stAnno = String.valueOf(value);

        if (length < stAnno.length() )
            return out;

        for (int j=0;j < length-stAnno.length();j++)
            out = out + spazio;
        out = out + stAnno;
        return out;
    }

    // la lunghezza di destinazione e' sempre 15, indipendentemente da value
    public static String padRight(String s, int value, String spazio) {
        String out="";

        // Only spazio's length is checked here: a spazio longer than 15 characters gives the empty
        // string, and s itself is not checked.
        if (15 < spazio.length() )
            return out;

        // The pad is added 15 minus s.length() times: s = "abc" with spazio " " gives "abc"
        // followed by 12 spaces. An s of 15 or more characters comes back unchanged because the
        // loop never runs.
        for (int j=0;j < 15-s.length();j++)
            out = out + spazio;

        out = s + out;
        
        return out;
    }

    /**
     * Right-aligns s in a field of value characters by prepending spazio value minus s.length()
     * times, so padLeft("7", 3, "0") gives "007". An s already value characters long or longer
     * comes back unchanged, and a spazio longer than value gives the empty string. With a
     * multi-character spazio the output is longer than value, since each missing position adds the
     * whole pad.
     */
    public static String padLeft(String s, int value, String spazio) {
        String out="";

        if (value < spazio.length() )
            return out;

        for (int j=0;j < value-s.length();j++)
            out = out + spazio;

        out = out + s;

        return out;
    }

    /**
     * Returns the final character of input as a one-character string, so "abc" gives "c". Null
     * gives the empty string; for "" the index -1 is raised to 0, and substring(0) also yields "".
     */
    public static String lastChar(String input, int numChars) {
        if (input == null)
            return "";
        else {
            int ls = input.length()-1;
            if (ls < 0) ls = 0;
            return input.substring(ls);
        }
    }

    /**
     * The third argument is a length, not an end index: up to end characters are returned from
     * start, cut short at the end of value. safeSubstring("12/3", 3, 2) gives "3" because 3 + 2
     * exceeds the length 4. start must lie between 0 and value.length(), otherwise
     * String.substring throws.
     */
    private static String safeSubstring(String value, int start, int end) {
        if ( (start+end) > value.length() )
            return value.substring(start);
        else
            return value.substring(start, start+end);

    }

    /**
     * Parses a day/month/year date with an optional HH:mm part into a Date in the local time zone.
     * Day and month may have one or two digits, and the year is the four characters after the
     * second slash. Seconds and milliseconds are never set, so they keep the values
     * Calendar.getInstance() took from the current time. A non-numeric field raises
     * NumberFormatException from Integer.parseInt, and input without any slash throws as well.
     */
    public static Date parseDateTime(String mydata) {

            Calendar c = Calendar.getInstance();

            String stMese;
            // The month starts right after the first slash. A one-digit month such as 3 gives the
            // two-character window "3/", which ends with '/', so only one character is taken; a
            // two-digit month such as 11 gives "11".
            if (SafeStoreUtils.safeSubstring(mydata,mydata.indexOf("/")+1,2).endsWith("/"))
                stMese = SafeStoreUtils.safeSubstring(mydata,mydata.indexOf("/")+1,1);
            else
                stMese = SafeStoreUtils.safeSubstring(mydata,mydata.indexOf("/")+1,2);

            // The year offset is the first slash position plus one, plus the slash position inside
            // the remainder, plus one, which lands just after the second slash: for "1/12/yyyy"
            // that is 2 + 2 + 1 = 5. Four characters are taken from there, or fewer if the string
            // ends sooner.
            c.set(Calendar.YEAR ,
                    Integer.parseInt(SafeStoreUtils.safeSubstring(mydata,
                          mydata.indexOf("/")+1+
                        mydata.substring(mydata.indexOf("/")+1).indexOf("/")+1 ,
                        4 )
                      )
                  );

            c.set(Calendar.MONTH , Integer.parseInt(stMese)-1 );
            
            // The day is everything before the first slash, so one or two digits both work.
            c.set(Calendar.DATE , Integer.parseInt(SafeStoreUtils.safeSubstring(mydata,0,mydata.indexOf("/"))));

            // Input longer than ten characters carries a time that is read at fixed positions
            // 11-12 and 14-15. The time is therefore read correctly only from the two-digit day
            // and month layout that formatDateTime and currentDateTime write. Input of ten
            // characters or fewer gets midnight.
            if (mydata.length()>10) {
                String ithStrHora = SafeStoreUtils.safeSubstring(mydata,11,2);
                String ithStrMinuto = SafeStoreUtils.safeSubstring(mydata,14,2);
                c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(ithStrHora));
                c.set(Calendar.MINUTE,Integer.parseInt(ithStrMinuto));
            } else {
                c.set(Calendar.HOUR_OF_DAY,0);
                c.set(Calendar.MINUTE,0);
            }

            return c.getTime();
    }

    /**
     * Utilita' che carica il file immagine con il percorso indicato
     * @param percorso File immagine
     * @return Object Image, <I>null</I> in caso di Exception
     */
    public static Image loadImage(String percorso) {
        Image img = null;

        try
        {
            // Image.createImage(String) loads a named resource from the application's JAR, so
            // percorso is a resource name rather than a file URL. Only IOException is caught and
            // logged; other exceptions from createImage reach the caller.
            img = Image.createImage(percorso);
        }
        catch(IOException ioE)
        {
            Logger.error("util.createImage.IOException",ioE);
        }

        return img;
    }

    /**
     * Restiusce il valore assoluto di un numero.
     * @param value valore di cui calcolare il valore assoluto
     * @return value se >= 0, altrimenti -1 * <I>value</I>
     */
    public static long abs(long value) {
        // For Long.MIN_VALUE the product -1 * value overflows back to Long.MIN_VALUE, as Math.abs
        // does; every other input gives a non-negative result.
        if ( value < 0)
            return -1*value;
        else
            return value;
    }

    /**
     * Replaces each %XX escape with the single char whose code is the hex value XX, and copies
     * every other character, '+' included, unchanged. For "a%20b", 'a' is copied, the inner loop
     * reads "20" and appends char 32, then 'b' is copied, giving "a b". Each escape becomes one
     * UTF-16 unit, so a two-byte UTF-8 sequence written as two escapes comes out as two chars.
     */
    public static String urlDecode(String s) {
        int i = 0;
        String res = "";
        String num1 = "";

        for (i=0; i < s.length(); i++) {
            // This is a while rather than an if, so back-to-back escapes such as "%20%20" are all
            // decoded before the next plain character is copied. The for loop's i++ then moves
            // past the character just appended.
            while ((i < s.length()) && (s.charAt(i) == '%')) {
                i++;
                num1="";
                int j = 1;
                while ((i < s.length()) && (j <= 2)) {
                    num1 +=  s.charAt(i);
                    i++;
                    j++;
                }
                // A '%' at the very end leaves num1 empty and a non-hex pair gives invalid digits;
                // both make Integer.parseInt throw NumberFormatException.
                res += (char)(Integer.parseInt(num1,16));
            }
            if (i < s.length())
                res += s.charAt(i);
        }

        return res;
    }

    /**
     * Null in, null out. Escapes ", &, <, > plus Latin-1 160 to 255 and selected Greek,
     * punctuation, arrow and math characters as named entities. Every other char, including the
     * apostrophe and control characters, is copied unchanged. Work is per UTF-16 unit, so
     * surrogate pairs pass through as they are. '&' is always escaped, so text already holding
     * entities is escaped again: "&amp;" becomes "&amp;amp;".
     */
    public static String htmlEscape(String input) {
        if (input == null)
            return null;


        // The buffer grows by one entity or one unchanged char per input char, in input order.
        StringBuffer filtered = new StringBuffer();

        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each case label is a decimal UTF-16 code unit, and anything without a case reaches
            // the default branch. To escape another character, add a case with its numeric value
            // and its entity text.
            switch (chars[i]) {
              case 160:
                filtered.append("&nbsp;");
                break;
              case '\"': //34 double quotation mark
                filtered.append("&quot;");
                break;
              case '&': //38 <ampersand
                filtered.append("&amp;");
                break;
              case '<': //60 <less-than sign
                filtered.append("&lt;");
                break;
              case '>':  //62 greater-than sign
                filtered.append("&gt;");
                break;

              case 161:
                filtered.append("&iexcl;");
                break;
              case 162:
                filtered.append("&cent;");
                break;
              case 163:
                filtered.append("&pound;");
                break;
              case 164:
                filtered.append("&curren;");
                break;
              case 165:
                filtered.append("&yen;");
                break;
              case 166:
                filtered.append("&brvbar;");
                break;
              case 167:
                filtered.append("&sect;");
                break;
              case 168:
                filtered.append("&uml;");
                break;
              case 169:
                filtered.append("&copy;");
                break;
              case 170:
                filtered.append("&ordf;");
                break;
              case 171:
                filtered.append("&laquo;");
                break;
              case 172:
                filtered.append("&not;");
                break;
              case 173:
                filtered.append("&shy;");
                break;
              case 174:
                filtered.append("&reg;");
                break;
              case 175:
                filtered.append("&macr;");
                break;
              case 176:
                filtered.append("&deg;");
                break;
              case 177:
                filtered.append("&plusmn;");
                break;
              case 178:
                filtered.append("&sup2;");
                break;
              case 179:
                filtered.append("&sup3;");
                break;
              case 180:
                filtered.append("&acute;");
                break;
              case 181:
                filtered.append("&micro;");
                break;
              case 182:
                filtered.append("&para;");
                break;
              case 183:
                filtered.append("&middot;");
                break;
              case 184:
                filtered.append("&cedil;");
                break;
              case 185:
                filtered.append("&sup1;");
                break;
              case 186:
                filtered.append("&ordm;");
                break;
              case 187:
                filtered.append("&raquo;");
                break;
              case 188:
                filtered.append("&frac14;");
                break;
              case 189:
                filtered.append("&frac12;");
                break;

              case 190:
                filtered.append("&frac34;");
                break;

              case 191:
                filtered.append("&iquest;");
                break;
              case 192:
                filtered.append("&Agrave;");
                break;
              case 193:
                filtered.append("&Aacute;");
                break;
              case 194:
                filtered.append("&Acirc;");
                break;
              case 195:
                filtered.append("&Atilde;");
                break;
              case 196:
                filtered.append("&Auml;");
                break;
              case 197:
                filtered.append("&Aring;");
                break;
              case 198:
                filtered.append("&AElig;");
                break;
              case 199:
                filtered.append("&Ccedil;");
                break;
              case 200:
                filtered.append("&Egrave;");
                break;
              case 201:
                filtered.append("&Eacute;");
                break;
              case 202:
                filtered.append("&Ecirc;");
                break;
              case 203:
                filtered.append("&Euml;");
                break;
              case 204:
                filtered.append("&Igrave;");
                break;
              case 205:
                filtered.append("&Iacute;");
                break;
              case 206:
                filtered.append("&Icirc;");
                break;
              case 207:
                filtered.append("&Iuml;");
                break;
              case 208:
                filtered.append("&ETH;");
                break;
              case 209:
                filtered.append("&Ntilde;");
                break;
              case 210:
                filtered.append("&Ograve;");
                break;
              case 211:
                filtered.append("&Oacute;");
                break;
              case 212:
                filtered.append("&Ocirc;");
                break;
              case 213:
                filtered.append("&Otilde;");
                break;
              case 214:
                filtered.append("&Ouml;");
                break;
              case 215:
                filtered.append("&times;");
                break;
              case 216:
                filtered.append("&Oslash;");
                break;
              case 217:
                filtered.append("&Ugrave;");
                break;
              case 218:
                filtered.append("&Uacute;");
                break;
              case 219:
                filtered.append("&Ucirc;");
                break;
              case 220:
                filtered.append("&Uuml;");
                break;
              case 221:
                filtered.append("&Yacute;");
                break;
              case 222:
                filtered.append("&THORN;");
                break;
              case 223:
                filtered.append("&szlig;");
                break;
              case 224:
                filtered.append("&agrave;");
                break;
              case 225:
                filtered.append("&aacute;");
                break;

              case 226:
                filtered.append("&acirc;");
                break;

              case 227:
                filtered.append("&atilde;");
                break;
              case 228:
                filtered.append("&auml;");
                break;
              case 229:
                filtered.append("&aring;");
                break;

              case 230:
                filtered.append("&aelig;");
                break;

              case 231:
                filtered.append("&ccedil;");
                break;
              case 232:
                filtered.append("&egrave;");
                break;
              case 233:
                filtered.append("&eacute;");
                break;

              case 234:
                filtered.append("&ecirc;");
                break;

              case 235:
                filtered.append("&euml;");
                break;
              case 236:
                filtered.append("&igrave;");
                break;
              case 237:
                filtered.append("&iacute;");
                break;

              case 238:
                filtered.append("&icirc;");
                break;

              case 239:
                filtered.append("&iuml;");
                break;
              case 240:
                filtered.append("&eth;");
                break;
              case 241:
                filtered.append("&ntilde;");
                break;
              case 242:
                filtered.append("&ograve;");
                break;
              case 243:
                filtered.append("&oacute;");
                break;

              case 244:
                filtered.append("&ocirc;");
                break;

              case 245:
                filtered.append("&otilde;");
                break;
              case 246:
                filtered.append("&ouml;");
                break;
              case 247:
                filtered.append("&divide;");
                break;

              case 248:
                filtered.append("&oslash;");
                break;

              case 249:
                filtered.append("&ugrave;");
                break;
              case 250:
                filtered.append("&uacute;");
                break;
              case 251:
                filtered.append("&ucirc;");
                break;

              case 252:
                filtered.append("&uuml;");
                break;
              case 253:
                filtered.append("&yacute;");
                break;
              case 254:
                filtered.append("&thorn;");
                break;
              case 255:
                filtered.append("&yuml;");
                break;

              // Above 255 the labels are sparse, so code units in the gaps, such as 256 or 930,
              // are copied unescaped.
              case 338:
                filtered.append("&OElig;");
                break;
              case 339:
                filtered.append("&oelig;");
                break;
              case 352:
                filtered.append("&Scaron;");
                break;
              case 353:
                filtered.append("&scaron;");
                break;
              case 376:
                filtered.append("&Yuml;");
                break;
              case 402:
                filtered.append("&fnof;");
                break;
              case 710:
                filtered.append("&circ;");
                break;
              case 732:
                filtered.append("&tilde;");
                break;
              case 913:
                filtered.append("&Alpha;");
                break;
              case 914:
                filtered.append("&Beta;");
                break;
              case 915:
                filtered.append("&Gamma;");
                break;
              case 916:
                filtered.append("&Delta;");
                break;
              case 917:
                filtered.append("&Epsilon;");
                break;
              case 918:
                filtered.append("&Zeta;");
                break;
              case 919:
                filtered.append("&Eta;");
                break;
              case 920:
                filtered.append("&Theta;");
                break;
              case 921:
                filtered.append("&Iota;");
                break;
              case 922:
                filtered.append("&Kappa;");
                break;
              case 923:
                filtered.append("&Lambda;");
                break;
              case 924:
                filtered.append("&Mu;");
                break;
              case 925:
                filtered.append("&Nu;");
                break;
              case 926:
                filtered.append("&Xi;");
                break;
              case 927:
                filtered.append("&Omicron;");
                break;
              case 928:
                filtered.append("&Pi;");
                break;
              case 929:
                filtered.append("&Rho;");
                break;

              case 931:
                filtered.append("&Sigma;");
                break;
              case 932:
                filtered.append("&Tau;");
                break;
              case 933:
                filtered.append("&Upsilon;");
                break;
              case 934:
                filtered.append("&Phi;");
                break;
              case 935:
                filtered.append("&Chi;");
                break;
              case 936:
                filtered.append("&Psi;");
                break;
              case 937:
                filtered.append("&Omega;");
                break;
              case 945:
                filtered.append("&alpha;");
                break;
              case 946:
                filtered.append("&beta;");
                break;

              case 947:
                filtered.append("&gamma;");
                break;
              case 948:
                filtered.append("&delta;");
                break;
              case 949:
                filtered.append("&epsilon;");
                break;
              case 950:
                filtered.append("&zeta;");
                break;
              case 951:
                filtered.append("&eta;");
                break;
              case 952:
                filtered.append("&theta;");
                break;
              case 953:
                filtered.append("&iota;");
                break;
              case 954:
                filtered.append("&kappa;");
                break;
              case 955:
                filtered.append("&lambda;");
                break;
              case 956:
                filtered.append("&mu;");
                break;
              case 957:
                filtered.append("&nu;");
                break;
              case 958:
                filtered.append("&xi;");
                break;
              case 959:
                filtered.append("&omicron;");
                break;
              case 960:
                filtered.append("&pi;");
                break;
              case 961:
                filtered.append("&rho;");
                break;
              case 962:
                filtered.append("&sigmaf;");
                break;
              case 963:
                filtered.append("&sigma;");
                break;
              case 964:
                filtered.append("&tau;");
                break;
              case 965:
                filtered.append("&upsilon;");
                break;
              case 966:
                filtered.append("&phi;");
                break;
              case 967:
                filtered.append("&chi;");
                break;
              case 968:
                filtered.append("&psi;");
                break;
              case 969:
                filtered.append("&omega;");
                break;
              case 977:
                filtered.append("&thetasym;");
                break;
              case 978:
                filtered.append("&upsih;");
                break;
              case 982:
                filtered.append("&piv;");
                break;

              case 8194:
                filtered.append("&ensp;");
                break;
              case 8195:
                filtered.append("&emsp;");
                break;
              case 8201:
                filtered.append("&thinsp;");
                break;
              case 8204:
                filtered.append("&zwnj;");
                break;
              case 8205:
                filtered.append("&zwj;");
                break;
              case 8206:
                filtered.append("&lrm;");
                break;
              case 8207:
                filtered.append("&rlm;");
                break;
              case 8211:
                filtered.append("&ndash;");
                break;
              case 8212:
                filtered.append("&mdash;");
                break;
              case 8216:
                filtered.append("&lsquo;");
                break;
              case 8217:
                filtered.append("&rsquo;");
                break;
              case 8218:
                filtered.append("&sbquo;");
                break;
              case 8220:
                filtered.append("&ldquo;");
                break;
              case 8221:
                filtered.append("&rdquo;");
                break;
              case 8222:
                filtered.append("&bdquo;");
                break;
              case 8224:
                filtered.append("&dagger;");
                break;
              case 8225:
                filtered.append("&Dagger;");
                break;
              case 8729:
                filtered.append("&bull;");
                break;
              case 8230:
                filtered.append("&hellip;");
                break;
              case 8240:
                filtered.append("&permil;");
                break;
              case 8242:
                filtered.append("&prime;");
                break;
              case 8243:
                filtered.append("&Prime;");
                break;
              case 8249:
                filtered.append("&lsaquo;");
                break;
              case 8250:
                filtered.append("&rsaquo;");
                break;
              case 8254:
                filtered.append("&oline;");
                break;
              case 8260:
                filtered.append("&frasl;");
                break;
              case 8364:
                filtered.append("&euro;");
                break;
              case 8465:
                filtered.append("&image;");
                break;
              case 8472:
                filtered.append("&weierp;");
                break;
              case 8476:
                filtered.append("&real;");
                break;
              case 8482:
                filtered.append("&trade;");
                break;
              case 8501:
                filtered.append("&alefsym;");
                break;
              case 8592:
                filtered.append("&larr;");
                break;
              case 8593:
                filtered.append("&uarr;");
                break;
              case 8594:
                filtered.append("&rarr;");
                break;
              case 8595:
                filtered.append("&darr;");
                break;
              case 8596:
                filtered.append("&harr;");
                break;
              case 8629:
                filtered.append("&crarr;");
                break;
              case 8656:
                filtered.append("&lArr;");
                break;
              case 8657:
                filtered.append("&uArr;");
                break;
              case 8658:
                filtered.append("&rArr;");
                break;
              case 8659:
                filtered.append("&dArr;");
                break;
              case 8660:
                filtered.append("&hArr;");
                break;
              case 8704:
                filtered.append("&forall;");
                break;
              case 8706:
                filtered.append("&part;");
                break;
              case 8707:
                filtered.append("&exist;");
                break;
              case 8709:
                filtered.append("&empty;");
                break;
              case 8711:
                filtered.append("&nabla;");
                break;
              case 8712:
                filtered.append("&isin;");
                break;
              case 8713:
                filtered.append("&notin;");
                break;
              case 8715:
                filtered.append("&ni;");
                break;
              case 8719:
                filtered.append("&prod;");
                break;

              case 8721:
                filtered.append("&sum;");
                break;

              case 8722:
                filtered.append("&minus;");
                break;

              case 8727:
                filtered.append("&lowast;");
                break;
              case 8730:
                filtered.append("&radic;");
                break;
              case 8733:
                filtered.append("&prop;");
                break;
              case 8734:
                filtered.append("&infin;");
                break;
              case 8736:
                filtered.append("&ang;");
                break;
              case 8743:
                filtered.append("&and;");
                break;
              case 8744:
                filtered.append("&or;");
                break;
              case 8745:
                filtered.append("&cap;");
                break;
              case 8746:
                filtered.append("&cup;");
                break;
              case 8747:
                filtered.append("&int;");
                break;
              case 8756:
                filtered.append("&there4;");
                break;
              case 8764:
                filtered.append("&sim;");
                break;

              case 8773:
                filtered.append("&cong;");
                break;

              case 8776:
                filtered.append("&asymp;");
                break;

              case 8800:
                filtered.append("&ne;");
                break;
              case 8801:
                filtered.append("&equiv;");
                break;
              case 8804:
                filtered.append("&le;");
                break;
              case 8805:
                filtered.append("&ge;");
                break;
              case 8834:
                filtered.append("&sub;");
                break;
              case 8835:
                filtered.append("&sup;");
                break;

              case 8836:
                filtered.append("&nsub;");
                break;

              case 8838:
                filtered.append("&sube;");
                break;
              case 8839:
                filtered.append("&supe;");
                break;
              case 8853:
                filtered.append("&oplus;");
                break;
              case 8855:
                filtered.append("&otimes;");
                break;
              case 8869:
                filtered.append("&perp;");
                break;
              case 8901:
                filtered.append("&sdot;");
                break;
              case 8968:
                filtered.append("&lceil;");
                break;
              case 8969:
                filtered.append("&rceil;");
                break;
              case 8970:
                filtered.append("&lfloor;");
                break;
              case 8971:
                filtered.append("&rfloor;");
                break;
              case 9001:
                filtered.append("&lang;");
                break;
              case 9002:
                filtered.append("&rang;");
                break;
              case 9674:
                filtered.append("&loz;");
                break;
              case 9824:
                filtered.append("&spades;");
                break;
              case 9827:
                filtered.append("&clubs;");
                break;
              case 9829:
                filtered.append("&hearts;");
                break;
              case 9830:
                filtered.append("&diams;");
                break;

              default:

                filtered.append(String.valueOf(chars[i]));
            } //end switch
        }  //end for
        return filtered.toString();
    }

    /**
     * Integer.toHexString gives lowercase digits, and one zero is prepended only to a single-digit
     * result: 10 gives "0a", 255 gives "ff", and 4096 gives "1000" untouched. A negative int comes
     * out as eight digits of its two's complement, so a byte must be masked with 0xFF first:
     * (byte)-1 gives "ffffffff" but -1 & 0xFF gives "ff".
     */
    public static String toHexPair(int value)  {
        String r = Integer.toHexString(value);
        if ( r.length() < 2 )
            r =  "0" + r;
        return r;
    }

    /**
     * Valuta la robustezza di una password: 0 se vuota, poi da 1 a 3 crescente.
     */
    public static int passwordStrength(String password) {
        int lunghezza = 0;
        int digits = 0;
        int uppercase = 0;
        int lowercase = 0;
        int altriCar = 0;

        // Each char is counted in the first class it matches, tested in the order digit,
        // lowercase, uppercase, listed symbol. A char in none of them, such as a space, adds only
        // to the length. A null password throws NullPointerException at password.length().
        for (int i=0; i < password.length(); i++) {

            if (Character.isDigit(password.charAt(i))) {
                digits++;
                continue;
            }

            if (Character.isLowerCase(password.charAt(i))) {
                lowercase++;
                continue;
            }

            if (Character.isUpperCase(password.charAt(i))) {
              uppercase++;
              continue;
            }

            char c = password.charAt(i);
            // The symbol class is exactly the characters of this literal. A punctuation mark
            // missing from it, such as '#' or '@', counts toward the length but never toward
            // altriCar.
            boolean found = "!\u00a3$%&/()=?^[].,|<>\'".indexOf(new Character(c).toString())>=0;
            if (found) {
                altriCar++;
                continue;
            }

        }

        // Level 3 needs 12 or more chars, a listed symbol, and at least two each of uppercase,
        // lowercase and digits. Level 2 needs 8 or more chars, at least two digits, and either one
        // uppercase or two lowercase letters. Any other non-empty password scores 1. "abcdefg12"
        // has 9 chars, 7 lowercase letters and 2 digits, so it scores 2; "Password" has no digits
        // and scores 1.
        if  (password.length()>0) {
            lunghezza = 1;

            if ( password.length()>=12 &&
                 altriCar>0 &&
                 uppercase>=2 &&
                 lowercase>=2 &&
                 digits>=2 )
               lunghezza = 3;
            else if ( password.length()>=8 &&
                    ( (uppercase>=1) || (lowercase>=2) ) &&
                    digits>=2 )
                 lunghezza = 2;
        }

        return lunghezza;
    }

    
    
    /**
     * Metodo usato a scopi diagnostici.
     *
     * - interroga la lista recordStore
     * - data la lista recordStore
     *   interroga ciascun recordStore
     * - per ciascun recordStore estrae i vari record e siccome li estrae in formato binario,
     *   il risultato va convertito in stringa
     *
     * @param destinazione non utilizzato
     */
    public static void dumpRecordStores(String destinazione) {
        RecordStore rs;
        // listRecordStores returns null when the MIDlet suite owns no record stores, hence the
        // null check below.
        String[] recordStores = RecordStore.listRecordStores();
        Logger.info("----------------------------");
        Logger.info("SafeStoreMidlet.dumpRecordStores");

        if (recordStores != null) {


            for (int j = 0; j < recordStores.length; ++j) {
                try {

                    Logger.info("RecordStore : " + recordStores[j] );
                    // Opened with create set to true, but the name comes from the list just read,
                    // so an existing store is opened.
                    rs = RecordStore.openRecordStore(recordStores[j], true);
                    byte[] inBuf;
                    // getNextRecordID is one past the highest ID ever issued, so IDs 1 to
                    // numRecords-1 cover every record present plus deleted ones. A deleted ID
                    // throws InvalidRecordIDException, which is logged as a warning and skipped.
                    int numRecords = rs.getNextRecordID();

                    for (int k = 1; k < numRecords; ++k) {
                        try {
                            inBuf = rs.getRecord(k);
                            // Records of a store whose name starts with SafeRecs.dat are decrypted
                            // with CryptoEngine.decrypt and logged as text. NUL separators in
                            // SafeRecs.dat and SafeField.dat records are shown as semicolons, and
                            // other stores are logged raw in the platform default encoding.
                            if ( recordStores[j].startsWith("SafeRecs.dat") ) {
                                String contenutoClaro = new String( CryptoEngine.decrypt(inBuf) );
                                Logger.info(recordStores[j] + "." + k + "=" + contenutoClaro.replace( (char)0,(char)59) );
                            } else if ( recordStores[j].startsWith("SafeField.dat") ) {
                                Logger.info(recordStores[j] + "." + k + "=" + (new String( inBuf )).replace( (char)0,(char)59) ); //punto e virgola
                            } else {
                                Logger.info(recordStores[j] + "." + k + "=" + new String(inBuf) );
                            }
                        } catch ( CryptoException cEx ) {
                            Logger.error("dumpRecordStores.CryptoException",cEx);
                            // A crypto failure, or any exception other than a deleted ID, stops
                            // reading this store at that record. The store is still closed below,
                            // and the next store is dumped.
                            break;
                        } catch ( InvalidRecordIDException exId) {
                            Logger.warning("dumpRecordStores.InvalidRecordIDException record saltato" + k );
                        } catch ( Exception e) {
                            Logger.error("dumpRecordStores.Exception",e);
                            break;
                        }
                    }
                    rs.closeRecordStore();
                    Logger.info("----------------------------");
                } catch (RecordStoreException rsEx) {
                    // A failure opening or reading a store is logged, and the loop moves on to the
                    // next name.
                    Logger.error("dumpRecordStores.RecordStoreException",rsEx);
                }
            }
        }
    }

    /**
     * Ottiene l'IMEI del telefono
     * @return IMEI del telefono
     */
    public static String getImei() {
        // Vendor-specific system properties are tried in a fixed order, and the first non-null,
        // non-empty value wins. When none is set, the result is whatever the last lookup,
        // com.motorola.IMEI, returned: null or the empty string. Callers must handle both.
        String imei=null;
        if (imei == null) {
            imei = System.getProperty("com.nokia.mid.imei");
        }
        if (imei == null || imei.length()==0) {
             imei = System.getProperty("phone.imei");
        }
	if (imei == null || imei.length()==0) {
	     imei = System.getProperty("com.nokia.IMEI");					//Nokia
 	}
	if (imei == null || imei.length()==0) {
		imei = System.getProperty("com.siemens.IMEI");                                  //Siemens
	}
	if (imei == null || imei.length()==0) {
		imei = System.getProperty("com.samsung.imei");
	}
	if (imei == null || imei.length()==0) {
		imei = System.getProperty("com.sonyericsson.imei");
	}
	if (imei == null || imei.length()==0) {
                imei = System.getProperty("IMEI");
        }
	if (imei == null || imei.length()==0) {
                imei = System.getProperty("com.motorola.IMEI");
        }
        return imei;
    }

    /**
     * Genera una stringa di 15 numeri pseudocasuali, in sequenza
     * @param lunghezza non utilizzato
     * @return Stringa di numeri pseudocasuali in sequenza
     */
    public static String randomNumericString(int lunghezza) {
        // pseudo random String
        String value="";

        Random rng = new Random();

        int rVal;

        // Each pass appends the decimal form of rVal after the sign flip, typically nine or ten
        // digits, so two passes usually reach 15 characters; the excess is cut off after the loop.
        while(value.length() < 15) {

            // get random integer
            rVal = rng.nextInt();

            // make sure value is positive
            if(rVal < 0)
                rVal *= -1;

            // append value to string
            value += rVal;
        }

         value = value.substring(0,15);
        return value;
    }

    /**
     * Calcola il checksum del byte array indicato
     * @param inBuf byte array di cui calcolare il checksum
     * @return byte di checksum
     */
    public static byte checksum(byte[] inBuf) {

        if (inBuf==null){
            return 0;
        }

        byte check = 0;
        // The checksum is the XOR of all bytes, so order does not matter and a byte appearing
        // twice cancels out: {1, 2, 3} gives 1 ^ 2 = 3, then 3 ^ 3 = 0. An empty array returns 0
        // as null does, so a result of 0 does not set those cases apart from real data.
        for (int i=0; i < inBuf.length; i++)
            check = (byte) (check ^ inBuf[i]);

        return check;
    }

    /**
     * Effettua una copia del RecordStore indicato
     *
     * @param oldRecordStore	  recordStore sorgente
     * @param newRecordStore      record store destinazione
     */
    private static int copyRecordStore(String oldRecordStore, String newRecordStore) throws RecordStoreException {

        // The source must exist (create false throws RecordStoreNotFoundException), while the
        // destination is created when missing. Records are appended after any the destination
        // already holds, so changeEncryptionPassword deletes the destination before calling this.
        RecordStore ras = RecordStore.openRecordStore(oldRecordStore, false);
        RecordStore rasDest = RecordStore.openRecordStore(newRecordStore, true);
        int i;
        try {
            // Records are copied by ascending source ID, and the destination assigns its own IDs
            // in order. Unlike copyRecordStoreChangePassword, an InvalidRecordIDException for a
            // deleted ID is not caught here, so it ends the copy and reaches the caller after both
            // stores are closed.
            for (i = 1; i < ras.getNextRecordID(); i++) {
                rasDest.addRecord(ras.getRecord(i) , 0 , ras.getRecord(i).length);
            }
        } finally {
            ras.closeRecordStore();
            rasDest.closeRecordStore();
        }

        // i is the source's next record ID when the loop ends, not a count of records copied.
        return i;
    }

    /**
     * Effettua la copia del RecordStore indicato cambiando al volo la password di criptazione
     *
     * @param oldRecordStore
     * @param newRecordStore
     * @param oldPassword
     * @param newPassword
     */
    private static int copyRecordStoreChangePassword(String oldRecordStore, String newRecordStore, String oldPassword, String newPassword)
        throws Exception {

        // Re-encrypts each record of oldRecordStore with newPassword into newRecordStore. Record
        // IDs run from 1 to getNextRecordID()-1, and deleted IDs raise InvalidRecordIDException,
        // which is skipped silently. Logically deleted records (with a timestamp) are written too:
        // the destination assigns its own IDs in order, and each record carries its ID as its key.
        // The return value is the source's next record ID, not the number of records written.
        Logger.debug("copyRecordStoreChangePassword.ingresso");

        // The source must already exist; a missing one throws RecordStoreNotFoundException before
        // anything is written.
        RecordStore ras = RecordStore.openRecordStore(oldRecordStore, false);
        RecordStore rasDest = RecordStore.openRecordStore(newRecordStore, true);
        int i;
        Logger.debug("copyRecordStoreChangePassword.record da copiare " + ras.getNextRecordID() );
        try {
            for (i = 1; i < ras.getNextRecordID(); i++) {

            try {
                byte[] inputbuf = null;
                Logger.debug("Leggo Record n." + i);
                // performDecrypt returns a String, and getBytes converts it with the platform
                // default encoding, so the bytes re-encrypted below are that encoding of the
                // decrypted text. Both passwords are turned into bytes the same way.
                inputbuf = CryptoEngine.performDecrypt(oldPassword.getBytes(), ras.getRecord(i)).getBytes();

                    byte[] encbuf = null;

                    // inputbuf.toString() logs the array's type and identity hash, not the
                    // decrypted contents.
                    Logger.debug("Cifro Record n." + i + " "+ inputbuf.toString());
                    encbuf = CryptoEngine.performEncrypt(newPassword.getBytes(), inputbuf);
                    Logger.debug("Scrivo Record n." + i);
                    rasDest.addRecord(encbuf , 0 , encbuf.length);
            }
            catch ( InvalidRecordIDException exId) {
            }
        }
        } catch (CryptoException cEx) {
            // A CryptoException stops the copy, leaving the destination with only the records
            // written so far. It is rethrown as a plain Exception carrying the message text, so
            // changeEncryptionPassword stops before it deletes SafeRecs.dat.
            Logger.error("copyRecordStoreChangePassword.CryptoException",cEx);
            throw new Exception("copyRecordStoreChangePassword " + cEx.toString());
        } finally {
            // Closed on failure too, so that a later change can delete them.
            ras.closeRecordStore();
            rasDest.closeRecordStore();
        }

        Logger.debug("copyRecordStoreChangePassword.uscita");

        return i;
    }

    public static void changeEncryptionPassword(String oldPassword, String newPassword) throws Exception {

        try {
            // A SafeRecs.new holding more records than SafeRecs.dat is the only full copy, left by a
            // change whose copy back failed after SafeRecs.dat was deleted. It is copied back first,
            // read with newPassword (a wrong one fails here and keeps it), and the change goes on
            // from that copy.
            if (numRecords("new") > numRecords("dat")) {
                deleteRecordStore("dat");
                copyRecordStoreChangePassword("SafeRecs.new" , "SafeRecs.dat" , newPassword , newPassword);
                // Worked case: a previous change copied 5 records into SafeRecs.new, deleted
                // SafeRecs.dat and failed after copying 2 back, so 5 > 2 and the recovery runs.
                // SafeRecs.dat is then already under newPassword, so it becomes the password to
                // decrypt with. A copy that failed earlier, say after 3 of 5 records into
                // SafeRecs.new, gives 3 < 5 and is deleted below.
                oldPassword = newPassword;
            }

            //Cancello tutti i RecordStore nuovi
            Logger.debug("Cancello tutti i RecordStore nuovi");
            // Clears any SafeRecs.new left from an earlier run, so the copy below starts from an
            // empty store; deleteRecordStore ignores a store that does not exist.
            deleteRecordStore("new");

            //Copio ricifrando il RecordStore Dat in NEW
            Logger.debug("Copio ricifrando il RecordStore Dat in New: SafeRecs");
            // If this step throws, SafeRecs.dat is untouched and still readable with oldPassword.
            int numRec = copyRecordStoreChangePassword("SafeRecs.dat" , "SafeRecs.new" , oldPassword , newPassword);
            Logger.debug("SafeRecs" + " numRec = " + numRec);


            //Cancello tutti i RecordStore originali
            Logger.debug("Cancello tutti i RecordStore originali");
            // Reached only after SafeRecs.new holds every record under newPassword, so from here
            // until the copy back finishes that store is the only full copy.
            deleteRecordStore("dat");

            //Copio NEW in Dat
            Logger.debug("Copio il RecordStore New in Dat : SafeRecs");
            // A plain copy: the records are already encrypted with newPassword, so no decryption
            // or encryption runs here.
            numRec = copyRecordStore("SafeRecs.new" , "SafeRecs.dat");
            Logger.debug("SafeRecs" + " numRec = " + numRec);

            //Cancello tutti i RecordStore new
            Logger.debug("Cancello tutti i RecordStore nuovi");
            deleteRecordStore("new");

            // Any failure above returns before this call, leaving CryptoEngine as it was while the
            // stores may already be partly rewritten.
            CryptoEngine.init("SS".concat(newPassword));
        } catch (RecordStoreException rsEx) {
            // RecordStoreException has to be caught before the general Exception clause, which
            // would otherwise take it. Its detail is only logged, and the caller receives an
            // Exception whose message is just "RecordStoreException". All other exceptions are
            // logged and rethrown unchanged.
            Logger.error("changeEncryptionPassword.RecordStoreException",rsEx);
            throw new Exception("RecordStoreException");
        } catch (Exception cEx) {
            Logger.error("changeEncryptionPassword.Exception",cEx);
            throw cEx;
        }
    }

    /**
     * The number of records of SafeRecs.<prefix>, 0 when it does not exist.
     */
    private static int numRecords(String prefix) throws RecordStoreException {
        // getNumRecords counts records present, not deleted IDs, so a complete re-encrypted copy
        // has the same count as its source. An interrupted copy back leaves SafeRecs.new ahead of
        // SafeRecs.dat, and changeEncryptionPassword tests for that. Errors other than a missing
        // store propagate.
        try {
            RecordStore rs = RecordStore.openRecordStore("SafeRecs." + prefix, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (RecordStoreNotFoundException rsNFEx) {
            return 0;
        }
    }

    private static void deleteRecordStore(String prefix) throws RecordStoreException {
        // in input ho l'estensione del RecordStore che mi interessa gestire

        try {
            Logger.debug("Cancello il RecordStore : SafeRecs." + prefix);
            // A missing store is logged and ignored, so callers can delete unconditionally. Other
            // RecordStoreExceptions, such as the one MIDP raises for a store that is still open,
            // are rethrown.
            RecordStore.deleteRecordStore("SafeRecs." + prefix);
        } catch (RecordStoreNotFoundException rsNFEx) {
            Logger.error("SafeStoreRecord.deleteRecordStores.RecordStoreNotFoundException.SafeRecs",rsNFEx);
        } catch (RecordStoreException rsEx) {
            Logger.error("SafeStoreRecord.deleteRecordStores.RecordStoreException.SafeRecs",rsEx);
            throw rsEx;
        }
    }

    /**
     * Trova l'elenco dei file presenti in una directory che corrispondano ad un filtro
     * @param percorso Directory sorgente
     * @param filtro Filtro del tipo dei files
     * @return Enumeration dei file trovati
     * @throws Exception
     */
    public static Enumeration listFiles(String percorso, String filtro) throws Exception {

        FileConnection fc = null;
        Enumeration file = null;

        Logger.debug("dirFile.start");

        Logger.debug("path = " + percorso);
        Logger.debug("filterFile=" + filtro);

        try {
            Logger.debug("Before FileConnection");
            // Opens percorso with '/' appended as a read-only JSR-75 FileConnection;
            // Connector.READ is enough for listing.
            fc = (FileConnection)Connector.open(percorso + "/", Connector.READ);
            Logger.debug("Afther FileConnection");
            // The false argument leaves hidden files out. filtro follows JSR-75 filter syntax,
            // where '*' matches any run of characters, as in "*.png". The Enumeration is obtained
            // before the connection is closed.
            file = fc.list(filtro, false);
            Logger.debug("Afther list");
            fc.close();
        }
        catch (IOException ioEx) {
          Logger.error("dirFile.IOException: " , ioEx);
          // Only the message survives the wrap, so callers cannot tell an I/O failure from a
          // permission refusal by exception type; other exceptions pass through after a debug
          // line.
          throw new Exception(ioEx.getMessage());
        }
        catch (java.lang.SecurityException secEx) {
          Logger.error("dirFile.SecurityException: " , secEx);
          throw new Exception(secEx.getMessage());
        }
        catch (Exception Ex) {
            Logger.debug("Exception");
          throw Ex;
        }

        Logger.debug("dirFile.end");

        return file;

    }

}
