/*
 * Runs the leaderboard round trip against LeaderboardServer on a free local port. Each play call
 * sets the GameController statics for one submission and runs App.run, which sends the score and
 * reads the ranking back into leaderboardNames and leaderboardScores. The paging part then drives
 * handleKey on page 16 and checks leaderboardOffset. The second test builds packets with
 * LeaderboardServer.packet and checks that GameController.readPacket rejects a flipped final byte
 * and length fields that are negative or too large.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;

/** The leaderboard client (GameController) with App.run against the stand-in server. */
public class LeaderboardTest {

    @BeforeClass
    public static void device() throws Exception {
        MidpTestSupport.init();
    }

    /** One run of App.run for a player entering a name with a best score in category 0. */
    static void play(String name, int score) {
        GameController.playerName = name;
        GameController.userId = null;
        GameController.nameChanged = true;
        GameController.bestScores[0] = score;
        GameController.onlineTask = 0;
        GameController.errorCode = -1;
        GameController.onlineRequestDone = false;
        new App().run();
        assertTrue(GameController.onlineRequestDone);
    }

    @Test
    public void scoresAreSentAndRanked() throws Exception {
        int port;
        // Binding to port 0 and closing again borrows a free port number for the server.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        LeaderboardServer server = LeaderboardServer.start(port, null);
        assertTrue(GameController.load());  // /adc: the server URL and the app id, as App.startApp loads them
        assertTrue(GameController.serverUrl.startsWith("http://127.0.0.1:"));
        // The loaded address only shows the expected local form; the client is pointed at the port
        // actually in use.
        GameController.serverUrl = "http://127.0.0.1:" + port + "/leaderboard";
        GameController.appVersion = "1.0.0";
        // the canvas only answers the locale here; its constructor would start the game thread
        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Object unsafe = u.get(null);
        GameController.currentScreen = (GameCanvas) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameCanvas.class);
        GameController.leaderboardCategory = 0;
        GameController.leaderboardMode = 0;
        GameController.endless = true;
        // The real pages are kept here and put back in finally, since the test swaps in its own.
        java.util.Vector[] pages = GameController.pages;
        try {
            play("ANN", 500);
            play("BOB", 900);
            assertEquals(-1, GameController.errorCode);
            assertEquals("BOB", GameController.leaderboardNames[0]);
            assertEquals(900, GameController.leaderboardScores[0]);
            assertEquals("ANN", GameController.leaderboardNames[1]);
            assertEquals(500, GameController.leaderboardScores[1]);
            // Eight more players make ten rows in all, one more than page 16 shows.
            for (int i = 0; i < 8; i++)
                play("P" + i, 10 + i);
            // page 16 shows 9 rows: Right pages to the tenth, Left comes back, a new ranking starts at its top
            GameController.pages = new java.util.Vector[23];
            GameController.currentScene = GameController.pages[16] = new java.util.Vector();
            GameController.sceneType = 1;
            GameController.transitionCounter = 0;
            // Action 5 is Right and 2 is Left. Ranked BOB, ANN, then P7 down to P0, index 9 is P0,
            // the lowest score; a second Right stays on that page.
            GameController.handleKey(0, 5);
            assertEquals(9, GameController.leaderboardOffset);
            assertEquals("P0", GameController.leaderboardNames[GameController.leaderboardOffset]);
            GameController.handleKey(0, 5);
            assertEquals(9, GameController.leaderboardOffset);
            GameController.handleKey(0, 2);
            assertEquals(0, GameController.leaderboardOffset);
            GameController.handleKey(0, 5);
            // DAN is the eleventh entry, and the new ranking resets the offset to 0.
            play("DAN", 5);
            assertEquals(0, GameController.leaderboardOffset);
            assertEquals(11, GameController.leaderboardCount);
        } finally {
            GameController.pages = pages;
            GameController.currentScene = null;
            server.stop();
        }
        play("CAT", 100);   // server stopped: the error path
        assertEquals(1, GameController.errorCode);
    }

    static byte[] packet() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF("ANN");
        ByteArrayOutputStream n = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(n);
        // The body is the short 12, the record's size, and then the UTF record for "ANN".
        out.writeShort(12);
        out.writeShort(b.size());
        out.write(b.toByteArray());
        return LeaderboardServer.packet(n.toByteArray());
    }

    static boolean read(byte[] packet) throws IOException {
        GameController.beginRequest(null);
        return GameController.readPacket(new DataInputStream(new ByteArrayInputStream(packet)));
    }

    @Test
    public void readerRefusesBadCrcAndLength() throws Exception {
        byte[] p = packet();
        assertTrue(read(p.clone()));
        // With the last byte flipped, the check fails and readPacket returns false rather than
        // throwing.
        p[p.length - 1] ^= 1;
        assertFalse(read(p));
        p = packet();
        p[12] = (byte) 0x80;    // negative length
        try { read(p); fail(); } catch (IOException expected) { }
        p[12] = 0; p[13] = 0x40; // 4 MB, over the 2 MB bound
        try { read(p); fail(); } catch (IOException expected) { }
    }
}
