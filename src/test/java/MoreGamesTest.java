/*
 * Tests MoreGamesScreen and its helpers. One end-to-end run goes through the catalogue served by
 * CatalogueServer; unit checks cover mergeEntries, GameController's list, record and value
 * readers, and RequestThread.readValue. The end-to-end test answers getAppProperty from a table of
 * Mg- properties through a MicroEmulator proxy and loads Scenario through a MIDletClassLoader. It
 * then drives MenuManager with key presses, waiting after each for the screen's state number. The
 * readValue tests build values as a tag byte, an int length and a body, and check which lengths
 * fit the reply size that was set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

public class MoreGamesTest {

    // MoreGamesScreen's data is read through "".getClass().getResourceAsStream, which finds the
    // jar's resources only in classes MicroEmulator's MIDletClassLoader has loaded and rewritten.
    @Test
    public void fetchesCatalogueEntryAndPictureThroughHost() throws Exception {
        MidpTestSupport.init();
        CatalogueServer server = new CatalogueServer(0);
        // sms.log names a temporary file where the sent message is recorded; the scenario reads it
        // back near the end.
        System.setProperty("sms.log", java.io.File.createTempFile("sms", ".log").getPath());
        try {
            final Hashtable props = new Hashtable();
            props.put("Mg-navigation", "wap");
            props.put("Mg-Impl", "test");
            props.put("Mg-Server", "http://127.0.0.1:" + server.port() + "/");
            props.put("Mg-Own", "top");
            props.put("Mg-Groups", "top,solo");
            props.put("Mg-Group-top", "maze2,puzzle");
            props.put("Mg-Sms", "Y");
            // the JAD's properties for MIDlet.getAppProperty
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getAppProperty") ? props.get(a[0])
                            : m.getName().equals("getResourceAsStream") ? getClass().getResourceAsStream((String) a[0])
                            : m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? (Object) 0 : null));
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("relaxed");
            config.addAppClass("GameController");
            config.addAppClass("MoreGamesTest");
            MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
            loader.configure(config, true);
            // as org.microemu.app.Common sets its MIDlet loader up
            loader.disableClassPreporcessing(Injected.class);
            loader.disableClassPreporcessing(MIDletThread.class);
            loader.disableClassPreporcessing(MIDletTimer.class);
            loader.disableClassPreporcessing(MIDletTimerTask.class);
            loader.disableClassPreporcessing(CatalogueServer.class);
            MIDletResourceLoader.classLoader = loader;
            ((Runnable) loader.loadClass("MoreGamesTest$Scenario").newInstance()).run();
        } finally {
            server.stop();
        }
    }

    public static class Scenario implements Runnable {
        public void run() {
            try {
                GameController.app = new App();
                GameController.display = Display.getDisplay(GameController.app);
                GameController.selectedLanguage = 0;
                MenuManager host = GameController.menuManager;

                // show(0, null) opens module 0, and the run waits for state 2 before pressing
                // keys.
                host.show(0, null);
                MoreGamesScreen screen = (MoreGamesScreen) host.getModule(0);
                await(screen, 2);
                // rows of group "top": maze2, puzzle, then the server's row
                press(host, host.getKeyCode(Canvas.DOWN));
                press(host, host.getKeyCode(Canvas.DOWN));
                press(host, -6);
                await(screen, 9);
                press(host, -6);
                await(screen, 2);
                check(screen.entriesById.containsKey("web"), "group web fetched");
                // the fetched member srv1 is the third row; its description and picture come next
                press(host, host.getKeyCode(Canvas.DOWN));
                press(host, host.getKeyCode(Canvas.DOWN));
                press(host, -6);
                // The picture arrives on another thread, so entry[5] is polled every 50 ms for up
                // to 10 s.
                long end = System.currentTimeMillis() + 10000;
                while (!(((Object[]) screen.entriesById.get("srv1"))[5] instanceof Image) && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                Object[] entry = (Object[]) screen.entriesById.get("srv1");
                check(entry[5] instanceof Image, "picture fetched");
                check(CatalogueServer.find("srv1")[2].equals(entry[2]), "description fetched");
                await(screen, 3);
                // the link prompt, turned sideways and back: back still returns to the entry
                press(host, -6);
                await(screen, 4);
                // At 320x240 the screen moves to state 6, and going back to the device's own size
                // brings back state 4.
                turn(host, 320, 240);
                await(screen, 6);
                turn(host, -1, -1);
                await(screen, 4);
                press(host, -7);
                await(screen, 3);
                // key 0: the link by SMS to a number, through GameController's module and the sms stand-in
                press(host, 48);
                await(screen, 13);
                press(host, -6);
                await(screen, 10);
                // The number is typed into numberBox, and the private okCommand is sent as if it
                // had been chosen, which leads to state 12.
                screen.numberBox.setString("5551234");
                Field ok = MoreGamesScreen.class.getDeclaredField("okCommand");
                ok.setAccessible(true);
                host.commandAction((Command) ok.get(screen), screen.numberBox);
                await(screen, 12);
                String sent = new String(Files.readAllBytes(Paths.get(System.getProperty("sms.log"))), "UTF-8");
                // The recorded line must begin with the number and a tab, and must contain the
                // /get/srv1 link.
                check(sent.startsWith("5551234\t") && sent.contains("/get/srv1"), "sms recorded: " + sent);
                // Three backs lead to state 3, then to the list in state 2, then to state 15.
                press(host, -7);
                await(screen, 3);
                press(host, -7);
                await(screen, 2);
                press(host, -7);
                await(screen, 15);
            } catch (Exception e) {
                // Checked exceptions are wrapped because run cannot throw them; the test fails
                // either way.
                throw new RuntimeException(e);
            }
        }

        private static void check(boolean condition, String what) {
            if (!condition) {
                throw new AssertionError(what);
            }
        }

        /** The host's size as the device reports it after a turn (-1: the device's own). */
        private static void turn(MenuManager host, int width, int height) throws Exception {
            // The fields are looked up on Displayable, the class that declares them, and written
            // on host.
            Field w = Displayable.class.getDeclaredField("width");
            Field h = Displayable.class.getDeclaredField("height");
            w.setAccessible(true);
            h.setAccessible(true);
            w.setInt(host, width);
            h.setInt(host, height);
        }

        private static void press(MenuManager host, int keyCode) throws InterruptedException {
            host.keyPressed(keyCode);
            // The 250 ms pause gives the screen's threads time to react before the next key.
            Thread.sleep(250);
        }

        private static void await(MoreGamesScreen screen, int state) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // Polls every 50 ms for up to 10 s, then fails with both the expected and the actual
            // state.
            while (screen.state != state && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            check(screen.state == state, "state " + state + ", not " + screen.state);
        }
    }

    @Test
    public void mergeKeepsTheFetchedGroupsWhenTheSelectedOneIsGone() throws Exception {
        MidpTestSupport.init();
        // A blank screen with only entriesById and itemGroups set is enough for mergeEntries;
        // group 0 starts as just "top".
        MoreGamesScreen screen = (MoreGamesScreen) MenuFlowTest.blank(MoreGamesScreen.class);
        screen.entriesById = new Hashtable();
        screen.entriesById.put("top", new Object[] {"top", "Top", "", null, "", "", "0", "0"});
        screen.entriesById.put("web", new Object[] {"web", "Web", "", null, "", "", "0", "0"});
        Field groups = MoreGamesScreen.class.getDeclaredField("itemGroups");
        groups.setAccessible(true);
        groups.set(screen, new String[][] {{"top"}});
        // "top" is selected (groupIndex 0) and the fetched list names "web" alone
        screen.mergeEntries(null, null, "web", new Object[] {"web,top"});
        // Group 0 takes the fetched order, web then top, and savedState comes out as 2.
        assertArrayEquals(new String[] {"web", "top"}, ((String[][]) groups.get(screen))[0]);
        assertEquals(2, screen.savedState);
    }

    @Test
    public void catalogueListsAndRecords() throws Exception {
        MidpTestSupport.init();
        // Only whole comma-separated items match: "maze" is found in x,mazes,maze but not in
        // top,mazes.
        assertTrue(GameController.matchesList("x,mazes,maze", "maze"));
        assertFalse(GameController.matchesList("top,mazes", "maze"));
        // A resource that does not exist gives null.
        assertNull(GameController.findRecord(1, "/missing.bin", "common"));
        // a stream that hands over one byte a read, as a jar's can
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Tag 0, the int length 5 and five UTF-8 bytes make up one string value.
        out.writeByte(0);
        out.writeInt(5);
        out.write("maze2".getBytes("UTF-8"));
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // readValue has to keep reading until all five bytes have arrived, although each read
        // yields only one.
        assertEquals("maze2", GameController.readValue(new DataInputStream(slow)));
    }

    private static Object read(int expectedSize, byte[] data) throws IOException {
        // The thread is never started; only expectedSize is set, as the reply size the lengths are
        // checked against.
        RequestThread thread = new RequestThread(null);
        thread.expectedSize = expectedSize;
        return thread.readValue(new DataInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] value(int tag, int length, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(tag);
        out.writeInt(length);
        // Tag 3 writes an element count after the length; every other tag writes that many zero
        // bytes, and none when the length is negative.
        if (tag == 3) {
            out.writeInt(count);
        } else {
            out.write(new byte[Math.max(length, 0)]);
        }
        return bytes.toByteArray();
    }

    @Test
    public void readValueTakesALengthThatFitsTheReply() throws IOException {
        // 1 tag byte + 4 length bytes + 5 body bytes = 10, an exact fit. A tag-3 value with count
        // 0 is an empty array, and tag 1 reads as null.
        assertEquals("\0\0\0\0\0", read(10, value(0, 5, 0)));
        assertEquals(0, ((Object[]) read(9, value(3, 4, 0))).length);
        assertNull(read(10, value(1, 2, 0)));
    }

    @Test
    public void readValueRejectsNegativeOrOverlongLengths() throws IOException {
        // Each case is {tag, length, count}: a negative length; a length of 6, where 5 + 6 = 11
        // overruns 10; a tag-2 length of 100; and tag-3 counts of -1 and 1000.
        int[][] cases = {{0, -1, 0}, {0, 6, 0}, {2, 100, 0}, {3, 8, -1}, {3, 8, 1000}};
        for (int i = 0; i < cases.length; i++) {
            try {
                read(10, value(cases[i][0], cases[i][1], cases[i][2]));
                fail("case " + i);
            } catch (IOException expected) {
            }
        }
    }
}
