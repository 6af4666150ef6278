/**
 * Golf (level 2). Pile 0 is the stock (17 cards face down), pile 1 the waste (empty at the
 * start, up to 52 cards: the end animation reads all of them) and piles 2..8 the seven columns
 * of five face-up cards. A column's top card goes to the waste when its rank is one above or
 * below the waste's top card (no wrap between ace and king); fire on the stock turns its top
 * card onto the waste. The game is won when every column is empty and lost when the stock is
 * empty and no column card can be played.
 */
public final class BasicGame extends GameBase {

    public final int getPileCount() {
        return 9;
    }

    public final int getFixedPileCount() {
        return 9;
    }

    public final void setupGame() {
        int[] info = new int[9], heights = new int[9], capacities = new int[9], x = new int[9], y = new int[9];
        for (int i = 0; i < 9; i++) {
            // Columns get 2, the fanned-column value of pileInfo; the face-down count in the upper
            // byte stays 0 for every pile.
            info[i] = i == 0 ? 1 : i == 1 ? 0 : 2;
            heights[i] = i == 0 ? 17 : i == 1 ? 0 : 5;
            // Each capacity holds for the whole game: the stock only ever gets back cards it gave
            // out, and the waste can hold the whole deck.
            capacities[i] = i == 0 ? 17 : i == 1 ? 52 : 5;
            // Stock and waste sit above the first two columns, as in the menu page's preview.
            x[i] = 8 + 17 * (i < 2 ? i : i - 2);
            // For example, pile 8 lies at x 8 + 17 * 6 = 110, y 32, and the waste at x 25, y 8.
            y[i] = i < 2 ? 8 : 32;
        }
        SolitaireGame.level = 2;
        SolitaireGame.selected = 0;
        // A down press on the stock before any up press lands on the first column.
        savedColumn = 2;
        // Covered cards show only their top row of rank and suit glyphs (cardStep + 1 rows).
        topStep = fanStep = cardStep = 8;
        // One backdrop picture, no row strip: drawPileBase repaints it for any clip above y 126.
        SolitaireGame.topOffset = 122;
        SolitaireGame.rowSpacing = -1;
        useFullSizeCards();
        initPiles(9, info, heights, capacities, x, y);
    }

    /** The columns take the first 35 cards of the shuffled deck, the stock the rest. */
    public final void shuffleDeck() {
        int[] deck = shuffledDeck();
        // Pile 8 down to pile 0, each from its top slot down.
        for (int i = 0, p = 9, k = 0; i < 52; i++) {
            while (k == 0) {
                k = SolitaireGame.heights[--p];
            }
            SolitaireGame.pileCards[p][--k] = deck[i];
        }
    }

    public final void update() {
        switch (SolitaireGame.phase) {
            case 4:
                // Phase 4 counts frame down from 5; phase 17 counts it up from 0 and ends on frame
                // 6.
                if (--SolitaireGame.frame <= 0) {
                    resolveState();
                }
                break;
            case 17:
                if (++SolitaireGame.frame == 6) {
                    resolveState();
                }
                break;
            case 12:
            case 19:
                SolitaireGame.dealTick++;
                SolitaireGame.advanceDeal();
                SolitaireGame.landDealtCards();
                // The low byte of a slot move starts at dealDuration; the move is over once the
                // last slot reads 0.
                if ((SolitaireGame.dealInfo[SolitaireGame.dealCount - 1] & 255) == 0) {
                    resolveState();
                }
                break;
            case 13:
                // The refused card shows for two frames in every four, over 15 frames.
                SolitaireGame.highlightVisible = SolitaireGame.frame % 4 < 2;
                if (--SolitaireGame.frame <= 0) {
                    resolveState();
                }
                break;
            default:
                break;
        }
    }

    public final void handleKey(int key) {
        // ready() ends a refusal flash first. Every undo move changes the phase, so sound 1 plays
        // only when there was nothing to undo.
        if (key == 51 && ready()) {
            undo();
            App.playSound(SolitaireGame.phase == 1 ? 1 : 4);
        }
    }

    public final void handleRelease() {
    }

    /** Up: from a column to the stock. */
    public final void extendDrag() {
        // Up works only from a column and only while the stock has cards, since an empty stock is
        // not in the cursor list.
        if (ready() && SolitaireGame.selected > 1 && SolitaireGame.heights[0] > 0) {
            savedColumn = SolitaireGame.selected;
            SolitaireGame.selected = 0;
            App.playSound(7);
        }
    }

    /** Down: from the stock back to the column it was left from. */
    public final void selectNext() {
        if (ready() && SolitaireGame.selected == 0) {
            SolitaireGame.selected = savedColumn;
            // The saved column may have been emptied since; settle moves the cursor off it.
            settle();
            App.playSound(7);
        }
    }

    public final void cursorLeft() {
        if (ready()) {
            cycleSelection(listPiles(), -1);
        }
    }

    public final void cursorRight() {
        if (ready()) {
            cycleSelection(listPiles(), 1);
        }
    }

    public final void finishTurn() {
        if (!ready()) {
            return;
        }
        int pile = SolitaireGame.selected;
        if (pile == 0) {
            if (SolitaireGame.heights[0] > 0) {
                changeState(4);
                App.playSound(4);
            }
        } else if (playable(pile)) {
            changeState(12);
            App.playSound(5);
        } else {
            changeState(13);
            App.playSound(1);
        }
    }

    /**
     * 4 turns the stock's top card onto the waste and 17 takes it back, 12 moves the selected
     * column's top card to the waste (undone by the slot move 19), 13 flashes a refused card red.
     */
    public final void changeState(int state) {
        SolitaireGame.phase = state;
        switch (state) {
            case 4:
            case 17: {
                // The card leaves its pile at once and is held in tempBuffer[1] while it moves;
                // resolveState puts it on the other pile.
                int from = state == 4 ? 0 : 1;
                SolitaireGame.sourcePile = 0;
                SolitaireGame.selected = 1;
                SolitaireGame.tempBuffer[1] = SolitaireGame.pileCards[from][--SolitaireGame.heights[from]];
                SolitaireGame.frame = state == 4 ? 5 : 0;
                // Only the forward turn is recorded, because 17 is itself the undo of 4.
                if (state == 4) {
                    pushHistory();
                }
                SolitaireGame.redrawTopRow();
                break;
            }
            case 12:
                // This packs the waste in bits 16..23, the column in bits 8..15 and dealDuration
                // in the low byte. Undo 19 swaps the two pile bytes to send the card back.
                SolitaireGame.dealInfo[0] = (1 << 16) + (SolitaireGame.selected << 8) + SolitaireGame.dealDuration;
                SolitaireGame.dealCount = 1;
                SolitaireGame.dealTick = -1;
                SolitaireGame.frame = 3;
                SolitaireGame.targetY = SolitaireGame.dealDuration;
                // pushHistory copies dealInfo, so dealInfo must be filled first.
                pushHistory();
                break;
            case 13:
                // Only the card flashes (targetY -1: drawScene draws no pointer on level 2);
                // timer keeps the highlight colour until resolveState puts it back.
                SolitaireGame.total = SolitaireGame.selected;
                SolitaireGame.targetY = -1;
                SolitaireGame.frame = 15;
                SolitaireGame.timer = SolitaireGame.highlightColor;
                SolitaireGame.highlightColor = 0xFF0000;
                SolitaireGame.fixedHighlightFrame = 6;
                SolitaireGame.highlightVisible = true;
                SolitaireGame.heldCount = 1;
                break;
            default:
                break;
        }
    }

    /** Ends the animation of the current phase; play comes back to rest and is saved. */
    public final void resolveState() {
        int phase = SolitaireGame.phase;
        // The phase is set to 1 first, so the game stored below and the end check both see play at
        // rest.
        SolitaireGame.phase = 1;
        switch (phase) {
            case 4:
            case 17: {
                int to = phase == 4 ? 1 : 0;
                SolitaireGame.pileCards[to][SolitaireGame.heights[to]++] = SolitaireGame.tempBuffer[1];
                SolitaireGame.selected = 0;
                SolitaireGame.redrawTopRow();
                break;
            }
            case 12:
                SolitaireGame.selected = SolitaireGame.dealInfo[0] >> 8 & 255;
                break;
            case 13:
                SolitaireGame.highlightColor = SolitaireGame.timer;
                SolitaireGame.fixedHighlightFrame = -1;
                break;
            default:
                break;
        }
        settle();
        SolitaireGame.storeGame();
        // While the stock has cards a move always remains. won stays true only when all seven
        // columns are empty.
        boolean won = true, move = SolitaireGame.heights[0] > 0;
        for (int p = 2; p < 9; p++) {
            if (SolitaireGame.heights[p] > 0) {
                won = false;
                move |= playable(p);
            }
        }
        if (won || !move) {
            finishGame(won);
        }
    }

    /** Ends a running refusal flash; true when play is at rest. */
    private boolean ready() {
        // A key pressed during the refusal flash cuts the flash short and then acts.
        if (SolitaireGame.phase == 13) {
            resolveState();
        }
        return SolitaireGame.phase == 1;
    }

    /** Whether the top card of a column is one rank from the waste's top card. */
    private static boolean playable(int pile) {
        int waste = SolitaireGame.heights[1];
        // The column must hold a card. An empty waste gives d 0, so nothing is playable. Ranks are
        // card % 13, so ranks 0 and 12 never join; cards 14 and 2 give 1 - 2 = -1, a play.
        int d = waste == 0 ? 0 : SolitaireGame.pileCards[pile][SolitaireGame.heights[pile] - 1] % 13
                - SolitaireGame.pileCards[1][waste - 1] % 13;
        return d == 1 || d == -1;
    }

    /** Lists the piles the cursor visits: the stock while it holds cards, then the columns left. */
    private static int listPiles() {
        int n = 0;
        for (int p = 0; p < 9; p++) {
            // The waste is never a cursor stop.
            if (p != 1 && SolitaireGame.heights[p] > 0) {
                pileList[n++] = p;
            }
        }
        return n;
    }

    /** Moves the cursor off an emptied pile to the next pile on its right, or the last one. */
    private static void settle() {
        int n = listPiles(), i = 0;
        if (n > 0 && SolitaireGame.heights[SolitaireGame.selected] == 0) {
            // This takes the first listed pile at or right of the emptied one, or else the last
            // pile. Example: list 0, 2, 5, 7 with pile 4 empty gives 5; list 0, 3 with pile 8
            // empty gives 3.
            while (i < n - 1 && pileList[i] < SolitaireGame.selected) {
                i++;
            }
            SolitaireGame.selected = pileList[i];
        }
        SolitaireGame.placePointer();
    }
}
