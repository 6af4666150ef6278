import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Golf (menu page 0, level 2) played through the keys from saved positions. */
public class BasicGameTest extends Host {
    // Cards: suit * 13 + rank, rank 0 the ace, 12 the king.

    @BeforeClass
    public static void boot() throws Exception {
        bootToMainMenu();
    }

    /** Starts Golf on a saved position: piles 0..8 (stock, waste, columns; bottom card first). */
    static void start(int selected, int[]... piles) throws Exception {
        // Type 0, the cursor as word with state 0, and nine piles, all fixed. No pile gets an info
        // word, so the null down is never read.
        startSaved(0, selected, 9, 9, 0, null, piles);
    }

    @Test
    public void playsACardOfTheDealOntoTheWaste() throws Exception {
        // Columns of five: column 4 (pile 6) ends in the queen 24; the stock's top is the king 51.
        int[][] deal = new int[9][];
        deal[0] = new int[17];
        for (int i = 0; i < 17; i++) {
            // The stock is 35..51, bottom first: 17 cards, with 51 = 3 × 13 + 12, a king, on top.
            deal[0][i] = 35 + i;
        }
        deal[1] = NONE;
        for (int p = 2; p < 9; p++) {
            deal[p] = new int[5];
            for (int i = 0; i < 5; i++) {
                // Column p - 2 holds 5(p - 2) to 5(p - 2) + 4, so pile 6 ends in 24 = 13 + 11, a
                // queen.
                deal[p][i] = (p - 2) * 5 + i;
            }
        }
        start(0, deal);
        // The first FIRE turns the king onto the empty waste; the last plays the queen, one rank
        // below, onto it.
        keys(FIRE, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertArrayEquals(a(51, 24), pile(1));
        assertArrayEquals(a(20, 21, 22, 23), pile(6));
        assertEquals(16, SolitaireGame.heights[0]);
        assertEquals(6, SolitaireGame.selected);
        // The save: 16 stock cards after the 4 header words and the stock's length, then the waste.
        assertEquals(3, SolitaireGame.saveBuffer[200]);
        // Word 1 is the cursor, pile 6, with state 0.
        assertEquals(6, SolitaireGame.saveBuffer[201]);
        // 200 + 4 + 1 + 16 = 221 holds the waste's length, 2; 222 and 223 hold 51 and 24.
        assertEquals(2, SolitaireGame.saveBuffer[221]);
        assertEquals(24, SolitaireGame.saveBuffer[223]);
    }

    @Test
    public void refusesACardTwoRanksAwayDrawsAndUndoes() throws Exception {
        // Waste: a 6 (rank 5). Column 1 an 8 (rank 7), column 2 a 7 (rank 6); stock top a 7 (45).
        start(2, a(40, 45), a(5), a(7), a(19));
        press(FIRE);
        assertEquals("the refused card flashes", 13, SolitaireGame.phase);
        waitFor(() -> SolitaireGame.phase == 1, 5000);
        assertArrayEquals(a(7), pile(2));
        assertArrayEquals(a(5), pile(1));
        assertEquals("nothing to undo", -1, GameBase.focusPile);
        keys(RIGHT, FIRE);
        assertArrayEquals(a(5, 19), pile(1));
        assertEquals("the cursor leaves the emptied column", 2, SolitaireGame.selected);
        // The stock's 45 goes onto the rank-6 waste card, so turning needs no rank match.
        keys(UP, FIRE);
        assertArrayEquals(a(40), pile(0));
        assertArrayEquals(a(5, 19, 45), pile(1));
        keys(UNDO);
        assertArrayEquals(a(40, 45), pile(0));
        assertArrayEquals(a(5, 19), pile(1));
        keys(UNDO);
        assertArrayEquals(a(19), pile(3));
        assertArrayEquals(a(5), pile(1));
        assertEquals(3, SolitaireGame.selected);
        // A third undo finds nothing left and changes nothing.
        keys(UNDO);
        assertArrayEquals(a(19), pile(3));
        assertEquals(-1, GameBase.focusPile);
    }

    @Test
    public void endsWonWhenTheColumnsAreClearedAndLostWhenStuck() throws Exception {
        // The last column card, a 2 (rank 1), onto an ace: won although the stock holds a card.
        start(2, a(0), a(13), a(1));
        // Read before play, so only this game's win is counted.
        int wins = SolitaireGame.stats[5];
        press(FIRE);
        waitFor(() -> GameBase.locked, 5000);
        waitEnd(2);
        assertTrue(SolitaireGame.gameWon);
        assertEquals(wins + 1, SolitaireGame.stats[5]);
        assertEquals("the won game is no longer saved", 0, SolitaireGame.saveBuffer[200]);

        // After the 2 goes up and the stock's last card, an 8, is turned, the 4 (rank 3) is stuck.
        start(2, a(20), a(13), a(14), a(3));
        keys(FIRE);
        assertEquals("the stock still holds a card", false, GameBase.locked);
        keys(UP);
        press(FIRE);
        waitFor(() -> GameBase.locked, 5000);
        assertArrayEquals(a(13, 14, 20), pile(1));
        waitFor(() -> SolitaireGame.phase == 666 && !SolitaireGame.gameWon, 5000);
        // A loss leaves the win count unchanged.
        assertEquals(wins + 1, SolitaireGame.stats[5]);
    }
}
