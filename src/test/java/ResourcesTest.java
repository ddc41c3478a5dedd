import static org.junit.Assert.*;

import org.junit.Test;

/** One resource of each kind through GameController's resource manager, as the program loads them. */
public class ResourcesTest {
    @Test
    public void eachKindLoadsFromTheHeaderAndItsDataFiles() throws Exception {
        MidpTestSupport.initResources();
        // As the asserts use them: 0 and 33 are images, 139 is font data, 164 a text, 489 AMR
        // audio and 273 a 232 by 240 byte block.
        int[] ids = {0, 33, 139, 164, 489, 273};
        GameController.setFlags(ids, 1);
        GameController.applyRequests();
        assertEquals(240, GameController.getImage(0).getWidth());
        assertEquals(0, GameController.getImage(33).getWidth() % 70);
        assertEquals(0, GameController.getImage(33).getHeight() % 70);
        assertTrue(GameController.loadFont(GameController.getBytes(139), 18, -2, 0, 0xFFFFFF).stringWidth("Play") > 0);
        assertEquals("#!AMR\n", new String(GameController.getBytes(489), 0, 6, "ISO-8859-1"));
        assertEquals(232 * 240, GameController.getBytes(273).length);
        String english = GameController.getString(164);
        assertTrue(english.length() > 0);
        // dimension 0 is the language: every variant of a text resolves
        GameController.setDimension(0, 3);
        GameController.setResourceFlags(164, 1);
        GameController.applyRequests();
        assertNotNull(GameController.getString(164));
        // Set back to 0 so the language choice does not carry into later tests.
        GameController.setDimension(0, 0);
        // TableReader reads raw data the same way
        assertEquals(6 * 6, new TableReader().readBytes(60).length);
    }
}
