package unnamed;

import java.util.Hashtable;

/**
 * Misura il tempo tra start e stop di una stessa etichetta e lo scrive nel log (livello debug).
 */
public final class Profiler {

    private static Hashtable starts = new Hashtable();

    public static void start(String label) {
        starts.put(label, new Long(System.currentTimeMillis()));
    }

    public static void stop(String label) {
        Long start = (Long) starts.remove(label);
        if (start != null) {
            Logger.debug(label + ": " + (System.currentTimeMillis() - start.longValue()) + " ms");
        }
    }
}
