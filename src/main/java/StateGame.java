/**
 * Klondike (level 0). Piles: 0 stock, 1..3 the waste fanned (1 holds the rest of the waste, 2 and
 * 3 the fanned top cards under "draw three"), 4..7 foundations, 8..14 the seven columns.
 * Options: SolitaireGame.drawThree draws three cards, threePasses allows three passes only.
 * Colours: drawCardSprite takes the glyph row from card / 13 % 2, so suits 0 and 2 are one
 * colour and suits 1 and 3 the other; a column run alternates that parity.
 */
public final class StateGame extends GameBase {
    /** Redeals left under threePasses (2 at the deal: three passes); saved with the game. */
    public static int state;
    /** Cards still to move between stock and waste, cards to fan out afterwards, undo direction. */
    private static int moving, fanOut;
    /**
     * True while nextStep replays a draw backwards for undo (phase 17 takes cards from the waste
     * to the stock); changeState sets it false for a draw and true for its undo.
     */
    private static boolean back;

    public int getPileCount() { return 15; }

    public int getFixedPileCount() { return 8; }

    public void setupGame() {
        int[] info = new int[15], heights = new int[15], caps = new int[15], xs = new int[15], ys = new int[15];
        info[0] = 1;
        heights[0] = 24;
        caps[0] = caps[1] = 24;
        caps[2] = caps[3] = 1;
        for (int i = 0; i < 7; i++) {
            xs[i + 8] = 8 + 17 * i;
            ys[i + 8] = 32;
            // Column i gets i + 1 cards. The high byte i is the count that faceUp subtracts from
            // the height when it reads pileInfo, so each column starts with one card face up.
            info[i + 8] = (i << 8) + 2;
            heights[i + 8] = i + 1;
            // 19 is the most a column can hold: six face-down cards under a full king-to-ace run
            // of 13.
            caps[i + 8] = 19;
        }
        // This loop reads the column x values set above, so it must run after the column loop.
        // Pile 0 sits at x 8 and piles 1, 2, 3 at 25, 33, 41. Foundation 4 takes xs[11] = 8 + 17 *
        // 3 = 59.
        for (int i = 0; i < 8; i++) {
            // Foundations above columns 4..7; the waste fans 8 pixels a card from column 2.
            xs[i] = i < 4 ? (i == 0 ? 8 : 17 + 8 * i) : xs[i + 7];
            ys[i] = 8;
            if (i > 3) {
                caps[i] = 13;
            }
        }
        SolitaireGame.level = 0;
        moving = fanOut = 0;
        prevPile = 0;
        SolitaireGame.selected = savedColumn = 8;
        topStep = 3;
        fanStep = 4;
        cardStep = 8;
        SolitaireGame.topOffset = 27;
        SolitaireGame.rowSpacing = 5;
        useFullSizeCards();
        initPiles(15, info, heights, caps, xs, ys);
    }

    /** Deals 1..7 cards of the shuffled deck to the columns, 24 to the stock. */
    public void shuffleDeck() {
        int[] deck = shuffledDeck();
        int k = 0;
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r <= c; r++) {
                SolitaireGame.pileCards[c + 8][r] = deck[k++];
            }
        }
        // The columns used 1 + 2 + ... + 7 = 28 cards, so the stock takes the remaining 24 from
        // index 28 on.
        System.arraycopy(deck, 28, SolitaireGame.pileCards[0], 0, 24);
        // canRedeal needs state > 0, and each redeal decrements it, so 2 allows two redeals: three
        // passes in all.
        state = SolitaireGame.threePasses ? 2 : 0;
    }

    public void update() {
        switch (SolitaireGame.phase) {
            // The fan slide counts frame up from 0 (set by slide) to total 4.
            case 3:
                if (++SolitaireGame.frame >= SolitaireGame.total) {
                    resolveState();
                }
                break;
            // Stock-to-waste moves start at frame 5 (nextStep) and fan closes at frame 4 (slide),
            // and both count down to 0.
            case 4:
            case 18:
                if (--SolitaireGame.frame <= 0) {
                    resolveState();
                }
                break;
            // The undo of a drawn card counts frame up from 0 and lands at 6.
            case 17:
                if (++SolitaireGame.frame == 6) {
                    resolveState();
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
                break;
            case 8:
                if (SolitaireGame.timer > 0) {
                    SolitaireGame.timer--;
                } else if (--SolitaireGame.frame <= 0) {
                    resolveState();
                }
                break;
            // A flip holds at frame 5 while tempBuffer[2] counts up to 2, then counts frame down.
            case 9:
                if (SolitaireGame.frame == 5 && ++SolitaireGame.tempBuffer[2] < 2) {
                    return;
                }
                if (--SolitaireGame.frame <= 0) {
                    resolveState();
                }
                break;
            // An undone flip plays the other way: frame counts up to 5 while tempBuffer[2] is 2,
            // then tempBuffer[2] counts down to 0.
            case 15:
                if (SolitaireGame.tempBuffer[2] == 2 && ++SolitaireGame.frame < 5) {
                    return;
                }
                if (--SolitaireGame.tempBuffer[2] <= 0) {
                    resolveState();
                }
                break;
            // For a redeal, changeState set timer from the card count. The pile lands once the
            // count drops below zero.
            case 10:
            case 14:
                if (--SolitaireGame.timer < 0) {
                    resolveState();
                }
                break;
            case 16:
                if (++SolitaireGame.timer > SolitaireGame.targetY) {
                    advanceSequence();
                }
                break;
            default:
                break;
        }
    }

    public void handleKey(int key) {
        int phase = SolitaireGame.phase;
        // '1' takes the whole run at once, either at rest on a column with a face-up card or while
        // picking a run.
        if (key == 49 && (phase == 1 && SolitaireGame.selected > 7 && faceUp(SolitaireGame.selected) > 0 || phase == 2)) {
            // '1' carries the longest run of the column at once.
            SolitaireGame.heldCount = run(SolitaireGame.selected);
            changeState(7);
            App.playSound(6);
        } else if (key == 49) {
            finishTurn();
        } else if (key == 51 && phase == 1) {
            undo();
            if (SolitaireGame.phase != 14) {
                App.playSound(SolitaireGame.phase == 1 ? 1 : 4);
            }
        } else if (key == 51 && phase == 2) {
            endRun();
        } else if (key == 51 && phase == 7) {
            // '3' while carrying: the forced target sends the cards straight back to their pile,
            // without the accept check.
            forcedTarget = SolitaireGame.sourcePile;
            resolveState();
            App.playSound(4);
        }
    }

    public void handleRelease() {
        SolitaireGame.scrollToFit = false;
    }

    /** Up: to the top row (carrying: to the foundation that takes the card); picking: one card more. */
    public void extendDrag() {
        int sel = SolitaireGame.selected;
        switch (SolitaireGame.phase) {
            case 1:
                if (sel > 7) {
                    savedColumn = sel;
                    // Coming back to a waste pile, the cursor goes to whichever of 1..3 is now
                    // playable, because a draw may have moved the top card. pick falls back to the
                    // stock when the remembered pile is not listed.
                    SolitaireGame.selected = pick(prevPile > 0 && prevPile < 4 ? wastePile() : prevPile, list(true));
                }
                break;
            case 2: {
                int n = ++SolitaireGame.heldCount;
                // The n > faceUp test comes first so the index stays on face-up cards. Past the
                // last card that follows, the pick wraps back to one card.
                if (n > faceUp(sel) || !follows(SolitaireGame.pileCards[sel][SolitaireGame.heights[sel] - n], SolitaireGame.pileCards[sel][SolitaireGame.heights[sel] - n + 1])) {
                    SolitaireGame.heldCount = 1;
                }
                SolitaireGame.redrawSelected();
                break;
            }
            case 7:
                if (sel > 7) {
                    savedColumn = sel;
                    SolitaireGame.prepareLift(sel);
                    // Without a foundation that takes the card, the cursor goes to a top-row
                    // source or else to foundation 4. The loop runs from 7 down, so the lowest
                    // accepting foundation wins.
                    int to = SolitaireGame.sourcePile < 8 ? SolitaireGame.sourcePile : 4;
                    for (int p = 7; p > 3; p--) {
                        if (accepts(p)) {
                            to = p;
                        }
                    }
                    SolitaireGame.selected = to;
                    SolitaireGame.timer = SolitaireGame.targetY = 4;
                }
                break;
            default:
                break;
        }
    }

    /** Down: to the columns (or a look at the whole board); picking: one card less. */
    public void selectNext() {
        int sel = SolitaireGame.selected;
        switch (SolitaireGame.phase) {
            case 1:
                if (sel < 8) {
                    prevPile = sel;
                    // list(false) holds only non-empty columns. With all of them empty the cursor
                    // stays in the top row.
                    int n = list(false);
                    if (n > 0) {
                        SolitaireGame.selected = pick(savedColumn, n);
                    }
                } else {
                    SolitaireGame.fitScroll();
                }
                break;
            case 2:
                // Shrinking below one card wraps to the full run.
                if (--SolitaireGame.heldCount < 1) {
                    SolitaireGame.heldCount = run(sel);
                }
                SolitaireGame.redrawSelected();
                break;
            case 7:
                if (sel < 8) {
                    prevPile = sel;
                    SolitaireGame.prepareLift(sel);
                    SolitaireGame.selected = savedColumn;
                    SolitaireGame.timer = SolitaireGame.targetY = 4;
                }
                break;
            default:
                break;
        }
    }

    public void cursorLeft() {
        step(-1);
    }

    public void cursorRight() {
        step(1);
    }

    /** Left and right move along the row of the cursor: the top row or the columns. */
    private static void step(int dir) {
        int phase = SolitaireGame.phase;
        // Moving sideways ends a pick without carrying anything.
        if (phase == 2) {
            endRun();
        } else if (phase == 7) {
            SolitaireGame.prepareLift(SolitaireGame.selected);
        } else if (phase != 1) {
            return;
        }
        // The cursor stays in its row: piles below 8 are the top row.
        cycleSelection(list(SolitaireGame.selected < 8), dir);
        if (SolitaireGame.selected > 7) {
            savedColumn = SolitaireGame.selected;
        } else {
            prevPile = SolitaireGame.selected;
        }
        SolitaireGame.timer = SolitaireGame.targetY = 4;
    }

    public void finishTurn() {
        int sel = SolitaireGame.selected;
        switch (SolitaireGame.phase) {
            case 1:
                // The order of tests matters. An empty stock either redeals the waste or, when it
                // cannot, buzzes. A column whose top card is face down gets it flipped rather than
                // picked.
                if (sel == 0 && SolitaireGame.heights[0] > 0) {
                    changeState(4);
                    App.playSound(4);
                } else if (sel == 0 && canRedeal()) {
                    changeState(10);
                    App.playSound(8);
                } else if (SolitaireGame.heights[sel] == 0 || sel == 0) {
                    App.playSound(1);
                } else if (sel > 7 && faceUp(sel) == 0) {
                    SolitaireGame.sourcePile = sel;
                    changeState(9);
                    App.playSound(9);
                } else {
                    // A run of two or more first lets the player choose how many cards to take
                    // (phase 2). A single card is carried at once.
                    changeState(sel > 7 && run(sel) > 1 ? 2 : 7);
                    App.playSound(6);
                }
                break;
            case 2:
            case 7:
                resolveState();
                break;
            default:
                break;
        }
    }

    public void changeState(int phase) {
        int[] h = SolitaireGame.heights;
        switch (phase) {
            case 2:
                SolitaireGame.phase = 2;
                SolitaireGame.highlightVisible = true;
                SolitaireGame.heldCount = 1;
                SolitaireGame.redrawSelected();
                break;
            case 7:
                SolitaireGame.phase = 7;
                SolitaireGame.highlightVisible = true;
                // Coming from a plain select, heldCount is 0 after endRun or rest, so one card is
                // lifted.
                if (SolitaireGame.heldCount == 0) {
                    SolitaireGame.heldCount = 1;
                }
                SolitaireGame.frame = 0;
                SolitaireGame.timer = SolitaireGame.targetY = 4;
                SolitaireGame.liftCards(SolitaireGame.heldCount);
                break;
            case 9:
                SolitaireGame.phase = 9;
                pushHistory();
                SolitaireGame.flipUp();
                break;
            case 4: {
                // A draw is one history entry: the cards drawn plus (the fanned cards it closed << 2).
                int n = Math.min(h[0], SolitaireGame.drawThree ? 3 : 1);
                SolitaireGame.phase = 4;
                SolitaireGame.sourcePile = 0;
                SolitaireGame.selected = 1;
                // Three cards fit in two bits and piles 2 and 3 hold one card each. For example,
                // drawing three with two cards fanned gives 3 + (2 << 2) = 11.
                SolitaireGame.heldCount = n + (h[2] + h[3] << 2);
                pushHistory();
                SolitaireGame.heldCount = 0;
                moving = n;
                // Under draw three, every drawn card but the first is fanned out: 3 drawn gives 2
                // fanned onto piles 2 and 3, and 1 drawn gives none.
                fanOut = SolitaireGame.drawThree ? n - 1 : 0;
                back = false;
                nextStep();
                break;
            }
            case 17: {
                // This splits the draw's recorded value back apart: 11 gives 3 cards back to the
                // stock, then 2 cards fanned out again. That restores the fan the draw had closed.
                int drawn = historyPiles[focusPile + 1] & 255;
                moving = drawn & 3;
                fanOut = drawn >> 2;
                back = true;
                nextStep();
                break;
            }
            case 10: {
                // The whole waste turns over onto the stock; GameBase.undo case 16 is the inverse.
                closeFan();
                int total = SolitaireGame.total = h[1];
                for (int i = 0; i < total; i++) {
                    // The waste is reversed. Waste A, B, C with C on top becomes stock C, B, A
                    // with A on top, so the next pass draws the cards in their first order.
                    SolitaireGame.tempBuffer[i] = SolitaireGame.pileCards[1][total - 1 - i];
                }
                h[1] = 0;
                // Short wastes still take 6 ticks. A full 24-card waste takes 22.
                SolitaireGame.timer = SolitaireGame.targetY = total < 4 ? 6 : total - 2;
                SolitaireGame.selected = 0;
                SolitaireGame.phase = 10;
                pushHistory();
                SolitaireGame.redrawTopRow();
                break;
            }
            default:
                break;
        }
    }

    public void resolveState() {
        int[] h = SolitaireGame.heights;
        int[] temp = SolitaireGame.tempBuffer;
        int sel = SolitaireGame.selected;
        switch (SolitaireGame.phase) {
            case 2:
                changeState(7);
                App.playSound(6);
                break;
            case 7: {
                SolitaireGame.phase = 8;
                SolitaireGame.frame = 3;
                SolitaireGame.timer = SolitaireGame.targetY = 4;
                SolitaireGame.liftedPile = -1;
                SolitaireGame.prepareLift(sel);
                // The forced return lands without a history entry or any accept check. When the
                // cursor is already on that pile, the wait is skipped.
                if (forcedTarget != -1) {
                    if (sel == forcedTarget) {
                        SolitaireGame.timer = 0;
                    }
                    SolitaireGame.selected = forcedTarget;
                    forcedTarget = -1;
                    return;
                }
                // Dropping back on the source pile is no move. Any pile that does not accept the
                // cards sends them back there, with a buzz if the cursor had moved.
                if (sel != SolitaireGame.sourcePile && accepts(sel)) {
                    SolitaireGame.timer = 0;
                    App.playSound(4);
                } else {
                    if (sel != SolitaireGame.sourcePile) {
                        App.playSound(1);
                    }
                    SolitaireGame.selected = SolitaireGame.sourcePile;
                }
                pushHistory();
                break;
            }
            case 8: {
                int from = SolitaireGame.sourcePile;
                SolitaireGame.dropCards();
                // Only a column that still has cards, all face down, flips here. Foundations and
                // the waste never do.
                if (from > 7 && h[from] > 0 && faceUp(from) == 0) {
                    // The card that the move uncovered turns face up.
                    SolitaireGame.sourcePile = sel;
                    // The flip works on the uncovered column, while sourcePile keeps the pile that
                    // the cards went to.
                    SolitaireGame.selected = from;
                    changeState(9);
                    App.playSound(9);
                    return;
                }
                if (h[from] > 0) {
                    SolitaireGame.selected = from;
                }
                rest();
                break;
            }
            case 9:
                SolitaireGame.pushTempCard();
                rest();
                break;
            case 15:
                SolitaireGame.pushTempCardFaceDown();
                SolitaireGame.selected = SolitaireGame.sourcePile;
                SolitaireGame.phase = 1;
                // An undone flip also takes back the move that uncovered the card.
                if (focusPile >= 0 && historyMoves[focusPile] == 14 && (historyPiles[focusPile] >> 16 & 255) == sel) {
                    // The undo continues into the move entry itself, so one key press takes back
                    // both the flip and the move.
                    undo();
                } else {
                    rest();
                }
                break;
            case 14:
                advanceSequence();
                rest();
                break;
            case 3:
                // tempBuffer[0] was the lower card and goes to pile 2. tempBuffer[1], when
                // present, is the top card and goes to pile 3, which wastePile then reports as
                // playable.
                SolitaireGame.pileCards[2][0] = temp[0];
                h[2] = 1;
                if (temp[1] != -1) {
                    SolitaireGame.pileCards[3][0] = temp[1];
                    h[3] = 1;
                }
                SolitaireGame.redrawTopRow();
                nextStep();
                break;
            case 18:
                // Pile 2's card goes back first and pile 3's after it, so pile 1 keeps the waste
                // order.
                SolitaireGame.pileCards[1][h[1]++] = temp[0];
                if (temp[1] != -1) {
                    SolitaireGame.pileCards[1][h[1]++] = temp[1];
                }
                SolitaireGame.redrawTopRow();
                nextStep();
                break;
            case 4:
            case 17: {
                int to = SolitaireGame.phase == 4 ? 1 : 0;
                // The card taken off by nextStep lands on the waste for a draw, or on the stock
                // for its undo.
                SolitaireGame.pileCards[to][h[to]++] = temp[1];
                SolitaireGame.redrawTopRow();
                nextStep();
                break;
            }
            case 10:
                System.arraycopy(temp, 0, SolitaireGame.pileCards[0], 0, SolitaireGame.total);
                h[0] = SolitaireGame.total;
                // Without threePasses, state just drops below zero, which canRedeal ignores.
                state--;
                SolitaireGame.redrawTopRow();
                rest();
                break;
            default:
                break;
        }
    }

    /**
     * Next step of a draw (back: of its undo): the fan closes onto pile 1 (phase 18), the cards
     * move one by one (4 stock to waste, 17 back), the top cards fan out over piles 2 and 3 (3).
     */
    private static void nextStep() {
        int[] h = SolitaireGame.heights;
        int[] temp = SolitaireGame.tempBuffer;
        SolitaireGame.sourcePile = 0;
        SolitaireGame.selected = 1;
        // The steps run in a fixed order: any open fan closes first, so the moved cards land on
        // pile 1, then cards move one at a time, then the new top cards fan out. Each step's
        // resolveState calls back here.
        if (moving > 0 && h[2] > 0) {
            temp[0] = SolitaireGame.pileCards[2][0];
            temp[1] = h[3] > 0 ? SolitaireGame.pileCards[3][0] : -1;
            h[2] = h[3] = 0;
            slide(18);
        } else if (moving > 0) {
            moving--;
            if (back) {
                temp[1] = SolitaireGame.pileCards[1][--h[1]];
                SolitaireGame.phase = 17;
                SolitaireGame.frame = 0;
                SolitaireGame.redrawTopRow();
            } else {
                temp[1] = SolitaireGame.pileCards[0][--h[0]];
                SolitaireGame.phase = 4;
                SolitaireGame.frame = 5;
                SolitaireGame.redrawStock();
            }
        } else if (fanOut > 0) {
            // With two to fan, the newest card goes to pile 3 and the one under it to pile 2. With
            // one, only pile 2 gets a card.
            temp[1] = fanOut > 1 ? SolitaireGame.pileCards[1][--h[1]] : -1;
            temp[0] = SolitaireGame.pileCards[1][--h[1]];
            fanOut = 0;
            slide(3);
        } else {
            // After the draw the cursor stays on the stock while another draw or redeal is
            // possible. Otherwise it moves to the waste.
            SolitaireGame.selected = back || h[0] > 0 || canRedeal() ? 0 : 1;
            rest();
        }
    }

    private static void slide(int phase) {
        SolitaireGame.phase = phase;
        SolitaireGame.total = 4;
        // Phase 3 counts its frame up to total and phase 18 counts down to 0 (see update).
        SolitaireGame.frame = phase == 3 ? 0 : 4;
        SolitaireGame.redrawTopRow();
    }

    /** Puts the fanned cards back on pile 1 at once. */
    private static void closeFan() {
        int[] h = SolitaireGame.heights;
        // Pile 2 goes first so the cards keep their order on pile 1. Piles 2 and 3 each hold at
        // most one card.
        for (int p = 2; p < 4; p++) {
            if (h[p] > 0) {
                SolitaireGame.pileCards[1][h[1]++] = SolitaireGame.pileCards[p][--h[p]];
            }
        }
    }

    /** Back at rest: the cursor on a card, the game saved, the end checked. */
    private static void rest() {
        int[] h = SolitaireGame.heights;
        SolitaireGame.phase = 1;
        // Any waste pile maps to the playable one. An empty pile sends the cursor to the stock.
        if (SolitaireGame.selected > 0 && SolitaireGame.selected < 4) {
            SolitaireGame.selected = wastePile();
        }
        if (h[SolitaireGame.selected] == 0) {
            SolitaireGame.selected = 0;
        }
        SolitaireGame.placePointer();
        SolitaireGame.storeGame();
        // All 52 cards on the foundations wins. Otherwise a position with no move left loses.
        if (h[4] + h[5] + h[6] + h[7] == 52) {
            finishGame(true);
        } else if (stuck()) {
            finishGame(false);
        }
    }

    private static void endRun() {
        SolitaireGame.phase = 1;
        SolitaireGame.redrawSelected();
        SolitaireGame.heldCount = 0;
    }

    /** The playable pile of the waste: the last of 1..3 holding cards (1 when empty). */
    private static int wastePile() {
        // When piles 2 and 3 are empty this returns 1 even if pile 1 is empty too. Callers check
        // its height.
        int p = 3;
        while (p > 1 && SolitaireGame.heights[p] == 0) {
            p--;
        }
        return p;
    }

    private static boolean canRedeal() {
        // Redealing needs cards on the waste. Under threePasses it also needs passes left.
        return SolitaireGame.heights[1] > 0 && (!SolitaireGame.threePasses || state > 0);
    }

    private static int faceUp(int pile) {
        // Piles whose info has a zero high byte count every card as face up.
        return SolitaireGame.heights[pile] - (SolitaireGame.pileInfo[pile] >> 8);
    }

    /** Card b may lie on card a in a column: one rank lower, the other colour. */
    private static boolean follows(int a, int b) {
        // Example: a = 12 (suit 0, rank 12) and b = 24 (suit 1, rank 11) gives 12 == 11 + 1 and (0
        // + 1) % 2 == 1, so b may lie on a.
        return a % 13 == b % 13 + 1 && (a / 13 + b / 13) % 2 == 1;
    }

    /** Length of the run at the top of a column (0 without a face-up card). */
    private static int run(int pile) {
        int[] cards = SolitaireGame.pileCards[pile];
        int top = SolitaireGame.heights[pile] - 1, up = faceUp(pile), n = 1;
        // Each step checks that the next card down takes the one above it, and stops at the
        // face-down cards.
        while (n < up && follows(cards[top - n], cards[top - n + 1])) {
            n++;
        }
        // With no face-up card n is still 1, so the min makes it 0.
        return Math.min(n, up);
    }

    /** Whether the carried cards (tempBuffer, heldCount) may go on the pile. */
    private static boolean accepts(int pile) {
        return fits(pile, SolitaireGame.tempBuffer[0], SolitaireGame.heldCount);
    }

    private static boolean fits(int pile, int card, int count) {
        int h = SolitaireGame.heights[pile];
        int top = h > 0 ? SolitaireGame.pileCards[pile][h - 1] : -1;
        // The ace test stops a wrap across suits. A top card of 12 (suit 0's last rank) and a card
        // of 13 (suit 1's ace) give 12 == 13 - 1, but card % 13 is 0, so the card is refused.
        if (pile < 8) {
            // Foundations build up by suit from the ace.
            return pile > 3 && count == 1 && (h == 0 ? card % 13 == 0 : top == card - 1 && card % 13 != 0);
        }
        // An empty column takes only rank 12 as its bottom card, alone or under a run. Otherwise
        // it needs a face-up top card to build on.
        return h == 0 ? card % 13 == 12 : faceUp(pile) > 0 && follows(top, card);
    }

    /**
     * Lost: nothing to draw or redeal and no card or run may move anywhere, moves of a whole
     * column to an empty one aside (they change nothing). Positions where only moves back and
     * forth are left do not end by themselves; the in-game menu restarts them.
     */
    private static boolean stuck() {
        int[] h = SolitaireGame.heights;
        if (h[0] > 0 || canRedeal()) {
            return false;
        }
        // p visits 1, then 4..14: the waste is checked once through its playable pile, and piles 2
        // and 3 are skipped.
        for (int p = 1; p < 15; p = p == 1 ? 4 : p + 1) {
            int q = p == 1 ? wastePile() : p;
            int[] cards = SolitaireGame.pileCards[q];
            // Every card of a column's run may start a move. Other piles offer only their top
            // card.
            int n = q > 7 ? run(q) : Math.min(h[q], 1);
            for (int i = h[q] - n; i < h[q]; i++) {
                for (int t = 4; t < 15; t++) {
                    // A foundation card may only go back to a column, never to another foundation.
                    // A column's bottom card (i == 0) never goes to an empty column. The count
                    // h[q] - i keeps runs off the foundations.
                    if (t != q && (q < 4 || q > 7 || t > 7) && (i > 0 || q < 8 || h[t] > 0) && fits(t, cards[i], h[q] - i)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Fills pileList with the piles of one row the cursor may stop on; carrying, every target. */
    private static int list(boolean top) {
        int[] h = SolitaireGame.heights;
        boolean carry = SolitaireGame.phase == 7;
        int n = 0;
        // At rest the top row offers the stock and, when the waste has cards, its playable pile.
        // While carrying it offers the source pile only if the card came from the top row, so the
        // card can return there.
        if (top && !carry) {
            pileList[n++] = 0;
            if (h[1] > 0) {
                pileList[n++] = wastePile();
            }
        } else if (top && SolitaireGame.sourcePile < 4) {
            pileList[n++] = SolitaireGame.sourcePile;
        }
        for (int p = top ? 4 : 8; p < (top ? 8 : 15); p++) {
            // While carrying, every foundation or column is a target, empty or not. At rest only
            // piles with cards are listed.
            if (carry || h[p] > 0) {
                pileList[n++] = p;
            }
        }
        return n;
    }

    /**
     * pileList[0] is the fallback, so callers need a non-empty list. The top-row list always has
     * the stock when not carrying.
     */
    private static int pick(int pile, int count) {
        for (int i = 0; i < count; i++) {
            if (pileList[i] == pile) {
                return pile;
            }
        }
        return pileList[0];
    }
}
