/**
 * Runs a two-deck game in which ten tableau columns (piles 9–18) build same-suit descending runs,
 * the stock at pile 0 deals one card to each column, and eight foundations (piles 1–8) take
 * completed 13-card runs. Input handlers move the game through numbered phases in
 * SolitaireGame.phase: 1 browsing, 2 choosing how many cards to lift, 7 carrying, 8 dropping, 9
 * flipping, 12 dealing or collecting. update advances the current phase's animation each tick and
 * calls resolveState when it ends; resolveState settles the move, may chain another phase, checks
 * for game end and saves on return to browsing. Ranks are card % 13, suits card / 13, and cards
 * below index pileInfo >> 8 are face down.
 */
public final class CardGame extends GameBase {
    /**
     * Foundation that receives the next completed run: findFirstEmpty scans piles 8 down to 1 and
     * stops at the first non-empty one, so this is the lowest of the trailing empty foundations,
     * or 9 when pile 8 is filled.
     */
    public static int firstEmpty;
    /**
     * True only when the stock still has cards and at least one tableau column is empty;
     * recomputed by updateEmptyFlag.
     */
    public static boolean anyEmpty = false;
    /**
     * Only -1 or 0 here: resolveState sets 0 after a deal or collection, finishTurn and afterMove
     * reset it to -1, and while it is not -1 a flip clears focusPile.
     */
    public static int pendingFlag = -1;

    @Override
    public final int getPileCount() { return 19; }
    @Override
    public final int getFixedPileCount() { return 9; }

    @Override
    public final void setupGame() {
        // Per-pile tables indexed like the piles: entry 0 the stock, 1–8 foundations, 9–18
        // columns, with the columns split four and six by kind and flag.
        final int[] kinds = { 50, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5 };
        final int[] flags = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 1290, 1290, 1290, 1290, 1034, 1034, 1034, 1034, 1034, 1034 };
        final int[] widths = { 50, 13, 13, 13, 13, 13, 13, 13, 13, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77 };
        SolitaireGame.level = 4;
        firstEmpty = 1;
        anyEmpty = false;
        SolitaireGame.flashTimer = -1;
        final int[] xs = new int[19];
        final int[] ys = new int[19];
        // Stock at (6, 8); the first foundation sits at 6 + 11 + 13 = 30, a 13-unit gap after the
        // stock, and each later pile is one card width (11) plus 1 further right.
        xs[0] = 6;
        xs[9] = 6;
        xs[1] = xs[0] + 11 + 13;
        ys[1] = 8;
        ys[0] = 8;
        ys[9] = 29;
        // ++i runs before the test, so the loop starts at i = 2: xs[2] = 30 + 12 = 42 up to xs[8]
        // = 114.
        for (int i = 1; ++i < 9;) {
            xs[i] = xs[i - 1] + 11 + 1;
            ys[i] = 8;
        }
        // Column 9 keeps x = 6, so the columns run 6, 18, … 114 along y = 29.
        for (int i = 9; ++i < 19;) {
            xs[i] = xs[i - 1] + 11 + 1;
            ys[i] = 29;
        }
        prevPile = 0;
        // The cursor starts on the leftmost column, which is also the column remembered for
        // returning from the stock.
        SolitaireGame.selected = 9;
        savedColumn = 9;
        topStep = 2;
        fanStep = 3;
        cardStep = 7;
        SolitaireGame.frameHeight = 21;
        SolitaireGame.frameWidth = 17;
        SolitaireGame.topOffset = 21;
        SolitaireGame.rowSpacing = 5;
        SolitaireGame.cardHeight = 15;
        SolitaireGame.cardWidth = 11;
        SolitaireGame.cardImages = SolitaireGame.cardImagesC;
        SolitaireGame.cardBack = SolitaireGame.cardImagesD;
        initPiles(19, flags, kinds, widths, xs, ys);
        // Must follow initPiles because it reads the new pile heights.
        updateEmptyFlag();
    }

    /**
     * Decides, in browsing only, whether play is over. j counts the stock and foundation cards, so
     * 104 - j is what lies in the columns. The game ends when firstEmpty is 9 (all foundations
     * filled), or when fewer than ten column cards remain while the stock has cards, since
     * finishTurn deals only when all ten columns hold cards. Example: stock 20, foundations 78
     * gives 104 - 98 = 6 < 10, so true.
     */
    private static boolean shouldFinish() {
        if (SolitaireGame.phase != 1)
            return false;
        int i, j = 0;
        for (i = -1; ++i < 9;)
            j += SolitaireGame.heights[i];
        if (firstEmpty != 9 && (104 - j >= 10 || SolitaireGame.heights[0] == 0))
            return false;
        return true;
    }

    /* Checks whether the top 13 cards of pile k form a complete same-suit run. */
    private static boolean isCompleteRun(int k) {
        int i, j;
        boolean fg;
        i = SolitaireGame.heights[k] - 1;
        // Needs at least 13 face-up cards and a top card of rank 0.
        if (SolitaireGame.heights[k] - (SolitaireGame.pileInfo[k] >> 8) < 13 || SolitaireGame.pileCards[k][i] % 13 != 0)
            return false;
        // Walks down from the top: the card j below the top must have rank j and the top card's
        // suit, so ranks read 0, 1, … 12 over the thirteen cards.
        for (fg = true, j = -1; ++j < 13;)
            fg = fg && SolitaireGame.pileCards[k][i - j] % 13 == j
                    && SolitaireGame.pileCards[k][i - j] / 13 == SolitaireGame.pileCards[k][i] / 13;
        // Success also resets SolitaireGame.tickDown, even when the call is only a probe, as in
        // resolveState phase 7.
        if (fg)
            SolitaireGame.tickDown = 0;
        return fg;
    }

    /**
     * In browsing, jumps from a column to the stock (only if it has cards), remembering the column
     * for selectNext. While choosing a count, grows it by one and wraps to 1 when it passes the
     * face-up cards or the newly included card is not one rank above the card on it in the same
     * suit. Example: three face-up cards forming a run give counts 1, 2, 3, then 4 wraps to 1.
     */
    @Override
    public final void extendDrag() {
        switch (SolitaireGame.phase) {
        case 1:
            if (SolitaireGame.selected >= 9 && SolitaireGame.heights[0] > 0) {
                savedColumn = SolitaireGame.selected;
                SolitaireGame.selected = 0;
            }
            break;
        case 2: {
            final int j = SolitaireGame.selected;
            SolitaireGame.heldCount++;
            // heights - heldCount indexes the deepest card now held, and the next index the card
            // resting on it.
            if (SolitaireGame.heldCount > SolitaireGame.heights[j] - (SolitaireGame.pileInfo[j] >> 8)
                    || SolitaireGame.pileCards[j][SolitaireGame.heights[j] - SolitaireGame.heldCount] % 13
                            - SolitaireGame.pileCards[j][SolitaireGame.heights[j] - SolitaireGame.heldCount + 1] % 13 != 1
                    || SolitaireGame.pileCards[j][SolitaireGame.heights[j] - SolitaireGame.heldCount]
                            / 13 != SolitaireGame.pileCards[j][SolitaireGame.heights[j] - SolitaireGame.heldCount + 1] / 13) {
                SolitaireGame.heldCount = 1;
            }
            SolitaireGame.redrawSelected();
            break;
        }
        default:
        }
    }

    @Override
    public final void selectNext() {
        switch (SolitaireGame.phase) {
        case 1:
            // Leaving the stock returns to savedColumn; if that column has emptied meanwhile, the
            // cursor steps to an eligible column instead.
            if (SolitaireGame.selected == 0) {
                SolitaireGame.selected = savedColumn;
                if (SolitaireGame.heights[savedColumn] == 0) {
                    cycleSelection(collectEligibleColumns(), 1);
                    SolitaireGame.timer = 4;
                    SolitaireGame.targetY = 4;
                    break;
                }
            } else
                SolitaireGame.fitScroll();
            break;
        case 2: { /* walk back from the end of the pile to find the longest valid run */
            final int j = SolitaireGame.selected;
            final int k = SolitaireGame.pileInfo[j] >> 8;
            // Dropping below 1 wraps to the longest run on top: i walks down while each card is
            // one rank above the card on it in the same suit, stopping at the first break or the
            // face-down boundary k. Example: heights 10, k 4, cards 7–9 a run and 6 not: i stops
            // at 7, so heldCount is 3.
            if (--SolitaireGame.heldCount < 1) {
                int i = SolitaireGame.heights[j];
                while (--i > k && SolitaireGame.pileCards[j][i - 1] % 13 - SolitaireGame.pileCards[j][i] % 13 == 1
                        && SolitaireGame.pileCards[j][i - 1] / 13 == SolitaireGame.pileCards[j][i] / 13)
                    ;
                SolitaireGame.heldCount = SolitaireGame.heights[j] - i;
            }
            SolitaireGame.redrawSelected();
            break;
        }
        default:
        }
    }

    @Override
    public final void cursorLeft() { handleSelect(-1); }

    @Override
    public final void cursorRight() { handleSelect(1); }

    /**
     * Shared by both cursor directions; dir (-1 or +1) steps through the columns
     * collectEligibleColumns lists, and the stock (selected 0) is not moved. In phase 2 the count
     * is parked at 1000, more than any pile holds, for one redraw, kept at 0 during the move, and
     * set to 1 on the new column so choosing restarts there.
     */
    private void handleSelect(final int dir) {
        switch (SolitaireGame.phase) {
        case 1:
        case 2:
        case 7:
            SolitaireGame.prepareLift(SolitaireGame.selected);
            if (SolitaireGame.phase == 2) {
                SolitaireGame.heldCount = 1000;
                SolitaireGame.redrawSelected();
                SolitaireGame.heldCount = 0;
            }
            if (SolitaireGame.selected >= 9)
            {
                cycleSelection(collectEligibleColumns(), dir);
                SolitaireGame.timer = 4;
                SolitaireGame.targetY = 4;
            }
            if (SolitaireGame.phase == 2) {
                SolitaireGame.heldCount = 1;
                SolitaireGame.redrawSelected();
            }
            break;
        default:
        }
    }

    /**
     * Commits the cursor's pile in browsing: on the stock a deal starts only when all ten columns
     * hold cards, otherwise the stock flashes; a column with no face-up cards gets its top card
     * flipped; when the top two face-up cards form a same-suit run the player chooses a count
     * (phase 2); otherwise the top card is lifted alone (phase 7). In phases 2 and 7 resolveState
     * lifts or drops.
     */
    @Override
    public final void finishTurn() {
        final int i = SolitaireGame.selected;
        switch (SolitaireGame.phase) {
        case 1:
            pendingFlag = -1;
            if (i == 0)
            {
                int j = 1;
                for (int column = 9; column < 19; ++column)
                    j &= SolitaireGame.heights[column] != 0 ? 1 : 0;
                if (j != 0)
                {
                    changeState(12);
                    App.playSound(5);
                } else {
                    SolitaireGame.flashTimer = 15;
                    App.playSound(1);
                }
            } else if (SolitaireGame.heights[i] == SolitaireGame.pileInfo[i] >> 8)
            {
                SolitaireGame.sourcePile = SolitaireGame.selected;
                changeState(9);
                App.playSound(9);
            } else if (SolitaireGame.heights[i] - (SolitaireGame.pileInfo[i] >> 8) > 1 && SolitaireGame.pileCards[i][SolitaireGame.heights[i] - 2] % 13
                    - SolitaireGame.pileCards[i][SolitaireGame.heights[i] - 1] % 13 == 1
                    && SolitaireGame.pileCards[i][SolitaireGame.heights[i] - 2] / 13 == SolitaireGame.pileCards[i][SolitaireGame.heights[i] - 1] / 13) {
                changeState(2);
                App.playSound(6);
            } else {
                changeState(7);
                App.playSound(6);
            }
            break;
        case 2:
        case 7:
            resolveState();
            break;
        default:
        }
    }

    @Override
    public final void handleRelease() { SolitaireGame.scrollToFit = false; }

    @Override
    public final void handleKey(final int ch) {
        // 49 and 51 are the characters '1' and '3'.
        switch (ch) {
        // '1' lifts the longest run at once. In browsing it repeats the selectNext walk directly,
        // falling back to finishTurn for the stock or a column without face-up cards; in phase 2,
        // setting the count to 1 lets selectNext decrement it to 0 and wrap to the longest run.
        case 49:
            switch (SolitaireGame.phase) {
            case 1:
                final int j = SolitaireGame.selected;
                final int k = SolitaireGame.pileInfo[j] >> 8;
                if (j == 0 || SolitaireGame.heights[j] <= k) {
                    finishTurn();
                } else {
                    int i = SolitaireGame.heights[j];
                    while (--i > k && SolitaireGame.pileCards[j][i - 1] % 13 - SolitaireGame.pileCards[j][i] % 13 == 1
                            && SolitaireGame.pileCards[j][i - 1] / 13 == SolitaireGame.pileCards[j][i] / 13)
                        ;
                    SolitaireGame.heldCount = SolitaireGame.heights[j] - i;
                    changeState(7);
                    App.playSound(6);
                }
                break;
            case 2:
                SolitaireGame.heldCount = 1;
                selectNext();
                changeState(7);
                App.playSound(6);
                break;
            default:
                finishTurn();
                break;
            }
            break;
        // '3' backs out: undo in browsing (sound 1 if still browsing, none if undo entered phase
        // 14, else sound 4), leave count choosing in phase 2, and while carrying force a drop back
        // onto sourcePile.
        case 51:
            switch (SolitaireGame.phase) {
            case 1:
                undo();
                if (SolitaireGame.phase == 1)
                    App.playSound(1);
                else if (SolitaireGame.phase == 14)
                    ;
                else
                    App.playSound(4);
                break;
            case 2:
                SolitaireGame.endStackMode();
                break;
            case 7:
                forcedTarget = SolitaireGame.sourcePile;
                resolveState();
                App.playSound(4);
                break;
            default:
            }
            break;
        }
    }

    /**
     * Sets each phase's starting values; update then animates it and resolveState finishes it.
     * dealInfo entries pack destination pile << 16, source pile << 8 and a tick count in the low
     * byte, which update watches reach 0 on the last entry.
     */
    @Override
    public final void changeState(final int state) {
        switch (state) {
        case 12:
            SolitaireGame.phase = 12;
            SolitaireGame.dealTick = -1;
            SolitaireGame.dealCount = 0;
            SolitaireGame.frame = 3;
            SolitaireGame.targetY = SolitaireGame.dealDuration;
            // Stock deal: one entry per column with source 0, e.g. column 9 becomes (9 << 16) +
            // dealDuration.
            for (int i = 9; i < 19; ++i)
                SolitaireGame.dealInfo[SolitaireGame.dealCount++] = (i << 16) + 0 + SolitaireGame.dealDuration;
            pushHistory();
            break;
        case 9:
            SolitaireGame.phase = 9;
            pushHistory();
            if (pendingFlag != -1)
                focusPile = (-1);
            SolitaireGame.flipUp();
            break;
        case 2:
            SolitaireGame.phase = 2;
            SolitaireGame.highlightVisible = true;
            SolitaireGame.heldCount = 1;
            SolitaireGame.redrawSelected();
            break;
        case 7: {
            SolitaireGame.phase = 7;
            SolitaireGame.highlightVisible = true;
            // Keeps at least one card lifted when entered with a zero count.
            if (SolitaireGame.heldCount == 0)
                SolitaireGame.heldCount = 1;
            SolitaireGame.frame = 0;
            SolitaireGame.timer = 4;
            SolitaireGame.targetY = 4;
            SolitaireGame.liftCards(SolitaireGame.heldCount);
            break;
        }
        // Collecting a completed run reuses the phase-12 animation: 13 entries move the column's
        // cards one by one to foundation firstEmpty, and the non-zero source byte later tells
        // resolveState this was no stock deal.
        case 8: {
            SolitaireGame.phase = 12;
            SolitaireGame.dealTick = -1;
            SolitaireGame.dealCount = 0;
            SolitaireGame.frame = 3;
            SolitaireGame.targetY = SolitaireGame.dealDuration;
            for (int i = -1; ++i < 13;)
                SolitaireGame.dealInfo[SolitaireGame.dealCount++] = (firstEmpty << 16) + (SolitaireGame.selected << 8) + SolitaireGame.dealDuration;
            pushHistory();
            break;
        }
        default:
        }
    }

    /**
     * Finishes the current phase and picks the next. After the switch any phase may end the game,
     * and a change from another phase into browsing refreshes anyEmpty and saves; the
     * forced-return branch of phase 7 returns early and skips both.
     */
    @Override
    public final void resolveState() {
        int k, j;
        final int startState = SolitaireGame.phase;
        switch (SolitaireGame.phase) {
        case 14:
            advanceSequence();
            SolitaireGame.placePointer();
            findFirstEmpty();
            break;
        case 2:
            changeState(7);
            App.playSound(6);
            break;
        case 19:
            SolitaireGame.phase = 1;
            findFirstEmpty();
            SolitaireGame.instantDeal = false;
            SolitaireGame.selected = 0;
            SolitaireGame.placePointer();
            break;
        case 15:
            SolitaireGame.phase = 1;
            SolitaireGame.pushTempCardFaceDown();
            SolitaireGame.selected = SolitaireGame.sourcePile;
            SolitaireGame.placePointer();
            break;
        // Flip done: the card goes back face up and afterMove re-checks the source column.
        case 9:
            SolitaireGame.phase = 1;
            SolitaireGame.pushTempCard();
            SolitaireGame.selected = SolitaireGame.sourcePile;
            afterMove();
            break;
        // The target defaults to sourcePile, so an illegal drop sends the cards back where they
        // came from.
        case 7:
            SolitaireGame.phase = 8;
            SolitaireGame.highlightVisible = true;
            SolitaireGame.frame = 3;
            SolitaireGame.timer = 4;
            SolitaireGame.targetY = 4;
            SolitaireGame.liftedPile = -1;
            SolitaireGame.prepareLift(SolitaireGame.selected);
            if (forcedTarget != -1) {
                if (SolitaireGame.selected == forcedTarget)
                    SolitaireGame.timer = 0;
                SolitaireGame.selected = forcedTarget;
                forcedTarget = -1;
                return;
            } else {
                int target = SolitaireGame.sourcePile;
                if (SolitaireGame.selected != target) {
                    if (SolitaireGame.heights[SolitaireGame.selected] > 0)
                    {
                        // Only a face-up top card accepts a drop, and the held run's bottom card,
                        // tempBuffer[0], must be exactly one rank below it in any suit. Example:
                        // top rank 5, held rank 4 gives 5 - 4 = 1, accepted; an empty column
                        // accepts anything.
                        if (SolitaireGame.heights[SolitaireGame.selected] - (SolitaireGame.pileInfo[SolitaireGame.selected] >> 8) > 0)
                        {
                            final int topCard = SolitaireGame.pileCards[SolitaireGame.selected][SolitaireGame.heights[SolitaireGame.selected] - 1], heldCard = SolitaireGame.tempBuffer[0];
                            if (topCard % 13 - heldCard % 13 == 1)
                                target = SolitaireGame.selected;
                        }
                    } else
                        target = SolitaireGame.selected;
                }
                // Legal drop: the held cards are appended for a moment only to test for a
                // completed run, then removed again so dropCards in phase 8 places them.
                if (target == SolitaireGame.selected) {
                    SolitaireGame.timer = 0;
                    System.arraycopy(SolitaireGame.tempBuffer, 0, SolitaireGame.pileCards[SolitaireGame.selected], SolitaireGame.heights[SolitaireGame.selected], SolitaireGame.heldCount);
                    SolitaireGame.heights[SolitaireGame.selected] += SolitaireGame.heldCount;
                    if (!isCompleteRun(SolitaireGame.selected))
                    {
                        App.playSound(6);
                    }
                    SolitaireGame.heights[SolitaireGame.selected] -= SolitaireGame.heldCount;
                    System.arraycopy(SolitaireGame.pileCards[SolitaireGame.selected], SolitaireGame.heights[SolitaireGame.selected], SolitaireGame.tempBuffer, 0, SolitaireGame.heldCount);
                } else {
                    SolitaireGame.selected = target;
                    App.playSound(1);
                }
            }
            pushHistory();
            break;
        // Landing: a completed run on the target column starts its collection; otherwise afterMove
        // may flip the uncovered source column.
        case 8:
            SolitaireGame.phase = 1;
            SolitaireGame.dropCards();
            if (isCompleteRun(SolitaireGame.selected))
            {
                savedColumn = SolitaireGame.selected;
                changeState(8);
                App.playSound(5);
            } else {
                afterMove();
            }
            break;
        // End of a deal or collection; a zero source byte in the first entry marks a stock deal.
        case 12: {
            SolitaireGame.phase = 1;
            SolitaireGame.instantDeal = false;
            if ((SolitaireGame.dealInfo[0] >> 8 & 0xFF) == 0) {
                SolitaireGame.selected = 0;
                // With the stock emptied, the cursor moves to the first entry of pileList.
                if (SolitaireGame.heights[0] == 0 && collectEligibleColumns() > -1)
                    SolitaireGame.selected = pileList[0];
                final boolean[] complete = new boolean[10];
                boolean anyComplete = false;
                // One deal can complete runs in several columns at once; their collections are
                // queued together.
                for (int i = 9; i < 19; ++i) {
                    anyComplete |= complete[i - 9] = isCompleteRun(i);
                }
                if (anyComplete) {
                    SolitaireGame.phase = 12;
                    SolitaireGame.dealTick = -1;
                    SolitaireGame.dealCount = 0;
                    SolitaireGame.frame = 3;
                    SolitaireGame.targetY = SolitaireGame.dealDuration;
                    // Each of 13 passes moves one card from every complete column, l restarting at
                    // firstEmpty - 1 so the columns use consecutive foundations. Example: columns
                    // 11 and 14 complete, firstEmpty 3: every pass queues 11→3 and 14→4.
                    for (int pass = -1; ++pass < 13;) {
                        int l = firstEmpty - 1;
                        for (int i1 = 9; i1 < 19;)
                            if (complete[i1++ - 9]) {
                                SolitaireGame.dealInfo[SolitaireGame.dealCount++] = (++l << 16) + ((i1 - 1) << 8) + SolitaireGame.dealDuration;
                            }
                    }
                    beginCollect(true);
                }
            } else {
                // After a collection the cursor returns to the collected column; if it is now
                // empty it takes the nearest eligible column at or left of it, else the leftmost.
                // Example: savedColumn 13 empty, eligible 9, 11, 15: selected becomes 11.
                findFirstEmpty();
                SolitaireGame.selected = savedColumn;
                if (SolitaireGame.heights[SolitaireGame.selected] == 0) {
                    j = collectEligibleColumns();
                    if (pileList[0] < savedColumn) {
                        k = -1;
                        while (++k < j && pileList[k] <= savedColumn)
                            SolitaireGame.selected = pileList[k];
                    } else {
                        SolitaireGame.selected = pileList[0];
                    }
                }
            }
            // The first afterMove checks the old sourcePile for a flip; if none started, the
            // second checks the newly selected column.
            afterMove();
            pendingFlag = 0;
            focusPile = (-1);
            if (SolitaireGame.phase == 1) {
                SolitaireGame.sourcePile = SolitaireGame.selected;
                afterMove();
            }
            break;
        }
        default:
        }
        if (shouldFinish())
            finishGame(SolitaireGame.heights[0] == 0);
        if (SolitaireGame.phase == 1 && startState != 1) {
            updateEmptyFlag();
            SolitaireGame.storeGame();
        }
    }

    /**
     * The loop body sits in the update clause, so after i = 18 anyEmpty records whether any column
     * 9–18 is empty.
     */
    private static void updateEmptyFlag() {
        if (SolitaireGame.heights[0] == 0) {
            anyEmpty = false;
            return;
        }
        anyEmpty = false;
        for (int i = 8; ++i < 19; anyEmpty |= SolitaireGame.heights[i] == 0) {
        }
    }

    /**
     * Builds 104 card codes: 13 << difficulty distinct codes, offset by 26 unless difficulty is 2,
     * so difficulty 0 gives codes 26–38 eight times each, 1 gives 26–51 four times, 2 gives 0–51
     * twice.
     */
    @Override
    public final void shuffleDeck() {
        int[] cardIds = new int[104];
        int[] shuffled = new int[104];
        for (int i = 0; i < 104; ++i)
            shuffled[i] = i % (13 << SolitaireGame.difficulty) + (SolitaireGame.difficulty == 2 ? 0 : 26);
        // Twenty rounds of a fixed interleave followed by a random packet cut.
        for (int shuffleNum = 0; shuffleNum < 20; ++shuffleNum) {
            /* riffle shuffle */
            for (int i = 0; i < 52; ++i) {
                // Card i alternates with card 103 - i, mixing the front half with the reversed
                // back half.
                cardIds[i << 1] = shuffled[i];
                cardIds[(i << 1) + 1] = shuffled[103 - i];
            }
            /* modified overhand shuffle */
            for (int i = 0; i < 104; ) {
                // Packets of nextRandom() % 6 + 4 cards, capped by what is left, are taken from
                // the back of cardIds and laid from the front of shuffled in their own order.
                final int j = Math.min(MathUtil.nextRandom() % 6 + 4, 104 - i);
                for (int l = 0; l < j; ++l)
                    shuffled[i + l] = cardIds[104 - i - j + l];
                i += j;
            }
        }
        // Fills existing slots from the top of pile 18 downward, moving to lower piles as each
        // runs out and skipping empty ones; the heights already set must reach 104 cards before j
        // passes pile 0.
        for (int i = 0, j = 18, k = SolitaireGame.heights[18]; i < 104; ) {
            if (--k < 0)
                k = SolitaireGame.heights[--j] - 1;
            if (k >= 0) {
                SolitaireGame.pileCards[j][k] = shuffled[i];
                i++;
            }
        }
    }

    /**
     * Per-tick animation step; a phase that finishes calls resolveState and returns at once, so
     * nothing else runs that tick.
     */
    @Override
    public final void update() {
        switch (SolitaireGame.phase) {
        case 9:
            // At frame 5 the flip pauses until tempBuffer[2] reaches 2.
            if (SolitaireGame.frame == 5
                    && ++SolitaireGame.tempBuffer[2] < 2)
                return;
            if (--SolitaireGame.frame <= 0) {
                resolveState();
                return;
            }
            break;
        case 7:
            // Once the timer expires the lift is re-prepared every tick while frame eases up to 3.
            if (SolitaireGame.timer > 0)
                SolitaireGame.timer--;
            else
                SolitaireGame.prepareLift(SolitaireGame.selected);
            if (SolitaireGame.frame < 3)
                SolitaireGame.frame++;
            break;
        case 15:
            // Mirror of phase 9: frame rises to 5 while tempBuffer[2] is 2, then tempBuffer[2]
            // counts down to the resolve.
            if (SolitaireGame.tempBuffer[2] == 2
                    && ++SolitaireGame.frame < 5)
                return;
            if (--SolitaireGame.tempBuffer[2] <= 0) {
                resolveState();
                return;
            }
            break;
        case 19:
            // With instantDeal the whole deal runs in one tick, stopping once resolveState leaves
            // phase 19.
            do {
                SolitaireGame.dealTick++;
                SolitaireGame.advanceDeal();
                SolitaireGame.landDealtCards();
                if ((SolitaireGame.dealInfo[SolitaireGame.dealCount - 1] & 0xFF) == 0)
                    resolveState();
            } while (SolitaireGame.instantDeal && SolitaireGame.phase == 19);
            break;
        case 12:
            // resolveState may start a further collection in phase 12, but it clears instantDeal
            // first, so that one animates.
            do {
                SolitaireGame.dealTick++;
                SolitaireGame.advanceDeal();
                SolitaireGame.landDealtCards();
                if ((SolitaireGame.dealInfo[SolitaireGame.dealCount - 1] & 0xFF) == 0)
                    resolveState();
            } while (SolitaireGame.instantDeal && SolitaireGame.phase == 12);
            break;
        case 8:
            // A timer delay, then a frame countdown, before the cards are dropped.
            if (SolitaireGame.timer > 0) {
                SolitaireGame.timer--;
                return;
            }
            if (--SolitaireGame.frame <= 0) {
                resolveState();
                return;
            }
            break;
        case 14:
            // On the first tick (timer still at targetY) a column move raises frame to 3 before
            // the timer runs; then the timer, then frame counts below 0.
            if (SolitaireGame.timer == SolitaireGame.targetY) {
                if (SolitaireGame.selected != 0 && SolitaireGame.sourcePile >= 9 && ++SolitaireGame.frame <= 3)
                    break;
                if (SolitaireGame.selected != 0 && SolitaireGame.sourcePile >= 9)
                    SolitaireGame.frame--;
                SolitaireGame.timer--;
                return;
            }
            if (SolitaireGame.timer > 0) {
                SolitaireGame.timer--;
                return;
            }
            if (--SolitaireGame.frame < 0) {
                resolveState();
                return;
            }
            break;
        default:
        }
    }

    /**
     * Lists in pileList the columns the cursor may visit and returns their count (0–10). Empty
     * columns qualify only while carrying, as they then accept a drop; in phase 2 columns without
     * face-up cards are left out.
     */
    private static int collectEligibleColumns() {
        int k = -1;
        for (int i = 8; ++i < 19;)
            if ((SolitaireGame.heights[i] > 0 || SolitaireGame.phase == 7)
                    && (SolitaireGame.phase != 2 || SolitaireGame.heights[i] != SolitaireGame.pileInfo[i] >> 8))
                pileList[++k] = i;
        return k + 1;
    }

    /**
     * Example: foundations 1–3 filled and 4–8 empty give firstEmpty 4.
     */
    private static void findFirstEmpty() {
        firstEmpty = 9;
        int i = 9;
        while (--i > 0 && SolitaireGame.heights[i] == 0)
            firstEmpty = i;
    }

    /**
     * Makes the selection the new sourcePile, but if the old source is a non-empty column showing
     * only face-down cards, selects it and starts a flip; otherwise the pointer is placed and
     * pendingFlag cleared.
     */
    private void afterMove() {
        final int j = SolitaireGame.sourcePile;
        SolitaireGame.sourcePile = SolitaireGame.selected;
        if (j >= 9 && SolitaireGame.heights[j] > 0 && SolitaireGame.heights[j] == SolitaireGame.pileInfo[j] >> 8) {
            SolitaireGame.selected = j;
            changeState(9);
            return;
        }
        SolitaireGame.placePointer();
        pendingFlag = -1;
    }
}
