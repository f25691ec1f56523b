/*
 * Runs an option screen with three stacked image buttons over an animated backdrop of drifting
 * mine and bubble sprites, and turns the player's choice into a game start or a game-type menu on
 * the target GameScreen. The constructor gives each sprite a random column, frame, duration and
 * sway phase; paint() then advances every sprite by the time since the previous frame and recycles
 * it when its timer runs out. Choosing an option goes through onSelect(), which shows a
 * TutorialWidget until settings are marked configured, then opens the game-type menu tagged 50 or
 * starts a game directly. Menu results and pending modes come back through onData() and
 * onFocusChanged(), the dialog field is shared with paint() under dialogLock, and reset() drops
 * every image and sprite array so later paints draw nothing and hit tests find no option.
 */
package com.melretia;

import java.lang.reflect.Array;

public final class BubbleSelectScreen extends OptionMenuScreen {
    /**
     * Screen that receives game-mode changes, saves, menus and the switch to screen 102.
     */
    private GameScreen game2;
    /**
     * Set from outside; createDefaultScreen() consumes it once to show the load-failure game-type
     * dialog.
     */
    public boolean loadFailed;
    /**
     * Fifteen mine sprites, six ints each: [0] frame column, [1] full run time, [2] base x, [3]
     * time left, [4] signed speedTable index, [5] time left before [4] advances.
     */
    private int[][] fallingItems;
    /**
     * Six bubble sprites in the same layout as fallingItems; slot 0 is a special bubble that is
     * drawn only while its time left is positive.
     */
    private int[][] bubbles;
    /**
     * Counts bubble recycles; every fifteenth one can relaunch bubble slot 0.
     */
    private int frameCounter;
    /**
     * Value of elapsed at the previous paint, used to compute the per-frame delta.
     */
    private long lastTime;
    /**
     * Three rows of two images each: index 0 is drawn normally, index 1 when that row is the
     * current choice.
     */
    private ImageBuffer[][] buttons;
    private volatile ImageBuffer background;
    private ImageBuffer titleImage;
    private ImageBuffer mineImage;
    private ImageBuffer bubbleImage;
    /**
     * Tutorial shown before settings are configured; while set, it takes every pointer event.
     */
    private TutorialWidget dialog;
    /**
     * Guards reads and clears of dialog between paint() and onMessage().
     */
    private Object dialogLock;
    /**
     * Sway offsets indexed by the absolute value of each sprite's [4]; it must be non-empty before
     * construction because its length is used as a divisor.
     */
    public static int[] speedTable;

    public BubbleSelectScreen(GameContext game, GameScreen target) {
        super(game, new int[]{0, 1, 4});
        this.game2 = target;
        // The first row's pair depends on whether difficulty is 0; the other two rows are fixed.
        this.buttons = new ImageBuffer[][]{GameScreen.settings.difficulty == 0 ? new ImageBuffer[]{GameScreen.loadImage("mo00a"), GameScreen.loadImage("mo00b")} : new ImageBuffer[]{GameScreen.loadImage("mo01a"), GameScreen.loadImage("mo01b")}, {GameScreen.loadImage("mo1a"), GameScreen.loadImage("mo1b")}, {GameScreen.loadImage("mo3a"), GameScreen.loadImage("mo3b")}};
        this.background = GameScreen.loadImage("mob");
        this.titleImage = GameScreen.loadImage("mol");
        this.mineImage = GameScreen.loadImage("bubm");
        this.fallingItems = (int[][])Array.newInstance(Integer.TYPE, new int[]{15, 6});

        int i;
        // Run times are 10000 to 13999 and time left starts at a random point inside the run, so
        // the mines begin spread over their paths instead of all at one end.
        for(i = 0; i < 15; ++i) {
            this.fallingItems[i][1] = 10000 + GameScreen.randomInt(4000);
            this.fallingItems[i][3] = GameScreen.randomInt(this.fallingItems[i][1]);
            this.fallingItems[i][0] = GameScreen.randomInt(7);
            this.fallingItems[i][2] = GameScreen.randomInt(1035);
            this.fallingItems[i][4] = GameScreen.randomInt(speedTable.length);
            // Each sway step lasts 5000 / speedTable.length, so one pass through the table takes
            // about 5000 time units; with a length of 8 each step is 625.
            this.fallingItems[i][5] = 5000 / speedTable.length;
        }

        this.bubbleImage = GameScreen.loadImage("bub");
        this.bubbles = (int[][])Array.newInstance(Integer.TYPE, new int[]{6, 6});

        // Slots 1 to 5 are live bubbles with runs of 7000 to 9999 and x up to 947; slot 0 is set
        // up separately below.
        for(i = 1; i < 6; ++i) {
            this.bubbles[i][1] = 7000 + GameScreen.randomInt(3000);
            this.bubbles[i][3] = GameScreen.randomInt(this.bubbles[i][1]);
            this.bubbles[i][0] = GameScreen.randomInt(7);
            this.bubbles[i][2] = GameScreen.randomInt(948);
            this.bubbles[i][4] = GameScreen.randomInt(speedTable.length);
            this.bubbles[i][5] = 4000 / speedTable.length;
        }

        // Slot 0 starts with no time left, so it stays hidden until paint() relaunches it; its
        // sway steps are 500 / length, ten times faster than the mines.
        this.bubbles[0][1] = 3000;
        this.bubbles[0][3] = 0;
        this.bubbles[0][5] = 500 / speedTable.length;
        this.bubbles[0][0] = GameScreen.randomInt(7);
        this.bubbles[0][2] = GameScreen.randomInt(948);
        this.bubbles[0][4] = GameScreen.randomInt(speedTable.length);
        this.lastTime = this.adjustedTime(target.elapsedTime());
        // Starting at 10 means slot 0 first appears after five bubble recycles rather than
        // fifteen.
        this.frameCounter = 10;
        this.dialogLock = new Object();
    }

    @Override
    public void onFocusChanged(int oldMode, boolean forward) {
        // Mode -1 marks handling in progress; the finally block and the check after it put the
        // mode back to 0 only if nothing called here set a different mode.
        if (oldMode != 0) {
            GameScreen.setMode(-1);
        }

        switch(oldMode) {
            // Mode 53: forward sets unlockState to 9, saves and starts game mode 3 on screen 102;
            // otherwise it reopens the game-type menu.
            case 53:
                try {
                    if (forward) {
                        GameScreen.settings.unlockState = 9;
                        this.game2.saveGame(0, 0);
                        this.game2.gameMode = 3;
                        game.inputMode = 0;
                        this.game2.switchTo(102);
                    } else {
                        GameScreen.menuIndex = 0;
                        this.game2.setMenuAndShow("Choose the game type", new String[]{"Dynamic", "Neverending", "Easy-peasy"}, (byte)50);
                    }
                } finally {
                    if (GameScreen.getMode() == -1) {
                        GameScreen.setMode(0);
                    }

                }
        }

        if (GameScreen.getMode() == -1) {
            GameScreen.setMode(0);
        }

    }

    @Override
    public void onData(Object data) {
        // A pending dialog of kind 100 is the load-failure dialog from createDefaultScreen(); it
        // is dropped here, and other kinds go to the base class.
        if (this.nextScreen != null) {
            switch(this.nextScreen.kind) {
                case 100:
                    this.nextScreen = GameContext.NONE;
                    game.setScreen(GameContext.NONE);
                    return;
                default:
                    super.onData(data);
                    return;
            }
        } else if (this.game2.hasMenu()) {
            // The mode and the selection are read before the menu is cleared, because clearMenu()
            // discards the menu they come from.
            int oldMode = GameScreen.getMode();
            GameScreen.setMode(-1);
            int selected = this.game2.menu.getSelected();
            this.game2.clearMenu();
            try {
                switch(oldMode) {
                    // Game-type menu: index 0 "Dynamic" gives mode and difficulty 2, index 1
                    // "Neverending" gives 3 unless checkUnlock() returns true, index 2
                    // "Easy-peasy" gives 1.
                    case 50:
                        switch(selected) {
                            case 0:
                                this.game2.gameMode = 2;
                                this.game2.setDifficulty((byte)2, true);
                                game.inputMode = 0;
                                this.game2.switchTo(102);
                                break;
                            case 1:
                                if (!this.game2.checkUnlock()) {
                                    this.game2.gameMode = 3;
                                    this.game2.setDifficulty((byte)3, true);
                                    game.inputMode = 0;
                                    this.game2.switchTo(102);
                                }
                                break;
                            case 2:
                                this.game2.gameMode = 1;
                                this.game2.setDifficulty((byte)1, true);
                                game.inputMode = 0;
                                this.game2.switchTo(102);
                        }
                        break;
                    // In mode 53, choice 1 reopens the game-type menu and choice 0 shows an error
                    // for mode 53.
                    case 53:
                        switch(selected) {
                            case 1:
                                GameScreen.menuIndex = 0;
                                this.game2.setMenuAndShow("Choose the game type", new String[]{"Dynamic", "Neverending", "Easy-peasy"}, (byte)50);
                                break;
                            case 0:
                                this.game2.showErrorCode(oldMode);
                        }
                }
            } finally {
                if (GameScreen.getMode() == -1) {
                    GameScreen.setMode(0);
                }
            }

            if (GameScreen.getMode() == -1) {
                GameScreen.setMode(0);
            }

        }
    }

    @Override
    public void onActivate(boolean forward) {
        // A non-zero mode means a menu or prompt is pending, so it is resolved through
        // onFocusChanged() instead of the normal activation.
        int oldMode = GameScreen.getMode();
        if (oldMode != 0) {
            this.onFocusChanged(oldMode, forward);
        } else {
            super.onActivate(forward);
        }

    }

    @Override
    public boolean onPointerPressed(int x, int y) {
        if (this.dialog != null) {
            this.dialog.onPointerPressed(x, y);
            return false;
        } else {
            return super.onPointerPressed(x, y);
        }
    }

    @Override
    public boolean onPointerAction(int action, int x, int y) {
        // After reset() the buttons are gone, so no pointer action is handled.
        if (this.buttons == null) {
            return false;
        }
        // Coordinates are made relative to the dialog by subtracting its x and y.
        if (this.dialog != null) {
            // The dialog consumes the event; its result is not reported
            this.dialog.onPointerAction(action, x - this.dialog.x, y - this.dialog.y);
            return false;
        }
        return super.onPointerAction(action, x, y);
    }

    @Override
    public void reset() {
        this.background = null;
        this.titleImage = null;
        this.bubbleImage = null;
        this.bubbles = null;
        this.mineImage = null;
        this.fallingItems = null;
        this.buttons = null;
        super.reset();
    }

    @Override
    protected int findOptionAt(int x, int y) {
        ImageBuffer[][] localButtons = this.buttons;
        if (localButtons != null) {
            // Rows start at y 626 and are spaced by the first row's normal image height plus 95;
            // with a height of 100 the rows begin at 626, 821 and 1016.
            int yValue = 626;

            int rowStep = localButtons[0][0].image.getHeight() + 95;
            for(int index = 0; index < localButtons.length; ++index) {
                ImageBuffer button = localButtons[index][this.choice == index ? 1 : 0];
                // Since >> binds more loosely than + and -, the bounds are (width - w) / 2 and
                // (width + w) / 2; for width 1080 and w 400 a hit needs x in 340..740.
                if (x >= this.width - button.image.getWidth() >> 1 && x <= this.width + button.image.getWidth() >> 1 && y >= yValue && y <= yValue + button.image.getHeight()) {
                    return index;
                }

                yValue += rowStep;
            }
        }

        return -1;
    }

    @Override
    public boolean paint() {
        ImageBuffer[][] localButtons = this.buttons;
        ImageBuffer localBubbleImage = this.bubbleImage;
        int[][] localBubbles = this.bubbles;
        ImageBuffer localMineImage = this.mineImage;
        int[][] localFallingItems = this.fallingItems;
        ImageBuffer localTitleImage = this.titleImage;
        ImageBuffer localBackground = this.background;
        // Every field is read once into a local; if background has been cleared by reset(),
        // nothing is drawn and false is returned.
        if (localBackground == null) {
            return false;
        } else {
            super.paint();
            // super.paint() runs first, then delta is the change in elapsed since the previous
            // paint, or since construction for the first frame.
            int delta = (int)(this.elapsed - this.lastTime);
            this.lastTime = this.elapsed;
            // saveState() is paired with restoreState() in finally, so the graphics state is
            // restored even if drawing throws.
            this.saveState();

            try {
                this.graphics.setClip(0, 0, this.width, this.height);
                this.graphics.drawImage(localBackground, 0, 0, 20);

                int sprite;
                int frameOffset;
                for(sprite = 0; sprite < localFallingItems.length; ++sprite) {
                    int[] fallInfo = localFallingItems[sprite];
                    // y goes from 1776 + h at full time left to -h at none; with h 50, run 10000
                    // and 5000 left, y is 1876 * 5000 / 10000 - 50 = 888.
                    frameOffset = ((1776 + (localMineImage.image.getHeight() << 1)) * fallInfo[3] / fallInfo[1]) - localMineImage.image.getHeight();
                    int tableValue = speedTable[Math.abs(fallInfo[4])];
                    // The table value times 48 over 1024 becomes the x sway; a value of 1024
                    // shifts the sprite by 48 pixels.
                    int scaledValue = tableValue * 48 >> 10;
                    this.graphics.drawRegion(localMineImage, fallInfo[0] * 45, 0, 45, localMineImage.image.getHeight(), 0, scaledValue + fallInfo[2], frameOffset, 20);
                    // Recycling checks for time below zero before this frame's delta is
                    // subtracted, so a mine is drawn once more at its end position; its run and
                    // time left get the same new value, and its sway index carries on.
                    if (fallInfo[3] < 0) {
                        fallInfo[2] = GameScreen.randomInt(1035);
                        fallInfo[3] = fallInfo[1] = 10000 + GameScreen.randomInt(4000);
                        fallInfo[0] = GameScreen.randomInt(7);
                    }

                    fallInfo[5] -= delta;
                    if (fallInfo[5] <= 0) {
                        fallInfo[5] = 5000 / speedTable.length;
                        // Wrapping from length to -(length - 1) lets Math.abs walk the table back
                        // down and up again; with length 8 the index runs 0..7, then -7..7, giving
                        // 7..0..7.
                        ++fallInfo[4];
                        if (fallInfo[4] >= speedTable.length) {
                            fallInfo[4] = -speedTable.length + 1;
                        }
                    }

                    fallInfo[3] -= delta;
                }

                // Drawing order puts the title over the mines but under the bubbles and buttons.
                this.graphics.drawImage(localTitleImage, 76, 105, 20);

                for(sprite = 1; sprite < localBubbles.length; ++sprite) {
                    int[] bubbleInfo = localBubbles[sprite];
                    frameOffset = ((1776 + (localBubbleImage.image.getHeight() << 1)) * bubbleInfo[3] / bubbleInfo[1]) - localBubbleImage.image.getHeight();
                    int scaleFactor = speedTable[Math.abs(bubbleInfo[4])];
                    int scaledOffset = scaleFactor * 48 >> 10;
                    this.graphics.drawRegion(localBubbleImage, bubbleInfo[0] * 132, 0, 132, localBubbleImage.image.getHeight(), 0, bubbleInfo[2] + scaledOffset, frameOffset, 20);
                    // Bubbles recycle at zero or less; the fifteenth recycle since the counter was
                    // last cleared relaunches slot 0 only if it is not already running.
                    if (bubbleInfo[3] <= 0) {
                        bubbleInfo[2] = GameScreen.randomInt(948);
                        bubbleInfo[0] = GameScreen.randomInt(7);
                        bubbleInfo[3] = bubbleInfo[1] = 7000 + GameScreen.randomInt(3000);
                        ++this.frameCounter;
                        if (this.frameCounter >= 15) {
                            this.frameCounter = 0;
                            if (localBubbles[0][3] <= 0) {
                                localBubbles[0][3] = localBubbles[0][1];
                            }
                        }
                    }

                    bubbleInfo[5] -= delta;
                    if (bubbleInfo[5] <= 0) {
                        bubbleInfo[5] = 4000 / speedTable.length;
                        ++bubbleInfo[4];
                        if (bubbleInfo[4] >= speedTable.length) {
                            bubbleInfo[4] = -speedTable.length + 1;
                        }
                    }

                    bubbleInfo[3] -= delta;
                }

                // Buttons use the same 626 start and row step as findOptionAt(), so drawing and
                // hit tests line up.
                int startY = 626;
                sprite = localButtons[0][0].image.getHeight() + 95;

                for(frameOffset = 0; frameOffset < localButtons.length; ++frameOffset) {
                    ImageBuffer button = localButtons[frameOffset][frameOffset == this.choice ? 1 : 0];
                    this.graphics.drawImage(button, this.width - button.image.getWidth() >> 1, startY, 20);
                    startY += sprite;
                }

                // Slot 0 is drawn after the buttons, so it passes in front of them, and only while
                // it has time left.
                if (localBubbles[0][3] > 0) {
                    int[] mainFallInfo = localBubbles[0];
                    frameOffset = ((1776 + (localBubbleImage.image.getHeight() << 1)) * mainFallInfo[3] / mainFallInfo[1]) - localBubbleImage.image.getHeight();
                    int mainTableValue = speedTable[Math.abs(mainFallInfo[4])];
                    int mainScaledValue = mainTableValue * 48 >> 10;
                    this.graphics.drawRegion(localBubbleImage, mainFallInfo[0] * 132, 0, 132, localBubbleImage.image.getHeight(), 0, mainFallInfo[2] + mainScaledValue, frameOffset, 20);
                    mainFallInfo[5] -= delta;
                    if (mainFallInfo[5] <= 0) {
                        mainFallInfo[5] = 500 / speedTable.length;
                        ++mainFallInfo[4];
                        if (mainFallInfo[4] >= speedTable.length) {
                            mainFallInfo[4] = -speedTable.length + 1;
                        }
                    }

                    mainFallInfo[3] -= delta;
                    // When slot 0 runs out it only takes a new x and frame; its time left stays at
                    // zero or below until a bubble recycle restarts it.
                    if (mainFallInfo[3] <= 0) {
                        mainFallInfo[2] = GameScreen.randomInt(948);
                        mainFallInfo[0] = GameScreen.randomInt(7);
                    }
                }

                if (this.dialog != null) {
                    // dialog is checked again under the lock because onMessage() may clear it
                    // between the first check and taking the lock.
                    synchronized(this.dialogLock) {
                        if (this.dialog != null) {
                            this.dialog.needsRepaint = true;
                            this.dialog.render(this.time, this.graphics);
                        }
                    }
                }
            } finally {
                this.restoreState();
            }

            return true;
        }
    }

    @Override
    protected boolean isOptionHit(int x, int y, int idx) {
        ImageBuffer[][] localButtons = this.buttons;
        if (localButtons == null) {
            return false;
        } else {
            ImageBuffer button = localButtons[idx][this.choice == idx ? 1 : 0];
            // The top uses this button's own height in the row step; for index 2 with height 100
            // it is 626 + 195 * 2 = 1016.
            int top = 626 + (button.image.getHeight() + 95) * idx;
            int bottom = top + button.image.getHeight();
            int left = this.width - button.image.getWidth() >> 1;
            int right = left + button.image.getWidth();
            // The hit box is the button's rectangle widened by 35 pixels on each side, looser than
            // the box in findOptionAt().
            return y >= top - 35 && y <= bottom + 35 && x >= left - 35 && x <= right + 35;
        }
    }

    @Override
    public boolean onMessage(Object data) {
        if (data == TutorialWidget.finishedEvent) {
            // finishedEvent restarts the dialog with start(false, 0).
            this.dialog.start(false, 0);
        } else if (data == TutorialWidget.LOCK) {
            // LOCK marks settings as configured and saves them, then clears the dialog under the
            // lock so paint() cannot render it at the same moment.
            GameScreen.settings.configured = true;
            this.game2.saveGame(0, 0);
            TutorialWidget old = this.dialog;
            synchronized(this.dialogLock) {
                this.dialog = null;
            }

            // onSelect() now sees configured settings and goes straight to the difficulty-based
            // choice; the old dialog is reset only after that.
            this.onSelect();
            old.reset();
        } else {
            // Page events are consumed here without further action.
            if (data == TutorialWidget.pageChangedEvent || data == TutorialWidget.pageDoneEvent) {
                return true;
            }

            return super.onMessage(data);
        }

        return true;
    }

    @Override
    public OptionDialog createDefaultScreen() {
        OptionDialog next = super.createDefaultScreen();
        // The failure dialog is built only when the base class has nothing to show; the flag is
        // cleared first so it appears once, and difficulty is reset to 0.
        if (next == GameContext.NONE && this.loadFailed) {
            this.loadFailed = false;
            GameScreen.menuIndex = 0;
            this.game2.setDifficulty((byte)0, true);
            // Kind 100 is the dialog that onData() drops when it is answered.
            next = OptionDialog.createTyped(game, 100, "The game failed to load.\nChoose the game type", GameScreen.gameTypeOptions);
        }

        return next;
    }

    @Override
    public void onSelect() {
        if (!GameScreen.settings.configured) {
            // The tutorial is 735 tall and centred vertically, with x at width - 750; for height
            // 1920 its y is (1920 - 735) >> 1 = 592.
            TutorialWidget tutorial = new TutorialWidget(game, this.width - 750, this.height - 735 >> 1, 735, new Integer(0));
            tutorial.start(true, 750);
            this.dialog = tutorial;
        } else {
            // Difficulties 1 to 3 start game mode 1 to 3 directly on screen 102, with mode 3
            // skipped when checkUnlock() returns true; difficulty 0 opens the game-type menu.
            switch(GameScreen.settings.difficulty) {
                case 0:
                    GameScreen.menuIndex = 0;
                    this.game2.setMenuAndShow("Choose the game type", new String[]{"Dynamic", "Neverending", "Easy-peasy"}, (byte)50);
                    break;
                case 1:
                    this.game2.gameMode = 1;
                    game.inputMode = 0;
                    this.game2.switchTo(102);
                    break;
                case 2:
                    this.game2.gameMode = 2;
                    game.inputMode = 0;
                    this.game2.switchTo(102);
                    break;
                case 3:
                    if (!this.game2.checkUnlock()) {
                        this.game2.gameMode = 3;
                        game.inputMode = 0;
                        this.game2.switchTo(102);
                    }
            }

        }
    }
}
