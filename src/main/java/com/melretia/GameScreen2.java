/*
 * Runs the map, level-select, power-shop and end screens of a bubble game, laid out on a 1080 by
 * 1776 area. The static phase picks which screen paint, handleKey, onPointerAction, onData and
 * onFocusChanged serve: 1 is the animated map, 2 the level grid, 3 the powers and 4 the end
 * screen. changeStage swaps each screen's images when the phase changes. After construction,
 * start(true) applies the events a finished level left in BubbleGame.events, queues a result
 * dialog in pendingMedal and picks the next screen, while start(false) begins the map reveal.
 * Dialogs go through host with a mode byte, and the answer comes back through onData and
 * onFocusChanged, which switch on that mode; progress is written with host.saveGame and read back
 * by loadState.
 */
package com.melretia;

import java.io.ByteArrayInputStream;

public final class GameScreen2 extends Widget
{
	/**
	 * Four per-power flag bytes shared statically; loadState and level events of type 4 fill them,
	 * and setting up difficulty 2 zeroes them.
	 */
	public static byte[] powerFlags = new byte[4];

	/**
	 * Upgrade count per power, drawn as "n/10" under each power button; a purchase adds one, the
	 * next price row is fetched with the new count, and the button shows its lit frame once the
	 * count is above zero.
	 */
	public static byte[] powerCounts = new byte[4];

	/**
	 * Price row per power from BubbleGame.getLevelThresholds, five entries: [0] is an amount any
	 * bubble kinds may pay, [1] to [4] are amounts owed in kinds 3 to 6 specifically. Filled on
	 * entering phase 3 and nulled on leaving it.
	 */
	public static int[][] powerCosts = new int[4][];

	/**
	 * Holds 0 while changeStage swaps screens, so callbacks that switch on it do nothing during
	 * the swap; otherwise 1 map, 2 level grid, 3 powers, 4 end screen. Being static, it is shared
	 * by every instance.
	 */
	private static byte phase = 1;

	/**
	 * True while a dialog flow owns the screen; paint then holds back the rating and lives
	 * prompts, and drawPowers holds back its tutorials, so they cannot stack.
	 */
	private boolean dialogPending;

	private int[] buttonX;

	private int[] buttonY;

	private int[] buttonOffX;

	private int[] buttonOffY;

	private int[] labelX;

	private int[] labelY;

	private String levelText;

	private TutorialWidget popup;

	private boolean loadedFromSave;

	private final GameScreen host;

	private final BitmapFont font;

	private final BitmapFont smallFont;

	/**
	 * Sub-level of currentLevel that turns gold (5) when the player accepts a gold-medal offer in
	 * mode 13 or 14; -1 means none.
	 */
	private int pendingLevel;

	/**
	 * Progress cursor of the map animations: during the reveal mapRow is the path being drawn and
	 * mapCol the dot within it; the walk to the next level uses mapCol alone against
	 * pathX[currentLevel].
	 */
	private byte mapRow;

	private byte mapCol;

	/**
	 * Sub-state of the phase-1 map read by drawMap: 0 reveals the whole map dot by dot, 2 walks
	 * the path to the next level and unlocks it, 3 or 4 step to the next or previous level, 5
	 * waits and then opens the level grid.
	 */
	private byte transition;

	/**
	 * Screen position of each level node on the map, one per level, set by setDifficulty.
	 */
	private int[] nodeX;

	private int[] nodeY;

	/**
	 * Dot positions of the paths between nodes: row s joins node s to node s + 1, so there are
	 * levelCount - 1 rows, and pathY matches pathX row for row.
	 */
	private int[][] pathX;

	private int[][] pathY;

	/**
	 * Hit rectangles as {x, y, width, height}, built by start and tested with GameScreen.isInRect
	 * in onPointerAction.
	 */
	private int[] backHit;

	private int[] quitHit;

	private int[] levelHit;

	private ImageBuffer heartImage;

	private ImageBuffer goldMedalImage;

	private ImageBuffer silverMedalImage;

	private ImageBuffer bronzeMedalImage;

	private ImageBuffer shadowImage;

	private ImageBuffer bubbleImage;

	private ImageBuffer bubbleMonoImage;

	private ImageBuffer bubbleSmallImage;

	private ImageBuffer selectImage;

	private ImageBuffer bgImage;

	private ImageBuffer passImage;

	private ImageBuffer noPassImage;

	private ImageBuffer selImage;

	private ImageBuffer arrowLeftImage;

	private ImageBuffer arrowRightImage;

	private ImageBuffer endPanelImage;

	private float frameDelta;

	private long lastFrameTime;

	/**
	 * Result dialog to show at the next MESSAGE_WAKE: 1 gold with saving off, 2 silver, 3 bronze,
	 * 4 completed, 5 goal not met, 6 gold with saving on; 0 means none, and onMessage resets it
	 * after showing.
	 */
	private int pendingMedal;

	private String[] levelLabels;

	/**
	 * Set once the rating prompt has been shown, so paint asks at most once per instance.
	 */
	private boolean announced;

	/**
	 * Motion formula for the end-screen bubbles, read by placeBubble and bubblePosition: 0 is a
	 * fountain that rises and falls, 1 a straight-line burst.
	 */
	private int bubbleMode;

	private int[] prevHit;

	private int[] powerHitFirst;

	private int[] powerHitSecond;

	private int[] powerHitThird;

	private int[] powerHitFourth;

	/**
	 * Bubbles per kind that a lesser result held back and that taking the gold-medal offer gives
	 * back; computeGain fills it and mode 14 adds it to scores. Only difficulty 2 allocates it.
	 */
	private int[] powerDelta;

	private String totalText;

	private ImageBuffer mapImage;

	private ImageBuffer mapPathImage;

	private ImageBuffer mapPathDoneImage;

	private ImageBuffer mapNodeImage;

	private ImageBuffer mapNodeDoneImage;

	private ImageBuffer mapNodeSelImage;

	private ImageBuffer softButtonImage;

	/**
	 * End-screen particle state for bubbleCount bubbles: start point, speed terms whose meaning
	 * depends on bubbleMode, and start time in milliseconds.
	 */
	private int bubbleCount;

	private int[] bubbleX;

	private int[] bubbleY;

	private float[][] bubbleSpeedX;

	private float[][] bubbleSpeedY;

	private long[] bubbleStart;

	/**
	 * Per bubble {frame, frameCount}: placeBubble picks the frame at random from the count, and
	 * paint multiplies it by 45 to pick the sprite column.
	 */
	private int[][] bubbleSlots;

	/**
	 * Two-slot result buffer reused by every bubblePosition call, so a returned position is valid
	 * only until the next call.
	 */
	private int[] bubbleTmp;

	public int difficulty;

	/**
	 * Progress per level and sub-level: 0 locked, 1 unlocked, 2 completed, 3 bronze, 4 silver, 5
	 * gold; a received 6 is stored as 5.
	 */
	public byte[][] levelStars;

	/**
	 * Level shown on the map and in the grid, from 0 to levelCount - 1.
	 */
	public byte currentLevel;

	/**
	 * Selected grid cell, from 0 to levelSize[currentLevel] - 1; -1 stands for the previous-level
	 * arrow and levelSize[currentLevel] for the next-level arrow.
	 */
	public byte levelIndex;

	public int levelCount;

	public byte[] levelSize;

	public int[] levelGoals;

	/**
	 * Remaining lives, kept non-negative through setLives; paint offers five more once it reaches
	 * zero.
	 */
	public byte lives;

	/**
	 * Checked at the top of paint; when true the frame is skipped after the frame clock is
	 * updated.
	 */
	public volatile boolean paused;

	/**
	 * True only while paint is drawing; it is set before drawing starts and cleared in its finally
	 * block.
	 */
	public volatile boolean drawing;

	/**
	 * Time at which blinkOn next flips; while a tutorial is shown, paint moves it 250 ms ahead on
	 * each flip.
	 */
	public static long blinkDeadline;

	public static boolean blinkOn;

	public static boolean musicOn;

	/**
	 * Which tutorial highlight paint and drawPowers outline in red, set from the tutorial page in
	 * onMessage; 0 means none.
	 */
	public static int screenState;

	/**
	 * Power under the selection frame in phase 3, from 0 to 3, wrapping at both ends.
	 */
	public static int selectedPower;

	/**
	 * Flash ticks since checkPowerWins last reset it; updatePowerFlash stops the flash once it
	 * passes 6.
	 */
	public static byte pulseCount;

	/**
	 * Seven-entry charge per bubble kind planned by tryBuyPowers; the confirm answer in mode 17
	 * subtracts it from scores and then drops it.
	 */
	public static int[] powerCost;

	public static boolean canUpgrade;

	/**
	 * Bit n is set when checkPowerWins finds power n affordable; updatePowerFlash blinks those
	 * buttons and clears the mask when the flash ends.
	 */
	public static byte upgradeMask;

	public static boolean flashOn;

	/**
	 * Seconds accumulated towards the next 0.3 s flash tick.
	 */
	public static float flashTimer;

	private float animTime = 0f;

	private float transitionTime = 0.0f;

	private ImageBuffer[] powerImages = new ImageBuffer[4];

	public boolean failed;

	/**
	 * Collected bubbles for each of the seven kinds, spent on power upgrades and shown in phase 3.
	 */
	public long[] scores;

	/**
	 * Guards popup between paint, which renders it, and onMessage, which clears it.
	 */
	private Object lock;

	/**
	 * Whether automatic saving is on; it is copied from the settings and turned on when the player
	 * accepts saving in modes 12 to 14.
	 */
	public boolean saveEnabled;

	/**
	 * scores must exist before setDifficulty clears it, so that call comes last; both fonts are
	 * borrowed from host.
	 */
	public GameScreen2(GameContext context, GameScreen host, int difficulty)
	{
		super(context, 1080, 1776);
		this.host = host;
		this.font = host.bigFont;
		this.smallFont = host.font;
		this.pendingLevel = -1;
		upgradeMask = 0;
		this.scores = new long[7];
		this.lock = new Object();
		this.saveEnabled = GameScreen.settings.gameSaved;
		setDifficulty(difficulty);
	}

	/**
	 * Clamps a negative value to zero, so losing a life at zero lives leaves lives at 0.
	 */
	private void setLives(byte value)
	{
		if (value < 0)
		{
			lives = 0;
		}
		else
		{
			lives = value;
		}
	}

	/**
	 * Builds the map tables for the difficulty and wipes progress: three lives, every sub-level
	 * locked except the first of level 0, all scores zero, and the cursor on level 0, cell 0. Only
	 * difficulties 1 and 2 have tables here.
	 */
	private void setDifficulty(int difficulty)
	{
		this.difficulty = difficulty;
		setLives((byte) 3);
		switch (this.difficulty)
		{
		// Eight levels with 16, 16, 16, 16, 16, 6, 6 and 6 sub-levels; levelGoals holds the
		// per-level goal quoted in the "you need ... gold medals" messages.
		case 1:
			levelCount = 8;
			levelSize = new byte[]
			{ 16, 16, 16, 16, 16, 6, 6, 6 };
			levelGoals = new int[]
			{ 8, 10, 14, 16, 16, 6, 6, 0 };
			nodeX = new int[]
			{ 388, 529, 665, 826, 607, 477, 266, 152 };
			nodeY = new int[]
			{ 1121, 1158, 921, 899, 596, 606, 759, 780 };
			pathX = new int[][]
			{
					{ 441, 471, 503 },
					{ 591, 607, 615, 618, 626, 640, 661 },
					{ 734, 768, 801 },
					{ 887, 919, 937, 937, 919, 899, 875, 852, 824, 793, 763, 733, 703, 672 },
					{ 581, 546 },
					{ 453, 428, 415, 411, 396, 367, 334 },
					{ 281, 254, 220, 189 } };
			pathY = new int[][]
			{
					{ 1168, 1190, 1195 },
					{ 1149, 1121, 1091, 1061, 1031, 1003, 976 },
					{ 941, 936, 929 },
					{ 891, 883, 855, 826, 799, 774, 748, 720, 696, 675, 660, 645, 630, 620 },
					{ 613, 615 },
					{ 628, 645, 673, 701, 733, 760, 764 },
					{ 816, 834, 839, 834 } };
			break;
		case 2:
			// Only this mode allocates powerDelta, which the difficulty-2 medal offers fill, and
			// it clears the shared power counts and flags.
			powerDelta = new int[7];
			levelCount = 8;
			levelSize = new byte[]
			{ 16, 12, 12, 12, 8, 8, 8, 4 };
			levelGoals = new int[]
			{ 8, 8, 10, 10, 7, 7, 8, 0 };
			for (int w = 0; w < 4; w++)
			{
				powerCounts[w] = 0;
				powerFlags[w] = 0;
			}
			nodeX = new int[]
			{ 100, 223, 478, 607, 541, 476, 666, 743 };
			nodeY = new int[]
			{ 826, 822, 606, 596, 1041, 1148, 916, 769 };
			pathX = new int[][]
			{
					{ 164, 196 },
					{ 286, 307, 334, 367, 399, 411, 411, 415, 428, 453 },
					{ 558 },
					{ 613, 604, 595, 591, 588, 590, 585, 574, 549, 521, 514, 532, 563, 588, 585, 563 },
					{ 541, 522 },
					{ 535, 568, 600, 630, 650, 654, 657, 673, 693, 695, 668, 638, 647 },
					{ 712, 725, 739, 749 } };
			pathY = new int[][]
			{
					{ 850, 856 },
					{ 813, 786, 764, 760, 757, 730, 701, 672, 645, 628 },
					{ 625 },
					{ 654, 681, 710, 739, 770, 801, 831, 862, 881, 900, 927, 948, 946, 961, 988, 1012 },
					{ 1099, 1128 },
					{ 1188, 1182, 1171, 1153, 1126, 1095, 1064, 1038, 1013, 985, 975, 970, 945 },
					{ 896, 871, 848, 825 } };
			break;
		}
		// Fresh star arrays sized by levelSize discard any earlier progress; loadState calls this
		// only when the saved difficulty differs.
		this.levelStars = new byte[levelCount][];
		for (int s = 0; s < levelCount; s++)
		{
			levelStars[s] = new byte[levelSize[s]];
			for (int w = 0; w < levelSize[s]; w++)
				levelStars[s][w] = 0;
		}
		// Unlocks the first sub-level of level 0 so play can begin.
		levelStars[0][0] = 1;
		for (int w = 0; w < 7; w++)
			scores[w] = 0;
		currentLevel = 0;
		levelIndex = 0;
		musicOn = GameScreen.settings.musicOn;
	}

	/**
	 * Respawns one end-screen bubble with a random start point and speed. Mode 0 starts near x 436
	 * at y 726 with a signed horizontal speed, a rise height and a rise rate. Mode 1 starts at
	 * (517, 865) with speed magnitude f, an x part below f and a y part that keeps the vector
	 * length at f: f = 300 with an x part of 180 gives a y part of 240.
	 */
	private void placeBubble(int index, long startTime)
	{
		switch (bubbleMode)
		{
		case 0:
			bubbleX[index] = GameScreen.randomInt(161) + 436;
			bubbleY[index] = 726;
			bubbleStart[index] = startTime;
			bubbleSpeedX[index][0] = 90.0f + GameScreen.randomInt(135);
			if (GameScreen.randomInt(2) == 0)
				bubbleSpeedX[index][0] = -bubbleSpeedX[index][0];
			bubbleSpeedY[index][0] = GameScreen.randomInt(232) + 488;
			bubbleSpeedY[index][1] = GameScreen.randomInt(20) + 90;
			break;
		case 1:
			bubbleX[index] = 517;
			bubbleY[index] = 982 - 117;
			bubbleStart[index] = GameScreen.randomInt(100) + startTime;
			float f = 225.0f + GameScreen.randomInt(450);
			bubbleSpeedX[index][0] = GameScreen.randomInt((int) f);
			bubbleSpeedY[index][0] = (float) Math.sqrt(f * f - bubbleSpeedX[index][0] * bubbleSpeedX[index][0]);
			if (GameScreen.randomInt(2) == 0)
				bubbleSpeedX[index][0] = -bubbleSpeedX[index][0];
			if (GameScreen.randomInt(2) == 0)
				bubbleSpeedY[index][0] = -bubbleSpeedY[index][0];
			break;
		default:
			return;
		}
		// Picks the sprite frame from the count in bubbleSlots[index][1]; the default case returns
		// before this, so mode 2 leaves the frame untouched.
		bubbleSlots[index][0] = GameScreen.randomInt(bubbleSlots[index][1]);
	}

	/**
	 * Allocates 60 bubbles and places each one, then delays each start by a random offset so they
	 * do not launch together: randomInt(2500) ms in mode 0 (1000 * 5 / 2) and randomInt(100) ms in
	 * mode 1. Mode 2 allocates no speed arrays, and placeBubble leaves those bubbles at zero.
	 * slots is kept by reference.
	 */
	private void initBubbles(int mode, long startTime, int[][] slots)
	{
		this.bubbleMode = mode;
		this.bubbleCount = 60;
		this.bubbleTmp = new int[2];
		this.bubbleX = new int[60];
		this.bubbleY = new int[60];
		this.bubbleSpeedX = new float[60][];
		this.bubbleSpeedY = new float[60][];
		this.bubbleSlots = slots;
		this.bubbleStart = new long[60];
		int offset = 0;
		for (int s = 0; s < 60; s++)
		{
			offset = 0;
			switch (mode)
			{
			case 0:
				bubbleSpeedX[s] = new float[1];
				bubbleSpeedY[s] = new float[2];
				offset = GameScreen.randomInt(1000 * 5 / 2);
				break;
			case 1:
				bubbleSpeedX[s] = new float[1];
				bubbleSpeedY[s] = new float[1];
				offset = GameScreen.randomInt(100);
				break;
			case 2:
				break;
			}
			placeBubble(s, startTime);
			bubbleStart[s] += offset;
		}
	}

	/**
	 * Copies the scores into powerList, scaled by mode: a quarter (shift by 2) for 3, a half for
	 * 4, unchanged for 5 and 6; any other mode leaves powerList as it was. A score of 40 gives 10
	 * in mode 3 and 20 in mode 4.
	 */
	public static final void scaleScores(int mode, long[] scoreList, int[] powerList)
	{
		switch (mode)
		{
		case 3:
			for (int w = 0; w < 7; w++)
				powerList[w] = (int) (scoreList[w] >> 2);
			break;
		case 4:
			for (int w = 0; w < 7; w++)
				powerList[w] = (int) (scoreList[w] >> 1);
			break;
		case 5:
		case 6:
			for (int w = 0; w < 7; w++)
				powerList[w] = (int) scoreList[w];
			break;
		}
	}

	/**
	 * Works out what buying power n would cost in each of the seven kinds and asks the player:
	 * mode 17 with the planned charge in powerCost when it is affordable, mode 11 otherwise.
	 * Affordable means kinds 3 to 6 each cover price[1] to price[4], and all kinds minus those
	 * four prices cover price[0]. An exception, such as a missing price row, ends the attempt with
	 * no dialog.
	 */
	public static void tryBuyPowers(GameScreen host, int n, long[] scores, ImageBuffer soloImage)
	{
		try
		{

			// check if you have enough bubbles for the selected power
			boolean buy = true;
			if (powerCosts != null)
			{
				// An existing powerCost is reused after zeroing, so a plan left from an earlier
				// attempt does not add to this one.
				if (powerCost == null)
					powerCost = new int[7];
				else
					for (int w = 0; w < 7; w++)
						powerCost[w] = 0;
				if (powerCost == null || scores == null)
					buy = false;
				else
				{
					if (powerCosts[n][0] <= 0 || powerCosts[n][0] <= (scores[0] + scores[1] + scores[2] + scores[3] + scores[4] + scores[5] + scores[6] - powerCosts[n][1] - powerCosts[n][2]
							- powerCosts[n][3] - powerCosts[n][4]));
					else
						buy = false;
					if (powerCosts[n][1] <= 0 || powerCosts[n][1] <= scores[3]);
					else
						buy = false;
					if (powerCosts[n][2] <= 0 || powerCosts[n][2] <= scores[4]);
					else
						buy = false;
					if (powerCosts[n][3] <= 0 || powerCosts[n][3] <= scores[5]);
					else
						buy = false;
					if (powerCosts[n][4] <= 0 || powerCosts[n][4] <= scores[6]);
					else
						buy = false;
					if (buy)
					{
						// the kinds with their own price are charged exactly
						powerCost[3] = powerCosts[n][1];
						powerCost[4] = powerCosts[n][2];
						powerCost[5] = powerCosts[n][3];
						powerCost[6] = powerCosts[n][4];
						// totalCost is the part payable in any kind; it goes to kinds 0 to 2 when
						// those three hold enough between them.
						int totalCost = powerCosts[n][0];
						if (totalCost <= (scores[0] + scores[1] + scores[2]))
						{
							// spread the free cost evenly over the first three kinds
							while (totalCost > 0)
							{
								int availCount = 0;
								for (int w = 0; w < 3; w++)
								{
									if (scores[w] - powerCost[w] > 0)
										availCount++;
								}
								// If every kind is spent while cost remains, the purchase is
								// refused.
								if (availCount == 0)
								{
									buy = false;
									break;
								}
								// Each pass gives every kind with bubbles left a share n0, the
								// remaining cost divided by that count and rounded up; a kind
								// holding less than n0 gives all it has. A total of 10 over kinds
								// holding 5, 2 and 9 gives n0 = 4: kind 0 pays 4, kind 1 its 2 and
								// kind 2 the last 4, for a charge of 4, 2, 4.
								int n0 = totalCost / availCount;
								if (totalCost % availCount > 0)
									n0++;
								for (int w = 0; w < 3; w++)
								{
									if (scores[w] - powerCost[w] > 0)
									{
										if (scores[w] - powerCost[w] >= n0)
										{
											// Clips the share so no more than the remaining cost
											// is charged.
											if (totalCost < n0)
												n0 = totalCost;
											powerCost[w] += n0;
											totalCost -= n0;
										}
										else
										{
											if (totalCost < scores[w] - powerCost[w])
											{
												powerCost[w] = (totalCost + powerCost[w]);
												totalCost = 0;
												continue;
											}
											totalCost -= (scores[w] - powerCost[w]);
											powerCost[w] = (int) scores[w];
										}
									}
								}
							}
						}
						else
						{
							// use up the first three kinds and spread the rest over the others
							totalCost -= scores[0];
							powerCost[0] = (int) scores[0];
							totalCost -= scores[1];
							powerCost[1] = (int) scores[1];
							totalCost -= scores[2];
							powerCost[2] = (int) scores[2];
							// The remainder is spread over kinds 3 to 6, on top of the exact
							// prices already in powerCost, with the same rounded-up share rule.
							while (totalCost > 0)
							{
								int availCount = 0;
								for (int w = 3; w < 7; w++)
								{
									if (scores[w] - powerCost[w] > 0)
										availCount++;
								}
								if (availCount == 0)
								{
									buy = false;
									break;
								}
								int n0 = totalCost / availCount;
								if (totalCost % availCount > 0)
									n0++;
								for (int w = 3; w < 7; w++)
								{
									if (scores[w] - powerCost[w] > 0)
									{
										if (scores[w] - powerCost[w] >= n0)
										{
											if (totalCost < n0)
												n0 = totalCost;
											powerCost[w] += n0;
											totalCost -= n0;
										}
										else
										{
											if (totalCost < scores[w] - powerCost[w])
											{
												powerCost[w] = (totalCost + powerCost[w]);
												totalCost = 0;
												continue;
											}
											totalCost -= (scores[w] - powerCost[w]);
											powerCost[w] = (int) scores[w];
										}
									}
								}
							}
						}
						// Final guard: a plan that charges any kind more than it holds turns into
						// the not-enough question.
						for (int n3 = 0; n3 < 7; n3++)
						{
							if (powerCost[n3] > scores[n3])
							{
								buy = false;
								break;
							}
						}
					}
				}
				if (!buy)
				{
					// display upgrade screen fail
					BubbleGame.upgradePower = (byte) n;
					host.setMenuAndShow("You don't have enough bubbles." + " Do you still want to upgrade powers?", GameScreen.yesNoOptions, (byte) 11);
				}
				else
				{
					// display upgrade screen confirm
					int h = OptionDialog.computeHeight(host.context);
					// The confirm dialog stacks a heading, a NumberRow of the seven planned
					// charges drawn with soloImage, and the question; the yes answer in onData
					// mode 17 pays.
					WrappedTextWidget s1 = new WrappedTextWidget(host.context, 0, 0, h, "The cost of powers upgrade:", host.dialogFont);
					NumberRow r = NumberRow.create(host.context, h, soloImage, powerCost);
					WrappedTextWidget s2 = new WrappedTextWidget(host.context, 0, 0, h, "Do you want to upgrade?", host.dialogFont);
					host.setMenuWithItems(GameScreen.yesNoOptions, new Widget[]
					{ s1, r, s2 }, (byte) 17, true);
				}

			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Draws every level node and the path leading into it. With animate on, the current node flips
	 * between the done and selected images every half second: (int)(animTime * 2) is 0 for the
	 * first half of each second and 1 for the second. A path is drawn as done when the node it
	 * leads to is current or unlocked.
	 */
	private void drawBubbles(int[] nodeX, int[] nodeY, int[][] pathX, int[][] pathY, boolean animate)
	{
		boolean completed = false;
		for (int s = 0; s < levelCount; s++)
		{
			completed = false;
			if (currentLevel == s)
			{
				if (animate && ((int) (animTime * 2) & 1) != 1)
				{
					graphics.drawImage(mapNodeDoneImage, nodeX[s], nodeY[s], 0);
				}
				else
				{
					graphics.drawImage(mapNodeSelImage, nodeX[s], nodeY[s], 0);
				}
				completed = true;
			}
			else if (levelStars[s][0] != 0)
			{
				graphics.drawImage(mapNodeDoneImage, nodeX[s], nodeY[s], 0);
				completed = true;
			}
			else
			{
				graphics.drawImage(mapNodeImage, nodeX[s], nodeY[s], 0);
			}
			if (s > 0)
			{
				for (int w = 0; w < pathX[s - 1].length; w++)
				{
					if (completed)
					{
						graphics.drawImage(mapPathDoneImage, pathX[s - 1][w], pathY[s - 1][w], 0);
					}
					else
					{
						graphics.drawImage(mapPathImage, pathX[s - 1][w], pathY[s - 1][w], 0);
					}
				}
			}
		}
	}

	/**
	 * For each power not already marked in finished (a null finished checks all four), checks that
	 * kinds 3 to 6 each cover their own price and that their leftovers plus kinds 0 to 2 cover
	 * price[0]. For example, scores[3] = 5 against a price of 3 leaves 2 towards the total. Each
	 * affordable power sets canUpgrade and its upgradeMask bit and is marked in finished;
	 * pulseCount is reset so the flash starts over. A missing price row skips that power.
	 */
	public static void checkPowerWins(long[] scores, boolean[] finished)
	{
		canUpgrade = false;
		upgradeMask = 0;
		pulseCount = 0;
		int[] tempCost = null;
		for (int n = 0; n < 4; n++)
		{
			try
			{
				if (finished != null && finished[n])
					continue;
				tempCost = powerCosts[n];
				long h = scores[6] - tempCost[4];
				long h1 = scores[5] - tempCost[3];
				long h2 = scores[4] - tempCost[2];
				long h3 = scores[3] - tempCost[1];
				if (h >= 0 && h1 >= 0 && h2 >= 0 && h3 >= 0)
				{
					if (h + h1 + h2 + h3 + scores[2] + scores[1] + scores[0] >= tempCost[0])
					{
						canUpgrade = true;
						upgradeMask |= 1 << n;
						// remember that this power was already reported
						if (finished != null)
							finished[n] = true;
					}
				}
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Global sub-level number: the sizes of all earlier levels plus index. On difficulty 1, level
	 * 2 cell 3 gives 16 + 16 + 3 = 35.
	 */
	private int levelOffset(int level, int index)
	{
		int offset = 0;
		for (int n = 0; n < level; n++)
			offset += levelSize[n];
		return offset + index;
	}

	/**
	 * Drops the images and texts of the current screen, calls System.gc, loads those of next, and
	 * publishes next in phase last. Passing 0 only releases; resetAfterLoss passes 0 and then the
	 * old stage to rebuild a screen in place.
	 */
	private void changeStage(byte next)
	{
		byte current = phase;
		phase = 0;
		switch (current)
		{
		case 2:
			goldMedalImage = null;
			silverMedalImage = null;
			bronzeMedalImage = null;
			shadowImage = null;
			passImage = null;
			noPassImage = null;
			selImage = null;
			arrowLeftImage = null;
			arrowRightImage = null;
			levelLabels = null;
			levelText = null;
			System.gc();
			break;
		case 3:
			for (int w = 0; w < 4; w++)
			{
				powerImages[w] = null;
				powerCosts[w] = null;
			}
			bubbleSmallImage = null;
			bubbleMonoImage = null;
			bubbleImage = null;
			selectImage = null;
			totalText = null;
			System.gc();
			break;
		case 4:
			bubbleMonoImage = null;
			endPanelImage = null;
			this.bubbleX = null;
			this.bubbleY = null;
			this.bubbleStart = null;
			this.bubbleTmp = null;
			if (this.bubbleSpeedX != null)
			{
				for (int n = 0; n < this.bubbleSpeedX.length; n++)
					this.bubbleSpeedX[n] = null;
				this.bubbleSpeedX = null;
			}
			if (this.bubbleSpeedY != null)
			{
				for (int n = 0; n < this.bubbleSpeedY.length; n++)
					this.bubbleSpeedY[n] = null;
				this.bubbleSpeedY = null;
			}
			if (this.bubbleSlots != null)
			{
				for (int n = 0; n < this.bubbleSlots.length; n++)
					this.bubbleSlots[n] = null;
			}
			System.gc();
			break;
		}
		switch (next)
		{
		case 2:
			goldMedalImage = GameScreen.loadImage("s_mg");
			silverMedalImage = GameScreen.loadImage("s_ms");
			bronzeMedalImage = GameScreen.loadImage("s_mb");
			shadowImage = GameScreen.loadImage("s_mshadow");
			passImage = GameScreen.loadImage("s_pass");
			noPassImage = GameScreen.loadImage("s_nopass");
			selImage = GameScreen.loadImage("s_sel");
			arrowRightImage = GameScreen.loadImage("ara");
			arrowLeftImage = GameScreen.loadImage("arb");
			// Heading such as "Level 3 of 8", plus one-based labels for the grid cells.
			levelText = new StringBuffer(20).append("Level ").append(currentLevel + 1).append(" of ").append(levelCount).toString();
			levelLabels = new String[levelSize[currentLevel]];
			for (int n = 0; n < levelLabels.length; n++)
			{
				levelLabels[n] = Integer.toString(n + 1);
			}
			break;
		case 3:
			for (int w = 0; w < 4; w++)
			{
				powerImages[w] = GameScreen.loadImage("m" + w);
				// Price rows follow the current upgrade counts; checkPowerWins then flags the
				// affordable powers for flashing.
				powerCosts[w] = BubbleGame.getLevelThresholds(w, powerCounts[w], difficulty);
			}
			bubbleSmallImage = GameScreen.loadImage("bubs");
			bubbleMonoImage = GameScreen.loadImage("bubm");
			bubbleImage = GameScreen.loadImage("bub");
			selectImage = GameScreen.loadImage("sel");
			checkPowerWins(scores, null);
			long n = 0;
			for (int w = 0; w < 7; w++)
				n += scores[w];
			totalText = Long.toString(n);
			break;
		case 4:
			bubbleMonoImage = GameScreen.loadImage("bubm");
			long t = adjustedTime(game.canvas.elapsedTime());
			// Difficulty 2 uses the fountain motion and one end panel, the others use the burst
			// and another; each bubble gets {0, 7}, so sprite frames are drawn from a count of 7.
			if (difficulty == 2)
			{
				int[][] a = new int[60][];
				for (int w = 0; w < 60; w++)
					a[w] = new int[]
					{ 0, 7 };
				endPanelImage = GameScreen.loadImage("e1");
				initBubbles(0, t, a);
			}
			else
			{
				int[][] a = new int[60][];
				for (int w = 0; w < 60; w++)
					a[w] = new int[]
					{ 0, 7 };
				endPanelImage = GameScreen.loadImage("e0");
				initBubbles(1, t, a);
			}
			break;
		}
		phase = next;
	}

	/**
	 * Handles keys by screen, only when usesState is set. In phase 3, -3 and -4 move the power
	 * selection with wrap-around, -5 tries to buy it unless a menu is open, and -7 returns to the
	 * grid. Codes 55, 42, 35 and 57 select powers 0, 1, 2 and 3 and loop once more as -5 to buy at
	 * once. Phase 4 answers -7 with the game-completed dialog (mode 61), and phase 2 goes to
	 * handleAction.
	 */
	private void handleKey(int action)
	{
		if (usesState)
		{
			switch (phase)
			{
			case 3:
				while (true)
				{
					game.pollInput();
					switch (action)
					{
					case -3:
						if (selectedPower > 0)
							selectedPower--;
						else
							selectedPower = 3;
						break;
					case -4:
						if (selectedPower < 3)
							selectedPower++;
						else
							selectedPower = 0;
						break;
					case -5:
						if (!host.hasMenu())
						{
							tryBuyPowers(host, selectedPower, scores, bubbleMonoImage);
						}
						break;
					case -7:
						changeStage((byte) 2);
						break;
					case 35:
						selectedPower = 2;
						action = -5;
						continue;
					case 42:
						selectedPower = 1;
						action = -5;
						continue;
					case 55:
						selectedPower = 0;
						action = -5;
						continue;
					case 57:
						selectedPower = 3;
						action = -5;
						continue;
					}
					break;
				}
				break;
			case 4:
				if (action == -7)
				{
					host.setMenuAndShow("Game completed!\nCongratulations!" + "\nYou can learn about other game modes.", GameScreen.defaultLabels, (byte) 61);
				}
				break;
			case 2:
				handleAction(action);
				break;
			case 1:
				break;
			}
		}
	}

	/**
	 * Position of a bubble at time ms, or null before it starts. Mode 0 follows y = y0 + A * u *
	 * (u - 2) with u = rate * seconds / 100, a parabola that rises A pixels by u = 1 and comes
	 * back to y0 at u = 2: rate 100 and A 500 put it at 726 - 500 = 226 after one second. A bubble
	 * that leaves the 1080 by 1776 area is respawned and gives null for that frame.
	 */
	private int[] bubblePosition(int index, long time)
	{
		if (time < bubbleStart[index])
			return null;
		float f = (time - bubbleStart[index]) / 1000f;
		int x = 0, y = 0;
		switch (bubbleMode)
		{
		case 0:
			x = bubbleX[index] + (int) (bubbleSpeedX[index][0] * f);
			y = bubbleY[index] + (int) ((bubbleSpeedY[index][1] * f / 100f) * (bubbleSpeedY[index][1] * f / 100f - 2) * bubbleSpeedY[index][0]);
			if (y >= 1776 || x + 45 < 0 || x >= 1080)
			{
				placeBubble(index, time);
				return null;
			}
			break;
		case 1:
			x = bubbleX[index] + (int) (bubbleSpeedX[index][0] * f);
			y = bubbleY[index] + (int) (bubbleSpeedY[index][0] * f);
			if (x + 45 < 0 || y + 45 < 0 || x >= 1080 || y >= 1776)
			{
				placeBubble(index, time);
				return null;
			}
			break;
		}
		this.bubbleTmp[0] = x;
		this.bubbleTmp[1] = y;
		return this.bubbleTmp;
	}

	/**
	 * Advances the flash every 0.3 s while upgradeMask is set, keeping the remainder, so 0.35 s
	 * leaves 0.05. The first six ticks toggle flashOn and the seventh clears the mask. The four
	 * buttons are then drawn from the power images: the first 202-pixel frame when lit, the frame
	 * at x 2222 when dark. A flashing power follows flashOn, and the others are lit once upgraded.
	 */
	private void updatePowerFlash()
	{
		if (upgradeMask != 0)
		{
			flashTimer += frameDelta;
			if (flashTimer >= 0.3f)
			{
				if (pulseCount++ >= 6)
				{
					upgradeMask = 0;
				}
				else
				{
					flashTimer -= (int) (flashTimer / 0.3f) * 0.3f;
					flashOn = !flashOn;
				}
			}
		}
		for (int w = 0; w < 4; w++)
		{
			if ((upgradeMask & 1 << w) != 0 ? flashOn : powerCounts[w] > 0)
				graphics.drawRegion(powerImages[w], 0, 0, 202, 202, 0, buttonX[w], buttonY[w], 0);
			else
				graphics.drawRegion(powerImages[w], 2222, 0, 202, 202, 0, buttonX[w], buttonY[w], 0);
		}
	}

	/**
	 * Grid navigation over four columns plus the two arrow positions. -1 and -2 move a row up or
	 * down; -1 from an arrow jumps to the last cell, and -2 below the last row goes to the
	 * next-level arrow when there is a next level, else to the previous arrow. -3 and -4 step
	 * through cells and arrows: left from cell 0 reaches the previous arrow, except on level 0
	 * where it wraps to the last cell. -5 and -7 activate the selection, and -6 opens the power
	 * shop on difficulty 2.
	 */
	private void handleAction(int n)
	{
		game.pollInput();
		switch (n)
		{
		case -1:
			if (levelIndex >= 0 && levelIndex < levelSize[currentLevel])
			{
				if (levelIndex >= 4)
					levelIndex -= 4;
			}
			else
				levelIndex = (byte) (levelSize[currentLevel] - 1);
			break;
		case -2:
			if (levelIndex >= 0 && levelIndex < levelSize[currentLevel])
			{
				if (levelIndex + 4 < levelSize[currentLevel])
					levelIndex += 4;
				else if (currentLevel < levelCount - 1)
					levelIndex = levelSize[currentLevel];
				else
					levelIndex = -1;
			}
			break;
		case -3:
			if (levelIndex != levelSize[currentLevel])
			{
				if (levelIndex >= 0 && (levelIndex != 0 || currentLevel != 0))
					levelIndex--;
				else
					levelIndex = (byte) (levelSize[currentLevel] - 1);
			}
			else
			{
				if (currentLevel <= 0)
					levelIndex = (byte) (levelSize[currentLevel] - 1);
				else
					levelIndex = -1;
			}
			break;
		case -4:
			if (levelIndex < 0)
			{
				if (currentLevel < levelCount - 1)
					levelIndex = levelSize[currentLevel];
				else
					levelIndex = 0;
			}
			else if (levelIndex < levelSize[currentLevel])
			{
				if (currentLevel != levelCount - 1 || levelIndex < levelSize[currentLevel] - 1)
					levelIndex++;
			}
			break;
		case -5: // play level
		case -7:
			if (!host.hasMenu())
			{
				// On the next arrow, moving on needs the level's last cell to hold a result from 2
				// to 6; otherwise mode 21 asks to finish the level first.
				if (levelIndex == levelSize[currentLevel])
				{
					if (levelStars[currentLevel][levelIndex - 1] == 2 || levelStars[currentLevel][levelIndex - 1] == 3 || levelStars[currentLevel][levelIndex - 1] == 4
							|| levelStars[currentLevel][levelIndex - 1] == 5 || levelStars[currentLevel][levelIndex - 1] == 6)
					{
						if (currentLevel < levelCount - 1)
						{
							if (Integer.MAX_VALUE >= levelGoals[currentLevel])
							{
								advanceLevel();
							}
							else
							{
								host.setMenuAndShow("To complete this level,  you need " + levelGoals[currentLevel] + " gold medals, and you have only "
										+ Integer.MAX_VALUE + ". Do you want to earn another gold medal?", GameScreen.noYesOptions, (byte) 5);
							}
						}
					}
					else
					{
						// message "You must complete all the levels to continue playing. Do you want to complete another level?"
						host.setMenuAndShow("You must complete all the levels to continue " + "playing. Do you want to complete another level?", GameScreen.yesNoOptions, (byte) 21);
					}
				}
				else if (levelIndex == -1)
				{
					// On the previous arrow, transition 4 steps back one level on the map, which
					// then reopens the grid with the previous level's last cell selected.
					if (currentLevel >= 0)
					{
						transition = 4;
						transitionTime = 0;
						changeStage((byte) 1);
					}
				}
				else if (levelStars[currentLevel][levelIndex] != 0)
				{
					startLevel();
				}
				else
				{
					// message "You need to complete all the levels before you play this level. Do you want to end another level?"
					host.setMenuAndShow("You need to complete all the levels before you " + "play this level. Do you want to end another level?", GameScreen.yesNoOptions, (byte) 20);
				}
			}
			break;
		case -6:
			if (difficulty == 2)
				changeStage((byte) 3);
			break;
		}
	}

	/**
	 * Draws the map. With animate on, it drives transition with frame time; with it off, it draws
	 * the static nodes and covers them with bgImage as a backdrop for the grid and shop. animTime
	 * keeps only its fractional part for the node blink.
	 */
	private void drawMap(boolean animate)
	{
		graphics.drawImage(mapImage, 0, 0, 0);
		this.animTime += frameDelta;
		this.animTime -= (int) animTime;
		byte state = (animate ? transition : 1);
		if (animate)
		{
			transitionTime += frameDelta;
		}
		switch (state)
		{
		case 0: // reveal the map step by step
		{
			// The reveal adds 14 dots per second and keeps the leftover time: 0.2 s gives 2 steps
			// and keeps 0.2 - 2/14, about 0.057 s. It ends once mapRow reaches the last level,
			// switching to state 5.
			int steps = (int) (transitionTime * 14);
			transitionTime -= steps / 14.0f;
			while (steps > 0)
			{
				steps--;
				if (mapRow >= levelCount - 1)
				{
					transition = 5;
					transitionTime = 0;
					break;
				}
				mapCol++;
				if (mapCol >= pathX[mapRow].length)
				{
					mapCol = 0;
					mapRow++;
				}
			}
			for (int s = 0; s < levelCount; s++)
			{
				if (s <= mapRow)
				{
					graphics.drawImage(mapNodeImage, nodeX[s], nodeY[s], 0);
					// Only rows up to mapRow are drawn; earlier paths are complete, and the
					// current one shows dots up to mapCol.
					if (s < pathX.length)
					{
						for (int w = 0; w < pathX[s].length; w++)
						{
							if (w <= mapCol || s < mapRow)
								graphics.drawImage(mapPathImage, pathX[s][w], pathY[s][w], 0);
						}
					}
				}
			}
		}
			break;
		case 1: // draw level png and circles
			drawBubbles(nodeX, nodeY, pathX, pathY, animate);
			break;
		case 2: // walk the path to the next map
		{
			final int BUBBLE_EVERY = 3;
			// The walk moves three dots per second along the current level's path. At its end it
			// moves currentLevel on, unlocks that level's first sub-level if still locked, saves
			// and shows "Game saved!".
			int steps = (int) (transitionTime * BUBBLE_EVERY);
			transitionTime -= steps / (float) BUBBLE_EVERY;
			while (steps > 0)
			{
				steps--;
				mapCol++;
				if (mapCol >= pathX[currentLevel].length)
				{
					mapCol = 0;
					steps = 0;
					transition = 5; // init goto
					transitionTime = 0;
					currentLevel++;
					levelIndex = 0;
					if (levelStars[currentLevel][levelIndex] == 0)
					{
						levelStars[currentLevel][levelIndex] = 1;
						saveGame(true);
						host.showDialog("Game saved!", GameScreen.defaultLabels, (byte) 1);
					}
				}
			}
			for (int s = 0; s < levelCount; s++)
			{
				if (s <= currentLevel)
				{
					graphics.drawImage(mapNodeDoneImage, nodeX[s], nodeY[s], 20);
				}
				else
				{
					graphics.drawImage(mapNodeImage, nodeX[s], nodeY[s], 20);
				}
				if (s < pathX.length)
				{
					for (int w = 0; w < pathX[s].length; w++)
					{
						if (s < currentLevel || s == currentLevel && w < mapCol)
							graphics.drawImage(mapPathDoneImage, pathX[s][w], pathY[s][w], 20);
						else
							graphics.drawImage(mapPathImage, pathX[s][w], pathY[s][w], 20);
					}
				}
			}
		}
			break;
		case 3: // goto level +x : levels to the right
		case 4: // goto level -x : levels to the left
			if (animate)
			{
				// After two seconds, a step forward selects the new level's first cell, and a step
				// back selects the previous level's last cell.
				if (transitionTime > 2)
				{
					switch (transition)
					{
					case 3:
						currentLevel++;
						levelIndex = 0;
						break;
					case 4:
						currentLevel--;
						levelIndex = (byte) (levelSize[currentLevel] - 1);
						break;
					}
					transition = 5; // init ready to draw
					transitionTime = 0;
				}
			}
			drawBubbles(nodeX, nodeY, pathX, pathY, animate);
			break;
		case 5: // ready to display level
			if (animate)
			{
				// After two more seconds with no tutorial up, the grid opens; if the intro
				// tutorial (page 1) has not been seen, it comes first, and closing it in onMessage
				// opens the grid.
				if (transitionTime > 2 && popup == null)
				{
					transitionTime = 0;
					host.waitForAction(2, difficulty, 0);
					if (GameScreen.settings.introSeen)
					{
						changeStage((byte) 2);
					}
					else
					{
						TutorialWidget s = new TutorialWidget(game, width - 750, 0, 735, new Integer(1));
						s.start(true, 750);
						this.popup = s;
					}
				}
			}
			// draw level png and circles
			drawBubbles(nodeX, nodeY, pathX, pathY, animate);
			break;
		}
		if (!animate)
			graphics.drawImage(bgImage, 0, 0, 0);
	}

	/**
	 * Passes the chosen sub-level to BubbleGame: the global number from levelOffset, the level as
	 * theme, the cell, and its best result so far. It then switches host to screen 101.
	 */
	private final void startLevel()
	{
		BubbleGame.level = levelOffset(currentLevel, levelIndex);
		BubbleGame.theme = currentLevel;
		BubbleGame.levelExtra = levelIndex;
		BubbleGame.bestMedal = levelStars[currentLevel][levelIndex];
		game.inputMode = 0;
		host.switchTo(101);
	}

	/**
	 * With pressed true it calls host.waitForAction for 1 and 2; otherwise it calls host.saveGame
	 * for 1 and 2, each with the current difficulty.
	 */
	private void saveGame(boolean pressed)
	{
		if (pressed)
		{
			host.waitForAction(1, difficulty, 0);
			host.waitForAction(2, difficulty, 0);
		}
		else
		{
			host.saveGame(1, difficulty);
			host.saveGame(2, difficulty);
		}
	}

	/**
	 * Handles a declined question on the grid. Mode -1 marks the dispatch, and the finally block
	 * restores 0 unless a handler set another mode, for example by opening a dialog. Declining
	 * extra lives (3) reloads or ends the game; declining saving or a medal offer (12, 13, 14, 18)
	 * just ends the dialog flow.
	 */
	private void dispatchEvent(int n)
	{
		GameScreen.setMode(-1);
		try
		{
			switch (n)
			{
			case 3:
				resetAfterLoss();
				break;
			case 12:
			case 13:
			case 14:
			case 18:
				dialogPending = false;
				break;
			}
		}
		finally
		{
			if (GameScreen.getMode() == -1)
				GameScreen.setMode(0);
		}
	}

	/**
	 * Draws the power shop over the static map. In the bubble loop, y holds the x coordinate and h
	 * the y coordinate: kind n sits at x = 85 + 340 * (n % 3), y = 350 + 157 * (n / 3), so kind 4
	 * is at (425, 507). The seventh kind goes in row 2, shifted 170 px right, with the total 340
	 * px to its right.
	 */
	private void drawPowers()
	{
		String s;
		int y = 0;
		int h = 0;
		int w0 = 0;
		if (mapImage != null)
			drawMap(false);
		else
		{
			graphics.setColor(0xff000000);
			graphics.fillRect(0, 0, 1080, 1776);
		}
		BitmapFont compactFont = font;
		s = "Get super powers for bubbles";
		// The title falls back to the dialog font when the big font is wider than the screen.
		compactFont = (font.stringWidth(s) > width ? game.canvas.dialogFont : font);
		compactFont.draw(graphics, "Get super powers for bubbles", 540, 55, 2);
		font.draw(graphics, "Collected bubbles", 540, 205, 2);
		// w0 centres the text vertically against the 132-pixel bubble image.
		w0 = (132 - font.lineHeight) >> 1;
		int n = 0;
		for (n = 0; n < 6; n++)
		{
			h = (n / 3) * (130 + 27) + 350;
			y = (n % 3) * 340 + 85;
			graphics.drawRegion(bubbleImage, n * 132, 0, 132, 132, 0, y, h, 0);
			font.draw(graphics, BubbleGame.formatScore(scores[n]), y + 132 + 10, h + w0, 0);
			if (GameScreen2.blinkOn && GameScreen2.screenState == 9)
			{
				graphics.setColor(0xff0000);
				graphics.drawRect(y, h, 132, 132);
				graphics.drawRect(y + 1, h + 1, 130, 130);
			}
		}
		h = (n / 3) * (130 + 27) + 350;
		y = (n % 3) * 340 + 85 + 170;
		graphics.drawRegion(bubbleImage, n * 132, 0, 132, 132, 0, y, h, 0);
		font.draw(graphics, BubbleGame.formatScore(scores[n]), y + 132 + 10, h + w0, 0);
		// the total goes next to the last bubble kind
		int totalX = y + 340;
		graphics.drawImage(bubbleSmallImage, totalX, h, 20);
		font.draw(graphics, totalText, totalX + 132 + 10, h + w0, 0);
		if (GameScreen2.blinkOn && GameScreen2.screenState == 9)
		{
			graphics.setColor(0xff0000);
			graphics.drawRect(totalX, h, 132, 132);
			graphics.drawRect(totalX + 1, h + 1, 130, 130);
			graphics.drawRect(y, h, 132, 132);
			graphics.drawRect(y + 1, h + 1, 130, 130);
		}
		int h1 = Integer.MAX_VALUE;
		for (n = 0; n < 4; n++)
		{
			y = labelX[n];
			h = labelY[n];
			smallFont.draw(graphics, powerCounts[n] + "/10", y, h, 0);
			y -= 20;
			h -= 48;
			// Prices stack upward from each power label, 53 px per entry, skipping zero entries.
			// price[0] uses sprite column 7 and price[w] uses column w + 2, matching kinds 3 to 6.
			// h1 tracks the highest stack top so the "Upgrade powers" heading sits just above it.
			if (powerCosts[n] != null)
			{
				// display bubble + powerCosts[n]
				for (int w = 0; w < 5; w++)
				{
					if (powerCosts[n][w] > 0)
					{
						if (w == 0)
							graphics.drawRegion(bubbleMonoImage, (7 * 45), 0, 45, bubbleMonoImage.image.getHeight(), 0, y, h, 0);
						else
							graphics.drawRegion(bubbleMonoImage, ((w + 2) * 45), 0, 45, bubbleMonoImage.image.getHeight(), 0, y, h, 0);
						smallFont.draw(graphics, Integer.toString(powerCosts[n][w]), y + 45, h, 0);
						h -= 45 + 8;
					}
				}
				if (h < h1)
					h1 = h;
			}
		}
		if (h1 != Integer.MAX_VALUE)
		{
			h1 += 45 + 8;
			font.draw(graphics, "Upgrade powers", 540, h1 - font.lineHeight, 2);
		}
		if (blinkOn)
		{
			graphics.setColor(0xff0000);
			switch (GameScreen2.screenState)
			{
			case 10:
				graphics.drawRect(0, h1, width, labelY[0] - h1);
				graphics.drawRect(1, h1 + 1, width - 2, labelY[0] - h1 - 2);
				break;
			case 11:
				graphics.drawRect(0, labelY[0], width, smallFont.lineHeight);
				graphics.drawRect(1, labelY[0] + 1, width - 2, smallFont.lineHeight - 2);
				break;
			}
		}
		if (GameScreen2.selectedPower >= 0 && GameScreen2.selectedPower <= 3)
		{
			graphics.drawImage(selectImage, buttonX[GameScreen2.selectedPower] + buttonOffX[GameScreen2.selectedPower], buttonY[GameScreen2.selectedPower]
					+ buttonOffY[GameScreen2.selectedPower], 0);
		}
		updatePowerFlash();
		int drawX = 1080 - softButtonImage.image.getWidth();
		int drawY = 1776 - softButtonImage.image.getHeight();
		graphics.drawImage(softButtonImage, drawX, drawY, 0);
		smallFont.draw(graphics, "Map", drawX + 175, drawY + ((softButtonImage.image.getHeight() - smallFont.lineHeight) >> 1), 2);
		// Help pages 5 and 6 open only when no dialog flow or other tutorial is up; page 6 also
		// needs some power to be affordable.
		if (!GameScreen.settings.levelHelpSeen && usesState && !dialogPending && popup == null)
		{
			TutorialWidget w = new TutorialWidget(game, width - 750, 0, 735, new Integer(5));
			w.start(true, 750);
			this.popup = w;
		}
		else if (!GameScreen.settings.upgradeHelpSeen && usesState && !dialogPending && popup == null && canUpgrade)
		{
			TutorialWidget w = new TutorialWidget(game, width - 750, 0, 735, new Integer(6));
			w.start(true, 750);
			this.popup = w;
		}
	}

	/**
	 * Same as dispatchEvent, for the power shop, without mode 18.
	 */
	private void dispatchPowerEvent(int n)
	{
		GameScreen.setMode(-1);
		try
		{
			switch (n)
			{
			case 3:
				resetAfterLoss();
				break;
			case 12:
			case 13:
			case 14:
				dialogPending = false;
				break;
			}
		}
		finally
		{
			if (GameScreen.getMode() == -1)
				GameScreen.setMode(0);
		}
	}

	/**
	 * powerDelta is what taking gold would give back: collected minus the share scaleScores keeps.
	 * Mode 3 with 40 collected keeps 10 and offers 30; mode 2 matches no case in scaleScores, so
	 * the whole collection is offered.
	 */
	private final void computeGain(int mode)
	{
		int[] temp = new int[7];
		GameScreen2.scaleScores(mode, BubbleGame.collected, temp);
		for (int w = 0; w < 7; w++)
		{
			powerDelta[w] = (int) (BubbleGame.collected[w] - temp[w]);
		}
	}

	/**
	 * If the next level's first cell is still locked, the map walks the path and unlocks it
	 * (transition 2); otherwise it steps over (3). Either way phase 1 runs the animation and then
	 * opens the grid.
	 */
	private final void advanceLevel()
	{
		if (levelStars[currentLevel + 1][0] == 0)
			transition = 2;
		else
			transition = 3; // 3=forward to other levels
		transitionTime = 0;
		changeStage((byte) 1);
	}

	/**
	 * Wipes progress, then tries host.loadGame(1, difficulty). On success the current stage is
	 * rebuilt; otherwise the game is marked failed and dropped to difficulty 0.
	 */
	private void resetAfterLoss()
	{
		setDifficulty(difficulty);
		boolean r = false;
		switch (difficulty)
		{
		case 1:
			r = host.loadGame(1, 1);
			if (r)
			{
				host.saveGame(2, 1);
				// Leaving to stage 0 and re-entering the same stage reloads its images and texts
				// for the restored progress.
				byte stage = phase;
				changeStage((byte) 0);
				changeStage(stage);
				host.setMenuAndShow("Game over :( " + "Game loaded!", GameScreen.defaultLabels, (byte) 1);
			}
			else
			{
				failed = true;
				host.eraseGame(3, 1);
				host.eraseGame(2, 1);
				host.eraseGame(1, 1);
				host.setDifficulty((byte) 0, true);
				host.setMenuAndShow("Game over :(", GameScreen.emptyLabels, (byte) 58);
			}
			break;
		case 2:
			r = host.loadGame(1, 2);
			if (r)
			{
				host.saveGame(2, 2);
				byte stage = phase;
				changeStage((byte) 0);
				changeStage(stage);
				host.setMenuAndShow("Game over :( " + "Game loaded!", GameScreen.defaultLabels, (byte) 1);
			}
			else
			{
				failed = true;
				host.eraseGame(3, 2);
				host.eraseGame(2, 2);
				host.eraseGame(1, 2);
				host.setDifficulty((byte) 0, true);
				host.setMenuAndShow("Game over :(", GameScreen.emptyLabels, (byte) 58);
			}
			break;
		}
		loadedFromSave = false;
	}

	/**
	 * Reads saved progress. Layout: a 0 byte (else 3), a byte that must not be positive (else 2),
	 * the difficulty, one skipped byte, and a 4-byte level count. Each level then has a star
	 * count, that many stars and a 4-byte goal. Seven 8-byte scores follow, then currentLevel,
	 * levelIndex and lives, then four flag and count pairs. Any exception returns 1; 0 means
	 * loaded.
	 */
	public final int loadState(ByteArrayInputStream is)
	{
		int file = 0;
		int result = 0;
		try
		{
			result = 0;
			if (is.read() != 0)
			{
				result = 3;
			}
			else if (is.read() > 0)
			{
				result = 2;
			}
			else
			{
				// difficulty
				file = is.read();
				// A saved difficulty different from the current one rebuilds the tables first,
				// because the star and goal arrays are sized by it.
				if (file != difficulty)
					setDifficulty(file);
				is.read();
				musicOn = GameScreen.settings.musicOn;
				this.saveEnabled = GameScreen.settings.gameSaved;
				// levelStars[l]
				int count = (int) GameScreen.readNumber(is, 4);
				for (int w = 0; w < count; w++)
				{
					file = is.read();
					for (int n = 0; n < file; n++)
					{
						if (w >= levelCount || n >= levelSize[w])
							continue;
						levelStars[w][n] = (byte) is.read();
					}
					levelGoals[w] = (int) GameScreen.readNumber(is, 4);
				}
				// scores[l] type: long
				for (int w = 0; w < 7; w++)
				{
					scores[w] = (int) GameScreen.readNumber(is, 8);
				}
				// currentLevel
				currentLevel = (byte) is.read();
				// levelIndex
				levelIndex = (byte) is.read();
				// lives
				setLives((byte) is.read());
				// powerFlags[n]
				for (int w = 0; w < 4; w++)
				{
					powerFlags[w] = (byte) is.read();
					powerCounts[w] = (byte) is.read();
				}
				// Makes the next start(false) skip the reveal and go straight to the ready
				// state.
				loadedFromSave = true;
			}
		}
		catch (Exception e)
		{
			result = 1;
		}
		return result;
	}

	/**
	 * Drops the map images and layout arrays, then the current screen's assets through
	 * changeStage(0), leaving phase 0; start loads them again.
	 */
	public final void releaseResources()
	{
		this.mapImage = null;
		this.mapPathImage = null;
		this.mapPathDoneImage = null;
		this.mapNodeImage = null;
		this.mapNodeSelImage = null;
		this.mapNodeDoneImage = null;
		this.softButtonImage = null;
		this.heartImage = null;
		this.buttonX = null;
		this.buttonY = null;
		this.buttonOffX = null;
		this.buttonOffY = null;
		this.labelX = null;
		this.labelY = null;
		this.powerDelta = null;
		this.levelHit = null;
		this.prevHit = null;
		this.backHit = null;
		this.quitHit = null;
		this.powerHitFirst = null;
		this.powerHitSecond = null;
		this.powerHitThird = null;
		this.powerHitFourth = null;
		this.nodeX = null;
		this.nodeY = null;
		if (pathX != null)
		{
			for (int n = 0; n < pathX.length; n++)
				pathX[n] = null;
			pathX = null;
		}
		if (pathY != null)
		{
			for (int n = 0; n < pathY.length; n++)
				pathY[n] = null;
			pathY = null;
		}
		changeStage((byte) 0);
	}

	/**
	 * Applies the player's answer to the dialog whose mode is state. Unselected answers go to the
	 * phase's dispatch method. Selected ones grant the offer: 3 adds five lives, 5 and 18 make the
	 * first non-gold cell gold, 11 adds a power upgrade without charging scores, and 20 and 21
	 * award the first unfinished cell. 14, 13 and 12 fall through one another: 14 adds powerDelta,
	 * 13 also turns pendingLevel gold, and all three turn saving on and save.
	 */
	@Override
	public final void onFocusChanged(int state, boolean selected)
	{
		GameScreen.setMode(-1);
		try
		{
			if (!selected)
			{
				switch (phase)
				{
				case 3:
					dispatchPowerEvent(state);
					break;
				case 2:
					dispatchEvent(state);
					break;
				case 1:
					break;
				}
			}
			else
			{
				String n = null;
				switch (state)
				{
				case 3: // five more lives
					setLives((byte) (lives + 5));
					host.saveGame(2, GameScreen.menuIndex);
					dialogPending = false;
					break;
				case 5:
				case 18:
				{
					StringBuffer buffer = new StringBuffer("Gold medal awarded for ");
					for (int w = 0; w < levelSize[currentLevel]; w++)
					{
						// The message uses the one-based cell number: with cells 0 and 1 gold and
						// cell 2 silver, cell 2 turns gold and the text ends "3 level.".
						if (levelStars[currentLevel][w] != 5)
						{
							levelStars[currentLevel][w] = 5;
							w++;
							buffer.append(w).append(" level.");
							break;
						}
					}
					host.saveGame(2, GameScreen.menuIndex);
					if (state == 18)
						host.setMenuAndShow(buffer.toString(), GameScreen.emptyLabels, (byte) 19);
					else
						host.setMenuAndShow(buffer.toString(), GameScreen.defaultLabels, (byte) 1);
				}
					break;
				case 11:
					powerCounts[selectedPower]++;
					powerCosts[selectedPower] = BubbleGame.getLevelThresholds(selectedPower, powerCounts[selectedPower], difficulty);
					checkPowerWins(scores, null);
					host.saveGame(2, GameScreen.menuIndex);
					break;
				case 14:
				{
					n = "You win another gold medal and extra bubbles :) Game saved!";
					long sum = 0;
					for (int w = 0; w < 7; w++)
					{
						// Adds back the held-back bubbles and refreshes the shop total when the
						// shop is the current screen.
						sum += scores[w] += powerDelta[w];
					}
					if (phase == 3)
						totalText = Long.toString(sum);
				}
				case 13:
					if (n == null)
						n = "The gold medal is yours :) Game saved!";
					if (pendingLevel != -1)
					{
						levelStars[currentLevel][pendingLevel] = 5;
						pendingLevel = -1;
					}
				case 12:
					if (n == null)
						n = "Game saved!";
					if (state == 12)
						this.saveEnabled = true;
					this.saveEnabled = true;
					GameScreen.settings.gameSaved = true;
					host.saveGame(0, 0);
					saveGame(false);
					host.setMenuAndShow(n, GameScreen.defaultLabels, (byte) 1);
					dialogPending = false;
					break;
				case 20:
				case 21:
				{
					int w = 0;
					// w stops at the first cell still at 0 or 1, that is, the first not yet
					// finished.
					for (; w < levelSize[currentLevel] && levelStars[currentLevel][w] != 1 && levelStars[currentLevel][w] != 0; w++)
					{}
					// menuIndex 2 also adds the bubbles LevelConfig.setLevelTargets gives for that
					// sub-level and shows them in a NumberRow; 1 only announces the medal.
					switch (GameScreen.menuIndex)
					{
					case 1:
						host.setMenuAndShow("I will award the gold medal from level " + (w + 1), GameScreen.defaultLabels, (byte) 1);
						break;
					case 2:
						new LevelConfig();
						long[] n1 = new long[7];
						LevelConfig.setLevelTargets(levelOffset(currentLevel, w), n1);
						long sum1 = 0;
						for (int w0 = 0; w0 < 7; w0++)
						{
							if (n1[w0] > 0)
								scores[w0] += n1[w0];
							sum1 += scores[w0];
						}
						if (phase == 3)
							totalText = Long.toString(sum1);
						int[] n2 = new int[7];
						for (int w0 = 0; w0 < 7; w0++)
							n2[w0] = (int) n1[w0];
						int h = OptionDialog.computeHeight(game);
						WrappedTextWidget s = new WrappedTextWidget(game, 0, 0, h, "I will award the gold medal and the bubbles from level " + (w + 1), host.dialogFont);
						NumberRow r = NumberRow.create(game, h, (bubbleMonoImage == null ? GameScreen.loadImage("bubm") : bubbleMonoImage), n2);
						host.setMenuWithItems(GameScreen.defaultLabels, new Widget[]
						{ s, r }, (byte) 1, true);
						break;
					}
					levelStars[currentLevel][w] = 5;
					// The next cell unlocks if it is still locked, then progress is saved.
					if (w < levelSize[currentLevel] - 1 && levelStars[currentLevel][w + 1] == 0)
					{
						levelStars[currentLevel][w + 1] = 1;
					}
					saveGame(false);
					host.saveGame(2, GameScreen.menuIndex);
				}
					break;
				}
			}
		}
		finally
		{
			if (GameScreen.getMode() == -1)
				GameScreen.setMode(0);
		}
	}

	/**
	 * Handles a choice in the host menu by phase. The mode is read before the menu is cleared, and
	 * the label array is compared by reference to tell which question set was shown. In phases 2
	 * and 3, yes passes the mode to host.showErrorCode, except mode 17, which pays for the
	 * upgrade, and no passes it to the phase's dispatch method. Ok on an emptyLabels message
	 * leaves for screen 3, except phase 2 mode 19, which moves on to the next level.
	 */
	@Override
	public final void onData(Object item)
	{
		if (host.hasMenu())
		{
			int mode = 0;
			String[] label = null;
			switch (phase)
			{
			case 1:
				GameScreen.setMode(0);
				host.clearMenu();
				break;
			case 2:
				mode = GameScreen.getMode();
				GameScreen.setMode(-1);
				try
				{
					label = host.menuItems;
					int n = host.menu.getSelected();
					host.clearMenu();
					switch (n)
					{
					case 0: // Ok
						if (label == GameScreen.emptyLabels)
						{
							switch (mode)
							{
							case 19:
								dialogPending = false;
								if (Integer.MAX_VALUE >= levelGoals[currentLevel])
									advanceLevel();
								break;
							default:
								game.inputMode = 0;
								host.switchTo(3);
								break;
							}
						}
						else if (label == GameScreen.yesNoOptions)
						{
							switch (mode)
							{
							case 3: // "You have lost all lives :( Do you want another 5?"
							case 5:
							case 12:
							case 13:
							case 14:
							case 18:
							case 20:
							case 21:
								host.showErrorCode(mode);
								break;
							}
						}
						else if (label == GameScreen.rateLabels)
						{
							answerRating(n);
						}
						else if (label == GameScreen.defaultLabels)
						{
							switch (mode)
							{
							case 64:
								dialogPending = false;
								break;
							}
						}
						break;
					case 1: // No
						if (label == GameScreen.yesNoOptions)
						{
							dispatchEvent(mode);
						}
						else if (label == GameScreen.rateLabels)
						{
							dialogPending = false;
						}
						break;
					}
				}
				finally
				{
					if (GameScreen.getMode() == -1)
						GameScreen.setMode(0);
				}
				break;
			case 3:
				mode = GameScreen.getMode();
				GameScreen.setMode(-1);
				try
				{
					label = host.menuItems;
					int n = host.menu.getSelected();
					host.clearMenu();
					switch (n)
					{
					case 0: // Ok
						if (label == GameScreen.emptyLabels)
						{
							game.inputMode = 0;
							host.switchTo(3);
						}
						else if (label == GameScreen.yesNoOptions)
						{
							switch (mode)
							{
							case 3: // "You have lost all lives :( Do you want another 5?"
							case 11:
							case 12:
							case 13:
							case 14:
								host.showErrorCode(mode);
								break;
							case 17: // pay for the power upgrade
								// Paying subtracts each planned charge from scores and rebuilds
								// the total, then bumps the count and fetches the next price row.
								long z1 = 0;
								for (int w = 0; w < 7; w++)
								{
									z1 += scores[w] -= powerCost[w];
								}
								if (phase == 3)
									totalText = Long.toString(z1);
								powerCost = null;
								powerCounts[selectedPower]++;
								powerCosts[selectedPower] = BubbleGame.getLevelThresholds(selectedPower, powerCounts[selectedPower], difficulty);
								checkPowerWins(scores, null);
								break;
							}
						}
						else if (label == GameScreen.rateLabels)
						{
							answerRating(n);
						}
						else if (label == GameScreen.defaultLabels)
						{
							switch (mode)
							{
							case 64:
								dialogPending = false;
								break;
							}
						}
						break;
					case 1: // No
						if (label == GameScreen.yesNoOptions)
						{
							dispatchPowerEvent(mode);
						}
						else if (label == GameScreen.rateLabels)
						{
							dialogPending = false;
						}
						break;
					}
				}
				finally
				{
					if (GameScreen.getMode() == -1)
						GameScreen.setMode(0);
				}
				break;
			case 4:
				// Mode 61 is the game-completed message: the difficulty is reset to 0 and screen 3
				// is shown.
				if (GameScreen.getMode() == 61)
				{
					try
					{
						host.clearMenu();
						host.setDifficulty((byte) 0, true);
						game.inputMode = 0;
						host.switchTo(3);
					}
					finally
					{
						GameScreen.setMode(0);
					}
				}
				// The rating prompt [65] shows on the end screen too.
				else if (host.menuItems == GameScreen.rateLabels)
				{
					int n = host.menu.getSelected();
					host.clearMenu();
					GameScreen.setMode(0);
					answerRating(n);
				}
				break;
			}
		}
	}

	/**
	 * Answers the rating prompt [65], once closed: Evaluate (0) opens the store page and is not
	 * asked again, Later (1) just ends the prompt.
	 */
	private void answerRating(int n)
	{
		if (n == 0)
		{
			GameScreen.settings.ratedGame = true;
			host.saveGame(0, 0);
			host.exitGame();
		}
		dialogPending = false;
	}

	/**
	 * Forwards the current dialog mode to onFocusChanged.
	 */
	@Override
	public final void onActivate(boolean selected)
	{
		onFocusChanged(GameScreen.getMode(), selected);
	}

	/**
	 * Handles lifecycle and tutorial messages. MESSAGE_WAKE resets the frame clock so the first
	 * frame after resuming does not see the idle gap, and marks a dialog pending when a result is
	 * waiting. After super.onMessage, it shows that result dialog and clears pendingMedal. The
	 * TutorialWidget events close, finish and page the popup.
	 */
	@Override
	public final boolean onMessage(Object item)
	{
		boolean more = true;
		if (item == MESSAGE_WAKE)
		{
			lastFrameTime = adjustedTime(game.canvas.elapsedTime());
			dialogPending = pendingMedal != 0;
		}
		else if (item == TutorialWidget.finishedEvent)
		{
			popup.start(false, 0);
			return more;
		}
		else if (item == TutorialWidget.LOCK)
		{
			// tutorial closed
			screenState = 0;
			TutorialWidget t = popup;
			switch (t.pageIndex)
			{
			case 1:
				GameScreen.settings.introSeen = true;
				break;
			case 2:
				GameScreen.settings.helpSeen = true;
				break;
			case 4:
				GameScreen.settings.powersHelpSeen = true;
				break;
			case 5:
				GameScreen.settings.levelHelpSeen = true;
				break;
			case 6:
				GameScreen.settings.upgradeHelpSeen = true;
				break;
			}
			host.saveGame(0, 0);
			synchronized (lock)
			{
				popup = null;
			}
			GameScreen2.blinkOn = false;
			switch (t.pageIndex)
			{
			case 1:
				transitionTime = 0;
				changeStage((byte) 2);
				break;
			case 4:
				currentLevel = 0;
				levelIndex = 0;
				startLevel();
				break;
			}
			t.reset();
			return more;
		}
		else if (item == TutorialWidget.pageDoneEvent)
		{
			if (popup.pageIndex == 6 && popup.currentPage == 2)
			{
				checkPowerWins(scores, null);
			}
			return more;
		}
		else if (item == TutorialWidget.pageChangedEvent)
		{
			// Each tutorial page selects what paint outlines: page 2 steps through states 3 to 8,
			// page 4 highlights the powers and play buttons, page 5 the shop areas (9 to 11), and
			// page 6 rechecks affordability so the flash shows.
			blinkDeadline = adjustedTime(host.elapsedTime()) + 250;
			switch (popup.pageIndex)
			{
			case 2:
				switch (popup.currentPage)
				{
				case 0:
					screenState = 3;
					break;
				case 1:
					screenState = 4;
					break;
				case 2:
					screenState = 5;
					break;
				case 3:
					screenState = 6;
					break;
				case 4:
					screenState = 7;
					break;
				case 5:
					screenState = 8;
					break;
				}
				break;
			case 4:
				switch (popup.currentPage)
				{
				case 3:
					screenState = 1;
					break;
				case 4:
					screenState = 2;
					break;
				default:
					screenState = 0;
					break;
				}
				break;
			case 5:
				switch (popup.currentPage)
				{
				case 2:
					screenState = 9;
					break;
				case 3:
					screenState = 10;
					break;
				case 5:
					screenState = 11;
					break;
				default:
					screenState = 0;
					break;
				}
				break;
			case 6:
				if (popup.currentPage == 2)
					checkPowerWins(scores, null);
				break;
			}
			return more;
		}
		// Messages other than MESSAGE_WAKE return what super.onMessage returned; the wake case
		// returns true.
		boolean handled = super.onMessage(item);
		if (item == MESSAGE_WAKE)
		{
			if (!host.hasMenu())
			{
				if (difficulty == 1)
				{
					switch (pendingMedal)
					{
					case 1:
						host.setMenuAndShow("You win a gold medal!" + " Do you want to save the game? This way"
								+ " you will never have to start from the beginning of the map!", GameScreen.yesNoOptions, (byte) 12);
						break;
					case 2:
						host.setMenuAndShow("You win a silver medal. Do you want a gold medal?", GameScreen.yesNoOptions, (byte) 13);
						break;
					case 3:
						host.setMenuAndShow("You win a bronze medal. Do you want a gold medal?", GameScreen.yesNoOptions, (byte) 13);
						break;
					case 4:
						host.setMenuAndShow("Map completed! Do you want a gold medal?", GameScreen.yesNoOptions, (byte) 13);
						break;
					case 5:
						host.setMenuAndShow("To complete this level,  you need " + levelGoals[currentLevel] + " gold medals, and you have only " + Integer.MAX_VALUE
								+ ". Do you want to earn another gold medal?", GameScreen.yesNoOptions, (byte) 18);
						break;
					case 6:
						host.setMenuAndShow("Game saved!", GameScreen.defaultLabels, (byte) 64);
						break;
					}
				}
				else
				{
					// On difficulty 2, the lesser results offer gold plus held-back bubbles shown
					// in a NumberRow of powerDelta: collected minus half for silver, collected
					// minus a quarter for bronze, and the whole collection for completed.
					int h = OptionDialog.computeHeight(game);
					switch (pendingMedal)
					{
					case 1:
						host.setMenuAndShow("You win a gold medal! Do you want to save the game? " + "This way you will never have to start from the beginning of the map!", GameScreen.yesNoOptions, (byte) 12);
						break;
					case 2:
						computeGain(4);
						host.setMenuWithItems(GameScreen.yesNoOptions, new Widget[]
						{ new WrappedTextWidget(game, 0, 0, h,
								"You win a silver medal. Win the gold medal and the rest of the collected bubbles!", smallFont),
								NumberRow.create(game, h, bubbleMonoImage, powerDelta) }, (byte) 14, true);
						break;
					case 3:
						computeGain(3);
						host.setMenuWithItems(GameScreen.yesNoOptions, new Widget[]
						{ new WrappedTextWidget(game, 0, 0, h,
								"You win a bronze medal. Win the gold medal and the rest of the collected bubbles!", smallFont),
								NumberRow.create(game, h, bubbleMonoImage, powerDelta) }, (byte) 14, true);
						break;
					case 4:
						computeGain(2);
						host.setMenuWithItems(GameScreen.yesNoOptions, new Widget[]
						{ new WrappedTextWidget(game, 0, 0, h,
								"Map completed! Win the gold medal and the rest of the collected bubbles!", smallFont),
								NumberRow.create(game, h, bubbleMonoImage, powerDelta) }, (byte) 14, true);
						break;
					case 5:
						host.setMenuAndShow("To complete this level,  you need " + levelGoals[currentLevel] + " gold medals, and you have only " + Integer.MAX_VALUE
								+ ". Do you want to earn another gold medal?", GameScreen.yesNoOptions, (byte) 18);
						break;
					case 6:
						host.setMenuAndShow("Game saved!", GameScreen.defaultLabels, (byte) 64);
						break;
					}
				}
			}
			pendingMedal = 0;
		}
		else
		{
			more = handled;
		}
		return more;
	}

	/**
	 * Lays out the shop buttons, labels and hit rectangles and loads the map images, then either
	 * applies the result of a played level (brandNew) or starts the map animation. On the brandNew
	 * path each event in BubbleGame.events is applied and the list is emptied: 0 refreshes music,
	 * 1 costs a life, 2 records a finished sub-level, and 3 and 4 copy power counts and flags.
	 */
	public final void start(boolean brandNew)
	{
		buttonX = new int[]
		{ 0, 203, 679, 880 };
		buttonY = new int[]
		{ 1476, 1476, 1476, 1476 };
		buttonOffX = new int[]
		{ 48, 45, 65, 65 };
		buttonOffY = new int[]
		{ 173, 173, 173, 173 };
		labelX = new int[]
		{ 70, 273, 749, 950 };
		labelY = new int[]
		{ 1451, 1451, 1451, 1451 };
		levelHit = new int[]
		{ 1080 - 160, 1530 - 47, 125, 112 };
		prevHit = new int[]
		{ 38 - 3, 1530 - 47, 125, 112 };
		backHit = new int[]
		{ 0, 1776 - 101, 370, 101 };
		quitHit = new int[]
		{ 1080 - 370, 1776 - 101, 370, 101 };
		powerHitFirst = new int[]
		{ 11 + 3, 1510, 163, 168 };
		powerHitSecond = new int[]
		{ 202 + 14, 1510, 167, 168 };
		powerHitThird = new int[]
		{ 680 + 30, 1510, 157, 168 };
		powerHitFourth = new int[]
		{ 876 + 35, 1510, 156, 168 };
		mapImage = GameScreen.loadImage("map");
		mapPathImage = GameScreen.loadImage("mapp");
		mapPathDoneImage = GameScreen.loadImage("mappd");
		mapNodeImage = GameScreen.loadImage("maps");
		mapNodeSelImage = GameScreen.loadImage("mapss");
		mapNodeDoneImage = GameScreen.loadImage("mapsd");
		bgImage = GameScreen.loadImage("bg");
		softButtonImage = GameScreen.loadImage("soft");
		heartImage = GameScreen.loadImage("heart");
		if (brandNew)
		{
			// count keeps the cell that was played, so the code after the loop can tell whether it
			// was the last of its level.
			byte count = levelIndex;
			int i = -1;
			boolean bSave = false;
			for (int w = 0; w < BubbleGame.events.size(); w++)
			{
				TaggedItem item = (TaggedItem) BubbleGame.events.elementAt(w);
				switch (item.type)
				{
				case 0:
					musicOn = GameScreen.settings.musicOn;
					break;
				case 1:
					setLives(--lives);
					i = 1;
					break;
				case 2:
				{
					// level completed
					i = 2;
					if (GameScreen.menuIndex == 2)
					{
						for (int w0 = 0; w0 < 7; w0++)
							scores[w0] += BubbleGame.earnedBubbles[w0];
					}
					byte star = ((Byte) item.data).byteValue();
					if (saveEnabled)
						bSave = true;
					pendingMedal = 0;
					pendingLevel = -1;
					// A result better than the stored one is kept, with 6 stored as 5. The result
					// dialog is queued only for a better result, or for any result on difficulty
					// 2. The cursor then moves to the next cell and unlocks it; after the last
					// cell of the last level it stays on that cell.
					boolean l = star > levelStars[currentLevel][levelIndex];
					if (l || difficulty == 2)
					{
						switch (star)
						{
						case 2: // completed
							pendingLevel = levelIndex;
							pendingMedal = 4;
							break;
						case 3: // bronze
							pendingLevel = levelIndex;
							pendingMedal = 3;
							break;
						case 4: // silver
							pendingLevel = levelIndex;
							pendingMedal = 2;
							break;
						case 5: // gold
							if (saveEnabled)
								pendingMedal = 6;
							else
								pendingMedal = 1;
							break;
						}
					}
					if (l)
					{
						if (star == 6)
							levelStars[currentLevel][levelIndex] = 5;
						else
							levelStars[currentLevel][levelIndex] = star;
					}
					if (++levelIndex < levelSize[currentLevel])
					{
						if (levelStars[currentLevel][levelIndex] == 0)
						{
							levelStars[currentLevel][levelIndex] = 1;
							i = 2;
						}
					}
					else
					{
						// finished all levels for map
						if (currentLevel >= levelCount - 1)
						{
							levelIndex = (byte) (levelSize[currentLevel] - 1);
							i = 2;
						}
					}
				}
					break;
				case 3:
					byte[] privateCounts = (byte[]) item.data;
					for (int h0 = 0; h0 < privateCounts.length; h0++)
					{
						powerCounts[h0] = privateCounts[h0];
					}
					break;
				case 4:
					byte[] privateFlags = (byte[]) item.data;
					for (int h0 = 0; h0 < privateFlags.length; h0++)
						powerFlags[h0] = privateFlags[h0];
					break;
				}
				item.data = null;
			}
			BubbleGame.events.removeAllElements();
			// Finishing a level's last cell with a result above 1 drops the queued dialog and
			// moves on: to the next level, to the grid with the mode-5 dialog when the goal check
			// fails, or to the end screen after the last level. Otherwise the grid opens, or the
			// power shop on difficulty 2.
			if (i == 2 && count == levelSize[currentLevel] - 1 && levelStars[currentLevel][count] > 1)
			{
				pendingMedal = 0;
				pendingLevel = -1;
				if (currentLevel < levelCount - 1)
				{
					if (Integer.MAX_VALUE >= levelGoals[currentLevel])
						advanceLevel();
					else
					{
						changeStage((byte) 2);
						pendingMedal = 5;
					}
				}
				else
					changeStage((byte) 4);
			}
			else
			{
				if (difficulty == 2)
					changeStage((byte) 3);
				else
					changeStage((byte) 2);
			}
			host.saveGame(2, difficulty);
			if (bSave)
			{
				saveGame(false);
			}
			host.refreshMenu();
		}
		else
		{
			// Without brandNew it starts on the map with the reveal, or, right after loadState, in
			// the ready state that opens the grid.
			changeStage((byte) 1);
			selectedPower = 0;
			mapRow = 0;
			mapCol = 0;
			transitionTime = 0;
			if (loadedFromSave)
				transition = 5;
			else
				transition = 0;
		}
		loadedFromSave = false;
	}

	/**
	 * Draws the current phase, then the rating prompt, the lives prompt or the tutorial popup.
	 * frameDelta is the time since the last frame in seconds, at least 0.01: a 16 ms gap gives
	 * 0.016 and a 4 ms gap gives 0.01. Exceptions end the frame early, and the finally block
	 * restores the graphics state and clears drawing.
	 */
	@Override
	public final boolean paint()
	{
		if (usesState)
		{
			frameDelta = (elapsed - lastFrameTime) / 1000f;
			if (frameDelta < 0.01f)
				frameDelta = 0.01f;
			lastFrameTime = elapsed;
		}
		if (paused)
			return true;
		drawing = true;
		this.saveState();
		try
		{
			switch (phase)
			{
			case 1: // animated map
				if (mapImage != null)
					drawMap(true);
				break;
			case 2: // draw level png and circles
			{
				if (mapImage != null)
				{
					drawMap(false);
				}
				// draw level information
				int x = font.stringWidth("Lives : ");
				int y = (font.lineHeight - heartImage.image.getHeight()) >> 1;
				y += 45;
				if (y < 0)
					y = 0;
				font.draw(graphics, "Lives : ", 0, 45, 0);
				for (int w = 0; w < lives; w++)
				{
					graphics.drawImage(heartImage, x, y, 20);
					x += heartImage.image.getWidth();
				}
				int w1 = passImage.image.getWidth();
				int h1 = passImage.image.getHeight();
				int c = 2;
				int p = 0;
				// The grid has four columns starting at (77, 428), stepping by the pass image size
				// plus 103 px, so cell 5 sits in column 1, row 1. The selected cell shows the
				// selection image unless help states 3 to 5 hide it, and medals sit 51 px right
				// and 4 px up from the cell.
				for (int n = 0; n < levelSize[currentLevel]; n++)
				{
					c = n % 4;
					p = n / 4;
					x = c * (w1 + 103) + 77;
					y = p * (h1 + 103) + 428;
					if (n == levelIndex && screenState != 3 && screenState != 4 && screenState != 5)
						graphics.drawImage(selImage, x, y, 0);
					else
					{
						if (levelStars[currentLevel][n] == 0)
							graphics.drawImage(noPassImage, x, y, 0);
						else
							graphics.drawImage(passImage, x, y, 0);
					}
					switch (levelStars[currentLevel][n])
					{
					case 2:
						graphics.drawImage(shadowImage, x + 51, y - 4, 0);
						break;
					case 3:
						graphics.drawImage(bronzeMedalImage, x + 51, y - 4, 0);
						break;
					case 4:
						graphics.drawImage(silverMedalImage, x + 51, y - 4, 0);
						break;
					case 5:
						graphics.drawImage(goldMedalImage, x + 51, y - 4, 0);
						break;
					}
					font.draw(graphics, levelLabels[n], x + (noPassImage.image.getWidth() >> 1), y + 79, 2);
				}
				// The left slot shows the previous-level arrow, with the right-arrow image when
				// that arrow is selected; the right slot draws with transform 2 and likewise swaps
				// images on selection.
				if (currentLevel > 0)
				{
					if (levelIndex == -1)
						graphics.drawImage(arrowRightImage, 38, 1486, 20);
					else
						graphics.drawImage(arrowLeftImage, 38, 1486, 20);
				}
				if (currentLevel < levelCount - 1)
				{
					if (levelIndex == levelSize[currentLevel])
						graphics.drawRegion(
								arrowRightImage,
								0,
								0,
								arrowRightImage.image.getWidth(),
								arrowRightImage.image.getHeight(),
								2,
								1080 - 157, 1486,
								0);
					else
						graphics.drawRegion(
								arrowLeftImage,
								0,
								0,
								arrowLeftImage.image.getWidth(),
								arrowLeftImage.image.getHeight(),
								2, 1080 - 157, 1486,
								20);
				}
				font.draw(graphics, levelText, width >> 1, 1486 + ((arrowLeftImage.image.getHeight() - font.lineHeight) >> 1), 2);
				int w0 = softButtonImage.image.getWidth();
				int h0 = softButtonImage.image.getHeight();
				int lx = 1080 - w0;
				int ly = 1776 - h0;
				if (difficulty == 2)
				{
					graphics.drawImage(softButtonImage, 0, ly, 0);
					smallFont.draw(graphics, "Powers", 175, ly + ((h0 - smallFont.lineHeight) >> 1), 2);
				}
				graphics.drawImage(softButtonImage, lx, ly, 0);
				smallFont.draw(graphics, "Play", lx + 175, ly + ((h0 - smallFont.lineHeight) >> 1), 2);
				if (blinkOn)
				{
					graphics.setColor(0xff0000);
					switch (screenState)
					{
					case 1: // powers button
						graphics.drawRect(0, ly, w0, h0);
						graphics.drawRect(1, ly + 1, w0 - 2, h0 - 2);
						break;
					case 2: // play button
					case 8:
						graphics.drawRect(lx, ly, w0, h0);
						graphics.drawRect(lx + 1, ly + 1, w0 - 2, h0 - 2);
						break;
					case 4:
					case 6:
						graphics.drawRect(77, 428, w1, h1);
						graphics.drawRect(78, 429, w1 - 2, h1 - 2);
						break;
					case 5:
						graphics.drawRect(77, 428 + h1 + 103, w1, h1);
						graphics.drawRect(78, 428 + h1 + 103 + 1, w1 - 2, h1 - 2);

						graphics.drawRect(77, 428 + (h1 + 103) * 2, w1, h1);
						graphics.drawRect(78, 428 + (h1 + 103) * 2 + 1, w1 - 2, h1 - 2);
						break;
					case 7:
						graphics.drawRect(0, 1486, width, arrowLeftImage.image.getHeight());
						graphics.drawRect(1, 1486 + 1, width - 2, arrowLeftImage.image.getHeight() - 2);
						break;
					}
				}
				// The help tutorial (page 2) opens on the first visit to the grid, and the powers
				// tutorial (page 4) follows on difficulty 2.
				if (!GameScreen.settings.helpSeen)
				{
					if (popup == null)
					{
						TutorialWidget t = new TutorialWidget(game, width - 750, 0, 735, new Integer(2));
						t.start(true, 750);
						this.popup = t;
						screenState = 3;
						blinkDeadline = elapsed + 250;
					}
				}
				else if (!GameScreen.settings.powersHelpSeen && difficulty == 2 && popup == null)
				{
					TutorialWidget t = new TutorialWidget(game, width - 750, 0, 735, new Integer(4));
					t.start(true, 750);
					this.popup = t;
				}
				break;
			}
			case 3:
				drawPowers();
				break;
			case 4: // draw level circles and pop-up at end
				graphics.drawImage(mapImage, 0, 0, 20);
				graphics.drawImage(bgImage, 0, 0, 0);
				if (difficulty == 2)
				{
					graphics.drawImage(endPanelImage, (width - endPanelImage.image.getWidth()) >> 1, (height - endPanelImage.image.getHeight()) >> 1, 20);
					// On difficulty 2 the bubbles fly in front of the panel; otherwise they fly
					// behind it.
					for (int n = 0; n < bubbleCount; n++)
					{
						int[] k = bubblePosition(n, elapsed);
						if (k != null)
							graphics.drawRegion(bubbleMonoImage, bubbleSlots[n][0] * 45, 0, 45, bubbleMonoImage.image.getHeight(), 0, k[0], k[1], 20);
					}
				}
				else
				{
					for (int n = 0; n < bubbleCount; n++)
					{
						int[] k = bubblePosition(n, elapsed);
						if (k != null)
							graphics.drawRegion(bubbleMonoImage, bubbleSlots[n][0] * 45, 0, 45, bubbleMonoImage.image.getHeight(), 0, k[0], k[1], 20);
					}
					graphics.drawImage(endPanelImage, (width - endPanelImage.image.getWidth()) >> 1, (height - endPanelImage.image.getHeight()) >> 1, 20);
				}
				int w0 = softButtonImage.image.getWidth();
				int h0 = softButtonImage.image.getHeight();
				int lx = 1080 - w0;
				int ly = 1776 - h0;
				graphics.drawImage(softButtonImage, lx, ly, 0);
				smallFont.draw(graphics, "Menu", lx + 175, ly + ((h0 - smallFont.lineHeight) >> 1), 2);
				break;
			}
			// The rating prompt appears once per instance, when the first cell is past plain
			// unlocked and the game has not been rated.
			if (!dialogPending && usesState && !host.hasMenu() && levelStars[0][0] != 1 && !GameScreen.settings.ratedGame && phase != 1
					&& !announced)
			{
				dialogPending = true;
				announced = true;
				host.showDialog("Since it looks like you are doing very good, why don't you recommend this game "
						+ "to others on Google Play. "
						+ "Five stars would be highly appreciated :)", GameScreen.rateLabels, (byte) 65);
			}
			// With no lives left outside the map animation, five more are offered (mode 3);
			// otherwise an open tutorial is rendered and its highlight blinks every 250 ms.
			if ((phase != 1) && (lives <= 0) && !dialogPending && usesState && !host.hasMenu())
			{
				dialogPending = true;
				host.showDialog("You have lost all lives :( Do you want another 5?", GameScreen.yesNoOptions, (byte) 3);
			}
			else if (popup != null)
			{
				synchronized (lock)
				{
					if (popup != null)
					{
						popup.needsRepaint = true;
						popup.render(time, graphics);
					}
				}
				if (blinkDeadline <= elapsed)
				{
					blinkDeadline = elapsed + 250;
					GameScreen2.blinkOn = !GameScreen2.blinkOn;
				}
			}
		}
		catch (Exception e)
		{}
		finally
		{
			restoreState();
			drawing = false;
		}
		return true;
	}

	/**
	 * While a tutorial is open, keys go to it, and on its play-button page key -7 also closes it.
	 * Otherwise code 0 forwards the key to handleKey.
	 */
	@Override
	public boolean onPointerPressed(int n, int key)
	{
		if (popup != null)
		{
			popup.onPointerPressed(n, key);
			if (phase == 2 && screenState == 2 && key == -7)
				popup.start(false, 0);
		}
		else
			switch (n)
			{
			case 0:
				handleKey(key);
				break;
			}
		return false;
	}

	/**
	 * Actions with n == 2 are hit-tested per phase against the rectangles from start and mapped to
	 * the key codes handleKey uses. On the grid the cell is column (x - 77) / pitch plus 4 times
	 * row (y - 428) / pitch. The first hit selects a cell or arrow, and a second hit on it
	 * activates it.
	 */
	@Override
	public boolean onPointerAction(int n, int x, int y)
	{
		if (popup != null)
		{
			// The popup receives coordinates relative to its own origin.
			popup.onPointerAction(n, x - popup.x, y - popup.y);
			if (phase == 2 && screenState == 2 && GameScreen.isInRect(quitHit, false, x, y))
				popup.start(false, 0);
		}
		else
			switch (phase)
			{
			case 2:
				if (n == 2)
				{
					if (GameScreen.isInRect(backHit, false, x, y))
					{
						handleKey(-6);
					}
					else if (GameScreen.isInRect(quitHit, false, x, y))
					{
						handleKey(-7);
					}
					else if (GameScreen.isInRect(levelHit, levelIndex == levelSize[currentLevel], x, y))
					{
						if (currentLevel < levelCount - 1)
						{
							if (levelIndex == levelSize[currentLevel])
								handleAction(-5);
							else
								levelIndex = levelSize[currentLevel];
						}
					}
					else if (GameScreen.isInRect(prevHit, levelIndex == -1, x, y))
					{
						if (currentLevel > 0)
						{
							if (levelIndex == -1)
								handleAction(-5);
							else
								levelIndex = -1;
						}
					}
					else if (x > 77 && y > 428)
					{
						int c = (x - 77) / (noPassImage.image.getWidth() + 103);
						int p = (y - 428) / (noPassImage.image.getHeight() + 103);
						if (c < 4 && p < 4)
						{
							c = c + (p << 2);
							if (c < levelSize[currentLevel])
								if (c == levelIndex)
									handleAction(-5);
								else
									levelIndex = (byte) c;
						}
					}
				}
				break;
			case 3:
				if (n == 2)
				{
					if (GameScreen.isInRect(backHit, false, x, y))
					{
						handleKey(-6);
					}
					else if (GameScreen.isInRect(quitHit, false, x, y))
					{
						handleKey(-7);
					}
					else if (GameScreen.isInRect(powerHitFirst, false, x, y))
					{
						handleKey(55);
					}
					else if (GameScreen.isInRect(powerHitSecond, false, x, y))
					{
						handleKey(42);
					}
					else if (GameScreen.isInRect(powerHitThird, false, x, y))
					{
						handleKey(35);
					}
					else if (GameScreen.isInRect(powerHitFourth, false, x, y))
					{
						handleKey(57);
					}
				}
				break;
			case 4:
				if (n == 2 && GameScreen.isInRect(quitHit, false, x, y))
				{
					handleKey(-7);
				}
				break;
			}
		return false;
	}
}
