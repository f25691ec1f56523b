/*
 * Drives a paged tutorial panel that slides horizontally over 500 ms and loads the page texts and
 * images for one tutorial index. start() records the start time and a phase (1 entering, 2
 * leaving) and pauses the widget's own clock. Each paint() then moves the panel along the static
 * ease table until 500 ms have passed. When the slide finishes, an entering panel rests at baseX
 * and resumes its clock, while a leaving panel posts message 17 with LOCK to the canvas. Drawing
 * itself is delegated to PagedTextScreen.
 */
package com.melretia;

public final class TutorialWidget extends PagedTextScreen {
    /**
     * Shared object sent as the payload of the exit post, so receivers can recognise it by
     * identity.
     */
    public static final Object LOCK = new Object();
    /**
     * Easing factors where a value of 1024 yields the whole slide distance (the >> 10 below). It
     * must be non-null and non-empty whenever a slide is in progress.
     */
    public static int[] easeTable;
    private long startTime;
    /**
     * 0 is idle, 1 is sliding in, 2 is sliding out.
     */
    private int phase;
    public int pageIndex;
    /**
     * Slide distance, assigned only when entering; an exit slide reuses the value from the last
     * enter.
     */
    private int startX;
    /**
     * Resting x coordinate where an entering slide ends.
     */
    private int baseX;

    public TutorialWidget(GameContext game, int x, int y, int width, Object pageArg) {
        super(game, x, y, width, pageArg, game.canvas.defaultFont);
        this.baseX = x;
    }

    /**
     * Ignored while a slide is running. Pause is skipped if the widget is already paused, because
     * a second pause() would move pauseStart forward and resume() would then add too little paused
     * time. startTime comes from the canvas clock rather than the widget's paused clock, so the
     * slide keeps advancing during the pause.
     */
    public final void start(boolean isEnter, int exitDirection) {
        if (phase == 0) {
            startTime = game.canvas.elapsedTime();
            phase = isEnter ? 1 : 2;
            if (isEnter) {
                startX = exitDirection;
            }
            if (!isPaused()) {
                pause();
            }
        }
    }

    @Override
    public final boolean paint() {
        // Slide in (phase 1) or out (phase 2) over 500 ms
        if (phase != 0) {
            long now = game.canvas.elapsedTime();
            // Completion is detected on the first paint at or after 500 ms, and setting phase to 0
            // below makes it run only once.
            if (startTime + 500L <= now) {
                if (phase == 1) {
                    setTargetPosition(baseX, y);
                    if (isPaused()) {
                        resume();
                    }
                } else {
                    // Only the exit slide posts; the panel stays at its last eased position.
                    game.canvas.post(17, LOCK);
                }
                phase = 0;
            } else {
                // Progress stays below 500 here, so the index stays below easeTable.length. For a
                // 32-entry table at 250 ms the index is 32 * 250 / 500 = 16. A negative progress,
                // which happens when the clock reads earlier than startTime, is clamped to 0.
                int progress = (int) (now - startTime);
                int tableIndex = easeTable.length * progress / 500;
                if (tableIndex < 0) {
                    tableIndex = 0;
                }
                // If that entry held 512 and startX were 200, offset = 512 * 200 >> 10 = 100.
                int offset = easeTable[tableIndex] * startX >> 10;
                if (phase == 1) {
                    // Entering moves from baseX + startX toward baseX as the offset grows; with
                    // the numbers above the panel is at baseX + 100.
                    setTargetPosition(baseX + startX - offset, y);
                } else {
                    // Leaving runs the other way, from baseX toward baseX + startX.
                    setTargetPosition(baseX + offset, y);
                }
            }
        }

        // If the base paint throws, result stays true, so render marks the widget for repainting
        // on the next frame.
        boolean result = true;
        try {
            result = super.paint();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected final void loadContent(Object arg) {
        arrowIcon = GameCanvas.loadImage("tuta");
        panelHeight = 60;
        pageIcon = GameCanvas.loadImage("tut0");
        animFrames = new ImageBuffer[]{
                GameCanvas.loadImage("tut1"),
                GameCanvas.loadImage("tut2")
        };
        // Two rows of three numbers, matching the two animFrames images in count.
        frameTimings = new int[][]{
                {135, 152, 120},
                {136, 151, 120}
        };
        stepInterval = 50;
        originX = -1;
        background = GameCanvas.loadImage("tutx");
        // The starting posX is the panel's own width.
        posX = width;
        posY = 0;
        scrollStep = 24;
        pageIndex = ((Integer) arg).intValue();

        // Index 0, index 3, negatives and anything above 11 fall to default and show the four
        // introductory pages.
        switch (pageIndex) {
            default:
                pageTexts = new String[]{
                        "Hello! I'm Monkey and I will help you become the Bubble Master :) For starters, select the arrow key under this tex to view the next page. ",
                        "Very good! If you want to read the previous page again, select the left arrow. Now go to the next page (remember, it's the right arrow)",
                        "Perfect! Now, a few words about how to play. It's easy! Shoot the bubbles to gather 3 or more of the same color in order to pop them. The bubbles cannot reach the line on the bottom!",
                        "That's all for now. Choose the right arrow to pick the game mode. Different modes have different rules, but that's for later. Bye!"};
                break;
            case 1:
                pageTexts = new String[]{
                        "The map has 8 levels. If you complete them all, you're in for a surprise - A BUBBLE EXPLOSION! :)"};
                break;
            case 2:
                pageTexts = new String[]{
                        "Now you see the boards you have to finish to complete a level. ",
                        "You can start playing on the boards that are yellow.",
                        "Unfinished boards are displayed in grey. With each finished board, the grey ones will change to yellow and you will be able to start playing on them. ",
                        "The active board is marked with red. ",
                        "After finishing all the boards you can go to the next level by clicking an arrow in this area. ",
                        "To play the chosen board, press 'Play'. Good luck!"};
                break;
            case 4:
                pageTexts = new String[]{
                        "Wait up! That's not all! In this game mode you can use super powers!",
                        "Super powers can help you get out safe from any danger. But in order to use them you must buy them first!",
                        "You will pay for the powers and upgrades by using bubbles collected during the game. ",
                        "You can display the power screen by choosing option 'Powers'. For now, you don't have any bubbles so there's no need to look there.",
                        "Well then, game on! (select shown option)"};
                // Five flags line up with the five pages of this list; only the last is set.
                pageLocked = new boolean[]{false, false, false, false, true};
                break;
            case 5:
                pageTexts = new String[]{
                        "Here you can upgrade your powers. Super powers are very important because they makes your game easier.",
                        "You pay for the power upgrade by using the bubbles collected during the game.",
                        "You can see all your collected bubbles here...",
                        "... and the cost of power upgrade here.",
                        "(pssst... a grey bubble means you can use any bubble to upgrade the power)",
                        "Any power can be upgraded 10 times. The more times you upgrade it, the more efficient it will be. ",
                        "How do the super powers work? I can't tell you that. You will have to find out on your own.",
                        "That's all for now!"};
                break;
            case 6:
                pageTexts = new String[]{
                        "Oh! I see that you have enough bubbles for a power upgrade :)",
                        "If one of the icons blinks...",
                        "... just like that ...",
                        "... it means you can upgrade this power.",
                        "Try to upgrade the power now (click the power icon) or save the bubbles now to upgrade other powers. "};
                break;
            case 7:
                pageTexts = new String[]{
                        "Watch out! There's a skull on the board!",
                        "It looks like this and it's deadly.",
                        "If there's an explosion next to it, it's over :(",
                        "But there are ways to get rid of it safely. I'm sure you will handle this. Good luck!"};
                break;
            case 8:
                pageTexts = new String[]{
                        "Now you have plenty of bubbles and you can upgrade the power.",
                        "See? The power icons are blinking.",
                        "Go to the power screen to upgrade it. "};
                break;
            case 9:
                pageTexts = new String[]{
                        "You can play forever in this mode. Your task is to pop as many bubbles as possible. ",
                        "Here you can see all the bubbles you collected. ",
                        "When you finish the game, you can enter your name into the Ranking list and see the ranking of other players (you need network connection).",
                        "The bubbles cannot go past the line, or you lose!",
                        "Navigation: Tap the screen and I will direct the bubble in this direction.",
                        "Important! You can use super powers in this game mode!",
                        "To use the powers tap the icon",
                        "But before you use the powers, you must first upgrade them and then they must load.",
                        "You can do all this in the power screen.",
                        "That's all. Have fun!"};
                break;
            case 10:
                pageTexts = new String[]{
                        "In this game mode you must pop all the bubbles to finish the board.",
                        "You can see how much time you have to win a medal for this board on the clock.",
                        "If you do it before the time runs out, you will see a medal next to the clock.",
                        "The bubbles cannot go past the line, or you lose!",
                        "Navigation: Tap the screen and I will direct the bubble in this direction.",
                        "That's all. Have fun!"};
                break;
            case 11:
                pageTexts = new String[]{
                        "In this game mode you must pop a certain amount of the bubbles to finish the board.",
                        "Here you can see how many of them you need to collect and how many of them you already have.",
                        "You can see on the clock how many time you have left to finish the board and win a medal.",
                        "If you do it before the time runs out, you will see a medal next to the clock.",
                        "The bubbles cannot go past the line, or you lose!",
                        "Navigation: Tap the screen and I will direct the bubble in this direction.",
                        "Important! You can use the super powers in this game mode!",
                        "To use the powers tap the icon",
                        "JBut before you use the powers, you must first upgrade them and then they must load.",
                        "You can upgrade the powers when you have finished the board.",
                        "That's all. Have fun!"};
                break;
        }
    }
}
