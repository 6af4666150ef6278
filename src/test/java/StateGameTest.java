/*
 * Plays Klondike through the key helpers inherited from Host. Every test begins with start, which
 * sets the draw-three and three-pass options and passes startSaved the level, the cursor with
 * StateGame.state packed above bit 8, and the piles, or none for a new deal. Results are read back
 * through pile, heights and pileInfo, whose bits above 8 hold a pile's face-down count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Klondike (menu page 1, level 0, class StateGame) played through the keys from saved positions. */
public class StateGameTest extends Host {
    // Cards: suit * 13 + rank, rank 0 the ace. Suits 0 and 2 are one colour, 1 and 3 the other.
    static final int[] OPEN = {}; // no face-down cards

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
        waitFor(() -> GameCanvas.state == -2, 10000);
    }

    /**
     * Starts Klondike on a saved position: cursor, StateGame.state, options, face-down count of each
     * column, piles 0..14 (stock, waste 1..3, foundations, columns; bottom card first) or a new deal.
     */
    static void start(int selected, int state, boolean drawThree, boolean passes, int[] down, int[]... piles) throws Exception {
        SolitaireGame.drawThree = drawThree;
        SolitaireGame.threePasses = passes;
        // With cursor 12 and state 2, the word is 12 + (2 << 8) = 524.
        startSaved(1, selected + (state << 8), 15, 8, 2, down, piles);
    }

    @Test
    public void dealsANewGame() throws Exception {
        start(0, 0, false, true, OPEN);
        long seen = 0;
        for (int p = 0; p < 15; p++) {
            // The stock holds 24, columns 8..14 hold 1..7, and the waste and foundations are
            // empty: 24 + 28 = 52 cards.
            assertEquals(p == 0 ? 24 : p > 7 ? p - 7 : 0, SolitaireGame.heights[p]);
            for (int c : pile(p)) {
                seen |= 1L << c;
            }
        }
        // One bit per card, all 52 set, with 52 cards in all, means each card was dealt exactly
        // once.
        assertEquals((1L << 52) - 1, seen);
        // The seven-card column has six cards face down.
        assertEquals(6, SolitaireGame.pileInfo[14] >> 8);
        assertEquals("three passes: two redeals", 2, StateGame.state);
    }

    @Test
    public void movesACardOntoAColumnAndTurnsUpTheCardUnder() throws Exception {
        // The cards in order: column c holds c face-down cards and one face up, the stock 28..51.
        int[][] deal = new int[15][0];
        for (int p = 8, k = 0; p < 16; p++) {
            // p % 15 sends p = 15 to the stock, so columns 8..14 take cards 0..27 and the stock
            // takes 28..51.
            int[] cards = deal[p % 15] = new int[p < 15 ? p - 7 : 24];
            for (int i = 0; i < cards.length; i++) {
                cards[i] = k++;
            }
        }
        // The 2 of suit 1 from column 5 onto the 3 of suit 0 of column 2.
        start(12, 0, false, false, new int[]{0, 1, 2, 3, 4, 5, 6}, deal);
        keys(FIRE, LEFT, LEFT, LEFT, FIRE);
        assertArrayEquals(a(1, 2, 14), pile(9));
        assertArrayEquals(a(10, 11, 12, 13), pile(12));
        // The column started with four cards face down.
        assertEquals("turned up", 3, SolitaireGame.pileInfo[12] >> 8);
        assertEquals(12, SolitaireGame.selected);
    }

    @Test
    public void refusesASameColourMoveAndTakesKingsRunsAndFoundationCards() throws Exception {
        start(12, 0, false, false, OPEN, a(50), a(14), NONE, NONE, NONE, NONE, NONE, NONE, NONE, a(51), a(31), a(13), a(4), a(11, 23));
        // Card 4 is the 5 of suit 0 and card 31 the 6 of suit 2; they are one colour, so the move
        // is refused.
        keys(FIRE, LEFT, LEFT, FIRE);
        assertArrayEquals("same colour", a(4), pile(12));
        assertArrayEquals(a(31), pile(10));
        keys(LEFT, LEFT, LEFT, FIRE, LEFT, FIRE);
        assertArrayEquals("king", a(51), pile(8));
        keys(LEFT, RUN, RIGHT, RIGHT, FIRE);
        // The queen 11 of suit 0 and the jack 23 of suit 1 go onto the king 51 of suit 3.
        assertArrayEquals("'1' carries the run", a(51, 11, 23), pile(8));
        // The ace: fire, up to the foundation that takes it, fire; then the 2 from the waste.
        keys(RIGHT, RIGHT, FIRE, UP, FIRE);
        // Card 13 is the ace of suit 1; card 14, its 2, then comes from the waste.
        assertArrayEquals(a(13), pile(4));
        keys(LEFT, FIRE, RIGHT, FIRE);
        assertArrayEquals(a(13, 14), pile(4));
    }

    @Test
    public void drawsThreeAndRedealsTwiceOnlyWithThreePasses() throws Exception {
        start(0, 2, true, true, OPEN, a(0, 1, 2, 3, 4), NONE, NONE, NONE, NONE, NONE, NONE, NONE, a(51));
        keys(FIRE);
        // Taken from the stock top first, 4, 3 and 2 spread over waste piles 1, 2 and 3.
        assertArrayEquals(a(0, 1), pile(0));
        assertArrayEquals(a(4), pile(1));
        assertArrayEquals(a(3), pile(2));
        assertArrayEquals(a(2), pile(3));
        keys(FIRE);
        assertArrayEquals(a(4, 3, 2, 1), pile(1));
        assertArrayEquals("two cards: one fanned", a(0), pile(2));
        // Each FIRE on the empty stock turns the waste back and uses one redeal, so state goes
        // from 2 to 1 and then to 0; the next two FIREs draw all five cards again.
        for (int pass = 1; pass >= 0; pass--) {
            keys(FIRE);
            assertArrayEquals("the waste turned over", a(0, 1, 2, 3, 4), pile(0));
            assertEquals(pass, StateGame.state);
            keys(FIRE, FIRE);
        }
        assertEquals("no pass left", 2, SolitaireGame.selected);
        keys(LEFT, FIRE);
        assertEquals(0, SolitaireGame.heights[0]);
        // With no redeal left, the saved word at index 1 has nothing above bit 8.
        assertEquals(0, SolitaireGame.saveBuffer[1] >> 8);
    }

    @Test
    public void undoesMovesFlipsDrawsAndRedeals() throws Exception {
        // Column 8 holds 20 face down under 19, the 7 of suit 1, which goes onto 33, the 8 of suit
        // 2.
        start(8, 0, true, false, new int[]{1, 0, 0, 0, 0, 0, 0}, a(5, 6, 7, 8), a(9), NONE, NONE, NONE, NONE, NONE, NONE, a(20, 19), a(33));
        keys(FIRE, RIGHT, FIRE);
        assertArrayEquals(a(33, 19), pile(9));
        assertEquals(0, SolitaireGame.pileInfo[8] >> 8);
        keys(UNDO);
        assertArrayEquals("the flip and the move undone", a(20, 19), pile(8));
        assertEquals(1, SolitaireGame.pileInfo[8] >> 8);
        keys(UP, FIRE, FIRE, FIRE);
        assertArrayEquals(a(5, 6, 7, 8, 9), pile(0));
        // The undos run latest first: the turnover, then the second draw, then the first.
        keys(UNDO);
        assertArrayEquals(a(9, 8, 7, 6, 5), pile(1));
        keys(UNDO);
        assertArrayEquals(a(5), pile(0));
        assertArrayEquals("the fan is back", a(9, 8), pile(1));
        assertArrayEquals(a(7), pile(2));
        assertArrayEquals(a(6), pile(3));
        keys(UNDO);
        assertArrayEquals(a(5, 6, 7, 8), pile(0));
        assertArrayEquals(a(9), pile(1));
    }

    @Test
    public void endsWonWithAllCardsOnTheFoundationsAndLostWhenStuck() throws Exception {
        // f[s] lists suit s from ace to king.
        int[][] f = new int[4][13];
        for (int c = 0; c < 52; c++) {
            f[c / 13][c % 13] = c;
        }
        // The king 51 waits in waste pile 1, while foundations 4..6 are full and foundation 7
        // lacks only that king.
        start(1, 0, true, false, OPEN, NONE, a(51), NONE, NONE, f[0], f[1], f[2], java.util.Arrays.copyOf(f[3], 12));
        int wins = SolitaireGame.stats[1];
        keys(FIRE, LEFT, FIRE);
        waitFor(() -> GameBase.locked, 5000);
        assertEquals(13, SolitaireGame.heights[7]);
        waitEnd(0);
        assertEquals("one option: two wins", wins + 2, SolitaireGame.stats[1]);
        assertEquals("no saved game left", 0, SolitaireGame.saveBuffer[0]);
        // Once the 2 is up, nothing is left to draw and the 6 of suit 1 has nowhere to go.
        start(8, 0, false, false, OPEN, NONE, NONE, NONE, NONE, a(0), NONE, NONE, NONE, a(1), a(18));
        keys(FIRE, UP, FIRE);
        waitFor(() -> GameBase.locked, 5000);
        assertArrayEquals(a(0, 1), pile(4));
        // Phase 666 with no win is the stuck end.
        waitFor(() -> SolitaireGame.phase == 666 && !SolitaireGame.gameWon, 5000);
    }
}
