/**
 * Runs a pyramid-style solitaire on 32 piles: pile 0 is the stock, piles 1 and 2 hold drawn cards,
 * piles 3 to 30 form a seven-row pyramid with pile 3 at its apex, and pile 31 collects removed
 * cards. Input methods (finishTurn, the cursor and selection moves, handleKey) move
 * SolitaireGame.phase on through changeState, which starts an animation. update advances that
 * animation each tick and then calls resolveState, which finishes the move, normally returns to
 * phase 1 and checks whether the game has ended. A king is removed alone, and two exposed cards
 * are removed together when their values modulo 13 sum to 11. The selection helpers share the
 * static pileList buffer, which the listing helpers overwrite.
 */
public final class SolitaireEngine extends GameBase {

    /**
     * extraMoves counts how many more times the drawn cards can be turned back into the stock;
     * setupGame sets it to 2 and resolveState lowers it. sourcePile keeps the pile a removal was
     * started from, so the cursor can return there afterwards.
     */
    public static int extraMoves, sourcePile;

    /**
     * 32 covers the stock, piles 1 and 2, the 28 pyramid piles 3 to 30 and discard pile 31.
     */
    public final int getPileCount() {
        return 32;
    }

    public final int getFixedPileCount() {
        return 32;
    }

    /**
     * Fills the per-pile card limits, the start defaults and the screen positions, sets the game
     * and drawing constants, and then passes the arrays to initPiles once they are complete.
     */
    public final void setupGame() {
        int[] maxs = new int[32],
                mins = new int[32],
                defaults = new int[32],
                x = new int[32],
                y = new int[32];

        for (int i = -1; ++i < 32;) {
            // Pile 0 takes exactly 24 cards and piles 1 and 2 take 0 to 24. Each pyramid pile
            // takes exactly one card, and pile 31 takes 0 to 52.
            mins[i] = i == 0 ? 24 : (i > 2 && i != 31) ? 1 : 0;
            maxs[i] = i == 31 ? 52 : (i < 3) ? 24 : 1;
        }
        defaults[0] = 1;

        SolitaireGame.level = 3;
        // The drawn cards can be turned back into the stock twice per game.
        extraMoves = 2;

        // Piles 0 to 2 sit on the top line at y 7, spaced 17 apart from x 8 (8, 25, 42). Pile 31
        // shares that line at x 110, and the apex pile 3 sits at (59, 39).
        x[0] = 8;
        x[1] = x[0] + 14 + 3;
        x[2] = x[1] + 14 + 3;
        // pileX holds the first pile of each pyramid row, so row i covers pileX[i] to pileX[i+1]-1
        // and has i+1 cards; the final 31 only bounds row 6.
        int[] pileX = {3, 4, 6, 9, 13, 18, 24, 31};
        y[31] = y[2] = y[1] = y[0] = 7;
        x[3] = 59;
        y[3] = 39;
        x[31] = 110;
        for (int i = 0; ++i < 7;) {
            // Each row is centred on x 66 by subtracting half its width (i+1 cards of 14 plus i
            // gaps of 1), with one more pixel off on odd rows. For row 6 this gives 66 - 104/2 =
            // 14, so piles 24 to 30 start at x 14, 29, 44 and so on, 13 pixels below row 5.
            x[pileX[i]] = 66 - ((i + 1) * 14 + i * 1) / 2 - (i % 2 == 0 ? 0 : 1);
            y[pileX[i]] = (y[pileX[i - 1]] + 13);
            for (int j = pileX[i]; ++j < pileX[i + 1];) {
                x[j] = (x[j - 1] + 14 + 1);
                y[j] = y[j - 1];
            }
        }


        prevPile = 0;
        // The cursor starts on pile 24, the leftmost card of the bottom row, which is also
        // remembered as the pyramid pile to return to.
        SolitaireGame.selected = savedColumn = 24;
        topStep = fanStep = cardStep = 8;
        SolitaireGame.frameHeight = 25;
        SolitaireGame.frameWidth = 20;
        SolitaireGame.topOffset = 122;
        SolitaireGame.rowSpacing = -1;
        SolitaireGame.cardHeight = 19;
        SolitaireGame.cardWidth = 14;
        SolitaireGame.cardImages = SolitaireGame.cardImagesB;
        SolitaireGame.cardBack = SolitaireGame.cardBackAlt;

        initPiles(32, defaults, mins, maxs, x, y);

    }

    // the game ends when every card is on the discard pile or no king or pair can be taken any more
    private boolean isGameOver() {
        // Only phases 1 and 13 can end the game; every animated phase returns false, so the check
        // waits until the move has resolved.
        switch (SolitaireGame.phase) {
            case 1:
            case 13: {
                if (SolitaireGame.heights[31] == 52) {
                    return true;
                }
                break;
            }
            default:
                return false;
        }
        // pileList first receives the free pyramid piles and is then overwritten in place with
        // their top card values. A cleared pyramid gives -1, which is treated as no cards.
        int count = listMovablePiles();
        int pairFound = 0;
        for (int i = -1; ++i < count;) {
            pileList[i] = SolitaireGame.pileCards[pileList[i]][SolitaireGame.heights[pileList[i]] - 1];
        }
        if (count == -1) {
            count = 0;
        }
        // The card at index 0 of pile 1 and the top card of pile 2 join the candidates, so pairs
        // between the drawn cards and the pyramid are found too.
        if (SolitaireGame.heights[1] > 0) {
            pileList[count++] = SolitaireGame.pileCards[1][0];
        }
        if (SolitaireGame.heights[2] > 0) {
            pileList[count++] = SolitaireGame.pileCards[2][SolitaireGame.heights[2] - 1];
        }
        for (int i = -1; ++i < count;) {
            // Once a king or a pair has been found, the remaining candidates are skipped.
            if (pairFound == 0) {
                pairFound |= ((pileList[i] % 13) == 12 ? 1 : 0);
                // 1st card is a king? 
                for (int j = i; ++j < count;) {
                    // Values 0 and 11, or 5 and 6, sum to 11. The inner loop starts after i, so
                    // each pair of candidates is tested only once.
                    pairFound |= (((pileList[i] % 13) + (pileList[j] % 13)) == 11 ? 1 : 0);
                }
            }
        }

        // With no removal left, the game is over only when no new card can come in: either the
        // stock is empty and no recycles remain, or piles 0 to 2 are all empty.
        return pairFound == 0 & ((extraMoves == 0 && SolitaireGame.heights[0] == 0) || (SolitaireGame.heights[0] + SolitaireGame.heights[1] + SolitaireGame.heights[2]) == 0);
    }

    /**
     * When the cursor is on the pyramid and any of piles 0 to 2 holds cards, the pyramid pile is
     * remembered in savedColumn and the cursor moves to prevPile, the last pile used in the top
     * row.
     */
    public final void extendDrag() {
        if (SolitaireGame.phase == 1 || SolitaireGame.phase == 13) {
            if (SolitaireGame.selected > 2 && (SolitaireGame.heights[0] + SolitaireGame.heights[1] + SolitaireGame.heights[2]) > 0) {
                savedColumn = SolitaireGame.selected;
                SolitaireGame.selected = prevPile;
                // An empty prevPile is kept only when it is the stock and recycles remain.
                // Otherwise the first pile from listSourcePiles is taken, and the sum check above
                // ensures that call does not return -1.
                if (SolitaireGame.heights[prevPile] == 0 && !(prevPile == 0 && extraMoves != 0) && listSourcePiles() > 0) { // is the previous pile empty?
                    SolitaireGame.selected = pileList[0];
                }
            }
        }
    }

    /**
     * Moves the cursor from piles 0 to 2 back to the pyramid while the apex pile 3 still holds its
     * card. It prefers savedColumn and otherwise takes the first free pyramid pile.
     */
    public final void selectNext() {
        if (SolitaireGame.phase == 1 || SolitaireGame.phase == 13) {
            if (SolitaireGame.selected < 3 && SolitaireGame.heights[3] > 0) {
                prevPile = SolitaireGame.selected;
                SolitaireGame.selected = savedColumn;
                if (SolitaireGame.heights[savedColumn] == 0 && listMovablePiles() > 0) { // is the saved pile empty?
                    SolitaireGame.selected = pileList[0];
                }
                // updateSelection may move the cursor off a blocked saved pile, and the result
                // becomes the new savedColumn. The pointer is then placed while selected briefly
                // points at prevPile, after which selected goes back to the pyramid pile.
                updateSelection();
                savedColumn = SolitaireGame.selected;
                SolitaireGame.selected = prevPile;
                SolitaireGame.placePointer();
                SolitaireGame.selected = savedColumn;
            }
        }
    }

    /**
     * Steps the cursor backwards through either the listed top-row piles or the free pyramid
     * piles, depending on which row it is in. Phases other than 1 and 13 ignore the key.
     */
    public final void cursorLeft() {
        switch (SolitaireGame.phase) {
            case 1:
            case 13:
                if (SolitaireGame.selected < 3) {
                    cycleSelection(listSourcePiles(), -1);
                } else {
                    cycleSelection(listMovablePiles(), -1);
                }
        }

    }

    public final void cursorRight() {
        switch (SolitaireGame.phase) {
            case 1:
            case 13:
                if (SolitaireGame.selected < 3) {
                    cycleSelection(listSourcePiles(), 1);
                } else {
                    cycleSelection(listMovablePiles(), 1);
                }
        }

    }

    /**
     * On the stock, a card waiting on pile 1 is first moved to pile 2 (state 8). With pile 1
     * empty, a card is drawn (state 4), or the drawn cards are turned over (state 10) once the
     * stock is empty and recycles remain. On any other pile, a top card with value 12 modulo 13 is
     * removed at once (state 12); any other top card becomes the first card of a pair (state 13).
     */
    public final void finishTurn() {
        switch (SolitaireGame.phase) {
            case 1: {
                if (SolitaireGame.selected == 0) {
                    if (SolitaireGame.heights[1] == 0) {
                        if (SolitaireGame.heights[0] > 0 || extraMoves > 0) {
                            changeState(SolitaireGame.heights[0] == 0 ? 10 : 4);
                        }
                    } else {
                        changeState(8);
                    }
                } else {
                    if (SolitaireGame.pileCards[SolitaireGame.selected][SolitaireGame.heights[SolitaireGame.selected] - 1] % 13 == 12) {
                        changeState(12);
                        App.playSound(5);
                    } else {
                        changeState(13);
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

    public final void handleRelease() {
    }

    /**
     * Key 51 drops a half-chosen pair in phase 13. In phase 1 it undoes one move, playing sound 1
     * if undo leaves the game in phase 1, sound 4 if it starts phase 17 or 19, and no sound
     * otherwise. Other phases ignore it.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 51:
                if (SolitaireGame.phase == 13) {
                    SolitaireGame.phase = 1;
                } else {
                    if (SolitaireGame.phase == 1) {
                        undo();
                        switch (SolitaireGame.phase) {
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

    /**
     * Sets up the phase for a command, and update later finishes it through resolveState. Branches
     * 4, 8, 10 and 12 call pushHistory so the move can be undone.
     */
    public final void changeState(int command) {
        int i = 0;
        switch (command) {
            case 4: {
                SolitaireGame.phase = 4;
                SolitaireGame.sourcePile = 0;
                SolitaireGame.selected = 1;
                SolitaireGame.tempBuffer[0] = 0;
                // The top stock card leaves pile 0 now and waits in tempBuffer[1] for 5 ticks of
                // update before resolveState puts it on pile 1.
                SolitaireGame.tempBuffer[1] = SolitaireGame.pileCards[0][--SolitaireGame.heights[0]];
                SolitaireGame.frame = 5;
                pushHistory();
                SolitaireGame.storeGame();
                App.playSound(5);
                break;
            }
            case 8: {
                SolitaireGame.phase = 8;
                SolitaireGame.highlightVisible = false;
                SolitaireGame.timer = 4;
                SolitaireGame.targetY = 4;
                // total remembers the pile the move was started from. When that is 0, resolveState
                // goes straight on to a draw or a recycle after the card lands.
                SolitaireGame.total = SolitaireGame.selected;
                SolitaireGame.frame = 0;
                SolitaireGame.selected = 1;
                SolitaireGame.heldCount = 1;

                // The card on pile 1 is lifted while selected is 1, and selected then becomes 2 as
                // the drop target. timer starts at 4 and resolves once it falls below 0, so the
                // move lasts 5 ticks.
                SolitaireGame.liftCards(1);
                SolitaireGame.selected = 2;

                pushHistory();
                break;
            }
            case 10: {
                if (extraMoves > 0) {
                    SolitaireGame.phase = 10;
                    // The animation grows with the pile: 2 or 3 cards take 6 ticks of timer, 10
                    // cards take 8.
                    SolitaireGame.timer = SolitaireGame.heights[2] < 4 ? 6 : SolitaireGame.heights[2] - 2;
                    SolitaireGame.targetY = SolitaireGame.timer;
                    // Pile 2 is copied in reverse, so its top card goes to tempBuffer[0] and
                    // becomes the bottom of the new stock. For pile 2 = [a, b, c], tempBuffer =
                    // [c, b, a] and a, the first card drawn, is drawn first again.
                    while (i < SolitaireGame.heights[2]) {
                        SolitaireGame.tempBuffer[i] = SolitaireGame.pileCards[2][SolitaireGame.heights[2] - i++ - 1];
                    }
                    SolitaireGame.total = SolitaireGame.heights[2];
                    SolitaireGame.heights[2] = 0;
                    pushHistory();
                    SolitaireGame.storeGame();
                    App.playSound(8);
                }
                break;
            }
            case 12: {
                SolitaireGame.phase = 12;
                SolitaireGame.dealTick = -1;
                SolitaireGame.dealCount = 0;
                SolitaireGame.frame = 3;
                // Each dealInfo entry packs the duration in its low byte, the source pile shifted
                // by 8 and the destination pile 31 shifted by 16; for source 24 that is
                // dealDuration + 24*256 + 31*65536. update ends the animation when the low byte of
                // the last entry reaches 0.
                SolitaireGame.targetY = SolitaireGame.dealDuration;
                sourcePile = SolitaireGame.selected;
                SolitaireGame.dealInfo[SolitaireGame.dealCount++] = ((SolitaireGame.dealDuration) + (sourcePile << 8) + (31 << 16));
                // A king goes alone; otherwise a second entry moves the partner card from pile
                // total, the pile chosen first in phase 13.
                if (SolitaireGame.pileCards[sourcePile][SolitaireGame.heights[sourcePile] - 1] % 13 != 12) {
                    SolitaireGame.dealInfo[SolitaireGame.dealCount++] = ((SolitaireGame.dealDuration) + (SolitaireGame.total << 8) + (31 << 16));
                }
                pushHistory();
                break;
            }
            case 13: {
                SolitaireGame.phase = 13;
                SolitaireGame.highlightVisible = true;
                SolitaireGame.heldCount = 1;
                SolitaireGame.total = SolitaireGame.selected;
                // targetY of -1 marks that the second card is still being chosen. resolveState and
                // update read it to tell this wait apart from the red mismatch flash.
                SolitaireGame.targetY = -1;
                SolitaireGame.highlightColor = 0xFF00EEFF;
                SolitaireGame.fixedHighlightFrame = -1;

                break;
            }
            case 17: {
                SolitaireGame.phase = 17;
                SolitaireGame.sourcePile = 0;
                // Reverses a draw: the top card of pile 1 is taken back into tempBuffer[1], and
                // resolveState returns it to the stock once frame reaches 6.
                SolitaireGame.tempBuffer[1] = SolitaireGame.pileCards[SolitaireGame.selected = 1][--SolitaireGame.heights[1]];
                SolitaireGame.frame = 0;
                SolitaireGame.storeGame();
                break;
            }
        }
    }

    /**
     * startPhase is kept so that the stock is redrawn only when the game comes back to phase 1
     * from another phase.
     */
    public final void resolveState() {
        int startPhase = SolitaireGame.phase;
        switch (SolitaireGame.phase) {
            case 8: {
                SolitaireGame.dropCards();
                if (SolitaireGame.total == 0) {
                    changeState(SolitaireGame.heights[0] == 0 ? 10 : 4);
                } else {
                    SolitaireGame.phase = 1;
                    SolitaireGame.selected = SolitaireGame.total;
                    updateSelection();
                }
                break;
            }
            case 4: {
                SolitaireGame.phase = 1;
                SolitaireGame.pileCards[1][++SolitaireGame.heights[1] - 1] = SolitaireGame.tempBuffer[1];
                // The cursor stays on the stock while another draw or recycle is possible;
                // otherwise it moves to the drawn card.
                if (extraMoves > 0 || SolitaireGame.heights[0] > 0) {
                    SolitaireGame.selected = 0;
                } else {
                    SolitaireGame.selected = 1;
                }
                SolitaireGame.storeGame();
                SolitaireGame.placePointer();
                break;
            }
            case 10: {
                SolitaireGame.phase = 1;
                // The reversed cards become the new stock, and one recycle is used up.
                System.arraycopy(SolitaireGame.tempBuffer, 0, SolitaireGame.pileCards[0], 0, SolitaireGame.total);
                SolitaireGame.heights[0] = SolitaireGame.total;
                extraMoves--;
                SolitaireGame.selected = 0;
                SolitaireGame.placePointer();
                SolitaireGame.storeGame();
                App.notifyUpdate();
                break;
            }
            case 12: {
                SolitaireGame.phase = 1;
                SolitaireGame.selected = sourcePile;
                updateSelection();
                if (SolitaireGame.heights[0] + SolitaireGame.heights[1] + SolitaireGame.heights[2] == 0) {
                    SolitaireGame.redrawBoard();
                }
                break;
            }
            case 17: {
                SolitaireGame.phase = 1;
                SolitaireGame.pileCards[0][++SolitaireGame.heights[0] - 1] = SolitaireGame.tempBuffer[1];
                SolitaireGame.storeGame();
                // If the history entry at focusPile is 14, undo runs again straight away;
                // otherwise the cursor returns to the stock.
                if (focusPile >= 0 && historyMoves[focusPile] == 14) {
                    undo();
                } else {
                    SolitaireGame.selected = 0;
                    updateSelection();
                }
                break;
            }
            case 13: {
                if (SolitaireGame.targetY == -1) {
                    if (SolitaireGame.selected != 0 && (SolitaireGame.pileCards[SolitaireGame.selected][SolitaireGame.heights[SolitaireGame.selected] - 1] % 13 + SolitaireGame.pileCards[SolitaireGame.total][SolitaireGame.heights[SolitaireGame.total] - 1] % 13) == 11) { // the two cards add up to thirteen
                        changeState(12);
                        App.playSound(5);
                    } else if (SolitaireGame.selected == SolitaireGame.total || SolitaireGame.selected == 0) {
                        SolitaireGame.phase = 1;
                    } else {
                        // A mismatch flashes in red: targetY holds the second pile, frame runs for
                        // 15 ticks, and timer keeps the old highlight colour until the flash ends.
                        SolitaireGame.targetY = SolitaireGame.selected;
                        SolitaireGame.frame = 15;
                        SolitaireGame.timer = SolitaireGame.highlightColor;
                        SolitaireGame.highlightColor = 0xFF0000;
                        SolitaireGame.fixedHighlightFrame = 6;
                        App.playSound(1);
                    }
                } else {
                    // End of the flash: the saved colour is restored and play returns to phase 1.
                    SolitaireGame.phase = 1;
                    SolitaireGame.highlightColor = SolitaireGame.timer;
                    SolitaireGame.fixedHighlightFrame = -1;
                }
                break;
            }
            case 14: {
                advanceSequence();
                SolitaireGame.selected = 0;
                SolitaireGame.placePointer();
                break;
            }
            case 19: {
                SolitaireGame.phase = 1;
                updateSelection();
                break;
            }
        }
        // The end check runs after every resolution, and finishGame gets true only when all 52
        // cards are on pile 31.
        if (isGameOver()) {
            finishGame(SolitaireGame.heights[31] == 52);
        }
        if (SolitaireGame.phase == 1 && startPhase != 1) {
            SolitaireGame.redrawStock();
        }

    }

    

    // special deck shuffling used by this game
    public final void shuffleDeck() {
        int[] mixed = new int[52],
                deck = new int[52];

        for (int k = -1; ++k < 52;) {
            deck[k] = k;
        }
        for (int i = -1; ++i < 20;) {
            // Each round interleaves the front half with the reversed back half, so mixed begins
            // deck[0], deck[51], deck[1], deck[50].
            for (int k = -1; ++k < 52 / 2;) {
                mixed[k * 2] = deck[k];
                mixed[k * 2 + 1] = deck[52 - 1 - k];
            }
            int start = 0;
            while (start < 52) {
                // The shuffle cuts the interleaved deck into packets of 4..9 cards. The packets
                // are taken from the end of mixed and laid in from the front, and the last
                // packet is clipped to the cards that remain.
                int pileLen = Math.min(MathUtil.nextRandom() % 6 + 4, 52 - start);
                for (int k = -1; ++k < pileLen;) {
                    // A packet of length L at start is read from mixed[52-start-L] onward, so a
                    // first packet of 5 copies mixed[47..51] to deck[0..4]. The packet order is
                    // reversed while the cards inside each packet keep their order.
                    int srcIndex = 52 - start - pileLen + k;
                    deck[start + k] = mixed[srcIndex];
                }
                start += pileLen;
            }
        }
        // Deals from pile 30 downward, filling each pile from its top index down to 0 using the
        // heights already set; pile 30 starts at index 0 because z begins at 1. With one card per
        // pyramid pile, piles 1 and 2 empty and 24 on the stock, deck[0..27] go to piles 30 to 3
        // and deck[28..51] fill pile 0 from index 23 down.
        int assigned = 0, p = 30, z = 1;
        while (assigned < 52) {
            if (--z < 0) {
                z = SolitaireGame.heights[--p] - 1;
            }
            if (z >= 0) {
                SolitaireGame.pileCards[p][z] = deck[assigned++];
            }
        }
    }

    /**
     * Advances the animated phase by one tick and hands over to resolveState when its counter runs
     * out.
     */
    public final void update() {
        switch (SolitaireGame.phase) {

            case 4: {
                if (--SolitaireGame.frame <= 0) {
                    resolveState();
                }
                break;
            }
            case 19: {
                SolitaireGame.dealTick++;
                SolitaireGame.advanceDeal();
                SolitaireGame.landDealtCards();
                if ((SolitaireGame.dealInfo[SolitaireGame.dealCount - 1] & 0xFF) == 0) {
                    resolveState();
                    return;
                }
                break;
            }
            case 12: {
                SolitaireGame.dealTick++;
                SolitaireGame.advanceDeal();
                SolitaireGame.landDealtCards();
                if ((SolitaireGame.dealInfo[SolitaireGame.dealCount - 1] & 0xFF) == 0) {
                    resolveState();
                    return;
                }
                break;
            }

            case 8: {
                // timer must fall below 0, so a timer of 4 resolves on the fifth tick.
                if (--SolitaireGame.timer < 0) {
                    resolveState();
                }
                break;
            }
            case 10: {
                if (--SolitaireGame.timer < 0) {
                    resolveState();
                }
                break;
            }
            case 13: {
                if (SolitaireGame.targetY != -1) {
                    // The flash shows the highlight for 2 of every 4 frames while frame counts
                    // down from 15.
                    SolitaireGame.highlightVisible = (SolitaireGame.frame % 4 < 2);
                    if (--SolitaireGame.frame <= 0) {
                        resolveState();
                    }
                }
                break;
            }
            case 14: {
                if (--SolitaireGame.timer < 0) {
                    resolveState();
                }
                break;
            }


            case 17: {
                // frame counts up from 0 in this phase, so the card goes back to the stock after 6
                // ticks.
                if (++SolitaireGame.frame == 6) {
                    resolveState();
                }
                break;
            }
            case 16: {
                // Phase 16 calls advanceSequence directly, not resolveState, once timer passes
                // targetY.
                if (++SolitaireGame.timer > SolitaireGame.targetY) {
                    advanceSequence();
                }
                break;
            }
        }
    }

    // a pyramid card can be moved once both cards of the next row covering it are gone
    private static int listMovablePiles() {
        // Returns -1 without touching pileList when the apex pile 3 is empty, that is when the
        // pyramid is cleared.
        if (SolitaireGame.heights[3] == 0) {
            return -1;
        }
        int listed = -1;
        // i is the pile under test and s its row, 0 at the apex and 6 at the bottom. A pile i in
        // row s is covered by piles i+s+1 and i+s+2. ends holds the last pile of each row, and 666
        // ends the walk past the bottom row.
        int i = 24, 
            s = 6;
        int[] ends = {3, 5, 8, 12, 17, 23, 30, 666};
        while (i < 31) {
            // Bottom-row cards are never covered. A free card is listed, and the walk moves right
            // along its row or stops after the row's last pile.
            if ((SolitaireGame.heights[i] > 0) && (s == 6 || ((SolitaireGame.heights[i + s + 1] == 0) && (SolitaireGame.heights[i + s + 2] == 0)))) {
                pileList[++listed] = i;
                if (i == ends[s]) {
                    i = 31;
                } else {
                    i++;
                }

            } else if (SolitaireGame.heights[i] == 0) {
                // An empty pile sends the walk up to i-s, the pile it covers from the left; an
                // empty pile at the end of its row drops the walk to the end of the next row down.
                if (i != ends[s]) {
                    i -= s;
                    s--;
                } else {
                    i = ends[++s];
                }
            } else {
                // A covered card sends the walk down to its right cover. With piles 24 and 25
                // removed, 24 leads up to 18, which is free and listed; 19 is covered by 26, so
                // the walk jumps to 26 and lists 26 to 30.
                i += s + 2;
                s++;
            }
        }
        // If no pile was listed, the stock is listed alone, so callers get at least one entry.
        if (listed == -1) {
            pileList[++listed] = 0;
        }
        return listed + 1;
    }

    /**
     * Lists piles in ascending order: the stock while it has cards or recycles remain, and piles 1
     * and 2 while they hold cards. Returns -1 when all three are empty, otherwise 1 to 3.
     */
    private static int listSourcePiles() {
        if (SolitaireGame.heights[0] == 0 && SolitaireGame.heights[1] == 0 && SolitaireGame.heights[2] == 0) {
            return -1;
        }

        int list_index = -1;

        if (extraMoves > 0 || SolitaireGame.heights[0] > 0) {
            pileList[++list_index] = 0;
        }
        if (SolitaireGame.heights[1] > 0) {
            pileList[++list_index] = 1;
        }
        if (SolitaireGame.heights[2] > 0) {
            pileList[++list_index] = 2;
        }
        list_index++;

        return list_index;
    }

    /**
     * Moves the cursor off a pile that has become empty or, in the pyramid, blocked, then places
     * the pointer. Nothing happens once all 52 cards are on pile 31.
     */
    private void updateSelection() {
        if (SolitaireGame.heights[31] == 52) {
            return;
        }

        int targetCell = -1;

        // On piles 0-2 the selection moves only once its pile is empty.
        if (SolitaireGame.selected < 3) {
            if (SolitaireGame.heights[SolitaireGame.selected] == 0) {
                int count = listSourcePiles();
                for (int i = -1; ++i < count;) {
                    // pileList is ascending, so the nearest listed pile to the left wins: with
                    // pile 2 emptied and {0, 1} listed, the cursor goes to pile 1.
                    if (pileList[i] < SolitaireGame.selected) {
                        targetCell = pileList[i];
                    }
                }
                if (targetCell != -1) {
                    SolitaireGame.selected = targetCell;
                } else {
                    // Else it goes back to the saved pile, if that can still be moved.
                    count = listMovablePiles();
                    for (int i = -1; ++i < count;) {
                        if (pileList[i] == savedColumn) {
                            targetCell = pileList[i];
                        }
                    }
                    if (targetCell != -1) {
                        SolitaireGame.selected = targetCell;
                    } else {
                        SolitaireGame.selected = pileList[0];
                    }
                }
            }

            // On the pyramid the selection moves only once its pile is empty or blocked.
        } else {
            int count = listMovablePiles();

            boolean stillValid = false;
            for (int i = -1; ++i < count;) {
                stillValid |= pileList[i] == SolitaireGame.selected;
            }

            if (SolitaireGame.heights[SolitaireGame.selected] == 0 || !stillValid) {
                // The position of each pile within its row.
                int[] listing = {0, 0, 0, 1, 1, 2, 1, 2, 3, 1, 2, 3, 4, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 7};
                // Keeps the last free pile whose row position is at most the selected one, or the
                // first free pile if there is none. After pile 26 (position 3) is removed with 24,
                // 25 and 27 to 30 free, the cursor goes to 25.
                for (int i = -1; ++i < count;) {
                    if (targetCell == -1 || listing[pileList[i]] <= listing[SolitaireGame.selected]) {
                        targetCell = pileList[i];
                    }
                }
                if (targetCell != -1) {
                    SolitaireGame.selected = targetCell;
                } else {
                    // A cleared pyramid lists nothing, so the cursor goes back to prevPile if it
                    // still holds cards; otherwise it goes to the first listed top-row pile.
                    if (SolitaireGame.heights[prevPile] != 0) {
                        SolitaireGame.selected = prevPile;
                    } else {
                        count = listSourcePiles();
                        SolitaireGame.selected = pileList[0];
                    }
                }
            }
        }
        SolitaireGame.placePointer();
    }
}
