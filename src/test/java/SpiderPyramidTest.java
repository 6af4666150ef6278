import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pyramid (level 3), then Spider (level 4), from saved positions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpiderPyramidTest extends Host {
    // Cards: suit * 13 + rank, rank 0 the ace, 12 the king.

    @BeforeClass
    public static void boot() throws Exception {
        bootToMainMenu();
    }

    /** Starts Pyramid (level 3, 32 piles) or Spider (4, 19) on a saved position; down: face-down counts of columns 9... */
    static void start(int level, int word, int[][] piles, int... down) throws Exception {
        startSaved(level, word, piles.length, level == 3 ? 32 : 9, 10, down, piles);
    }

    static int h(int p) {
        return SolitaireGame.heights[p];
    }

    /** Pyramid: ranks 0..6 in the pyramid (aces and 2s at the bottom, no pair), 7..12 in the stock. */
    static int[][] pyramid() {
        int[][] b = new int[32][0];
        b[0] = new int[24];
        for (int c = 0, k = 0; c < 52; c++) {
            if (c < 28) {
                // Cells 3..30 are filled in order. For example, c = 0 gives card 6, the 7 of suit
                // 0, and c = 27 gives 3 * 13 + 0 = 39, the ace of suit 3.
                b[3 + c] = a(c % 4 * 13 + 6 - c / 4);
            }
            // Ranks 7..12 of four suits make 24 cards, which fill b[0].
            if (c % 13 > 6) {
                b[0][k++] = c;
            }
        }
        return b;
    }

    @Test
    public void pyramidEndsWithNoRedealLeft() throws Exception {
        // One redeal of an 8 and a 9.
        int[][] b = pyramid();
        b[0] = a();
        // Pile 2 holds the 8 and 9 of suit 0, and the stock is empty.
        b[2] = a(7, 8);
        start(3, 1 << 8, b);
        keys(FIRE);
        // The redeal turns pile 2 back into the stock in reversed order.
        assertArrayEquals(a(8, 7), pile(0));
        keys(FIRE);
        press(FIRE);
        // Phase 666 without a win marks a lost game.
        waitFor(() -> SolitaireGame.phase == 666 && !SolitaireGame.gameWon, 5000);
        assertArrayEquals(a(7), pile(2));
    }

    @Test
    public void pyramidRefusesAPairNotOfThirteenAndUndoes() throws Exception {
        // Two 2s refused; a king drawn before, the queen on the stock.
        int[][] b = pyramid();
        // The stock is one card short; that card, the king of suit 3, sits on pile 1.
        b[0] = java.util.Arrays.copyOf(b[0], 23);
        b[1] = a(51);
        start(3, 24 + (2 << 8), b);
        keys(FIRE, RIGHT, FIRE);
        waitFor(() -> SolitaireGame.phase == 1, 5000);
        // Cells 24 and 25 hold 14 and 27. Both are 2s (2 + 2 ≠ 13), so each keeps its card.
        assertEquals(2, h(24) + h(25));
        keys(UP, RIGHT, FIRE);
        assertArrayEquals(a(51), pile(31));
        keys(UNDO, LEFT, FIRE);
        assertArrayEquals(a(51), pile(2));
        assertArrayEquals(a(50), pile(1));
        // The menu's undo: the draw and the move before it.
        keys(RIGHT_SOFT, RIGHT, FIRE);
        waitFor(() -> GameBase.focusPile == -1 && SolitaireGame.phase == 1, 5000);
        assertArrayEquals(a(51), pile(1));
        // Stock and waste together hold 23 cards again.
        assertEquals(23, h(0) + h(2));
    }

    @Test
    public void pyramidTakesAKingAndAPairOfThirteen() throws Exception {
        start(3, 24 + (2 << 8), pyramid());
        // The stock's king of suit 3, then its queen with an ace.
        keys(UP, FIRE, RIGHT, FIRE, LEFT, FIRE, RIGHT, FIRE, DOWN, RIGHT, RIGHT, RIGHT, FIRE);
        // The king 51 first, then the ace (card 0) and the queen (50): 1 + 12 = 13.
        assertArrayEquals(a(51, 0, 50), pile(31));
        // Quit: Spider loads its cards.
        keys(RIGHT_SOFT, LEFT, FIRE);
        waitFor(() -> GameCanvas.state == -2, 5000);
    }

    @Test
    public void spiderCollectsARunAndWins() throws Exception {
        // Seven runs collected; the king down to the 2 of suit 0, and its ace.
        int[][] b = new int[19][0];
        for (int p = 1; p < 8; p++) {
            b[p] = new int[13];
        }
        // The king of suit 0 down to its 2 in column 9. The ace in column 10 completes the eighth
        // run.
        b[9] = a(12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
        b[10] = a(0);
        start(4, 10, b);
        int wins = SolitaireGame.stats[9];
        keys(FIRE, LEFT);
        press(FIRE);
        waitEnd(4);
        assertTrue(SolitaireGame.gameWon);
        assertEquals(wins + 1, SolitaireGame.stats[9]);
    }

    @Test
    public void spiderMovesACardOfADealAndTurnsUpTheNext() throws Exception {
        // Card k % 52 of 104: six to columns 9..12, five to 13..18, the rest to the stock.
        int[][] b = new int[19][0];
        for (int p = 9, k = 0; p < 20; p++) {
            // p % 19 sends the last pass to the stock, pile 0: 4 × 6 + 6 × 5 + 50 = 104 cards.
            int[] cards = b[p % 19] = new int[p < 13 ? 6 : p < 19 ? 5 : 50];
            for (int i = 0; i < cards.length; i++) {
                cards[i] = k++ % 52;
            }
        }
        // All but the top card of each column face down.
        start(4, 16, b, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4);
        // The 5 of suit 3 from column 16 onto the 6 of suit 0 of column 9.
        keys(FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        // Column 16 held 39..43. Its top card 43 is the 5 of suit 3, and column 9's top card 5 is
        // the 6 of suit 0.
        assertArrayEquals(a(0, 1, 2, 3, 4, 5, 43), pile(9));
        assertArrayEquals(a(39, 40, 41, 42), pile(16));
        // The face-down count drops from four to three: the next card turned up.
        assertEquals(3, SolitaireGame.pileInfo[16] >> 8);
    }

    @Test
    public void spiderRefusesWrongRanksUndoesAndDeals() throws Exception {
        // Ten aces in the stock; a face-down card under a 6 and 5 of suit 0, a 7, a king, six cards, an empty column.
        int[][] b = new int[19][0];
        b[0] = new int[10];
        for (int p = 12; p < 18; p++) {
            // Columns 12..17 hold cards 32..37, and column 18 stays empty.
            b[p] = a(p + 20);
        }
        b[9] = a(30, 5, 4);
        b[10] = a(19);
        b[11] = a(12);
        start(4, 9, b, 1);
        keys(UP);
        press(FIRE);
        waitFor(() -> SolitaireGame.flashTimer > 0, 1000);
        // With column 18 empty the deal is refused, and the stock keeps its ten cards.
        assertEquals(10, h(0));
        // '1' takes the run, the king refuses it.
        keys(DOWN, RUN, RIGHT, RIGHT, FIRE);
        assertArrayEquals(a(30, 5, 4), pile(9));
        assertEquals(-1, GameBase.focusPile);
        // Up adds a card, past the run wraps to one; down from one takes all.
        keys(FIRE, UP, UP, DOWN, FIRE, RIGHT, FIRE);
        // 19 is the 7 of suit 1: Spider takes a lower rank of any suit.
        assertArrayEquals(a(19, 5, 4), pile(10));
        // The face-down 30 is turned up.
        assertEquals(0, SolitaireGame.pileInfo[9] >> 8);
        keys(UNDO, UNDO);
        assertArrayEquals(a(30, 5, 4), pile(9));
        assertEquals(1, SolitaireGame.pileInfo[9] >> 8);
        // The 5 to the empty column, then a row is dealt.
        keys(FIRE, FIRE, LEFT, FIRE, UP, FIRE);
        assertArrayEquals(a(30, 5, 0), pile(9));
        // The deal puts one ace on each column.
        assertArrayEquals(a(4, 0), pile(18));
    }
}
