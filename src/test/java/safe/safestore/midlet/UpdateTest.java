/*
 * Starts the update server from stubs/update-server as a separate java process on a free port and
 * points the JVM's HTTP proxy at it. It then checks three outcomes of CheckForUpdate: already
 * latest, a list of newer releases, and no server at all. The release file is rewritten between
 * checks, which works because the server reads it on each request.
 */
package safe.safestore.midlet;

import static org.junit.Assert.assertFalse;
import static safe.safestore.Phone.msg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import safe.safestore.Phone;

/** Check for update, against the stand-in update server in stubs/update-server. */
public class UpdateTest {

    @Test
    public void checkForUpdateTellsLatestOrTheNewerReleasesAndSurvivesNoServer() throws Exception {
        Path releases = Files.createTempFile("releases", ".txt");
        Files.write(releases, List.of("1.0.0;First release", "0.9.0;Beta"));
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/update-server/UpdateServer.java", "0", releases.toString()).redirectErrorStream(true).start();
        try (Phone p = Phone.setUp()) {
            String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", line.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1"));
            p.press(msg("CheckForUpdate")).await(msg("YouhaveLastVersion"));
            p.press(msg("Ok")).await(msg("Search"));
            Files.write(releases, List.of("1.2.0;Faster search", "1.1.0;Dark theme", "1.0.0;First release"));
            // With 1.0.0 reported as latest in the first check, only entries above it are listed,
            // each "version;notes" followed by '#', so "First release" must not appear.
            p.press(msg("CheckForUpdate")).await(msg("YouHaveNotLastVersion") + " 1.2.0;Faster search#1.1.0;Dark theme#");
            assertFalse(p.text().contains("First release"));
            p.press(msg("Ok")).await(msg("Search"));
            stub.destroy();
            stub.waitFor();
            // No server: no alert, and the menu still takes the next command.
            p.press(msg("CheckForUpdate")).choose(msg("Store")).await(msg("Label_20"));
        } finally {
            // Destroying again here covers failures before the earlier destroy; clearing the proxy
            // properties keeps later tests in this JVM off the proxy.
            stub.destroy();
            Files.delete(releases);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
