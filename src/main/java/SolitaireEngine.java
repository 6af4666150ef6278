public final class SolitaireEngine extends GameBase {

    public static int extraMoves, sourcePile;

    // ---- required overrides ----
    public final int getPileCount() {
        return 32;
    }

    public final int getSlotCount() {
        return 32;
    }

    public final void setup() {
        int[] maxs = new int[32],
                mins = new int[32],
                defaults = new int[32],
                x = new int[32],
                y = new int[32];

        for (int i = -1; ++i < 32;) {
            // Pile 0 holds the 24-card stock. Piles 1 and 2 start empty. Piles 3..30 are the 28
            // pyramid slots of one card each, and pile 31 is the discard pile, which can hold up
            // to 52.
            mins[i] = i == 0 ? 24 : (i > 2 && i != 31) ? 1 : 0;
            maxs[i] = i == 31 ? 52 : (i < 3) ? 24 : 1;
        }
        defaults[0] = 1;

        Board.level = 3;
        extraMoves = 2;

        x[0] = 8;
        x[1] = x[0] + 14 + 3;
        x[2] = x[1] + 14 + 3;
        // This lists the first pile of each pyramid row, with row r holding r+1 cards, e.g. 3 |
        // 4,5 | 6,7,8. The final 31 bounds the inner loop on the last row.
        int[] pileX = {3, 4, 6, 9, 13, 18, 24, 31};
        y[31] = y[2] = y[1] = y[0] = 7;
        x[3] = 59;
        y[3] = 39;
        x[31] = 110;
        for (int i = 0; ++i < 7;) {
            // Each row is centred on x = 66. Row i is (i+1)*14 wide plus i gaps of 1, so row 1
            // starts at 66 - 29/2 - 1 = 51.
            x[pileX[i]] = 66 - ((i + 1) * 14 + i * 1) / 2 - (i % 2 == 0 ? 0 : 1);
            y[pileX[i]] = (y[pileX[i - 1]] + 13);
            for (int j = pileX[i]; ++j < pileX[i + 1];) {
                x[j] = (x[j - 1] + 14 + 1);
                y[j] = y[j - 1];
            }
        }


        prevPile = 0;
        Board.selected = savedPile = 24;
        depthA = depthB = depthC = 8;
        Board.stackHeight = 25;
        Board.stackMargin = 20;
        Board.topOffset = 122;
        Board.rowStep = -1;
        Board.cardHeight = 19;
        Board.cardWidth = 14;
        Board.cardImages = Board.defaultCards;
        Board.cardBack = Board.defaultBack;

        // load layout into flat model
        loadLayout(32, defaults, mins, maxs, x, y);

    }

    // ---- end-of-game detection ----
    // the game ends when every card is on the discard pile or no king or pair can be taken any more
    private boolean checkWin() {
        switch (Board.phase) {
            case 1:
            case 13: {
                // A full discard pile of 52 cards ends the game at once, before the pair search
                // runs.
                if (Board.heights[31] == 52) {
                    return true;
                }
                break;
            }
            default:
                // Outside phases 1 and 13 an animation is still running, so the game never counts
                // as over then.
                return false;
        }
        int count = listMovablePiles();
        int pairFound = 0;
        for (int i = -1; ++i < count;) {
            // This replaces each pile index in pileList with the top card of that pile, so the
            // pair test below compares card values. A count of -1, meaning the pyramid is empty,
            // skips the loop.
            pileList[i] = Board.piles[pileList[i]][Board.heights[pileList[i]] - 1];
        }
        if (count == -1) {
            count = 0;
        }
        if (Board.heights[1] > 0) {
            // Pile 1 contributes its bottom card at index 0 rather than its top card.
            pileList[count++] = Board.piles[1][0];
        }
        if (Board.heights[2] > 0) {
            pileList[count++] = Board.piles[2][Board.heights[2] - 1];
        }
        for (int i = -1; ++i < count;) {
            if (pairFound == 0) {
                pairFound |= ((pileList[i] % 13) == 12 ? 1 : 0);
                // 1st card is a king? 
                for (int j = i; ++j < count;) {
                    pairFound |= (((pileList[i] % 13) + (pileList[j] % 13)) == 11 ? 1 : 0);
                }
            }
        }

        boolean awon;
        // Play is over only when no king or pair is available and either the stock is exhausted
        // with no redeals left or all three side piles are empty. The whole expression is a
        // non-short-circuit AND.
        boolean won = (awon = !(pairFound != 0)) & ((extraMoves == 0 && Board.heights[0] == 0) || (Board.heights[0] + Board.heights[1] + Board.heights[2]) == 0);

        return won;
    }
    // =================== GAME LOGIC ===================

    public final void prevSource() {
        if (Board.phase == 1 || Board.phase == 13) {
            if (Board.selected > 2 && (Board.heights[0] + Board.heights[1] + Board.heights[2]) > 0) {
                savedPile = Board.selected;
                Board.selected = prevPile;
                if (Board.heights[prevPile] == 0 && !(prevPile == 0 && extraMoves != 0) && listSourcePiles() > 0) { // is the previous pile empty?
                    Board.selected = pileList[0];
                }
            }
        }
    }

    public final void nextSource() {
        if (Board.phase == 1 || Board.phase == 13) {
            if (Board.selected < 3 && Board.heights[3] > 0) {
                prevPile = Board.selected;
                Board.selected = savedPile;
                if (Board.heights[savedPile] == 0 && listMovablePiles() > 0) { // is the saved pile empty?
                    Board.selected = pileList[0];
                }
                updateSelection();
                savedPile = Board.selected;
                Board.selected = prevPile;
                Board.resetPointer();
                Board.selected = savedPile;
            }
        }
    }

    public final void stepLeft() {
        switch (Board.phase) {
            case 1:
            case 13:
                if (Board.selected < 3) {
                    cycleSelection(listSourcePiles(), -1);
                } else {
                    cycleSelection(listMovablePiles(), -1);
                }
        }

    }

    public final void stepRight() {
        switch (Board.phase) {
            case 1:
            case 13:
                if (Board.selected < 3) {
                    cycleSelection(listSourcePiles(), 1);
                } else {
                    cycleSelection(listMovablePiles(), 1);
                }
        }

    }

    public final void handleTap() {
        switch (Board.phase) {
            case 1: {
                if (Board.selected == 0) {
                    if (Board.heights[1] == 0) {
                        if (Board.heights[0] > 0 || extraMoves > 0) {
                            startAction(Board.heights[0] == 0 ? 10 : 4);
                        }
                    } else {
                        startAction(8);
                    }
                } else {
                    if (Board.piles[Board.selected][Board.heights[Board.selected] - 1] % 13 == 12) {
                        startAction(12);
                        App.playSound(5);
                    } else {
                        startAction(13);
                        App.playSound(6);
                    }
                }
                break;
            }
            case 13: {
                resolveState();
                break;
            }
        }
    }

    public final void onRelease() {
    }

    public final void handleKey(int key) {
        switch (key) {
            case 51:
                if (Board.phase == 13) {
                    Board.phase = 1;
                } else {
                    if (Board.phase == 1) {
                        undo();
                        // Undo may leave the game in an animation phase. Only phases 17 and 19
                        // fall through to sound 4, and phase 1 plays sound 1.
                        switch (Board.phase) {
                            case 1:
                                App.playSound(1);
                                return;
                            case 17:
                            case 19:
                                break;
                            default:
                                return;
                        }
                    } else {
                        break;
                    }
                }
                App.playSound(4);
                break;
            default:
                break;
        }
    }

    public final void startAction(int command) {
        int i = 0;
        switch (command) {
            case 4: {
                Board.phase = 4;
                Board.dragFrom = 0;
                Board.selected = 1;
                Board.tempBuffer[0] = 0;
                Board.tempBuffer[1] = Board.piles[0][--Board.heights[0]];
                Board.frame = 5;
                pushHistory();
                Board.snapshot();
                App.playEffect(5);
                break;
            }
            case 8: {
                Board.phase = 8;
                Board.animating = false;
                Board.timer = 4;
                Board.targetY = 4;
                Board.total = Board.selected;
                Board.frame = 0;
                Board.selected = 1;
                Board.pendingCount = 1;

                // This moves one card from pile 1 toward pile 2, emptying pile 1. The pile saved
                // in total is reselected afterwards, and a total of 0 (the stock) goes straight on
                // to the next draw or redeal.
                Board.moveStack(1);
                Board.selected = 2;

                pushHistory();
                break;
            }
            case 10: {
                if (extraMoves > 0) {
                    Board.phase = 10;
                    // The redeal lasts at least 6 ticks, or height-2 ticks for larger piles.
                    Board.timer = Board.heights[2] < 4 ? 6 : Board.heights[2] - 2;
                    Board.targetY = Board.timer;
                    while (i < Board.heights[2]) {
                        // Pile 2 is copied in reverse so that its top card ends up at the bottom
                        // of the rebuilt stock. resolveState case 10 copies tempBuffer back into
                        // pile 0.
                        Board.tempBuffer[i] = Board.piles[2][Board.heights[2] - i++ - 1];
                    }
                    Board.total = Board.heights[2];
                    Board.heights[2] = 0;
                    pushHistory();
                    Board.snapshot();
                    App.playEffect(8);
                }
                break;
            }
            case 12: {
                Board.phase = 12;
                Board.scrollPos = -1;
                Board.slotCount = 0;
                Board.frame = 3;
                Board.targetY = Board.slotSpan;
                sourcePile = Board.selected;
                // Each slot entry packs the span in bits 0..7, the source pile in bits 8..15 and
                // the target pile 31 in bits 16..23. advanceTimer ends the move once the low byte
                // of the last entry reaches zero.
                Board.slotAnim[Board.slotCount++] = ((Board.slotSpan) + (sourcePile << 8) + (31 << 16));
                // The kings branch queues a single slot move. Any other card also queues the card
                // of the pile saved in total, so both cards of the pair go to pile 31.
                if (Board.piles[sourcePile][Board.heights[sourcePile] - 1] % 13 != 12) {
                    Board.slotAnim[Board.slotCount++] = ((Board.slotSpan) + (Board.total << 8) + (31 << 16));
                }
                pushHistory();
                break;
            }
            case 13: {
                Board.phase = 13;
                Board.animating = true;
                Board.pendingCount = 1;
                Board.total = Board.selected;
                Board.targetY = -1;
                Board.highlightColor = 0xFF00EEFF;
                Board.lastCursor = -1;

                break;
            }
            case 17: {
                Board.phase = 17;
                Board.dragFrom = 0;
                Board.tempBuffer[1] = Board.piles[Board.selected = 1][--Board.heights[1]];
                Board.frame = 0;
                Board.snapshot();
                break;
            }
        }
    }

    // ---- resolve/apply state ----
    public final void resolveState() {
        int startPhase = Board.phase;
        switch (Board.phase) {
            case 8: {
                Board.flushPending();
                if (Board.total == 0) {
                    startAction(Board.heights[0] == 0 ? 10 : 4);
                } else {
                    Board.phase = 1;
                    Board.selected = Board.total;
                    updateSelection();
                }
                break;
            }
            case 4: {
                Board.phase = 1;
                Board.piles[1][++Board.heights[1] - 1] = Board.tempBuffer[1];
                if (extraMoves > 0 || Board.heights[0] > 0) {
                    Board.selected = 0;
                } else {
                    Board.selected = 1;
                }
                Board.snapshot();
                Board.resetPointer();
                break;
            }
            case 10: {
                Board.phase = 1;
                System.arraycopy(Board.tempBuffer, 0, Board.piles[0], 0, Board.total);
                Board.heights[0] = Board.total;
                extraMoves--;
                Board.selected = 0;
                Board.resetPointer();
                Board.snapshot();
                App.notifyUpdate();
                break;
            }
            case 12: {
                Board.phase = 1;
                Board.selected = sourcePile;
                updateSelection();
                if (Board.heights[0] + Board.heights[1] + Board.heights[2] == 0) {
                    Board.redrawBoard();
                }
                break;
            }
            case 17: {
                Board.phase = 1;
                Board.piles[0][++Board.heights[0] - 1] = Board.tempBuffer[1];
                Board.snapshot();
                // After the card returns to the stock, an undo that was recorded as move 14
                // continues undoing.
                if (historyPos > 0 && historyMoves[historyPos] == 14) {
                    undo();
                } else {
                    Board.selected = 0;
                    updateSelection();
                }
                break;
            }
            case 13: {
                if (Board.targetY == -1) {
                    // Both top cards add to 11 under rank = card % 13, with ranks 0..12 (king is
                    // 12), so the pair sums to thirteen in 1-based ranks, e.g. 4 (rank 3) with 9
                    // (rank 8). Selecting pile 0 never forms a pair here.
                    if (Board.selected != 0 && (Board.piles[Board.selected][Board.heights[Board.selected] - 1] % 13 + Board.piles[Board.total][Board.heights[Board.total] - 1] % 13) == 11) { // the two cards add up to thirteen
                        startAction(12);
                        App.playSound(5);
                    } else if (Board.selected == Board.total || Board.selected == 0) {
                        Board.phase = 1;
                    } else {
                        // A failed pair stores the target pile in targetY so the next resolveState
                        // takes the restore branch. timer holds the old highlight colour until
                        // then.
                        Board.targetY = Board.selected;
                        Board.frame = 15;
                        Board.timer = Board.highlightColor;
                        Board.highlightColor = 0xFF0000;
                        Board.lastCursor = 6;
                        App.playSound(1);
                    }
                } else {
                    Board.phase = 1;
                    Board.highlightColor = Board.timer;
                    Board.lastCursor = -1;
                }
                break;
            }
            case 14: {
                advanceSequence();
                Board.selected = 0;
                Board.resetPointer();
                break;
            }
            case 19: {
                Board.phase = 1;
                updateSelection();
                break;
            }
        }
        if (checkWin()) {
            notifyWin(Board.heights[31] == 52);
        }
        if (Board.phase == 1 && startPhase != 1) {
            Board.onPlayResumed();
        }

    }

    

    // special deck shuffling used by this game
    public final void shuffleDeck() {
        int[] mixer_deck = new int[52],
                mixer_temp = new int[52];

        for (int k = -1; ++k < 52;) {
            mixer_temp[k] = k;
        }
        for (int i = -1; ++i < 20;) {
            for (int k = -1; ++k < 52 / 2;) {
                // This is a riffle that pairs the k-th card from the front with the k-th card from
                // the back.
                mixer_deck[k * 2] = mixer_temp[k];
                mixer_deck[k * 2 + 1] = mixer_temp[52 - 1 - k];
            }
            int start = 0;
            while (start < 52) {
                // The shuffle cuts the interleaved deck into packets of 4..9 cards. The packets
                // are taken from the end of mixer_deck and laid in from the front, and the last
                // packet is clipped to the cards that remain.
                int pileLen = Math.min(Rng.next() % 6 + 4, 52 - start);
                for (int k = -1; ++k < pileLen;) {
                    int srcIndex = 52 - start - pileLen + k;
                    mixer_temp[start + k] = mixer_deck[srcIndex];
                }
                start += pileLen;
            }
        }
        // Cards are dealt from the end, filling pile 29 downward through pile 0. Each pile is
        // filled from its top index (height-1) down to 0, so the heights must already be set. z
        // starts at 1 so the first --z moves straight to a new pile.
        int assigned = 0, p = 30, z = 1;
        while (assigned < 52) {
            if (--z < 0) {
                z = Board.heights[--p] - 1;
            }
            if (z >= 0) {
                Board.piles[p][z] = mixer_temp[assigned++];
            }
        }
    }

    // ---- timed animations as FSM ----
    public final void advanceTimer() {
        switch (Board.phase) {

            case 4: {
                if (--Board.frame <= 0) {
                    resolveState();
                }
                break;
            }
            case 19: {
                Board.scrollPos++;
                Board.updateSlotAnims();
                Board.updateSlots();
                if ((Board.slotAnim[Board.slotCount - 1] & 0xFF) == 0) {
                    resolveState();
                    return;
                }
                break;
            }
            case 12: {
                Board.scrollPos++;
                Board.updateSlotAnims();
                Board.updateSlots();
                if ((Board.slotAnim[Board.slotCount - 1] & 0xFF) == 0) {
                    resolveState();
                    return;
                }
                break;
            }

            case 8: {
                if (--Board.timer < 0) {
                    resolveState();
                }
                break;
            }
            case 10: {
                if (--Board.timer < 0) {
                    resolveState();
                }
                break;
            }
            case 13: {
                if (Board.targetY != -1) {
                    Board.animating = (Board.frame % 4 < 2);
                    if (--Board.frame <= 0) {
                        resolveState();
                    }
                }
                break;
            }
            case 14: {
                if (--Board.timer < 0) {
                    resolveState();
                }
                break;
            }


            case 17: {
                // The card from pile 1 animates for 6 frames before it lands on the stock.
                if (++Board.frame == 6) {
                    resolveState();
                }
                break;
            }
            case 16: {
                if (++Board.timer > Board.targetY) {
                    advanceSequence();
                }
                break;
            }
        }
    }

    // =================== HELPERS (FROM FLAT MODEL) ===================
    // a pyramid card can be moved once both cards of the next row covering it are gone
    private static int listMovablePiles() {
        // A return of -1 means the pyramid is empty, because pile 3 is its apex. Callers loop
        // while i < count, so -1 runs no iterations.
        if (Board.heights[3] == 0) {
            return -1;
        }
        int listed = -1;
        int i = 24, 
            s = 6;
        int[] ends = {3, 5, 8, 12, 17, 23, 30, 666};
        while (i < 31) {
            // Pile i in row s is free when its two covering cards, at i+s+1 and i+s+2, are gone.
            // The bottom row (s == 6) is always free. The walk climbs up through empty piles and
            // goes down past blocked ones.
            if ((Board.heights[i] > 0) && (s == 6 || ((Board.heights[i + s + 1] == 0) && (Board.heights[i + s + 2] == 0)))) {
                pileList[++listed] = i;
                if (i == ends[s]) {
                    i = 31;
                } else {
                    i++;
                }

            } else if (Board.heights[i] == 0) {
                if (i != ends[s]) {
                    i -= s;
                    s--;
                } else {
                    i = ends[++s];
                }
            } else {
                i += s + 2;
                s++;
            }
        }
        if (listed == -1) {
            // When no pyramid pile is free, the stock pile 0 is returned so the selection still
            // has a target.
            pileList[++listed] = 0;
        }
        return listed + 1;
    }

    private static int listSourcePiles() {
        if (Board.heights[0] == 0 && Board.heights[1] == 0 && Board.heights[2] == 0) {
            return -1;
        }

        int list_index = -1;

        // The stock stays selectable while empty as long as a redeal remains, because tapping it
        // then triggers the redeal.
        if (extraMoves > 0 || Board.heights[0] > 0) {
            pileList[++list_index] = 0;
        }
        if (Board.heights[1] > 0) {
            pileList[++list_index] = 1;
        }
        if (Board.heights[2] > 0) {
            pileList[++list_index] = 2;
        }
        // This converts the last used index into a count. When all three piles are empty the
        // method returns -1 earlier.
        list_index++;

        return list_index;
    }

    private void updateSelection() {
        if (Board.heights[31] == 52) {
            return;
        }

        int targetCell = -1;

        // REGRA 1: foco em A/B/C (origens fixas) — só troca se a origem ficou vazia
        if (Board.selected < 3) {
            if (Board.heights[Board.selected] == 0) {
                int count = listSourcePiles();
                for (int i = -1; ++i < count;) {
                    if (pileList[i] < Board.selected) {
                        targetCell = pileList[i];
                    }
                }
                if (targetCell != -1) {
                    Board.selected = targetCell;
                } else {
                    // volta para a pilha guardada, se ela ainda for movível
                    count = listMovablePiles();
                    for (int i = -1; ++i < count;) {
                        if (pileList[i] == savedPile) {
                            targetCell = pileList[i];
                        }
                    }
                    if (targetCell != -1) {
                        Board.selected = targetCell;
                    } else {
                        Board.selected = pileList[0];
                    }
                }
            }

            // REGRA 2: foco na pirâmide — só troca se a pilha ficou vazia ou bloqueada
        } else {
            int count = listMovablePiles();

            boolean stillValid = false;
            for (int i = -1; ++i < count;) {
                stillValid |= pileList[i] == Board.selected;
            }

            if (Board.heights[Board.selected] == 0 || !stillValid) {
                // posição de cada pilha dentro da sua fileira
                int[] listing = {0, 0, 0, 1, 1, 2, 1, 2, 3, 1, 2, 3, 4, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 7};
                for (int i = -1; ++i < count;) {
                    // The pick falls on the last free pile whose position in its row is at or left
                    // of the old selection. When none is, the first free pile is used.
                    if (targetCell == -1 || listing[pileList[i]] <= listing[Board.selected]) {
                        targetCell = pileList[i];
                    }
                }
                if (targetCell != -1) {
                    Board.selected = targetCell;
                } else {
                    if (Board.heights[prevPile] != 0) {
                        Board.selected = prevPile;
                    } else {
                        count = listSourcePiles();
                        Board.selected = pileList[0];
                    }
                }
            }
        }
        Board.resetPointer();
    }
}
