import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** FreeCell (menu page 2, level 1, class SpiderGame) played through the keys from saved positions. */
public class SpiderGameTest extends Host {
    // Cards: suit * 13 + rank, rank 0 the ace. Suits 0 and 2 are one colour, 1 and 3 the other.

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
        waitFor(() -> GameCanvas.state == -2, 10000);
    }

    /** Starts FreeCell on a saved position: piles 0..15 (cells, foundations, columns; bottom card first). */
    static void start(int selected, int[]... piles) throws Exception {
        startSaved(2, selected, 16, 16, 0, null, piles);
    }

    @Test
    public void movesACardOfADealToAFreeCell() throws Exception {
        // Dealt in rows: column 8 holds 0, 8, ..., 48, the 10 of suit 3 on top.
        int[][] deal = new int[16][];
        for (int p = 0; p < 16; p++) {
            // Eight empty cells and foundations, then four columns of seven and four of six: 28 +
            // 24 = 52.
            deal[p] = new int[p < 8 ? 0 : p < 12 ? 7 : 6];
        }
        for (int i = 0; i < 52; i++) {
            deal[8 + i % 8][i / 8] = i;
        }
        start(8, deal);
        // Fire takes the top card, up goes to the free cells, and fire drops the card in cell 0.
        keys(FIRE, UP, FIRE);
        assertArrayEquals(a(48), pile(0));
        assertArrayEquals(a(0, 8, 16, 24, 32, 40), pile(8));
        assertEquals("the cursor goes back to the column", 8, SolitaireGame.selected);
        // A non-zero saveBuffer[100] marks a saved game; it is 0 once the game is won below.
        assertEquals(2, SolitaireGame.saveBuffer[100]);
        assertEquals("the cell's length in the save", 1, SolitaireGame.saveBuffer[104]);
    }

    @Test
    public void refusesWrongColoursAndOverlongRunsAndMovesARunThroughACell() throws Exception {
        // One free cell (3), no empty column: runs of two at most. Column 10 holds the run
        // 7 of suit 1, 6 of suit 0, 5 of suit 1; column 11 the 7 of suit 3.
        start(8, a(20), a(21), a(22), NONE, NONE, NONE, NONE, NONE,
                a(6), a(33), a(19, 5, 17), a(45), a(30), a(31), a(32), a(34));
        keys(FIRE, RIGHT, FIRE);
        assertArrayEquals("a 7 of suit 0 on an 8 of suit 2: back", a(6), pile(8));
        assertArrayEquals(a(33), pile(9));
        // A refused move leaves nothing to undo.
        assertEquals("nothing to undo", -1, GameBase.focusPile);
        keys(RIGHT, RIGHT, FIRE, UP, UP);
        // Up past the most cards that may move wraps back to one: 1, 2, then 1.
        assertEquals("three cards would need two free cells", 1, SolitaireGame.heldCount);
        keys(UP, FIRE);
        assertEquals(7, SolitaireGame.phase);
        assertTrue(SpiderGame.flagged);
        assertArrayEquals("the 5 is parked in the free cell", a(17), pile(3));
        assertEquals(1, SpiderGame.stackCounts[3] >> 8);
        keys(RIGHT, FIRE);
        assertArrayEquals(a(45, 5, 17), pile(11));
        assertArrayEquals(a(19), pile(10));
        assertEquals(0, SolitaireGame.heights[3]);
        assertFalse(SpiderGame.flagged);
        keys(UNDO);
        assertArrayEquals(a(19, 5, 17), pile(10));
        assertArrayEquals(a(45), pile(11));
        keys(RUN);
        assertEquals("'1' takes the longest run that can move", 7, SolitaireGame.phase);
        keys(UP, FIRE);
        assertArrayEquals("no run on a cell", a(19, 5, 17), pile(10));
    }

    @Test
    public void playsToTheFoundationUndoesAndWins() throws Exception {
        int[][] won = new int[16][];
        for (int p = 0; p < 16; p++) {
            // Foundations 4..7 hold suits 0..3 from the ace up, full except for the queen and king
            // of suit 3. Every other pile is empty.
            won[p] = new int[p > 3 && p < 8 ? p < 7 ? 13 : 11 : 0];
            for (int i = 0; i < won[p].length; i++) {
                won[p][i] = (p - 4) * 13 + i;
            }
        }
        // The king of suit 3 under its queen in column 8.
        won[8] = a(51, 50);
        start(8, won);
        int wins = SolitaireGame.stats[3];
        // The queen goes to foundation 7.
        keys(FIRE, UP, LEFT, FIRE);
        assertEquals(12, SolitaireGame.heights[7]);
        keys(UNDO);
        assertArrayEquals(a(51, 50), pile(8));
        assertEquals(11, SolitaireGame.heights[7]);
        // The queen goes up again and the king is picked up. Its drop is pressed on its own so the
        // wait can watch the end.
        keys(FIRE, UP, LEFT, FIRE, FIRE, UP, LEFT);
        press(FIRE);
        waitFor(() -> GameBase.locked, 5000);
        assertEquals(13, SolitaireGame.heights[7]);
        waitEnd(1);
        assertTrue(SolitaireGame.gameWon);
        // stats[3] counts FreeCell wins.
        assertEquals(wins + 1, SolitaireGame.stats[3]);
        assertEquals("the won game is no longer saved", 0, SolitaireGame.saveBuffer[100]);
    }
}
