public final class CardGame extends GameBase {
    public static int firstEmpty;
    public static boolean anyEmpty = false;
    public static int pendingFlag = -1;

    @Override
    public final int pileCount() { return 19; }
    @Override
    public final int foundationCount() { return 9; }

    @Override
    public final void setupGame() {
        final int[] kinds = { 50, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5 };
        final int[] flags = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 1290, 1290, 1290, 1290, 1034, 1034, 1034, 1034, 1034, 1034 };
        final int[] widths = { 50, 13, 13, 13, 13, 13, 13, 13, 13, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77 };
        Board.level = 4;
        firstEmpty = 1;
        anyEmpty = false;
        Board.flashTimer = -1;
        final int[] xs = new int[19];
        final int[] ys = new int[19];
        xs[0] = 6;
        xs[9] = 6;
        xs[1] = xs[0] + 11 + 13;
        ys[1] = 8;
        ys[0] = 8;
        ys[9] = 29;
        // Piles 2 to 8 are laid out at 12-unit steps from pile 1. Pile 1 is placed 24 units to the
        // right of the stock, which sits at pile 0.
        for (int i = 1; ++i < 9;) {
            xs[i] = xs[i - 1] + 11 + 1;
            ys[i] = 8;
        }
        // The ten tableau columns 9 to 18 share one row at y 29, 12 units apart.
        for (int i = 9; ++i < 19;) {
            xs[i] = xs[i - 1] + 11 + 1;
            ys[i] = 29;
        }
        stockIndex = 0;
        Board.selected = 9;
        savedColumn = 9;
        gapX = 2;
        gapY = 3;
        fanStep = 7;
        Board.stackHeight = 21;
        Board.stackMargin = 17;
        Board.topOffset = 21;
        Board.rowStep = 5;
        Board.cardHeight = 15;
        Board.cardWidth = 11;
        Board.cardImages = Board.cardImagesC;
        Board.cardBack = Board.cardImagesD;
        initPiles(19, flags, kinds, widths, xs, ys);
        updateEmptyFlag();
    }

    private static boolean shouldFinish() {
        if (Board.phase != 1)
            return false;
        int i, j = 0;
        for (i = -1; ++i < 9;)
            j += Board.heights[i];
        // The game finishes when every foundation is filled, that is when firstEmpty has reached
        // 9. It also finishes when fewer than 10 cards are left outside the foundations and the
        // stock (pile 0) is not empty.
        if (firstEmpty != 9 && (104 - j >= 10 || Board.heights[0] == 0))
            return false;
        return true;
    }

    /* Checks whether the top 13 cards of pile k form a complete same-suit run. */
    private static boolean isCompleteRun(int k) {
        int i, j;
        boolean fg;
        i = Board.heights[k] - 1;
        // A run needs at least 13 face-up cards, counts >> 8 being the face-down count. The top
        // card's rank index must be 0, and each card below it must be one rank higher in the same
        // suit, up to rank index 12.
        if (Board.heights[k] - (Board.counts[k] >> 8) < 13 || Board.cards[k][i] % 13 != 0)
            return false;
        for (fg = true, j = -1; ++j < 13;)
            fg = fg && Board.cards[k][i - j] % 13 == j
                    && Board.cards[k][i - j] / 13 == Board.cards[k][i] / 13;
        // This side effect runs on every successful check, including the trial check made while a
        // drop is being previewed.
        if (fg)
            Board.kickHeight = 0;
        return fg;
    }

    @Override
    public final void extendDrag() {
        switch (Board.phase) {
        case 1:
            if (Board.selected >= 9 && Board.heights[0] > 0) {
                savedColumn = Board.selected;
                Board.selected = 0;
            }
            break;
        case 2: {
            final int j = Board.selected;
            Board.pendingCount++;
            // The run may grow by one only while the next card down is face-up, is one rank higher
            // and has the same suit. Otherwise the selection wraps back to a single card.
            if (Board.pendingCount > Board.heights[j] - (Board.counts[j] >> 8)
                    || Board.cards[j][Board.heights[j] - Board.pendingCount] % 13
                            - Board.cards[j][Board.heights[j] - Board.pendingCount + 1] % 13 != 1
                    || Board.cards[j][Board.heights[j] - Board.pendingCount]
                            / 13 != Board.cards[j][Board.heights[j] - Board.pendingCount + 1] / 13) {
                Board.pendingCount = 1;
            }
            Board.drawStackTail();
            break;
        }
        default:
        }
    }

    @Override
    public final void selectNext() {
        switch (Board.phase) {
        case 1:
            if (Board.selected == 0) {
                Board.selected = savedColumn;
                if (Board.heights[savedColumn] == 0) {
                    moveCursor(collectEligibleColumns(), 1);
                    Board.timer = 4;
                    Board.targetY = 4;
                    break;
                }
            } else
                Board.computeLayout();
            break;
        case 2: { /* walk back from the end of the pile to find the longest valid run */
            final int j = Board.selected;
            final int k = Board.counts[j] >> 8;
            // When the count steps below 1 it wraps to the longest valid run. For example, a top
            // run of ranks 7, 6, 5 of one suit gives a count of 3.
            if (--Board.pendingCount < 1) {
                int i = Board.heights[j];
                while (--i > k && Board.cards[j][i - 1] % 13 - Board.cards[j][i] % 13 == 1
                        && Board.cards[j][i - 1] / 13 == Board.cards[j][i] / 13)
                    ;
                Board.pendingCount = Board.heights[j] - i;
            }
            Board.drawStackTail();
            break;
        }
        default:
        }
    }

    @Override
    public final void cursorLeft() { handleSelect(-1); }

    @Override
    public final void cursorRight() { handleSelect(1); }

    private void handleSelect(final int dir) {
        switch (Board.phase) {
        case 1:
        case 2:
        case 7:
            Board.selectStack(Board.selected);
            if (Board.phase == 2) {
                // The whole tail is drawn with an oversized count and the count is cleared before
                // the cursor moves. This erases the old highlight, which is then redrawn at one
                // card on the new column.
                Board.pendingCount = 1000;
                Board.drawStackTail();
                Board.pendingCount = 0;
            }
            if (Board.selected >= 9)
            {
                moveCursor(collectEligibleColumns(), dir);
                Board.timer = 4;
                Board.targetY = 4;
            }
            if (Board.phase == 2) {
                Board.pendingCount = 1;
                Board.drawStackTail();
            }
            break;
        default:
        }
    }

    @Override
    public final void finishTurn() {
        final int i = Board.selected;
        switch (Board.phase) {
        case 1:
            pendingFlag = -1;
            if (i == 0)
            {
                int j = 1;
                for (int iFlag = 9; iFlag < 19; ++iFlag)
                    j &= Board.heights[iFlag] != 0 ? 1 : 0;
                if (j != 0)
                {
                    changeState(12);
                    App.playSound(5);
                } else {
                    Board.flashTimer = 15;
                    App.playSound(1);
                }
            } else if (Board.heights[i] == Board.counts[i] >> 8)
            {
                Board.dragFrom = Board.selected;
                changeState(9);
                App.playSound(9);
            } else if (Board.heights[i] - (Board.counts[i] >> 8) > 1 && Board.cards[i][Board.heights[i] - 2] % 13
                    - Board.cards[i][Board.heights[i] - 1] % 13 == 1
                    && Board.cards[i][Board.heights[i] - 2] / 13 == Board.cards[i][Board.heights[i] - 1] / 13) {
                changeState(2);
                App.playSound(6);
            } else {
                changeState(7);
                App.playSound(6);
            }
            break;
        case 2:
        case 7:
            processState();
            break;
        default:
        }
    }

    @Override
    public final void resetDragFlag() { Board.reboundOpen = false; }

    @Override
    public final void handleKey(final int ch) {
        switch (ch) {
        case 49:
            switch (Board.phase) {
            case 1:
                final int j = Board.selected;
                final int k = Board.counts[j] >> 8;
                if (j == 0 || Board.heights[j] <= k) {
                    finishTurn();
                } else {
                    int i = Board.heights[j];
                    while (--i > k && Board.cards[j][i - 1] % 13 - Board.cards[j][i] % 13 == 1
                            && Board.cards[j][i - 1] / 13 == Board.cards[j][i] / 13)
                        ;
                    Board.pendingCount = Board.heights[j] - i;
                    changeState(7);
                    App.playSound(6);
                }
                break;
            case 2:
                Board.pendingCount = 1;
                selectNext();
                changeState(7);
                App.playSound(6);
                break;
            default:
                finishTurn();
                break;
            }
            break;
        case 51:
            switch (Board.phase) {
            case 1:
                dealFromStock();
                if (Board.phase == 1)
                    App.playSound(1);
                else if (Board.phase == 14)
                    ;
                else
                    App.playSound(4);
                break;
            case 2:
                Board.startDrag();
                break;
            case 7:
                forcedTarget = Board.dragFrom;
                processState();
                App.playSound(4);
                break;
            default:
            }
            break;
        }
    }

    @Override
    public final void changeState(final int state) {
        switch (state) {
        case 12:
            Board.phase = 12;
            Board.scrollPos = -1;
            Board.slotCount = 0;
            Board.frame = 3;
            Board.targetY = Board.slotSpan;
            for (int i = 9; i < 19; ++i)
                Board.slotAnim[Board.slotCount++] = (i << 16) + 0 + Board.slotSpan;
            refresh();
            break;
        case 9:
            Board.phase = 9;
            refresh();
            if (pendingFlag != -1)
                hintIndex = (-1);
            Board.liftTopCard();
            break;
        case 2:
            Board.phase = 2;
            Board.animating = true;
            Board.pendingCount = 1;
            Board.drawStackTail();
            break;
        case 7: {
            Board.phase = 7;
            Board.animating = true;
            if (Board.pendingCount == 0)
                Board.pendingCount = 1;
            Board.frame = 0;
            Board.timer = 4;
            Board.targetY = 4;
            Board.moveStack(Board.pendingCount);
            break;
        }
        case 8: {
            Board.phase = 12;
            Board.scrollPos = -1;
            Board.slotCount = 0;
            Board.frame = 3;
            Board.targetY = Board.slotSpan;
            for (int i = -1; ++i < 13;)
                Board.slotAnim[Board.slotCount++] = (firstEmpty << 16) + (Board.selected << 8) + Board.slotSpan;
            refresh();
            break;
        }
        default:
        }
    }

    @Override
    public final void processState() {
        int k, j;
        final int startState = Board.phase;
        switch (Board.phase) {
        case 14:
            finishDeal();
            Board.resetPointer();
            findFirstEmpty();
            break;
        case 2:
            changeState(7);
            App.playSound(6);
            break;
        case 19:
            Board.phase = 1;
            findFirstEmpty();
            Board.autoPlay = false;
            Board.selected = 0;
            Board.resetPointer();
            break;
        case 15:
            Board.phase = 1;
            Board.placeCard();
            Board.selected = Board.dragFrom;
            Board.resetPointer();
            break;
        case 9:
            Board.phase = 1;
            Board.returnCard();
            Board.selected = Board.dragFrom;
            afterMove();
            break;
        case 7:
            Board.phase = 8;
            Board.animating = true;
            Board.frame = 3;
            Board.timer = 4;
            Board.targetY = 4;
            Board.lastIdx = -1;
            Board.selectStack(Board.selected);
            if (forcedTarget != -1) {
                if (Board.selected == forcedTarget)
                    Board.timer = 0;
                Board.selected = forcedTarget;
                forcedTarget = -1;
                return;
            } else {
                int jFlag = Board.dragFrom;
                if (Board.selected != jFlag) {
                    if (Board.heights[Board.selected] > 0)
                    {
                        if (Board.heights[Board.selected] - (Board.counts[Board.selected] >> 8) > 0)
                        {
                            final int j2 = Board.cards[Board.selected][Board.heights[Board.selected] - 1], k2 = Board.tempBuffer[0];
                            // Only the rank is compared, since a descending rank of any suit is a
                            // legal drop.
                            if (j2 % 13 - k2 % 13 == 1)
                                jFlag = Board.selected;
                        }
                    } else
                        jFlag = Board.selected;
                }
                if (jFlag == Board.selected) {
                    Board.timer = 0;
                    // The held cards are placed on the target for a moment so that isCompleteRun
                    // can see whether the drop would complete a run, and are then taken back. This
                    // means the temporary write must be fully undone before continuing.
                    System.arraycopy(Board.tempBuffer, 0, Board.cards[Board.selected], Board.heights[Board.selected], Board.pendingCount);
                    Board.heights[Board.selected] += Board.pendingCount;
                    if (!isCompleteRun(Board.selected))
                    {
                        App.playSound(6);
                    }
                    Board.heights[Board.selected] -= Board.pendingCount;
                    System.arraycopy(Board.cards[Board.selected], Board.heights[Board.selected], Board.tempBuffer, 0, Board.pendingCount);
                } else {
                    Board.selected = jFlag;
                    App.playSound(1);
                }
            }
            refresh();
            break;
        case 8:
            Board.phase = 1;
            Board.finishDrop();
            if (isCompleteRun(Board.selected))
            {
                savedColumn = Board.selected;
                changeState(8);
                App.playSound(5);
            } else {
                afterMove();
            }
            break;
        case 12: {
            Board.phase = 1;
            Board.autoPlay = false;
            // A source byte of 0 means this animation was a stock deal. After a deal, every column
            // is checked for runs that the deal completed, and those runs are queued for
            // collection.
            if ((Board.slotAnim[0] >> 8 & 0xFF) == 0) {
                final int[] fFlags = Board.heights;
                Board.selected = 0;
                if (fFlags[0] == 0 && collectEligibleColumns() > -1)
                    Board.selected = eligibleColumns[0];
                final boolean[] af = new boolean[10];
                boolean flag5 = false;
                for (int i = 9; i < 19; ++i) {
                    flag5 |= af[i - 9] = isCompleteRun(i);
                }
                if (flag5) {
                    Board.phase = 12;
                    Board.scrollPos = -1;
                    Board.slotCount = 0;
                    Board.frame = 3;
                    Board.targetY = Board.slotSpan;
                    for (int k2 = -1; ++k2 < 13;) {
                        // Each pass restarts from firstEmpty, so all 13 passes assign the same
                        // foundations in column order.
                        int l = firstEmpty - 1;
                        for (int i1 = 9; i1 < 19;)
                            if (af[i1++ - 9]) {
                                Board.slotAnim[Board.slotCount++] = (++l << 16) + ((i1 - 1) << 8) + Board.slotSpan;
                            }
                    }
                    beginCollect(true);
                }
            } else {
                findFirstEmpty();
                Board.selected = savedColumn;
                if (Board.heights[Board.selected] == 0) {
                    j = collectEligibleColumns();
                    // After a collect empties the saved column, the cursor goes to the nearest
                    // non-empty column at or to the left of it, or to the first one if none lies
                    // left.
                    if (eligibleColumns[0] < savedColumn) {
                        k = -1;
                        while (++k < j && eligibleColumns[k] <= savedColumn)
                            Board.selected = eligibleColumns[k];
                    } else {
                        Board.selected = eligibleColumns[0];
                    }
                }
            }
            afterMove();
            pendingFlag = 0;
            hintIndex = (-1);
            if (Board.phase == 1) {
                Board.dragFrom = Board.selected;
                afterMove();
            }
            break;
        }
        default:
        }
        if (shouldFinish())
            finishGame(Board.heights[0] == 0);
        // Empty flags and the snapshot are refreshed only on the move back into phase 1, not on
        // every call.
        if (Board.phase == 1 && startState != 1) {
            updateEmptyFlag();
            Board.snapshot();
        }
    }

    private static void updateEmptyFlag() {
        if (Board.heights[0] == 0) {
            anyEmpty = false;
            return;
        }
        anyEmpty = false;
        // The loop body is in the update clause. anyEmpty becomes true when any tableau column is
        // empty and the stock still holds cards.
        for (int i = 8; ++i < 19; anyEmpty |= Board.heights[i] == 0) {
        }
    }

    @Override
    public final void shuffleDeck() {
        int[] cardIds = new int[104];
        int[] shuffled = new int[104];
        for (int i = 0; i < 104; ++i)
            shuffled[i] = i % (13 << Board.variant) + (Board.variant == 2 ? 0 : 26);
        for (int shuffleNum = 0; shuffleNum < 20; ++shuffleNum) {
            /* riffle shuffle */
            for (int i = 0; i < 52; ++i) {
                cardIds[i << 1] = shuffled[i];
                cardIds[(i << 1) + 1] = shuffled[103 - i];
            }
            /* modified overhand shuffle */
            for (int i = 0; i < 104; ) {
                // Packets are 4 to 9 cards long, capped by the cards left. Each packet is copied
                // from the mirrored end of cardIds, which reverses the packet order from one pass
                // to the next.
                final int j = Math.min(Rng.next() % 6 + 4, 104 - i);
                for (int l = 0; l < j; ++l)
                    shuffled[i + l] = cardIds[104 - i - j + l];
                i += j;
            }
        }
        // Cards are dealt from pile 18 down toward pile 0, each pile from its top slot down. The
        // loop assumes the piles' heights add up to at least 104; otherwise j falls below 0.
        for (int i = 0, j = 18, k = Board.heights[18]; i < 104; ) {
            if (--k < 0)
                k = Board.heights[--j] - 1;
            if (k >= 0) {
                Board.cards[j][k] = shuffled[i];
                i++;
            }
        }
    }

    @Override
    public final void tick() {
        switch (Board.phase) {
        case 9:
            if (Board.frame == 5
                    && ++Board.tempBuffer[2] < 2)
                return;
            if (--Board.frame <= 0) {
                processState();
                return;
            }
            break;
        case 7:
            if (Board.timer > 0)
                Board.timer--;
            else
                Board.selectStack(Board.selected);
            if (Board.frame < 3)
                Board.frame++;
            break;
        case 15:
            if (Board.tempBuffer[2] == 2
                    && ++Board.frame < 5)
                return;
            if (--Board.tempBuffer[2] <= 0) {
                processState();
                return;
            }
            break;
        case 19:
            do {
                Board.scrollPos++;
                Board.updateSlotAnims();
                Board.updateSlots();
                if ((Board.slotAnim[Board.slotCount - 1] & 0xFF) == 0)
                    processState();
            } while (Board.autoPlay && Board.phase == 19);
            break;
        case 12:
            do {
                Board.scrollPos++;
                Board.updateSlotAnims();
                Board.updateSlots();
                if ((Board.slotAnim[Board.slotCount - 1] & 0xFF) == 0)
                    processState();
            } while (Board.autoPlay && Board.phase == 12);
            break;
        case 8:
            if (Board.timer > 0) {
                Board.timer--;
                return;
            }
            if (--Board.frame <= 0) {
                processState();
                return;
            }
            break;
        case 14:
            if (Board.timer == Board.targetY) {
                // While waiting at targetY during a deal that started from a tableau column, up to
                // three extra frames are counted before the timer starts running down.
                if (Board.selected != 0 && Board.dragFrom >= 9 && ++Board.frame <= 3)
                    break;
                if (Board.selected != 0 && Board.dragFrom >= 9)
                    Board.frame--;
                Board.timer--;
                return;
            }
            if (Board.timer > 0) {
                Board.timer--;
                return;
            }
            if (--Board.frame < 0) {
                processState();
                return;
            }
            break;
        default:
        }
    }

    private static int collectEligibleColumns() {
        int k = -1;
        for (int i = 8; ++i < 19;)
            if ((Board.heights[i] > 0 || Board.phase == 7)
                    && (Board.phase != 2 || Board.heights[i] != Board.counts[i] >> 8))
                eligibleColumns[++k] = i;
        return k + 1;
    }

    private static void findFirstEmpty() {
        firstEmpty = 9;
        int i = 9;
        // firstEmpty ends up as the lowest foundation index in an unbroken empty stretch counted
        // down from 8, or 9 if foundation 8 holds cards.
        while (--i > 0 && Board.heights[i] == 0)
            firstEmpty = i;
    }

    private void afterMove() {
        final int j = Board.dragFrom;
        Board.dragFrom = Board.selected;
        // If the move left the source column non-empty with only face-down cards, its top card is
        // flipped next.
        if (j >= 9 && Board.heights[j] > 0 && Board.heights[j] == Board.counts[j] >> 8) {
            Board.selected = j;
            changeState(9);
            return;
        }
        Board.resetPointer();
        pendingFlag = -1;
    }
}
