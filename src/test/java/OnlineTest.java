/*
 * Drives the online menu by key presses while a local score server answers at the URL given at
 * boot. The tests run in name order on one shared MIDlet, so each ends back on screen 14, and
 * later tests rely on earlier state such as the name "Ace" typed in the second test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online menu (screen 14) against the score server stand-in, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    @BeforeClass
    public static void boot() throws Exception {
        // ScoreServer.start returns the port number that goes into the Score-URL the MIDlet reads.
        Host.bootToMainMenu("Score-URL: http://127.0.0.1:" + ScoreServer.start(0) + "/scores");
        choose(2, '8', 14);
    }

    static void waitScreen(int n) throws Exception {
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[n], 5000);
    }

    /** Moves the focus to item id with key, chooses it and waits for screen next. */
    static void choose(int id, int key, int next) throws Exception {
        // At most three moves, so a wrong id cannot loop forever; the wait for screen next then
        // fails instead.
        for (int i = 0; i < 3 && BaseCanvas.selectedIndex != id; i++) {
            Host.press(key);
        }
        Host.press('5');
        waitScreen(next);
    }

    /** Opens the name screen and clears the name with the left key. */
    static void clearName() throws Exception {
        choose(1, '8', 18);
        // Stops as soon as the text is empty; a name longer than eleven presses can clear makes
        // the assertion fail.
        for (int i = 0; i < 11 && App.nameInput.getText().length() > 0; i++) {
            Host.press(-61);
        }
        assertEquals("", App.nameInput.getText());
    }

    @Test
    public void a_aBlankNameStillGetsTheTables() throws Exception {
        assertEquals("", SolitaireGame.resultText);
        choose(0, '8', 12);
        Host.waitFor(() -> GameScreen.loadState == 4, 5000);
        // The server holds no records yet, so all five page counts stay zero.
        assertArrayEquals(new int[5], SolitaireGame.recordCounts);
        Host.press(Host.RIGHT_SOFT);
        waitScreen(14);
    }

    @Test
    public void a_aNameIsTypedWithThePhoneKeys() throws Exception {
        clearName();
        for (char key : "*2*22233".toCharArray()) {
            Host.press(key);
        }
        assertEquals("Ace", App.nameInput.getText());
        Host.press(Host.LEFT_SOFT);
        waitScreen(15);
        assertEquals("Ace", SolitaireGame.resultText);
    }

    @Test
    public void b_scoresAreReportedAndTheServersTablesShown() throws Exception {
        // Stats become 10, 9, ..., 1, so each uploaded value shows which index it came from.
        for (int i = 0; i < 10; i++) {
            SolitaireGame.stats[i] = 10 - i;
        }
        choose(1, '6', 12);
        Host.waitFor(() -> GameScreen.loadState == 4, 5000);
        for (int page = 0; page < 5; page++) {
            // The record for page p carries stats 2m and 2m+1 for m = mapPageIndex(p): m = 0 gives
            // {1, 10, 9, 1}, and m = 2 gives {1, 6, 5, 1}.
            int stat = GameScreen.mapPageIndex(page) * 2;
            assertEquals(1, SolitaireGame.recordCounts[page]);
            assertArrayEquals(new int[]{1, 10 - stat, 9 - stat, 1}, SolitaireGame.records[page][0]);
            assertEquals("Ace", SolitaireGame.recordNames[page][0]);
        }
        Host.press(Host.RIGHT_SOFT);
        waitScreen(14);
    }

    @Test
    public void b_twoFramesBeforeTheLoaderRunsStartOneLoad() throws Exception {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(132, 176).getGraphics();
        // With no load running, two draws of item 21 come before the loader thread gets a turn;
        // reaching state 3 shows they still start a load.
        GameScreen.loadState = -1;
        GameScreen.drawPageItem(g, 21, 0, 0, 60, 4);
        GameScreen.drawPageItem(g, 21, 0, 0, 60, 4);
        Host.waitFor(() -> GameScreen.loadState == 3, 5000);
    }

    @Test
    public void c_anEmptyNameIsRefused() throws Exception {
        clearName();
        Host.press(Host.LEFT_SOFT);
        waitScreen(15);
        // The refused empty name leaves the "Ace" from the earlier test in both the result and the
        // input field.
        assertEquals("Ace", SolitaireGame.resultText);
        assertEquals("Ace", App.nameInput.getText());
        Host.press(Host.RIGHT_SOFT);
        waitScreen(14);
    }

    @Test
    public void d_aServerThatIsNotThereShowsTheFailure() throws Exception {
        ScoreServer.stop();
        int[][][] tables = SolitaireGame.records;
        choose(0, '8', 12);
        Host.waitFor(() -> GameScreen.loadState == 2, 10000);
        // The failed fetch must keep the very same tables object in place.
        assertSame(tables, SolitaireGame.records);
        Host.press(Host.RIGHT_SOFT);
        waitScreen(14);
    }

    @Test
    public void e_resetClearsTheStatistics() throws Exception {
        // Item 2 opens screen 16, whose item 1, reached with '6', resets the statistics and
        // returns to screen 14.
        choose(2, '8', 16);
        choose(1, '6', 14);
        assertArrayEquals(new int[10], SolitaireGame.stats);
    }
}
