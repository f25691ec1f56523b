/*
 * Runs the bubble-shooter play screen in three modes chosen by GameScreen.menuIndex, together with
 * the mode-3 power shop and the online ranking screens. While play is running, each paint call
 * measures the frame time and calls update. Update applies any queued state change, scrolls the
 * 18×8 hex grid, ticks timers and power charges and moves the shot; paint then draws every cell by
 * its animation code and finishes with the HUD and any tutorial. A shot advances pixel by pixel
 * through moveShot into attach, which places the bubble, nudges its neighbours through bounce and
 * starts burst when countSame finds three matching bubbles; dropLoose then makes unanchored
 * bubbles fall. Input and dialog callbacks queue state changes by priority under stateLock, and
 * setState(int) runs the entry actions such as dialogs and medal results. Static fields carry the
 * level, collected counts and the event list across instances, and loadState restores a saved game
 * that start resumes instead of resetting.
 */
package com.melretia;

import android.os.Vibrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Uses a fixed 1080×1776 canvas. The grid is drawn translated by (11, scrollY), each cell is 132
 * px wide and rows are 114 px apart. Odd rows hold 7 cells shifted 66 px right, even rows hold 8,
 * and y 1443 is the line the lowest row must not cross. Many expressions below use scrollY +
 * (rowCount - 1) * 114 + 132, which is the screen y of the lowest row's bottom edge.
 */
public final class BubbleGame extends Widget {
    /**
     * Level number passed to the level loaders. Mode 3 increments it each time every task target
     * is met, and loadState restores it.
     */
    public static int level;
    /**
     * Picks the background in start: the pairs 0–1, 2–3, 4–5 and 6–7 each select one of four
     * images, and modes 1 and 2 map the pairs to them in different orders.
     */
    public static int theme;
    public static int levelExtra;
    /**
     * Outcome code shared with other screens. 0 is set at construction and on continue, 1 on game
     * over, 2 to 5 by the medal branches of setState, and 6 when the player accepts dialog 4; the
     * yes answer to dialog 6 passes it to scaleScores.
     */
    public static int result;
    /**
     * Easing tables used by paintCasino. Each entry is scaled by 540/1024, so an entry of 512
     * moves the bubbles 270 px.
     */
    public static int[] slideOutCurve;
    /**
     * Table used to bounce the ranking arrows; an entry is scaled by 60/1024 px.
     */
    public static int[] pulseCurve;
    /**
     * Static, so the two-minute gap between ads in handleKey holds across game instances.
     */
    private static long lastAdTime;
    public static int[] slideInCurve;
    /**
     * Popped bubbles per color 0 to 6. Paint adds to it when a pop finishes, and the shop in
     * onData subtracts from it when a purchase is confirmed.
     */
    public static long[] collected = new long[7];
    /**
     * Progress per color toward taskTargets; paint caps it at the target. Update compares the two
     * arrays to detect level completion.
     */
    public static long[] taskProgress = new long[7];
    /**
     * Power index waiting for the answer to upgrade dialog 11, which onFocusChanged reads when the
     * player confirms.
     */
    public static byte upgradePower = 0;
    /**
     * When it equals 5, the game-over and time-up dialogs offer only a close button instead of
     * asking about the gold medal.
     */
    public static byte bestMedal = 1;
    /**
     * Bubbles granted after a level. scaleScores fills it and NumberRow shows it in the medal
     * dialogs; start and losing without a medal zero it.
     */
    public static int[] earnedBubbles = new int[7];
    /**
     * TaggedItem list where callers add a kind only if TaggedItem.hasKind reports it missing, so
     * each kind appears once. loadState rebuilds it from saved data.
     */
    public static Vector events = new Vector();
    /**
     * Set by power 1 and cleared by power 0 or when power 1's timer runs out. While set, update
     * still scrolls the board even if the power-0 freeze is active.
     */
    public boolean reverseActive;
    public int savedCounter;
    /**
     * Seconds left for the current shot when the shot time limit is on. Shooting resets it to 10,
     * and paintHud draws it as a bar.
     */
    public float shotTimer;
    /**
     * The four medal clocks use *Shots as whole minutes and *TimeLeft as the seconds in the
     * current minute. Update borrows 60 s from the minutes, and drawTimer shows them as mm:ss.
     */
    public int bronzeShots;
    public int silverShots;
    public int goldShots;
    public int platinumShots;
    public float bronzeTimeLeft;
    public float silverTimeLeft;
    public float goldTimeLeft;
    public float platinumTimeLeft;
    /**
     * Pops since the last power-win check; drawPowers checks every 20 pops in mode 3, and opening
     * the shop resets it.
     */
    private int poppedSinceSave;
    /**
     * Seconds into the current casino slide. A slide completes once this passes 1.
     */
    private float casinoAnim;
    /**
     * Launch animation step: 0 while the fired bubble is still near the launcher, 1 after it
     * leaves.
     */
    private byte shotAnimPhase;
    /**
     * Output of countSame: how many bubbles of shotColor are connected.
     */
    private int sameCount;
    /**
     * Scratch cell picked by power 2's random search in usePower.
     */
    private int targetRow;
    private int targetCol;
    /**
     * Set whenever scrollY or the grid changes; update then recomputes rowCount and checks whether
     * the lowest row has crossed y 1443.
     */
    private boolean boardMoved;
    /**
     * Set by pops and shake-drops; update calls dropLoose on the next frame so bubbles left
     * hanging can fall.
     */
    private boolean checkLoose;
    /**
     * Cached timer strings. drawTimer rebuilds them only when the minute or second value changes.
     */
    private String minutesText;
    private String secondsText;
    private int shownMinutes;
    private int shownSeconds;
    /**
     * Pixels every falling bubble moves this frame, computed once per paint from fallAccumulator.
     */
    private int fallStep;
    /**
     * Set by paint while any cell is falling, popping or waiting to pop. The end states 7 and 8
     * wait until a frame passes with it false.
     */
    private boolean animating;
    /**
     * Fraction of a second kept in [0, 1). Paint turns it into the pulse frame used for the bottom
     * row and for animations 6 and 10.
     */
    private float pulsePhase;
    /**
     * Row range drawn with the glowing bubble image while power 0 runs. The defaults 19 and -1
     * select no row.
     */
    private int glowFrom;
    private int glowTo;
    /**
     * Number of colors randomColor draws from (0 to shotCount - 1). In mode 1 it also limits the
     * colors counted when choosing the next shot color.
     */
    public int shotCount;
    /**
     * One more than the index of the lowest occupied row, or 0 when the grid is empty; kept by
     * updateRowCount.
     */
    public int rowCount;
    public boolean finished;
    /**
     * Volatile because paint reads it on each frame; while true, paint reports success without
     * drawing.
     */
    public volatile boolean stopped;
    public volatile boolean painting;
    /**
     * Mode-3 score, raised by one per finished pop and sent to the ranking server with the
     * player's nick.
     */
    public long points;
    public long totalPoints;
    /**
     * Per color, which alpha-mask frame is currently baked into bubblePixels, or -1 for none;
     * paint(int, ...) re-bakes only when the frame changes.
     */
    private byte[] tintCache;
    private int[] glowPixels;
    private byte[] glowTintCache;
    /**
     * True after a successful loadState, so start resumes instead of resetting.
     */
    private boolean loaded;
    /**
     * Touch rectangles given to GameScreen.isInRect as x, y, width, height; for example {0, 1675,
     * 370, 101} ends at 1776, the bottom of the canvas.
     */
    private int[] leftSoftRect;
    private int[] rightSoftRect;
    private int[] power0Rect;
    private int[] power1Rect;
    private int[] power2Rect;
    private int[] power3Rect;
    /**
     * Carries the fractional part of 100 units per second between frames, so falling speed does
     * not depend on frame rate.
     */
    private float fallAccumulator;
    /**
     * Rotation while a key is held: 0 none, 1 increases aimAngle (key -3), 2 decreases it (key
     * -4).
     */
    private int aimDirection;
    /**
     * Volatile; while true, paint keeps drawing but stops calling update. It is set when some
     * tutorials open and cleared in onMessage when they close.
     */
    private volatile boolean tutorialBlocking;
    /**
     * Index of the shown ranking tab (0 week, 1 month, 2 all times by the titles drawn), wrapped
     * with rankingTabCount.
     */
    private int rankingTab;
    private int rankingTabCount;
    /**
     * The first rankingTabCount arrays hold "n. name" lines and the next rankingTabCount arrays
     * hold the matching score lines.
     */
    private String[][] rankingLines;
    private String[] rankingPositions;
    /**
     * Pixels the ranking list is scrolled, clamped to 0..rankingContentHeight - rankingViewHeight.
     */
    private int rankingScroll;
    private int rankingViewHeight;
    private int rankingContentHeight;
    /**
     * Top of the ranking list as last painted; onPointerAction treats taps above it as tab
     * switches.
     */
    private int rankingTop;
    private TutorialWidget tutorial;
    private ImageBuffer bubbles;
    private ImageBuffer popFrames;
    private ImageBuffer glowBubbles;
    private ImageBuffer bagImage;
    private ImageBuffer smallBubbles;
    private ImageBuffer ringFrames;
    private ImageBuffer topBar;
    private ImageBuffer goldMedal;
    private ImageBuffer silverMedal;
    private ImageBuffer bronzeMedal;
    private ImageBuffer clockIcon;
    private ImageBuffer timerBar;
    private ImageBuffer casinoBackground;
    private ImageBuffer levelBackdrop;
    private ImageBuffer launcher;
    private ImageBuffer selection;
    private ImageBuffer aimDot;
    private ImageBuffer softButton;
    private ImageBuffer taskDone;
    private ImageBuffer arrow;
    private ImageBuffer background;
    /**
     * Four 132×132 alpha masks (17424 values each), each value already shifted into the top byte.
     */
    private int[][] alphaMasks;
    private int[] bubblePixels;
    /**
     * Two-row insertions left before the next skull attempt; -10 disables skulls.
     */
    public int skullCountdown;
    private int dragY;
    /**
     * 7 when the ranking was requested after a finished game with a nick, 8 when requested from
     * the pause menu; onBytes copies it into casinoScreen.
     */
    private byte rankingMode;
    private BitmapFont rankingTitleFont;
    private BitmapFont rankingFont;
    /**
     * Arrow animation direction in the ranking screen, flipped every 500 ms at blinkTime.
     */
    private boolean blink;
    private long blinkTime;
    /**
     * Seconds since the previous frame, set at the top of paint and also read by drawing code for
     * animations.
     */
    private float delta;
    private long lastTime;
    /**
     * Value skullCountdown is reset to after a skull is placed.
     */
    public int skullInterval;
    /**
     * Scroll speed in px/s. In modes 2 and 3 it eases down toward minSpeed during the last
     * slowDistance pixels before the line.
     */
    public float speed;
    public float minSpeed;
    public int slowDistance;
    /**
     * Fraction of a pixel of scrolling not yet applied; update moves scrollY one pixel per whole
     * unit.
     */
    public float scrollAccumulator;
    /**
     * Screen y of row 0's top. Modes 2 and 3 keep it between -456 and -228 by moving rows two at a
     * time.
     */
    public int scrollY;
    /**
     * Sub-pixel shot movement still to be walked by moveShot.
     */
    public float shotRemainX;
    public float shotRemainY;
    /**
     * Shot position in screen coordinates, before the 11 px x translation used for drawing.
     */
    public float shotX;
    public float shotY;
    /**
     * Color of the bubble in flight, or -1 when none is drawn.
     */
    public byte shotColor = 0;
    public byte currentColor = 1;
    public byte nextColor = 0;
    /**
     * Seconds the lowest row has rested on the line; scrolling pauses there for up to 10 s.
     */
    public float bottomTime = 0.0F;
    /**
     * Casino overlay step: 0 play, 1 slide toward pause, 2 slide into the shop, 3 open the pause
     * dialog, 4 dialog shown, 5 shop, 6 slide back to play, 7 ranking after a game, 8 ranking from
     * pause.
     */
    private byte casinoScreen = 0;
    /**
     * Play state: 1 aiming, 2 shot flying, 3 game over, 4 medal result, 5 board retreating after
     * continue, 6 skull exploded, 7 clear-out before leaving, 8 level won (waits for animations),
     * 9 forced shot, 10 ranking shown.
     */
    public int state = 1;
    /**
     * A state change queued by setState(int, int), applied by update at the start of the next
     * frame. Zero means nothing is queued.
     */
    private int pendingState = 0;
    private int pendingPriority = 0;
    private Object stateLock = new Object();
    /**
     * Scratch vector reused by onPointerAction so each touch does not allocate.
     */
    private Position pointerDir = new Position();
    private ImageBuffer[] powerIcons = new ImageBuffer[4];
    /**
     * Output of wobbleOffset: x and y displacement for the current cell.
     */
    private float[] wobble = new float[2];
    private final GameScreen screen;
    private final BitmapFont largeFont;
    private final BitmapFont font;
    /**
     * Per-cell grids indexed [row][col]; columns 7 of odd rows are never drawn. colors uses 7 for
     * skulls and -1 for cleared cells.
     */
    public byte[][] colors;
    /**
     * Animation code per cell: 0 nothing, 1 resting, 2 wobbling, 3 falling, 4 falling while
     * popping, 5 popping, 6 about to recolor neighbours, 7 ring after recolor, 8 shaking before a
     * drop, 9 waiting to pop, 10 turning into a skull.
     */
    public byte[][] anim;
    /**
     * Whether the cell takes part in the board logic. Falling and popping cells have it false
     * while their anim still draws them.
     */
    public boolean[][] exists;
    public float[][] animTime;
    private float[][] burstDelay;
    /**
     * For resting and wobbling cells this is a displacement; for falling and popping cells it is
     * an absolute screen position that includes scrollY.
     */
    public int[][] offsetX;
    public int[][] offsetY;
    private boolean[][] marked;
    /**
     * Target count per color: -1 hides the task and 0 shows it as done. Update ends the level once
     * every positive target is reached.
     */
    public long[] taskTargets;
    public String[] taskTargetTexts;
    public String[] taskProgressTexts;
    /**
     * Next color shown at the launcher until the fired bubble leaves it, or -1 to show nextColor.
     */
    private byte shownNextColor;
    /**
     * Aim angle in radians, clamped to 0.33..2.8 by updateAim, where about π/2 points straight up.
     */
    public float aimAngle;
    public Position aimDir;
    public Position shotDir;
    /**
     * Times the aim keys were pressed; the longer a key is held, the faster update turns the aim.
     */
    private long leftPressTime;
    private long rightPressTime;
    /**
     * 0 playing, 1 paint returns false without drawing, 2 paint draws only the background.
     */
    public int exitMode;
    /**
     * Per power: charge toward the next free use (0..1), seconds left of the active effect, and
     * seconds since the last use for the icon animation.
     */
    public float[] powerCharge;
    public float[] powerTimers;
    public float[] powerAnim;
    private String[] collectedTexts;
    /**
     * Only in mode 3: per-power flags handed to GameScreen2.checkPowerWins; cleared when entering
     * the shop.
     */
    private boolean[] powerFlags;
    private String totalText;
    /**
     * Uses left per power in modes 2 and 3 (null in mode 1); powerCountTexts holds the strings
     * drawn on the icons.
     */
    public byte[] powerCounts;
    private String[] powerCountTexts;
    /**
     * Only in mode 1: scratch flags for the colors still on the board when choosing the next shot
     * color.
     */
    private boolean[] colorPresent;
    /**
     * Guards tutorial so paint never renders one that onMessage is closing on another thread.
     */
    private Object tutorialLock;
    /**
     * Null while muted. Sound indexes as used here: 0 burst, 1 skull placed, 2 power used, 3 shot,
     * 4 bubble stuck without a burst.
     */
    private SoundManager sounds;

    /**
     * Which optional arrays exist depends on the mode: colorPresent unless the mode is 2 or 3,
     * powerCounts and powerCountTexts for 2 and 3, and collectedTexts, powerFlags and totalText
     * only for 3. Any code touching them must stay on the matching mode's path.
     */
    public BubbleGame(GameContext owner, GameScreen screen, int mode) {
        super(owner, 1080, 1776);
        this.screen = screen;
        largeFont = game.canvas.bigFont;
        font = screen.font;
        colors = new byte[18][8];
        anim = new byte[18][8];
        exists = new boolean[18][8];
        animTime = new float[18][8];
        burstDelay = new float[18][8];
        offsetX = new int[18][8];
        offsetY = new int[18][8];
        marked = new boolean[18][8];
        taskTargets = new long[7];
        taskTargetTexts = new String[7];
        taskProgressTexts = new String[7];
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 8; col++) {
                anim[row][col] = 0;
            }
        }
        shownNextColor = -1;
        // About π/2 radians; updateAim turns it into a direction almost straight up.
        aimAngle = 1.5649999F;
        aimDir = new Position();
        shotDir = new Position();
        // Both press times start now, so the hold duration update uses for turning starts from
        // zero.
        leftPressTime = adjustedTime(screen.elapsedTime());
        rightPressTime = adjustedTime(screen.elapsedTime());
        // The static event list and result would otherwise keep values from the previous game.
        events.removeAllElements();
        result = 0;
        exitMode = 0;
        GameScreen2.upgradeMask = 0;
        powerCharge = new float[4];
        powerTimers = new float[4];
        powerAnim = new float[4];
        // Modes 2 and 3 get power use counters; mode 3 also gets the collected-bubble texts and
        // win flags its shop and HUD draw.
        if (mode != 2 && mode != 3) {
            colorPresent = new boolean[7];
        } else {
            if (mode == 3) {
                collectedTexts = new String[7];
                powerFlags = new boolean[4];
                totalText = "0";
            }
            powerCounts = new byte[4];
            powerCountTexts = new String[4];
        }
        // Collected counts are static, so each new game must zero them before paint starts adding
        // pops.
        for (int i = 0; i < collected.length; i++) {
            collected[i] = 0L;
        }
        tutorialLock = new Object();
        // Sound is created only when not muted; every play call checks for null, and onData
        // creates or shuts it down when sound is toggled.
        if (!GameScreen.settings.muted) {
            sounds = new SoundManager(new String[]{"sb", "ss", "sp", "st", "sh"});
        }
    }

    /**
     * Truncates to whole thousands or millions: 999 gives "999", 1500 gives "1 k", 2 500 000 gives
     * "2 M".
     */
    public static String formatScore(long value) {
        return value < 1000L ? Long.toString(value)
                : value < 1000000L ? new StringBuffer().append(value / 1000L).append(" k").toString()
                : new StringBuffer().append(value / 1000000L).append(" M").toString();
    }

    /**
     * Adds each start event only if its kind is not already listed. Kind 0 carries the
     * GameScreen2.musicOn flag; in mode 2, kind 4 gets a copy of the power flags and kind 3 a copy
     * of the power levels, so later changes to those arrays do not alter the recorded values.
     */
    public static void addStartEvents() {
        if (!TaggedItem.hasKind(0, events)) {
            events.addElement(new TaggedItem((byte) 0, new Boolean(GameScreen2.musicOn)));
        }
        if (GameScreen.menuIndex == 2) {
            if (!TaggedItem.hasKind(4, events)) {
                byte[] charges = new byte[GameScreen2.powerFlags.length];
                System.arraycopy(GameScreen2.powerFlags, 0, charges, 0, charges.length);
                events.addElement(new TaggedItem((byte) 4, charges));
            }
            if (!TaggedItem.hasKind(3, events)) {
                byte[] levels = new byte[GameScreen2.powerCounts.length];
                System.arraycopy(GameScreen2.powerCounts, 0, levels, 0, levels.length);
                events.addElement(new TaggedItem((byte) 3, levels));
            }
        }
    }

    private void usePower(byte power) {
        // value is both the seconds added by power 0 and the dialog id offered when no uses are
        // left. Its start value 8 is what power-0 levels 4 and 5 and the power-1 dialog end up
        // with.
        int value = 8;
        int timerIndex = 1;
        // Mode 1 has no powers, so the key does nothing there.
        if (GameScreen.menuIndex != 1) {
            // An upgrade level of 0 means the power has not been bought; dialog 11 offers the
            // upgrade, and onFocusChanged handles the yes answer through upgradePower.
            if (GameScreen2.powerCounts[power] == 0) {
                upgradePower = power;
                screen.setMenuAndShow("Do you want to upgrade the power?", GameScreen.yesNoOptions, (byte) 11);
            } else if (state == 2 || state == 1) {
                if (powerCounts[power] > 0) {
                    if (sounds != null) {
                        sounds.play(2);
                    }
                    // Spends one use and lowers the stored flag if it now exceeds the uses left;
                    // initRows later takes the starting uses from these flags.
                    if (--powerCounts[power] < GameScreen2.powerFlags[power]) {
                        GameScreen2.powerFlags[power] = powerCounts[power];
                    }
                    // A use restarts the charge toward the next free use and restarts the icon
                    // animation in drawPowers.
                    powerCountTexts[power] = Integer.toString(powerCounts[power]);
                    powerCharge[power] = 0.0F;
                    powerAnim[power] = 0.0F;
                    float added;
                    float[] timers;
                    float current;
                    switch (power) {
                        // Power 0 freezes the board. While powerTimers[0] is positive, update
                        // stops scrolling (unless reverseActive or retreating), stops the medal
                        // and shot clocks, and paint draws the rows glowing. Levels 1 to 10 add 2,
                        // 4, 6, 8, 8, 10 … 18 seconds.
                        case 0:
                            reverseActive = false;
                            // A negative remainder is zeroed so the added time is not shortened.
                            if (powerTimers[0] < 0.0F) {
                                powerTimers[0] = 0.0F;
                            }
                            timers = powerTimers;
                            // The added time stacks on what is left: 3 s remaining at level 2
                            // becomes 7 s.
                            current = timers[0];
                            switch (GameScreen2.powerCounts[0]) {
                                case 1: value = 2; break;
                                case 2: value = 4; break;
                                case 3: value = 6; break;
                                case 4:
                                case 5:
                                    break;
                                case 6: value = 10; break;
                                case 7: value = 12; break;
                                case 8: value = 14; break;
                                case 9: value = 16; break;
                                case 10: value = 18; break;
                                default: value = 0; break;
                            }
                            added = value;
                            timerIndex = 0;
                            break;
                        // Power 1 scrolls the board upward at 272 px/s while its timer runs and
                        // more than two rows remain; levels 1 to 10 add 1 to 6 seconds.
                        case 1:
                            reverseActive = true;
                            if (powerTimers[1] < 0.0F) {
                                powerTimers[1] = 0.0F;
                            }
                            timers = powerTimers;
                            current = timers[1];
                            switch (GameScreen2.powerCounts[1]) {
                                case 1: added = 1.0F; break;
                                case 2: added = 1.5F; break;
                                case 3: added = 2.0F; break;
                                case 4: added = 2.5F; break;
                                case 5: added = 3.0F; break;
                                case 6: added = 3.5F; break;
                                case 7: added = 4.0F; break;
                                case 8: added = 4.5F; break;
                                case 9: added = 5.0F; break;
                                case 10: added = 6.0F; break;
                                default: added = 0.0F; break;
                            }
                            break;
                        // Power 2 marks up to bubbleCount bubbles with animation 6. After 1.5 s
                        // paint makes each one recolor several neighbours to its own color.
                        case 2: {
                            int bubbleCount;
                            switch (GameScreen2.powerCounts[2]) {
                                case 1: bubbleCount = 1; break;
                                case 2: bubbleCount = 2; break;
                                case 3: bubbleCount = 3; break;
                                case 4: bubbleCount = 4; break;
                                case 5: bubbleCount = 5; break;
                                case 6: bubbleCount = 4; break;
                                case 7: bubbleCount = 5; break;
                                case 8: bubbleCount = 4; break;
                                case 9: bubbleCount = 5; break;
                                case 10: bubbleCount = 5; break;
                                default: bubbleCount = 0; break;
                            }
                            // Caps the search at 50 attempts, so a board without enough eligible
                            // bubbles cannot loop forever; the method then returns with fewer
                            // marks.
                            int attempts = 0;
                            while (bubbleCount > 0) {
                                int nextAttempt = attempts + 1;
                                if (attempts >= 50) {
                                    return;
                                }
                                int foundRow = -1;
                                int foundCol = -1;
                                int found = 0;
                                int tries = 0;
                                // Samples up to 100 random cells in the occupied rows. A bubble
                                // whose top lies more than 66 px below the screen top (row * 114 +
                                // scrollY) ends the search at once, and the first other bubble
                                // seen is kept as a fallback.
                                while (tries < 100 && found != 2) {
                                    tries++;
                                    targetRow = GameScreen.randomInt(rowCount);
                                    // Odd rows have only 7 cells, so their column is drawn from
                                    // 0..6.
                                    if ((targetRow & 1) == 1) {
                                        targetCol = GameScreen.randomInt(7);
                                    } else {
                                        targetCol = GameScreen.randomInt(8);
                                    }
                                    if (exists[targetRow][targetCol]) {
                                        if (targetRow * 114 + scrollY > 66) {
                                            found = 2;
                                            continue;
                                        }
                                        if (found == 0) {
                                            foundRow = targetRow;
                                            foundCol = targetCol;
                                            found = 1;
                                        }
                                    }
                                }
                                switch (found) {
                                    case 0:
                                        targetRow = -1;
                                        targetCol = -1;
                                        break;
                                    case 1:
                                        targetCol = foundCol;
                                        targetRow = foundRow;
                                        break;
                                    default:
                                        break;
                                }
                                // Skulls are never chosen. The 1.5 s timer is counted down by
                                // paint, which then recolors neighbours.
                                if (targetRow >= 0 && targetCol >= 0
                                        && (!exists[targetRow][targetCol] || colors[targetRow][targetCol] != 7)) {
                                    anim[targetRow][targetCol] = 6;
                                    animTime[targetRow][targetCol] = 1.5F;
                                    bubbleCount--;
                                    attempts = nextAttempt;
                                    continue;
                                }
                                attempts = nextAttempt;
                            }
                            return;
                        }
                        // Power 3 removes dropCount bubbles, 3 at level 1 up to 21 at level 10,
                        // scanning from the bottom row upward and left to right; each shakes first
                        // and then falls.
                        case 3: {
                            int dropCount;
                            switch (GameScreen2.powerCounts[3]) {
                                case 1: dropCount = 3; break;
                                case 2: dropCount = 5; break;
                                case 3: dropCount = 7; break;
                                case 4: dropCount = 9; break;
                                case 5: dropCount = 11; break;
                                case 6: dropCount = 13; break;
                                case 7: dropCount = 15; break;
                                case 8: dropCount = 17; break;
                                case 9: dropCount = 19; break;
                                case 10: dropCount = 21; break;
                                default: dropCount = 0; break;
                            }
                            // Staggers the shake times: with dropCount 3 and total 4, the first
                            // bubble shakes 0.5 s, the second 0.75 s, the third 1.0 s, so the
                            // lowest falls first.
                            int total = dropCount + 1;
                            for (int row = 17; row >= 0; row--) {
                                int cols = (row & 1) == 1 ? 7 : 8;
                                for (int col = 0; col < cols; col++) {
                                    if (exists[row][col]) {
                                        if (dropCount > 0) {
                                            dropCount--;
                                            anim[row][col] = 8;
                                            // Clearing exists at once takes the bubble out of
                                            // matching and connection checks while it still shakes
                                            // on screen.
                                            exists[row][col] = false;
                                            animTime[row][col] = (float) (total - dropCount) / total;
                                            // offsetX holds the shake amplitude here, growing with
                                            // the row: row 17 gives 107, drawn as ±26 px after the
                                            // >> 2 in paint.
                                            offsetX[row][col] = (int) (row / 18.0F * 114.0F);
                                            offsetY[row][col] = 0;
                                        } else if (anim[row][col] == 1 || anim[row][col] == 2) {
                                            anim[row][col] = 2;
                                            animTime[row][col] = 0.0F;
                                            offsetX[row][col] = (int) (row / 18.0F * 114.0F);
                                            offsetY[row][col] = 0;
                                        }
                                    }
                                }
                            }
                            return;
                        }
                        default:
                            return;
                    }
                    // Reached only by powers 0 and 1, which set timers, current and added; the
                    // others return from their cases.
                    timers[timerIndex] = added + current;
                } else {
                    // No uses left. The dialog ids 7, 8, 9 and 10 match powers 0 to 3, and a yes
                    // in onFocusChanged grants three uses.
                    switch (power) {
                        case 0: value = 7; break;
                        case 1: break;
                        case 2: value = 9; break;
                        case 3: value = 10; break;
                        default: value = -128; break;
                    }
                    screen.setMenuAndShow("Not enough energy, do you want to buy more?", GameScreen.yesNoOptions, (byte) value);
                }
            }
        }
    }

    private void update(float dt) {
        // Cleared only when no aim key is held, so updateAim runs only when the aim may have
        // turned.
        boolean aimChanged = true;
        // Queued changes from input or dialog threads are applied here, under the same lock used
        // to queue them, and the priority resets to 0 so any new request can queue afterwards.
        synchronized (stateLock) {
            if (pendingState != 0) {
                setState(pendingState);
                pendingState = 0;
                pendingPriority = 0;
            }
        }
        // State 9 is queued when the time-up dialog is dismissed, which fires the current bubble
        // at once.
        if (state == 9) {
            state = 1;
            shoot();
        } else {
            // Scrolling, clocks and charging pause in game over, medal, clear-out and level-won
            // states.
            if (state != 7 && state != 3 && state != 4 && state != 8) {
                // The shot time limit applies only when GameScreen2.musicOn is false, while
                // aiming, and while no freeze is active.
                if (!GameScreen2.musicOn && state == 1 && powerTimers[0] <= 0.0F) {
                    int top = scrollY;
                    // The clock counts down only once the lowest row's bottom (rowCount * 114 +
                    // scrollY) is more than 117 px down the screen, or below the top in mode 3.
                    if (rowCount * 114 + top - (GameScreen.menuIndex == 3 ? 0 : 117) > 0) {
                        shotTimer -= dt;
                        if (shotTimer < 0.0F) {
                            screen.showDialog("The shoot time is up! Disable the time limit?", GameScreen.yesNoOptions,
                                    (byte) 2);
                        }
                    }
                }
                // Medal clocks run in modes 1 and 2, except while the board retreats or is frozen.
                if ((GameScreen.menuIndex == 1 || GameScreen.menuIndex == 2) && state != 5 && powerTimers[0] <= 0.0F) {
                    if (GameScreen.menuIndex == 2) {
                        // In mode 2, running out of bronze time ends the game with priority 6.
                        bronzeTimeLeft -= delta;
                        if (bronzeShots <= 0 && !(bronzeTimeLeft > 0.0F)) {
                            setState(3, 6);
                            return;
                        }
                        // Borrows minutes: 2 minutes and -0.3 s becomes 1 minute and 59.7 s.
                        while (bronzeTimeLeft < 0.0F && bronzeShots > 0) {
                            bronzeShots--;
                            bronzeTimeLeft += 60.0F;
                        }
                    }
                    // Silver, gold and platinum only count down; setState(4) later reads which one
                    // still has time to pick the medal.
                    silverTimeLeft -= delta;
                    if (silverShots > 0 || silverTimeLeft > 0.0F) {
                        while (silverTimeLeft < 0.0F && silverShots > 0) {
                            silverShots--;
                            silverTimeLeft += 60.0F;
                        }
                    }
                    goldTimeLeft -= delta;
                    if (goldShots > 0 || goldTimeLeft > 0.0F) {
                        while (goldTimeLeft < 0.0F && goldShots > 0) {
                            goldShots--;
                            goldTimeLeft += 60.0F;
                        }
                    }
                    platinumTimeLeft -= delta;
                    if (platinumShots > 0 || platinumTimeLeft > 0.0F) {
                        while (platinumTimeLeft < 0.0F && platinumShots > 0) {
                            platinumShots--;
                            platinumTimeLeft += 60.0F;
                        }
                    }
                }
                switch (GameScreen.menuIndex) {
                    case 1:
                        // Mode 1 scrolls at a constant speed in px/s.
                        scrollAccumulator += speed * dt;
                        // When the lowest row touches the line, scrolling holds for 10 s by
                        // dropping the whole-pixel part of the accumulator. After that the next
                        // pixel pushes the row past the line, and the boardMoved check ends the
                        // game.
                        if (scrollY + (rowCount - 1) * 114 + 132 == 1443) {
                            bottomTime += dt;
                            if (bottomTime < 10.0F) {
                                scrollAccumulator -= (float) (int) scrollAccumulator;
                            }
                        } else {
                            bottomTime = 0.0F;
                        }
                        // Steps one pixel at a time, stopping exactly when the lowest row lands on
                        // the line, so the 10 s hold starts at the right moment.
                        do {
                            if (!(scrollAccumulator >= 1.0F)) {
                                break;
                            }
                            scrollAccumulator -= 1.0F;
                            scrollY++;
                            boardMoved = true;
                        } while (scrollY + (rowCount - 1) * 114 + 132 != 1443);
                        break;
                    case 2:
                    case 3: {
                        // The tasks are done when no color has a positive target that its progress
                        // has not reached.
                        int task = 0;
                        boolean tasksDone;
                        while (true) {
                            if (task >= 7) {
                                tasksDone = true;
                                break;
                            }
                            if (taskTargets[task] > 0L && taskProgress[task] < taskTargets[task]) {
                                tasksDone = false;
                                break;
                            }
                            task++;
                        }
                        // Mode 3 loads the next level in place; mode 2 queues the level-won state
                        // with priority 3.
                        if (tasksDone) {
                            if (GameScreen.menuIndex == 3) {
                                LevelConfigurator.configureLevel(++level, this);
                            } else {
                                setState(8, 3);
                            }
                        }
                        // Each power charges toward a free use over `rate` seconds chosen by its
                        // upgrade level. At level 1 power 0 fills in 6 s: with 16 ms frames it
                        // gains about 0.0027 per frame.
                        if (powerCharge[0] < 1.0F) {
                            float[] charges = powerCharge;
                            float current = charges[0];
                            int rate;
                            switch (GameScreen2.powerCounts[0]) {
                                case 1: rate = 6; break;
                                case 2: rate = 12; break;
                                case 3: rate = 18; break;
                                case 4: rate = 24; break;
                                case 5: rate = 20; break;
                                case 6: rate = 26; break;
                                case 7: rate = 31; break;
                                case 8: rate = 36; break;
                                case 9: rate = 40; break;
                                case 10: rate = 40; break;
                                default: rate = 0; break;
                            }
                            charges[0] = dt / rate + current;
                            // A full charge is clamped to 1 and grants one use; it restarts only
                            // when a use resets it in usePower.
                            if (powerCharge[0] >= 1.0F) {
                                powerCharge[0] = 1.0F;
                                powerCountTexts[0] = Integer.toString(++powerCounts[0]);
                            }
                        }
                        if (powerCharge[1] < 1.0F) {
                            float[] charges = powerCharge;
                            float current = charges[1];
                            int rate;
                            switch (GameScreen2.powerCounts[1]) {
                                case 1: rate = 15; break;
                                case 2: rate = 15; break;
                                case 3: rate = 17; break;
                                case 4: rate = 20; break;
                                case 5: rate = 22; break;
                                case 6: rate = 24; break;
                                case 7: rate = 26; break;
                                case 8: rate = 28; break;
                                case 9: rate = 30; break;
                                case 10: rate = 30; break;
                                default: rate = 0; break;
                            }
                            charges[1] = dt / rate + current;
                            if (powerCharge[1] >= 1.0F) {
                                powerCharge[1] = 1.0F;
                                powerCountTexts[1] = Integer.toString(++powerCounts[1]);
                            }
                        }
                        if (powerCharge[2] < 1.0F) {
                            float[] charges = powerCharge;
                            float current = charges[2];
                            int rate;
                            switch (GameScreen2.powerCounts[2]) {
                                case 1: rate = 20; break;
                                case 2: rate = 20; break;
                                case 3: rate = 20; break;
                                case 4: rate = 25; break;
                                case 5: rate = 25; break;
                                case 6: rate = 30; break;
                                case 7: rate = 30; break;
                                case 8: rate = 35; break;
                                case 9: rate = 35; break;
                                case 10: rate = 35; break;
                                default: rate = 0; break;
                            }
                            charges[2] = dt / rate + current;
                            if (powerCharge[2] >= 1.0F) {
                                powerCharge[2] = 1.0F;
                                powerCountTexts[2] = Integer.toString(++powerCounts[2]);
                            }
                        }
                        if (powerCharge[3] < 1.0F) {
                            float[] charges = powerCharge;
                            float current = charges[3];
                            int rate;
                            switch (GameScreen2.powerCounts[3]) {
                                case 1: rate = 10; break;
                                case 2: rate = 12; break;
                                case 3: rate = 14; break;
                                case 4: rate = 16; break;
                                case 5: rate = 18; break;
                                case 6: rate = 20; break;
                                case 7: rate = 22; break;
                                case 8: rate = 24; break;
                                case 9: rate = 26; break;
                                case 10: rate = 28; break;
                                default: rate = 0; break;
                            }
                            charges[3] = dt / rate + current;
                            if (powerCharge[3] >= 1.0F) {
                                powerCharge[3] = 1.0F;
                                powerCountTexts[3] = Integer.toString(++powerCounts[3]);
                            }
                        }
                        // Effect timers count down. When power 1 ends, the reverse flag clears so
                        // the freeze rule applies again.
                        if (powerTimers[0] > 0.0F) {
                            powerTimers[0] -= dt;
                        }
                        if (powerTimers[1] > 0.0F && (powerTimers[1] -= dt) <= 0.0F) {
                            reverseActive = false;
                        }
                        // Scrolls unless the freeze is active, but always while retreating or
                        // while power 1's flag is set.
                        if (powerTimers[0] <= 0.0F || state == 5 || reverseActive) {
                            if (!(powerTimers[1] > 0.0F) && state != 5) {
                                // Distance in px from the lowest row's bottom to the line.
                                int distance = 1443 - (scrollY + (rowCount - 1) * 114 + 132);
                                if (distance > slowDistance) {
                                    scrollAccumulator += speed * dt;
                                } else {
                                    // Within slowDistance the speed factor is 10(1 - r) /
                                    // ((slowDistance - distance)(1 - r) + 10) + r with r =
                                    // minSpeed / speed. It is 1 at slowDistance and falls toward
                                    // r. For example, speed 20, minSpeed 5, slowDistance 200 and
                                    // distance 100 give 0.338, about 6.8 px/s.
                                    float ratio = minSpeed / speed;
                                    float accumulated = scrollAccumulator;
                                    float step = speed * dt;
                                    // slows down smoothly towards minSpeed as the bubbles near the bottom
                                    scrollAccumulator = (10.0F * (1.0F - ratio) / ((slowDistance - distance) * (1.0F - ratio) + 10.0F)
                                            + ratio) * step + accumulated;
                                }
                            } else {
                                // Power 1 and the post-continue retreat both move the board at 272
                                // px/s.
                                scrollAccumulator += 272.0F * dt;
                            }
                        }
                        // Same 10 s hold as mode 1, except while retreating or reversing.
                        if (scrollY + (rowCount - 1) * 114 + 132 == 1443) {
                            bottomTime += dt;
                            if (bottomTime < 10.0F && state != 5 && powerTimers[1] <= 0.0F) {
                                scrollAccumulator -= (float) (int) scrollAccumulator;
                                break;
                            }
                        } else {
                            bottomTime = 0.0F;
                        }
                        do {
                            if (!(scrollAccumulator >= 1.0F)) {
                                break;
                            }
                            scrollAccumulator -= 1.0F;
                            // Moves up while reversing with more than two rows, or while
                            // retreating. It moves down only when power 1 is not running, so with
                            // one or two rows left under power 1 the board stands still.
                            if (powerTimers[1] > 0.0F && rowCount > 2 || state == 5) {
                                scrollY--;
                            } else if (powerTimers[1] <= 0.0F) {
                                scrollY++;
                            }
                            // Rows move two at a time so each row keeps its parity, and with it
                            // its 7- or 8-cell layout and 66 px shift. Shifting up by 228 px keeps
                            // scrollY within -456..-228.
                            if (scrollY < -456) {
                                scrollY += 228;
                                for (int row = 0; row < 16; row++) {
                                    for (int col = 0; col < 8; col++) {
                                        colors[row][col] = colors[row + 2][col];
                                        anim[row][col] = anim[row + 2][col];
                                        exists[row][col] = exists[row + 2][col];
                                        animTime[row][col] = animTime[row + 2][col];
                                        offsetX[row][col] = offsetX[row + 2][col];
                                        offsetY[row][col] = offsetY[row + 2][col];
                                    }
                                }
                                // The two bottom rows freed by the upward shift are emptied; -1
                                // marks no color.
                                for (int row = 16; row < 18; row++) {
                                    for (int col = 0; col < 8; col++) {
                                        colors[row][col] = -1;
                                        anim[row][col] = 0;
                                        exists[row][col] = false;
                                        animTime[row][col] = 0.0F;
                                    }
                                }
                                boardMoved = true;
                            } else if (scrollY > -228) {
                                scrollY -= 228;
                                for (int row = 17; row > 1; row--) {
                                    for (int col = 0; col < 8; col++) {
                                        colors[row][col] = colors[row - 2][col];
                                        anim[row][col] = anim[row - 2][col];
                                        exists[row][col] = exists[row - 2][col];
                                        animTime[row][col] = animTime[row - 2][col];
                                        offsetX[row][col] = offsetX[row - 2][col];
                                        offsetY[row][col] = offsetY[row - 2][col];
                                    }
                                }
                                for (int row = 0; row < 2; row++) {
                                    for (int col = 0; col < 8; col++) {
                                        colors[row][col] = randomColor();
                                        anim[row][col] = 1;
                                        exists[row][col] = true;
                                        animTime[row][col] = 0.0F;
                                    }
                                }
                                // In modes 2 and 3, each two-row insertion counts down toward a
                                // skull; -10 disables them.
                                if ((GameScreen.menuIndex == 2 || GameScreen.menuIndex == 3) && skullCountdown != -10
                                        && --skullCountdown <= 0) {
                                    int chance = 50;
                                    int row = 7;
                                    int filledRows = 0;
                                    // Counts the run of non-empty rows starting at row 7. If a
                                    // skull is already among them, the chance of a new one drops
                                    // from 50% to 10%.
                                    while (row < 18) {
                                        int cols = (row & 1) == 0 ? 8 : 7;
                                        boolean filled = false;
                                        for (int col = 0; col < cols; col++) {
                                            if (exists[row][col]) {
                                                if (colors[row][col] == 7) {
                                                    chance = 10;
                                                    filled = true;
                                                    break;
                                                }
                                                filled = true;
                                            }
                                        }
                                        if (!filled) {
                                            break;
                                        }
                                        row++;
                                        filledRows++;
                                    }
                                    boolean placed;
                                    placement: {
                                        // Tries up to 20 random cells in that run. The first
                                        // existing non-skull bubble gets one roll of the chance; a
                                        // failed roll gives up without trying more cells.
                                        if (filledRows > 0) {
                                            int attempt = 0;
                                            while (true) {
                                                int nextAttempt = attempt + 1;
                                                if (attempt >= 20) {
                                                    break;
                                                }
                                                int skullRow = GameScreen.randomInt(filledRows) + 7;
                                                int skullCol = GameScreen.randomInt((skullRow & 1) == 0 ? 8 : 7);
                                                if (exists[skullRow][skullCol] && colors[skullRow][skullCol] != 7) {
                                                    if (GameScreen.randomInt(100) < chance) {
                                                        // Starts the 1.5 s skull transformation drawn by
                                                        // paint; offsetX 34 is its shake amplitude.
                                                        anim[skullRow][skullCol] = 10;
                                                        animTime[skullRow][skullCol] = 0.0F;
                                                        offsetX[skullRow][skullCol] = 34;
                                                        offsetY[skullRow][skullCol] = 0;
                                                        placed = true;
                                                        break placement;
                                                    }
                                                    placed = false;
                                                    break placement;
                                                }
                                                attempt = nextAttempt;
                                            }
                                        }
                                        placed = false;
                                    }
                                    if (placed) {
                                        // After a skull appears the countdown restarts from
                                        // skullInterval; a failed attempt retries after 2 more
                                        // insertions.
                                        skullCountdown = skullInterval;
                                        Display display = game.display;
                                        ((Vibrator) ResourceLoader.context.getSystemService("vibrator")).vibrate(350L);
                                        if (sounds != null) {
                                            sounds.play(1);
                                        }
                                        // The first skull opens tutorial page 7 and blocks play
                                        // until it is closed.
                                        if (!GameScreen.settings.skullTutorialDone && tutorial == null) {
                                            tutorialBlocking = true;
                                            TutorialWidget hint = new TutorialWidget(game, width - 750, height - 935 >> 1, 935,
                                                    new Integer(7));
                                            hint.start(true, 750);
                                            tutorial = hint;
                                        }
                                    } else {
                                        skullCountdown = 2;
                                    }
                                }
                            }
                            boardMoved = true;
                        } while (scrollY + (rowCount - 1) * 114 + 132 != 1443);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Recomputes the lowest row after any change. Crossing the line ends the game with
            // priority 6, and a retreat ends once the lowest row's bottom is above y 132.
            if (boardMoved) {
                boardMoved = false;
                updateRowCount();
                if (state != 5 && scrollY + (rowCount - 1) * 114 + 132 > 1443) {
                    setState(3, 6);
                    return;
                }
                if (state == 5 && scrollY + (rowCount - 1) * 114 + 132 < 132) {
                    state = 1;
                }
            }
            // Deferred from the frame that popped or dropped bubbles, so the loose check sees the
            // grid after all of them were removed.
            if (checkLoose) {
                checkLoose = false;
                dropLoose();
            }
            switch (state) {
                case 2: {
                    // The shot travels 2722.6416 px/s. Whole pixels are walked only once a
                    // remainder reaches 1, and fractions carry over to the next frame.
                    float step = 2722.6416F * dt;
                    shotRemainX += shotDir.x * step;
                    float remainY = shotRemainY;
                    shotRemainY = step * shotDir.y + remainY;
                    if (!(Math.abs(shotRemainX) >= 1.0F) && !(Math.abs(shotRemainY) >= 1.0F)) {
                        break;
                    }
                    moveShot();
                    break;
                }
                // Setting state to 0 first makes setState(3) run its entry code again. That
                // re-shows the dialog if it was closed without a choice; states 4 and 6 do the
                // same.
                case 3:
                    if (!screen.hasMenu()) {
                        state = 0;
                        setState(3);
                    }
                    return;
                case 4:
                    if (!screen.hasMenu()) {
                        state = 0;
                        setState(4);
                    }
                    return;
                case 6:
                    if (!screen.hasMenu()) {
                        state = 0;
                        setState(6);
                    }
                    return;
                default:
                    break;
            }
            // Turning speed grows with hold time: held ms / 600 radians per second. After 300 ms a
            // 16 ms frame turns 0.008 rad; after 1200 ms, 0.032 rad.
            long now = adjustedTime(screen.elapsedTime());
            switch (aimDirection) {
                case 1: {
                    long held = now - leftPressTime;
                    if (held > 0L) {
                        aimAngle = held / 600.0F * dt + aimAngle;
                    }
                    break;
                }
                case 2: {
                    long held = now - rightPressTime;
                    if (held > 0L) {
                        aimAngle -= held / 600.0F * dt;
                    }
                    break;
                }
                default:
                    aimChanged = false;
                    break;
            }
            if (aimChanged) {
                updateAim();
            }
        }
    }

    private void setState(int newState) {
        // Entry actions run only on a real change, which is why update resets state to 0 before
        // re-entering 3, 4 or 6.
        if (state != newState) {
            state = newState;
            switch (newState) {
                case 2:
                    // The shot starts at the launcher (486, 1561), takes the aim as it is now, and
                    // the colors move up: current becomes the shot and next becomes current.
                    shotX = 486.0F;
                    shotY = 1561.0F;
                    shotRemainX = 0.0F;
                    shotRemainY = 0.0F;
                    shotDir.set(aimDir.x, aimDir.y);
                    shotColor = currentColor;
                    shownNextColor = currentColor = nextColor;
                    // In mode 1 the next color is drawn only from colors still on the board and
                    // below shotCount, so a cleared color never comes back.
                    if (GameScreen.menuIndex == 1) {
                        for (int row = 0; row < rowCount; row++) {
                            int cols = (row & 1) == 0 ? 8 : 7;
                            for (int col = 0; col < cols; col++) {
                                if (exists[row][col] && colors[row][col] < shotCount) {
                                    colorPresent[colors[row][col]] = true;
                                }
                            }
                        }
                        int present = 0;
                        for (int color = 0; color < 7; color++) {
                            if (colorPresent[color]) {
                                present++;
                            }
                        }
                        byte picked;
                        if (present == 0) {
                            picked = 0;
                        } else {
                            // Picks the n-th present color and clears the flags as it goes. With
                            // colors 1 and 4 present and randomInt(2) returning 1, color 1 moves
                            // the counter to 0 and color 4 is picked.
                            int remaining = GameScreen.randomInt(present);
                            int color = 0;
                            picked = 0;
                            while (color < 7) {
                                int next;
                                if (colorPresent[color]) {
                                    next = remaining - 1;
                                    if (remaining == 0) {
                                        picked = (byte) color;
                                    }
                                    colorPresent[color] = false;
                                } else {
                                    next = remaining;
                                }
                                color++;
                                remaining = next;
                            }
                        }
                        nextColor = picked;
                    } else {
                        nextColor = randomColor();
                    }
                    shotAnimPhase = 0;
                    break;
                // Game over. Modes 1 and 2 record event kind 1 once. Dialog 4 asks about the gold
                // medal unless bestMedal is 5, and dialog 15 offers to continue.
                case 3:
                    result = 1;
                    switch (GameScreen.menuIndex) {
                        case 1:
                            if (!TaggedItem.hasKind(1, events)) {
                                events.addElement(new TaggedItem((byte) 1, null));
                            }
                            if (bestMedal == 5) {
                                screen.showDialog("Game over :(", GameScreen.closeOptions, (byte) 1);
                                break;
                            }
                            screen.showDialog("Game over :(\nDo you still want to win the gold medal?",
                                    GameScreen.yesNoOptions, (byte) 4);
                            break;
                        case 2:
                            if (!TaggedItem.hasKind(1, events)) {
                                events.addElement(new TaggedItem((byte) 1, null));
                            }
                            // In mode 2 an expired bronze clock means time ran out rather than the
                            // line being crossed, so the time-up texts are used.
                            if (bronzeShots <= 0 && !(bronzeTimeLeft > 0.0F)) {
                                if (bestMedal == 5) {
                                    screen.showDialog("The time ran out. You loose!", GameScreen.closeOptions, (byte) 1);
                                    break;
                                }
                                screen.showDialog("Time's up! You loose!\nDo you still want to compete for the gold medal?",
                                        GameScreen.yesNoOptions, (byte) 4);
                                break;
                            }
                            screen.showDialog("Game over :(\nDo you want to continue?", GameScreen.yesNoOptions, (byte) 15);
                            break;
                        case 3:
                            screen.showDialog("Game over :(\nDo you want to continue?", GameScreen.yesNoOptions, (byte) 15);
                            break;
                        default:
                            break;
                    }
                    break;
                // Medal result from the highest clock with time left: platinum gives result 5,
                // gold 4, silver 3; if none has time left, result is 2 and the earned bubbles are
                // zeroed.
                case 4:
                    shotColor = -1;
                    if (platinumShots <= 0 && !(platinumTimeLeft > 0.0F)) {
                        if (goldShots <= 0 && !(goldTimeLeft > 0.0F)) {
                            if (silverShots <= 0 && !(silverTimeLeft > 0.0F)) {
                                result = 2;
                                if (!TaggedItem.hasKind(2, events)) {
                                    events.addElement(new TaggedItem((byte) 2, new Byte((byte) 2)));
                                }
                                for (int i = 0; i < 7; i++) {
                                    earnedBubbles[i] = 0;
                                }
                                StringBuffer buffer = new StringBuffer(100)
                                        .append("You don't earn a medal for this level. ");
                                if (GameScreen.menuIndex == 2) {
                                    buffer.append("You don't get any bubbles you popped down. ");
                                }
                                screen.showDialog(buffer.append("You missed the bronze medal by ")
                                        .append((int) (1.0F - silverTimeLeft)).append(" seconds.").toString(),
                                        GameScreen.closeOptions, (byte) 1);
                                break;
                            }
                            result = 3;
                            if (!TaggedItem.hasKind(2, events)) {
                                events.addElement(new TaggedItem((byte) 2, new Byte((byte) 3)));
                            }
                            switch (GameScreen.menuIndex) {
                                case 1:
                                    screen.showDialog("You win a bronze medal. You missed the silver medal by "
                                            + (int) (1.0F - goldTimeLeft) + " seconds!", GameScreen.closeOptions, (byte) 1);
                                    break;
                                case 2: {
                                    // In mode 2 the medal code goes to scaleScores to fill
                                    // earnedBubbles, and the dialog shows them in a NumberRow as
                                    // wide as OptionDialog.computeHeight returns.
                                    int contentWidth = OptionDialog.computeHeight(game);
                                    GameScreen2.scaleScores(3, collected, earnedBubbles);
                                    screen.waitForAction(3, GameScreen.menuIndex, 0);
                                    screen.setMenuWithItems(GameScreen.closeOptions,
                                            new Widget[]{new WrappedTextWidget(game, 0, 0, contentWidth,
                                            "You win a bronze medal and only 1/4 of the collected bubbles :(. You missed the silver medal by "
                                            + (int) (1.0F - goldTimeLeft) + " seconds!", screen.dialogFont),
                                            NumberRow.create(game, contentWidth, smallBubbles, earnedBubbles)},
                                            (byte) 1, false);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        result = 4;
                        if (!TaggedItem.hasKind(2, events)) {
                            events.addElement(new TaggedItem((byte) 2, new Byte((byte) 4)));
                        }
                        switch (GameScreen.menuIndex) {
                            case 1:
                                screen.showDialog("You win a silver medal. You missed the gold medal by "
                                        + (int) (1.0F - platinumTimeLeft) + " seconds!", GameScreen.closeOptions, (byte) 1);
                                break;
                            case 2: {
                                int contentWidth = OptionDialog.computeHeight(game);
                                GameScreen2.scaleScores(4, collected, earnedBubbles);
                                screen.waitForAction(3, GameScreen.menuIndex, 0);
                                screen.setMenuWithItems(GameScreen.closeOptions,
                                        new Widget[]{new WrappedTextWidget(game, 0, 0, contentWidth,
                                        "You win a silver medal and earn only half of the collected bubbles :(. You missed the gold medal by "
                                        + (int) (1.0F - platinumTimeLeft) + " seconds!", screen.dialogFont),
                                        NumberRow.create(game, contentWidth, smallBubbles, earnedBubbles)},
                                        (byte) 1, false);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    result = 5;
                    if (!TaggedItem.hasKind(2, events)) {
                        events.addElement(new TaggedItem((byte) 2, new Byte((byte) 5)));
                    }
                    switch (GameScreen.menuIndex) {
                        case 1:
                            screen.showDialog("You win a gold medal", GameScreen.closeOptions, (byte) 1);
                            break;
                        case 2: {
                            int contentWidth = OptionDialog.computeHeight(game);
                            GameScreen2.scaleScores(5, collected, earnedBubbles);
                            screen.waitForAction(3, GameScreen.menuIndex, 0);
                            screen.setMenuWithItems(GameScreen.closeOptions,
                                    new Widget[]{new WrappedTextWidget(game, 0, 0, contentWidth,
                                    "You win a gold medal and 100% of collected bubbles!", screen.dialogFont),
                                    NumberRow.create(game, contentWidth, smallBubbles, earnedBubbles)},
                                    (byte) 1, false);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                // State 6 is queued by burst when a chain reaches a skull; dialog 16 asks whether
                // to continue.
                case 6:
                    screen.showDialog("The deadly skull exploded! Do you want to continue?", GameScreen.yesNoOptions,
                            (byte) 16);
                    break;
                // Clear-out: every bubble waits to pop with 0.2 s more delay per row above the
                // lowest, so the lowest row pops first, the row above 0.2 s later, and so on;
                // paint exits once nothing is animating.
                case 7:
                    switch (GameScreen.menuIndex) {
                        case 1:
                        case 2:
                        case 3: {
                            int lowestRow = -1;
                            for (int row = 17; row >= 0; row--) {
                                int cols = (row & 1) == 1 ? 7 : 8;
                                for (int col = 0; col < cols; col++) {
                                    if (exists[row][col]) {
                                        if (lowestRow == -1) {
                                            lowestRow = row;
                                        }
                                        anim[row][col] = 9;
                                        exists[row][col] = false;
                                        animTime[row][col] = 0.0F;
                                        burstDelay[row][col] = -(lowestRow - row) * 0.2F;
                                        offsetX[row][col] = 0;
                                        offsetY[row][col] = 0;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // pops the chain of bubbles having the shot's color, starting at the given cell
    private void burst(int row, int col, int dx, int dy, float delay) {
        // Visits one cell per step. A skull reached through the chain pops and queues state 6. A
        // marked or empty cell stops, and a cell of another color is marked and stops. A matching
        // cell is bounced while it still exists, set to wait (anim 9) with a delay 0.05 s longer
        // per step, then its six neighbours are visited. The last neighbour is handled by looping
        // instead of a further call.
        while (row >= 0 && col >= 0 && row < 18 && col < ((row & 1) == 1 ? 7 : 8)) {
            if (colors[row][col] == 7 && exists[row][col]) {
                bounce(row, col, dx, dy, false);
                anim[row][col] = 9;
                exists[row][col] = false;
                animTime[row][col] = 0.0F;
                burstDelay[row][col] = -delay;
                setState(6, 5);
                break;
            }
            if (marked[row][col] || !exists[row][col]) {
                break;
            }
            marked[row][col] = true;
            if (colors[row][col] != shotColor) {
                break;
            }
            bounce(row, col, dx, dy, false);
            anim[row][col] = 9;
            exists[row][col] = false;
            animTime[row][col] = 0.0F;
            burstDelay[row][col] = -delay;
            delay += 0.05F;
            burst(row, col - 1, -24, 0, delay);
            burst(row, col + 1, 24, 0, delay);
            if ((row & 1) == 1) {
                burst(row + 1, col, -24, 24, delay);
                burst(row + 1, col + 1, 24, 24, delay);
                burst(row - 1, col, -24, -24, delay);
                row--;
                col++;
                dx = 24;
                dy = -24;
                continue;
            }
            burst(row + 1, col, 24, 24, delay);
            burst(row + 1, col - 1, -24, 24, delay);
            burst(row - 1, col, 24, -24, delay);
            row--;
            col--;
            dx = -24;
            dy = -24;
        }
    }

    // pushes a bubble off its cell; with spread the push is passed on, halved, to the neighbours
    private void bounce(int row, int col, int dx, int dy, boolean spread) {
        // Pushes only existing cells. A resting cell starts wobbling with the push as its offset;
        // a wobbling cell adds the push, clamped to ±34 px per axis, and restarts its wobble.
        while (row >= 0 && col >= 0 && row < 18 && col < ((row & 1) == 1 ? 7 : 8) && exists[row][col]) {
            switch (anim[row][col]) {
                case 1:
                    anim[row][col] = 2;
                    animTime[row][col] = 0.0F;
                    offsetX[row][col] = dx;
                    offsetY[row][col] = dy;
                    break;
                case 2:
                    animTime[row][col] = 0.0F;
                    offsetX[row][col] += dx;
                    if (offsetX[row][col] > 34) {
                        offsetX[row][col] = 34;
                    } else if (offsetX[row][col] < -34) {
                        offsetX[row][col] = -34;
                    }
                    offsetY[row][col] += dy;
                    if (offsetY[row][col] > 34) {
                        offsetY[row][col] = 34;
                        break;
                    }
                    if (offsetY[row][col] < -34) {
                        offsetY[row][col] = -34;
                    }
                    break;
                case 9:
                    offsetX[row][col] += dx;
                    if (offsetX[row][col] > 34) {
                        offsetX[row][col] = 34;
                    } else if (offsetX[row][col] < -34) {
                        offsetX[row][col] = -34;
                    }
                    offsetY[row][col] += dy;
                    if (offsetY[row][col] > 34) {
                        offsetY[row][col] = 34;
                        break;
                    }
                    if (offsetY[row][col] < -34) {
                        offsetY[row][col] = -34;
                    }
                    break;
                default:
                    break;
            }
            // With spread, a positive x push goes at half strength to the right, a negative one
            // halved to the left, and y is split the same way between the rows below and above.
            // For example (24, -24) sends 12 to the right neighbour and -12 to the upper row. The
            // spread goes one ring deep because the neighbours are called with spread false.
            if (!spread) {
                break;
            }
            int right;
            if (dx > 0) {
                right = dx >> 1;
                dx = 0;
            } else {
                right = 0;
                if (dx < 0) {
                    dx >>= 1;
                    right = 0;
                } else {
                    dx = 0;
                }
            }
            int down;
            if (dy > 0) {
                down = dy >> 1;
                dy = 0;
            } else {
                down = 0;
                if (dy < 0) {
                    dy >>= 1;
                    down = 0;
                } else {
                    dy = 0;
                }
            }
            // Odd rows touch columns col and col + 1 in the rows above and below, even rows col -
            // 1 and col; the last upper neighbour is handled by looping.
            if ((row & 1) == 1) {
                if (dx != 0) {
                    bounce(row, col - 1, dx, 0, false);
                }
                if (right != 0) {
                    bounce(row, col + 1, right, 0, false);
                }
                bounce(row + 1, col, dx, down, false);
                bounce(row + 1, col + 1, right, down, false);
                bounce(row - 1, col, dx, dy, false);
                row--;
                col++;
                spread = false;
                dx = right;
                continue;
            }
            if (dx != 0) {
                bounce(row, col - 1, dx, 0, false);
            }
            if (right != 0) {
                bounce(row, col + 1, right, 0, false);
            }
            bounce(row + 1, col, right, down, false);
            bounce(row + 1, col - 1, dx, down, false);
            bounce(row - 1, col, right, dy, false);
            row--;
            col--;
            spread = false;
        }
    }

    private void drawTimer(int minutes, int seconds, ImageBuffer icon) {
        // The strings are cached and rebuilt only when a value changes; values under 10 get a
        // leading zero, so 5 becomes "05".
        if (minutes != shownMinutes || minutesText == null) {
            if (minutes > 9) {
                minutesText = Integer.toString(minutes);
            } else {
                minutesText = new StringBuffer("0").append(minutes).toString();
            }
            shownMinutes = minutes;
        }
        if (seconds != shownSeconds || secondsText == null) {
            if (seconds > 9) {
                secondsText = Integer.toString(seconds);
            } else {
                secondsText = new StringBuffer("0").append(seconds).toString();
            }
            shownSeconds = seconds;
        }
        BitmapFont timerFont = largeFont;
        // Seconds are drawn against x 1060 and the colon against 1001; the minutes end where the
        // colon's width (char 58) starts, and the medal icon sits 66 px further left.
        timerFont.draw(graphics, secondsText, 1060, 28, 1);
        timerFont.draw(graphics, ":", 1001, 28, 1);
        int minutesRight = 1001 - timerFont.charWidth(58);
        timerFont.draw(graphics, minutesText, minutesRight, 28, 1);
        if (icon != null) {
            graphics.drawImage(icon, minutesRight - icon.image.getWidth() - 59 - 7, 25, 20);
        }
        // A tutorial highlight in red: screen state 14 outlines the digits and 15 the icon,
        // blinking with GameScreen2.blinkOn.
        if (GameScreen2.blinkOn) {
            graphics.setColor(16711680);
            switch (GameScreen2.screenState) {
                case 14: {
                    int left = minutesRight - 59;
                    int boxWidth = 1060 - left;
                    graphics.drawRect(left, 28, boxWidth, timerFont.lineHeight);
                    graphics.drawRect(left + 1, 29, boxWidth - 2, timerFont.lineHeight - 2);
                    break;
                }
                case 15:
                    if (icon != null) {
                        int left = minutesRight - (icon.image.getWidth() + 59 + 7);
                        int iconWidth = icon.image.getWidth();
                        int iconHeight = icon.image.getHeight();
                        graphics.drawRect(left, 25, iconWidth, iconHeight);
                        graphics.drawRect(left + 1, 26, iconWidth - 2, iconHeight - 2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void drawRatio(int left, int top, String value, String total, BitmapFont textFont) {
        // Draws "value/total" in one run: the slash starts after the value's width, and the total
        // after the slash's width (char 47).
        textFont.draw(graphics, value, left, top, 0);
        int slashLeft = left + textFont.stringWidth(value);
        textFont.draw(graphics, "/", slashLeft, top, 0);
        textFont.draw(graphics, total, slashLeft + textFont.charWidth(47), top, 0);
    }

    private void drawPowers(boolean animate, boolean showCounts) {
        // Mode 3 checks power wins every 20 pops, and the first time an upgrade becomes possible
        // it opens tutorial page 8 and blocks play.
        if (GameScreen.menuIndex == 3 && poppedSinceSave >= 20) {
            poppedSinceSave = 0;
            GameScreen2.checkPowerWins(collected, powerFlags);
            if (!GameScreen.settings.casinoSaveTutorialDone && GameScreen2.canUpgrade && tutorial == null) {
                tutorialBlocking = true;
                TutorialWidget hint = new TutorialWidget(game, width - 750, 368, 935, new Integer(8));
                hint.start(true, 750);
                tutorial = hint;
            }
        }
        // An upgrade makes the icons flash every 0.3 s; after the seventh tick the mask clears.
        if (GameScreen2.upgradeMask != 0 && (GameScreen2.flashTimer += delta) >= 0.3F) {
            if (GameScreen2.pulseCount++ >= 6) {
                GameScreen2.upgradeMask = 0;
            } else {
                // Subtracts whole 0.3 s periods, so a long frame does not add flashes.
                GameScreen2.flashTimer -= (int) (GameScreen2.flashTimer / 0.3F) * 0.3F;
                GameScreen2.flashOn = !GameScreen2.flashOn;
            }
        }
        for (int power = 0; power < 4; power++) {
            int left;
            switch (power) {
                case 1: left = 203; break;
                case 2: left = 679; break;
                case 3: left = 880; break;
                default: left = 0; break;
            }
            // Icons come from a strip of 202 px frames; x 2222 (11 × 202) is the dim frame used
            // for unbought or empty powers.
            if ((GameScreen2.upgradeMask & 1 << power) != 0) {
                if (GameScreen2.flashOn) {
                    graphics.drawRegion(powerIcons[power], 0, 0, 202, 202, 0, left, 1476, 0);
                } else {
                    graphics.drawRegion(powerIcons[power], 2222, 0, 202, 202, 0, left, 1476, 0);
                }
            } else if (GameScreen2.powerCounts[power] > 0) {
                // For the first 0.5 s after a use, frames 0 to 11 play (powerAnim × 24). After
                // that the icon fills from the bottom with the charge: 0.5 shows 81 of 162 px in
                // the bright frame and the rest dim.
                if (animate) {
                    if (powerAnim[power] < 0.5F) {
                        int frame = (int) (powerAnim[power] * 2.0F * 12.0F);
                        graphics.drawRegion(powerIcons[power], frame * 202, 0, 202, 202, 0, left, 1476, 0);
                        powerAnim[power] += delta;
                    } else {
                        int filled = (int) (powerCharge[power] * 162.0F);
                        if (filled < 162) {
                            graphics.drawRegion(powerIcons[power], 2222, 0, 202, 202 - filled, 0, left, 1476, 0);
                        }
                        if (filled > 0) {
                            graphics.drawRegion(powerIcons[power], 0, 202 - filled, 202, filled, 0, left, 1678 - filled, 0);
                        }
                    }
                } else {
                    graphics.drawRegion(powerIcons[power], 0, 0, 202, 202, 0, left, 1476, 0);
                }
            } else {
                graphics.drawRegion(powerIcons[power], 2222, 0, 202, 202, 0, left, 1476, 0);
            }
            // The use count sits on a black box near the icon's bottom right; powers 2 and 3 place
            // it 13 px further right.
            if (showCounts && GameScreen2.powerCounts[power] > 0) {
                int textX;
                switch (power) {
                    case 2:
                    case 3:
                        textX = left + 145;
                        break;
                    default:
                        textX = left + 132;
                        break;
                }
                graphics.setColor(0);
                graphics.fillRect(textX, 1642, 29, 43);
                textX += 14;
                font.draw(graphics, powerCountTexts[power], textX, 1642, 2);
            }
        }
        // Tutorial screen state 19 outlines the whole power bar.
        if (GameScreen2.screenState == 19 && GameScreen2.blinkOn) {
            graphics.setColor(16711680);
            int barHeight = powerIcons[0].image.getHeight() - 40;
            graphics.drawRect(0, 1516, width, barHeight);
            graphics.drawRect(1, 1517, width - 2, barHeight - 2);
        }
    }

    private void handleGameKey(int key) {
        // Any key other than the two aim keys stops turning.
        if (key != -3 && key != -4) {
            aimDirection = 0;
        }
        // Digit keys 7, *, # and 9 (codes 55, 42, 35, 57) use powers 0 to 3.
        switch (key) {
            case -6:
                game.inputMode = 0;
                screen.switchTo(3);
                return;
            case -5:
                shoot();
                break;
            case 35:
                usePower((byte) 2);
                break;
            case 42:
                usePower((byte) 1);
                break;
            case 55:
                usePower((byte) 0);
                break;
            case 57:
                usePower((byte) 3);
                break;
            default:
                break;
        }
        // Turning starts from the press time, so update's speed ramps from zero.
        switch (key) {
            case -4:
                aimDirection = 2;
                rightPressTime = adjustedTime(screen.elapsedTime());
                break;
            case -3:
                aimDirection = 1;
                leftPressTime = adjustedTime(screen.elapsedTime());
                break;
            default:
                break;
        }
    }

    // redraws one bubble color with the alpha mask of the given frame
    private void paint(int color, int frame, int drawX, int drawY, boolean glow) {
        // Frames at or beyond the mask count draw nothing, which is how pops and the bottom-row
        // pulse hide the bubble.
        if (frame < alphaMasks.length) {
            int[] pixels;
            byte[] cache;
            int stride;
            if (glow) {
                pixels = glowPixels;
                cache = glowTintCache;
                stride = glowBubbles.image.getWidth();
            } else {
                pixels = bubblePixels;
                cache = tintCache;
                stride = bubbles.image.getWidth();
            }
            // Each color occupies a 132 px wide block of the image, so color 3 starts at column
            // 396.
            int offset = color * 132;
            // Baking a mask rewrites 17424 pixels, so it is skipped when this color already holds
            // the requested frame.
            if (cache[color] != frame) {
                cache[color] = (byte) frame;
                int maskIndex = 0;
                for (int line = 0; line < 132; line++) {
                    int column = 0;
                    int index = line * stride + offset;
                    while (column < 132) {
                        // Keeps the pixel's RGB and replaces its alpha with the mask value.
                        pixels[index] = pixels[index] & 0xffffff | alphaMasks[frame][maskIndex];
                        column++;
                        index++;
                        maskIndex++;
                    }
                }
            }
            graphics.drawRGB(pixels, offset, stride, drawX, drawY, 132, 132);
        }
    }

    private boolean isFreeCell(int row, int col) {
        // Also false for cells outside the grid, so callers can test neighbours past the edges
        // without checking first.
        return col >= 0 && row >= 0 && row < 18 && col < ((row & 1) == 1 ? 7 : 8) && !exists[row][col];
    }

    /**
     * Upgrade cost arrays of five values for powers 0 to 3 at upgrade levels 0 to 9 in modes 2 and
     * 3. Null is returned for level 10 and above, any other power and mode 1, and the shop then
     * draws no costs for that power. paintCasino draws entry 0 with the icon at x 315 and entries
     * 1 to 4 with icons 3 to 6.
     */
    public static int[] getLevelThresholds(int power, int level, int mode) {
        switch (mode) {
            case 2:
                switch (power) {
                    case 0:
                        switch (level) {
                            case 0: return new int[]{60, 0, 0, 0, 0};
                            case 1: return new int[]{110, 2, 0, 0, 0};
                            case 2: return new int[]{170, 25, 0, 0, 0};
                            case 3: return new int[]{220, 80, 0, 0, 0};
                            case 4: return new int[]{300, 120, 40, 0, 0};
                            case 5: return new int[]{360, 160, 90, 35, 0};
                            case 6: return new int[]{410, 180, 120, 65, 5};
                            case 7: return new int[]{450, 200, 150, 90, 70};
                            case 8: return new int[]{490, 210, 175, 120, 110};
                            case 9: return new int[]{520, 230, 190, 145, 140};
                            default: return null;
                        }
                    case 1:
                        switch (level) {
                            case 0: return new int[]{110, 0, 0, 0, 0};
                            case 1: return new int[]{130, 0, 0, 0, 0};
                            case 2: return new int[]{200, 55, 0, 0, 0};
                            case 3: return new int[]{300, 75, 35, 0, 0};
                            case 4: return new int[]{360, 90, 60, 25, 0};
                            case 5: return new int[]{410, 110, 90, 70, 0};
                            case 6: return new int[]{450, 130, 110, 95, 5};
                            case 7: return new int[]{490, 145, 130, 125, 55};
                            case 8: return new int[]{520, 185, 155, 160, 110};
                            case 9: return new int[]{550, 200, 190, 180, 170};
                            default: return null;
                        }
                    case 2:
                        switch (level) {
                            case 0: return new int[]{45, 0, 0, 0, 0};
                            case 1: return new int[]{220, 2, 0, 0, 0};
                            case 2: return new int[]{250, 20, 0, 0, 0};
                            case 3: return new int[]{325, 85, 5, 0, 0};
                            case 4: return new int[]{350, 125, 75, 0, 0};
                            case 5: return new int[]{375, 155, 120, 0, 0};
                            case 6: return new int[]{400, 185, 125, 5, 0};
                            case 7: return new int[]{420, 205, 140, 75, 5};
                            case 8: return new int[]{430, 215, 150, 100, 60};
                            case 9: return new int[]{475, 230, 175, 120, 120};
                            default: return null;
                        }
                    case 3:
                        switch (level) {
                            case 0: return new int[]{105, 0, 0, 0, 0};
                            case 1: return new int[]{190, 2, 0, 0, 0};
                            case 2: return new int[]{210, 80, 0, 0, 0};
                            case 3: return new int[]{250, 100, 20, 0, 0};
                            case 4: return new int[]{480, 140, 80, 35, 0};
                            case 5: return new int[]{550, 160, 105, 70, 15};
                            case 6: return new int[]{580, 185, 135, 95, 80};
                            case 7: return new int[]{620, 210, 160, 120, 115};
                            case 8: return new int[]{650, 225, 185, 145, 140};
                            case 9: return new int[]{690, 230, 210, 175, 165};
                            default: return null;
                        }
                    default:
                        return null;
                }
            case 3:
                switch (power) {
                    case 0:
                        switch (level) {
                            case 0: return new int[]{70, 0, 0, 0, 0};
                            case 1: return new int[]{100, 10, 0, 0, 0};
                            case 2: return new int[]{120, 55, 0, 0, 0};
                            case 3: return new int[]{150, 75, 15, 0, 0};
                            case 4: return new int[]{200, 110, 80, 0, 0};
                            case 5: return new int[]{240, 140, 110, 35, 0};
                            case 6: return new int[]{320, 175, 140, 80, 20};
                            case 7: return new int[]{1200, 200, 160, 140, 50};
                            case 8: return new int[]{1500, 230, 190, 170, 80};
                            case 9: return new int[]{1800, 240, 220, 210, 130};
                            default: return null;
                        }
                    case 1:
                        switch (level) {
                            case 0: return new int[]{50, 0, 0, 0, 0};
                            case 1: return new int[]{170, 0, 0, 0, 0};
                            case 2: return new int[]{200, 25, 0, 0, 0};
                            case 3: return new int[]{230, 80, 35, 0, 0};
                            case 4: return new int[]{260, 120, 70, 55, 0};
                            case 5: return new int[]{290, 150, 115, 80, 5};
                            case 6: return new int[]{500, 170, 130, 125, 65};
                            case 7: return new int[]{700, 195, 145, 130, 90};
                            case 8: return new int[]{900, 215, 180, 160, 110};
                            case 9: return new int[]{1100, 150, 250, 150, 130};
                            default: return null;
                        }
                    case 2:
                        switch (level) {
                            case 0: return new int[]{40, 0, 0, 0, 0};
                            case 1: return new int[]{70, 0, 0, 0, 0};
                            case 2: return new int[]{80, 15, 0, 0, 0};
                            case 3: return new int[]{95, 40, 0, 0, 0};
                            case 4: return new int[]{120, 65, 25, 0, 0};
                            case 5: return new int[]{150, 95, 55, 0, 0};
                            case 6: return new int[]{220, 110, 70, 30, 0};
                            case 7: return new int[]{250, 130, 110, 70, 45};
                            case 8: return new int[]{330, 145, 140, 115, 65};
                            case 9: return new int[]{390, 180, 160, 125, 90};
                            default: return null;
                        }
                    case 3:
                        switch (level) {
                            case 0: return new int[]{80, 0, 0, 0, 0};
                            case 1: return new int[]{150, 45, 0, 0, 0};
                            case 2: return new int[]{210, 50, 15, 0, 0};
                            case 3: return new int[]{320, 60, 30, 20, 0};
                            case 4: return new int[]{440, 65, 40, 35, 25};
                            case 5: return new int[]{590, 75, 45, 40, 30};
                            case 6: return new int[]{840, 80, 55, 45, 50};
                            case 7: return new int[]{990, 120, 100, 100, 150};
                            case 8: return new int[]{1300, 135, 150, 150, 200};
                            case 9: return new int[]{2000, 140, 200, 200, 250};
                            default: return null;
                        }
                    default:
                        return null;
                }
        }
        return null;
    }

    private static int cellX(int row, int col) {
        // Left edge of a cell: odd rows are shifted half a bubble, so row 1, column 2 starts at
        // 330.
        int left = col * 132;
        return (row & 1) == 1 ? left + 66 : left;
    }

    private void handleCasinoKey(int key) {
        // The loop runs once unless a digit key in the shop selects a power and goes round again
        // as the fire key to buy it.
        while (GameScreen.menuIndex == 3) {
            switch (key) {
                case -5:
                    // Fire in the shop tries to buy the selected power with the collected bubbles.
                    if (casinoScreen == 5) {
                        GameScreen2.tryBuyPowers(screen, GameScreen2.selectedPower, collected, smallBubbles);
                    }
                    break;
                // Right moves to the next power or ranking tab, wrapping from the last to the
                // first; changing tab scrolls back to the top.
                case -4:
                    switch (casinoScreen) {
                        case 5:
                            if (GameScreen2.selectedPower < 3) {
                                GameScreen2.selectedPower++;
                                break;
                            }
                            GameScreen2.selectedPower = 0;
                            break;
                        case 7:
                        case 8:
                            if (rankingTab + 1 >= rankingTabCount) {
                                rankingTab = 0;
                            } else {
                                rankingTab++;
                            }
                            rankingScroll = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case -3:
                    switch (casinoScreen) {
                        case 5:
                            if (GameScreen2.selectedPower > 0) {
                                GameScreen2.selectedPower--;
                                break;
                            }
                            GameScreen2.selectedPower = 3;
                            break;
                        case 7:
                        case 8:
                            if (rankingTab - 1 < 0) {
                                rankingTab = rankingTabCount - 1;
                            } else {
                                rankingTab--;
                            }
                            rankingScroll = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                // Down and up scroll the ranking by one line, only when the list is taller than
                // its view, clamped at both ends.
                case -2:
                    switch (casinoScreen) {
                        case 7:
                        case 8:
                            if (rankingContentHeight > rankingViewHeight
                                    && (rankingScroll += rankingFont.lineHeight) > rankingContentHeight - rankingViewHeight) {
                                rankingScroll = rankingContentHeight - rankingViewHeight;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case -1:
                    switch (casinoScreen) {
                        case 7:
                        case 8:
                            if (rankingContentHeight > rankingViewHeight && (rankingScroll -= rankingFont.lineHeight) < 0) {
                                rankingScroll = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 35:
                    if (casinoScreen == 5) {
                        GameScreen2.selectedPower = 2;
                        key = -5;
                        continue;
                    }
                    break;
                case 42:
                    if (casinoScreen == 5) {
                        GameScreen2.selectedPower = 1;
                        key = -5;
                        continue;
                    }
                    break;
                case 55:
                    if (casinoScreen == 5) {
                        GameScreen2.selectedPower = 0;
                        key = -5;
                        continue;
                    }
                    break;
                case 57:
                    if (casinoScreen == 5) {
                        GameScreen2.selectedPower = 3;
                        key = -5;
                        continue;
                    }
                    break;
                default:
                    break;
            }
            break;
        }
    }

    private void paintCasino(long now) {
        casinoAnim += delta;
        // The launcher is drawn on every casino screen; the shop and ranking backgrounds drawn
        // later cover it.
        graphics.drawImage(launcher, 514, 1655, 0);
        switch (casinoScreen) {
            case 1:
            case 2:
            // Slides the grid apart (screens 1 and 2) or back together (screen 6): columns 0–3
            // move left and the rest right.
            case 6: {
                int[] curve;
                if (casinoScreen == 6) {
                    curve = slideOutCurve;
                } else {
                    curve = slideInCurve;
                }
                // The curve is sampled by elapsed fraction, so 0.5 s into a 20-entry curve uses
                // entry 10; the index is capped at the last entry.
                int index = (int) (casinoAnim * curve.length);
                if (index >= curve.length) {
                    index = curve.length - 1;
                }
                int shift;
                if (casinoScreen == 6) {
                    shift = (1024 - curve[index]) * 540 >> 10;
                } else {
                    shift = curve[index] * 540 >> 10;
                }
                graphics.translate(11, scrollY);
                for (int row = 17; row >= 0; row--) {
                    boolean glow = glowFrom <= row && glowTo >= row;
                    int cols = (row & 1) == 1 ? 7 : 8;
                    int top = row * 114;
                    for (int col = 0; col < cols; col++) {
                        if (exists[row][col]) {
                            int left = col * 132;
                            if ((row & 1) == 1) {
                                left += 66;
                            }
                            int drawLeft = col < 4 ? left - shift : left + shift;
                            graphics.drawRegion(glow ? glowBubbles : bubbles, colors[row][col] * 132, 0, 132, 132, 0,
                                    drawLeft, top, 0);
                        }
                    }
                }
                // After a second the slide ends: 1 opens the pause dialog, 2 enters the shop and
                // loads its bag image, 6 returns to play and drops that image.
                if (casinoAnim > 1.0F) {
                    casinoAnim = 0.0F;
                    switch (casinoScreen) {
                        case 1:
                            casinoScreen = 3;
                            break;
                        case 2:
                            bagImage = GameScreen.loadImage("bubs");
                            casinoScreen = 5;
                            // Entering the shop clears the win flags and the pop counter, then
                            // checks wins without passing flags.
                            for (int power = 0; power < 4; power++) {
                                powerFlags[power] = false;
                            }
                            poppedSinceSave = 0;
                            GameScreen2.checkPowerWins(collected, null);
                            break;
                        case 6:
                            bagImage = null;
                            casinoScreen = 0;
                            break;
                        default:
                            break;
                    }
                }
                graphics.translate(-11, -scrollY);
                break;
            }
            // Opens the pause menu once, then waits in screen 4. Mode 3 uses dialog 52 with its
            // own options and others use 51; item 4 shows the sound toggle's next action.
            case 3:
                casinoScreen = 4;
                if (GameScreen.menuIndex == 3) {
                    GameScreen.casinoPauseOptions[4] = GameScreen.settings.muted ? "Sound ON" : "Sound OFF";
                    screen.showDialog("", GameScreen.casinoPauseOptions, (byte) 52);
                    break;
                }
                GameScreen.pauseOptions[4] = GameScreen.settings.muted ? "Sound ON" : "Sound OFF";
                screen.showDialog("", GameScreen.pauseOptions, (byte) 51);
                break;
            case 5: {
                graphics.drawImage(casinoBackground, 0, 0, 0);
                BitmapFont titleFont = largeFont;
                (titleFont.stringWidth("Get super powers for bubbles") > width ? game.canvas.dialogFont : titleFont)
                        .draw(graphics, "Get super powers for bubbles", 540, 55, 2);
                largeFont.draw(graphics, "Collected bubbles", 540, 205, 2);
                // Centres text vertically beside a 132 px bubble.
                int textOffset = 132 - largeFont.lineHeight >> 1;
                int index;
                // Six color cells in two rows of three: index 4 is drawn at x 425, y 507.
                for (index = 0; index < 6; index++) {
                    int cellLeft = index % 3 * 340 + 85;
                    int cellTop = index / 3 * 157 + 350;
                    graphics.drawRegion(bubbles, index * 132, 0, 132, 132, 0, cellLeft, cellTop, 0);
                    largeFont.draw(graphics, collectedTexts[index], cellLeft + 142, cellTop + textOffset, 0);
                    if (GameScreen2.blinkOn && GameScreen2.screenState == 9) {
                        graphics.setColor(16711680);
                        graphics.drawRect(cellLeft, cellTop, 132, 132);
                        graphics.drawRect(cellLeft + 1, cellTop + 1, 130, 130);
                    }
                }
                // The seventh color sits centred in the third row at x 255, y 664, with the bag
                // total 340 px to its right.
                int cellLeft = index % 3 * 340 + 85 + 170;
                int cellTop = index / 3 * 157 + 350;
                graphics.drawRegion(bubbles, index * 132, 0, 132, 132, 0, cellLeft, cellTop, 0);
                largeFont.draw(graphics, collectedTexts[index], cellLeft + 142, cellTop + textOffset, 0);
                int bagLeft = cellLeft + 340;
                graphics.drawImage(bagImage, bagLeft, cellTop, 20);
                largeFont.draw(graphics, totalText, bagLeft + 142, cellTop + textOffset, 0);
                if (GameScreen2.blinkOn && GameScreen2.screenState == 9) {
                    graphics.setColor(16711680);
                    graphics.drawRect(bagLeft, cellTop, 132, 132);
                    graphics.drawRect(bagLeft + 1, cellTop + 1, 130, 130);
                    int previousLeft = bagLeft - 340;
                    graphics.drawRect(previousLeft, cellTop, 132, 132);
                    graphics.drawRect(previousLeft + 1, cellTop + 1, 130, 130);
                }
                // Cost lines stack upward from y 1403 in 53 px steps. costTop keeps the highest
                // line of any power so the "Upgrade powers" title sits above all of them.
                int costTop = Integer.MAX_VALUE;
                for (int power = 0; power < 4; power++) {
                    int left;
                    switch (power) {
                        case 1: left = 273; break;
                        case 2: left = 749; break;
                        case 3: left = 950; break;
                        default: left = 70; break;
                    }
                    // Shows each power's upgrade level out of 10.
                    drawRatio(left, 1451, Integer.toString(GameScreen2.powerCounts[power]), Integer.toString(10), font);
                    int costX = left - 20;
                    int costY = 1403;
                    if (GameScreen2.powerCosts[power] != null) {
                        for (int kind = 0; kind < 5; kind++) {
                            if (GameScreen2.powerCosts[power][kind] > 0) {
                                if (kind == 0) {
                                    graphics.drawRegion(smallBubbles, 315, 0, 45, smallBubbles.image.getHeight(), 0,
                                            costX, costY, 0);
                                } else {
                                    graphics.drawRegion(smallBubbles, (kind + 2) * 45, 0, 45,
                                            smallBubbles.image.getHeight(), 0, costX, costY, 0);
                                }
                                font.draw(graphics, Integer.toString(GameScreen2.powerCosts[power][kind]), costX + 45,
                                        costY, 0);
                                costY -= 53;
                            }
                        }
                        if (costY >= costTop) {
                            costY = costTop;
                        }
                    } else {
                        costY = costTop;
                    }
                    costTop = costY;
                }
                if (costTop != Integer.MAX_VALUE) {
                    costTop += 53;
                    largeFont.draw(graphics, "Upgrade powers", 540, costTop - largeFont.lineHeight, 2);
                }
                if (GameScreen2.blinkOn) {
                    graphics.setColor(16711680);
                    switch (GameScreen2.screenState) {
                        case 10: {
                            int boxHeight = 1451 - costTop;
                            graphics.drawRect(0, costTop, width, boxHeight);
                            graphics.drawRect(1, costTop + 1, width - 2, boxHeight - 2);
                            break;
                        }
                        case 11:
                            graphics.drawRect(0, 1451, width, font.lineHeight);
                            graphics.drawRect(1, 1452, width - 2, font.lineHeight - 2);
                            break;
                        default:
                            break;
                    }
                }
                // Selection frame x positions for powers 0 to 3.
                if (GameScreen2.selectedPower >= 0 && GameScreen2.selectedPower <= 3) {
                    int selectionX;
                    switch (GameScreen2.selectedPower) {
                        case 1: selectionX = 248; break;
                        case 2: selectionX = 744; break;
                        case 3: selectionX = 945; break;
                        default: selectionX = 48; break;
                    }
                    graphics.drawImage(selection, selectionX, 1649, 0);
                }
                drawPowers(false, false);
                // The first shop visit shows tutorial page 5, and once upgrades are possible page
                // 6; neither blocks play.
                if (!GameScreen.settings.levelHelpSeen && tutorial == null) {
                    TutorialWidget hint = new TutorialWidget(game, width - 750, 0, 735, new Integer(5));
                    hint.start(true, 750);
                    tutorial = hint;
                    break;
                }
                if (!GameScreen.settings.upgradeHelpSeen && tutorial == null && GameScreen2.canUpgrade) {
                    TutorialWidget hint = new TutorialWidget(game, width - 750, 0, 735, new Integer(6));
                    hint.start(true, 750);
                    tutorial = hint;
                }
                break;
            }
            case 7:
            case 8: {
                graphics.drawImage(casinoBackground, 0, 0, 0);
                rankingTitleFont.draw(graphics, "Ranking List", width >> 1, 30, 2);
                int subtitleTop = rankingTitleFont.lineHeight + 30;
                switch (rankingTab) {
                    case 0:
                        rankingTitleFont.draw(graphics, "of the week", width >> 1, subtitleTop, 2);
                        break;
                    case 1:
                        rankingTitleFont.draw(graphics, "of the month", width >> 1, subtitleTop, 2);
                        break;
                    case 2:
                        rankingTitleFont.draw(graphics, "of all times", width >> 1, subtitleTop, 2);
                        break;
                    default:
                        break;
                }
                int listTop = subtitleTop + (rankingTitleFont.lineHeight + 45);
                rankingTop = listTop;
                // Flips the arrow direction every 500 ms, catching up with several flips if frames
                // were late.
                if (blinkTime == 0L) {
                    blinkTime = 500L + now;
                } else if (blinkTime <= now) {
                    do {
                        blink = !blink;
                        blinkTime += 500L;
                    } while (blinkTime <= now);
                }
                // How far through the current half second the animation is, used to run pulseCurve
                // forward or backward.
                int step = (pulseCurve.length - 1) * (int) (blinkTime - elapsed) / 500;
                int arrowShift = pulseCurve[blink ? pulseCurve.length - 1 - step : step] * 60 >> 10;
                graphics.drawImage(arrow, 96 - arrowShift, listTop - arrow.image.getHeight() >> 1, 20);
                graphics.drawRegion(arrow, 0, 0, arrow.image.getWidth(), arrow.image.getHeight(), 3,
                        arrowShift + (width - arrow.image.getWidth() - 36 - 60), listTop - arrow.image.getHeight() >> 1,
                        20);
                // List height: the canvas minus the title area, the soft button and a 45 px
                // margin, minus one line more when the player's position is shown.
                int viewHeight = height - listTop - softButton.image.getHeight() - 45;
                if (rankingPositions != null && rankingPositions[rankingTab] != null) {
                    viewHeight -= rankingFont.lineHeight;
                    rankingFont.draw(graphics, rankingPositions[rankingTab], 48,
                            height - softButton.image.getHeight() - rankingFont.lineHeight - 22, 0);
                }
                rankingViewHeight = viewHeight;
                // Lines are spaced by the line height plus 10 px, with no gap after the last one.
                rankingContentHeight = rankingLines[rankingTab].length * (rankingFont.lineHeight + 10) - 10;
                if (rankingViewHeight < rankingContentHeight) {
                    GameCanvas.drawScrollBar(graphics, rankingContentHeight, rankingViewHeight, rankingScroll, width - 4,
                            listTop, 4, 4, -8355712, -14363163);
                }
                // Clipping is set inside saveState/restoreState so the reduced clip does not
                // affect the HUD drawn afterwards.
                saveState();
                try {
                    graphics.setClip(0, listTop, width, rankingViewHeight);
                    int lineTop = listTop - rankingScroll;
                    for (int line = 0; line < rankingLines[rankingTab].length; line++) {
                        rankingFont.draw(graphics, rankingLines[rankingTab][line], 48, lineTop, 0);
                        // Score column, stored after the name arrays, drawn against the right
                        // margin.
                        rankingFont.draw(graphics, rankingLines[rankingTab + rankingTabCount][line], width - 48, lineTop, 1);
                        lineTop += rankingFont.lineHeight + 10;
                    }
                } finally {
                    restoreState();
                }
                break;
            }
            default:
                break;
        }
    }

    private void handleKey(int key) {
        // Handles soft keys and routes the rest to the casino or game handlers depending on
        // casinoScreen.
        game.pollInput();
        if (usesState) {
            switch (key) {
                case -7:
                    // Right soft key (Pause, Menu or Play on screen): from play it starts the
                    // slide to the pause menu; on ranking screen 7 it frees the ranking images and
                    // leaves; on screen 8 it slides back to play.
                    switch (casinoScreen) {
                        case 0:
                            casinoAnim = 0.0F;
                            casinoScreen = 1;
                            break;
                        case 7:
                            casinoBackground = null;
                            arrow = null;
                            if (rankingPositions != null) {
                                for (int i = 0; i < rankingPositions.length; i++) {
                                    rankingPositions[i] = null;
                                }
                                rankingPositions = null;
                            }
                            exitMode = 2;
                            game.inputMode = 0;
                            screen.switchTo(3);
                            break;
                        case 8:
                            casinoBackground = null;
                            arrow = null;
                            casinoAnim = 0.0F;
                            casinoScreen = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                case -6:
                    // Left soft key, mode 3 only: opens the shop, or leaves it, showing an ad at
                    // most once every 120 000 ms.
                    if (GameScreen.menuIndex == 3) {
                        if (casinoScreen == 0) {
                            if (casinoBackground == null) {
                                casinoBackground = GameScreen.loadImage("bg");
                            }
                            casinoAnim = 0.0F;
                            casinoScreen = 2;
                            break;
                        }
                        if (casinoScreen == 5) {
                            casinoBackground = null;
                            casinoAnim = 0.0F;
                            casinoScreen = 6;
                            long now = adjustedTime(game.canvas.elapsedTime());
                            if (now > lastAdTime + 120000L) {
                                lastAdTime = now;
                                screen.showAd();
                            }
                        }
                    }
                    break;
                case -5:
                    // Fire is ignored while a menu is shown.
                    if (!screen.hasMenu()) {
                        if (casinoScreen != 0) {
                            handleCasinoKey(key);
                            break;
                        }
                        handleGameKey(key);
                    }
                    break;
                case -4:
                case -3:
                case -2:
                case -1:
                case 35:
                case 42:
                case 55:
                case 57:
                    if (casinoScreen != 0) {
                        handleCasinoKey(key);
                        break;
                    }
                    handleGameKey(key);
                    break;
                default:
                    break;
            }
        }
    }

    // queues a state change; a request with lower priority than the queued one is ignored
    private void setState(int newState, int priority) {
        synchronized (stateLock) {
            // Requests with lower priority than the queued one are ignored. With game over queued
            // at 6, a landing shot's request at 1 does not replace it before update applies it.
            if (pendingPriority <= priority) {
                pendingState = newState;
                pendingPriority = priority;
            }
        }
    }

    private void onDialogCancel(int dialogId) {
        // Mode -1 marks a running handler; if it is still -1 at the end it is set back to 0, which
        // paint needs before calling update again.
        GameScreen.setMode(-1);
        switch (dialogId) {
            // A "no" to dialog 2 keeps the time limit and fires the current bubble through state
            // 9.
            case 2:
                setState(9, 2);
                break;
            case 4:
            // Declining to continue after game over (4 or 15) starts the clear-out with priority
            // 7.
            case 15:
                setState(7, 7);
                break;
            case 6:
                game.inputMode = 0;
                screen.switchTo(100);
                break;
            // Declining after the skull records a loss and starts the clear-out.
            case 16:
                result = 1;
                switch (GameScreen.menuIndex) {
                    case 1:
                    case 2:
                        if (!TaggedItem.hasKind(1, events)) {
                            events.addElement(new TaggedItem((byte) 1, null));
                        }
                        break;
                    default:
                        break;
                }
                setState(7, 6);
                break;
            // Dialog 53 returns to the pause menu; declining the ranking prompt (54) leaves the
            // game.
            case 53:
                GameScreen.pauseOptions[4] = GameScreen.settings.muted ? "Sound ON" : "Sound OFF";
                screen.setMenuAndShow("", GameScreen.pauseOptions, (byte) 51);
                break;
            case 54:
                exitMode = 2;
                game.inputMode = 0;
                screen.switchTo(3);
                break;
            default:
                break;
        }
        if (GameScreen.getMode() == -1) {
            GameScreen.setMode(0);
        }
    }

    // counts the connected bubbles having the shot's color
    private void countSame(int row, int col) {
        // Flood fill over the six neighbours. Every visited cell is marked, whatever its color, so
        // the walk stops at other colors and never counts a cell twice; the caller must clear the
        // marks first.
        while (row >= 0 && col >= 0 && row < 18 && col < ((row & 1) == 1 ? 7 : 8) && !marked[row][col]
                && exists[row][col]) {
            marked[row][col] = true;
            if (colors[row][col] != shotColor) {
                break;
            }
            sameCount++;
            countSame(row, col - 1);
            countSame(row, col + 1);
            countSame(row + 1, col);
            countSame(row - 1, col);
            if ((row & 1) == 1) {
                countSame(row + 1, col + 1);
                row--;
                col++;
                continue;
            }
            countSame(row + 1, col - 1);
            row--;
            col--;
        }
    }

    // marks every bubble connected to the given one
    private void markConnected(int row, int col) {
        // Marks the start cell and recurses into every existing neighbour. The lower-right
        // neighbour continues in the loop, so the deepest chain down the board costs no extra
        // stack.
        while (!marked[row][col]) {
            marked[row][col] = true;
            if ((row & 1) == 1) {
                // Odd rows have 7 cells, so the right neighbour needs col < 6; their upper and
                // lower neighbours are col and col + 1.
                if (col > 0 && exists[row][col - 1]) {
                    markConnected(row, col - 1);
                }
                if (col < 6 && exists[row][col + 1]) {
                    markConnected(row, col + 1);
                }
                if (row > 0) {
                    if (exists[row - 1][col]) {
                        markConnected(row - 1, col);
                    }
                    if (col < 7 && exists[row - 1][col + 1]) {
                        markConnected(row - 1, col + 1);
                    }
                }
                if (row < 17) {
                    if (exists[row + 1][col]) {
                        markConnected(row + 1, col);
                    }
                    if (col < 7 && exists[row + 1][col + 1]) {
                        row++;
                        col++;
                        continue;
                    }
                }
            } else {
                // Even rows reach col - 1 and col in the odd rows above and below.
                if (col > 0 && exists[row][col - 1]) {
                    markConnected(row, col - 1);
                }
                if (col < 7 && exists[row][col + 1]) {
                    markConnected(row, col + 1);
                }
                if (row > 0) {
                    if (col > 0 && exists[row - 1][col - 1]) {
                        markConnected(row - 1, col - 1);
                    }
                    if (col < 7 && exists[row - 1][col]) {
                        markConnected(row - 1, col);
                    }
                }
                if (row < 17) {
                    if (col > 0 && exists[row + 1][col - 1]) {
                        markConnected(row + 1, col - 1);
                    }
                    if (col < 7 && exists[row + 1][col]) {
                        row++;
                        continue;
                    }
                }
            }
            break;
        }
    }

    // checks whether the shot at the given board position sticks to the bubbles and handles the hit
    private boolean attach(int px, int py) {
        // Row under the point in board coordinates, where y 0 is row 0's top.
        int baseRow = py / 114;
        boolean attached = false;
        boolean atBottom = false;
        int row;
        int col;
        search: {
            // Anything within 66 px of the top attaches to row 0 at the nearest column; px 200
            // gives column 1, and its 68 px remainder moves it to 2. A taken cell with a free left
            // neighbour shifts left.
            if (py < 66) {
                attached = true;
                row = 0;
                col = px / 132;
                if (px - col * 132 > 66) {
                    col++;
                }
                if (!isFreeCell(0, col) && col > 0 && isFreeCell(0, col - 1)) {
                    col--;
                }
            } else {
                // Checks rows from two above to two below and three columns around, looking for a
                // bubble the shot touches.
                byte rowDelta = -2;
                col = 0;
                while (rowDelta < 3) {
                    if (baseRow + rowDelta >= 0 && baseRow + rowDelta < 18) {
                        int left;
                        int cols;
                        // Odd rows are shifted 66 px, so that amount is removed before dividing to
                        // get the column.
                        if ((baseRow + rowDelta & 1) == 1) {
                            left = px - 66;
                            if (left < 0) {
                                left = 0;
                            }
                            cols = 7;
                        } else {
                            cols = 8;
                            left = px;
                        }
                        int baseCol = left / 132;
                        byte colDelta = -1;
                        while (true) {
                            if (colDelta < 3) {
                                if (baseCol + colDelta < 0 || baseCol + colDelta >= cols
                                        || !exists[baseRow + rowDelta][baseCol + colDelta]) {
                                    colDelta++;
                                    continue;
                                }
                                float cellLeft = (baseCol + colDelta) * 132;
                                if ((baseRow + rowDelta & 1) == 1) {
                                    cellLeft += 66.0F;
                                }
                                float dx = px - cellLeft;
                                float dy = (float) py - (baseRow + rowDelta) * 114;
                                // A cheap box test before computing the distance.
                                if (!(Math.abs(dx) <= 132.0F) || !(Math.abs(dy) <= 132.0F)) {
                                    colDelta++;
                                    continue;
                                }
                                float dist2 = dx * dx + dy * dy;
                                // 17424 is 132², one diameter: anything farther is ignored.
                                // Between 110 px (12100 = 110²) and 132 px the bubble only
                                // receives a small push through bounce and the scan goes on.
                                if (!(dist2 < 17424.0F)) {
                                    colDelta++;
                                    continue;
                                }
                                if (!(dist2 < 12100.0F)) {
                                    bounce(baseRow + rowDelta, baseCol + colDelta, (int) (dx / dist2 * 24.0F),
                                            (int) (24.0F * (dy / dist2)), true);
                                    colDelta++;
                                    continue;
                                }
                                row = baseRow + rowDelta;
                                col = baseCol + colDelta;
                                float dist = (float) Math.sqrt(dist2);
                                // A contact direction with |y| under 0.5 is a side hit; the shot
                                // sticks only when closer than 66 px, otherwise the scan moves to
                                // the next row.
                                float dirY = dy / dist;
                                if (Math.abs(dirY) < 0.5F) {
                                    if (dist < 66.0F) {
                                        // Side hits take the free cell on the side the shot came
                                        // from, else the other side. If neither is free and the
                                        // next row would reach the line, atBottom marks the shot
                                        // as unable to fit.
                                        if (dx > 0.0F && isFreeCell(row, col + 1)) {
                                            col++;
                                        } else if (isFreeCell(row, col - 1)) {
                                            col--;
                                        } else if (scrollY + (rowCount + 1) * 114 >= 1443) {
                                            atBottom = true;
                                        }
                                        attached = true;
                                    } else {
                                        col = baseCol;
                                        row = baseRow;
                                    }
                                } else if (dirY > 0.0F) {
                                    if ((row & 1) == 1) {
                                        if (dx > 0.0F && isFreeCell(row + 1, col + 1)) {
                                            row++;
                                            col++;
                                        } else if (dx > 0.0F && isFreeCell(row + 1, col)) {
                                            row++;
                                        } else if (isFreeCell(row + 1, col)) {
                                            row++;
                                        } else if (isFreeCell(row + 1, col + 1)) {
                                            row++;
                                            col++;
                                        } else if (dx > 0.0F && isFreeCell(row, col + 1)) {
                                            col++;
                                        } else if (isFreeCell(row, col - 1)) {
                                            col--;
                                        } else if (scrollY + (rowCount + 1) * 114 >= 1443) {
                                            atBottom = true;
                                        }
                                    } else if (dx > 0.0F && isFreeCell(row + 1, col)) {
                                        row++;
                                    } else if (dx > 0.0F && isFreeCell(row + 1, col - 1)) {
                                        row++;
                                        col--;
                                    } else if (isFreeCell(row + 1, col - 1)) {
                                        row++;
                                        col--;
                                    } else if (isFreeCell(row + 1, col)) {
                                        row++;
                                    } else if (dx > 0.0F && isFreeCell(row, col + 1)) {
                                        col++;
                                    } else if (isFreeCell(row, col - 1)) {
                                        col--;
                                    } else if (scrollY + (rowCount + 1) * 114 >= 1443) {
                                        atBottom = true;
                                    }
                                    attached = true;
                                } else {
                                    if ((baseRow + rowDelta & 1) == 1) {
                                        if (dx > 0.0F && isFreeCell(row - 1, col + 1)) {
                                            row--;
                                            col++;
                                        } else if (dx > 0.0F && isFreeCell(row - 1, col)) {
                                            row--;
                                        } else if (isFreeCell(row - 1, col)) {
                                            row--;
                                        } else if (isFreeCell(row - 1, col + 1)) {
                                            row--;
                                            col++;
                                        } else if (dx > 0.0F && isFreeCell(row, col + 1)) {
                                            col++;
                                        } else if (isFreeCell(row, col - 1)) {
                                            col--;
                                        } else if (scrollY + (rowCount + 1) * 114 >= 1443) {
                                            atBottom = true;
                                        }
                                    } else if (dx > 0.0F && isFreeCell(row - 1, col)) {
                                        row--;
                                    } else if (dx > 0.0F && isFreeCell(row - 1, col - 1)) {
                                        row--;
                                        col--;
                                    } else if (isFreeCell(row - 1, col - 1)) {
                                        row--;
                                        col--;
                                    } else if (isFreeCell(row - 1, col)) {
                                        row--;
                                    } else if (dx > 0.0F && isFreeCell(row, col + 1)) {
                                        col++;
                                    } else if (isFreeCell(row, col - 1)) {
                                        col--;
                                    } else if (scrollY + (rowCount + 1) * 114 >= 1443) {
                                        atBottom = true;
                                    }
                                    attached = true;
                                }
                            } else {
                                col = baseCol;
                                row = baseRow;
                            }
                            if (!attached) {
                                break;
                            }
                            break search;
                        }
                    } else {
                        row = baseRow;
                    }
                    rowDelta++;
                    baseRow = row;
                }
                row = baseRow;
            }
        }
        if (attached) {
            // Moves the landing y up to the cell's top, so the fit test and the wobble offset
            // start from the cell.
            if (isFreeCell(row, col) && py > row * 114) {
                py = row * 114;
            }
            // The bubble is placed only if its bottom stays above the line (1443 - scrollY in
            // board coordinates).
            if (1443 - scrollY > py + 132) {
                byte color = shotColor;
                colors[row][col] = color;
                anim[row][col] = 2;
                exists[row][col] = true;
                animTime[row][col] = 0.0F;
                // The new bubble starts displaced by half the distance between the shot and its
                // cell, then wobbles into place.
                offsetX[row][col] = px - cellX(row, col) >> 1;
                offsetY[row][col] = py - row * 114 >> 1;
                // Neighbours are pushed away from the impact. The horizontal push of 24 applies
                // only on the side the shot was moving toward, and the vertical push is shotDir.y
                // × 24.
                if (shotDir.x < 0.0F) {
                    bounce(row, col - 1, -24, (int) (shotDir.y * 24.0F), true);
                }
                if (shotDir.x > 0.0F) {
                    bounce(row, col + 1, 24, (int) (shotDir.y * 24.0F), true);
                }
                if ((row & 1) == 1) {
                    if (shotDir.x < 0.0F) {
                        bounce(row + 1, col, -24, (int) (shotDir.y * 24.0F), true);
                    } else {
                        bounce(row + 1, col, 0, (int) (shotDir.y * 24.0F), true);
                    }
                    if (shotDir.x > 0.0F) {
                        bounce(row + 1, col + 1, 24, (int) (shotDir.y * 24.0F), true);
                    } else {
                        bounce(row + 1, col + 1, 0, (int) (shotDir.y * 24.0F), true);
                    }
                    if (shotDir.x < 0.0F) {
                        bounce(row - 1, col, -24, (int) (shotDir.y * 24.0F), true);
                    } else {
                        bounce(row - 1, col, 0, (int) (shotDir.y * 24.0F), true);
                    }
                    if (shotDir.x > 0.0F) {
                        bounce(row - 1, col + 1, 24, (int) (shotDir.y * 24.0F), true);
                    } else {
                        bounce(row - 1, col + 1, 0, (int) (shotDir.y * 24.0F), true);
                    }
                } else {
                    if (shotDir.x > 0.0F) {
                        bounce(row + 1, col, 24, (int) (shotDir.y * 24.0F), true);
                    } else {
                        bounce(row + 1, col, 0, (int) (shotDir.y * 24.0F), true);
                    }
                    if (shotDir.x < 0.0F) {
                        bounce(row + 1, col - 1, -24, (int) (shotDir.y * 24.0F), true);
                    } else {
                        bounce(row + 1, col - 1, 0, (int) (shotDir.y * 24.0F), true);
                    }
                    if (shotDir.x > 0.0F) {
                        bounce(row - 1, col, 24, (int) (shotDir.y * 24.0F), true);
                    } else {
                        bounce(row - 1, col, 0, (int) (shotDir.y * 24.0F), true);
                    }
                    if (shotDir.x < 0.0F) {
                        bounce(row - 1, col - 1, -24, (int) (shotDir.y * 24.0F), true);
                    } else {
                        bounce(row - 1, col - 1, 0, (int) (shotDir.y * 24.0F), true);
                    }
                }
                boardMoved = true;
                // The placed bubble is counted with its group, so a count of 3 or more pops it
                // through burst.
                sameCount = 0;
                clearMarks();
                countSame(row, col);
                if (sameCount > 2) {
                    if (sounds != null) {
                        sounds.play(0);
                    }
                    clearMarks();
                    burst(row, col, 0, 0, 0.0F);
                    checkLoose = true;
                } else if (sounds != null) {
                    sounds.play(4);
                }
                // The shot is gone; queuing state 1 with priority 1 lets a pending game over or
                // skull state win.
                shotColor = -1;
                setState(1, 1);
            } else {
                clearMarks();
                sameCount = 0;
                // When the shot cannot fit, the shot's color is counted in the groups connected to
                // the cells it touched. A count of 2 or more, which with the unplaced shot makes
                // three, pops them. Otherwise the game ends with the shot drawn where it stopped.
                if (atBottom) {
                    countSame(row, col);
                    countSame(row, col - 1);
                    countSame(row, col + 1);
                } else {
                    countSame(row, col - 1);
                    countSame(row, col + 1);
                    countSame(row - 1, col);
                    if ((row & 1) == 1) {
                        countSame(row - 1, col + 1);
                    } else {
                        countSame(row - 1, col - 1);
                    }
                }
                if (sameCount > 1) {
                    clearMarks();
                    burst(row, col - 1, 0, 0, 0.0F);
                    burst(row, col + 1, 0, 0, 0.0F);
                    burst(row - 1, col, 0, 0, 0.0F);
                    if ((row & 1) == 1) {
                        row--;
                        burst(row, col + 1, 0, 0, 0.0F);
                    } else {
                        row--;
                        burst(row, col - 1, 0, 0, 0.0F);
                    }
                    checkLoose = true;
                    setState(1, 1);
                    boardMoved = true;
                } else {
                    if (atBottom) {
                        shotY = scrollY + rowCount * 114;
                        shotX = px;
                    } else {
                        shotY = scrollY + row * 114;
                        shotX = cellX(row, col);
                    }
                    setState(3, 6);
                }
            }
        }
        return attached;
    }

    private void wobbleOffset(int row, int col) {
        // Wobble over 0.5 s, for an offset of 24: 6 px at 0.1 s, -4.2 px at 0.3 s and at 0.4 s,
        // settling to 0 at 0.5 s.
        if (animTime[row][col] >= 0.5F) {
            wobble[0] = 0.0F;
            wobble[1] = 0.0F;
        } else if (animTime[row][col] > 0.35F) {
            float factor = (animTime[row][col] - 0.35F) * 7.0F - 1.05F;
            wobble[0] = (offsetX[row][col] >> 2) * factor;
            wobble[1] = factor * (offsetY[row][col] >> 2);
        } else if (animTime[row][col] > 0.2F) {
            float factor = (animTime[row][col] - 0.2F) * 14.0F - 1.05F;
            wobble[0] = -factor * (offsetX[row][col] >> 1);
            wobble[1] = -factor * (offsetY[row][col] >> 1);
        } else {
            float factor = animTime[row][col] * 5.0F;
            wobble[0] = factor * factor * offsetX[row][col];
            wobble[1] = factor * factor * offsetY[row][col];
        }
    }

    private void updateAim() {
        // The clamp keeps the shot between about 19° and 160° from the right, so it never aims
        // sideways or down.
        if (aimAngle < 0.33F) {
            aimAngle = 0.33F;
        }
        if (aimAngle > 2.8F) {
            aimAngle = 2.8F;
        }
        // Rotates (1, 0) by -aimAngle, giving (cos a, -sin a); screen y grows downward, so angles
        // up to π point up.
        aimDir.set(1.0F, 0.0F);
        Position dir = aimDir;
        float angle = -aimAngle;
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        float oldX = dir.x;
        dir.x = dir.x * cos + dir.y * sin;
        dir.y = cos * dir.y + sin * oldX;
    }

    private void clearMarks() {
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 8; col++) {
                marked[row][col] = false;
            }
        }
    }

    private void updateRowCount() {
        // Scans from the bottom row; the first occupied row found sets the count.
        for (int row = 17; row >= 0; row--) {
            int cols = (row & 1) == 1 ? 7 : 8;
            for (int col = 0; col < cols; col++) {
                if (exists[row][col]) {
                    rowCount = row + 1;
                    return;
                }
            }
        }
        rowCount = 0;
    }

    // lets every bubble that is no longer connected to the top row fall down
    private void dropLoose() {
        // Every bubble reached from the top row through neighbours stays; anchored counts the
        // top-row bubbles used as starting points.
        clearMarks();
        int anchored = 0;
        for (int col = 0; col < 8; col++) {
            if (exists[0][col]) {
                markConnected(0, col);
                anchored++;
            }
        }
        int topRow = -1;
        int leftCol = -1;
        // Tracks the highest row holding a loose bubble so the stagger below starts there.
        for (int row = 1; row < 18; row++) {
            int cols = (row & 1) == 1 ? 7 : 8;
            for (int col = 0; col < cols; col++) {
                if (exists[row][col] && !marked[row][col]) {
                    if (leftCol == -1) {
                        topRow = row;
                        leftCol = col;
                    } else {
                        if (col < leftCol) {
                            leftCol = col;
                        }
                        if (row < topRow) {
                            topRow = row;
                        }
                    }
                }
            }
        }
        updateRowCount();
        if (leftCol >= 0) {
            for (int row = 1; row < 18; row++) {
                int cols = (row & 1) == 1 ? 7 : 8;
                for (int col = 0; col < cols; col++) {
                    // Loose bubbles fall from their on-screen position; each row below the top
                    // loose row starts 5 px lower, so lower rows pull ahead. Their side neighbours
                    // get a push toward them.
                    if (exists[row][col] && !marked[row][col]) {
                        anim[row][col] = 3;
                        exists[row][col] = false;
                        animTime[row][col] = 0.0F;
                        offsetX[row][col] = cellX(row, col);
                        offsetY[row][col] = scrollY + row * 114 + (row - topRow) * 5;
                        bounce(row, col - 1, 24, 0, true);
                        bounce(row, col + 1, -24, 0, true);
                    }
                }
            }
        }
        switch (GameScreen.menuIndex) {
            case 1:
                // In mode 1 an empty top row means the board is cleared, so the level is won with
                // priority 3.
                if (anchored == 0 && state != 7 && state != 8) {
                    shotColor = -1;
                    setState(8, 3);
                }
                break;
            default:
                break;
        }
    }

    private final void moveShot() {
        // Walks the whole pixels of movement one at a time, so contact is never skipped even at
        // 2700 px/s.
        int stepsX = (int) shotRemainX;
        int stepsY = (int) shotRemainY;
        int signX;
        if (stepsX < 0) {
            stepsX = -stepsX;
            signX = -1;
        } else {
            signX = 1;
        }
        int signY;
        if (stepsY < 0) {
            stepsY = -stepsY;
            signY = -1;
        } else {
            signY = 1;
        }
        if (stepsX != 0 || stepsY != 0) {
            // When x changes more, each step moves x by one pixel and y by the matching fraction;
            // otherwise y takes the single-pixel steps.
            if (stepsX > stepsY) {
                float slope = shotRemainY / Math.abs(shotRemainX);
                float stepX = signX;
                for (int step = 1; step <= stepsX; step++) {
                    shotX += (float) signX;
                    shotRemainX -= stepX;
                    shotY += slope;
                    shotRemainY -= slope;
                    // Walls at 0 and 926 reflect the shot; shotDir is flipped too, so the next
                    // frame's movement keeps the new direction.
                    if (shotX < 0.0F) {
                        shotX = 0.0F;
                        signX = -signX;
                        shotDir.x = -shotDir.x;
                    } else if (shotX > 926.0F) {
                        shotX = 926.0F;
                        signX = -signX;
                        shotDir.x = -shotDir.x;
                    }
                    // Stops at the first pixel where attach handles a contact; the unused
                    // remainder is left for later frames.
                    if (attach((int) shotX, (int) (shotY - scrollY))) {
                        return;
                    }
                }
                return;
            }
            float slope = shotRemainX / Math.abs(shotRemainY);
            float stepX = slope;
            for (int step = 1; step <= stepsY; step++) {
                shotX += stepX;
                shotRemainX -= slope;
                shotY += (float) signY;
                shotRemainY -= (float) signY;
                if (shotX < 0.0F) {
                    shotX = 0.0F;
                    stepX = -stepX;
                    shotDir.x = -shotDir.x;
                } else if (shotX > 926.0F) {
                    shotX = 926.0F;
                    stepX = -stepX;
                    shotDir.x = -shotDir.x;
                }
                if (attach((int) shotX, (int) (shotY - scrollY))) {
                    return;
                }
            }
        }
    }

    private void paintHud() {
        ImageBuffer bubbleSet;
        // While power 0 runs, the launcher bubbles use the glowing image too.
        if (powerTimers[0] > 0.0F) {
            bubbleSet = glowBubbles;
        } else {
            bubbleSet = bubbles;
        }
        if (casinoScreen == 0) {
            switch (state) {
                case 1:
                case 5:
                    graphics.drawRegion(bubbleSet, nextColor * 132, 0, 132, 132, 0, 361, 1619, 0);
                    graphics.drawRegion(bubbleSet, currentColor * 132, 0, 132, 132, 0, 497, 1561, 0);
                    graphics.drawImage(launcher, 514, 1655, 0);
                    paintAimDots();
                    break;
                case 2:
                    // Phase 0 keeps the previous next color and the launcher following the shot
                    // until it is 45 px away from the start; then the new colors appear.
                    switch (shotAnimPhase) {
                        case 0:
                            graphics.drawRegion(bubbleSet, (shownNextColor != -1 ? shownNextColor : nextColor) * 132, 0,
                                    132, 132, 0, 361, 1619, 0);
                            if (shotColor >= 0) {
                                graphics.translate(11, 0);
                                graphics.drawRegion(bubbleSet, shotColor * 132, 0, 132, 132, 0, (int) shotX, (int) shotY, 0);
                                graphics.translate(-11, 0);
                            }
                            if (Math.abs(shotX - 497.0F) < 45.0F && Math.abs(shotY - 1561.0F) < 45.0F) {
                                graphics.drawImage(launcher, (int) shotX + 17 + 11, (int) shotY + 94, 0);
                                break;
                            }
                            graphics.drawImage(launcher, 378, 1713, 0);
                            shownNextColor = -1;
                            shotAnimPhase = 1;
                            break;
                        case 1:
                            graphics.drawRegion(bubbleSet, nextColor * 132, 0, 132, 132, 0, 361, 1619, 0);
                            graphics.drawRegion(bubbleSet, currentColor * 132, 0, 132, 132, 0, 497, 1561, 0);
                            if (shotColor >= 0) {
                                graphics.translate(11, 0);
                                graphics.drawRegion(bubbleSet, shotColor * 132, 0, 132, 132, 0, (int) shotX, (int) shotY, 0);
                                graphics.translate(-11, 0);
                            }
                            graphics.drawImage(launcher, 514, 1655, 0);
                            break;
                        default:
                            break;
                    }
                    paintAimDots();
                    break;
                case 3:
                case 4:
                case 7:
                case 8:
                    graphics.drawRegion(bubbleSet, nextColor * 132, 0, 132, 132, 0, 361, 1619, 0);
                    graphics.drawRegion(bubbleSet, currentColor * 132, 0, 132, 132, 0, 497, 1561, 0);
                    graphics.drawImage(launcher, 514, 1655, 0);
                    if (shotColor >= 0) {
                        graphics.translate(11, 0);
                        graphics.drawRegion(bubbleSet, shotColor * 132, 0, 132, 132, 0, (int) shotX, (int) shotY, 0);
                        graphics.translate(-11, 0);
                    }
                    paintAimDots();
                    break;
                default:
                    break;
            }
        }
        int column = 0;
        switch (GameScreen.menuIndex) {
            case 1:
                graphics.drawImage(topBar, 0, 0, 0);
                // Mode 1 shows the clock of the best medal still reachable, with the icon of the
                // medal it leads to.
                if (platinumShots <= 0 && !(platinumTimeLeft > 0.0F)) {
                    if (goldShots <= 0 && !(goldTimeLeft > 0.0F)) {
                        if (silverShots <= 0 && !(silverTimeLeft > 0.0F)) {
                            break;
                        }
                        drawTimer(silverShots, (int) silverTimeLeft, bronzeMedal);
                        break;
                    }
                    drawTimer(goldShots, (int) goldTimeLeft, silverMedal);
                    break;
                }
                drawTimer(platinumShots, (int) platinumTimeLeft, goldMedal);
                break;
            case 2: {
                drawPowers(true, true);
                graphics.drawImage(topBar, 0, 0, 0);
                if (platinumShots <= 0 && !(platinumTimeLeft > 0.0F)) {
                    if (goldShots <= 0 && !(goldTimeLeft > 0.0F)) {
                        if (silverShots <= 0 && !(silverTimeLeft > 0.0F)) {
                            drawTimer(bronzeShots, (int) bronzeTimeLeft, clockIcon);
                        } else {
                            drawTimer(silverShots, (int) silverTimeLeft, bronzeMedal);
                        }
                    } else {
                        drawTimer(goldShots, (int) goldTimeLeft, silverMedal);
                    }
                } else {
                    drawTimer(platinumShots, (int) platinumTimeLeft, goldMedal);
                }
                int line = 0;
                int taskColumn = 0;
                // Visible tasks are laid out two per 165 px column; a reached or zero target shows
                // the done image instead of progress/target.
                for (int task = 0; task < 7; task++) {
                    if (taskTargets[task] != -1L) {
                        int iconHeight = smallBubbles.image.getHeight();
                        int left = taskColumn * 165;
                        int top = line * 61;
                        graphics.drawRegion(smallBubbles, task * 45, 0, 45, iconHeight, 0, left, top, 0);
                        if (taskTargets[task] != 0L && taskProgress[task] < taskTargets[task]) {
                            left += 45;
                            drawRatio(left, top, taskProgressTexts[task], taskTargetTexts[task], font);
                        } else {
                            graphics.drawImage(taskDone, left + 45, (45 - taskDone.image.getHeight() >> 1) + top, 0);
                        }
                        line++;
                        if (line >= 2) {
                            line = 0;
                            taskColumn++;
                        }
                    }
                }
                // Tutorial screen state 17 outlines the task area up to the last column used.
                if (GameScreen2.screenState == 17 && GameScreen2.blinkOn) {
                    graphics.setColor(16711680);
                    int boxWidth = (taskColumn + 1) * 165;
                    int barHeight = topBar.image.getHeight();
                    graphics.drawRect(0, 0, boxWidth, barHeight);
                    graphics.drawRect(1, 1, boxWidth - 2, barHeight - 2);
                }
                break;
            }
            case 3:
                switch (casinoScreen) {
                    case 5:
                    case 7:
                    case 8:
                        break;
                    default: {
                        drawPowers(true, true);
                        graphics.drawImage(topBar, 0, 0, 0);
                        int line = 0;
                        // Mode 3 lists the seven collected counts two per 270 px column, then the
                        // total beside icon 7.
                        for (int kind = 0; kind < 7; kind++) {
                            int iconHeight = smallBubbles.image.getHeight();
                            int left = column * 270;
                            int top = line * 61;
                            graphics.drawRegion(smallBubbles, kind * 45, 0, 45, iconHeight, 0, left, top, 0);
                            font.draw(graphics, collectedTexts[kind], left + 45, top, 0);
                            line++;
                            if (line >= 2) {
                                line = 0;
                                column++;
                            }
                        }
                        int iconHeight = smallBubbles.image.getHeight();
                        int left = column * 270;
                        int top = line * 61;
                        graphics.drawRegion(smallBubbles, 315, 0, 45, iconHeight, 0, left, top, 0);
                        font.draw(graphics, totalText, left + 45, top, 0);
                        if (GameScreen2.screenState == 18 && GameScreen2.blinkOn) {
                            graphics.setColor(16711680);
                            int barHeight = topBar.image.getHeight();
                            graphics.drawRect(0, 0, width, barHeight);
                            graphics.drawRect(1, 1, width - 2, barHeight - 2);
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }
        if (!GameScreen2.musicOn && casinoScreen == 0) {
            graphics.drawImage(timerBar, 454, 1757, 0);
            // The shot timer bar spans 161 px for 10 s, so 5 s left draws 80 px.
            int barWidth = (int) (161.0F * shotTimer / 10.0F);
            graphics.setColor(-1366272);
            graphics.fillRect(474, 1757, barWidth, 9);
        }
        int rightX = 1080 - softButton.image.getWidth();
        int buttonHeight = softButton.image.getHeight();
        int buttonY = 1776 - buttonHeight;
        // Mode 3 labels the left soft key Powers during play and Play inside the shop.
        if (GameScreen.menuIndex == 3) {
            switch (casinoScreen) {
                case 0:
                case 1:
                case 2:
                case 6:
                    graphics.drawImage(softButton, 0, buttonY, 0);
                    font.draw(graphics, "Powers", 175, (buttonHeight - font.lineHeight >> 1) + buttonY, 2);
                    if (GameScreen2.blinkOn && GameScreen2.screenState == 13) {
                        graphics.setColor(16711680);
                        int buttonWidth = softButton.image.getWidth();
                        graphics.drawRect(0, buttonY, buttonWidth, buttonHeight);
                        graphics.drawRect(1, buttonY + 1, buttonWidth - 2, buttonHeight - 2);
                    }
                    break;
                case 5:
                    graphics.drawImage(softButton, 0, buttonY, 0);
                    font.draw(graphics, "Play", 175, (buttonHeight - font.lineHeight >> 1) + buttonY, 2);
                    break;
                default:
                    break;
            }
        }
        // The right soft key reads Pause except on ranking screens; screens 4 and 5 draw none.
        switch (casinoScreen) {
            case 4:
            case 5:
                break;
            case 7:
                graphics.drawImage(softButton, rightX, buttonY, 0);
                font.draw(graphics, "Menu", rightX + 175, (buttonHeight - font.lineHeight >> 1) + buttonY, 2);
                break;
            case 8:
                graphics.drawImage(softButton, rightX, buttonY, 0);
                font.draw(graphics, "Play", rightX + 175, (buttonHeight - font.lineHeight >> 1) + buttonY, 2);
                break;
            default:
                graphics.drawImage(softButton, rightX, buttonY, 0);
                font.draw(graphics, "Pause", rightX + 175, (buttonHeight - font.lineHeight >> 1) + buttonY, 2);
                break;
        }
    }

    private void paintAimDots() {
        // Five dots 45 px apart along the aim from the launcher point (563, 1627), each drawn 12
        // px up and left of its point.
        for (int dot = 0; dot < 5; dot++) {
            int dotX = (int) (aimDir.x * (dot + 1) * 45.0F) + 563;
            int dotY = (int) (aimDir.y * (dot + 1) * 45.0F) + 1627;
            graphics.drawImage(aimDot, dotX - 12, dotY - 12, 0);
        }
    }

    private void shoot() {
        // Only an aiming board can fire; the shot timer restarts at 10 s and state 2 is queued
        // with the lowest priority.
        if (state == 1) {
            aimDirection = 0;
            if (sounds != null) {
                sounds.play(3);
            }
            shotTimer = 10.0F;
            setState(2, 1);
        }
    }

    private void initRows() {
        int power = 0;
        // The four new rows start above the screen (row 3's top is at -114) and scroll in.
        scrollY = -456;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                anim[row][col] = 1;
                exists[row][col] = true;
                animTime[row][col] = 0.0F;
                colors[row][col] = randomColor();
            }
        }
        // Modes 2 and 3 start each power with no charge or effect, and with the uses stored in
        // GameScreen2.powerFlags.
        for (; power < 4; power++) {
            powerCharge[power] = 0.0F;
            powerTimers[power] = 0.0F;
            powerCountTexts[power] = Integer.toString(powerCounts[power] = GameScreen2.powerFlags[power]);
        }
    }

    private void resetLevel() {
        aimDir.set(0.0F, -1.0F);
        aimAngle = 1.5649999F;
        aimDirection = 0;
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 8; col++) {
                colors[row][col] = 0;
                anim[row][col] = 0;
                exists[row][col] = false;
                animTime[row][col] = 0.0F;
                offsetX[row][col] = 0;
                offsetY[row][col] = 0;
            }
        }
        state = 1;
        shotTimer = 10.0F;
        GameScreen2.selectedPower = 0;
        for (int power = 0; power < 4; power++) {
            powerAnim[power] = 2.0F;
        }
        switch (GameScreen.menuIndex) {
            case 1: {
                for (int power = 0; power < 4; power++) {
                    GameScreen2.powerCounts[power] = 0;
                }
                // Mode 1 loads a fixed layout. Bubble powers are zeroed, and the view is moved up
                // in whole rows until the stack ends above the line.
                new ClassicLevel(this).load(level);
                System.gc();
                scrollY = 0;
                int filledRows = 0;
                int row = 0;
                rows: while (row < exists.length) {
                    for (int col = 0; col < exists[row].length; col++) {
                        if (exists[row][col]) {
                            filledRows++;
                            row++;
                            continue rows;
                        }
                    }
                    break;
                }
                // With 14 filled rows, overflow starts at 210, then 96, then -18, so scrollY ends
                // at -228 and the lowest row ends at y 1386.
                int overflow = filledRows * 114 - 1443 + 57;
                while (overflow >= 0) {
                    overflow -= 114;
                    scrollY -= 114;
                }
                break;
            }
            case 2:
                new LevelConfig();
                LevelConfig.configureLevel(level, this);
                System.gc();
                initRows();
                break;
            case 3:
                // Mode 3 starts with no upgrades or saved uses, and copies the shot time-limit
                // setting.
                for (int power = 0; power < 4; power++) {
                    GameScreen2.powerCounts[power] = 0;
                    GameScreen2.powerFlags[power] = 0;
                }
                GameScreen2.musicOn = GameScreen.settings.musicOn;
                initRows();
                break;
            default:
                break;
        }
    }

    public final int loadState(ByteArrayInputStream stream) {
        int status = 0;
        try {
            // Returns 3 when the first byte is not 1, 2 when the second byte is positive, and 1
            // when the grid size is not 18×8 or reading fails; 0 means every field was read.
            if (stream.read() != 1) {
                status = 3;
            } else if (stream.read() > 0) {
                status = 2;
            } else if (stream.read() == 18 && stream.read() == 8) {
                state = stream.read();
                exitMode = stream.read();
                int flags = stream.read();
                GameScreen2.musicOn = GameScreen.settings.musicOn;
                finished = (flags & 2) != 0;
                reverseActive = (flags & 4) != 0;
                int count = (int) GameScreen.readNumber(stream, 4);
                for (int i = 0; i < count; i++) {
                    // Event payloads by kind: 0 a boolean byte, 2 one byte, 3 and 4 a
                    // length-prefixed byte array; any other kind has no payload.
                    byte kind = (byte) stream.read();
                    Object value = null;
                    switch (kind) {
                        case 0:
                            value = new Boolean(stream.read() != 0);
                            break;
                        case 2:
                            value = new Byte((byte) stream.read());
                            break;
                        case 3:
                        case 4: {
                            int length = (int) GameScreen.readNumber(stream, 4);
                            // The length is checked against the bytes left before allocating, so
                            // corrupt data cannot request a huge array.
                            if (length < 0 || length > stream.available()) {
                                throw new IOException();
                            }
                            byte[] data = new byte[length];
                            value = data;
                            for (int j = 0; j < length; j++) {
                                data[j] = (byte) stream.read();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    events.addElement(new TaggedItem(kind, value));
                }
                shotCount = (int) GameScreen.readNumber(stream, 4);
                // Cells are stored row by row, each with color, animation, exists flag, time and
                // the two offsets.
                for (int row = 0; row < 18; row++) {
                    for (int col = 0; col < 8; col++) {
                        colors[row][col] = (byte) stream.read();
                        anim[row][col] = (byte) stream.read();
                        exists[row][col] = stream.read() != 0;
                        animTime[row][col] = GameScreen.readFloat(stream);
                        offsetX[row][col] = (int) GameScreen.readNumber(stream, 4);
                        offsetY[row][col] = (int) GameScreen.readNumber(stream, 4);
                    }
                }
                speed = GameScreen.readFloat(stream);
                minSpeed = GameScreen.readFloat(stream);
                slowDistance = (int) GameScreen.readNumber(stream, 4);
                scrollAccumulator = GameScreen.readFloat(stream);
                scrollY = (int) GameScreen.readNumber(stream, 4);
                shotColor = (byte) stream.read();
                currentColor = (byte) stream.read();
                nextColor = (byte) stream.read();
                shotRemainX = GameScreen.readFloat(stream);
                shotRemainY = GameScreen.readFloat(stream);
                shotX = GameScreen.readFloat(stream);
                shotY = GameScreen.readFloat(stream);
                shotDir.x = GameScreen.readFloat(stream);
                shotDir.y = GameScreen.readFloat(stream);
                aimDir.x = GameScreen.readFloat(stream);
                aimDir.y = GameScreen.readFloat(stream);
                aimAngle = GameScreen.readFloat(stream);
                bottomTime = GameScreen.readFloat(stream);
                rowCount = (int) GameScreen.readNumber(stream, 4);
                points = GameScreen.readNumber(stream, 8);
                totalText = Long.toString(totalPoints = GameScreen.readNumber(stream, 8));
                for (int i = 0; i < 7; i++) {
                    collected[i] = GameScreen.readNumber(stream, 8);
                    taskProgress[i] = GameScreen.readNumber(stream, 8);
                    taskProgressTexts[i] = Long.toString(taskProgress[i]);
                    taskTargetTexts[i] = Long.toString(taskTargets[i] = GameScreen.readNumber(stream, 8));
                }
                savedCounter = (int) GameScreen.readNumber(stream, 4);
                shotTimer = GameScreen.readFloat(stream);
                bronzeTimeLeft = GameScreen.readFloat(stream);
                bronzeShots = (int) GameScreen.readNumber(stream, 4);
                silverTimeLeft = GameScreen.readFloat(stream);
                silverShots = (int) GameScreen.readNumber(stream, 4);
                goldTimeLeft = GameScreen.readFloat(stream);
                goldShots = (int) GameScreen.readNumber(stream, 4);
                platinumTimeLeft = GameScreen.readFloat(stream);
                platinumShots = (int) GameScreen.readNumber(stream, 4);
                level = (int) GameScreen.readNumber(stream, 4);
                bestMedal = (byte) stream.read();
                theme = (int) GameScreen.readNumber(stream, 4);
                levelExtra = (int) GameScreen.readNumber(stream, 4);
                skullCountdown = (int) GameScreen.readNumber(stream, 4);
                skullInterval = (int) GameScreen.readNumber(stream, 4);
                result = (int) GameScreen.readNumber(stream, 4);
                for (int i = 0; i < 7; i++) {
                    earnedBubbles[i] = (int) GameScreen.readNumber(stream, 4);
                }
                for (int power = 0; power < 4; power++) {
                    powerCharge[power] = GameScreen.readFloat(stream);
                    powerTimers[power] = GameScreen.readFloat(stream);
                    powerAnim[power] = GameScreen.readFloat(stream);
                    int count1 = stream.read();
                    // Use counts exist only in modes 2 and 3, but the byte is always read to keep
                    // the stream aligned.
                    if (powerCounts != null) {
                        powerCountTexts[power] = Integer.toString(powerCounts[power] = (byte) count1);
                    }
                    GameScreen2.powerCounts[power] = (byte) stream.read();
                    GameScreen2.powerFlags[power] = (byte) stream.read();
                }
                // start uses loaded to skip resetLevel, and clears it afterwards.
                loaded = true;
            } else {
                status = 1;
            }
        } catch (Exception e) {
            status = 1;
        }
        return status;
    }

    /**
     * Handles confirmed dialogs by id; declined ones go to onDialogCancel. The mode is reset the
     * same way as there, even if a handler throws.
     */
    @Override
    public final void onFocusChanged(int dialogId, boolean confirmed) {
        GameScreen.setMode(-1);
        try {
            if (confirmed) {
                switch (dialogId) {
                    case 2:
                        // Confirming dialog 2 turns off the shot time limit by setting musicOn,
                        // saves it, and gives the current shot a fresh 10 s.
                        GameScreen.settings.musicOn = true;
                        screen.saveGame(0, 0);
                        GameScreen2.musicOn = true;
                        screen.saveGame(3, GameScreen.menuIndex);
                        shotTimer = 10.0F;
                        break;
                    case 4:
                        // Accepting the gold-medal offer removes the loss event, records result 6,
                        // scales the earned bubbles and leaves the game.
                        for (int i = 0; i < events.size(); i++) {
                            if (((TaggedItem) events.elementAt(i)).type == 1) {
                                events.removeElementAt(i);
                                break;
                            }
                        }
                        result = 6;
                        GameScreen2.scaleScores(6, collected, earnedBubbles);
                        if (!TaggedItem.hasKind(2, events)) {
                            events.addElement(new TaggedItem((byte) 2, new Byte((byte) 6)));
                        }
                        screen.saveGame(3, GameScreen.menuIndex);
                        game.inputMode = 0;
                        screen.switchTo(100);
                        break;
                    case 6:
                        GameScreen2.scaleScores(result, collected, earnedBubbles);
                        screen.saveGame(3, GameScreen.menuIndex);
                        game.inputMode = 0;
                        screen.switchTo(100);
                        break;
                    case 7:
                        // Buying more uses: each of dialogs 7 to 10 adds three uses to its power
                        // and stores 3 as its flag.
                        GameScreen2.powerFlags[0] = 3;
                        powerCountTexts[0] = Integer.toString(powerCounts[0] += 3);
                        break;
                    case 8:
                        GameScreen2.powerFlags[1] = 3;
                        powerCountTexts[1] = Integer.toString(powerCounts[1] += 3);
                        break;
                    case 9:
                        GameScreen2.powerFlags[2] = 3;
                        powerCountTexts[2] = Integer.toString(powerCounts[2] += 3);
                        break;
                    case 10:
                        GameScreen2.powerFlags[3] = 3;
                        powerCountTexts[3] = Integer.toString(powerCounts[3] += 3);
                        break;
                    case 11:
                        // Confirming an upgrade raises the level, grants at least one use with a
                        // full charge, recomputes the next cost and saves; during play it then
                        // uses the power at once.
                        GameScreen2.powerCounts[upgradePower]++;
                        if (powerCounts[upgradePower] <= 0) {
                            powerCounts[upgradePower] = 1;
                            powerCountTexts[upgradePower] = "1";
                        }
                        powerCharge[upgradePower] = 1.0F;
                        GameScreen2.powerCosts[upgradePower] = getLevelThresholds(upgradePower,
                                GameScreen2.powerCounts[upgradePower], GameScreen.menuIndex);
                        screen.saveGame(3, GameScreen.menuIndex);
                        GameScreen2.checkPowerWins(collected, null);
                        if (casinoScreen == 0) {
                            usePower(upgradePower);
                        }
                        break;
                    case 15:
                        // Continuing after game over starts the retreat (state 5): the board
                        // scrolls up until the lowest row is above y 132. Events and result are
                        // cleared.
                        state = 5;
                        result = 0;
                        if (events != null) {
                            for (int i = 0; i < events.size(); i++) {
                                ((TaggedItem) events.elementAt(i)).data = null;
                            }
                            events.removeAllElements();
                        }
                        screen.saveGame(3, GameScreen.menuIndex);
                        break;
                    case 16:
                        // Priority 10 beats any queued request, so the game resumes even with the
                        // skull's state still pending.
                        setState(1, 10);
                        break;
                    case 53:
                        // Dialog 53 records unlock state 9, saves, and starts game mode 3.
                        GameScreen.settings.unlockState = 9;
                        screen.saveGame(0, 0);
                        screen.gameMode = 3;
                        game.inputMode = 0;
                        screen.switchTo(102);
                        break;
                    default:
                        break;
                }
            } else {
                onDialogCancel(dialogId);
            }
        } finally {
            if (GameScreen.getMode() == -1) {
                GameScreen.setMode(0);
            }
        }
    }

    @Override
    public final void onEvent(Event event) {
        // The OK command submits the typed nick; any other command leaves the game.
        if (event.equals(game.okCommand)) {
            String nick = game.textBox.text.trim();
            char[] allowed = {'.', ',', '_'};
            boolean valid;
            if (nick.length() == 0) {
                valid = false;
            } else {
                valid = true;
                // Valid nicks are non-empty and contain only letters, digits and the characters
                // '.', ',' and '_'.
                for (int i = 0; i < nick.length(); i++) {
                    char c = nick.charAt(i);
                    if (!Character.isLowerCase(c) && !Character.isUpperCase(c) && !Character.isDigit(c)) {
                        int k = 0;
                        while (true) {
                            if (k >= 3) {
                                valid = false;
                                break;
                            }
                            if (c == allowed[k]) {
                                valid = true;
                                break;
                            }
                            k++;
                        }
                        if (!valid) {
                            break;
                        }
                    }
                }
            }
            GameContext owner = game;
            owner.display.setCurrent(owner);
            owner.textEntryActive = false;
            owner.drawEnabled = true;
            synchronized (owner) {
                owner.notifyAll();
            }
            owner.activate(owner.screenIndex);
            owner.activate(owner.screenIndex);
            if (valid) {
                // The request holds an empty header, the bytes 0 and 18, the nick and the 8-byte
                // score; rankingMode 7 makes onBytes open the post-game ranking screen.
                ByteArrayOutputStream stream = GameCanvas.newPacketStream();
                GameScreen.writeEmptyHeader(stream);
                stream.write(0);
                stream.write(18);
                GameScreen.writeString(stream, nick);
                GameScreen.writeUnsigned(stream, points, 8);
                rankingMode = 7;
                screen.request("Checking the Ranking List...", GameScreen.getServerUrl() + "BubbleTop20.ashx",
                        GameCanvas.packPacket(stream), "Connection error. Do you want to try again?");
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            } else {
                // Dialog 56 reopens the nick input when dismissed.
                screen.setMenuAndShow("The nick contains incorrect characters. You can only use letters, numbers and _ , .",
                        GameScreen.defaultLabels, (byte) 56);
            }
        } else {
            exitMode = 1;
            game.inputMode = 0;
            screen.switchTo(3);
        }
    }

    @Override
    public final void onData(Object data) {
        if (screen.hasMenu()) {
            int dialogId = GameScreen.getMode();
            GameScreen.setMode(-1);
            try {
                // The chosen index and the option array identify the action; arrays are compared
                // by identity, so each shared option array marks one kind of dialog.
                int choice = screen.menu.getSelected();
                String[] options = screen.menuItems;
                screen.clearMenu();
                switch (choice) {
                    case 0:
                        // The close button after game over starts the clear-out; after a medal it
                        // leaves for screen 100.
                        if (options == GameScreen.closeOptions) {
                            switch (state) {
                                case 3:
                                    setState(7, 7);
                                    break;
                                case 4:
                                    game.inputMode = 0;
                                    screen.switchTo(100);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (options == GameScreen.yesNoOptions) {
                            // These yes answers go to screen.showErrorCode with the dialog id;
                            // onFocusChanged holds the confirmed handling for the same ids.
                            switch (dialogId) {
                                case 2:
                                case 4:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 15:
                                case 16:
                                case 53:
                                    screen.showErrorCode(dialogId);
                                    break;
                                case 17:
                                    // Confirms a purchase: the cost per color is subtracted from
                                    // the collected counts, the total and texts are rebuilt, the
                                    // level rises and the next cost is computed.
                                    totalPoints = 0L;
                                    for (int i = 0; i < 7; i++) {
                                        collectedTexts[i] = formatScore(collected[i] -= (long) GameScreen2.powerCost[i]);
                                        totalPoints += collected[i];
                                    }
                                    totalText = Long.toString(totalPoints);
                                    GameScreen2.powerCost = null;
                                    GameScreen2.powerCounts[GameScreen2.selectedPower]++;
                                    GameScreen2.powerCosts[GameScreen2.selectedPower] = getLevelThresholds(
                                            GameScreen2.selectedPower, GameScreen2.powerCounts[GameScreen2.selectedPower],
                                            GameScreen.menuIndex);
                                    GameScreen2.checkPowerWins(collected, null);
                                    break;
                                // Agreeing to enter the ranking asks for a nick; dialog 55 then
                                // opens the input.
                                case 54:
                                    screen.setMenuAndShow("Press OK and enter your nick", GameScreen.defaultLabels, (byte) 55);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (options == GameScreen.defaultLabels) {
                            switch (dialogId) {
                                case 55:
                                case 56:
                                    screen.openInput(1000);
                                    break;
                                // After a ranking error (57), the pause path returns to the pause
                                // menu and the post-game path leaves the game.
                                case 57:
                                    switch (rankingMode) {
                                        case 8:
                                            casinoScreen = 3;
                                            break;
                                        default:
                                            exitMode = 1;
                                            game.inputMode = 0;
                                            screen.switchTo(3);
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // The first game type starts mode 2.
                        if (options == GameScreen.gameTypeOptions) {
                            screen.setDifficulty((byte) 2, true);
                            screen.gameMode = 2;
                            game.inputMode = 0;
                            screen.switchTo(102);
                            break;
                        }
                        if (options == GameScreen.startOptions) {
                            screen.setMenuAndShow("Choose the game type", GameScreen.gameTypeOptions, (byte) 50);
                            break;
                        }
                        // The first pause item resumes by sliding back to play.
                        switch (dialogId) {
                            case 51:
                            case 52:
                                casinoAnim = 0.0F;
                                casinoScreen = 6;
                                break;
                            case 62:
                                GameScreen.pauseOptions[4] = GameScreen.settings.muted ? "Sound ON" : "Sound OFF";
                                screen.setMenuAndShow("", GameScreen.pauseOptions, (byte) 51);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if (options == GameScreen.yesNoOptions) {
                            onDialogCancel(dialogId);
                            break;
                        }
                        // The second game type starts mode 3 unless screen.checkUnlock returns
                        // true.
                        if (options == GameScreen.gameTypeOptions) {
                            if (!screen.checkUnlock()) {
                                screen.setDifficulty((byte) 3, true);
                                screen.gameMode = 3;
                                game.inputMode = 0;
                                screen.switchTo(102);
                            }
                            break;
                        }
                        switch (dialogId) {
                            case 51:
                                screen.setMenuAndShow("Choose the game type", GameScreen.gameTypeOptions, (byte) 50);
                                break;
                            // From the mode-3 pause menu, the second item requests the ranking
                            // lists without a score.
                            case 52: {
                                rankingMode = 8;
                                ByteArrayOutputStream stream = GameCanvas.newPacketStream();
                                GameScreen.writeEmptyHeader(stream);
                                stream.write(0);
                                stream.write(0);
                                screen.request("Checking the Ranking List...", GameScreen.getServerUrl() + "BubbleTop20.ashx",
                                        GameCanvas.packPacket(stream), "Connection error. Do you want to try again?");
                                try {
                                    stream.close();
                                } catch (Exception ignored) {
                                }
                                break;
                            }
                            // The reset dialog's options are No and Yes, so index 1 confirms: all
                            // three saves for this mode are erased.
                            case 62:
                                finished = true;
                                screen.eraseGame(3, GameScreen.menuIndex);
                                screen.eraseGame(2, GameScreen.menuIndex);
                                screen.eraseGame(1, GameScreen.menuIndex);
                                screen.setDifficulty((byte) 0, true);
                                game.inputMode = 0;
                                screen.switchTo(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (options == GameScreen.gameTypeOptions) {
                            screen.setDifficulty((byte) 1, true);
                            screen.gameMode = 1;
                            game.inputMode = 0;
                            screen.switchTo(102);
                            break;
                        }
                        switch (dialogId) {
                            // The third pause item asks for confirmation before resetting the
                            // game's data.
                            case 51:
                                screen.setMenuAndShow("Are you sure you want to reset the game? All the data for this game mode will be lost.",
                                        new String[]{"No", "Yes"}, (byte) 62);
                                break;
                            case 52:
                                screen.setMenuAndShow("Choose the game type", GameScreen.gameTypeOptions, (byte) 50);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // The fourth pause item leaves for screen 3.
                        switch (dialogId) {
                            case 51:
                            case 52:
                                game.inputMode = 0;
                                screen.switchTo(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // The fifth item toggles sound, recreating or shutting down the manager.
                        // It relabels the item, reopens the same menu and saves the setting.
                        switch (dialogId) {
                            case 51:
                            case 52:
                                if (GameScreen.settings.muted) {
                                    GameScreen.settings.muted = false;
                                    sounds = new SoundManager(new String[]{"sb", "ss", "sp", "st", "sh"});
                                    (dialogId == 52 ? GameScreen.casinoPauseOptions : GameScreen.pauseOptions)[4] = "Sound OFF";
                                    screen.setMenuAndShow("", dialogId == 52 ? GameScreen.casinoPauseOptions : GameScreen.pauseOptions, (byte) dialogId);
                                } else {
                                    GameScreen.settings.muted = true;
                                    if (sounds != null) {
                                        sounds.shutdown();
                                        sounds = null;
                                    }
                                    (dialogId == 52 ? GameScreen.casinoPauseOptions : GameScreen.pauseOptions)[4] = "Sound ON";
                                    screen.setMenuAndShow("", dialogId == 52 ? GameScreen.casinoPauseOptions : GameScreen.pauseOptions, (byte) dialogId);
                                }
                                screen.saveGame(0, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } finally {
                if (GameScreen.getMode() == -1) {
                    GameScreen.setMode(0);
                }
            }
        }
    }

    @Override
    public final void onActivate(boolean confirmed) {
        // Routes activation to the dialog handler using the current mode as the dialog id.
        onFocusChanged(GameScreen.getMode(), confirmed);
    }

    @Override
    public final void onBytes(byte[] data) {
        boolean listLoaded = false;
        long[][] scores = new long[3][];
        String[][] names = new String[3][];
        int[] positions = new int[3];
        ByteArrayInputStream stream = null;
        try {
            stream = GameCanvas.unpackPacket(data);
            // A leading 0 marks success. Each of the three tabs then holds a count followed by
            // name and 8-byte score pairs.
            if (stream != GameCanvas.emptyStream && stream.read() == 0) {
                for (int tab = 0; tab < 3; tab++) {
                    positions[tab] = -1;
                    int count = (int) GameScreen.readNumber(stream, 4);
                    // The count is compared with the bytes left before allocating, so a corrupt
                    // count cannot request a huge array.
                    if (count < 0 || count > stream.available()) {
                        throw new IOException();
                    }
                    scores[tab] = new long[count];
                    names[tab] = new String[count];
                    for (int i = 0; i < count; i++) {
                        names[tab][i] = GameScreen.readString(stream);
                        scores[tab][i] = GameScreen.readNumber(stream, 8);
                    }
                }
                // An optional marker 3 is followed by the player's position for each tab; values
                // of 0 or less mean not ranked and become -1.
                int marker = stream.read();
                if (marker == 3) {
                    for (int tab = 0; tab < 3; tab++) {
                        try {
                            positions[tab] = (int) GameScreen.readNumber(stream, 4);
                            if (positions[tab] <= 0) {
                                positions[tab] = -1;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                listLoaded = true;
            }
        } catch (Exception e) {
            listLoaded = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (listLoaded) {
            rankingTitleFont = largeFont;
            rankingFont = game.canvas.dialogFont;
            rankingTabCount = 3;
            rankingLines = new String[6][];
            for (int tab = 0; tab < rankingTabCount; tab++) {
                rankingLines[tab] = new String[scores[tab].length];
                rankingLines[rankingTabCount + tab] = new String[scores[tab].length];
                // nameWidth ends as the narrowest room left after any "n. " prefix (the canvas
                // minus 48 px margins each side), and scoreWidth as the widest score.
                int scoreWidth = 0;
                int nameWidth = Integer.MAX_VALUE;
                int i = 0;
                while (i < scores[tab].length) {
                    rankingLines[tab][i] = new StringBuffer().append(i + 1).append(". ").toString();
                    int available = width - 48 - 48 - rankingFont.stringWidth(rankingLines[tab][i]);
                    if (available >= nameWidth) {
                        available = nameWidth;
                    }
                    rankingLines[rankingTabCount + tab][i] = Long.toString(scores[tab][i]);
                    int lineWidth = rankingFont.stringWidth(rankingLines[rankingTabCount + tab][i]);
                    if (lineWidth <= scoreWidth) {
                        lineWidth = scoreWidth;
                    }
                    i++;
                    scoreWidth = lineWidth;
                    nameWidth = available;
                }
                boolean cutScores = false;
                // Scores may take at most half the name room and are cut to fit; names get what
                // remains.
                if (scoreWidth > nameWidth >> 1) {
                    scoreWidth = nameWidth >> 1;
                    cutScores = true;
                }
                int nameSpace = nameWidth - scoreWidth;
                for (int line = 0; line < scores[tab].length; line++) {
                    if (tab < 3 && names[tab] != null && line < names[tab].length && names[tab][line] != null) {
                        rankingLines[tab][line] = new StringBuffer(rankingLines[tab][line])
                                .append(GameScreen.cutString(names[tab][line], nameSpace, rankingFont)).toString();
                    }
                    if (cutScores) {
                        rankingLines[rankingTabCount + tab][line] = GameScreen.cutString(
                                rankingLines[rankingTabCount + tab][line], scoreWidth, rankingFont);
                    }
                }
            }
            if (casinoBackground == null) {
                casinoBackground = GameScreen.loadImage("bg");
            }
            if (arrow == null) {
                arrow = GameScreen.loadImage("tar");
            }
            blink = false;
            blinkTime = 0L;
            // rankingMode picks the screen. After a game (7) it queues state 10 and builds the
            // position lines; from pause (8) positions are not shown.
            switch (casinoScreen = rankingMode) {
                case 7:
                    setState(10, 0);
                    rankingPositions = new String[3];
                    for (int tab = 0; tab < 3; tab++) {
                        if (positions[tab] == -1) {
                            rankingPositions[tab] = "";
                        } else {
                            rankingPositions[tab] = "Your position in the Ranking List: " + positions[tab];
                        }
                    }
                    exitMode = 0;
                    break;
                case 8:
                    rankingPositions = null;
                    break;
                default:
                    break;
            }
        } else {
            // Dialog 57's handler in onData decides where the player goes next.
            screen.setMenuAndShow("Connection error. Cannot load the Ranking List.", GameScreen.defaultLabels, (byte) 57);
        }
    }

    @Override
    public final boolean onPointerPressed(int type, int key) {
        // An open tutorial takes all key input. Otherwise type 0 is a press and type 1 releases
        // the aim keys; exceptions are swallowed so input cannot stop the screen.
        if (game.isReady()) {
            if (tutorial != null) {
                tutorial.onPointerPressed(type, key);
            } else {
                switch (type) {
                    case 0:
                        try {
                            handleKey(key);
                        } catch (Exception ignored) {
                        }
                        break;
                    case 1:
                        try {
                            if (casinoScreen == 0) {
                                switch (key) {
                                    case -4:
                                    case -3:
                                        aimDirection = 0;
                                        break;
                                    default:
                                        break;
                                }
                                updateAim();
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean onPointerAction(int type, int px, int py) {
        // The tutorial receives coordinates relative to its own position.
        if (tutorial != null) {
            tutorial.onPointerAction(type, px - tutorial.x, py - tutorial.y);
        } else {
            try {
                // Above y 1443 touches aim or scroll; below it they hit power icons and soft
                // buttons.
                if (py < 1443) {
                    switch (casinoScreen) {
                        case 0: {
                            aimDirection = 0;
                            // Aims from the launcher point (563, 1627), the same point the aim
                            // dots start from.
                            pointerDir.x = px - 563;
                            pointerDir.y = py - 1627;
                            Position dir = pointerDir;
                            float length = (float) Math.sqrt(dir.x * dir.x + dir.y * dir.y);
                            if (length != 0.0F) {
                                dir.x /= length;
                                dir.y /= length;
                            }
                            float sinValue;
                            float cosValue;
                            // A pointer above the launcher is turned into the opposite vector so
                            // that its y is non-negative. The angle is then found with arctan,
                            // using the form with the smaller divisor to stay accurate near 0 and
                            // 90 degrees.
                            if (dir.y < 0.0F) {
                                cosValue = -dir.x;
                                sinValue = -dir.y;
                            } else {
                                cosValue = dir.x;
                                sinValue = dir.y;
                            }
                            float angle;
                            if (Math.abs(cosValue) > Math.abs(sinValue)) {
                                angle = MathUtil.arctan(sinValue / Math.sqrt(1.0F - sinValue * sinValue));
                                if (cosValue < 0.0F) {
                                    angle = (float) (3.141592653589793 - angle);
                                }
                            } else {
                                angle = MathUtil.arctan(-cosValue / Math.sqrt(1.0F - cosValue * cosValue)) + 1.5707964F;
                            }
                            // For a pointer above the launcher this gives the angle whose (cos a,
                            // -sin a) points at it; other angles are clamped by updateAim.
                            aimAngle = 6.2831855F - (dir.y < 0.0F ? (float) (angle + 3.141592653589793) : angle);
                            updateAim();
                            // Type 2 fires after aiming at the lift point.
                            if (type == 2) {
                                handleGameKey(-5);
                            }
                            break;
                        }
                        case 7:
                        case 8:
                            // Taps above the list switch tab, left half to the previous tab and
                            // right half to the next.
                            if (py <= rankingTop) {
                                if (type == 0) {
                                    handleKey(px < width >> 1 ? -3 : -4);
                                }
                                break;
                            }
                            if (rankingContentHeight > rankingViewHeight) {
                                switch (type) {
                                    case 0:
                                        dragY = py;
                                        break;
                                    case 1:
                                        // Dragging scrolls by the finger's movement since the last
                                        // event, clamped to the list.
                                        if ((rankingScroll += dragY - py) < 0) {
                                            rankingScroll = 0;
                                        } else if (rankingScroll > rankingContentHeight - rankingViewHeight) {
                                            rankingScroll = rankingContentHeight - rankingViewHeight;
                                        }
                                        dragY = py;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (type) {
                        case 0:
                            // Power rectangles map to the same digit keys used by handleGameKey,
                            // and the soft rectangles to keys -6 and -7.
                            if (GameScreen.isInRect(power0Rect, false, px, py)) {
                                handleKey(55);
                                break;
                            }
                            if (GameScreen.isInRect(power1Rect, false, px, py)) {
                                handleKey(42);
                                break;
                            }
                            if (GameScreen.isInRect(power2Rect, false, px, py)) {
                                handleKey(35);
                                break;
                            }
                            if (GameScreen.isInRect(power3Rect, false, px, py)) {
                                handleKey(57);
                                break;
                            }
                            if (GameScreen.isInRect(leftSoftRect, false, px, py)) {
                                handleKey(-6);
                                break;
                            }
                            if (GameScreen.isInRect(rightSoftRect, false, px, py)) {
                                handleKey(-7);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Draws one frame and, while play runs, advances it. Returns false only while exitMode is 1.
     */
    @Override
    public final boolean paint() {
        if (usesState) {
            // Frame time in seconds: elapsed 1016 after 1000 gives 0.016. Anything shorter than
            // 0.01 becomes 0.01, or 0 when paused.
            delta = (elapsed - lastTime) / 1000.0F;
            if (delta < 0.01F) {
                if (isPaused()) {
                    delta = 0.0F;
                } else {
                    delta = 0.01F;
                }
            }
            lastTime = elapsed;
        }
        boolean painted;
        if (stopped) {
            painted = true;
        } else {
            painting = true;
            if (exitMode == 1) {
                painted = false;
            } else {
                saveState();
                try {
                    graphics.drawImage(background, 0, 0, 20);
                    if (exitMode != 2) {
                        if (casinoScreen == 0) {
                            // Game logic runs only with mode 0, state use enabled and no blocking
                            // tutorial; drawing continues either way.
                            boolean running = GameScreen.getMode() == 0 && usesState && !tutorialBlocking;
                            if (running) {
                                update(delta);
                                pulsePhase += delta;
                                pulsePhase -= (float) (int) pulsePhase;
                            }
                            fallStep = 0;
                            animating = false;
                            if (running) {
                                // Falling moves in whole pixels at 200 px/s. At 16 ms, 1.6 units
                                // give 1 step and keep 0.6, so fallStep is 2.
                                fallAccumulator += delta * 100.0F;
                                int steps = (int) fallAccumulator;
                                fallAccumulator -= (float) steps;
                                fallStep = steps << 1;
                            }
                            if (GameScreen.menuIndex == 1) {
                                graphics.translate(11, scrollY);
                                graphics.drawImage(levelBackdrop, 0, -82, 0);
                                graphics.translate(-11, -scrollY);
                            }
                            long previousTotal = totalPoints;
                            graphics.translate(11, scrollY);
                            // Power 0's glow spreads up from the bottom during the first 0.5 s
                            // (row 9 onward at 0.25 s) and shrinks from the top during its last
                            // 0.5 s.
                            if (powerTimers[0] > 0.0F) {
                                if (powerAnim[0] < 0.5F) {
                                    glowFrom = (int) ((0.5F - powerAnim[0]) * 2.0F * 18.0F);
                                } else {
                                    glowFrom = 0;
                                }
                                if (powerTimers[0] <= 0.5F) {
                                    glowTo = (int) (powerTimers[0] * 2.0F * 18.0F);
                                } else {
                                    glowTo = 18;
                                }
                            } else {
                                glowTo = -1;
                                glowFrom = 19;
                            }
                            float phase;
                            if (pulsePhase >= 0.5F) {
                                phase = pulsePhase - 0.5F;
                            } else {
                                phase = pulsePhase;
                            }
                            // Triangle wave over each half second mapped to mask frames -1 to 7:
                            // at phase 0.1, 0.4 × 8 - 1 gives 2. Frame -1 draws the plain bubble
                            // and frames above 3 draw nothing, so the row blinks.
                            int pulseFrame = (int) ((phase < 0.25 ? phase * 4.0F : (0.5F - phase) * 4.0F) * 8.0F - 1.0F);
                            for (int row = 17; row >= 0; row--) {
                                int frame;
                                // Only the lowest row pulses, and only while it rests on the line
                                // during aiming or flight.
                                if (row + 1 == rowCount && bottomTime > 0.0F && (state == 1 || state == 2)) {
                                    frame = pulseFrame;
                                } else {
                                    frame = -1;
                                }
                                boolean glow;
                                if (glowFrom <= row && glowTo >= row) {
                                    glow = true;
                                } else {
                                    glow = false;
                                }
                                int cols;
                                if ((row & 1) == 1) {
                                    cols = 7;
                                } else {
                                    cols = 8;
                                }
                                int top = row * 114;
                                for (int col = 0; col < cols; col++) {
                                    switch (anim[row][col]) {
                                        case 1: {
                                            int left = col * 132;
                                            if ((row & 1) == 1) {
                                                left += 66;
                                            }
                                            if (frame == -1) {
                                                graphics.drawRegion(glow ? glowBubbles : bubbles, colors[row][col] * 132, 0,
                                                        132, 132, 0, left, top, 0);
                                                break;
                                            }
                                            paint(colors[row][col], frame, left, top, glow);
                                            break;
                                        }
                                        case 2: {
                                            int left = col * 132;
                                            if ((row & 1) == 1) {
                                                left += 66;
                                            }
                                            int drawTop;
                                            int drawLeft;
                                            // After 0.5 s the wobble ends and the cell returns to
                                            // rest.
                                            if (animTime[row][col] >= 0.5F) {
                                                offsetX[row][col] = 0;
                                                offsetY[row][col] = 0;
                                                anim[row][col] = 1;
                                                drawTop = top;
                                                drawLeft = left;
                                            } else {
                                                wobbleOffset(row, col);
                                                drawLeft = (int) wobble[0] + left;
                                                drawTop = top + (int) wobble[1];
                                            }
                                            // Glowing (frozen) bubbles are drawn at their cell
                                            // without wobble.
                                            if (glow) {
                                                drawTop = top;
                                            } else {
                                                left = drawLeft;
                                            }
                                            if (frame == -1) {
                                                graphics.drawRegion(glow ? glowBubbles : bubbles, colors[row][col] * 132, 0,
                                                        132, 132, 0, left, drawTop, 0);
                                            } else {
                                                paint(colors[row][col], frame, left, drawTop, glow);
                                            }
                                            animTime[row][col] += delta;
                                            break;
                                        }
                                        // Falling starts as a plain bubble for 0.25 s and then
                                        // turns into a falling pop.
                                        case 3:
                                            animating = true;
                                            offsetY[row][col] += fallStep;
                                            animTime[row][col] += delta;
                                            if (animTime[row][col] >= 0.25F) {
                                                anim[row][col] = 4;
                                                animTime[row][col] = 0.0F;
                                            }
                                            graphics.drawRegion(glow ? glowBubbles : bubbles, colors[row][col] * 132, 0, 132,
                                                    132, 0, offsetX[row][col], offsetY[row][col] - scrollY, 0);
                                            break;
                                        // Case 4 keeps falling while it pops and then shares the
                                        // pop handling with case 5.
                                        case 4:
                                            offsetY[row][col] += fallStep;
                                        case 5:
                                            animating = true;
                                            animTime[row][col] += delta;
                                            // At 0.5 s the pop ends and is counted, except for
                                            // skulls and during the clear-out: collected and
                                            // capped task progress increase, and in mode 3 the
                                            // score too.
                                            if (animTime[row][col] >= 0.5) {
                                                byte color = colors[row][col];
                                                if (color < 7 && state != 7) {
                                                    if (taskProgress[color] < taskTargets[colors[row][col]]) {
                                                        taskProgressTexts[color] = Long.toString(taskProgress[color] += 1L);
                                                    }
                                                    collected[color] += 1L;
                                                    poppedSinceSave++;
                                                    if (GameScreen.menuIndex == 3) {
                                                        collectedTexts[color] = formatScore(collected[color]);
                                                        points += 1L;
                                                        totalPoints += 1L;
                                                    }
                                                }
                                                anim[row][col] = 0;
                                            } else {
                                                // Pop frames are 219 px wide, 6 of them over 0.5 s,
                                                // and -44 and -41 centre them on the 132 px bubble.
                                                // The bubble fades through the masks in the first
                                                // 0.2 s (frame = 40 × t); from 0.1 s, frame 4, it is
                                                // no longer drawn.
                                                int popFrame = (int) (2.0F * animTime[row][col] * 6.0F);
                                                graphics.drawRegion(popFrames, popFrame * 219, 0, 219,
                                                        popFrames.image.getHeight(), 0, offsetX[row][col] - 44,
                                                        offsetY[row][col] - 41 - scrollY, 0);
                                                if (animTime[row][col] < 0.2F) {
                                                    int fadeFrame = (int) (5.0F * animTime[row][col] * 8.0F);
                                                    paint(colors[row][col], fadeFrame, offsetX[row][col],
                                                            offsetY[row][col] - scrollY, false);
                                                }
                                            }
                                            break;
                                        // Pulses for its 1.5 s and then recolors up to `spread`
                                        // neighbours, chosen in random order.
                                        case 6: {
                                            int left = col * 132;
                                            if ((row & 1) == 1) {
                                                left += 66;
                                            }
                                            paint(colors[row][col], pulseFrame, left, top, glow);
                                            animTime[row][col] -= delta;
                                            if (animTime[row][col] <= 0.0F) {
                                                // neighbours in random order, to be painted with this bubble's color
                                                Vector neighbours = new Vector();
                                                // Each neighbour is inserted at a random index,
                                                // which shuffles the list; even rows check col <
                                                // cols - 1 because their upper and lower rows have
                                                // only 7 cells.
                                                if (col > 0) {
                                                    neighbours.addElement(new int[]{row, col - 1});
                                                }
                                                if (col < cols - 1) {
                                                    if (neighbours.size() == 0) {
                                                        neighbours.addElement(new int[]{row, col + 1});
                                                    } else {
                                                        neighbours.insertElementAt(new int[]{row, col + 1}, GameScreen.randomInt(2));
                                                    }
                                                }
                                                if (row < 17) {
                                                    if ((row & 1) == 1) {
                                                        neighbours.insertElementAt(new int[]{row + 1, col},
                                                                GameScreen.randomInt(neighbours.size() + 1));
                                                        neighbours.insertElementAt(new int[]{row + 1, col + 1},
                                                                GameScreen.randomInt(neighbours.size() + 1));
                                                    } else {
                                                        if (col < cols - 1) {
                                                            neighbours.insertElementAt(new int[]{row + 1, col},
                                                                    GameScreen.randomInt(neighbours.size() + 1));
                                                        }
                                                        if (col > 0) {
                                                            neighbours.insertElementAt(new int[]{row + 1, col - 1},
                                                                    GameScreen.randomInt(neighbours.size() + 1));
                                                        }
                                                    }
                                                }
                                                if (row > 0) {
                                                    if ((row & 1) == 1) {
                                                        neighbours.insertElementAt(new int[]{row - 1, col},
                                                                GameScreen.randomInt(neighbours.size() + 1));
                                                        neighbours.insertElementAt(new int[]{row - 1, col + 1},
                                                                GameScreen.randomInt(neighbours.size() + 1));
                                                    } else {
                                                        if (col < cols - 1) {
                                                            neighbours.insertElementAt(new int[]{row - 1, col},
                                                                    GameScreen.randomInt(neighbours.size() + 1));
                                                        }
                                                        if (col > 0) {
                                                            neighbours.insertElementAt(new int[]{row - 1, col - 1},
                                                                    GameScreen.randomInt(neighbours.size() + 1));
                                                        }
                                                    }
                                                }
                                                // Recolor count by power 2's upgrade level, from 3
                                                // at levels 1–5 up to 6.
                                                int spread;
                                                switch (GameScreen2.powerCounts[2]) {
                                                    case 1: spread = 3; break;
                                                    case 2: spread = 3; break;
                                                    case 3: spread = 3; break;
                                                    case 4: spread = 3; break;
                                                    case 5: spread = 3; break;
                                                    case 6: spread = 4; break;
                                                    case 7: spread = 4; break;
                                                    case 8: spread = 6; break;
                                                    case 9: spread = 5; break;
                                                    case 10: spread = 6; break;
                                                    default: spread = 0; break;
                                                }
                                                boolean changed;
                                                // The count falls only when a neighbour actually
                                                // changes, so empty cells and cells already
                                                // spreading do not use it up.
                                                for (int i = 0; i < neighbours.size() && spread > 0;
                                                        i++, spread = changed ? spread - 1 : spread) {
                                                    int[] cell = (int[]) neighbours.elementAt(i);
                                                    int cellRow = cell[0];
                                                    int cellCol = cell[1];
                                                    byte color = colors[row][col];
                                                    if (exists[cellRow][cellCol] && anim[cellRow][cellCol] != 6) {
                                                        colors[cellRow][cellCol] = color;
                                                        // Recolored cells show a 0.5 s ring animation before
                                                        // resting.
                                                        anim[cellRow][cellCol] = 7;
                                                        animTime[cellRow][cellCol] = 0.0F;
                                                        changed = true;
                                                    } else {
                                                        changed = false;
                                                    }
                                                }
                                                neighbours.removeAllElements();
                                                anim[row][col] = 1;
                                                animTime[row][col] = 0.0F;
                                            }
                                            break;
                                        }
                                        case 7: {
                                            int left = col * 132;
                                            if ((row & 1) == 1) {
                                                left += 66;
                                            }
                                            if (frame == -1) {
                                                graphics.drawRegion(glow ? glowBubbles : bubbles, colors[row][col] * 132, 0,
                                                        132, 132, 0, left, top, 0);
                                            } else {
                                                paint(colors[row][col], frame, left, top, glow);
                                            }
                                            // Eight ring frames of 238 px play over 0.5 s; -41 and
                                            // -57 centre them on the bubble.
                                            int ringFrame = (int) (8.0F * (animTime[row][col] * 2.0F));
                                            graphics.drawRegion(ringFrames, ringFrame * 238, 0, 238,
                                                    ringFrames.image.getHeight(), 0, left - 41, top - 57, 0);
                                            animTime[row][col] += delta;
                                            if (animTime[row][col] >= 0.5F) {
                                                anim[row][col] = 1;
                                                animTime[row][col] = 0.0F;
                                            }
                                            break;
                                        }
                                        case 8: {
                                            int left = col * 132;
                                            if ((row & 1) == 1) {
                                                left += 66;
                                            }
                                            // Shakes every 0.1 s between ±offsetX/4 around its
                                            // cell, unless glowing.
                                            int shakenLeft = ((int) (animTime[row][col] * 10.0F) & 1) == 1
                                                    ? (offsetX[row][col] >> 2) + left
                                                    : left - (offsetX[row][col] >> 2);
                                            if (!glow) {
                                                left = shakenLeft;
                                            }
                                            if (frame == -1) {
                                                graphics.drawRegion(glow ? glowBubbles : bubbles, colors[row][col] * 132, 0,
                                                        132, 132, 0, left, top, 0);
                                            } else {
                                                paint(colors[row][col], frame, left, top, glow);
                                            }
                                            animTime[row][col] -= delta;
                                            // When the countdown runs out, the bubble falls from
                                            // where it is drawn, and a loose check follows.
                                            if (animTime[row][col] < 0.0F) {
                                                anim[row][col] = 3;
                                                animTime[row][col] = 0.0F;
                                                offsetX[row][col] = left;
                                                offsetY[row][col] = scrollY + row * 114;
                                                checkLoose = true;
                                            }
                                            break;
                                        }
                                        // Waits until burstDelay climbs from its negative start to
                                        // 0, wobbling meanwhile; it then becomes a pop at its
                                        // screen position and pushes the six neighbours.
                                        case 9: {
                                            animating = true;
                                            int left = col * 132;
                                            if ((row & 1) == 1) {
                                                left += 66;
                                            }
                                            int drawTop;
                                            int drawLeft;
                                            if (animTime[row][col] >= 0.5F) {
                                                drawTop = top;
                                                drawLeft = left;
                                            } else {
                                                wobbleOffset(row, col);
                                                drawLeft = (int) wobble[0] + left;
                                                drawTop = top + (int) wobble[1];
                                            }
                                            if (glow) {
                                                drawTop = top;
                                            } else {
                                                left = drawLeft;
                                            }
                                            if (burstDelay[row][col] >= 0.0F) {
                                                offsetX[row][col] = cellX(row, col);
                                                offsetY[row][col] = scrollY + row * 114;
                                                anim[row][col] = 5;
                                                animTime[row][col] = 0.0F;
                                                checkLoose = true;
                                                bounce(row, col - 1, -24, 0, true);
                                                bounce(row, col + 1, 24, 0, true);
                                                if ((row & 1) == 1) {
                                                    bounce(row + 1, col, -24, 24, true);
                                                    bounce(row + 1, col + 1, 24, 24, true);
                                                    bounce(row - 1, col, -24, -24, true);
                                                    bounce(row - 1, col + 1, 24, -24, true);
                                                } else {
                                                    bounce(row + 1, col, 24, 24, true);
                                                    bounce(row + 1, col - 1, -24, 24, true);
                                                    bounce(row - 1, col, 24, -24, true);
                                                    bounce(row - 1, col - 1, -24, -24, true);
                                                }
                                            } else {
                                                animTime[row][col] += delta;
                                            }
                                            burstDelay[row][col] += delta;
                                            if (frame == -1) {
                                                graphics.drawRegion(glow ? glowBubbles : bubbles, colors[row][col] * 132, 0,
                                                        132, 132, 0, left, drawTop, 0);
                                                break;
                                            }
                                            paint(colors[row][col], frame, left, drawTop, glow);
                                            break;
                                        }
                                        case 10: {
                                            int left = col * 132;
                                            if ((row & 1) == 1) {
                                                left += 66;
                                            }
                                            if (animTime[row][col] >= 1.5F) {
                                                colors[row][col] = 7;
                                                offsetX[row][col] = 0;
                                                offsetY[row][col] = 0;
                                                anim[row][col] = 1;
                                            } else {
                                                // the bubble shakes before turning into a skull
                                                float time = animTime[row][col];
                                                // Piecewise shake over 1.5 s with amplitude offsetX
                                                // (34 when placed): -17 px at 0.125 s, -34 px at
                                                // 0.25 s, 0 at 0.5 s. After 1.5 s the cell turns
                                                // into a skull (color 7) at rest.
                                                int shake = offsetX[row][col];
                                                left += (int) (time >= 1.5F ? 0.0F
                                                        : time > 1.25F
                                                        ? -(shake - 0.5F * (time - 1.25F) * shake / 0.25F)
                                                        : time > 1.0F
                                                        ? -(0.5F * (time - 1.0F) * shake / 0.25F)
                                                        : time > 0.75F
                                                        ? shake - 0.75F * (time - 0.75F) * shake / 0.25F
                                                        : time > 0.5F
                                                        ? 0.75F * (time - 0.5F) * shake / 0.25F
                                                        : time > 0.25F
                                                        ? -(shake - (time - 0.25F) * shake / 0.25F)
                                                        : -time * shake / 0.25F);
                                            }
                                            paint(colors[row][col], pulseFrame, left, top, glow);
                                            animTime[row][col] += delta;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                            graphics.translate(-11, -scrollY);
                            // The total text is rebuilt only when a pop changed the total this
                            // frame.
                            if (previousTotal != totalPoints) {
                                totalText = Long.toString(totalPoints);
                            }
                            // The clear-out ends once nothing animates. Modes 1 and 2 post screen
                            // 100; mode 3 saves, marks the game finished and offers the ranking
                            // when points were earned, otherwise posts screen 3.
                            if (state == 7) {
                                shotColor = -1;
                                if (!animating) {
                                    exitMode = 1;
                                    switch (GameScreen.menuIndex) {
                                        case 1:
                                        case 2:
                                            game.inputMode = 0;
                                            screen.post(11, new Integer(100));
                                            break;
                                        case 3:
                                            screen.waitForAction(3, GameScreen.menuIndex, 1);
                                            finished = true;
                                            if (GameScreen.settings.unlockState != 9) {
                                                GameScreen.settings.unlockState = 33;
                                                screen.waitForAction(0, 0, 0);
                                            }
                                            screen.setDifficulty((byte) 0, false);
                                            if (points > 0L) {
                                                exitMode = 2;
                                                screen.showDialog(new StringBuffer(200)
                                                        .append("Points you earn from the collected bubbles are ")
                                                        .append(points)
                                                        .append(". To do you want to enter your name into the online Ranking List?\n(you need a network connection)")
                                                        .toString(), GameScreen.yesNoOptions, (byte) 54);
                                                screen.showAd();
                                                break;
                                            }
                                            game.inputMode = 0;
                                            screen.post(11, new Integer(3));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // A won level waits for the last pops and falls before showing the
                            // medal.
                            if (state == 8 && !animating) {
                                setState(4);
                            }
                        } else {
                            paintCasino(elapsed);
                        }
                        paintHud();
                        // Checked again under the lock because onMessage may close the tutorial on
                        // another thread.
                        if (tutorial != null) {
                            synchronized (tutorialLock) {
                                if (tutorial != null) {
                                    tutorial.needsRepaint = true;
                                    tutorial.render(time, graphics);
                                    // Screen state 12 draws bubble frame 7 (x 924 = 7 × 132), the
                                    // skull color, inside the tutorial.
                                    if (GameScreen2.screenState == 12) {
                                        graphics.drawRegion(bubbles, 924, 0, 132, 132, 0,
                                                tutorial.x + (tutorial.width - 132 >> 1),
                                                tutorial.y + tutorial.height - 60 - 20 - 15 - 132, 20);
                                    }
                                }
                            }
                            if (GameScreen2.screenState == 16 && GameScreen2.blinkOn) {
                                graphics.setColor(16711680);
                                graphics.fillRect(0, 1443, width, 2);
                            }
                            // Tutorial highlights blink every 250 ms of screen time.
                            if (GameScreen2.blinkDeadline <= elapsed) {
                                GameScreen2.blinkDeadline = elapsed + 250L;
                                GameScreen2.blinkOn = !GameScreen2.blinkOn;
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    restoreState();
                    painting = false;
                }
                painted = true;
            }
        }
        return painted;
    }

    @Override
    public final boolean onMessage(Object message) {
        // After a wake the frame clock restarts, so the first delta does not include the time
        // spent away. The first visit to each mode opens its tutorial and blocks play; mode 1
        // shows the skull page if a skull is already on the board.
        if (message == MESSAGE_WAKE) {
            lastTime = adjustedTime(game.canvas.elapsedTime());
            if (!GameScreen.settings.casinoTutorialDone && GameScreen.menuIndex == 3) {
                if (tutorial == null) {
                    tutorialBlocking = true;
                    TutorialWidget hint = new TutorialWidget(game, width - 750, 368, 935, new Integer(9));
                    hint.start(true, 750);
                    tutorial = hint;
                }
            } else if (!GameScreen.settings.classicTutorialDone && GameScreen.menuIndex == 1) {
                if (tutorial == null) {
                    tutorialBlocking = true;
                    TutorialWidget hint = new TutorialWidget(game, width - 750, 368, 935, new Integer(10));
                    hint.start(true, 750);
                    tutorial = hint;
                }
            } else if (!GameScreen.settings.timedTutorialDone && GameScreen.menuIndex == 2) {
                if (tutorial == null) {
                    tutorialBlocking = true;
                    TutorialWidget hint = new TutorialWidget(game, width - 750, 368, 935, new Integer(11));
                    hint.start(true, 750);
                    tutorial = hint;
                }
            } else if (GameScreen.menuIndex == 1 && !GameScreen.settings.skullTutorialDone && tutorial == null) {
                rows: for (int row = 0; row < 18; row++) {
                    int cols = (row & 1) == 0 ? 8 : 7;
                    for (int col = 0; col < cols; col++) {
                        if (exists[row][col] && colors[row][col] == 7) {
                            tutorialBlocking = true;
                            TutorialWidget hint = new TutorialWidget(game, width - 750, height - 935 >> 1, 935, new Integer(7));
                            hint.start(true, 750);
                            tutorial = hint;
                            break rows;
                        }
                    }
                }
            }
        } else {
            // A finished tutorial animation restarts in its closing direction.
            if (message == TutorialWidget.finishedEvent) {
                tutorial.start(false, 0);
                return true;
            }
            // Closing a tutorial records its page as seen and saves the settings. It then drops
            // the tutorial under the lock paint uses, and unblocks play for the pages that blocked
            // it.
            if (message == TutorialWidget.LOCK) {
                GameScreen2.screenState = 0;
                TutorialWidget closed = tutorial;
                switch (closed.pageIndex) {
                    case 5:
                        GameScreen.settings.levelHelpSeen = true;
                        break;
                    case 6:
                        GameScreen.settings.upgradeHelpSeen = true;
                        break;
                    case 7:
                        GameScreen.settings.skullTutorialDone = true;
                        break;
                    case 8:
                        GameScreen.settings.casinoSaveTutorialDone = true;
                        break;
                    case 9:
                        GameScreen.settings.casinoTutorialDone = true;
                        break;
                    case 10:
                        GameScreen.settings.classicTutorialDone = true;
                        break;
                    case 11:
                        GameScreen.settings.timedTutorialDone = true;
                        break;
                    default:
                        break;
                }
                screen.saveGame(0, 0);
                synchronized (tutorialLock) {
                    tutorial = null;
                }
                GameScreen2.blinkOn = false;
                switch (closed.pageIndex) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        tutorialBlocking = false;
                        break;
                    default:
                        break;
                }
                closed.reset();
                return true;
            }
            if (message == TutorialWidget.pageChangedEvent) {
                // Each tutorial page selects which HUD or shop element blinks in red through
                // GameScreen2.screenState; pages 6 and 8 check power wins at fixed pages.
                GameScreen2.blinkDeadline = adjustedTime(screen.elapsedTime()) + 250L;
                switch (tutorial.pageIndex) {
                    case 5:
                        switch (tutorial.currentPage) {
                            case 2:
                                GameScreen2.screenState = 9;
                                break;
                            case 3:
                                GameScreen2.screenState = 10;
                                break;
                            case 5:
                                GameScreen2.screenState = 11;
                                break;
                            default:
                                GameScreen2.screenState = 0;
                                break;
                        }
                        break;
                    case 6:
                        if (tutorial.currentPage == 2) {
                            GameScreen2.checkPowerWins(collected, null);
                        }
                        break;
                    case 7:
                        if (tutorial.currentPage == 1) {
                            GameScreen2.screenState = 12;
                            break;
                        }
                        GameScreen2.screenState = 0;
                        break;
                    case 8:
                        switch (tutorial.currentPage) {
                            case 1:
                                GameScreen2.checkPowerWins(collected, null);
                                break;
                            case 2:
                                GameScreen2.screenState = 13;
                                break;
                            default:
                                GameScreen2.screenState = 0;
                                break;
                        }
                        break;
                    case 9:
                        switch (tutorial.currentPage) {
                            case 1:
                                GameScreen2.screenState = 18;
                                break;
                            case 3:
                                GameScreen2.screenState = 16;
                                break;
                            case 5:
                            case 6:
                                GameScreen2.screenState = 19;
                                break;
                            case 8:
                                GameScreen2.screenState = 13;
                                break;
                            default:
                                GameScreen2.screenState = 0;
                                break;
                        }
                        break;
                    case 10:
                        switch (tutorial.currentPage) {
                            case 1:
                                GameScreen2.screenState = 14;
                                break;
                            case 2:
                                GameScreen2.screenState = 15;
                                break;
                            case 3:
                                GameScreen2.screenState = 16;
                                break;
                            default:
                                GameScreen2.screenState = 0;
                                break;
                        }
                        break;
                    case 11:
                        switch (tutorial.currentPage) {
                            case 1:
                                GameScreen2.screenState = 17;
                                break;
                            case 2:
                                GameScreen2.screenState = 14;
                                break;
                            case 3:
                                GameScreen2.screenState = 15;
                                break;
                            case 4:
                                GameScreen2.screenState = 16;
                                break;
                            case 6:
                            case 7:
                                GameScreen2.screenState = 19;
                                break;
                            default:
                                GameScreen2.screenState = 0;
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            if (message == TutorialWidget.pageDoneEvent) {
                if (tutorial.pageIndex == 6 && tutorial.currentPage == 2 || tutorial.pageIndex == 8 && tutorial.currentPage == 1) {
                    GameScreen2.checkPowerWins(collected, null);
                }
                return true;
            }
        }
        // A pause request saves the game first, then wakes the thread waiting on
        // GameScreen.pauseLock.
        boolean handled = super.onMessage(message);
        if (!handled && message == GameScreen.pauseLock) {
            screen.saveGame(3, GameScreen.menuIndex);
            synchronized (GameScreen.pauseLock) {
                GameScreen.pauseLock.notifyAll();
                handled = true;
            }
        }
        return handled;
    }

    public final byte randomColor() {
        // Color from 0 to shotCount - 1.
        return (byte) GameScreen.randomInt(shotCount);
    }

    public final void start() {
        System.gc();
        // Touch rectangles as x, y, width, height; the soft keys fill the bottom 101 px of the
        // 1776 px canvas.
        leftSoftRect = new int[]{0, 1675, 370, 101};
        rightSoftRect = new int[]{710, 1675, 370, 101};
        power0Rect = new int[]{14, 1510, 163, 168};
        power1Rect = new int[]{216, 1510, 167, 168};
        power2Rect = new int[]{710, 1510, 157, 168};
        power3Rect = new int[]{911, 1510, 156, 168};
        aimDirection = 0;
        shotAnimPhase = 0;
        // Each mask pixel's low byte becomes an alpha value in the top byte. Four consecutive
        // blocks of 17424 pixels, read in pixel order, form frames 0 to 3.
        ImageBuffer masks = GameScreen.loadImage("bubza");
        int[] maskPixels = new int[masks.image.getWidth() * masks.image.getHeight()];
        masks.getPixels(maskPixels, masks.image.getWidth(), masks.image.getWidth(), masks.image.getHeight());
        alphaMasks = new int[4][17424];
        int source = 0;
        for (int frame = 0; frame < 4; frame++) {
            int i = 0;
            while (i < alphaMasks[frame].length) {
                alphaMasks[frame][i] = (maskPixels[source] & 0xff) << 24;
                i++;
                source++;
            }
        }
        System.gc();
        // Bubble pixels are copied once so paint(int, ...) can bake masks into them and draw them
        // with drawRGB.
        bubbles = GameScreen.loadImage("bub");
        bubblePixels = new int[bubbles.image.getWidth() * bubbles.image.getHeight()];
        bubbles.getPixels(bubblePixels, bubbles.image.getWidth(), bubbles.image.getWidth(), bubbles.image.getHeight());
        // -1 means no mask is baked yet, so the first masked draw of each color builds it.
        tintCache = new byte[8];
        glowTintCache = new byte[8];
        for (int i = 0; i < 8; i++) {
            tintCache[i] = -1;
            glowTintCache[i] = -1;
        }
        glowBubbles = GameScreen.loadImage("bubl");
        glowPixels = new int[glowBubbles.image.getWidth() * glowBubbles.image.getHeight()];
        glowBubbles.getPixels(glowPixels, glowBubbles.image.getWidth(), glowBubbles.image.getWidth(),
                glowBubbles.image.getHeight());
        System.gc();
        popFrames = GameScreen.loadImage("bubp");
        ringFrames = GameScreen.loadImage("bubr");
        launcher = GameScreen.loadImage("lapy");
        smallBubbles = GameScreen.loadImage("bubm");
        topBar = GameScreen.loadImage("top");
        goldMedal = GameScreen.loadImage("mg");
        silverMedal = GameScreen.loadImage("ms");
        bronzeMedal = GameScreen.loadImage("mb");
        clockIcon = GameScreen.loadImage("mc");
        timerBar = GameScreen.loadImage("p");
        softButton = GameScreen.loadImage("soft");
        aimDot = GameScreen.loadImage("cel");
        selection = GameScreen.loadImage("sel");
        switch (GameScreen.menuIndex) {
            case 1:
                levelBackdrop = GameScreen.loadImage("lat");
                switch (theme) {
                    case 0:
                    case 1:
                        background = GameScreen.loadImage("t0");
                        break;
                    case 2:
                    case 3:
                        background = GameScreen.loadImage("t1");
                        break;
                    case 4:
                    case 5:
                        background = GameScreen.loadImage("t2");
                        break;
                    case 6:
                    case 7:
                        background = GameScreen.loadImage("t3");
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                taskDone = GameScreen.loadImage("task_ok");
                switch (theme) {
                    case 0:
                    case 1:
                        background = GameScreen.loadImage("t3");
                        break;
                    case 2:
                    case 3:
                        background = GameScreen.loadImage("t2");
                        break;
                    case 4:
                    case 5:
                        background = GameScreen.loadImage("t0");
                        break;
                    case 6:
                    case 7:
                        background = GameScreen.loadImage("t1");
                        break;
                    default:
                        break;
                }
                break;
            default:
                background = GameScreen.loadImage("t");
                break;
        }
        for (int power = 0; power < 4; power++) {
            powerIcons[power] = GameScreen.loadImage("m" + power);
        }
        for (int i = 0; i < 7; i++) {
            earnedBubbles[i] = 0;
        }
        // A loaded game keeps its grid. Saved state 10 goes straight to screen 3, and a game saved
        // while exiting resumes in the aiming state.
        if (loaded) {
            if (state == 10) {
                game.inputMode = 0;
                screen.post(11, new Integer(3));
                return;
            }
            if (exitMode == 1 || exitMode == 2) {
                state = 1;
            }
        } else {
            // A new mode-3 game configures level 0 before resetLevel clears and fills the grid.
            if (GameScreen.menuIndex == 3) {
                level = 0;
                LevelConfigurator.configureLevel(0, this);
            }
            resetLevel();
        }
        // Costs are recomputed from the current upgrade levels, so both new and loaded games show
        // the right prices.
        for (int power = 0; power < 4; power++) {
            GameScreen2.powerCosts[power] = getLevelThresholds(power, GameScreen2.powerCounts[power], GameScreen.menuIndex);
        }
        if (GameScreen.menuIndex == 3) {
            GameScreen2.checkPowerWins(collected, powerFlags);
            for (int i = 0; i < 7; i++) {
                collectedTexts[i] = formatScore(collected[i]);
            }
        }
        loaded = false;
        System.gc();
    }

    /**
     * Drops images, pixel buffers and texts and shuts the sounds down. Arrays built in the
     * constructor are dropped too, so start cannot run on this instance afterwards.
     */
    public final void releaseResources() {
        int index = 0;
        leftSoftRect = null;
        rightSoftRect = null;
        power0Rect = null;
        power1Rect = null;
        power2Rect = null;
        power3Rect = null;
        bubbles = null;
        popFrames = null;
        glowBubbles = null;
        bagImage = null;
        ringFrames = null;
        casinoBackground = null;
        launcher = null;
        levelBackdrop = null;
        background = null;
        smallBubbles = null;
        selection = null;
        topBar = null;
        goldMedal = null;
        silverMedal = null;
        bronzeMedal = null;
        clockIcon = null;
        timerBar = null;
        softButton = null;
        aimDot = null;
        taskDone = null;
        arrow = null;
        colorPresent = null;
        powerFlags = null;
        totalText = null;
        for (int i = 0; i < 4; i++) {
            powerIcons[i] = null;
        }
        // Each mask frame is dropped before the array itself.
        for (int i = 0; alphaMasks != null && i < alphaMasks.length; i++) {
            alphaMasks[i] = null;
        }
        alphaMasks = null;
        bubblePixels = null;
        tintCache = null;
        glowPixels = null;
        glowTintCache = null;
        minutesText = null;
        secondsText = null;
        rankingTitleFont = null;
        rankingFont = null;
        powerCharge = null;
        powerTimers = null;
        powerAnim = null;
        powerCounts = null;
        powerCountTexts = null;
        taskTargets = null;
        taskTargetTexts = null;
        taskProgressTexts = null;
        collectedTexts = null;
        if (rankingLines != null) {
            for (int i = 0; i < rankingLines.length; i++) {
                for (int j = 0; j < rankingLines[i].length; j++) {
                    rankingLines[i][j] = null;
                }
                rankingLines[i] = null;
            }
            rankingLines = null;
        }
        if (rankingPositions != null) {
            for (; index < rankingPositions.length; index++) {
                rankingPositions[index] = null;
            }
            rankingPositions = null;
        }
        // Shutting the sound down here stops its playback before the reference is dropped.
        if (sounds != null) {
            sounds.shutdown();
            sounds = null;
        }
        System.gc();
    }

    /**
     * A key held when the screen pauses would otherwise keep turning the aim after it resumes.
     */
    @Override
    public final void pause() {
        super.pause();
        aimDirection = 0;
    }
}
