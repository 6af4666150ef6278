/*
 * Opens the help pages once and runs the tests in name order against one running MIDlet, so each
 * test starts where the one before left demo play. The save buffer and statistics are copied
 * before any demo runs, and later tests compare against these copies to show that demo play leaves
 * both untouched.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Demo play of Golf (help page 0, level 2: recordings p995 and p992) from the help pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    static int[] saves, stats;

    @BeforeClass
    public static void boot() throws Exception {
        Host.bootToMainMenu();
        // Main-menu entry 3 opens screen 9. Right is then pressed at most six times until page 0
        // shows, waiting each time for the slide to end.
        BaseCanvas.selectItem(BaseCanvas.screens[2], 3);
        Host.press('5');
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[9], 5000);
        for (int i = 0; i < 6 && GameScreen.currentPage != 0; i++) {
            Host.press('6');
            Host.waitFor(() -> GameScreen.slideDirection == 0, 3000);
        }
        // These are copies, since the game writes both arrays in place.
        saves = SolitaireGame.saveBuffer.clone();
        stats = SolitaireGame.stats.clone();
    }

    static int[] stock() {
        // Only the first heights[0] entries are cards, so the copy stops there.
        int[] cards = new int[SolitaireGame.heights[0]];
        System.arraycopy(SolitaireGame.pileCards[0], 0, cards, 0, cards.length);
        return cards;
    }

    @Test
    public void a_fireOnAGamePagePlaysItsFirstRecordingOnItsOwn() throws Exception {
        Host.press('5');
        Host.waitFor(() -> SolitaireGame.playing && SolitaireGame.replayState == 3 && SolitaireGame.game instanceof BasicGame, 10000);
        assertEquals(0, SolitaireGame.variant);
        assertEquals(17, SolitaireGame.heights[0]);
        // The recording turns stock cards and plays column cards onto the waste.
        Host.waitFor(() -> SolitaireGame.heights[1] >= 3 && SolitaireGame.heights[0] < 17, 20000);
    }

    @Test
    public void b_rightSwitchesToTheNextRecordingThroughTheWipe() throws Exception {
        int[] before = stock();
        Host.press('6');
        // Phase 20 shows first. The second recording (variant 1) then starts at rest with an empty
        // waste.
        Host.waitFor(() -> SolitaireGame.phase == 20, 3000);
        Host.waitFor(() -> SolitaireGame.variant == 1 && SolitaireGame.phase == 1 && SolitaireGame.replayState == 3, 10000);
        assertEquals(0, SolitaireGame.heights[1]);
        assertFalse(java.util.Arrays.equals(before, stock()));
    }

    @Test
    public void c_theEndMarkerOfTheLastRecordingEndsDemoPlay() throws Exception {
        // Play returns to screen 9 with canvas state -2 once the last recording's end marker is
        // read.
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[9] && GameCanvas.state == -2, 30000);
        assertFalse(SolitaireGame.playing);
        assertArrayEquals(saves, SolitaireGame.saveBuffer);
        assertArrayEquals(stats, SolitaireGame.stats);
        // The soft key quits demo play at once.
        Host.press('5');
        Host.waitFor(() -> SolitaireGame.playing && SolitaireGame.replayState == 3, 10000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[9] && !SolitaireGame.playing, 5000);
        assertArrayEquals(saves, SolitaireGame.saveBuffer);
    }

    @Test
    public void d_aRecordingMadeInPlayReplaysFromItsStartOp() throws Exception {
        // Golf on a saved position: the stock holds 50 and 51 with 51 on top, the waste is empty,
        // and the columns hold one card each, 0 to 6.
        Host.startSaved(0, 0, 9, 9, 0, null, new int[]{50, 51}, Host.NONE, Host.a(0), Host.a(1), Host.a(2), Host.a(3), Host.a(4), Host.a(5), Host.a(6));
        Host.waitFor(() -> GameCanvas.paintState != 1, 1000);
        SolitaireGame.replayState = 0;
        SolitaireGame.runStep();
        SolitaireGame.runStep(); // the start op 42
        // FIRE with the cursor on the stock (cursor 0) turns 51 onto the empty waste when
        // replayed, which the final assert checks.
        SolitaireGame.recordOp(Host.FIRE);
        SolitaireGame.recordOp(42);
        SolitaireGame.recordOp(42);
        SolitaireGame.runStep();
        // Replay is over when replayState is back at 0.
        Host.waitFor(() -> SolitaireGame.replayState == 0, 5000);
        assertArrayEquals(Host.a(51), Host.pile(1));
    }
}
