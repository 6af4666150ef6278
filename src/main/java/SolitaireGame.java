/*
 * Runs one card-game screen from static state: the piles (pileCards, heights, pileInfo, xs, ys)
 * and an off-screen board image that piles are stamped into as they change. Each paint call feeds
 * a queued or replayed key to the active GameBase engine, scrolls and draws the board, overlays
 * the phase's animation and calls tick to advance the engine. Engines call helpers such as
 * liftCards, dropCards, flipUp and advanceDeal, which change piles and repaint only the affected
 * board area. The same state drives the menu, the end-of-game animations, demo playback and the
 * save records. loadResources must run first, as it creates boardImage.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

public final class SolitaireGame implements IntConstants {
   public static int bufferSize = 150;
   /**
    * Recorded input as pairs: a key code, then its tick relative to startTick. bufferPos indexes
    * the last entry written, so -1 means empty. Two consecutive pairs with code 42 end a
    * recording.
    */
   public static int[] commandBuffer = new int[bufferSize];
   /**
    * Copy of the saved-game layout, with the same 100-int slots as saveBuffer, holding the
    * starting position that a recording replays from; readRecording fills the current level's
    * slot.
    */
   public static int[] snapshotBuffer = new int[600];
   /**
    * 0: the next runStep snapshots the game; 1: writes a 42 pair; 2: restores the snapshot and
    * starts replay; 3: replaying, with keys taken from commandBuffer in paint.
    */
   public static int replayState = 0;
   public static int bufferPos;
   public static long startTick;
   public static long tickCount;
   /**
    * Tick at which the pending replayed key, held in opcode, is delivered; paint compares it with
    * tickCount - startTick.
    */
   public static long timeout;
   public static int opcode;
   public static Screen screen;
   public static String statusText;
   /**
    * Recordings for level L run from levelCodes[levelStarts[L]] up to levelCodes[levelStarts[L +
    * 1] - 1]. Level 2, for example, owns indexes 6 and 7, so it has two.
    */
   public static final int[] levelStarts = {0, 3, 6, 8, 10, 13};
   public static final String[] levelCodes = {"ds1", "ds2", "ds3", "gf4", "df2", "gf3", "p995", "p992", "dp2", "dp3",
         "gp2", "gp5", "gp3"};
   /**
    * Index of the current recording within its level; -1 before the first, because reset
    * pre-increments it when loading.
    */
   public static int variant = -1;
   public static boolean switchPending = false;
   /**
    * -1 asks for the previous recording, 1 for the next and 0 to leave demo play; read by
    * handleMenuKey and tick.
    */
   public static int switchDirection;
   public static int level;
   /**
    * -1 once an ending has handed over to the menu, 20 and 21 are the closing and opening wipes,
    * and 666 is the end sequence. Other values are set by the engines and select what drawScene
    * overlays.
    */
   public static int phase = -1;
   /**
    * frame, timer, total and targetY are shared counters whose meaning depends on phase; phase 13,
    * for instance, uses total and targetY as pile indexes.
    */
   public static int frame;
   public static int timer;
   public static int total;
   public static int targetY;
   public static int animCounter;
   public static int flashTimer = -1;
   /**
    * True during demo play: keys switch recordings instead of reaching the game, and storeGame,
    * clearSlot and the win statistics are skipped.
    */
   public static boolean playing = false;
   public static int countdown;
   /**
    * Length of a wipe. countdown runs from stepCount + 1 down to 0 in phase 20 and from 0 up to
    * stepCount in phase 21.
    */
   public static int stepCount = 4;
   public static boolean paused;
   public static int tickDown;
   public static int columnCount;
   /**
    * Cards bottom to top; only the first heights[pile] entries count. A card code gives rank card
    * % 13 and suit card / 13.
    */
   public static int[][] pileCards;
   /**
    * A value below 2 marks a single-card pile drawn with that face (0 up, 1 down). Any larger
    * value marks a fanned pile whose bits from 8 up count the face-down cards at its bottom, so
    * flipUp and flipDown subtract or add 256.
    */
   public static int[] pileInfo;
   public static int[] heights;
   public static int[] xs;
   public static int[] ys;
   /**
    * Cards taken into the hand by liftCards or a deal (heldCount of them). The flip and move
    * animations reuse its first entries for a card, a y and a shadow offset.
    */
   public static int[] tempBuffer = new int[52];
   /**
    * Saved games, 100 ints per level from level * 100: level + 1 (0 when empty), selected with
    * engine state from bit 8, pile count, fixed pile count, then per pile its height, its pileInfo
    * when the pile index is at least the fixed count, and its cards. runStep and readRecording
    * treat level 4's record as 200 ints.
    */
   public static int[] saveBuffer = new int[600];
   /**
    * Two ints per level. Odd entries count wins, and resetStats sets each even entry to 1 when
    * that level has a saved game.
    */
   public static int[] stats = new int[10];
   public static int[][][] records = new int[5][11][4];
   public static int[] recordCounts = new int[5];
   public static String[][] recordNames = new String[5][11];
   /**
    * Dealt card i starts at tick i * dealStagger and stays in flight for dealDuration ticks from
    * then.
    */
   public static int dealDuration = 5;
   public static int dealStagger = 3;
   public static int dealCount;
   public static int dealTick;
   public static boolean instantDeal;
   /**
    * Per deal slot: destination pile from bit 16, source pile in bits 8 to 15, and in the low byte
    * a countdown that landDealtCards lowers each tick of the slot's window. The card lands when
    * the countdown reaches 0.
    */
   public static int[] dealInfo = new int[100];
   /**
    * Start x of slot i at [i] and its start y at [i + 100].
    */
   public static int[] dealFrom = new int[200];
   public static int[] dealtCards = new int[100];
   /**
    * Pile that most helpers act on (lift, drop, flip, redraw); the deal code overwrites it while
    * looping over slots.
    */
   public static int selected;
   public static GameBase game;
   public static StateGame stateGame;
   public static SpiderGame spiderGame;
   public static SolitaireEngine roundGame;
   public static CardGame gridGame;
   public static BasicGame basicGame;
   public static int gameType;
   public static boolean drawThree;
   public static boolean threePasses;
   public static int difficulty;
   public static boolean savedDrawThree;
   public static String infoText = "";
   public static boolean restarted;
   public static boolean menuClosing;
   public static boolean restartPending;
   public static boolean menuShown;
   public static int menuY;
   public static int menuAnim;
   public static int menuIndex;
   public static boolean menuActionPending;
   public static boolean canRestart;
   public static boolean coveredCard = false;
   public static final int[] menuIcons = {85, 157, 86, 92};
   /**
    * Sizes the card sheets are cut with. frameWidth and frameHeight add 6 so the highlight octagon
    * sits 3 pixels outside the card.
    */
   public static int cardHeight = 19;
   public static int cardWidth = 14;
   public static int frameHeight = 25;
   public static int frameWidth = 20;
   /**
    * Board y of the first repeated row image, counted from row 4, and the distance between rows;
    * both are read by drawPileBase.
    */
   public static int topOffset;
   public static int rowSpacing;
   public static int pointerDx;
   public static int pointerDy;
   public static int backdropKey;
   public static int backdropRowKey;
   /**
    * Each pair holds a normal sheet at [0] and a darkened copy at [1] from loadImage;
    * drawCardSprite picks one with its highlight argument.
    */
   public static Image[] cardImagesB = new Image[2];
   public static Image[] cardBackAlt = new Image[2];
   public static Image[] cardImagesC = new Image[2];
   public static Image[] cardImagesD = new Image[2];
   /**
    * Card body sheet: the face-up body at y 0 and the face-down look at y cardHeight.
    */
   public static Image[] cardImages;
   /**
    * Sheet of rank, suit and figure glyphs that drawCardSprite cuts from and lays over the body.
    */
   public static Image[] cardBack;
   /**
    * One-row images built by buildEdges from the card outline; drawShadow stacks them into a
    * shadow under moving cards.
    */
   public static Image shadowTop;
   public static Image shadowBottom;
   public static Image shadowMiddle;
   public static Image[] menuImages = new Image[2];
   /**
    * Copy of playing taken in loadResources; clearGame starts with the opening wipe (phase 21)
    * only when it is true.
    */
   private static boolean wasPlaying = false;
   public static Graphics activeGraphics;
   /**
    * Board image 258 rows tall against a 176-row screen, so it can scroll by up to 82 rows; bufGfx
    * draws into it.
    */
   public static Image boardImage;
   private static Graphics bufGfx;
   /**
    * Scratch image for lifted cards or a squeezed flipping card. lastH is its height and is
    * compared before the image is rebuilt.
    */
   private static Image bufImage;
   private static Graphics bufGfx2;
   public static int lastH;
   public static int liftX;
   public static int liftY;
   /**
    * Pile whose lift start (liftX, liftY) is cached, or -1 when none is.
    */
   public static int liftedPile = -1;
   public static int heldCount;
   public static int sourcePile;
   /**
    * Current board offset, 0 or negative. scrollTarget is the wanted scroll amount, reached by an
    * ease over scrollSteps frames that starts at scrollFrom and has scrollLeft frames left.
    */
   public static int offsetY;
   public static int scrollFrom;
   public static int scrollTarget;
   public static int scrollSteps;
   public static int scrollLeft;
   public static boolean scrollToFit;
   public static int scrollMax;
   /**
    * Frames left in the pointer's glide to a new pile. pointerState is 0 while the pointer shows
    * and drops to -2 while it is hidden.
    */
   public static int cursorEase;
   public static int pointerBob;
   public static int pointerState;
   public static int pointerPile = 0;
   public static int pointerX = 66;
   public static int pointerY = 171;
   public static int highlightFrame;
   /**
    * Colour of the highlight octagon's front outline; the shadow pass uses a fixed colour.
    */
   public static int highlightColor = -16716033;
   public static boolean highlightVisible = true;
   /**
    * When not -1, drawHighlight pins highlightFrame to this value so the frame stops pulsing.
    */
   public static int fixedHighlightFrame = -1;
   /**
    * Outline for drawStack: eight x values, then the eight matching y values.
    */
   private static int[] vertices = new int[16];
   public static boolean initialized = false;
   /**
    * A pressed key waits here until the next paint, and presses arriving before then are dropped.
    * nextPending and releasedKey do the same for releases.
    */
   private static boolean clickPending;
   private static boolean nextPending;
   private static int pendingKey;
   private static int releasedKey;
   /**
    * Frames until startEndSequence(pendingOp) runs. It fires when the value reaches exactly 0, and
    * tick does nothing while it is above 0.
    */
   public static int timerDown;
   public static boolean pendingOp;
   public static String resultText = "";
   public static int frameDelay = 60;
   public static Image stripImage;
   public static Graphics stripGfx;
   /**
    * Per-slot state of the flying cards in the end animations: position, offsets, frame count,
    * hops and the picked card.
    */
   public static int[] cardX = new int[4];
   public static int[] cardY = new int[4];
   public static int[] cardT = new int[8];
   public static int[] cardDx = new int[4];
   public static int[] cardFrame = new int[8];
   public static int[] cardDy = new int[4];
   public static int[] cardHops = new int[4];
   /**
    * First of the four piles that bounceCards takes cards from; 9 stops the bouncing loop.
    */
   public static int stackIdx = 4;
   public static int[] pickedCard = new int[4];
   /**
    * Frames until a slot takes its next card; a slot waits while its value is above 0.
    */
   public static int[] nextTimer = new int[4];
   /**
    * Falling cards in bounceCards: [0] scale, [1] speed, [2] x, [3] y, [4] card.
    */
   public static int[][] particles;
   public static int gridCount;
   /**
    * Computed once at class initialisation from the starting 14 and 19, so later changes to
    * cardWidth or cardHeight do not move the layouts.
    */
   public static final int cellWidth = cardWidth + 3;
   public static final int cellHeight = cardHeight + 2;
   /**
    * Card layouts for runCascade, 26 ints per suit. Cell c has its x offset at suit * 26 + c and
    * its y offset at suit * 26 + 13 + c, relative to the layout's centre column and baseY.
    */
   public static final int[] offsets = {0, -cellWidth / 2, cellWidth / 2, -2 * cellWidth, 2 * cellWidth,
         -2 * cellWidth - cardWidth, 2 * cellWidth + cardWidth, -2 * cellWidth, 2 * cellWidth,
         0, -cardWidth, 0, cardWidth, -cellHeight - cardHeight, -cellHeight, -cellHeight, 0, 0,
         cellHeight / 2, cellHeight / 2, cellHeight, cellHeight, 2 * cellHeight,
         2 * cellHeight + cardHeight, 2 * cellHeight + cardHeight, 2 * cellHeight + cardHeight, 0,
         -cellWidth, 0, cellWidth, -2 * cellWidth, -cellWidth, 0, cellWidth, 2 * cellWidth,
         -cellWidth, 0, cellWidth, 0, -2 * cellHeight, -cellHeight, -cellHeight, -cellHeight, 0,
         0, 0, 0, 0, cellHeight, cellHeight, cellHeight, 2 * cellHeight, 0, -cellWidth, 0,
         cellWidth, -2 * cellWidth, -cellWidth, 0, cellWidth, 2 * cellWidth, 0, -cellWidth,
         0, cellWidth, -2 * cellHeight, -cellHeight, -cellHeight, -cellHeight, -cellHeight / 2, 0,
         0, 0, -cellHeight / 2, cellHeight, 2 * cellHeight, 2 * cellHeight, 2 * cellHeight,
         -2 * cellWidth, -cellWidth, -cellWidth / 2, cellWidth, 2 * cellWidth,
         -2 * cellWidth, cellWidth / 2, 2 * cellWidth, -2 * cellWidth, -cellWidth, 0,
         cellWidth, 2 * cellWidth, -2 * cellHeight, -cellHeight * 3 / 2, -cellHeight / 2,
         -cellHeight * 3 / 2, -2 * cellHeight, -cellHeight, -cellHeight / 2, -cellHeight, 0,
         cellHeight / 2, cellHeight, cellHeight / 2, 0};
   /**
    * Card placed in each of the 13 layout cells, or -1 when the cell is free.
    */
   public static int[] lockedCells = new int[13];
   /**
    * For cell c: x at [c], y at [c + 13], x speed at [c + 26] and y speed at [c + 39]. The y speed
    * grows by 1 a frame while cards fall.
    */
   public static int[] fallState;
   /**
    * Board y of the layout, set in runCascade so the suit's layout is centred below topOffset.
    */
   public static int baseY = 78;
   public static int[] pickSlot = new int[2];
   public static int phaseTimer;
   public static int elapsed;
   public static int pileIdx;
   /**
    * Which end animation runs after a win, drawn at random in startEndSequence.
    */
   public static int moveKind = 1;
   public static int introTick;
   public static boolean gameWon;
   public static boolean winFading;
   public static int rotation = 0;
   public static int[] fxX;
   public static int[] fxY;
   public static int angle = 0;
   /**
    * Sine values for 0 to 90 degrees, scaled so that entry 90 is 1000. spreadWheel folds any angle
    * into this range.
    */
   public static final int[] sinTable = {0, 18, 35, 53, 70, 88, 105, 122, 140, 157, 174, 191, 208, 225, 242, 259, 276, 293,
         310, 326, 343, 359, 375, 391, 407, 423, 439, 454, 470, 485, 500, 516, 530, 545, 560, 574, 588, 602, 616,
         630, 643, 657, 670, 682, 695, 708, 720, 732, 744, 755, 767, 778, 789, 799, 810, 820, 830, 839, 849, 858,
         867, 875, 883, 892, 899, 907, 914, 921, 928, 934, 940, 946, 952, 957, 962, 966, 971, 975, 979, 982, 985,
         988, 991, 993, 995, 997, 998, 999, 1000, 1000, 1000};
   /**
    * Copy of the last rectangle set through setClipRect. drawClippedImage, drawPiles and
    * drawPileBase read it, and raw setClip calls leave it unchanged.
    */
   private static int clipX;
   private static int clipY;
   private static int clipH;
   private static int clipW;

   // Records the opening moves, then restores the snapshot and replays them.
   public static void runStep() {
      // Each call does one stage and moves replayState on; readNextOp calls it again when it meets
      // the end marker.
      switch (replayState) {
         case 0:
            // Keeps the position the moves start from so stage 2 can put it back before replaying.
            // The tick counters restart at 0 and the buffer is emptied.
            storeGame();
            System.arraycopy(saveBuffer, 0, snapshotBuffer, 0, 600);
            tickCount = 0L;
            startTick = 0L;
            bufferPos = -1;
            replayState = 1;
            return;
         case 1:
            recordOp(42);
            replayState = 2;
            return;
         case 2: {
            // Level 4's record spans two 100-int slots. The player's own save is set aside, the
            // snapshot is copied in so restoreGame loads the demo position, and the save is put
            // back afterwards so replay does not overwrite it.
            int count = level == 4 ? 200 : 100;
            int[] saved = new int[count];
            System.arraycopy(saveBuffer, level * 100, saved, 0, count);
            System.arraycopy(snapshotBuffer, level * 100, saveBuffer, level * 100, count);
            restoreGame();
            System.arraycopy(saved, 0, saveBuffer, level * 100, count);
            // After the repaint the replay clock restarts and the first recorded pair is fetched.
            redrawBoard();
            fixLastDelay();
            replayState = 3;
            bufferPos = -1;
            tickCount = 0L;
            startTick = 0L;
            readNextOp();
            return;
         }
         case 3:
            // The recording has run out. In demo play this asks for the next recording, which
            // paint carries out through the menu's exit item.
            if (playing) {
               switchPending = true;
               switchDirection = 1;
            }
            replayState = 0;
            break;
         default:
            break;
      }
   }

   public static void recordOp(int op) {
      // Writing stops once bufferPos reaches bufferSize - 3 (147), so the last pair lands at 147
      // and 148, inside the 150 ints; later ops are dropped.
      if(bufferPos < bufferSize - 3) {
         commandBuffer[++bufferPos] = op;
         commandBuffer[++bufferPos] = (int)(tickCount - startTick);
      }

   }

   private static void readNextOp() {
      // Recordings store some keys as negative bytes; these are turned into the key codes handed
      // to the engine.
      switch(opcode = commandBuffer[++bufferPos]) {
      case -5:
         opcode = 53;
         break;
      case -4:
         opcode = 54;
         break;
      case -3:
         opcode = 52;
         break;
      case -2:
         opcode = 56;
         break;
      case -1:
         opcode = 50;
      }

      timeout = commandBuffer[++bufferPos];
      // bufferPos now sits on this pair's tick, so bufferPos - 3 is the previous pair's code. Two
      // 42 codes in a row end the replay.
      if(opcode == 42 && bufferPos > 1 && commandBuffer[bufferPos - 3] == 42) {
         runStep();
      }

   }

   private static void fixLastDelay() {
      int end;
      // Finds the first pair with code 42 that is followed by another 42 pair; the loop relies on
      // that marker being present.
      for(end = 0; commandBuffer[end] != 42 || commandBuffer[end + 2] != 42; end += 2) {
      }

      // deal is this recording's index in levelCodes. It is the last of its level when it equals
      // some levelStarts[i] - 1; level 1 variant 2, for example, gives 5 = levelStarts[2] - 1.
      int deal = levelStarts[level] + variant;
      boolean lastOfLevel = false;

      for(int i = 0; i < levelStarts.length; i++) {
         lastOfLevel |= deal == levelStarts[i] - 1;
      }

      if(!lastOfLevel) {
         // For every other recording the end marker fires 120 ticks after the last real key.
         commandBuffer[end + 1] = commandBuffer[end - 1] + 120;
      }

   }

   public static void readRecording(DataInputStream stream) throws IOException {
      int pos = 0;

      while(true) {
         // Each entry is one signed byte of key code followed by a big-endian 16-bit tick whose
         // high byte keeps its sign.
         commandBuffer[pos] = stream.readByte();
         int high = stream.readByte() << 8;
         int low = stream.readByte() & 255;
         commandBuffer[pos + 1] = high | low;
         // After the second 42 in a row the stream continues with the start position: 100 values
         // for the level's slot, or 200 at level 4, each built as (first byte << 8) + second byte.
         if(commandBuffer[pos] == 42 && pos > 0 && commandBuffer[pos - 2] == 42) {
            int slots = level != 4?1:2;

            for(int i = level * 100; i < (level + slots) * 100; ++i) {
               snapshotBuffer[i] = (stream.readByte() << 8) + stream.readByte();
            }

            return;
         }

         pos += 2;
      }
   }

   private static void loadImages() throws Exception {
      // Sheets 132 and 133 are used except for gameType 4, which uses 134 and 135. Every [1] entry
      // is a darkened copy made with tint 6.
      if(gameType != 4) {
         cardImagesB[0] = Assets.getImage(132);
         cardImagesB[1] = loadImage(132, 6);
         cardBackAlt[0] = Assets.getImage(133);
         cardBackAlt[1] = loadImage(133, 6);
         cardImages = cardImagesB;
         cardBack = cardBackAlt;
         if(gameType == 2) {
            menuImages[0] = loadImage(151, 5);
            menuImages[1] = loadImage(150, 5);
         }
      } else {
         cardImagesC[0] = Assets.getImage(134);
         cardImagesC[1] = loadImage(134, 6);
         cardImagesD[0] = Assets.getImage(135);
         cardImagesD[1] = loadImage(135, 6);
         cardImages = cardImagesC;
         cardBack = cardImagesD;
      }

   }

   private static Image loadImage(int id, int tint) {
      // transformBytes edits in place, so it works on a copy, not on the array Assets.getBytes
      // returned. The image is then decoded from the edited bytes.
      byte[] src = Assets.getBytes(id);
      byte[] copy = new byte[src.length];
      System.arraycopy(src, 0, copy, 0, src.length);
      transformBytes(copy, tint);
      return Image.createImage(copy, 0, copy.length);
   }

   public static void clearGame() {
      // Clears selection, lift, scroll, menu and deal state before a new game is laid out; the
      // pile arrays are dropped.
      nextPending = false;
      clickPending = false;
      GameBase.locked = false;
      // Phase 21 opens with a wipe. wasPlaying is only true when resources were already loaded
      // during demo play.
      phase = wasPlaying?21:1;
      highlightColor = -16716033;
      pileCards = (int[][])null;
      pileInfo = null;
      ys = null;
      xs = null;
      heights = null;
      heldCount = 0;
      cursorEase = 0;
      scrollFrom = 0;
      scrollTarget = 0;
      scrollSteps = 0;
      scrollMax = 0;
      offsetY = 0;
      scrollLeft = 0;
      GameBase.selectedPile = -1;
      GameBase.focusPile = -1;
      GameBase.forcedTarget = -1;
      fixedHighlightFrame = -1;
      liftedPile = -1;
      countdown = 0;
      paused = false;
      switchPending = false;
      menuActionPending = false;
      restartPending = false;
      menuClosing = false;
      menuShown = false;
      scrollToFit = false;
      instantDeal = false;
      coveredCard = false;
      // Marks setup as done so drawScene does not call selectGame again.
      initialized = true;
      highlightVisible = true;
      replayState = 0;
   }

   public SolitaireGame() {
      level = 0;
   }

   public static void keyPressed(int key) {
      if(playing) {
         // In demo play keys never reach the engine. Mapped action 2 asks for the previous
         // recording, 5 for the next and 13 to leave, and keys are ignored during the closing
         // wipe.
         if(phase == 20) {
            return;
         }

         switch(GameCanvas.instance.mapKey(key)) {
         case 2:
            if(variant > 0) {
               switchPending = true;
               switchDirection = -1;
               return;
            }
            break;
         case 5: {
            // count is the number of recordings for this level, for example 3 for level 0, so
            // variant 2 is the last one and gets no next.
            int count = levelStarts[level + 1] - levelStarts[level];
            if(variant < count - 1) {
               switchPending = true;
               switchDirection = 1;
               return;
            }
            break;
         }
         case 13:
            switchPending = true;
            switchDirection = 0;
            break;
         default:
            break;
         }

         return;
      }

      // Only the first key since the last paint is kept; paint clears the flag after handling it.
      if(!clickPending) {
         pendingKey = key;
         clickPending = true;
      }

   }

   public static void keyReleased(int key) {
      if(!nextPending) {
         releasedKey = key;
         nextPending = true;
      }

   }

   public static void paint(Graphics graphics) {
      try {
         resetClip(graphics);
         activeGraphics = graphics;
         if(!menuShown) {
            // Replay: once the replay clock passes the recorded tick, the stored key is delivered
            // as a fresh press and the next pair is read.
            if(replayState == 3 && tickCount - startTick > timeout) {
               pendingKey = opcode;
               clickPending = true;
               readNextOp();
            }

            if(clickPending || menuActionPending) {
               // A game action picked from the menu reaches the engine as key 51, but only in
               // phases 1, 13, 7 and 2; otherwise it stays pending.
               if(menuActionPending && (phase == 1 || phase == 13 || phase == 7 || phase == 2)) {
                  menuActionPending = false;
                  pendingKey = 51;
               }

               game.handleKey(pendingKey, GameCanvas.instance.mapKey(pendingKey));
            }

            // Checked again because the key handler may have opened the menu.
            if(!menuShown) {
               drawScene();
               if(playing) {
                  drawVariantBar(graphics);
               }

               tick();
            }

            // Releases are handled after the frame has been drawn and ticked.
            if(nextPending) {
               GameBase current = game;
               GameCanvas.instance.mapKey(releasedKey);
               current.handleRelease();
               nextPending = false;
            }

            if(menuShown) {
               openMenu();
            }

            // A pending recording switch is carried out as if the menu's exit item had been
            // chosen.
            if(switchPending) {
               menuIndex = 3;
               handleMenuKey(8, 8);
            }
         } else {
            if(clickPending) {
               handleMenuKey(pendingKey, GameCanvas.instance.mapKey(pendingKey));
            }

            if(App.overlayVisible) {
               drawMenu(graphics);
            }
         }

         // The queued press is consumed even if nothing handled it, so one press acts at most
         // once.
         clickPending = false;
         tickDown--;
      } finally {
         // activeGraphics is only valid inside paint.
         activeGraphics = null;
      }

   }

   private static void drawBackdrop(Graphics graphics) {
      // While scrollToFit holds, the target is fitScroll's result and the ease set up there runs
      // unchanged. Otherwise, whenever the target differs from the current scroll, the ease
      // restarts from the current offset over 5 frames.
      if(scrollToFit) {
         scrollTarget = scrollMax;
      } else if(-offsetY != scrollTarget) {
         scrollFrom = -offsetY;
         scrollLeft = 5;
         scrollSteps = 5;
      }

      if(scrollLeft > 0) {
         scrollLeft--;
      }

      if(boardImage == null) {
         return;
      }

      // target is the clamped scroll as a negative offset from 0 to -82. Example: scrollFrom 0 and
      // scrollTarget 50 make scrollLeft 4 and offsetY = -50 - (0 - 50) * 4 / 5 = -10. The next
      // frame restarts from 10 and gives -18, so each frame covers a fifth of the remaining
      // distance.
      int target = -Math.min(Math.max(scrollTarget, 0), 82);
      offsetY = target - (scrollFrom + target) * scrollLeft / Math.max(1, scrollSteps);
      // With useStripBuffer the board reaches the screen through a 132 by 44 image, a quarter of
      // the screen's 176 rows per pass.
      if(!App.useStripBuffer) {
         graphics.drawImage(boardImage, 0, offsetY, 0);
      } else {
         if(stripImage == null) {
            stripImage = Image.createImage(132, 44);
            stripGfx = stripImage.getGraphics();
         }

         for(int strip = 0; strip < 4; strip++) {
            stripGfx.drawImage(boardImage, 0, offsetY - strip * 176 / 4, 0);
            graphics.drawImage(stripImage, 0, strip * 176 / 4, 0);
         }
      }

      drawFrame(graphics);
   }

   private static void drawFrame(Graphics graphics) {
      // Border images at the top, bottom, left and right edges, drawn over the board.
      graphics.drawImage(Assets.getImage(147), 0, 0, 0);
      graphics.drawImage(Assets.getImage(144), 0, 172, 0);
      graphics.drawImage(Assets.getImage(145), 0, 4, 0);
      graphics.drawImage(Assets.getImage(146), 128, 4, 0);
   }

   public static void fitScroll() {
      // Finds the lowest card bottom over all piles, adding 14 rows and the held cards on the
      // selected pile, and turns it into a scroll target. scrollLeft only serves as a scratch
      // variable until the last line.
      scrollFrom = -offsetY;
      scrollMax = 0;
      scrollToFit = true;

      for(int pile = 0; pile < columnCount; pile++) {
         scrollLeft = cardOffset(pile, heights[pile] - 1) + cardHeight + 14;
         if(heldCount > 0 && pile == selected) {
            scrollLeft += heldCount * game.cardStep;
         }

         if(scrollLeft > scrollMax) {
            scrollMax = scrollLeft;
         }
      }

      // Rows below the screen, capped at the board's 82 spare rows. The value is negative when
      // everything fits, and drawBackdrop clamps that to 0. Example: a lowest bottom of 230 gives
      // 54, and from offset 0 the ease takes 54 / 10 = 5 frames.
      scrollMax = Math.min(scrollMax - 176, 82);
      scrollLeft = scrollSteps = Math.abs(scrollMax + offsetY) / 10;
   }

   private static void drawWinFade(Graphics graphics) {
      // Frames above 80 are a hold before the page is drawn. After the fade, frame is set to 80
      // for a won game and 0 otherwise.
      if(frame > 80) {
         --frame;
      } else {
         GameScreen.drawFadeFrame(graphics);
         // frame only counts down once the fade's counter has passed fadeThreshold, or once frame
         // is already negative.
         if(GameScreen.frameCounter > GameScreen.fadeThreshold || frame < 0) {
            --frame;
            if(frame < 0) {
               GameScreen.frameCounter -= 2;
            }

            // Ends the fade once frame passes below -(fadeThreshold + 10). It frees the scene
            // buffers and switches to the move animation.
            if(frame <= -GameScreen.fadeThreshold - 10) {
               winFading = false;
               GameScreen.sceneBuffer = null;
               GameScreen.sceneGraphics = null;
               GameScreen.frameCounter = 0;
               frame = gameWon?80:0;
            }
         }

      }
   }

   private static void drawLossScreen(Graphics graphics) {
      // frame starts at 100 and drops first, so the loss picture shows for 70 frames (99 to 30),
      // 30 frames follow without it, and at -1 the menu opens.
      --frame;
      if(frame >= 30) {
         graphics.drawImage(GameScreen.sceneBuffer, 33, 55, 0);
      } else {
         if(frame < 0) {
            menuShown = true;
            phase = -1;
         }

      }
   }

   private static void bounceCards() {
      // The one-time setup runs only while the scaled frames are missing; buildCardBack fills
      // them.
      if(Assets.isEmpty(IntConstants.SCALED_CARDS)) {
         buildCardBack();
         nextTimer[3] = 1;
         nextTimer[2] = 1;
         nextTimer[1] = 1;
         nextTimer[0] = 1;
         particles = new int[20][5];
         // Levels 0 and 1 bounce the cards of piles 4 to 7. Every other level ends with stackIdx
         // 9, which skips the bouncing loop, so only the falling cards show.
         switch(level) {
         case 0:
         case 1:
            stackIdx = 4;
            break;
         case 4:
            stackIdx = 1;
            stackIdx = 9;
            break;
         default:
            stackIdx = 9;
            break;
         }
      }

      for(int i = 0; stackIdx != 9 && i < 4; i++) {
         if(--nextTimer[i] == 0) {
            // Takes the pile's top card into the slot and stamps the pile's new top, or the empty
            // backdrop, into the board.
            pickedCard[i] = pileCards[i + stackIdx][--heights[i + stackIdx]];
            if(heights[i + stackIdx] > 0) {
               drawCardSprite(bufGfx, pileCards[i + stackIdx][heights[i + stackIdx] - 1], xs[i + stackIdx], ys[i + stackIdx], 0, 0);
            } else {
               setClipRect(bufGfx, xs[i + stackIdx], ys[i + stackIdx], cardWidth, cardHeight);
               bufGfx.drawImage(Assets.getImage(backdropKey), 4, 4, 0);
               setClipRect(bufGfx, 0, 0, 132, 258);
            }

            // A hop moves the card by (cardDx, cardDy) over 16 frames; the first vertical hop is
            // 142 plus a random part.
            cardDx[i] = -MathUtil.nextInt() % 60 - i * 30;
            cardDy[i] = MathUtil.nextInt() % 50 + 142;
            cardFrame[i] = 0;
            cardX[i] = xs[i + stackIdx];
            cardY[i] = ys[i + stackIdx];
            cardHops[i] = 4;
            cardT[i] = 0;
         }

         if(nextTimer[i] <= 0) {
            // The card grows one scale step every two frames, up to the number of hops left, so
            // later hops stay smaller. Subtracting 14 * scale / 8 and 19 * scale / 8 keeps the
            // enlarged card centred, since scaled adds a quarter of the size per step.
            int scale = cardT[i] / 2 > cardHops[i]?cardHops[i]:cardT[i] / 2;
            int x = cardX[i] - 14 * scale / 8 + cardDx[i] * cardFrame[i] / 16;
            int y = cardY[i] - 19 * scale / 8 + cardDy[i] * cardFrame[i] / 16;
            if(y < 176) {
               drawCardScaled(activeGraphics, pickedCard[i], x, y, scale);
            }

            cardT[i]++;
            // At frame 17 the hop ends and the offsets shrink to 10/17; a drop of 170 becomes 100,
            // then 58. After the last hop the card is stamped into the board where it stopped.
            if(++cardFrame[i] == 17) {
               cardX[i] += cardDx[i];
               cardY[i] += cardDy[i];
               cardDx[i] = cardDx[i] * 10 / 17;
               cardDy[i] = cardDy[i] * 10 / 17;
               cardFrame[i] = 1;
               cardHops[i]--;
               cardT[i] = 0;
               if(cardHops[i] == 0) {
                  drawCardSprite(bufGfx, pickedCard[i], x, y, 0, 0);
                  if(heights[i + stackIdx] > 0) {
                     // The delay before the next card depends on what is left: with 12 cards it is
                     // i + 3 frames, with 11 it is 8 - 2 * i, with fewer than 5 a random 1 to 15,
                     // and otherwise 1. An empty pile gets Integer.MAX_VALUE and stops.
                     nextTimer[i] = heights[i + stackIdx] == 12?i + 3
                           :(heights[i + stackIdx] == 11?8 - 2 * i
                           :(heights[i + stackIdx] < 5?Math.abs(MathUtil.nextInt() % 15) + 1:1));
                  } else {
                     nextTimer[i] = Integer.MAX_VALUE;
                  }

                  if(nextTimer[0] > 1000 && nextTimer[1] > 1000 && nextTimer[2] > 1000 && nextTimer[3] > 1000 && level == 4) {
                     stackIdx += 4;
                     nextTimer[3] = 1;
                     nextTimer[2] = 1;
                     nextTimer[1] = 1;
                     nextTimer[0] = 1;
                  }
               }
            }
         }
      }

      // At level 4 the falling cards use only 1 << difficulty suits, starting at suit 2 (code 26)
      // unless difficulty is 2; difficulty 1, for example, gives codes 26 to 51.
      int suitRange = level != 4?4:1 << difficulty;
      int cardBase = level == 4 && difficulty != 2?26:0;
      // First call: 14 falling cards, nine at scale 0 with ranks 1 to 9, four at scale 2 with
      // ranks 10 to 12, and one at scale 4 with rank 0. They start above the screen, staggered by
      // column.
      if(gridCount == 0) {
         gridCount = 14;

         for(int row = 0; row < 3; row++) {
            for(int col = 0; col < 3; col++) {
               particles[row * 3 + col][0] = 0;
               particles[row * 3 + col][1] = MathUtil.nextInt() % 5 + 2;
               particles[row * 3 + col][2] = MathUtil.nextInt() % (132 - cardWidth);
               particles[row * 3 + col][3] = col * 176 * 4 / 9 - 176 - Math.abs(MathUtil.nextInt() % 40);
               particles[row * 3 + col][4] = Math.abs(MathUtil.nextInt() % 9) + 1 + Math.abs(MathUtil.nextInt() % suitRange) * 13 + cardBase;
            }
         }

         for(int row = 0; row < 2; row++) {
            for(int col = 0; col < 2; col++) {
               particles[9 + row * 2 + col][0] = 2;
               particles[9 + row * 2 + col][1] = 6 + MathUtil.nextInt() % 3;
               particles[9 + row * 2 + col][2] = MathUtil.nextInt() % (132 - cardWidth * 3 / 2);
               particles[9 + row * 2 + col][3] = col * 176 * 3 / 4 - 176 - Math.abs(MathUtil.nextInt() % 40);
               particles[9 + row * 2 + col][4] = Math.abs(MathUtil.nextInt() % 3) + 10 + Math.abs(MathUtil.nextInt() % suitRange) * 13 + cardBase;
            }
         }

         particles[13][0] = 4;
         particles[13][1] = 9;
         particles[13][2] = MathUtil.nextInt() % (132 - cardWidth * 2);
         particles[13][3] = -176 - Math.abs(MathUtil.nextInt() % 40);
         particles[13][4] = Math.abs(MathUtil.nextInt() % suitRange) * 13 + cardBase;
      }

      for(int i = 0; i < gridCount; i++) {
         drawCardScaled(activeGraphics, particles[i][4], particles[i][2], particles[i][3], particles[i][0]);
         particles[i][3] += particles[i][1];
         if(particles[i][3] > 176) {
            // A card that has left the bottom moves back up by 234, 264 or 226 rows plus a random
            // part, and gets a new x and card. The big card keeps its speed.
            particles[i][3] -= (i < 9?234:(i != gridCount - 1?264:226)) + Math.abs(MathUtil.nextInt() % 60);
            switch(i) {
            case 9:
            case 10:
            case 11:
            case 12:
               particles[i][1] = 6 + MathUtil.nextInt() % 3;
               break;
            case 13:
               break;
            default:
               particles[i][1] = MathUtil.nextInt() % 5 + 2;
               break;
            }

            particles[i][2] = MathUtil.nextInt() % (132 - (i < 9?cardWidth:(i < 13?cardWidth * 3 / 2:cardWidth * 2)));
            particles[i][4] = Math.abs(MathUtil.nextInt() % suitRange) * 13
                  + (i < 9?Math.abs(MathUtil.nextInt() % 9) + 1:(i != gridCount - 1?Math.abs(MathUtil.nextInt() % 3) + 10:0)) + cardBase;
         }
      }

      // After 250 frames the menu takes over.
      if(++elapsed > 250) {
         menuShown = true;
         phase = -1;
      }

   }

   private static void runCascade() {
      // phaseTimer 0 picks a pile, and negative values count frames while that pile's cards fly
      // into the layout. Positive values count up after the pile is used: the layout stands until
      // 50, falls until 90, and then the cycle repeats.
      if(phaseTimer <= 0) {
         if(phaseTimer == 0) {
            if(level != 4) {
               // An empty pick leaves phaseTimer at 0, so the next frame picks again.
               pileIdx = MathUtil.nextInt() % 4 + 4;
            } else {
               pileIdx = MathUtil.nextInt() % 8 + 1;
            }
         }

         if(phaseTimer < 0 || heights[pileIdx] > 0) {
            --phaseTimer;
            if(Assets.isEmpty(IntConstants.SCALED_CARDS)) {
               buildCardBack();
               fallState = new int[52];
               nextTimer[0] = 1;
               // Slot 1 starts 4 frames after slot 0, so two cards are in flight at once.
               nextTimer[1] = 5;

               for(int i = 0; i < 13; i++) {
                  lockedCells[i] = -1;
                  fallState[i + 13] = -1;
                  fallState[i] = -1;
               }
            }

            for(int i = 0; i < 13; i++) {
               if(fallState[i] != -1 && lockedCells[i] != -1) {
                  drawCardSprite(activeGraphics, lockedCells[i], fallState[i], fallState[i + 13], 0, 0);
               }
            }

            for(int slot = 0; slot < 2; slot++) {
               // 16703469 stops a slot from counting down while still letting it draw its current
               // flight; any larger value makes the slot skip both.
               if(nextTimer[slot] < 16703469 && --nextTimer[slot] == 0) {
                  pickedCard[slot] = pileCards[pileIdx][--heights[pileIdx]];
                  // elapsed is reused as the card's suit, which selects its 26-int layout.
                  elapsed = pickedCard[slot] / 13;
                  // Layout height runs from the top of cell 0 to the bottom of cell 12 (cell 10
                  // for suit 3); for suit 0 that is 61 + 19 + 40 = 120 rows. baseY centres this
                  // span in the rows below topOffset.
                  int height = offsets[elapsed * 26 + 13 + (elapsed == 3?10:12)] + cardHeight - offsets[elapsed * 26 + 13];
                  baseY = topOffset + (176 - topOffset - height) / 2 - offsets[elapsed * 26 + 13];
                  if(heights[pileIdx] > 0) {
                     drawCardSprite(bufGfx, pileCards[pileIdx][heights[pileIdx] - 1], xs[pileIdx], ys[pileIdx], 0, 0);
                  } else {
                     setClipRect(bufGfx, xs[pileIdx], ys[pileIdx], cardWidth, cardHeight);
                     bufGfx.drawImage(Assets.getImage(backdropKey), 4, 4, 0);
                     setClipRect(bufGfx, 0, 0, 132, 258);
                     nextTimer[1] = 16703469;
                  }

                  // Picks random cells until a free one is found.
                  do {
                     pickSlot[slot] = Math.abs(MathUtil.nextInt() % 13);
                  } while(lockedCells[pickSlot[slot]] != -1);

                  lockedCells[pickSlot[slot]] = pickedCard[slot];
                  // Offsets from the pile to the cell, with the layout centred on x (132 -
                  // cardWidth) / 2.
                  cardDx[slot] = (132 - cardWidth) / 2 + offsets[elapsed * 26 + pickSlot[slot]] - xs[pileIdx];
                  cardDy[slot] = baseY + offsets[elapsed * 26 + pickSlot[slot] + 13] - ys[pileIdx];
                  cardFrame[slot] = 0;
                  cardX[slot] = xs[pileIdx];
                  cardY[slot] = ys[pileIdx];
                  cardT[slot] = 4;
               }

               if(nextTimer[slot] != 16703469 && nextTimer[slot] > 0) {
                  continue;
               }

               // cardT starts at 4, so over the flight's 9 frames the scale runs 0, 1, 2, 3, 4, 3,
               // 2, 1, 0: the card swells mid-air and lands at normal size.
               int scale = Math.abs(cardT[slot] % 8 - 4);
               int x = cardX[slot] - 14 * scale / 8 + cardDx[slot] * cardFrame[slot] / 8;
               int y = cardY[slot] - 19 * scale / 8 + cardDy[slot] * cardFrame[slot] / 8;
               drawCardScaled(activeGraphics, pickedCard[slot], x, y, scale);
               cardT[slot]++;
               // On landing the cell gets its resting place and random fall speeds for the drop.
               // The next card follows at once; when the pile is empty, slot 0's landing starts
               // the hold.
               if(++cardFrame[slot] == 9) {
                  int cell = pickSlot[slot];
                  fallState[cell] = (132 - cardWidth) / 2 + offsets[elapsed * 26 + cell];
                  fallState[cell + 13] = baseY + offsets[elapsed * 26 + cell + 13];
                  fallState[cell + 26] = Math.abs(MathUtil.nextInt() % 10) - 5;
                  fallState[cell + 39] = Math.abs(MathUtil.nextInt() % 5);
                  if(heights[pileIdx] > 0) {
                     nextTimer[slot] = 1;
                  } else if(slot == 0) {
                     phaseTimer = 1;
                  } else {
                     nextTimer[slot]++;
                  }
               }
            }
         }
      } else if(++phaseTimer > 50) {
         for(int i = 0; i < 13; i++) {
            if(fallState[i + 13] < 176) {
               drawCardSprite(activeGraphics, lockedCells[i], fallState[i], fallState[i + 13], 0, 0);
            }

            fallState[i] += fallState[i + 26];
            fallState[i + 13] += fallState[i + 39];
            fallState[i + 39]++;
         }

         if(phaseTimer > 90) {
            phaseTimer = 0;
            nextTimer[0] = 1;
            nextTimer[1] = 5;

            for(int i = 0; i < 13; i++) {
               lockedCells[i] = -1;
            }

            // The animation ends when piles 1 to 8 are all empty.
            if(heights[1] + heights[2] + heights[3] + heights[8] + heights[4] + heights[5] + heights[6] + heights[7] == 0) {
               menuShown = true;
               phase = -1;
            }
         }
      } else {
         for(int i = 0; i < 13; i++) {
            drawCardSprite(activeGraphics, lockedCells[i], fallState[i], fallState[i + 13], 0, 0);
         }
      }
   }

   private static void pulseCards() {
      if(Assets.isEmpty(IntConstants.SCALED_CARDS)) {
         buildCardBack();
         rotation = frame;
         frame = 3;
         // Pulses the top cards of four piles from pile 4, or of eight piles from pile 1 at level
         // 4.
         pileIdx = level == 4?1:4;
         elapsed = level == 4?8:4;
         GameScreen.fadeThreshold -= 16;
      }

      int[] scales = cardT;
      int[] order = cardFrame;

      for(int i = 0; i < elapsed; i++) {
         order[i] = i;
         // Each pile's scale follows a 12-frame triangle wave shifted by its index and clipped at
         // 0, so it ranges from 0 to 4. At frame 3, pile 0 gets |3 - 6| - 2 = 1.
         scales[i] = Math.abs((frame + i) % 12 - 6) - 2;
         if(scales[i] < 0) {
            scales[i] = 0;
         }
      }

      // Orders the piles by scale, smallest first, so larger cards are drawn last and overlap
      // smaller ones.
      for(int i = 0; i < elapsed; i++) {
         for(int k = i + 1; k < elapsed; k++) {
            if(scales[order[i]] > scales[order[k]]) {
               int swap = order[k];
               order[k] = order[i];
               order[i] = swap;
               if(i > 0) {
                  k = i;
               }
            }
         }
      }

      // Relies on every one of these piles having a top card.
      for(int i = 0; i < elapsed; i++) {
         int scale = scales[order[i]];
         drawCardScaled(activeGraphics, pileCards[pileIdx + order[i]][heights[pileIdx + order[i]] - 1], xs[pileIdx + order[i]] - cardWidth * 1 * scale / 8,
               ys[pileIdx + order[i]] - cardHeight * 1 * scale / 8, scale);
      }

      if(++frame > 200) {
         menuShown = true;
         phase = -1;
      }

   }

   private static void spreadWheel() {
      // The first call picks pile 31 at level 3 and pile 1 otherwise.
      if(pileIdx == -1) {
         pileIdx = level == 3?31:1;
      }

      // First frame: clears the pile's place on the board and starts its cards at the pile's
      // position. heights is zeroed, but the cards stay in pileCards for drawing.
      if(heights[pileIdx] > 0) {
         setClipRect(bufGfx, xs[pileIdx], ys[pileIdx], cardWidth, cardHeight);
         bufGfx.drawImage(Assets.getImage(backdropKey), 4, 4, 0);
         setClipRect(bufGfx, 0, 0, 132, 258);
         fxX = new int[52];
         fxY = new int[52];

         for(int i = 0; i < heights[pileIdx]; i++) {
            fxX[i] = xs[pileIdx];
            fxY[i] = ys[pileIdx];
         }

         heights[pileIdx] = 0;
      } else {
         activeGraphics.setColor(16777215);
         // Folds angle (0 to 359 degrees) into the table's 0 to 90 range. Example: 120 gives sin =
         // sinTable[60] and cos = -sinTable[30] = -500.
         int sinValue = angle < 181?sinTable[angle < 91?angle:180 - angle]:-sinTable[angle < 271?angle - 180:360 - angle];
         int cosValue = angle >= 91 && angle <= 269?-sinTable[angle < 181?angle - 90:270 - angle]:sinTable[angle < 91?90 - angle:angle - 270];

         for(int i = 0; i < 52; i++) {
            // Each card gets a parameter t that is 2 apart from its neighbour's and slides with
            // rotation. x = t*t - 10000 and y = t * (t*t - 10000) trace a cubic curve that is
            // mirrored every 200 rotation units, scaled down, and rotated by angle around (59,
            // 78).
            int t = rotation % 200 - 100 + i * 2;
            int curveX = t * t - 10000;
            int curveY = t * (t * t - 10000);
            if(rotation % 400 > 200) {
               curveX = -curveX;
            }

            int px = curveX / 90;
            int py = curveY / 90 / 90;
            int destX = (px * cosValue + py * sinValue) / 1000 + (132 - cardWidth) / 2;
            int destY = (-px * sinValue + py * cosValue) / 1000 + 78;
            // Draws all 52 entries of the pile, each moving a fifth of the way to its point per
            // frame.
            drawCardSprite(activeGraphics, pileCards[pileIdx][i], fxX[i] - cardWidth / 2, fxY[i] - cardHeight / 2, 0, 0);
            fxX[i] += (destX - fxX[i]) / 5;
            fxY[i] += (destY - fxY[i]) / 5;
         }

         // rotation advances by 2 plus a random part, and angle turns one degree per 10 rotation
         // units.
         rotation += 2 + MathUtil.nextInt() % 3;
         angle = Math.abs(rotation / 10) % 360;
      }

      if(++elapsed > 500) {
         menuShown = true;
         phase = -1;
      }

   }

   private static void revealNext() {
      if(Assets.isEmpty(IntConstants.SCALED_CARDS)) {
         buildCardBack();
         frame = 0;
      }

      int scale = frame % 5;
      // Every fifth frame the top card of the first non-empty pile is taken, the pile's new top is
      // stamped, and a random spot is picked. Between takes the card grows there from scale 0 to
      // 4; frame 7, for example, gives scale 2 and a 3-pixel shift to the left.
      if(scale == 0) {
         int pile;
         for(pile = 0; pile < columnCount && heights[pile] == 0; ++pile) {
         }

         // When all piles are empty the menu takes over.
         if(pile == columnCount) {
            menuShown = true;
            phase = -1;
            return;
         }

         elapsed = pileCards[pile][--heights[pile]];
         drawTopCard(pile, true);
         total = MathUtil.nextInt() % (132 - 4 * cardWidth) + 2 * cardWidth;
         targetY = MathUtil.nextInt() % (176 - 4 * cardHeight) + 2 * cardHeight;
      }

      int dx = cardWidth * 1 * scale / 8;
      int dy = cardHeight * 1 * scale / 8;
      drawCardScaled(activeGraphics, elapsed, total - dx, targetY - dy, scale);
      ++frame;
   }

   private static void drawTopCard(int pile, boolean onScreen) {
      // Stamps the pile's top card or, when the pile is empty, restores the backdrop in its place.
      // The backdrop is drawn at (4, 4) under a clip, so only that card's area changes.
      if(heights[pile] > 0) {
         drawCardSprite(bufGfx, pileCards[pile][heights[pile] - 1], xs[pile], ys[pile], 0, 0);
         if(onScreen) {
            drawCardSprite(activeGraphics, pileCards[pile][heights[pile] - 1], xs[pile], ys[pile], 0, 0);
         }
      } else {
         setClipRect(bufGfx, xs[pile], ys[pile], cardWidth, cardHeight);
         bufGfx.drawImage(Assets.getImage(backdropKey), 4, 4, 0);
         setClipRect(bufGfx, 0, 0, 132, 258);
         if(onScreen) {
            setClipRect(activeGraphics, xs[pile], ys[pile], cardWidth, cardHeight);
            activeGraphics.drawImage(Assets.getImage(backdropKey), 4, 4, 0);
            setClipRect(activeGraphics, 0, 0, 132, 176);
         }
      }

   }

   public static void drawStacks(boolean highlighted) {
      // Stack i is pile i for i below 4 and pile i + 4 otherwise. Piles below 4 show only their
      // bottom card; the rest draw the whole column at cardStep spacing in board coordinates.
      for(int i = 0; i < SpiderGame.stackCounts.length; i++) {
         int pile = i < 4?i:i + 4;
         if(SpiderGame.stackCounts[i] > 0) {
            if(pile < 4) {
               drawCardSprite(bufGfx, pileCards[pile][0], xs[pile], ys[pile], 0, highlighted?1:0);
               continue;
            }

            int y = ys[pile] - game.cardStep + offsetY;

            for(int card = 0; card < heights[pile]; card++) {
               drawCardSprite(bufGfx, pileCards[pile][card], xs[pile], (y += game.cardStep) - offsetY, 0, highlighted?1:0);
            }
         }
      }

   }

   private static void startEndSequence(boolean won) {
      // 666 makes drawScene run the win or loss animation.
      phase = 666;
      total = playing?1:15;
      phaseTimer = 0;
      gridCount = 0;
      elapsed = 0;
      scrollTarget = 0;
      angle = 0;
      rotation = 0;
      pileIdx = -1;
      gameWon = won;
      winFading = won;
      // Drops the scratch image so drawMovingCard and liftCards create a fresh one.
      bufImage = null;
      introTick = -25;
      timer = 3;
      GameScreen.fadeThreshold = 32;
      // frame counts down. A loss starts at 100, and drawLossScreen shows the image while it is 30
      // or more.
      frame = !won?100:GameScreen.fadeThreshold + 10;
      targetY = won?2:3;
      // The win or loss picture, which drawLossScreen draws directly.
      GameScreen.sceneBuffer = Assets.getImage(142 + (won?0:1));
      Assets.preload(142 + (won?0:1), 2);
      GameScreen.frameCounter = 12;
      GameScreen.prepareFade();
      if(won && !playing) {
         // Odd stats entries count wins per level. Level 4 at difficulty 1 or 2 adds 1 or 3 extra.
         // Level 0 adds 1 for one Klondike option or 3 for both.
         stats[level * 2 + 1]++;
         if(level == 4 && difficulty != 0) {
            stats[level * 2 + 1] += difficulty == 2?3:1;
         }

         if(level == 0 && (drawThree || threePasses)) {
            stats[level * 2 + 1] += drawThree ^ threePasses?1:3;
         }

         if(level != 3 && level != 2) {
            moveKind = MathUtil.nextInt(4) + 1;
         } else {
            moveKind = MathUtil.nextInt(3);
         }
      }

      // Empties the finished game's save slot; clearSlot does nothing in demo play.
      clearSlot(level);
   }

   private static void buildCardBack() {
      // A card-sized image with the body sheet's face drawn over a solid fill, so transparent
      // pixels get that colour. GameScreen.buildScaleFrames turns it into the per-scale images
      // that drawCardScaled indexes.
      Image image = Image.createImage(cardWidth, cardHeight);
      image.getGraphics().setColor(16726273);
      image.getGraphics().fillRect(0, 0, cardWidth, cardHeight);
      image.getGraphics().drawImage(cardImages[0], 0, 0, 0);
      Assets.put(IntConstants.SCALED_CARDS, GameScreen.buildScaleFrames(image, 2, 4));
      if(Assets.isEmpty(IntConstants.SCALED_SYMBOLS)) {
         Assets.put(IntConstants.SCALED_SYMBOLS, GameScreen.buildScaleFrames(cardBack[0], 2, 4));
      }

   }

   private static void drawScene() {
      // The engine is chosen on the first frame drawn while initialized is false.
      if(!initialized) {
         selectGame();
      }

      drawBackdrop(activeGraphics);
      // timerDown counts down each frame. Reaching exactly 0 starts the end sequence, with
      // pendingOp telling a win from a loss.
      if(--timerDown == 0) {
         startEndSequence(pendingOp);
      }

      // Level 4 flash: the icon on pile 0 cycles through frames 2, 1, 0, 1, changing every 4
      // paints. Image 141 blinks over empty piles from 9 on, showing in 4 of every 8 frames.
      if(level == 4 && --flashTimer > 0) {
         setClipRect(activeGraphics, 4, 4, 124, 168);
         drawSlotIcon(activeGraphics, Math.abs(animCounter / 4 % 4 - 3 + 1), xs[0] + 1, ys[0] + 1 + offsetY);
         animCounter++;
         if(flashTimer % 8 > 3) {
            for(int pile = 9; pile < columnCount; pile++) {
               if(heights[pile] == 0) {
                  activeGraphics.drawImage(Assets.getImage(141), xs[pile], ys[pile] + offsetY, 0);
               }
            }
         }

         resetClip(activeGraphics);
      }

      switch(phase) {
      case 1:
         // The pointer shows only when no end is pending.
         if(timerDown < 0) {
            drawPointer(activeGraphics);
         }
         break;
      case 2:
         // Phase 2: at level 1 the stacks are outlined first, then the selected pile's top card is
         // framed.
         if(level == 1) {
            for(int i = 0; i < SpiderGame.stackCounts.length; i++) {
               if(SpiderGame.stackCounts[i] > 0) {
                  drawStack(activeGraphics, i);
               }
            }
         }

         drawHighlight(activeGraphics, xs[selected], cardOffset(selected, heights[selected] - 1) + offsetY, 1, 1);
         break;
      case 3:
      case 18:
         // Phases 3 and 18 slide tempBuffer[0] from pile 1 to pile 2 and, unless it is -1,
         // tempBuffer[1] to pile 3, frame / total of the way.
         drawCardSprite(activeGraphics, tempBuffer[0], xs[1] + (xs[2] - xs[1]) * frame / total, ys[1], 0, 0);
         if(tempBuffer[1] != -1) {
            drawCardSprite(activeGraphics, tempBuffer[1], xs[1] + (xs[3] - xs[1]) * frame / total, ys[1], 0, 0);
         }
         break;
      case 4:
      case 17:
         rotation = 2;
         // Phases 4 and 17 carry tempBuffer[1] from sourcePile to selected. The position is (6 -
         // frame) / 6 of the way, so frame 6 is at sourcePile and 0 at selected; frame is also the
         // flip step.
         drawMovingCard(activeGraphics, tempBuffer[1], xs[sourcePile] + (xs[selected] - xs[sourcePile]) * (6 - frame) / 6 + cardWidth / 2,
               offsetY + ys[sourcePile] + (ys[selected] - ys[sourcePile]) * (6 - frame) / 6, frame);
         break;
      case 5:
         for(int i = 0; i < SpiderGame.stackCounts.length; i++) {
            if(SpiderGame.stackCounts[i] > 0) {
               drawStack(activeGraphics, i);
            }
         }
         break;
      case 7:
         // Level 1 stacks whose count has bits from 8 set get an animated icon and a rectangle
         // around the column.
         if(level == 1 && SpiderGame.flagged) {
            for(int i = 0; i < SpiderGame.stackCounts.length; i++) {
               if(SpiderGame.stackCounts[i] > 255) {
                  setClipRect(activeGraphics, 4, 4, 124, 168);
                  drawSlotIcon(activeGraphics, Math.abs(dealTick / 4 % 4 - 3 + 1), xs[i < 4?i:i + 4] + 2,
                        ys[i < 4?i:i + 4] + 2 + (heights[i < 4?i:i + 4] - 1) * game.cardStep / 2 + offsetY);
                  activeGraphics.setColor(-8257536);
                  int pile = i < 4?i:i + 4;
                  int height = cardHeight + (heights[pile] - 1) * game.cardStep - 1;
                  activeGraphics.drawLine(xs[pile], ys[pile] + offsetY, xs[pile] + cardWidth - 1, ys[pile] + offsetY);
                  activeGraphics.drawLine(xs[pile], ys[pile] + height + offsetY, xs[pile] + cardWidth - 1, ys[pile] + height + offsetY);
                  activeGraphics.drawLine(xs[pile], ys[pile] + offsetY, xs[pile], ys[pile] + height + offsetY);
                  activeGraphics.drawLine(xs[pile] + cardWidth - 1, ys[pile] + offsetY, xs[pile] + cardWidth - 1, ys[pile] + height + offsetY);
                  resetClip(activeGraphics);
               }
            }
         }

         drawDragged(activeGraphics);
         break;
      case 8:
      case 14:
         drawDragged(activeGraphics);
         break;
      case 9:
      case 15:
         rotation = tempBuffer[2];
         // A flip in place, set up by flipUp or flipDown: tempBuffer holds the card, its y and the
         // shadow offset.
         drawMovingCard(activeGraphics, tempBuffer[0], xs[selected] + cardWidth / 2 - tempBuffer[2], offsetY + tempBuffer[1] + tempBuffer[2], frame);
         break;
      case 10:
      case 16: {
         int source = level != 3?1:2;
         // Carries total cards one at a time from the source pile to pile 0 over targetY ticks;
         // index is the card in flight and step its 0 to 5 progress. Example: total 3, targetY 6
         // and timer 3 give 9 / 6, so index 1 and step (9 - 6) * 6 / 6 = 3.
         int index = total * (targetY - timer) / targetY;
         int step = (total * (targetY - timer) - index * targetY) * 6 / targetY;
         if(index > 0) {
            drawCardSprite(activeGraphics, 0, xs[0], ys[0], 1, 0);
         }

         if(index + 1 < total) {
            drawCardSprite(activeGraphics, tempBuffer[index + 1], xs[source], ys[source], 0, 0);
         }

         rotation = 2;
         if(timer > 0) {
            drawMovingCard(activeGraphics, tempBuffer[index], xs[source] - (xs[source] - xs[0]) * step / 5 + cardWidth / 2, ys[0], step);
         }
         break;
      }
      case 12:
      case 19:
         // Only slots inside their window, from i * dealStagger for dealDuration ticks, are drawn.
         for(int i = 0; i < dealCount; i++) {
            if(dealTick >= i * dealStagger && dealTick < dealDuration + i * dealStagger) {
               animateSlot(i);
            }
         }
         break;
      case 13:
         // Phase 13 uses total and targetY as pile indexes. A targetY of -1 means no second
         // highlight, and the pointer shows instead except at level 2.
         drawHighlight(activeGraphics, xs[total], cardOffset(total, heights[total] - 1), 1, 1);
         if(targetY != -1) {
            drawHighlight(activeGraphics, xs[targetY], ys[targetY], 1, 1);
            break;
         }

         if(level != 2) {
            drawPointer(activeGraphics);
         }
         break;
      case 20: {
         // Closing wipe: drawPileBase covers the board from both sides and leaves a centre gap of
         // width 132 * countdown / stepCount, with the side borders at its edges. With stepCount 4
         // the gap goes 132, 99, 66, 33, 0.
         int width = 132 * --countdown / stepCount;
         activeGraphics.setClip(0, 0, (132 - width) / 2, 172);
         drawPileBase(activeGraphics);
         activeGraphics.setClip((132 + width) / 2, 0, (132 - width) / 2, 172);
         drawPileBase(activeGraphics);
         activeGraphics.setClip(0, 0, 132, 176);
         if(countdown != 0) {
            activeGraphics.drawImage(Assets.getImage(145), (132 - width) / 2, 4, 0);
            activeGraphics.drawImage(Assets.getImage(146), (132 + width) / 2 - 4, 4, 0);
         }
         break;
      }
      case 21: {
         // Opening wipe: the same, but the gap grows back to the full 132.
         int width = 132 * ++countdown / stepCount;
         activeGraphics.setClip(0, 0, (132 - width) / 2, 172);
         drawPileBase(activeGraphics);
         activeGraphics.setClip((132 + width) / 2, 0, (132 - width) / 2, 172);
         drawPileBase(activeGraphics);
         activeGraphics.setClip(0, 0, 132, 176);
         activeGraphics.drawImage(Assets.getImage(145), (132 - width) / 2, 4, 0);
         activeGraphics.drawImage(Assets.getImage(146), (132 + width) / 2 - 4, 4, 0);
         break;
      }
      case 666:
         // introTick starts at -25 in startEndSequence, which delays the end animation by about 26
         // frames. The screen change is sent only once, at tick 2.
         if(++introTick > 1) {
            if(!playing && introTick == 2) {
               App.playSound(targetY);
            }

            if(gameWon) {
               if(winFading) {
                  drawWinFade(activeGraphics);
                  break;
               }

               // moveKind is drawn at random in startEndSequence. Levels 2 and 3 only get values 0..2.
               switch(moveKind) {
               case 0:
                  spreadWheel();
                  break;
               case 1:
                  bounceCards();
                  break;
               case 2:
                  revealNext();
                  break;
               case 3:
                  pulseCards();
                  break;
               case 4:
                  runCascade();
                  break;
               default:
                  break;
               }
               break;
            }

            drawLossScreen(activeGraphics);
         }
         break;
      default:
         break;
      }

      GameScreen.drawOverlay(activeGraphics);
   }

   private static void drawVariantBar(Graphics graphics) {
      int count = levelStarts[level + 1] - levelStarts[level];
      // The arrows bob sideways by a value from asset 76, indexed by the low byte of
      // GameScreen.scrollOffset. Each arrow shows only when there is a recording on that side.
      int bounce = Assets.getBytes(76)[GameScreen.scrollOffset & 255] * 2 / 127;
      resetClip(graphics);
      if(variant > 0) {
         graphics.drawImage(Assets.getImage(96), 51 - bounce, 163, 0);
      }

      App.numberFont.drawCounter(graphics, variant + 1, count, 163);
      if(variant != count - 1) {
         graphics.drawImage(Assets.getImage(98), 76 + bounce, 163, 0);
      }

   }

   public static void advanceDeal() {
      for(int i = 0; i < dealCount; i++) {
         // Slot i starts at tick i * dealStagger. Its card leaves the source pile (bits 8 to 15),
         // its start point is kept for animateSlot, and its low byte gains 1.
         if(dealTick == i * dealStagger) {
            selected = dealInfo[i] >> 8 & 255;
            int fromY = cardOffset(selected, heights[selected] - 1);
            dealtCards[i] = pileCards[selected][--heights[selected]];
            dealFrom[i] = xs[selected];
            dealFrom[i + 100] = fromY;
            dealInfo[i]++;
            // Instant deals at level 0 skip the board repaint.
            if(instantDeal && level == 0) {
               continue;
            }

            setClipRect(bufGfx, xs[selected], fromY, cardWidth, cardHeight);
            // Level 4's pile 0 keeps its drawn look while it still has cards.
            if(level != 4 || selected != 0 || heights[0] == 0) {
               drawPileBase(bufGfx);
            }

            // Level 3 piles from index 3 lie in a grid: rows and cols give each pile's 1-based row
            // and column at entry p - 3. Piles 1 to 3 and the last pile just redraw their new top.
            if(level == 3) {
               setClipRect(bufGfx, 0, 0, 132, 258);
               if(selected != 1 && selected != 2 && selected != 3 && selected != columnCount - 1) {
                  int[] rows = {1, 1, 2, 1, 2, 3, 1, 2, 3, 4, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 7};
                  int[] cols = {1, 2, 1, 3, 2, 1, 4, 3, 2, 1, 5, 4, 3, 2, 1, 6, 5, 4, 3, 2, 1, 7, 6, 5, 4, 3, 2, 1};
                  // Example: pile 8 is entry 5, with row 3 and column 1, so row = 2, col = 0,
                  // previous = 2 and first = 2 - 2 + 2 + 2 = 4. Piles from 5 on that share row 2
                  // or column 0 and still have cards are redrawn over the cleared spot.
                  int row = rows[selected - 3] - 1;
                  int col = cols[selected - 3] - 1;
                  int previous = selected - 3 - row - 1;
                  int first = previous - rows[previous] + row + 2;
                  if(first < 2) {
                     first = 2;
                  }

                  // Redraw the cards that overlap the vacated position.
                  for(int pile = first + 1; pile < columnCount - 1; pile++) {
                     if(heights[pile] > 0 && (rows[pile - 3] == row || cols[pile - 3] == col)) {
                        drawCardSprite(bufGfx, pileCards[pile][heights[pile] - 1], xs[pile], ys[pile], 0, 0);
                     }
                  }
                  continue;
               }

               if(heights[selected] > 0) {
                  drawCardSprite(bufGfx, pileCards[selected][heights[selected] - 1], xs[selected], ys[selected], 0, 0);
               }
               continue;
            }

            if(level == 4 && selected == 0 || heights[selected] <= 0) {
               continue;
            }

            // The clip keeps the column's x and width from the repaint above but starts at the new
            // top card. That card is drawn face down if its index is below the face-down count.
            setClipRect(bufGfx, clipX, cardOffset(selected, heights[selected] - 1), clipW, clipH);
            drawCardSprite(bufGfx, pileCards[selected][heights[selected] - 1], xs[selected], cardOffset(selected, heights[selected] - 1),
                  heights[selected] - 1 < pileInfo[selected] >> 8?1:0, 0);
         }
      }

      setClipRect(bufGfx, 0, 0, 132, 258);
   }

   public static void landDealtCards() {
      for(int i = 0; i < dealCount; i++) {
         // Within its window a slot's countdown drops each tick; at 0 the card lands on the
         // destination pile given in bits 16 and up.
         if(dealTick >= i * dealStagger && dealTick <= dealDuration + i * dealStagger && (--dealInfo[i] & 255) == 0) {
            selected = dealInfo[i] >> 16;
            tempBuffer[0] = dealtCards[i];
            heldCount = 1;
            // The stack index for pile p is p, or p - 4 above pile 7.
            boolean stacked = level == 1 && instantDeal && SpiderGame.stackCounts[selected > 7?selected - 4:selected] > 0;
            // Instant deals at level 0, or at level 1 onto a non-empty stack, only append the
            // card; all others are stamped through dropCards.
            if(instantDeal && (level == 0 || stacked)) {
               pileCards[selected][++heights[selected] - 1] = tempBuffer[0];
               heldCount = 0;
               continue;
            }

            dropCards();
         }
      }
   }

   private static void animateSlot(int slot) {
      int fromX = dealFrom[slot];
      int fromY = dealFrom[slot + 100];
      selected = dealInfo[slot] >> 16;
      timer = dealInfo[slot] & 255;
      // Progress is (targetY - timer) / targetY, so targetY 5 and timer 2 put the card 3/5 of the
      // way. The destination is the spot above the current top: heights is raised for the
      // cardOffset call and lowered again, and an empty pile simply uses ys.
      int x = fromX + (xs[selected] - fromX) * (targetY - timer) / targetY;
      if(heights[selected] > 0) {
         heights[selected]++;
      }

      int toY = cardOffset(selected, heights[selected] - 1);
      if(heights[selected] > 0) {
         heights[selected]--;
      }

      int y = fromY + (toY - fromY) * (targetY - timer) / targetY + offsetY;
      // The card is drawn frame pixels up and left of its shadow, so it looks raised.
      int drawX = x - frame;
      drawShadow(activeGraphics, x, y, cardHeight - 2);
      heldCount = 1;
      drawCardSprite(activeGraphics, dealtCards[slot], drawX, y - frame, 0, 0);
   }

   private static void drawPileBase(Graphics graphics) {
      Image backdrop = Assets.getImage(backdropKey);
      Image row = backdropRowKey > 0?Assets.getImage(backdropRowKey):null;
      int top = topOffset;
      int step = rowSpacing;
      // The backdrop and the repeated row images are drawn only where they meet the current clip;
      // rows start at 4 + topOffset.
      if(clipY <= topOffset + 4) {
         graphics.drawImage(backdrop, 4, 4, 0);
      }

      if(row != null) {
         for(int y = 4 + top; y < 258; y += step) {
            if(clipY <= rowSpacing + y && clipY + clipH >= y) {
               graphics.drawImage(row, 4, y, 0);
            }
         }
      }

      // Levels 0, 2 and 3 draw image 137 or 138 at pile 0. Level 2 and phases 666 and -1 always
      // get 138. Level 3 gets 137 only with extraMoves left and either cards in piles 0 to 2 or a
      // phase other than 1, 13 and 12. Level 0 gets 137 only when threePasses is off or
      // StateGame.state is not 0, and piles 0 or 1 have cards or the phase is 10, 16, 4 or 17.
      if(level == 0 || level == 3 || level == 2) {
         graphics.drawImage(Assets.getImage(137 + (level != 2 && phase != 666 && phase != -1
               && (level != 3 || SolitaireEngine.extraMoves != 0 && (heights[0] + heights[1] + heights[2] != 0 || phase != 1 && phase != 13 && phase != 12))
               && (level != 0
               || (!threePasses || StateGame.state != 0) && (heights[0] + heights[1] != 0 || phase == 10 || phase == 16 || phase == 4 || phase == 17))
               ?0:1)), xs[0] + 0, ys[0] + 3, 0);
      }

   }

   private static void drawPiles(Graphics graphics) {
      // In phase 2 the selected pile's cards from its first face-up card up to below heldFrom are
      // drawn highlighted. Outside phase 2 both bounds are -1, which highlights none.
      int firstFaceUp = phase == 2?pileInfo[selected] >> 8:-1;
      int heldFrom = phase == 2?heights[selected] - heldCount:-1;
      boolean marking = level == 1 && (phase == 5 || phase == 7) && SpiderGame.flagged;

      for(int pile = 0; pile < columnCount; pile++) {
         boolean marked = marking && (pile < 4 || pile > 7) && SpiderGame.stackCounts[pile < 4?pile:pile - 4] > 255;
         // Piles outside the current clip are skipped.
         if(heights[pile] > 0 && clipX <= xs[pile] + cardWidth && clipX + clipW >= xs[pile] && clipY <= ys[pile] + cardHeight && clipY + clipH >= ys[pile]) {
            // Single-card piles draw only their top card, with the face stored in pileInfo.
            if(pileInfo[pile] < 2) {
               drawCardSprite(graphics, pileCards[pile][heights[pile] - 1], xs[pile], ys[pile], pileInfo[pile], marked?1:0);
               continue;
            }

            int y = ys[pile];
            int step = game.topStep;

            for(int card = 0; card < heights[pile]; card++) {
               // Cards with another card on top are drawn cut short and without their figure;
               // level 4 never cuts them.
               coveredCard = card < heights[pile] - 1 && level != 4;
               drawCardSprite(graphics, pileCards[pile][card], xs[pile], y, card < pileInfo[pile] >> 8?1:0,
                     !marked && (pile != selected || card < firstFaceUp || card >= heldFrom)?0:1);
               // Spacing is topStep between face-down cards, fanStep after the last face-down one,
               // and cardStep between face-up ones; cardOffset computes the same positions.
               if(card == (pileInfo[pile] >> 8) - 1) {
                  step = game.fanStep;
               }

               if(card > (pileInfo[pile] >> 8) - 1) {
                  step = game.cardStep;
               }

               y += step;
            }

            coveredCard = false;
         }
      }

   }

   private static void drawCardSprite(Graphics graphics, int card, int x, int y, int face, int highlight) {
      if(face == 0) {
         // Face up: the body, then the rank and suit glyphs and, unless the card is covered, the
         // figure, all cut from cardBack. For card 37 (suit 2, rank 11) the rank glyph is at x (2
         // + 11) * 7 = 91 in row 11 (even suit), the suit glyph at x (2 >> 1) * 7 = 7, and the
         // figure at x 12 * (4 + 1) = 60.
         drawClippedImage(graphics, cardImages[highlight], 0, 0, cardWidth, coveredCard?game.cardStep + 1:cardHeight, x, y);
         if(level != 4) {
            drawClippedImage(graphics, cardBack[highlight], (2 + card % 13) * 7, 11 + (card / 13 % 2 == 0?0:7), 7, 7, x + 1, y + 1);
            drawClippedImage(graphics, cardBack[highlight], (card / 13 >> 1) * 7, 11 + (card / 13 % 2 == 0?0:7), 7, 7, x + 6, y + 1);
            if(!coveredCard) {
               drawClippedImage(graphics, cardBack[highlight], card % 13 < 10?card / 13 * 12:12 * (4 + (card % 13 - 10)), 0, 12, 11, x + 1, y + 7);
            }
         } else {
            // Level 4 uses a tighter sheet, with glyph rows at 10 and 17 and 9-pixel figures.
            drawClippedImage(graphics, cardBack[highlight], (2 + card % 13) * 7, 10 + (card / 13 % 2 == 0?0:7), 7, 7, x + 0, y + 0);
            drawClippedImage(graphics, cardBack[highlight], (card / 13 >> 1) * 7, 10 + (card / 13 % 2 == 0?0:7), 7, 7, x + 4, y + 0);
            if(!coveredCard) {
               drawClippedImage(graphics, cardBack[highlight], card % 13 < 10?card / 13 * 9:9 * (4 + (card % 13 - 10)), 0, 9, 10, x + 1, y + 5);
            }
         }
      } else {
         // Face down: cut from row cardHeight of the body sheet.
         drawClippedImage(graphics, cardImages[highlight], 0, cardHeight, cardWidth, cardHeight, x, y);
      }

   }

   // Grows a size by a quarter per scale step; "fixed" returns it in 22.10 fixed point.
   private static int scaled(int size, int scale, boolean fixed) {
      if(fixed) {
         size <<= 10;
      }

      // Example: 7 at scale 1 gives 8 plain but 8960 fixed (8.75 pixels). drawCardScaled
      // multiplies the fixed width by a column index before dropping the fraction, so far columns
      // do not drift.
      return size + size * 1 * scale / 4;
   }

   private static void drawCardScaled(Graphics graphics, int card, int x, int y, int scale) {
      // Both cached arrays are filled by buildCardBack through GameScreen.buildScaleFrames(..., 2, 4).
      // scale must stay within the entries that built.
      Image face = (Image)((Object[])Assets.getObject(IntConstants.SCALED_CARDS))[scale];
      Image symbols = (Image)((Object[])Assets.getObject(IntConstants.SCALED_SYMBOLS))[scale];
      drawClippedImage(graphics, face, 0, 0, scaled(cardWidth, scale, false), scaled(cardHeight, scale, false), x, y);
      if(level != 4) {
         // Same glyph layout as drawCardSprite, with each size and offset grown by quarter steps;
         // at scale 4 the 14 by 19 body becomes 28 by 38.
         int figureWidth = scaled(12, scale, true);
         int figureHeight = scaled(11, scale, false);
         int figureX = scaled(1, scale, false);
         int figureY = scaled(7, scale, false);
         int glyphWidth = scaled(7, scale, true);
         int glyphHeight = scaled(7, scale, false);
         int rankX = scaled(1, scale, false);
         int rankY = scaled(1, scale, false);
         int suitX = scaled(6, scale, false);
         int suitY = scaled(1, scale, false);
         drawClippedImage(graphics, symbols, (card % 13 < 10?card / 13 * figureWidth:figureWidth * (4 + (card % 13 - 10))) >> 10, 0, figureWidth >> 10, figureHeight, x + figureX, y + figureY);
         drawClippedImage(graphics, symbols, (2 + card % 13) * glyphWidth >> 10, figureHeight + (card / 13 % 2 == 0?0:glyphHeight), glyphWidth >> 10, glyphHeight, x + rankX, y + rankY);
         drawClippedImage(graphics, symbols, (card / 13 >> 1) * glyphWidth >> 10, figureHeight + (card / 13 % 2 == 0?0:glyphHeight), glyphWidth >> 10, glyphHeight, x + suitX, y + suitY);
         return;
      }

      int figureWidth = scaled(9, scale, true);
      int figureHeight = scaled(10, scale, false);
      int figureX = scaled(1, scale, false);
      int figureY = scaled(5, scale, false);
      int glyphWidth = scaled(7, scale, true);
      int glyphHeight = scaled(7, scale, false);
      int rankX = scaled(0, scale, false);
      int rankY = scaled(0, scale, false);
      int suitX = scaled(4, scale, false);
      int suitY = scaled(0, scale, false);
      drawClippedImage(graphics, symbols, (card % 13 < 10?card / 13 * figureWidth:figureWidth * (4 + (card % 13 - 10))) >> 10, 0, figureWidth >> 10, figureHeight, x + figureX, y + figureY);
      drawClippedImage(graphics, symbols, (2 + card % 13) * glyphWidth >> 10, figureHeight + (card / 13 % 2 == 0?0:glyphHeight), glyphWidth >> 10, glyphHeight, x + rankX, y + rankY);
      drawClippedImage(graphics, symbols, (card / 13 >> 1) * glyphWidth >> 10, figureHeight + (card / 13 % 2 == 0?0:glyphHeight), glyphWidth >> 10, glyphHeight, x + suitX, y + suitY);
   }

   private static void drawMovingCard(Graphics graphics, int card, int x, int y, int step) {
      // With cardWidth 14, steps 0 to 5 narrow the card to 14, 7, 3, 3, 7 and 14 pixels. The face
      // shows for steps 0 to 2 and the back for 3 to 5, which reads as a flip.
      int width = cardWidth / (1 << (step < 3?step:6 - step - 1));
      int face = step < 3?0:1;
      drawSplitShadow(graphics, x + rotation, y + rotation, width);
      if(width == cardWidth) {
         drawCardSprite(graphics, card, x - width / 2, y, face, 0);
      } else {
         int stretch = 1 << (step < 3?step:6 - step - 1);
         // Rebuilds the scratch image when it is missing or when its height no longer equals
         // cardHeight, since liftCards may have resized it.
         if(bufImage == null || lastH != cardHeight) {
            bufGfx2 = (bufImage = Image.createImage(cardWidth, cardHeight)).getGraphics();
            lastH = cardHeight;
         }

         drawCardSprite(bufGfx2, card, 0, 0, face, 0);

         // Draws the card one column at a time to squeeze it horizontally.
         for(int col = 0; col < width; col++) {
            // Each screen column samples source column col * stretch. The first and last source
            // columns come from the body sheet, so the card keeps its border.
            boolean edge = !(col * stretch >= 1 && col * stretch < cardWidth - 1);
            graphics.setClip(x - width / 2 + col, y, 1, cardHeight);
            graphics.drawImage(edge?cardImages[0]:bufImage, x - width / 2 + col - col * stretch, y - (edge && face == 1?cardHeight:0), 0);
         }
      }

      resetClip(graphics);
      // Repaints the top border when the card rises above it.
      if(y < 4) {
         graphics.drawImage(Assets.getImage(147), 0, 0, 0);
      }

   }

   public static void loadResources() throws Exception {
      wasPlaying = playing;
      // Runs only while shadowTop is null, and releaseResources sets it to null again.
      if(shadowTop == null) {
         backdropRowKey = -1;
         switch(gameType) {
         case 0:
            backdropKey = 154;
            break;
         case 1:
            backdropKey = 148;
            backdropRowKey = 149;
            break;
         case 2:
            backdropKey = 151;
            backdropRowKey = 150;
            break;
         case 3:
            backdropKey = 155;
            break;
         case 4:
            backdropKey = 152;
            backdropRowKey = 153;
            break;
         default:
            break;
         }

         // After a fresh load clearGame starts at phase 1, without the opening wipe.
         wasPlaying = false;
         Assets.requestRange(196740, 1);
         Assets.requestRange(458888, 2);
         Assets.requestRange(196752, 2);
         Assets.requestImage(backdropKey, 3);
         if(backdropRowKey > 0) {
            Assets.requestImage(backdropRowKey, 3);
         }

         Assets.setImageMode(143, 2);
         Assets.setImageMode(142, 2);
         Assets.requestImage(143, 1);
         Assets.requestImage(142, 1);
         Assets.requestRange(131228, 2);
         Assets.requestImages(new int[]{85, 92, 86, 104, 131, 96, 98}, 2);
         Assets.loadRequested();

         // A failure here is printed and loading continues.
         try {
            loadImages();
         } catch (Throwable e) {
            e.printStackTrace();
         }

         if(gameType != 4) {
            Assets.setImageMode(140, 3);
            Assets.setImageMode(141, 3);
         }

         if(gameType != 2) {
            Assets.setImageMode(139, 3);
         }

         Assets.setImageMode(backdropKey, 1);
         if(backdropRowKey > 0) {
            Assets.setImageMode(backdropRowKey, 1);
         }

         Assets.setRangeMode(196740, 3);
         Assets.loadRequested();
         // The board image that every stamping helper draws into through bufGfx.
         bufGfx = (boardImage = Image.createImage(132, 258)).getGraphics();
      }

   }

   private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipW = width;
      clipH = height;
      // Clip changes that other helpers rely on must go through here so the mirrored fields stay
      // current.
      graphics.setClip(x, y, width, height);
   }

   private static void resetClip(Graphics graphics) {
      setClipRect(graphics, 0, 0, 132, 176);
   }

   public static void releaseResources() {
      GameScreen.sceneBuffer = null;
      menuImages[1] = null;
      menuImages[0] = null;
      boardImage = null;
      bufImage = null;
      shadowMiddle = null;
      shadowBottom = null;
      shadowTop = null;
      cardImages[1] = null;
      cardImages[0] = null;
      cardBack[1] = null;
      cardBack[0] = null;
      cardImagesD[1] = null;
      cardImagesD[0] = null;
      cardImagesC[1] = null;
      cardImagesC[0] = null;
      cardBackAlt[1] = null;
      cardBackAlt[0] = null;
      cardImagesB[1] = null;
      cardImagesB[0] = null;
      fxY = null;
      fxX = null;
      fallState = null;
      particles = (int[][])null;
      bufGfx2 = null;
      bufGfx = null;
      activeGraphics = null;
      GameScreen.sceneGraphics = null;
      // Hands the card asset ranges and any scaled card frames to Assets with mode 3, then leaves
      // demo play.
      Assets.setRangeMode(131228, 3);
      Assets.setRangeMode(458888, 3);
      Assets.setRangeMode(196752, 3);
      Assets.setRangeMode(458900, 3);
      if(Assets.hasImage(IntConstants.SCALED_CARDS)) {
         Assets.setImageMode(IntConstants.SCALED_CARDS, 3);
      }

      if(Assets.hasImage(IntConstants.SCALED_SYMBOLS)) {
         Assets.setImageMode(IntConstants.SCALED_SYMBOLS, 3);
      }

      playing = false;
      menuClosing = false;
      menuShown = false;
   }

   private static void tick() {
      // Nothing advances while an end is pending.
      if(timerDown > 0) {
         return;
      }

      switch(phase) {
      case 20:
         if(countdown == 0) {
            GameScreen.showMessage(Assets.lines[13], 0);
            // Leaving the closing wipe: reset pre-increments variant, so going back subtracts 2
            // first. Variant 2 becomes 0, and the next reset loads recording 1.
            if(switchDirection == -1) {
               variant -= 2;
            }

            switchDirection = 0;
            App.overlayVisible = false;
         }
         break;
      case 21:
         // The opening wipe cancels the increment below, which freezes the replay clock until the
         // wipe ends in phase 1.
         tickCount -= 1L;
         if(countdown == stepCount) {
            phase = 1;
         }
         break;
      default:
         break;
      }

      tickCount += 1L;
      game.update();
   }

   public static void selectGame() {
      fxY = null;
      fxX = null;
      fallState = null;
      particles = (int[][])null;
      // All five engines are built once and reused; gameType picks the active one.
      if(game == null) {
         stateGame = new StateGame();
         spiderGame = new SpiderGame();
         basicGame = new BasicGame();
         roundGame = new SolitaireEngine();
         gridGame = new CardGame();
      }

      switch(gameType) {
      case 0:
         game = basicGame;
         break;
      case 1:
         game = stateGame;
         break;
      case 2:
         game = spiderGame;
         break;
      case 3:
         game = roundGame;
         break;
      case 4:
         game = gridGame;
         break;
      default:
         break;
      }

      game.start();
   }

   public static void buildEdges() {
      // Shadow rows from the card body's outline: transparent pixels stay 0 and all others take
      // one fixed colour. The top, bottom and second rows are kept, and the second serves for
      // every middle row.
      int count = cardWidth * cardHeight;
      int[] pixels = new int[count];
      cardImages[0].getRGB(pixels, 0, cardWidth, 0, 0, cardWidth, cardHeight);

      while(--count >= 0) {
         pixels[count] = (pixels[count] & ~0xffffff) == 0?0:-788529152;
      }

      int rowLength = cardWidth * 1;
      int[] row = new int[rowLength];
      System.arraycopy(pixels, 0, row, 0, rowLength);
      shadowTop = Image.createRGBImage(row, cardWidth, 1, false);
      System.arraycopy(pixels, cardWidth * (cardHeight - 1), row, 0, rowLength);
      shadowBottom = Image.createRGBImage(row, cardWidth, 1, false);
      System.arraycopy(pixels, rowLength, row, 0, rowLength);
      shadowMiddle = Image.createRGBImage(row, cardWidth, 1, false);
   }

   private static void drawPointer(Graphics graphics) {
      int fromX = pointerX;
      int fromY = pointerY;
      // Moving to another pile starts a 5-frame glide, or a jump when the pointer is hidden.
      if(pointerPile != selected) {
         pointerPile = selected;
         cursorEase = pointerState < 0?0:5;
      }

      pointerBob++;
      if(cursorEase > 0) {
         cursorEase--;
      }

      // Visibility drifts by 1 per frame, up to 0 in phases 1 and 13 and down to -2 elsewhere, so
      // the pointer reappears 2 frames after those phases return.
      pointerState += phase != 1 && phase != 13?-1:1;
      pointerState = Math.min(Math.max(pointerState, -2), 0);
      if(pointerState >= 0) {
         pointerX = fromX + (xs[selected] + pointerDx - fromX) * (5 - cursorEase) / 5;
         // depth is the top card's y within the column, computed as in cardOffset.
         int depth = 0;
         if(pileInfo[selected] > 1) {
            int faceDown = pileInfo[selected] >> 8;
            if(faceDown > 0) {
               depth = (faceDown - 1) * game.topStep;
               if(heights[selected] > faceDown) {
                  depth += game.fanStep + (heights[selected] - faceDown - 1) * game.cardStep;
               }
            } else {
               depth = (heights[selected] - 1) * game.cardStep;
            }
         }

         pointerY = fromY + (ys[selected] + depth + pointerDy - fromY) * (5 - cursorEase) / 5;
         graphics.drawImage(Assets.getImage(136), pointerX, pointerY + Math.abs(pointerBob++ / 4 % 8 - 4) + offsetY, 0);
         // Sets scrollTarget from the pointer's y so the pointer stays on screen.
         scrollTarget = pointerY - (176 - cardHeight + pointerDy - 14);
      }

   }

   public static void placePointer() {
      pointerY = cardOffset(selected, heights[selected] - 1) + pointerDy;
      pointerX = xs[selected] + pointerDx;
   }

   private static int cardOffset(int pile, int index) {
      // Returns the board y of a card index in a pile. An empty or single-card pile returns ys,
      // and an index past the top returns -1. With 2 face-down cards, index 3 gives ys + 3 *
      // topStep + (fanStep - topStep) + (cardStep - topStep) = ys + topStep + fanStep + cardStep.
      if(heights[pile] != 0 && pileInfo[pile] >= 2) {
         if(index + 1 > heights[pile]) {
            return -1;
         } else {
            int top = ys[pile];
            int y = top + index * game.topStep;
            int fanned = index - (pileInfo[pile] >> 8);
            int extra;
            if(fanned >= 0) {
               extra = (pileInfo[pile] >> 8 == 0?0:game.fanStep - game.topStep) + fanned * (game.cardStep - game.topStep);
            } else {
               extra = 0;
            }

            return y + extra;
         }
      } else {
         return ys[pile];
      }
   }

   public static void liftCards(int count) {
      int fromY = cardOffset(selected, heights[selected] - count);
      // Moves the top count cards into tempBuffer and lowers heights.
      System.arraycopy(pileCards[selected], heights[selected] -= count, tempBuffer, 0, count);
      sourcePile = selected;
      // The old lastH is read before the assignment, so the image is rebuilt only when none exists
      // or when the needed height, cardStep * (count - 1) + cardHeight - 2, changes.
      if(lastH != (lastH = game.cardStep * (count - 1) + (cardHeight - 2)) || bufImage == null) {
         bufImage = null;
         bufGfx2 = (bufImage = Image.createImage(cardWidth, lastH)).getGraphics();
      }

      bufGfx2 = bufImage.getGraphics();

      for(int i = 0; i < count; i++) {
         // Cards go in one row higher, so the scratch image holds the stack without its first and
         // last rows; drawDragged adds those rows from the body sheet.
         drawCardSprite(bufGfx2, tempBuffer[i], 0, i * game.cardStep - 1, 0, 0);
      }

      // A single card lifted from a flagged level 1 pile repaints only its own spot and redraws
      // the new top. Otherwise the whole column area is repainted.
      if(level == 1 && count == 1 && SpiderGame.flagged) {
         setClipRect(bufGfx, xs[selected], fromY, cardWidth, cardHeight + (count - 1) * game.cardStep);
         drawPileBase(bufGfx);
         if(heights[selected] > 0) {
            drawCardSprite(bufGfx, pileCards[selected][heights[selected] - 1], xs[selected], cardOffset(selected, heights[selected] - 1),
                  pileInfo[selected] >> 8 == heights[selected]?1:0, 0);
         }
      } else {
         setClipRect(bufGfx, xs[selected], ys[selected], cardWidth, pileInfo[selected] < 2?cardHeight:cardHeight + (heights[selected] - 1 + count) * game.cardStep);
         drawPileBase(bufGfx);
         drawPiles(bufGfx);
      }

      setClipRect(bufGfx, 0, 0, 132, 258);
      liftedPile = selected;
      liftX = xs[selected];
      // Cached as the drag start for drawDragged.
      liftY = fromY;
   }

   public static void dropCards() {
      setClipRect(bufGfx, 0, 0, 132, 258);
      // Appends the held cards to selected and stamps them from the position after the old top; a
      // single-card pile stamps only the first one.
      System.arraycopy(tempBuffer, 0, pileCards[selected], heights[selected], heldCount);
      int last = heights[selected] - 1;
      heights[selected] += heldCount;
      if(pileInfo[selected] >= 2) {
         int y = cardOffset(selected, last + 1);

         for(int i = last + 1; i < heights[selected]; i++) {
            drawCardSprite(bufGfx, pileCards[selected][i], xs[selected], y, 0, 0);
            y += game.cardStep;
         }
      } else {
         drawCardSprite(bufGfx, tempBuffer[0], xs[selected], ys[selected], 0, 0);
      }

      heldCount = 0;
   }

   public static void redrawTopRow() {
      switch(level) {
      case 0:
         // The top row's clip width depends on the level's layout.
         setClipRect(bufGfx, xs[0], ys[0], xs[4] - xs[0] - 1, cardHeight);
         break;
      case 2:
         setClipRect(bufGfx, xs[0], ys[0], xs[1] - xs[0] + cardWidth, cardHeight);
         break;
      default:
         setClipRect(bufGfx, xs[0], ys[0], xs[2] - xs[0] + cardWidth, cardHeight);
         break;
      }

      drawPileBase(bufGfx);
      drawPiles(bufGfx);
      setClipRect(bufGfx, 0, 0, 132, 258);
   }

   public static void drawColumn(int pile) {
      for(int i = 0; i < heights[pile]; i++) {
         coveredCard = i < heights[pile] - 1;
         drawCardSprite(bufGfx, pileCards[pile][i], xs[pile], ys[pile] + i * game.cardStep, 0, 0);
      }

      coveredCard = false;
   }

   public static void writeSaves(DataOutputStream stream) throws IOException {
      // Writes the number of used slots, then for each used slot a byte for the level, an int for
      // selected and state, and bytes for the pile counts. Each pile follows as a byte count, an
      // int pileInfo for non-fixed piles and one byte per card, and the 10 stats ints come last.
      int used = 0;

      for(int slot = 0; slot < 5; slot++) {
         if(saveBuffer[slot * 100] != 0) {
            used++;
         }
      }

      stream.writeByte(used);

      for(int slot = 0; slot < 5; slot++) {
         int pos = slot * 100 - 1;
         if(saveBuffer[pos + 1] > 0) {
            stream.writeByte(saveBuffer[++pos] - 1);
            stream.writeInt(saveBuffer[++pos]);
            int piles = saveBuffer[++pos];
            stream.writeByte(piles);
            int fixed = saveBuffer[++pos];
            stream.writeByte(fixed);

            for(int pile = 0; pile < piles; pile++) {
               int cards = saveBuffer[++pos];
               stream.writeByte(cards);
               if(pile >= fixed) {
                  stream.writeInt(saveBuffer[++pos]);
               }

               for(int i = 0; i < cards; i++) {
                  stream.writeByte(saveBuffer[++pos]);
               }
            }
         }
      }

      for(int i = 0; i < 10; i++) {
         stream.writeInt(stats[i]);
      }

   }

   public static void readSaves(DataInputStream stream) throws IOException {
      // Reads writeSaves' format back into the same slot layout, including the level + 1 marker.
      byte used = stream.readByte();

      for(int n = 0; n < used; n++) {
         byte slot = stream.readByte();
         int pos = slot * 100 - 1;
         saveBuffer[++pos] = slot + 1;
         saveBuffer[++pos] = stream.readInt();
         byte piles = (byte)(saveBuffer[++pos] = stream.readByte());
         byte fixed = (byte)(saveBuffer[++pos] = stream.readByte());

         for(int pile = 0; pile < piles; pile++) {
            byte cards = (byte)(saveBuffer[++pos] = stream.readByte());
            if(pile >= fixed) {
               saveBuffer[++pos] = stream.readInt();
            }

            for(int i = 0; i < cards; i++) {
               saveBuffer[++pos] = stream.readByte();
            }
         }
      }

      for(int i = 0; i < 10; i++) {
         stats[i] = stream.readInt();
      }

   }

   public static void storeGame() {
      if(playing) {
         return;
      }

      // Nothing is stored in demo play. The record layout matches restoreGame; the engine state
      // from bit 8 is StateGame.state at level 0 and SolitaireEngine.extraMoves at level 3.
      int pos = level * 100 - 1;
      int piles = game.getPileCount();
      int fixed = game.getFixedPileCount();
      saveBuffer[++pos] = level + 1;
      saveBuffer[++pos] = selected + (level == 0?StateGame.state << 8:(level == 3?SolitaireEngine.extraMoves << 8:0));
      saveBuffer[++pos] = piles;
      saveBuffer[++pos] = fixed;

      for(int pile = 0; pile < piles; pile++) {
         saveBuffer[++pos] = heights[pile];
         if(pile >= fixed) {
            saveBuffer[++pos] = pileInfo[pile];
         }

         for(int i = 0; i < heights[pile]; i++) {
            saveBuffer[++pos] = pileCards[pile][i];
         }
      }

   }

   public static void clearSlot(int slot) {
      if(playing) {
         return;
      }

      int base = slot * 100;

      // A zero first int marks the slot empty; the next two ints are cleared with it.
      for(int i = 0; i < 3; i++) {
         saveBuffer[base + i] = 0;
      }

   }

   public static void restoreGame() {
      int pos = level * 100;
      selected = saveBuffer[++pos] & 255;
      if(level == 0) {
         StateGame.state = saveBuffer[pos] >> 8;
      }

      if(level == 3) {
         SolitaireEngine.extraMoves = saveBuffer[pos] >> 8;
      }

      int piles = saveBuffer[++pos];
      int fixed = saveBuffer[++pos];
      // Piles are restored only when the saved pile counts match the active engine's.
      if(piles == game.getPileCount() && fixed == game.getFixedPileCount()) {
         for(int pile = 0; pile < piles; pile++) {
            heights[pile] = saveBuffer[++pos];
            if(pile >= fixed) {
               pileInfo[pile] = saveBuffer[++pos];
            }

            for(int i = 0; i < heights[pile]; i++) {
               pileCards[pile][i] = saveBuffer[++pos];
            }
         }

         // At level 4, firstEmpty becomes the first pile from index 1 that has no cards.
         if(level == 4) {
            CardGame.firstEmpty = 1;
            CardGame.firstEmpty = 0;

            while(heights[++CardGame.firstEmpty] > 0) {
            }
         }
      }

   }

   public static void flipUp() {
      // Turns the top card up: the face-down count drops, the card leaves the pile into tempBuffer
      // with its y, and the column is repainted without it. frame 5 starts the flip animation that
      // reads tempBuffer.
      pileInfo[selected] -= 256;
      tempBuffer[0] = pileCards[selected][heights[selected] - 1];
      tempBuffer[1] = cardOffset(selected, heights[selected] - 1);
      tempBuffer[2] = 0;
      heights[selected]--;
      int height = heights[selected] == 0?cardHeight:cardHeight + heights[selected] * game.cardStep;
      setClipRect(bufGfx, xs[selected], ys[selected], cardWidth, height);
      drawPileBase(bufGfx);
      drawPiles(bufGfx);
      setClipRect(bufGfx, 0, 0, 132, 258);
      frame = 5;
   }

   public static void flipDown() {
      // Same for turning a card down: the face-down count grows, the shadow offset is 2 and frame
      // starts at 0.
      pileInfo[selected] += 256;
      tempBuffer[0] = pileCards[selected][heights[selected] - 1];
      tempBuffer[1] = cardOffset(selected, heights[selected] - 1);
      tempBuffer[2] = 2;
      frame = 0;
      heights[selected]--;
      int height = heights[selected] == 0?cardHeight:cardHeight + heights[selected] * game.cardStep;
      setClipRect(bufGfx, xs[selected], ys[selected], cardWidth, height);
      drawPileBase(bufGfx);
      drawPiles(bufGfx);
      setClipRect(bufGfx, 0, 0, 132, 258);
   }

   public static void pushTempCard() {
      // Puts tempBuffer[0] back on top of selected and stamps it face up; pushTempCardFaceDown
      // stamps it face down.
      pileCards[selected][++heights[selected] - 1] = tempBuffer[0];
      int y = cardOffset(selected, heights[selected] - 1);
      drawCardSprite(bufGfx, tempBuffer[0], xs[selected], y, 0, 0);
   }

   public static void pushTempCardFaceDown() {
      pileCards[selected][++heights[selected] - 1] = tempBuffer[0];
      int y = cardOffset(selected, heights[selected] - 1);
      drawCardSprite(bufGfx, tempBuffer[0], xs[selected], y, 1, 0);
   }

   public static void redrawBoard() {
      setClipRect(bufGfx, 0, 0, 132, 258);
      drawPileBase(bufGfx);
      drawPiles(bufGfx);
   }

   public static void redrawStock() {
      if(heights[0] == 0) {
         setClipRect(bufGfx, xs[0], ys[0], cardWidth, cardHeight);
         drawPileBase(bufGfx);
         setClipRect(bufGfx, 0, 0, 132, 258);
      }

   }

   public static void redrawSelected() {
      // Repaints the selected column with a clip of cardHeight / 2 per extra card.
      setClipRect(bufGfx, xs[selected], ys[selected], cardWidth, cardHeight + (heights[selected] - 1) * cardHeight / 2);
      drawPiles(bufGfx);
      setClipRect(bufGfx, 0, 0, 132, 258);
   }

   public static void endStackMode() {
      // Ends level 1's flagged mode: back to phase 1, the column redrawn without marks, and the
      // pointer snapped to it.
      phase = 1;
      SpiderGame.flagged = false;
      setClipRect(bufGfx, xs[selected], ys[selected], cardWidth, cardHeight + (heights[selected] - 1) * cardHeight / 2);
      drawPiles(bufGfx);
      setClipRect(bufGfx, 0, 0, 132, 258);
      heldCount = 1;
      placePointer();
   }

   private static void drawShadow(Graphics graphics, int x, int y, int height) {
      // The top row goes at y, the bottom row at y + height + 1, and the middle row is repeated
      // between them.
      graphics.drawImage(shadowTop, x, y, 0);
      graphics.drawImage(shadowBottom, x, y + height + 1, 0);
      int row = y + 1;
      setClipRect(graphics, x, row, cardWidth, height);

      for(; row <= y + height + 1; row++) {
         graphics.drawImage(shadowMiddle, x, row, 0);
      }

      resetClip(graphics);
   }

   private static void drawSplitShadow(Graphics graphics, int x, int y, int width) {
      // For a squeezed card the left half uses the left end of the shadow rows and the right half
      // their right end, so the shadow keeps both ends of its outline at any width.
      graphics.setClip(x - width / 2, y, width / 2, cardHeight);
      graphics.drawImage(shadowTop, x - width / 2, y, 0);
      graphics.drawImage(shadowBottom, x - width / 2, y + cardHeight - 1, 0);
      int row = y + 1;
      graphics.setClip(x - width / 2, row, width / 2, cardHeight - 1);

      for(; row <= y + cardHeight - 1; row++) {
         graphics.drawImage(shadowMiddle, x - width / 2, row, 0);
      }

      graphics.setClip(x, y, width / 2, cardHeight);
      graphics.drawImage(shadowTop, x + width / 2 - cardWidth, y, 0);
      graphics.drawImage(shadowBottom, x + width / 2 - cardWidth, y + cardHeight - 1, 0);
      row = y + 1;
      graphics.setClip(x, row, width / 2, cardHeight - 1);

      for(; row <= y + cardHeight - 1; row++) {
         graphics.drawImage(shadowMiddle, x + width / 2 - cardWidth, row, 0);
      }

   }

   public static void prepareLift(int pile) {
      // Caches the spot above the pile's top card as the drag start, raising heights only for the
      // cardOffset call. Nothing is recomputed while the same pile stays cached.
      if(liftedPile != pile) {
         int y = cardOffset(pile, ++heights[pile] - 1);
         heights[pile]--;
         liftX = xs[pile];
         liftY = y;
         liftedPile = pile;
      }

   }

   private static void drawDragged(Graphics graphics) {
      int fromX = liftX;
      int fromY = liftY;
      // Same interpolation as animateSlot, toward the spot above the selected pile's top.
      int x = fromX + (xs[selected] - fromX) * (targetY - timer) / targetY;
      if(heights[selected] > 0) {
         heights[selected]++;
      }

      int toY = cardOffset(selected, heights[selected] - 1);
      if(heights[selected] > 0) {
         heights[selected]--;
      }

      int y = fromY + (toY - fromY) * (targetY - timer) / targetY + offsetY;
      int drawX = x - frame;
      // The held cards are drawn frame pixels up and left of their shadow, with the highlight
      // around them; the scratch image is framed by the body sheet's first and last rows.
      drawShadow(graphics, x, y, lastH);
      resetClip(graphics);
      int drawY = y - frame;
      drawHighlight(graphics, drawX, drawY, frame, frame);
      drawClippedImage(graphics, cardImages[0], 0, 0, cardWidth, 1, drawX, drawY);
      graphics.drawImage(bufImage, drawX, ++drawY, 0);
      drawClippedImage(graphics, cardImages[0], 0, cardHeight - 1, cardWidth, 1, drawX, drawY + lastH);
   }

   private static void drawHighlight(Graphics graphics, int x, int y, int dx, int dy) {
      if(!highlightVisible) {
         return;
      }

      // A pinned frame is set one below its value, so the increment below lands on it and the
      // reset after drawing keeps it there.
      if(fixedHighlightFrame != -1) {
         highlightFrame = fixedHighlightFrame - 1;
      }

      boolean lifting = phase == 2;
      int heldHeight = (heldCount - 1) * game.cardStep;
      // pulse cycles through 2, 1, 0, 1, changing every 3 frames, which moves the octagon's edges
      // in and out.
      int pulse = Math.abs(highlightFrame++ / 3 % 4 - 2) + 0;
      int left = x - 3;
      int top = y - 3 + (lifting?-heldHeight:0);
      int height = frameHeight + heldHeight + dy;
      int width = frameWidth + dx;
      int rightEdge = width - 1 - pulse + left;
      int leftEdge = 2 + dx + pulse + left;
      int bottomEdge = height - 3 - pulse + top;
      int bottomInner = bottomEdge + 2;
      int topEdge = 2 + dy + pulse + top;
      int topInner = topEdge - 2;
      // Octagon corners: x values in the first half, y values in the second.
      int[] points = {rightEdge, rightEdge - 2, leftEdge, leftEdge - 2, leftEdge - 2, leftEdge, rightEdge - 2, rightEdge,
            bottomEdge, bottomInner, bottomInner, bottomEdge, topEdge, topInner, topInner, topEdge};
      graphics.setColor(-1442840576);

      // Two passes: the first draws the outline offset by (dx, dy) in a fixed colour. Every point
      // then moves back by dx and dy, and the second pass draws in highlightColor.
      for(int pass = 1; pass >= 0; pass--) {
         for(int i = 7; i >= 0; i--) {
            int next = (i + 1) % 8;
            graphics.drawLine(points[i], points[i + 8], points[next], points[next + 8]);
         }

         int i = 0;

         do {
            points[i] -= dx;
         } while(++i < 8);

         do {
            points[i] -= dy;
         } while(++i < 16);

         graphics.setColor(highlightColor);
      }

      if(fixedHighlightFrame != -1) {
         highlightFrame = fixedHighlightFrame - 1;
      }

      // The scroll target comes from the octagon's lower edge, turned back into board coordinates
      // by subtracting offsetY.
      scrollTarget = -162 + points[8] + pulse - offsetY + dy;
   }

   private static void drawSlotIcon(Graphics graphics, int frameIndex, int x, int y) {
      int width = 10;
      int height = 15;
      int iconOffset = 0;
      if(level == 4) {
         width = 9;
         height = 14;
         iconOffset++;
      }

      // Icon frames are stacked vertically, 15 rows apart (14 at level 4).
      drawClippedImage(graphics, Assets.getImage(139 + iconOffset), 0, frameIndex * height, width, height, x, y);
   }

   private static void drawStack(Graphics graphics, int stack) {
      int pile = stack < 4?stack:stack + 4;
      // The outline is inset by (5 - n) * 7 / 5 pixels, where n is the low byte of the stack count
      // and 0 counts as 5; n = 3 gives 2. Its height covers as many cards as the bits from 8
      // count, and the icon is drawn only at inset 0.
      int inset = (5 - ((SpiderGame.stackCounts[stack] & 255) == 0?5:SpiderGame.stackCounts[stack] & 255)) * 7 / 5;
      int iconFrame = Math.abs(targetY / 4 % 4 - 3 + 1);
      int left = xs[pile] + inset;
      vertices[0] = left;
      vertices[7] = left;
      vertices[1] = vertices[6] = left + 1;
      int right = xs[pile] - 1 + cardWidth - inset;
      vertices[4] = right;
      vertices[3] = right;
      vertices[2] = vertices[5] = right - 1;
      int top = inset + ys[pile] + 1 + offsetY;
      vertices[11] = top;
      vertices[8] = top;
      vertices[9] = vertices[10] = top - 1;
      int bottom = ys[pile] + game.cardStep * ((SpiderGame.stackCounts[stack] >> 8) - 1) + (cardHeight - 1) - inset + offsetY;
      vertices[14] = bottom;
      vertices[13] = bottom;
      vertices[12] = vertices[15] = bottom - 1;
      int clipTop = Math.max(vertices[8], 4);
      setClipRect(graphics, vertices[1], clipTop, vertices[5] - vertices[0], vertices[13] - clipTop);
      // Inside the outline: a pile below 4 shows its bottom card, or menuImages[0] when empty; a
      // column shows its cards, or menuImages[1] every 5 rows when empty.
      if(pile < 4) {
         if(heights[pile] == 0) {
            graphics.drawImage(menuImages[0], 4, 4 + offsetY, 0);
         } else {
            drawCardSprite(graphics, pileCards[pile][0], xs[pile], ys[pile] + offsetY, 0, 1);
         }
      } else if(heights[pile] != 0) {
         int y = ys[pile] - game.cardStep + offsetY;

         for(int i = 0; i < heights[pile]; i++) {
            drawCardSprite(graphics, pileCards[pile][i], xs[pile], y += game.cardStep, 0, 1);
         }
      } else {
         for(int y = 30 + offsetY; y < vertices[13]; y += 5) {
            graphics.drawImage(menuImages[1], 4, y, 0);
         }
      }

      setClipRect(graphics, vertices[1] - 1, Math.max(vertices[8] - 1, 4), vertices[5] - vertices[0] + 2, 176);
      graphics.setColor(-8257536);
      int i = 0;

      while(i < 8) {
         int fromX = vertices[i];
         int fromY = vertices[i + 8];
         i++;
         graphics.drawLine(fromX, fromY, vertices[i % 8], vertices[i % 8 + 8]);
      }

      if(inset == 0) {
         drawSlotIcon(graphics, iconFrame, vertices[7] + 2, vertices[8] + (vertices[13] - vertices[8] - 15) / 2);
      }

      resetClip(graphics);
   }

   private static void handleMenuKey(int key, int action) {
      if(menuClosing) {
         return;
      }

      menuAnim = 0;
      menuY = 0;
      switch(action) {
      case 2:
      case 5:
         // Actions 2 and 5 step through the four items with wrap-around; action 2 from item 0
         // gives (-1 + 4) % 4 = 3.
         menuIndex = (action == 2?--menuIndex + 4:++menuIndex) % 4;
         App.playSound(7);
         return;
      case 8:
         switch(menuIndex) {
         case 0:
            // Item 0 closes the menu; after an ending (phase -1) it acts as item 2.
            if(phase == -1) {
               menuIndex = 2;
               handleMenuKey(key, action);
               return;
            }

            menuClosing = true;
            menuAnim = 0;
            App.playSound(10);
            return;
         case 1:
            // Item 1 needs a focus pile. It closes the menu and leaves a game action for paint to
            // send as key 51.
            if(phase != -1 && GameBase.focusPile != -1) {
               menuActionPending = true;
               menuClosing = true;
               menuAnim = 0;
               return;
            }

            App.playSound(1);
            return;
         case 2:
            // Item 2 restarts after an ending; during a game it opens dialog 17 instead.
            if(phase == -1) {
               if(canRestart || phase == -1) {
                  menuClosing = true;
                  restartPending = true;
                  menuAnim = 0;
               }
            } else {
               GameScreen.showDialog(17);
               App.overlayVisible = false;
            }

            App.playSound(10);
            return;
         case 3:
            App.overlayVisible = false;
            restarted = false;
            // Outside demo play, item 3 returns to the main menu and releases resources.
            if(!playing) {
               App.returnToMenu = true;
               releaseResources();
               GameScreen.setActive(false);
               App.playSound(10);
               return;
            }

            if(phase != 20) {
               drawThree = savedDrawThree;
               // In demo play, leaving is final when it was requested or when the last recording
               // ends without going back. Otherwise the scene is drawn into the board and the
               // closing wipe starts with countdown stepCount + 1.
               if(switchPending && switchDirection == 0 || variant == levelStarts[level + 1] - levelStarts[level] - 1 && switchDirection != -1) {
                  switchPending = false;
                  App.returnToMenu = true;
                  releaseResources();
                  GameScreen.exitDemo();
                  return;
               }

               Graphics saved = activeGraphics;
               activeGraphics = bufGfx;
               drawScene();
               activeGraphics = saved;
               App.overlayVisible = true;
               phase = 20;
               countdown = stepCount + 1;
               switchPending = false;
            }
            return;
         default:
            return;
         }
      case 13:
         // Action 13 first jumps to item 3, then chooses it.
         if(menuIndex != 3) {
            menuIndex = 3;
            App.playSound(7);
            return;
         }

         handleMenuKey(0, 8);
         return;
      default:
         break;
      }
   }

   private static void drawMenu(Graphics graphics) {
      graphics.drawImage(boardImage, 0, 0, 0);
      // menuAnim falls while opening and rises while closing. The panel sits at -41 * menuAnim /
      // 4, so 4 hides it at -41 and 0 shows it fully.
      menuAnim += menuClosing?1:-1;
      if(menuAnim >= 0) {
         menuY = -41 * menuAnim / 4;
      }

      graphics.drawImage(Assets.getImage(156), 0, menuY, 0);
      int iconY = menuY + 6 + 1;

      for(int i = 0; i < 4; i++) {
         graphics.drawImage(Assets.getImage(104), 8 + 32 * i, iconY, 0);
         graphics.drawImage(Assets.getImage(menuIcons[i] + (i == 1 && (phase == -1 || GameBase.focusPile == -1)?1:0)), 8 + 32 * i + 1, iconY + 1, 0);
      }

      int cursorX = 8 + 32 * menuIndex - 2;
      int cursorY = iconY - 2;
      graphics.setClip(cursorX, cursorY, 23, 21);
      // The cursor image holds two 23-pixel frames that alternate every 4 animation steps.
      graphics.drawImage(Assets.getImage(131), cursorX - ((menuAnim & 4) == 0?0:23), cursorY, 0);
      graphics.setClip(0, 0, 132, 176);
      GameScreen.drawPageItem(graphics, 18, 0, 150 - menuY * 26 / 31, 0, 0);
      // Closing finishes at step 4: a pending restart starts the game again, and otherwise the
      // board is repainted to remove the darkening.
      if(menuClosing && menuAnim == 4) {
         menuShown = false;
         if(restartPending) {
            restarted = true;
            game.start();
            restartPending = false;
         } else {
            redrawBoard();
         }
      }

      GameScreen.drawOverlay(graphics);
   }

   private static void openMenu() {
      menuClosing = false;
      menuActionPending = false;
      menuIndex = phase == -1?2:0;
      menuAnim = 4;
      menuY = -41;
      Graphics saved = activeGraphics;
      // Renders the scene into the board, then halves each colour channel of its top 176 rows;
      // 0x80C040 becomes 0x406020. The mask clears each channel's low bit so nothing shifts into
      // the channel below.
      activeGraphics = bufGfx;
      drawScene();
      activeGraphics = saved;
      int[] pixels = new int[1056];

      // Darkens the board behind the menu, eight rows at a time.
      for(int band = 0; band < 22; band++) {
         boardImage.getRGB(pixels, 0, 132, 0, band * 8, 132, 8);

         for(int i = 1055; i >= 0; i--) {
            pixels[i] = (pixels[i] & 0xfefefe) >> 1;
         }

         bufGfx.drawRGB(pixels, 0, 132, 0, band * 8, 132, 8, false);
      }

      drawFrame(bufGfx);
   }

   /**
    * Entering the game's state: the game has the screen and the keys from now on. Demo play loads
    * the next recording of the current game.
    */
   public static void reset() {
      App.menuMode = true;
      App.overlayVisible = true;
      level = GameScreen.mapPageIndex(gameType);
      if(playing) {
         if(variant == -1) {
            savedDrawThree = drawThree;
         }

         try {
            // variant is pre-incremented, so the first load reads levelCodes[levelStarts[level]].
            // A failure is appended to infoText.
            readRecording(new DataInputStream(App.class.getResourceAsStream("/" + levelCodes[levelStarts[level] + ++variant])));
         } catch (Exception e) {
            infoText = infoText + e;
         }
      }

   }

   /**
    * The options of a game changed: its statistics and its saved game are cleared.
    */
   public static void resetScores(int slot) {
      stats[slot * 2] = 0;
      stats[slot * 2 + 1] = 0;
      clearSlot(slot);
      App.persist();
   }

   public static void resetStats() {
      // Zeroes all counters, sets the even entry to 1 for each level that has a saved game, and
      // persists.
      for(int i = 0; i < 10; i++) {
         stats[i] = 0;
      }

      for(int slot = 0; slot < 5; slot++) {
         if(saveBuffer[slot * 100] > 0) {
            stats[slot * 2 + 0]++;
         }
      }

      App.persist();
   }

   // Finds the marker, scales the bytes of the following chunk and rewrites its trailing checksum.
   private static void transformBytes(byte[] bytes, int tint) {
      int pos = 0;
      int matched = 0;
      int length = bytes.length;

      while(pos < length) {
         matched = bytes[pos++] == MathUtil.MARKER_BYTES[matched]?matched + 1:0;
         if(matched >= 4) {
            break;
         }
      }

      if(pos < length) {
         // count is the 16-bit big-endian value in the two bytes just before the marker; pos
         // points just past the marker.
         int count = (bytes[pos - 5] & 255) + ((bytes[pos - 6] & 255) << 8);
         int index = pos - 1;
         int start = pos - 4;
         // With tint 6 the factor is 154, so each byte is scaled to 154 / 256 and 200 becomes 120;
         // tint 0 leaves bytes unchanged.
         int factor = 256 - tint * 17;

         while(count-- > 0) {
            index++;
            bytes[index] = (byte)((bytes[index] & 255) * factor >> 8);
         }

         index++;
         // The checksum covers the marker and the scaled bytes and is written big-endian right
         // after them.
         int checksum = MathUtil.checksum(bytes, start, index - start);
         bytes[index] = (byte)(checksum >> 24 & 255);
         index++;
         bytes[index] = (byte)(checksum >> 16 & 255);
         index++;
         bytes[index] = (byte)(checksum >> 8 & 255);
         index++;
         bytes[index] = (byte)(checksum & 255);
      }

   }

   private static void drawClippedImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
      // Intersects the target rectangle with the mirrored clip, then draws the whole sheet shifted
      // so that (srcX, srcY) lands on (x, y); only the width by height cut shows. The mirrored
      // clip is set back afterwards.
      int left = x;
      int top = y;
      int visibleWidth = width;
      int visibleHeight = height;
      if(left <= clipX) {
         left = clipX;
         visibleWidth -= clipX - x;
      }

      if(visibleWidth + left > clipW + clipX) {
         visibleWidth = clipW + clipX - left;
      }

      if(top <= clipY) {
         top = clipY;
         visibleHeight -= clipY - y;
      }

      if(visibleHeight + top > clipH + clipY) {
         visibleHeight = clipH + clipY - top;
      }

      graphics.setClip(left, top, visibleWidth, visibleHeight);
      graphics.drawImage(image, x - srcX, y - srcY, 0);
      graphics.setClip(clipX, clipY, clipW, clipH);
   }

}
