/*
 * Keeps the application log in one in-memory StringBuffer shared by static methods. Every helper
 * goes through log(int, String), which drops messages above the current level and appends a line
 * of time in milliseconds, level name and text. Once the buffer passes its limit, the oldest part
 * is cut. saveLog copies the current text into a file on the device. The level starts at INFO, so
 * DEBUG messages are dropped until setLevel raises it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Log dell'applicazione: livelli 0 OFF, 1 ERROR, 2 WARN, 3 INFO, 4 DEBUG. Il testo resta in
 * memoria (getLog) e saveLog lo scrive nella cartella indicata, nel file scelto con setLogFile.
 */
public final class Logger {

    public static final int OFF = 0;
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;

    /**
     * Indexed by level; the empty OFF entry is never written, because log returns first for levels
     * at or below OFF.
     */
    private static final String[] NAMES = {"", "ERROR", "WARN", "INFO", "DEBUG"};
    /** Oltre questa lunghezza si tengono solo le righe piu' recenti. */
    private static final int MAX_LOG = 16000;

    private static int level = INFO;
    private static String logFile = "log.txt";
    private static StringBuffer log = new StringBuffer();

    public static void init(MIDlet midlet) {
        info("Logger.init " + midlet.getClass().getName());
    }

    public static void close() {
        info("Logger.close");
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static int getLevel() {
        return level;
    }

    public static void setLogFile(String fileName) {
        logFile = fileName;
    }

    public static String getLog() {
        return log.toString();
    }

    public static synchronized void log(int messageLevel, String message) {
        // At level OFF no message passes, since it would have to be both above 0 and at most 0.
        if (messageLevel > level || messageLevel <= OFF) {
            return;
        }
        log.append(System.currentTimeMillis()).append(';').append(NAMES[messageLevel]).append(';')
                .append(message).append('\n');
        if (log.length() > MAX_LOG) {
            // Keeps the last MAX_LOG / 2 characters: at 16050 characters, the first 8050 go and
            // 8000 remain; the cut counts characters, so the first kept line can start mid-line.
            log.delete(0, log.length() - MAX_LOG / 2);
        }
    }

    public static void log(String message) { log(DEBUG, message); }
    public static void debug(String message) { log(DEBUG, message); }
    public static void logDebug(String message) { log(DEBUG, message); }
    public static void info(String message) { log(INFO, message); }
    public static void warn(String message) { log(WARN, message); }
    public static void warning(String message) { log(WARN, message); }
    public static void logWarning(String message) { log(WARN, message); }
    public static void error(String message) { log(ERROR, message); }
    /**
     * The throwable appears only through its toString, so no stack trace is kept.
     */
    public static void error(String message, Throwable t) { log(ERROR, message + ": " + t); }
    public static void exception(String message, Throwable t) { error(message, t); }
    public static void logError(String message, Throwable t) { error(message, t); }

    /**
     * Scrive il log nel file logFile della cartella folderUrl (un URL file:/// senza la barra finale).
     */
    public static void saveLog(String folderUrl) throws IOException {
        FileConnection fconn = (FileConnection) Connector.open(folderUrl + "/" + logFile);
        try {
            if (!fconn.exists()) {
                fconn.create();
            }
            // Truncating first drops older, longer content, so the file holds only the current
            // log.
            fconn.truncate(0);
            OutputStream out = fconn.openOutputStream();
            out.write(getLog().getBytes());
            out.close();
        } finally {
            // Closed even when create or write fails; the exception still reaches the caller.
            fconn.close();
        }
    }
}
