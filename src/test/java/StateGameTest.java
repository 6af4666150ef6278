import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Klondike (menu page 1, level 0) played through the keys from saved positions. */
public class StateGameTest {
    // Cards: suit * 13 + rank, rank 0 the ace. Suits 0 and 2 are one colour, 1 and 3 the other.
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', RUN = '1', UNDO = '3';

    @BeforeClass
    public static void boot() throws Exception {
        if (GameCanvas.instance == null) {
            Host.boot();
        }
        Host.waitFor(() -> GameCanvas.state == -2, 10000);
    }

    /**
     * Starts Klondike on a saved position: piles 0..14 (stock, waste 1..3, foundations 4..7,
     * columns 8..14, bottom card first), the face-down count of each column, the cursor's pile;
     * without piles on a new deal.
     */
    static void start(int[][] piles, int[] down, int selected, int state, boolean drawThree, boolean passes) throws Exception {
        Host.waitFor(() -> SolitaireGame.timerDown <= 0, 5000);
        int[] save = SolitaireGame.saveBuffer;
        int pos = 0;
        save[pos++] = piles == null ? 0 : 1;
        save[pos++] = selected + (state << 8);
        save[pos++] = 15;
        save[pos++] = 8;
        for (int p = 0; piles != null && p < 15; p++) {
            save[pos++] = piles[p].length;
            if (p > 7) {
                save[pos++] = (down[p - 8] << 8) + 2;
            }
            for (int c : piles[p]) {
                save[pos++] = c;
            }
        }
        SolitaireGame.hasBonusA = drawThree;
        SolitaireGame.hasBonusB = passes;
        SolitaireGame.restarted = false;
        SolitaireGame.gameType = 1;
        SolitaireGame.phase = 0;
        SolitaireGame.menuShown = false;
        SolitaireGame.initialized = false;
        GameCanvas.nextState = -3;
        Host.waitFor(() -> SolitaireGame.game instanceof StateGame && SolitaireGame.phase == 1, 10000);
        Host.frames(3);
    }

    /** A key that comes while a frame is painted is dropped at its end: press between frames. */
    static void press(int key) throws Exception {
        Host.waitFor(() -> GameCanvas.paintState != 1, 1000);
        Host.press(key);
    }

    /** Presses a key and waits until the game is at rest or carrying again. */
    static void key(int key) throws Exception {
        press(key);
        Host.waitFor(() -> SolitaireGame.phase == 1 || SolitaireGame.phase == 2 || SolitaireGame.phase == 7, 5000);
    }

    static void keys(int... keys) throws Exception {
        for (int k : keys) {
            key(k);
        }
    }

    static int[] pile(int p) {
        int[] cards = new int[SolitaireGame.heights[p]];
        System.arraycopy(SolitaireGame.pileCards[p], 0, cards, 0, cards.length);
        return cards;
    }

    static int[][] piles(int[]... given) {
        int[][] piles = new int[15][];
        for (int p = 0; p < 15; p++) {
            piles[p] = p < given.length ? given[p] : new int[0];
        }
        return piles;
    }

    static int[] a(int... cards) {
        return cards;
    }

    static final int[] NONE = {};

    @Test
    public void dealsSevenColumnsAndTheStock() throws Exception {
        start(null, null, 0, 0, false, true);
        boolean[] seen = new boolean[52];
        for (int p = 0; p < 15; p++) {
            assertEquals(p == 0 ? 24 : p > 7 ? p - 7 : 0, SolitaireGame.heights[p]);
            for (int c : pile(p)) {
                assertFalse(seen[c]);
                seen[c] = true;
            }
        }
        assertEquals("one card face up on each column", 6, SolitaireGame.pileInfo[14] >> 8);
        assertEquals("three passes: two redeals", 2, StateGame.state);
        assertEquals(1, SolitaireGame.saveBuffer[0]);
    }

    @Test
    public void movesACardOntoAColumnAndTurnsUpTheCardUnder() throws Exception {
        // A dealt game: column 3 ends in the 6 of suit 1 (18), column 4 in the 7 of suit 2 (32).
        int[][] deal = piles(a(40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13), NONE, NONE, NONE, NONE, NONE, NONE, NONE,
                a(0), a(14, 15), a(16, 17, 18), a(19, 20, 21, 32), a(22, 23, 24, 25, 26), a(27, 28, 29, 30, 31, 33), a(34, 35, 36, 37, 38, 39, 6));
        start(deal, new int[]{0, 1, 2, 3, 4, 5, 6}, 10, 0, false, false);
        keys(FIRE, RIGHT, FIRE);
        assertArrayEquals(a(19, 20, 21, 32, 18), pile(11));
        assertArrayEquals(a(16, 17), pile(10));
        assertEquals("the card under it is turned up", 1, SolitaireGame.pileInfo[10] >> 8);
        assertEquals(10, SolitaireGame.selected);
        assertEquals(1, SolitaireGame.saveBuffer[0]);
    }

    @Test
    public void refusesASameColourMoveAndTakesKingsAndFoundationCards() throws Exception {
        // Column 1 empty; column 2 the king of suit 3, column 3 the 6 of suit 2, column 4 the ace
        // of suit 1, column 5 the 5 of suit 0; the waste the 2 of suit 1.
        start(piles(a(50), a(14), NONE, NONE, NONE, NONE, NONE, NONE, NONE, a(51), a(31), a(13), a(4)), new int[7], 12, 0, false, false);
        keys(FIRE, LEFT, LEFT, FIRE);
        assertArrayEquals("same colour: the 5 goes back", a(4), pile(12));
        assertArrayEquals(a(31), pile(10));
        keys(LEFT, LEFT, LEFT, FIRE, LEFT, FIRE);
        assertArrayEquals("a king goes to the empty column", a(51), pile(8));
        // The ace: fire, up to the foundation that takes it, fire; then the 2 from the waste.
        keys(RIGHT, RIGHT, FIRE, UP, FIRE);
        assertArrayEquals(a(13), pile(4));
        keys(LEFT, FIRE, RIGHT, FIRE);
        assertArrayEquals(a(13, 14), pile(4));
        assertEquals(0, SolitaireGame.heights[1]);
    }

    @Test
    public void drawsThreeAndRedealsTwiceOnlyWithThreePasses() throws Exception {
        start(piles(a(0, 1, 2, 3, 4), NONE, NONE, NONE, NONE, NONE, NONE, NONE, a(51)), new int[7], 0, 2, true, true);
        key(FIRE);
        assertArrayEquals(a(0, 1), pile(0));
        assertArrayEquals(a(4), pile(1));
        assertArrayEquals(a(3), pile(2));
        assertArrayEquals(a(2), pile(3));
        key(FIRE);
        assertArrayEquals(a(4, 3, 2, 1), pile(1));
        assertArrayEquals("two cards: one fanned", a(0), pile(2));
        assertEquals(0, SolitaireGame.heights[3]);
        for (int pass = 1; pass >= 0; pass--) {
            key(FIRE);
            assertArrayEquals("the waste turned over", a(0, 1, 2, 3, 4), pile(0));
            assertEquals(pass, StateGame.state);
            keys(FIRE, FIRE);
        }
        assertEquals("nothing to turn over: the cursor goes to the waste", 2, SolitaireGame.selected);
        keys(LEFT, FIRE);
        assertEquals("no pass left", 0, SolitaireGame.heights[0]);
        assertEquals(5, SolitaireGame.heights[1] + SolitaireGame.heights[2] + SolitaireGame.heights[3]);
        assertEquals(0, SolitaireGame.saveBuffer[1] >> 8);
    }

    @Test
    public void undoesMovesFlipsDrawsAndRedeals() throws Exception {
        start(piles(a(5, 6, 7, 8), a(9), NONE, NONE, NONE, NONE, NONE, NONE, a(20, 19), a(33)), new int[]{1, 0, 0, 0, 0, 0, 0}, 8, 0, true, false);
        // 7 of suit 1 onto the 8 of suit 2: the 8 of suit 1 under it turns up; one undo takes both back.
        keys(FIRE, RIGHT, FIRE);
        assertArrayEquals(a(33, 19), pile(9));
        assertEquals(0, SolitaireGame.pileInfo[8] >> 8);
        key(UNDO);
        assertArrayEquals(a(20, 19), pile(8));
        assertEquals(1, SolitaireGame.pileInfo[8] >> 8);
        assertArrayEquals(a(33), pile(9));
        // Draw three, draw one more, then redeal; undo walks back to the fan of the first draw.
        keys(UP, FIRE, FIRE);
        assertArrayEquals(a(9, 8, 7, 6, 5), pile(1));
        key(FIRE);
        assertArrayEquals(a(5, 6, 7, 8, 9), pile(0));
        key(UNDO);
        assertArrayEquals(a(9, 8, 7, 6, 5), pile(1));
        key(UNDO);
        assertArrayEquals(a(5), pile(0));
        assertArrayEquals(a(9, 8), pile(1));
        assertArrayEquals(a(7), pile(2));
        assertArrayEquals(a(6), pile(3));
        key(UNDO);
        assertArrayEquals(a(5, 6, 7, 8), pile(0));
        assertArrayEquals(a(9), pile(1));
        key(UNDO);
        assertEquals("nothing left to undo", -1, GameBase.focusPile);
    }

    @Test
    public void endsWonWithAllCardsOnTheFoundationsAndLostWhenStuck() throws Exception {
        int[][] won = piles(NONE, a(51), NONE, NONE, new int[13], new int[13], new int[13], new int[12]);
        for (int i = 0; i < 13; i++) {
            won[4][i] = i;
            won[5][i] = 13 + i;
            won[6][i] = 26 + i;
            if (i < 12) {
                won[7][i] = 39 + i;
            }
        }
        start(won, new int[7], 1, 0, true, false);
        int wins = SolitaireGame.stats[1];
        keys(FIRE, LEFT);
        press(FIRE);
        Host.waitFor(() -> GameBase.locked, 5000);
        assertEquals(52, SolitaireGame.heights[4] + SolitaireGame.heights[5] + SolitaireGame.heights[6] + SolitaireGame.heights[7]);
        Host.waitFor(() -> SolitaireGame.phase == 666, 5000);
        assertEquals("a win under one option counts twice", wins + 2, SolitaireGame.stats[1]);
        assertEquals("the won game is no longer saved", 0, SolitaireGame.saveBuffer[0]);

        // Nothing left to draw; after the 2 goes up, the 5 of suit 1 has nowhere to go.
        start(piles(NONE, NONE, NONE, NONE, a(0), NONE, NONE, NONE, a(1), a(18)), new int[7], 8, 0, false, false);
        keys(FIRE, UP);
        press(FIRE);
        Host.waitFor(() -> GameBase.locked, 5000);
        assertArrayEquals(a(0, 1), pile(4));
        Host.waitFor(() -> SolitaireGame.phase == 666 && !SolitaireGame.isHelp, 5000);
    }
}
