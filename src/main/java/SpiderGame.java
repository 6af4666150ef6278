/**
 * FreeCell (menu page 2, level 1): four cells (piles 0-3), four foundations (4-7) and eight
 * columns (8-15) dealt 7, 7, 7, 7, 6, 6, 6, 6 face up. A column takes a card one rank lower of the
 * other colour; drawCardSprite picks the glyph row by card / 13 % 2, so suits 0 and 2 are one
 * colour and 1 and 3 the other. A run of n cards moves when the free cells and empty columns
 * could carry it card by card: n <= (cells + 1) << columns. Such a run is parked at once in those
 * cells and columns (the stacks), its last card is carried to the target and the parked cards
 * follow it there. Undo takes the whole run back at once.
 */
public final class SpiderGame extends GameBase {
    /** Per stack (cells 0-3, columns 8-15 at 4-11): cards parked there << 8, plus the frame step 1..5. */
    public static int[] stackCounts = new int[12];
    /** Set while the last card of a parked run is carried. */
    public static boolean flagged;
    /** The single-card moves of a run move, (from << 8) + to, 16 standing for the target. */
    private static int[] moves = new int[100];
    /**
     * moveCount counts the planned moves, the first parkCount of which only park cards; runSize is
     * the card count of the run being carried; free is the free-cell count found by planRun.
     */
    private static int moveCount, parkCount, runSize, free;
    /**
     * Free cells in ascending order, then empty columns in the order planRun finds them; plan
     * treats cols[k - 1] as its k-th column.
     */
    private static int[] cells = new int[4];
    private static int[] cols = new int[8];

    public int getPileCount() {
        return 16;
    }

    public int getFixedPileCount() {
        return 16;
    }

    public void setupGame() {
        int[] info = new int[16], heights = new int[16], caps = new int[16], xs = new int[16], ys = new int[16];
        for (int p = 0; p < 16; p++) {
            // Column p sits under top-row pile p - 8. A column holds at most 6 dealt cards under a
            // run of 13.
            xs[p] = 6 + (p & 7) * 15;
            ys[p] = p < 8 ? 7 : 34;
            info[p] = p < 8 ? 0 : 2;
            // These heights match shuffleDeck: with 52 cards dealt by i % 8, columns 8-11 get
            // seven and 12-15 get six.
            heights[p] = p < 8 ? 0 : p < 12 ? 7 : 6;
            caps[p] = p < 4 ? 1 : p < 8 ? 13 : 19;
        }
        SolitaireGame.level = 1;
        flagged = false;
        clearStacks();
        SolitaireGame.selected = 8;
        topStep = fanStep = cardStep = 8;
        // Backdrop 151 covers the top row; the row strip 150 repeats every 5 pixels from y 30.
        SolitaireGame.topOffset = 26;
        SolitaireGame.rowSpacing = 5;
        useFullSizeCards();
        initPiles(16, info, heights, caps, xs, ys);
    }

    public void shuffleDeck() {
        int[] deck = shuffledDeck();
        for (int i = 0; i < 52; i++) {
            // Card i goes to row i / 8 of column 8 + i % 8, so cards 48-51 form a seventh row only
            // in columns 8-11.
            SolitaireGame.pileCards[8 + i % 8][i / 8] = deck[i];
        }
    }

    public void update() {
        int phase = SolitaireGame.phase;
        switch (phase) {
            case 2:
            case 5:
                // The stack frames close in on their piles (inset 7 down to 0), then pulse the icon.
                SolitaireGame.targetY++;
                for (int i = 0; i < 12; i++) {
                    // The low byte is the frame step, counted from 1 to 5. A stack with no parked
                    // cards stays 0.
                    if (stackCounts[i] > 0 && (stackCounts[i] & 255) < 5) {
                        stackCounts[i]++;
                    }
                }
                // Phase 5 follows the parking of a run. After the 6 ticks set by startMove, the
                // last card is lifted.
                if (phase == 5 && --SolitaireGame.timer <= 0) {
                    changeState(7);
                }
                break;
            case 7:
                if (SolitaireGame.timer > 0) {
                    SolitaireGame.timer--;
                } else {
                    SolitaireGame.prepareLift(SolitaireGame.selected);
                }
                if (SolitaireGame.frame < 3) {
                    SolitaireGame.frame++;
                }
                SolitaireGame.dealTick++;
                break;
            case 8:
            case 14:
                // The timer runs out first, then frame counts down from 3; at 0 the card is
                // dropped.
                if (SolitaireGame.timer > 0) {
                    SolitaireGame.timer--;
                } else if (--SolitaireGame.frame <= 0) {
                    resolveState();
                }
                break;
            default:
                break;
        }
    }

    public void handleKey(int key) {
        int phase = SolitaireGame.phase;
        int p = SolitaireGame.selected;
        if (key == 49) {
            // '1' takes the longest run that can move.
            if (phase == 7) {
                resolveState();
            } else if (phase == 2 || phase == 1 && isSource(p)) {
                SolitaireGame.heldCount = longest(p);
                startMove();
            }
        } else if (key == 51) {
            if (phase == 1) {
                undo();
                App.playSound(SolitaireGame.phase == 1 ? 1 : 4);
            } else if (phase == 2) {
                cancelPick();
            } else if (phase == 7) {
                forcedTarget = SolitaireGame.sourcePile;
                resolveState();
                App.playSound(4);
            }
        }
    }

    public void handleRelease() {
        SolitaireGame.scrollToFit = false;
    }

    /** Up: the run grows by one card (back to one past the longest that can move), or the cursor goes to the top row. */
    public void extendDrag() {
        if (SolitaireGame.phase == 2) {
            if (++SolitaireGame.heldCount > longest(SolitaireGame.selected)) {
                SolitaireGame.heldCount = 1;
                App.playSound(1);
            }
            pickChanged();
        } else if (SolitaireGame.selected > 7 && moving()) {
            switchRow();
        }
    }

    /** Down: the run shrinks by one card (wrapping to the longest), or the cursor goes to the columns. */
    public void selectNext() {
        if (SolitaireGame.phase == 2) {
            if (--SolitaireGame.heldCount < 1) {
                SolitaireGame.heldCount = longest(SolitaireGame.selected);
            }
            pickChanged();
        } else if (SolitaireGame.selected < 8 && moving()) {
            switchRow();
        } else if (SolitaireGame.phase == 1) {
            SolitaireGame.fitScroll();
        }
    }

    public void cursorLeft() {
        step(-1);
    }

    public void cursorRight() {
        step(1);
    }

    public void finishTurn() {
        int p = SolitaireGame.selected;
        switch (SolitaireGame.phase) {
            case 1:
                if (!isSource(p)) {
                    App.playSound(1);
                } else if (longest(p) > 1) {
                    changeState(2);
                    App.playSound(6);
                } else {
                    SolitaireGame.heldCount = 1;
                    startMove();
                }
                break;
            case 2:
                startMove();
                break;
            case 7:
                resolveState();
                break;
            default:
                break;
        }
    }

    /** 2 starts picking a run on the selected column; 7 lifts its top card to carry it. */
    public void changeState(int state) {
        SolitaireGame.phase = state;
        SolitaireGame.highlightVisible = true;
        SolitaireGame.heldCount = 1;
        if (state == 2) {
            pickChanged();
        } else {
            SolitaireGame.frame = 0;
            SolitaireGame.timer = 4;
            SolitaireGame.targetY = 4;
            SolitaireGame.liftCards(1);
        }
    }

    public void resolveState() {
        int source = SolitaireGame.sourcePile;
        switch (SolitaireGame.phase) {
            case 7: {
                SolitaireGame.phase = 8;
                SolitaireGame.frame = 3;
                SolitaireGame.timer = 4;
                SolitaireGame.targetY = 4;
                SolitaireGame.liftedPile = -1;
                SolitaireGame.prepareLift(SolitaireGame.selected);
                int target = SolitaireGame.selected;
                // A forced target from the '3' key is taken even if it would refuse the card.
                if (forcedTarget != -1) {
                    target = forcedTarget;
                    forcedTarget = -1;
                } else if (target != source && !accepts(target)) {
                    target = source;
                    App.playSound(1);
                }
                // Only a drop where the cursor already is skips the 4-tick wait.
                if (target == SolitaireGame.selected) {
                    SolitaireGame.timer = 0;
                }
                SolitaireGame.selected = target;
                if (target != source) {
                    // Recorded as the whole run, so that undo carries it back in one piece.
                    SolitaireGame.heldCount = runSize;
                    pushHistory();
                    SolitaireGame.heldCount = 1;
                    if (target > 3 && target < 8) {
                        beginCollect(true);
                    } else {
                        App.playSound(4);
                    }
                }
                break;
            }
            case 8:
                SolitaireGame.dropCards();
                if (flagged) {
                    // The parked cards follow the last one, to the target or back to the source.
                    runSlots(parkCount + 1, moveCount, SolitaireGame.selected);
                    clearStacks();
                    SolitaireGame.endStackMode();
                }
                // From a cell or foundation the cursor goes back to where the card came from.
                if (SolitaireGame.selected < 8 && SolitaireGame.heights[source] > 0) {
                    SolitaireGame.selected = source;
                }
                afterMove();
                break;
            case 14:
                advanceSequence();
                afterMove();
                break;
            default:
                break;
        }
    }

    /** Carries the picked run: one card at once, more by parking all but the last in the stacks first. */
    private void startMove() {
        runSize = SolitaireGame.heldCount;
        App.playSound(6);
        if (runSize < 2) {
            changeState(7);
            return;
        }
        int source = SolitaireGame.selected;
        // Re-planned for the final run size, the same plan that marked the stacks while picking.
        planRun();
        // All parking moves are played at once, at least one since runSize is 2 or more, leaving
        // the run's last card on top of the source.
        runSlots(0, parkCount, 0);
        SolitaireGame.drawStacks(true);
        // The cursor goes back to the source column so that changeState(7) lifts from it.
        SolitaireGame.selected = source;
        flagged = true;
        SolitaireGame.phase = 5;
        SolitaireGame.timer = 6;
    }

    private static void cancelPick() {
        clearStacks();
        SolitaireGame.endStackMode();
        SolitaireGame.heldCount = 0;
    }

    private static void pickChanged() {
        planRun();
        SolitaireGame.redrawSelected();
    }

    private static void clearStacks() {
        for (int i = 0; i < 12; i++) {
            stackCounts[i] = 0;
        }
    }

    /**
     * Plans the move of the heldCount top cards of the selected column and marks the stacks: the
     * cells and columns that hold parked cards when the last card leaves.
     */
    private static void planRun() {
        int[] heights = SolitaireGame.heights;
        int columns = 0;
        free = 0;
        for (int p = 0; p < 4; p++) {
            if (heights[p] == 0) {
                cells[free++] = p;
            }
        }
        // This scans 15 down to 8, so cols[0] is the rightmost empty column.
        for (int p = 16; --p > 7;) {
            if (heights[p] == 0) {
                cols[columns++] = p;
            }
        }
        moveCount = 0;
        // 16 stands for the target, which is unknown until the drop; runSlots puts the real pile
        // in its place.
        plan(SolitaireGame.heldCount, SolitaireGame.selected, 16, columns);
        // Nothing goes to the target before the last card of the run.
        parkCount = 0;
        // The plan always holds one move to 16, the last card's, so this scan stops inside the
        // plan.
        while ((moves[parkCount] & 255) != 16) {
            parkCount++;
        }
        // Net cards each pile gains from the parking moves: plus one per arrival, minus one per
        // departure. The source goes negative, and a pile filled and emptied again nets 0.
        int[] counts = new int[17];
        for (int i = 0; i < parkCount; i++) {
            counts[moves[i] & 255]++;
            counts[moves[i] >> 8]--;
        }
        clearStacks();
        for (int p = 0; p < 16; p++) {
            if (counts[p] > 0) {
                // Columns are kept at index p - 4. E.g. 3 cards parked in column 9 give
                // stackCounts[5] = (3 << 8) + 1 = 769.
                stackCounts[p < 4 ? p : p - 4] = (counts[p] << 8) + 1;
            }
        }
    }

    /**
     * Moves n cards from one pile to another through the free cells and the first k empty
     * columns: the top part goes to column k - 1, the rest to the target, then the top part after it.
     */
    private static void plan(int n, int from, int to, int k) {
        // This reads n <= ((free + 1) << (k - 1)) and drops the columns not needed. Free cells
        // alone move free + 1 cards, and each column doubles that. E.g. with free 2 and k 2, 6
        // cards fit with both columns and 3 with one.
        while (k > 0 && n <= free + 1 << k - 1) {
            k--;
        }
        if (k > 0) {
            // E.g. n 3, free 1, k 1 gives m 1. That card goes to cols[0], the other 2 reach the
            // target through the cell, and then cols[0] follows: five moves.
            int m = n - (free + 1 << k - 1);
            plan(m, from, cols[k - 1], k - 1);
            plan(n - m, from, to, k - 1);
            plan(m, cols[k - 1], to, k - 1);
            return;
        }
        // Base case, which needs n - 1 free cells: the top cards fill cells 0 upward, the bottom
        // card goes to the target, then the cells empty in reverse so the run rebuilds in order.
        for (int i = 0; i < n - 1; i++) {
            moves[moveCount++] = (from << 8) + cells[i];
        }
        moves[moveCount++] = (from << 8) + to;
        for (int i = n - 1; --i >= 0;) {
            moves[moveCount++] = (cells[i] << 8) + to;
        }
    }

    /** Plays the planned moves first..end-1 at once as slot moves (see landDealtCards). */
    private static void runSlots(int first, int end, int target) {
        int n = 0;
        for (int i = first; i < end; i++) {
            int to = moves[i] & 255;
            // Packs each move as from << 8 (bits 8-15), the destination << 16, and dealDuration in
            // the low bits.
            SolitaireGame.dealInfo[n++] = (moves[i] & ~255) + ((to == 16 ? target : to) << 16) + SolitaireGame.dealDuration;
        }
        SolitaireGame.dealCount = n;
        SolitaireGame.dealTick = -1;
        SolitaireGame.instantDeal = true;
        // Steps the moves instantly until the low byte of the last entry is 0. This needs at least
        // one entry, since dealInfo[n - 1] is read.
        do {
            SolitaireGame.dealTick++;
            SolitaireGame.advanceDeal();
            SolitaireGame.landDealtCards();
        } while ((SolitaireGame.dealInfo[n - 1] & 255) != 0);
        SolitaireGame.instantDeal = false;
    }

    /** Card low may lie on card high in a column. */
    private static boolean fits(int low, int high) {
        // Ranks differ by one and the suit numbers differ in parity, so the colours differ. E.g.
        // 22 (rank index 9, suit 1) fits on 10 (rank index 10, suit 0).
        return high % 13 - low % 13 == 1 && (high / 13 + low / 13) % 2 == 1;
    }

    private static int top(int pile) {
        return SolitaireGame.pileCards[pile][SolitaireGame.heights[pile] - 1];
    }

    private static boolean isSource(int pile) {
        // Only cells and columns holding cards can be picked from; foundations are never sources.
        return SolitaireGame.heights[pile] > 0 && (pile < 4 || pile > 7);
    }

    /** The longest run on top of the pile that the free cells and empty columns can move. */
    private static int longest(int pile) {
        int h = SolitaireGame.heights[pile];
        int n = 1;
        int max = 1;
        int columns = 0;
        if (pile > 7) {
            // Counts the ordered run down from the top card; a cell holds one card, so n stays 1
            // there.
            while (n < h && fits(SolitaireGame.pileCards[pile][h - n], SolitaireGame.pileCards[pile][h - n - 1])) {
                n++;
            }
        }
        for (int p = 0; p < 16; p++) {
            if (SolitaireGame.heights[p] == 0 && p < 4) {
                max++;
            }
            if (SolitaireGame.heights[p] == 0 && p > 7) {
                columns++;
            }
        }
        // One more than the free cells, doubled per empty column. E.g. 2 free cells and 1 empty
        // column allow 3 << 1 = 6.
        return Math.min(n, max << columns);
    }

    /** Whether the carried run (runSize cards, the last in tempBuffer[0]) may be dropped on the pile. */
    private static boolean accepts(int pile) {
        int card = SolitaireGame.tempBuffer[0];
        int h = SolitaireGame.heights[pile];
        if (pile < 4) {
            return runSize == 1 && h == 0;
        }
        if (pile < 8) {
            // card % 13 != 0 keeps an ace off the king of the suit before it, which card == top +
            // 1 alone would allow (12 + 1 = 13).
            return runSize == 1 && (h == 0 ? card % 13 == 0 : card % 13 != 0 && card == top(pile) + 1);
        }
        // A column that holds parked cards of the current run is no target.
        return stackCounts[pile - 4] == 0 && (h == 0 || fits(card, top(pile)));
    }

    /** Lists in pileList the piles of a row (0 top, 8 columns) that the cursor may visit. */
    private static int list(int row) {
        int n = 0;
        for (int p = row; p < row + 8; p++) {
            // While carrying, every pile of the row is a stop; at rest, only piles with cards to
            // pick.
            if (SolitaireGame.phase == 7 || isSource(p)) {
                pileList[n++] = p;
            }
        }
        return n;
    }

    /** The listed pile of the row at or right of position x, else the last; -1 if none. */
    private static int nearest(int row, int x) {
        int n = list(row);
        int i = 0;
        // A pile's position within its row is its number & 7.
        while (i < n - 1 && (pileList[i] & 7) < x) {
            i++;
        }
        // n == 0 must be tested, as pileList[0] then holds an old entry.
        return n == 0 ? -1 : pileList[i];
    }

    /** At rest or carrying: the phases in which the cursor moves. */
    private static boolean moving() {
        return SolitaireGame.phase == 1 || SolitaireGame.phase == 7;
    }

    private static void switchRow() {
        int s = SolitaireGame.selected;
        // s & 8 ^ 8 is (s & 8) ^ 8, the first pile of the other row, and s & 7 keeps the position.
        // E.g. s 11 gives row 0, position 3.
        int pile = nearest(s & 8 ^ 8, s & 7);
        if (pile >= 0) {
            SolitaireGame.prepareLift(s);
            SolitaireGame.timer = 4;
            SolitaireGame.targetY = 4;
            SolitaireGame.selected = pile;
            App.playSound(7);
        }
    }

    private static void step(int direction) {
        int phase = SolitaireGame.phase;
        if (phase == 2) {
            cancelPick();
        }
        if (moving()) {
            SolitaireGame.prepareLift(SolitaireGame.selected);
            cycleSelection(list(SolitaireGame.selected & 8), direction);
            SolitaireGame.timer = 4;
            SolitaireGame.targetY = 4;
        }
    }

    /** Back at rest: the cursor goes to a pile it may pick from, the game is saved and its end checked. */
    private static void afterMove() {
        SolitaireGame.phase = 1;
        SolitaireGame.heldCount = 0;
        int s = SolitaireGame.selected;
        // The cursor prefers the pile it ended on, then the column row, then the top row; with
        // nothing to pick it stays.
        int pile = isSource(s) ? s : nearest(8, s & 7);
        if (pile < 0) {
            pile = nearest(0, s & 7);
        }
        if (pile >= 0) {
            SolitaireGame.selected = pile;
        }
        SolitaireGame.placePointer();
        SolitaireGame.storeGame();
        int home = 0;
        for (int p = 4; p < 8; p++) {
            home += SolitaireGame.heights[p];
        }
        // A full home wins; otherwise no single-card move left loses.
        if (home == 52 || !canMove()) {
            finishGame(home == 52);
        }
    }

    /** Whether any card of a cell or column can go anywhere: lost when none can. */
    private static boolean canMove() {
        // accepts reads runSize and tempBuffer[0], so both are set here for one card. Only
        // single-card moves are tested, and tempBuffer[0] is overwritten.
        runSize = 1;
        for (int p = 0; p < 16; p++) {
            if (isSource(p)) {
                SolitaireGame.tempBuffer[0] = top(p);
                for (int t = 0; t < 16; t++) {
                    if (t != p && accepts(t)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
