package safe.safestore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts SafeStoreMidlet headless in MicroEmulator and drives it like a user, through
 * the javax.microedition types only (each start loads the MIDlet in its own class loader).
 */
public final class Phone implements AutoCloseable {

    public static final String PASSWORD = "masterpass1";
    public static final String IMPEXP = "exportpass1";
    private static final long WAIT_MS = 20000;

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet with a fresh record store in memory. */
    public static Phone start() {
        return launch("--rms", "memory");
    }

    /** Starts the MIDlet with its record stores and file:/// roots under home (kept across starts). */
    public static Phone start(File home) {
        System.setProperty("user.home", home.getAbsolutePath());
        try { // MicroEmulator keeps the first home's RMS folder in Config.meHome: forget it
            Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
            meHome.setAccessible(true);
            meHome.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        new File(home, ".microemulator/filesystem/c").mkdirs();
        return launch("--rms", "file");
    }

    private static Phone launch(String... rms) {
        List<String> args = new ArrayList<>(List.of("safe.safestore.midlet.SafeStoreMidlet"));
        args.addAll(List.of(rms));
        args.addAll(List.of("--propertiesjad", new File("SafeStore.jad").getAbsolutePath()));
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args.toArray(new String[0]));
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || m == before) {
            throw new AssertionError("SafeStoreMidlet did not start");
        }
        return new Phone(m);
    }

    /** Starts on fresh stores and goes through the first-run set-up to the main menu. */
    public static Phone setUp() {
        Phone p = start();
        p.firstRun();
        return p;
    }

    /** First run on a file-backed phone under home, then Settings: folder file:///c, XML Backup on. */
    public static Phone setUp(File home) {
        Phone p = start(home);
        p.firstRun();
        p.settings().type(msg("PercorsoImpExp"), "file:///c").pick(msg("Options"), 3, true).press(msg("Save"));
        p.menu();
        return p;
    }

    /** From the main menu: the Settings form. */
    public Phone settings() {
        choose(msg("Parameters"));
        await(d -> d instanceof Form && field(msg("PercorsoImpExp")) != null);
        return this;
    }

    /** Waits for the main menu. */
    public Displayable menu() {
        return await(d -> d instanceof javax.microedition.lcdui.List && text(d).contains(msg("Search")));
    }

    /** From the main menu: the category list, or with a category the record list of that category. */
    public javax.microedition.lcdui.List open(String category) {
        choose(msg("Store"));
        await(d -> d instanceof javax.microedition.lcdui.List && msg("Category").equals(d.getTitle()));
        if (category != null) {
            choose(category);
        }
        String title = category == null ? msg("Category") : category;
        return (javax.microedition.lcdui.List) await(d -> d instanceof javax.microedition.lcdui.List && title.equals(d.getTitle()));
    }

    /** Waits for the password screen and gives it the password. */
    public Phone unlock(String password) {
        await(d -> d instanceof Form && command(d, msg("Ok")) != null && field(msg("AccessPassword")) != null);
        return type(msg("AccessPassword"), password).press(msg("Ok"));
    }

    public void firstRun() {
        await(msg("Help_Welcome"));
        press(msg("Ok"));
        await(d -> d instanceof Form && field(msg("PasswordConfirm")) != null);
        type(msg("Password"), PASSWORD);
        type(msg("PasswordConfirm"), PASSWORD);
        type(msg("PasswordImpExp"), IMPEXP);
        press(msg("Save"));
        await(d -> d instanceof javax.microedition.lcdui.List && d.getTitle() != null && text(d).contains(msg("Store")));
    }

    private static final Properties EN = new Properties();

    /** The English text of a message key, as SafeStore shows it. */
    public static String msg(String key) {
        synchronized (EN) {
            if (EN.isEmpty()) {
                try (InputStream in = Phone.class.getResourceAsStream("/res/messages.properties")) {
                    EN.load(in);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
        String s = EN.getProperty(key);
        if (s == null) {
            throw new AssertionError("No message " + key);
        }
        return s;
    }

    public Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen's text contains the given text. */
    public Displayable await(String contains) {
        return await(d -> text(d).contains(contains));
    }

    public Displayable await(Predicate<Displayable> condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            Displayable d = screen();
            if (d != null && condition.test(d)) {
                return d;
            }
            sleep(50);
        }
        throw new AssertionError("Screen not reached; showing: " + text());
    }

    /** Waits until the MIDlet is no longer the running one (destroyed). */
    public boolean awaitDestroyed() {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getCurrentMIDlet() != midlet || MIDletBridge.getMIDletContext(midlet) == null) {
                return true;
            }
            sleep(50);
        }
        return false;
    }

    public String text() {
        Displayable d = screen();
        return d == null ? "" : text(d);
    }

    /** Title, items, entries and strings of a screen, one a line. */
    public static String text(Displayable d) {
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle())).append('\n');
        if (d instanceof Alert) {
            sb.append(((Alert) d).getString()).append('\n');
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString()).append('\n');
        } else if (d instanceof Choice) {
            appendChoice(sb, (Choice) d);
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                sb.append(it.getLabel() == null ? "" : it.getLabel()).append(' ');
                if (it instanceof StringItem) {
                    sb.append(((StringItem) it).getText());
                } else if (it instanceof TextField) {
                    sb.append(((TextField) it).getString());
                } else if (it instanceof ChoiceGroup) {
                    appendChoice(sb, (ChoiceGroup) it);
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    private static void appendChoice(StringBuilder sb, Choice c) {
        for (int i = 0; i < c.size(); i++) {
            sb.append(c.getString(i)).append('\n');
        }
    }

    /** The item of the current form whose label is the given one, or null. */
    public Item field(String label) {
        Displayable d = screen();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                if (label.equals(f.get(i).getLabel())) {
                    return f.get(i);
                }
            }
        }
        return null;
    }

    /** Types into the text field (or the text box) labelled so. */
    public Phone type(String label, String value) {
        Displayable d = screen();
        if (d instanceof TextBox) {
            serially(() -> ((TextBox) d).setString(value));
            return this;
        }
        Item it = field(label);
        if (!(it instanceof TextField)) {
            throw new AssertionError("No text field " + label + " on: " + text());
        }
        serially(() -> ((TextField) it).setString(value));
        return this;
    }

    /** Sets the selection of a choice group (exclusive) or one flag (multiple). */
    public Phone pick(String label, int index, boolean on) {
        ChoiceGroup cg = (ChoiceGroup) field(label);
        serially(() -> cg.setSelectedIndex(index, on));
        return this;
    }

    /** Fires the command with this label on the current screen, as its soft key would. */
    public Phone press(String label) {
        Displayable d = screen();
        Command c = command(d, label);
        if (c == null) {
            throw new AssertionError("No command " + label + " on: " + text());
        }
        fire(d, c);
        return this;
    }

    /** Selects the entry of the current list that equals the text, then fires its select command. */
    public Phone choose(String entry) {
        Displayable d = screen();
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
        int index = -1;
        for (int i = 0; i < l.size() && index < 0; i++) {
            if (l.getString(i).equals(entry)) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("No entry " + entry + " on: " + text());
        }
        final int at = index;
        serially(() -> l.setSelectedIndex(at, true));
        Command select = (Command) get(javax.microedition.lcdui.List.class, l, "selCommand");
        fire(l, select == null ? javax.microedition.lcdui.List.SELECT_COMMAND : select);
        return this;
    }

    /** Dismisses the current alert (its Done key) and waits for the screen behind it. */
    public Phone dismiss() {
        Alert a = (Alert) await(d -> d instanceof Alert);
        fire(a, Alert.DISMISS_COMMAND);
        await(d -> d != a);
        return this;
    }

    public static Command command(Displayable d, String label) {
        for (Object o : (java.util.Vector<?>) call(d, "getCommands")) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    public void fire(Displayable d, Command c) {
        CommandListener listener = (CommandListener) call(d, "getCommandListener");
        if (listener == null) {
            throw new AssertionError("No listener on: " + text(d));
        }
        serially(() -> listener.commandAction(c, d));
    }

    /** Runs on MicroEmulator's event thread and waits for it; a throwable there fails the test. */
    public void serially(Runnable r) {
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("Event thread busy");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError("Thrown on the event thread", thrown[0]);
        }
    }

    private static Object call(Object target, String name) {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(target);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No method " + name);
    }

    public static Object get(Class<?> k, Object target, String name) {
        try {
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Selects the entry starting with the text on the current list, without firing it. */
    public Phone select(String start) {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) screen();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(start)) {
                int at = i;
                serially(() -> l.setSelectedIndex(at, true));
                return this;
            }
        }
        throw new AssertionError("No entry " + start + " on: " + text());
    }

    /** Fires the item command with this label on the item labelled so, as its soft key would. */
    public Phone pressItem(String label, String command) {
        Item it = field(label);
        if (it == null) {
            throw new AssertionError("No item " + label + " on: " + text());
        }
        for (Object o : (java.util.Vector<?>) get(Item.class, it, "commands")) {
            Command c = (Command) o;
            if (c.getLabel().equals(command)) {
                javax.microedition.lcdui.ItemCommandListener l =
                        (javax.microedition.lcdui.ItemCommandListener) get(Item.class, it, "commandListener");
                serially(() -> l.commandAction(c, it));
                return this;
            }
        }
        throw new AssertionError("No command " + command + " on item " + label);
    }

    @Override
    public void close() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // already ended
        }
    }
}
