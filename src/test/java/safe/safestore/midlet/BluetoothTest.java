/*
 * Tests Send and Receive between the MIDlet and a test peer over BlueCove's emulated radio in one
 * JVM. The MIDlet's threads use the stack set up in radio(), and each peer runs on its own thread
 * with its own stack through peer(). When the MIDlet sends, the peer echoes each length byte,
 * checks the data, the "#MD5#16#" header, the hash, '#' and 255, then replies 255. When the MIDlet
 * receives, send() plays the sender and returns whatever byte the MIDlet replies with. Latches fix
 * the order: the MIDlet searches only after the peer listens, and a peer that never accepts is
 * released in a finally block.
 */
package safe.safestore.midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static safe.safestore.Phone.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

import safe.safestore.Phone;

/**
 * Send and receive: the MIDlet and a test peer each have a device of BlueCove's emulated radio
 * in this JVM; the peer speaks the transfer protocol length#data#MD5#16#hash# then 255.
 */
public class BluetoothTest {

    /**
     * 0x1101 is the short UUID of the Serial Port Profile; the listening peers and selectService
     * in send() both use it.
     */
    private static final UUID SPP = new UUID(0x1101);
    /**
     * One category "Password" holding one record "Bank" whose User item is "mario"; the receive
     * test later looks for these two names.
     */
    private static final String XML = "<SafeStore version=\"1.0\">\n<Category id=\"1\" value=\"Password\">\n"
            + "<Record id=\"1\" value=\"Bank\">\n<Item id=\"User\" type=\"safe.safestore.SafeString\" maxLength=\"50\""
            + " assistant=\"0\" assistantStructure=\"\" value=\"mario\"/>\n</Record>\n</Category>\n</SafeStore>";

    /** The MIDlet's threads use the device made here; a peer thread makes its own. */
    @Before
    public void radio() throws Exception {
        // The stack must exist on this thread before its ID is read; setting that ID as the
        // default makes threads that have not chosen a stack, such as the MIDlet's, share this
        // device.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        LocalDevice.getLocalDevice();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    @After
    public void off() {
        // Ends the BlueCove stacks so the next test starts on new devices.
        BlueCoveImpl.shutdown();
    }

    /**
     * Runs body on a new thread with its own stack, so the peer is a second device. The FutureTask
     * gives body's result, and get rethrows an assertion failing in the peer wrapped in an
     * ExecutionException.
     */
    private static <T> FutureTask<T> peer(Callable<T> body) {
        FutureTask<T> task = new FutureTask<>(() -> {
            // Called inside the task, so the stack is picked on the peer thread and not on the
            // caller's.
            BlueCoveImpl.useThreadLocalBluetoothStack();
            return body.call();
        });
        new Thread(task).start();
        return task;
    }

    @Test
    public void sendFindsThePeerAndSendsTheStore() throws Exception {
        try (Phone p = Phone.setUp()) {
            p.choose(msg("Send"));
            p.await(msg("SendConfirm"));
            p.press(msg("Ok"));
            // No peer is listening yet, so the first search finds no device.
            p.await(msg("NoBluetoothDevice"));
            p.dismiss();
            String[] device = new String[1];
            CountDownLatch listening = new CountDownLatch(1);
            FutureTask<String> server = peer(() -> {
                LocalDevice local = LocalDevice.getLocalDevice();
                // The entry the MIDlet's device list is expected to contain: friendly name, " -
                // 0x", then the address.
                device[0] = local.getFriendlyName() + " - 0x" + local.getBluetoothAddress();
                local.setDiscoverable(DiscoveryAgent.GIAC);
                StreamConnectionNotifier n = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SPP + ";name=peer");
                // Counted down only after the notifier is open, so the MIDlet's search cannot
                // start before the service exists.
                listening.countDown();
                StreamConnection c = n.acceptAndOpen();
                try {
                    DataInputStream in = c.openDataInputStream();
                    OutputStream out = c.openOutputStream();
                    String length = "";
                    // The update runs after the body, so the initial b = 0 is never appended and
                    // the closing '#' is. Each byte is echoed and flushed at once, because the
                    // sender waits for each echo before sending the next.
                    for (int b = 0; b != '#'; length += (char) b) {
                        b = in.read();
                        out.write(b);
                        out.flush();
                    }
                    // Drops the trailing '#': for "245#", data gets 245 bytes.
                    byte[] data = new byte[Integer.parseInt(length.substring(0, length.length() - 1))];
                    in.readFully(data);
                    // Eight bytes: a separator, the algorithm name, the hash length in bytes, and
                    // another separator.
                    byte[] head = new byte[8];
                    in.readFully(head);
                    assertEquals("#MD5#16#", new String(head));
                    byte[] hash = new byte[16];
                    in.readFully(hash);
                    assertArrayEquals(md5(data), hash);
                    assertEquals('#', in.read());
                    // The sender ends with byte 255, and the peer's own 255 acknowledges it.
                    assertEquals(255, in.read());
                    out.write(255);
                    out.flush();
                    return new String(data);
                } finally {
                    // Closed in finally so a failed assertion still frees the connection and the
                    // service record.
                    c.close();
                    n.close();
                }
            });
            // Waits for the peer before Ok starts the device search.
            assertTrue(listening.await(20, TimeUnit.SECONDS));
            p.press(msg("Ok"));
            List devices = (List) p.await(msg("SelezionaDispositivo"));
            assertTrue(Phone.text(devices).contains(device[0]));
            p.press(msg("Ok"));
            // The peer returns the received XML; a failure inside the peer surfaces here.
            String xml = server.get(20, TimeUnit.SECONDS);
            assertTrue(xml.startsWith("<SafeStore") && xml.contains("value=\"Password\""));
            p.await(msg("SendComplete"));
        }
    }

    @Test
    public void aPeerThatDoesNotAcceptIsSendError() throws Exception {
        System.setProperty("bluecove.connect.timeout", "1000"); // BlueCove's connect wait: 1 s, not 2 min
        CountDownLatch listening = new CountDownLatch(1), done = new CountDownLatch(1);
        FutureTask<Boolean> server = peer(() -> {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier n = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SPP + ";name=peer");
            listening.countDown();
            // The service stays registered but acceptAndOpen is never called, so the MIDlet's
            // connect waits until the short timeout set above.
            boolean ended = done.await(20, TimeUnit.SECONDS); // busy: no acceptAndOpen
            n.close();
            return ended;
        });
        try (Phone p = Phone.setUp()) {
            assertTrue(listening.await(20, TimeUnit.SECONDS));
            p.choose(msg("Send"));
            p.await(msg("SendConfirm"));
            p.press(msg("Ok"));
            p.await(msg("SelezionaDispositivo"));
            p.press(msg("Ok"));
            // Waits for any screen carrying an Ok command, then checks that it shows SendError.
            p.await(d -> Phone.command(d, msg("Ok")) != null);
            assertTrue(p.text(), p.text().contains(msg("SendError")));
        } finally {
            // Releases the peer even if the phone part failed, so its thread ends and the notifier
            // closes.
            done.countDown();
            System.clearProperty("bluecove.connect.timeout");
        }
        // True means the peer was released by done and did not time out.
        assertTrue(server.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void receiveImportsTheSendersRecords() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = receiver(home)) {
            // 255 is the MIDlet's reply to the closing 255, sent once the data and hash are
            // accepted.
            assertEquals(255, (int) send(XML.getBytes(), md5(XML.getBytes())).get(20, TimeUnit.SECONDS));
            p.await(msg("ImportFinish"));
            p.press(msg("Back"));
            assertTrue(p.awaitDestroyed());
        }
        // A fresh start on the same home reads the stored data, so finding "Bank" and "mario"
        // shows the import was saved.
        try (Phone p = passwords(home)) {
            p.choose("Bank");
            p.await("mario");
        }
    }

    @Test
    public void dataNotMatchingItsHashShowsReceivedErrorAndImportsNothing() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        try (Phone p = receiver(home)) {
            // The hash of a different text, so the MIDlet's MD5 check fails.
            FutureTask<Integer> sent = send(XML.getBytes(), md5("other".getBytes()));
            p.await(msg("ReceivedError"));
            p.press("Stop");
            // -1 means the stream ended with no reply byte: the MIDlet closed the connection
            // without acknowledging.
            assertEquals(-1, (int) sent.get(20, TimeUnit.SECONDS));
            p.await(d -> Phone.command(d, msg("Ok")) != null);
            assertFalse(p.text().contains(msg("ImportFinish")));
            p.press(msg("Back"));
            assertTrue(p.awaitDestroyed());
        }
        try (Phone p = passwords(home)) {
            assertFalse(p.text().contains("Bank"));
        }
    }

    /** A phone on fresh file stores under home, set up and waiting in Receive. */
    private static Phone receiver(File home) throws Exception {
        // Phone.start on an empty home, so firstRun creates new stores there.
        Phone p = Phone.start(home);
        p.firstRun();
        p.choose(msg("Receive"));
        p.await(msg("RecvConfirm"));
        p.press(msg("Ok"));
        return p;
    }

    /** Starts the phone again on home, unlocks it and opens the Passwords category. */
    private static Phone passwords(File home) {
        Phone p = Phone.start(home);
        p.unlock(Phone.PASSWORD).menu();
        p.open(msg("Label_21"));
        return p;
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** A peer sending data with the given hash to the MIDlet's SPP service; gives the reply to the closing 255. */
    private static FutureTask<Integer> send(byte[] data, byte[] hash) {
        // Plays the sender: it echo-checks the length, then sends the rest in one write.
        return peer(() -> {
            // Asks the discovery agent for a connection URL to a device offering SPP, with no
            // authentication or encryption and no master role.
            String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(SPP, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            StreamConnection c = (StreamConnection) Connector.open(url);
            try {
                InputStream in = c.openInputStream();
                OutputStream out = c.openOutputStream();
                // The length goes as decimal digits plus '#', one byte at a time; each byte must
                // come back before the next is sent, so 245 bytes sends '2', '4', '5', '#'.
                for (byte b : (data.length + "#").getBytes()) {
                    out.write(b);
                    out.flush();
                    assertEquals(b, in.read());
                }
                ByteArrayOutputStream tail = new ByteArrayOutputStream();
                tail.write(data);
                tail.write("#MD5#16#".getBytes());
                tail.write(hash);
                tail.write('#');
                tail.write(255);
                out.write(tail.toByteArray());
                out.flush();
                // The MIDlet's reply to the closing 255, or -1 if it closed the connection.
                return in.read();
            } finally {
                c.close();
            }
        });
    }
}
