package safe.safestore.midlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import unnamed.Logger;

/** classe di utility per il supporto nazionale del programma
 * le frasi di testo vengono caricate in un Hashtable dal file 
 * messages_xx.properties in cui xx identifica la sigla della nazione
 */
public final class Messages  {
	/** struttura che contiene i testi delle frasi di interesse */
	private static Hashtable table;
	/** carica il file messages_xx.properties in cui xx identifica la sigla della nazione */
	public static boolean loadLocale(String locale) {
		
		 // prelevare l'oggetto reflection per caricare i files risorse
		 Class runtimeClass = Runtime.getRuntime().getClass();
		 InputStream is = null;
	     try { 
			   // prelevare le impostazioni relative a lingua e regione
			   // Java Language Specification: The language code must be a valid ISO Language Code. 
			   // The country code must be a valid ISO Country Code
			   // messages_it_IT.properties
	  		if(locale != null && locale.length() > 1) { 
	  			// Splits the base name into "/res/messages" and ".properties".
	  			int extensionIndex = "/res/messages.properties".lastIndexOf('.');
	  			String fileName = "/res/messages.properties".substring(0, extensionIndex);
	  			String fileExtension = "/res/messages.properties".substring(extensionIndex);

	  			// "it-IT" becomes "it_IT". The lookup tries "/res/messages_it_IT.properties", then
	  			// "/res/messages_it.properties", then the default file.
	  			locale = locale.replace('-', '_');
	  			// cerca prima con il nome della nazione per la lingua
				is = runtimeClass.getResourceAsStream(fileName + "_" + locale + fileExtension );
				if(is == null) {
	  				// poi cerca il nome della lingua solo
	  				is = runtimeClass.getResourceAsStream(fileName + "_" +  locale.substring(0, 2) + fileExtension );
				}
	  		}
	  		// caricare il file di default
	        if(is == null){
	            is = runtimeClass.getResourceAsStream("/res/messages.properties");
	        }
	        if(is == null) {
	  			formatArgument("Error when initializing localization support, reason: {0}", new Object[] { "No messages found" });
	  			return false;
		   }
	        // inizializzare la struttura per gli Hashtable contenente i testi
	        table = new Hashtable();
	        // caricare il contenuto del file properties
	        loadProperties(is);
		}
		catch (Exception e) {
			// una tabella caricata a meta' non resta: la prossima richiesta riprova
			table = null;
			Logger.error("Error when initializing localization support", e);
			return false;
		}
		finally {
			if (is != null) {
				try { is.close(); } catch (IOException e) { }
			}
		}	      
		return true;
	}
	/** restituisce la stirnga del messaggio di interesse */
	public final static String getMessage(String key)
	{
		String message = null;
		// inizializza
		if(table == null) { 
			// prelevare le impostazioni relative a lingua e regione 
			String locale = System.getProperty("microedition.locale");
			if (!loadLocale(locale)) {  
				// avvisare l'errore
				Logger.logWarning("Messaggio non trovato :"+key);				    
				return "???";
			}
		}
		//messaggio
		StringBuffer msgBffr = new StringBuffer();
		if ((message = (String)table.get(key)) == null) { 
			//mostrare l'errore
			Logger.logWarning("Messaggio non trovato :"+key);
			return "???";
		}
		int len = message.length();
		int nestingDepth=0;
		int argStartIndex = -1;
		int start = 0;
		// Text outside braces is copied as is. Each top-level "{...}" goes to formatArgument with
		// no arguments, which always yields "???": "Hi {0}!" becomes "Hi ???!". Nested braces stay
		// inside the outer argument.
		for(int i = 0; i < len; i ++){
			if(message.charAt(i) == '{') {
				if(++nestingDepth == 1) {
				   argStartIndex = i;
				   msgBffr.append(message.substring(start, i));
				   start = i;
		  		}
			}
			if(message.charAt(i) == '}') {
				if(nestingDepth == 1) {
			   		msgBffr.append(formatArgument(message.substring(argStartIndex + 1, i), null));
			   		argStartIndex = -1;        
			   		start = i+1;
				}
		  		nestingDepth--;
			}
	  	}
	  	// An unclosed brace turns the rest of the message into one argument.
	  	if(nestingDepth > 0) {  
	  			// argomento non chiuso: il resto del messaggio viene trattato come argomento
	  			msgBffr.append(formatArgument(message.substring(argStartIndex + 1), null));
	  	} else {
	  		msgBffr.append(message.substring(start));
	  	}
	  	return msgBffr.toString();
	}
	/** carica i campi key = value del file delle localizzazioni */
	private static synchronized void loadProperties(InputStream is) throws IOException {
		// Decoded with the platform default character encoding.
		InputStreamReader isReader = new InputStreamReader(is);
		String line; 
		int len;
		int keyLen;
	    int idx;
	    int valueStart;
	    int off;
	    while ((line = readLine(isReader)) != null) {
	        len = line.length();
	        
	        // Find start of key /
	        off = 0 ; 
	        while ((off < len) && isWhiteSpace(line.charAt(off))) {
	            off++;
	        }
	        // Blank lines are ignored
	        if (off == len) {
	            continue;
	        }
	
	        // Continue lines that end in slashes if they are not comments
	        char firstChar = line.charAt(off);
	        if ((firstChar == '#') || (firstChar == '!')) {
	            continue;
	        }      
	
	        // Now read all the lines until we find a line ending in a /   
	        while (isLineContinued(line)) {
	            String nextLine = readLine(isReader);
	            if (nextLine == null) nextLine = "";
	            String loppedLine = line.substring(0, len-1);
	            // Advance past whitespace on next line
	             int startIndex=0;
	             while(startIndex < nextLine.length() && isWhiteSpace(nextLine.charAt(startIndex)))
	                 startIndex++;
	             
	             String nextText = nextLine.substring(startIndex,nextLine.length());
	             line = loppedLine+nextText;
	             len = line.length();
	        }     
	   
	       
	        // Find start of key
	        int keyStart = off;
	         
	
	        // Find separation between key and value   
	        for(keyLen = keyStart; keyLen < len; keyLen++) {
	        	char ch = line.charAt(keyLen);
	            if (ch  == '\\'){
	                keyLen++;
	                continue;
	            }
	            if ((ch == '=') ||  (ch == ':') ||
	                (ch == ' ') || (ch == '\t') ||
	                (ch == '\r') || (ch == '\n') ||
	                (ch == '\f')) {
	                break;
	            }
	        }
	       // Skip over whitespace if any
	        valueStart = keyLen;
	        while (valueStart < len) {
	             if (" \t\r\n\f".indexOf(line.charAt(valueStart)) == -1) break;
	             valueStart++;
	        }   
	       
	  
	       /* skip over one non whitespace key value separators if any */
	       if (valueStart < len) {
	           if ("=:".indexOf(line.charAt(valueStart)) != -1){
	        	   valueStart++;
	           }
	       }  
	      
	       /* skip over white space after other separators if any */
	       while (valueStart < len) {
	          if (" \t\r\n\f".indexOf(line.charAt(valueStart)) == -1) break;
	          valueStart++;
	       }
	       String key = line.substring(keyStart, keyLen);
	       // A key that runs to the end of the line gets an empty value.
	       String value = (keyLen < len) ? line.substring(valueStart, len) : "";
	        
		   //
	       key = unescape(key);
	       value = unescape(value);
	       // A key that appears again overwrites the earlier value.
	       table.put(key,value);
		}
	}
	//
	// Ritorna la prossima linea nel Reader.
	private static String readLine(InputStreamReader stream) throws IOException {
		int b;
		StringBuffer sb = new StringBuffer("");
		// Stops at '\r' or '\n'. A "\r\n" pair yields an extra empty line, which the caller skips
		// as blank.
		while( (b = stream.read()) != -1) {
			char c = (char) b;
			if(c == '\r' || c == '\n')
				break;
			sb.append(c);
		}
		// null is returned only at end of stream when nothing was read.
		return b != -1 || sb.length() > 0 ? sb.toString() : null;
	
	}
	//
	// Controlla se e' whitespace.
	private static boolean isWhiteSpace(char ch) {
		return ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n') || (ch == '\f'));
	}
	//
	// Check if lineEndsWithSlash.
	private static boolean isLineContinued(String line) {
		int slash = 0;
		for( int i = line.length() - 1; i >= 0; i--) {
			char chr = line.charAt(i);
			if (chr == '\\')
				slash++;
			else
				break;
		}
		// An even count means the backslashes escape each other: "a\\\\" is not continued,
		// "a\\\\\\" is.
		return slash % 2 == 1;
	}
	//
	// Trasforma in \\ i character speciali dalla sequenza di escape
	private static String unescape(String string)
	{
	    int l = string.length();
	    StringBuffer sb = new StringBuffer(l);
	 
	    for(int p = 0; p < l;)
	    {
	        char c = string.charAt(p++);
	 
	        if(c != '\\')
	        {
	            sb.append(c);
	            continue;
	        }
	 
	        if((c = string.charAt(p++)) == 'u')
	        {
	            // Codice Unicode
	            int codePoint = 0;
	 
	            for(int u = 0; u < 4; u++)
	            {
	                switch(c = string.charAt(p++))
	                {
	                case '0':
	                case '1':
	                case '2':
	                case '3':
	                case '4':
	                case '5':
	                case '6':
	                case '7':
	                case '8':
	                case '9':
	                    codePoint = (codePoint << 4) + c - '0';
	                    break;

	                case 'a':
	                case 'b':
	                case 'c':
	                case 'd':
	                case 'e':
	                case 'f':
	                    codePoint = (codePoint << 4) + 10 + c - 'a';
	                    break;

	                case 'A':
	                case 'B':
	                case 'C':
	                case 'D':
	                case 'E':
	                case 'F':
	                    codePoint = (codePoint << 4) + 10 + c - 'A';
	                    break;
	                default:
	        			return "???";
	                }
	            }
	            // Aggiungere la rappresentazione char asociata al codePoint
	            sb.append((char)codePoint);
	        }
	        else
	        {
	            // Carattere di escape
	            if(c == 't')
	                c = '\t';
	            else if(c == 'r')
	                c = '\r';
	            else if(c == 'n')
	                c = '\n';
	            else if(c=='f')
	                c = '\f';
	 
	            // Besides t, r, n and f, an escaped character is kept as is, so "\\:" gives ':'.
	            sb.append(c);
	        }
	    }
	 
	    return sb.toString();
	}
	// Costruisce una stringa utilizzato come parametro nel messaggio.
	private static String formatArgument(String index, Object[] vars) {
		String str;
		int indx = 0;
		try {
			indx = Integer.parseInt(index);
			if(vars == null || indx < 0 || indx >= vars.length) {
				return "???";
			}
			if(vars[indx] == null) {
				return "???";
			}
			str = vars[indx].toString();
		} catch(NumberFormatException e) {
			return "???";
	  
		}
		return str;
	}
}
