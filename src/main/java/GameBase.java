/**
 * Base of the five games. The board itself (piles, animation phases, drawing) is SolitaireGame;
 * a game sets up its piles, maps the keys to its moves and ends the animations it starts. The
 * move history kept here is what undo (key '3', in-game menu entry 1) walks back: each entry is
 * the undo phase that reverses the move (14 carry back, 15 flip down, 16 take a redeal back,
 * 17 card back to the stock, 19 slot moves back).
 */
public abstract class GameBase {
    /** Set when a game has ended; keys are ignored until the next start. */
    public static boolean locked;
    public static int selectedPile = -1;
    /** Top of the move history; -1 when nothing can be undone. */
    public static int focusPile = -1;
    /** Pile a carried run must be dropped on, or -1. */
    public static int forcedTarget = -1;
    public static int savedColumn;
    public static int prevPile;
    public static int[] pileList = new int[52];
    public static int[] historyMoves = new int[400];
    public static int[] historyPiles = new int[400];
    public static int[][] historySlots = new int[400][];

    /** Gap between face-down cards, after the last face-down card, and between face-up cards. */
    public int topStep;
    public int fanStep;
    public int cardStep;

    public abstract int getPileCount();

    /** Piles below this index save no pileInfo. */
    public abstract int getFixedPileCount();

    /** Lays out the piles, their spacing and the card pictures of this game. */
    public abstract void setupGame();

    /** Deals a shuffled deck into the piles set up by setupGame. */
    public abstract void shuffleDeck();

    /** One frame of the game's own animations. */
    public abstract void update();

    public abstract void handleKey(int key);

    public abstract void handleRelease();

    public abstract void extendDrag();

    public abstract void selectNext();

    public abstract void cursorLeft();

    public abstract void cursorRight();

    public abstract void finishTurn();

    /** Starts the move or animation of the given phase. */
    public abstract void changeState(int state);

    /** Ends the animation of the current phase. */
    public abstract void resolveState();

    /**
     * Clears the board and sets the game up, then continues the saved game of this level or,
     * after a restart or without one, deals a new game. Demo play replays its recording instead.
     */
    public final void start() {
        SolitaireGame.clearGame();
        focusPile = -1;
        setupGame();
        // buildEdges runs only after setupGame has set the pile layout.
        SolitaireGame.buildEdges();
        int level = SolitaireGame.level;
        if (SolitaireGame.playing) {
            shuffleDeck();
            SolitaireGame.replayState = 2;
            SolitaireGame.runStep();
        } else if (!SolitaireGame.restarted && SolitaireGame.saveBuffer[level * 100] == level + 1) {
            SolitaireGame.restoreGame();
        } else {
            shuffleDeck();
            // A fresh deal counts as played in the level's played/won pair of stats and is stored
            // at once.
            SolitaireGame.stats[level * 2]++;
            SolitaireGame.storeGame();
            App.persist();
        }
        // This is cleared so that the next start resumes the stored game again.
        SolitaireGame.restarted = false;
        SolitaireGame.redrawBoard();
        SolitaireGame.placePointer();
    }

    /** The 14x19 cards of sheets 132/133 and the highlight frame around them (all but Spider). */
    public static void useFullSizeCards() {
        SolitaireGame.frameHeight = 25;
        SolitaireGame.frameWidth = 20;
        SolitaireGame.cardHeight = 19;
        SolitaireGame.cardWidth = 14;
        SolitaireGame.cardImages = SolitaireGame.cardImagesB;
        SolitaireGame.cardBack = SolitaireGame.cardBackAlt;
    }

    /** A deck of 52 mixed as the games deal it: 20 riffles, each cut into packets of 4 to 9 cards. */
    public static int[] shuffledDeck() {
        int[] deck = new int[52];
        int[] mixed = new int[52];
        for (int i = 0; i < 52; i++) {
            deck[i] = i;
        }
        for (int n = 0; n < 20; n++) {
            for (int k = 0; k < 26; k++) {
                // mixed interleaves the front half with the back half reversed: deck[0], deck[51],
                // deck[1], deck[50] and so on.
                mixed[k * 2] = deck[k];
                mixed[k * 2 + 1] = deck[51 - k];
            }
            for (int start = 0; start < 52;) {
                // nextRandom is never negative, so packets run 4..9 cards and the last one is cut
                // to what is left. Packets come from the end of mixed and go to the front of deck:
                // start 0 with length 5 copies mixed[47..51] to deck[0..4].
                int length = Math.min(MathUtil.nextRandom() % 6 + 4, 52 - start);
                System.arraycopy(mixed, 52 - start - length, deck, start, length);
                start += length;
            }
        }
        return deck;
    }

    /** Sends the mapped action to the move it stands for; other keys go to handleKey(key). */
    public final void handleKey(int key, int action) {
        if (locked) {
            return;
        }
        switch (action) {
            case 1:
                extendDrag();
                break;
            case 6:
                selectNext();
                break;
            case 2:
                cursorLeft();
                break;
            case 5:
                cursorRight();
                break;
            case 8:
                finishTurn();
                break;
            case 13: {
                int phase = SolitaireGame.phase;
                // The menu opens only in these phases; during other animations the key is ignored.
                if (phase == 1 || phase == 2 || phase == 7 || phase == 13) {
                    SolitaireGame.menuShown = true;
                }
                break;
            }
            default:
                handleKey(key);
                break;
        }
    }

    /**
     * Lays out count piles: pileInfo (face-down count << 8, and 2 or more for a fanned column),
     * first heights, capacities and positions.
     */
    public static void initPiles(int count, int[] info, int[] heights, int[] capacities, int[] xs, int[] ys) {
        SolitaireGame.columnCount = count;
        SolitaireGame.pileCards = new int[count][];
        for (int i = 0; i < count; i++) {
            SolitaireGame.pileCards[i] = new int[capacities[i]];
        }
        SolitaireGame.pileInfo = info;
        // The arrays are kept as passed, not copied, so setupGame's heights become the board's
        // live heights.
        SolitaireGame.heights = heights;
        SolitaireGame.xs = xs;
        SolitaireGame.ys = ys;
    }

    /**
     * Moves the selection through the first count entries of pileList: to the next or previous
     * entry, or, from a pile not in the list, to the nearest entry in that direction.
     */
    public static void cycleSelection(int count, int direction) {
        if (count <= 0) {
            return;
        }
        int selected = SolitaireGame.selected;
        int i = count;
        // This searches from the end; i is -1 when the selected pile is not listed.
        while (--i >= 0 && pileList[i] != selected) {
        }
        if (i >= 0) {
            i = (i + direction + count) % count;
        } else if (direction > 0) {
            i = 0;
            while (i < count && pileList[i] < selected) {
                i++;
            }
            i %= count;
        } else {
            i = count - 1;
            while (i >= 0 && pileList[i] > selected) {
                i--;
            }
            i = (i + count) % count;
        }
        SolitaireGame.selected = pileList[i];
        App.playSound(7);
    }

    /** Records the move that the current phase has just started, so that undo can reverse it. */
    public static void pushHistory() {
        int move;
        // Source, target and card count each take one byte, which undo masks back out; values
        // above 255 would run into the next byte.
        int piles = (SolitaireGame.sourcePile << 16) + (SolitaireGame.selected << 8) + SolitaireGame.heldCount;
        int[] slots = null;
        switch (SolitaireGame.phase) {
            case 8:
                // A carry dropped back on its own pile moved nothing, so it is not recorded.
                if (SolitaireGame.sourcePile == SolitaireGame.selected) {
                    return;
                }
                move = 14;
                break;
            case 9:
                move = 15;
                break;
            case 4:
                move = 17;
                break;
            case 10:
                move = 16;
                break;
            case 12:
                move = 19;
                slots = new int[SolitaireGame.dealCount];
                System.arraycopy(SolitaireGame.dealInfo, 0, slots, 0, slots.length);
                break;
            default:
                return;
        }
        // The history holds 400 entries. When it is full (focusPile 399), all entries shift down
        // by one before the push.
        if (focusPile == historyMoves.length - 1) {
            // The oldest move is dropped when the history is full.
            System.arraycopy(historyMoves, 1, historyMoves, 0, focusPile);
            System.arraycopy(historyPiles, 1, historyPiles, 0, focusPile);
            System.arraycopy(historySlots, 1, historySlots, 0, focusPile);
            focusPile--;
        }
        historyMoves[++focusPile] = move;
        historyPiles[focusPile] = piles;
        historySlots[focusPile] = slots;
    }

    /**
     * Starts the animation that reverses the last recorded move; advanceSequence or the game's
     * resolveState finishes it. Without a move to undo the phase stays 1.
     */
    public final void undo() {
        if (focusPile < 0) {
            return;
        }
        int piles = historyPiles[focusPile];
        int[] slots = historySlots[focusPile];
        // The entry is popped before its animation starts, so a second undo takes the entry below
        // it.
        int move = historyMoves[focusPile--];
        int from = piles >> 16 & 255;
        int to = piles >> 8 & 255;
        switch (move) {
            case 14:
                // selected is the drop pile while the cards are lifted, and the source pile
                // afterwards, where the carry ends.
                SolitaireGame.selected = to;
                SolitaireGame.liftCards(piles & 255);
                SolitaireGame.selected = from;
                SolitaireGame.heldCount = piles & 255;
                SolitaireGame.phase = 14;
                SolitaireGame.frame = 0;
                SolitaireGame.timer = 4;
                SolitaireGame.targetY = 4;
                break;
            case 15:
                SolitaireGame.selected = to;
                SolitaireGame.flipDown();
                SolitaireGame.sourcePile = from;
                SolitaireGame.phase = 15;
                break;
            case 16: {
                // The stock made by the redeal goes back to the waste, played backwards.
                int total = SolitaireGame.heights[0];
                // The stock's cards are held in tempBuffer until advanceSequence lays them on the
                // waste.
                System.arraycopy(SolitaireGame.pileCards[0], 0, SolitaireGame.tempBuffer, 0, total);
                SolitaireGame.heights[0] = 0;
                SolitaireGame.total = total;
                SolitaireGame.timer = 0;
                // Example: 10 cards give 8; 2 cards give 6.
                SolitaireGame.targetY = total < 4 ? 6 : total - 2;
                SolitaireGame.selected = 0;
                SolitaireGame.redrawStock();
                SolitaireGame.phase = 16;
                break;
            }
            case 17:
                changeState(17);
                break;
            case 19: {
                int count = slots.length;
                for (int i = 0; i < count; i++) {
                    // Slot moves are replayed last first, with the two pile bytes swapped: (1 <<
                    // 16) + (5 << 8) + d becomes (5 << 16) + (1 << 8) + dealDuration.
                    int slot = slots[count - 1 - i];
                    SolitaireGame.dealInfo[i] = ((slot >> 8 & 255) << 16) + ((slot >> 16 & 255) << 8) + SolitaireGame.dealDuration;
                }
                SolitaireGame.dealCount = count;
                SolitaireGame.dealTick = -1;
                SolitaireGame.frame = 3;
                SolitaireGame.targetY = SolitaireGame.dealDuration;
                SolitaireGame.phase = 19;
                break;
            }
            default:
                break;
        }
    }

    /** Ends the undo animations of phases 14 (carry back) and 16 (redeal back); play goes on. */
    public final void advanceSequence() {
        switch (SolitaireGame.phase) {
            case 14:
                SolitaireGame.dropCards();
                break;
            case 16: {
                // Level 3 keeps its waste in pile 2.
                int waste = SolitaireGame.level == 3 ? 2 : 1;
                int total = SolitaireGame.total;
                for (int i = 0; i < total; i++) {
                    // This reverses the order back: tempBuffer[0], the stock's bottom card,
                    // becomes the waste's top. With 3 cards it lands in slot 2.
                    SolitaireGame.pileCards[waste][total - 1 - i] = SolitaireGame.tempBuffer[i];
                }
                SolitaireGame.heights[waste] = total;
                if (SolitaireGame.level == 3) {
                    SolitaireEngine.extraMoves++;
                } else {
                    StateGame.state++;
                }
                SolitaireGame.redrawTopRow();
                SolitaireGame.storeGame();
                break;
            }
            default:
                break;
        }
        // Every branch, including an unknown phase, leaves play at rest.
        SolitaireGame.phase = 1;
    }

    /** A run or pair goes to its foundation: the effect of a completed collect. */
    public static void beginCollect(boolean sound) {
        if (sound) {
            App.playSound(5);
        }
    }

    /** Ends the game: after a short pause SolitaireGame.startEndSequence runs the end sequence. */
    public static void finishGame(boolean won) {
        // From here on, locked stops every mapped key and move.
        locked = true;
        SolitaireGame.pendingOp = won;
        SolitaireGame.timerDown = 10;
    }
}
