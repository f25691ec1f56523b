/*
 * Holds the per-level tuning table for the bubble game. configureLevel writes one level's speeds,
 * shot limits, time values, starting colors, skull timing and slow distance straight into the
 * public fields of a BubbleGame. It then asks setLevelTargets for that level's seven per-color
 * targets and rebuilds the target texts, progress values and savedCounter from them. Both methods
 * switch on the same level number and both cover 0 to 79, so a number outside that range matches
 * no case in either switch. Distances pass through the integer scaler and speeds through the float
 * scaler before they are stored, and the class keeps no state between calls.
 */
package com.melretia;

/**
 * Has no fields and only static methods, so each call depends only on its arguments and the
 * BubbleGame it is given, never on an earlier call to this class.
 */
public final class LevelConfig {

	/**
	 * Multiplies by 1443 before dividing by 265, all in float, so nothing is truncated to an
	 * integer. For example 10.0F becomes 14430 / 265, about 54.45, and 0.5F becomes 721.5 / 265,
	 * about 2.72. Every speed and minSpeed in configureLevel passes through here, so changing
	 * either constant rescales all 80 levels at once. Zero stays zero and a negative input stays
	 * negative.
	 */
	public static final float toScaledFloat(float coordinate) {
		return ((1443.0F * coordinate) / 265.0F);
	}

	// Fixed-point scale by 1443/1024.
	public static final int toScaledInt(int coordinate) {
		// The int product is formed before the shift, so the shift acts as division by 1024
		// rounded toward negative infinity: 270 gives 389610 >> 10 = 380, and 512 gives 738816 >>
		// 10 = 721. The product overflows for inputs above 1,488,207, though every input in this
		// class is 868 or less. A negative input rounds down, so -1 gives -1443 >> 10 = -2 rather
		// than -1.
		return coordinate * 1443 >> 10;
	}

	/**
	 * Loads one level into game in three steps: reset the skull and slow-distance fields, apply
	 * the level's case, then rebuild targets, progress and counters through setLevelTargets. For a
	 * level outside 0 to 79 no case runs, so the shot, speed, time and color fields keep whatever
	 * the previous level left, while the targets all become -1 and savedCounter becomes 0. game
	 * must not be null. Its taskTargets, taskTargetTexts and taskProgressTexts arrays and the
	 * static BubbleGame.taskProgress must each hold at least 7 elements, or the loop at the end
	 * throws.
	 */
	public static void configureLevel(int level, BubbleGame game) {
		// These defaults are written before the switch because many cases never assign
		// skullCountdown or skullInterval. A case that does assign them overwrites the -10.
		game.skullCountdown = -10;
		game.skullInterval = -10;
		// Default for levels that don't set their own distance: 270 scales to 380. Levels 0 to 7,
		// 9, 11 to 19, 21, 24, 34 to 40, 42, 43, 46, 64 and 74 keep it. Every other level
		// overwrites it inside its case, which runs after this line, so the case value wins.
		game.slowDistance = toScaledInt(270);

		// Each case writes the same core fields: shotCount, speed, minSpeed, the four shot limits
		// with their time values, nextColor and currentColor. Across all 80 cases shotCount stays
		// between 3 and 7, every time value lies between 0 and 50, and platinumShots <= goldShots
		// <= silverShots <= bronzeShots holds. Within a case the lines only assign fields and
		// nothing here reads them back, so their order inside a case does not change the result.
		switch (level) {
			// Speed 10.0F scales to about 54.45 and minSpeed 0.5F to about 2.72.
			case 0:
				game.shotCount = 3;
				game.speed = toScaledFloat(10.0F);
				game.minSpeed = toScaledFloat(0.5F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 2;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 0.0F;
				// nextColor is set before currentColor, and each gets its own randomColor call, so
				// the two fields come from separate draws rather than one shared value.
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// platinumShots is 0 here, as it is in levels 2, 4 and 10, yet platinumTimeLeft is
			// still given 50. Speed 15.0F scales to 21645 / 265, about 81.68.
			case 1:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(0.5F);
				game.platinumShots = 0;
				game.platinumTimeLeft = 50.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 2;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			case 2:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(0.5F);
				game.platinumShots = 0;
				game.platinumTimeLeft = 50.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 1;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 2;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// minSpeed 0.7F scales to 1010.1 / 265, about 3.81, the first level whose minSpeed
			// rises above the 0.5F used by levels 0 to 2.
			case 3:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(0.7F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 1;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 2;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// minSpeed 1.0F scales to about 5.45, the value most later levels use.
			case 4:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 0;
				game.platinumTimeLeft = 50.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 1;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 2;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			case 5:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 2;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			case 6:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 1;
				game.silverTimeLeft = 40.0F;
				game.bronzeShots = 2;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// The first level to fix both colors at 3 instead of calling randomColor; levels 9 and
			// 14 do the same. Speed 20.0F scales to 28860 / 265, about 108.91.
			case 7:
				game.shotCount = 3;
				game.speed = toScaledFloat(20.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 10.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 2;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 2;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = 3;
				game.currentColor = 3;
				break;
			// Speed 60.0F scales to 86580 / 265, about 326.72, and slowDistance 668 scales to
			// 963924 >> 10 = 941; level 45 uses the same distance.
			case 8:
				game.shotCount = 3;
				game.speed = toScaledFloat(60.0F);
				game.slowDistance = toScaledInt(668);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 50.0F;
				game.silverShots = 2;
				game.silverTimeLeft = 40.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				// This sets skullCountdown but not skullInterval, which keeps the -10 default.
				// Levels 16, 19, 21, 23, 27, 33 and 46 do the same.
				game.skullCountdown = 7;
				break;
			// Same fixed color 3 for both fields as level 7, with speed back to about 108.91.
			case 9:
				game.shotCount = 3;
				game.speed = toScaledFloat(20.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 10.0F;
				game.silverShots = 1;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 3;
				game.currentColor = 3;
				break;
			// The only level where goldShots and silverShots are both 0, leaving bronzeShots 1 as
			// the only nonzero shot limit. Speed 80.0F scales to about 435.62 and slowDistance 512
			// to 721.
			case 10:
				game.shotCount = 3;
				game.speed = toScaledFloat(80.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(0.5F);
				game.platinumShots = 0;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 0;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 0;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 1;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				// Only currentColor is fixed here; nextColor still comes from randomColor.
				game.currentColor = 3;
				break;
			case 11:
				game.shotCount = 3;
				game.speed = toScaledFloat(17.0F);
				game.minSpeed = toScaledFloat(1.5F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 1;
				game.silverTimeLeft = 40.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// minSpeed 2.0F scales to about 10.89; level 12 fixes nextColor at 3 and draws
			// currentColor, the reverse of level 10.
			case 12:
				game.shotCount = 3;
				game.speed = toScaledFloat(17.0F);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 50.0F;
				game.silverShots = 2;
				game.silverTimeLeft = 10.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 0.0F;
				// nextColor is fixed while currentColor below still comes from randomColor.
				game.nextColor = 3;
				game.currentColor = game.randomColor();
				break;
			case 13:
				game.shotCount = 3;
				game.speed = toScaledFloat(20.0F);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 40.0F;
				game.goldShots = 2;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 2;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 20.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// minSpeed 2.5F scales to about 13.61; both colors are fixed at 3 again.
			case 14:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(2.5F);
				game.platinumShots = 2;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 2;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 3;
				game.currentColor = 3;
				break;
			// The first level with shotCount 4. Its only target, set in setLevelTargets, is index
			// 3.
			case 15:
				game.shotCount = 4;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 10.0F;
				game.silverShots = 1;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			case 16:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 2;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 2;
				game.goldTimeLeft = 50.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 5;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 10;
				break;
			// goldTimeLeft, silverTimeLeft and bronzeTimeLeft are all 0, and no skull field is
			// written, so both keep -10.
			case 17:
				game.shotCount = 4;
				game.speed = toScaledFloat(18.0F);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 2;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// All four time values are 10, and speed 10.0F scales back down to about 54.45.
			case 18:
				game.shotCount = 4;
				game.speed = toScaledFloat(10.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 2;
				game.platinumTimeLeft = 10.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 10.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 10.0F;
				game.bronzeShots = 5;
				game.bronzeTimeLeft = 10.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			case 19:
				game.shotCount = 4;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				// currentColor is fixed at 4 while nextColor is drawn; this is the first use of 4
				// in the table.
				game.currentColor = 4;
				game.skullCountdown = 10;
				break;
			// Speed 100.0F scales to 144300 / 265, about 544.53, the highest speed in the table,
			// and slowDistance 868 scales to 1252524 >> 10 = 1223, the longest distance in the
			// table.
			case 20:
				game.shotCount = 4;
				game.speed = toScaledFloat(100.0F);
				game.slowDistance = toScaledInt(868);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 4;
				game.currentColor = game.randomColor();
				break;
			case 21:
				game.shotCount = 4;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 10.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 10.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 10.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 4;
				game.currentColor = 4;
				game.skullCountdown = 10;
				break;
			// The first level to write both skull fields: skullCountdown 3 and skullInterval 2.
			// slowDistance 512 scales to 721.
			case 22:
				game.shotCount = 4;
				game.speed = toScaledFloat(10.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 25.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 2;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 3;
				game.bronzeTimeLeft = 20.0F;
				game.nextColor = game.randomColor();
				game.currentColor = 4;
				game.skullCountdown = 3;
				game.skullInterval = 2;
				break;
			// slowDistance toScaledInt(0) is 0, as in level 60. bronzeShots 10 is more than twice
			// silverShots 5.
			case 23:
				game.shotCount = 3;
				game.speed = toScaledFloat(15.0F);
				game.slowDistance = toScaledInt(0);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 2;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 15;
				break;
			// skullInterval 15 here is the largest interval in the table; no other level goes
			// above 10.
			case 24:
				game.shotCount = 4;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 50.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 4;
				game.currentColor = game.randomColor();
				game.skullCountdown = 10;
				game.skullInterval = 15;
				break;
			// The first level with shotCount 5 and, in setLevelTargets, the first to use target
			// index 4.
			case 25:
				game.shotCount = 5;
				game.speed = toScaledFloat(15.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 10;
				game.skullInterval = 9;
				break;
			// All four shot limits are 1, and the time values step 10, 20, 30, 40. slowDistance
			// 412 scales to 594516 >> 10 = 580, shared by levels 27 and 28.
			case 26:
				game.shotCount = 4;
				game.speed = toScaledFloat(18.0F);
				game.slowDistance = toScaledInt(412);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 10.0F;
				game.goldShots = 1;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 1;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 1;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 7;
				game.skullInterval = 5;
				break;
			case 27:
				game.shotCount = 4;
				game.speed = toScaledFloat(25.0F);
				game.slowDistance = toScaledInt(412);
				game.minSpeed = toScaledFloat(0.5F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 15.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				// The first use of fixed color 6; the colors fixed anywhere in the table are 3, 4,
				// 5 and 6.
				game.currentColor = 6;
				game.skullCountdown = 2;
				break;
			case 28:
				game.shotCount = 4;
				game.speed = toScaledFloat(25.0F);
				game.slowDistance = toScaledInt(412);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 1;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 2;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				// The two color fields get different fixed values, 4 and 5, so neither is drawn.
				game.nextColor = 4;
				game.currentColor = 5;
				game.skullCountdown = 6;
				game.skullInterval = 6;
				break;
			case 29:
				game.shotCount = 4;
				game.speed = toScaledFloat(30.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 2;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 2;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 4;
				game.currentColor = game.randomColor();
				game.skullCountdown = 15;
				game.skullInterval = 6;
				break;
			// slowDistance 400 scales to 577200 >> 10 = 563, the distance most later levels reuse.
			case 30:
				game.shotCount = 4;
				game.speed = toScaledFloat(20.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 10;
				game.skullInterval = 10;
				break;
			case 31:
				game.shotCount = 5;
				game.speed = toScaledFloat(20.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = 5;
				game.skullCountdown = 10;
				game.skullInterval = 10;
				break;
			// Speed 10.0F is about 54.45 and minSpeed 4.0F about 21.78, so the gap between them is
			// narrower than in earlier levels. slowDistance 300 scales to 432900 >> 10 = 422.
			case 32:
				game.shotCount = 5;
				game.speed = toScaledFloat(10.0F);
				game.slowDistance = toScaledInt(300);
				game.minSpeed = toScaledFloat(4.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = 5;
				game.skullCountdown = 6;
				game.skullInterval = 3;
				break;
			// Speed 60.0F is about 326.72 and slowDistance 600 scales to 865800 >> 10 = 845.
			case 33:
				game.shotCount = 5;
				game.speed = toScaledFloat(60.0F);
				game.slowDistance = toScaledInt(600);
				game.minSpeed = toScaledFloat(0.5F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 5;
				game.currentColor = game.randomColor();
				game.skullCountdown = 7;
				break;
			case 34:
				game.shotCount = 5;
				game.speed = toScaledFloat(20.0F);
				game.minSpeed = toScaledFloat(1.5F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				// Fixed colors 5 and 6; level 39 fixes them as 6 and 5, and level 40 as 5 and 6
				// again.
				game.nextColor = 5;
				game.currentColor = 6;
				game.skullCountdown = 4;
				game.skullInterval = 8;
				break;
			case 35:
				game.shotCount = 5;
				game.speed = toScaledFloat(20.0F);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 6;
				game.currentColor = 6;
				game.skullCountdown = 6;
				game.skullInterval = 6;
				break;
			case 36:
				game.shotCount = 5;
				game.speed = toScaledFloat(20.0F);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 10.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = 5;
				game.currentColor = 5;
				game.skullCountdown = 4;
				game.skullInterval = 4;
				break;
			case 37:
				game.shotCount = 5;
				game.speed = toScaledFloat(20.0F);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 50.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 10.0F;
				game.bronzeShots = 5;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 6;
				game.skullInterval = 6;
				break;
			// shotCount 6 and the large shot limits 9, 10, 11 and 15 go with six targets of 100
			// each in setLevelTargets.
			case 38:
				game.shotCount = 6;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 9;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 10;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 11;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 15;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 8;
				game.skullInterval = 8;
				break;
			case 39:
				game.shotCount = 5;
				game.speed = toScaledFloat(20.0F);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 40.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 30.0F;
				game.nextColor = 6;
				game.currentColor = 5;
				game.skullCountdown = 8;
				game.skullInterval = 8;
				break;
			case 40:
				game.shotCount = 5;
				game.speed = toScaledFloat(23.0F);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 40.0F;
				game.bronzeShots = 5;
				game.bronzeTimeLeft = 30.0F;
				game.nextColor = 5;
				game.currentColor = 6;
				game.skullCountdown = 7;
				game.skullInterval = 7;
				break;
			case 41:
				game.shotCount = 5;
				game.speed = toScaledFloat(23.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 40.0F;
				game.bronzeShots = 5;
				game.bronzeTimeLeft = 50.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 3;
				game.skullInterval = 6;
				break;
			case 42:
				game.shotCount = 5;
				// Speed 23.5F scales to 33910.5 / 265, about 127.96, and minSpeed 3.5F to about
				// 19.06.
				game.speed = toScaledFloat(23.5F);
				game.minSpeed = toScaledFloat(3.5F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 50.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 10.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 5;
				game.bronzeTimeLeft = 50.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 9;
				game.skullInterval = 3;
				break;
			case 43:
				game.shotCount = 5;
				game.speed = toScaledFloat(23.5F);
				game.minSpeed = toScaledFloat(3.5F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 6;
				game.skullInterval = 6;
				break;
			case 44:
				game.shotCount = 5;
				game.speed = toScaledFloat(23.5F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(3.5F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 2;
				game.skullInterval = 8;
				break;
			// minSpeed 5.0F scales to about 27.23. No skull field is written, so both stay at the
			// -10 default.
			case 45:
				game.shotCount = 5;
				game.speed = toScaledFloat(28.0F);
				game.slowDistance = toScaledInt(668);
				game.minSpeed = toScaledFloat(5.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 10.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// The first level with shotCount 7, and in setLevelTargets the first to use target
			// index 6.
			case 46:
				game.shotCount = 7;
				game.speed = toScaledFloat(15.0F);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 10.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 30.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 10;
				break;
			// Levels 47, 53 and 60 also write no skull field, so they start with both at -10.
			case 47:
				game.shotCount = 6;
				game.speed = toScaledFloat(15.0F);
				game.slowDistance = toScaledInt(300);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 10.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			case 48:
				game.shotCount = 6;
				game.speed = toScaledFloat(20.0F);
				game.slowDistance = toScaledInt(500);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 8;
				game.skullInterval = 6;
				break;
			case 49:
				game.shotCount = 6;
				game.speed = toScaledFloat(15.0F);
				// slowDistance 250 scales to 360750 >> 10 = 352, the smallest nonzero distance in
				// the table.
				game.slowDistance = toScaledInt(250);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 50.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 7;
				game.skullInterval = 7;
				break;
			// slowDistance 780 scales to 1125540 >> 10 = 1099, with minSpeed 5.0F at about 27.23.
			case 50:
				game.shotCount = 6;
				game.speed = toScaledFloat(22.0F);
				game.slowDistance = toScaledInt(780);
				game.minSpeed = toScaledFloat(5.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 4;
				game.bronzeTimeLeft = 40.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 3;
				game.skullInterval = 8;
				break;
			case 51:
				game.shotCount = 6;
				game.speed = toScaledFloat(20.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 6;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 6;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 6;
				break;
			case 52:
				game.shotCount = 6;
				game.speed = toScaledFloat(23.0F);
				game.slowDistance = toScaledInt(500);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 5;
				game.skullInterval = 8;
				break;
			// Speed 60.0F and slowDistance 700, which scales to 1010100 >> 10 = 986; no skull
			// fields are written.
			case 53:
				game.shotCount = 6;
				game.speed = toScaledFloat(60.0F);
				game.slowDistance = toScaledInt(700);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 10.0F;
				game.goldShots = 6;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			case 54:
				game.shotCount = 6;
				game.speed = toScaledFloat(28.0F);
				game.slowDistance = toScaledInt(600);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 10.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 50.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 20.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 6;
				break;
			case 55:
				game.shotCount = 7;
				game.speed = toScaledFloat(23.0F);
				game.slowDistance = toScaledInt(500);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 8;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 8;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 8;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 8;
				game.skullInterval = 8;
				break;
			case 56:
				game.shotCount = 6;
				game.speed = toScaledFloat(20.0F);
				game.slowDistance = toScaledInt(600);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 6;
				game.platinumTimeLeft = 15.0F;
				game.goldShots = 6;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 4;
				break;
			case 57:
				game.shotCount = 6;
				game.speed = toScaledFloat(25.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 40.0F;
				game.goldShots = 6;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 40.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 2;
				game.skullInterval = 6;
				break;
			case 58:
				game.shotCount = 6;
				game.speed = toScaledFloat(30.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 6;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 5;
				break;
			case 59:
				game.shotCount = 6;
				game.speed = toScaledFloat(40.0F);
				game.slowDistance = toScaledInt(700);
				game.minSpeed = toScaledFloat(4.0F);
				game.platinumShots = 6;
				game.platinumTimeLeft = 20.0F;
				game.goldShots = 6;
				game.goldTimeLeft = 50.0F;
				game.silverShots = 8;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 5;
				game.skullInterval = 6;
				break;
			// Speed 8.0F scales to about 43.56 and minSpeed 7.0F to about 38.12, the highest
			// minSpeed in the table, and slowDistance is 0.
			case 60:
				game.shotCount = 6;
				game.speed = toScaledFloat(8.0F);
				game.slowDistance = toScaledInt(0);
				game.minSpeed = toScaledFloat(7.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 6;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				break;
			// skullCountdown 2 and skullInterval 2 are the smallest pair in the table; level 79
			// uses the same pair.
			case 61:
				game.shotCount = 6;
				game.speed = toScaledFloat(20.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 3;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 3;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 3;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 2;
				game.skullInterval = 2;
				break;
			case 62:
				game.shotCount = 6;
				game.speed = toScaledFloat(24.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 5;
				break;
			case 63:
				game.shotCount = 7;
				game.speed = toScaledFloat(15.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 4;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 4;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 6;
				game.skullInterval = 6;
				break;
			// No slowDistance is written, so this level keeps the 380 default, as level 74 does.
			case 64:
				game.shotCount = 7;
				game.speed = toScaledFloat(18.0F);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 5;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 6;
				game.skullInterval = 6;
				break;
			case 65:
				game.shotCount = 7;
				game.speed = toScaledFloat(23.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 6;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 6;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 8;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 6;
				game.skullInterval = 6;
				break;
			case 66:
				game.shotCount = 7;
				game.speed = toScaledFloat(25.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 40.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 6;
				break;
			case 67:
				game.shotCount = 7;
				game.speed = toScaledFloat(25.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(1.0F);
				game.platinumShots = 8;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 9;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 10;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 15;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 5;
				game.skullInterval = 5;
				break;
			case 68:
				game.shotCount = 7;
				game.speed = toScaledFloat(29.0F);
				game.slowDistance = toScaledInt(600);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 6;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 3;
				game.skullInterval = 6;
				break;
			case 69:
				game.shotCount = 7;
				game.speed = toScaledFloat(29.0F);
				game.slowDistance = toScaledInt(600);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 6;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 7;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 8;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 10;
				game.skullInterval = 4;
				break;
			case 70:
				game.shotCount = 7;
				game.speed = toScaledFloat(20.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(4.0F);
				game.platinumShots = 6;
				game.platinumTimeLeft = 30.0F;
				game.goldShots = 7;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 8;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 6;
				game.skullInterval = 6;
				break;
			case 71:
				game.shotCount = 7;
				game.speed = toScaledFloat(30.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 6;
				game.platinumTimeLeft = 45.0F;
				game.goldShots = 7;
				game.goldTimeLeft = 10.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 5;
				break;
			// slowDistance 650 scales to 937950 >> 10 = 915.
			case 72:
				game.shotCount = 7;
				game.speed = toScaledFloat(28.0F);
				game.slowDistance = toScaledInt(650);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 4;
				game.platinumTimeLeft = 45.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 10.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 4;
				break;
			case 73:
				game.shotCount = 7;
				game.speed = toScaledFloat(30.0F);
				game.slowDistance = toScaledInt(600);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 3;
				game.skullInterval = 5;
				break;
			// Speed 12.0F scales to about 65.34 and minSpeed 1.5F to about 8.17; slowDistance
			// stays at the 380 default.
			case 74:
				game.shotCount = 7;
				game.speed = toScaledFloat(12.0F);
				game.minSpeed = toScaledFloat(1.5F);
				game.platinumShots = 5;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 5;
				game.goldTimeLeft = 30.0F;
				game.silverShots = 6;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 5;
				break;
			case 75:
				game.shotCount = 7;
				game.speed = toScaledFloat(25.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 7;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 7;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 5;
				game.skullInterval = 3;
				break;
			case 76:
				game.shotCount = 7;
				game.speed = toScaledFloat(28.0F);
				game.slowDistance = toScaledInt(512);
				game.minSpeed = toScaledFloat(2.5F);
				game.platinumShots = 7;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 7;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 4;
				game.skullInterval = 4;
				break;
			case 77:
				game.shotCount = 7;
				game.speed = toScaledFloat(27.0F);
				game.slowDistance = toScaledInt(600);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 7;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 7;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 5;
				game.skullInterval = 5;
				break;
			case 78:
				game.shotCount = 7;
				game.speed = toScaledFloat(30.0F);
				game.slowDistance = toScaledInt(700);
				game.minSpeed = toScaledFloat(3.0F);
				game.platinumShots = 7;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 7;
				game.goldTimeLeft = 20.0F;
				game.silverShots = 7;
				game.silverTimeLeft = 50.0F;
				game.bronzeShots = 10;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 3;
				game.skullInterval = 5;
				break;
			// The last level: shot limits 15, 18, 20 and 25 are the largest in the table, and all
			// four time values are 0.
			case 79:
				game.shotCount = 7;
				game.speed = toScaledFloat(15.0F);
				game.slowDistance = toScaledInt(400);
				game.minSpeed = toScaledFloat(2.0F);
				game.platinumShots = 15;
				game.platinumTimeLeft = 0.0F;
				game.goldShots = 18;
				game.goldTimeLeft = 0.0F;
				game.silverShots = 20;
				game.silverTimeLeft = 0.0F;
				game.bronzeShots = 25;
				game.bronzeTimeLeft = 0.0F;
				game.nextColor = game.randomColor();
				game.currentColor = game.randomColor();
				game.skullCountdown = 2;
				game.skullInterval = 2;
				break;
		}

		// The array is filled in place, so game.taskTargets keeps the same reference and only its
		// contents change.
		setLevelTargets(level, game.taskTargets);
		// Reset before counting, otherwise the previous level's count would carry over and be
		// added to.
		game.savedCounter = 0;
		// For level 7, for example, targets are {40, -1, -1, 2, -1, -1, -1}, so the texts become
		// "40", "-1", "-1", "2", "-1", "-1", "-1" and savedCounter ends at 2.
		for (int colorIndex = 0; colorIndex < 7; colorIndex++) {
			// Long.toString writes unused entries as "-1", so that text appears for every color
			// the level leaves unset.
			game.taskTargetTexts[colorIndex] = Long.toString(game.taskTargets[colorIndex]);
			// taskProgress is reached through the class name, so it is static and shared by every
			// BubbleGame; resetting it here clears progress for all instances at once.
			BubbleGame.taskProgress[colorIndex] = 0L;
			game.taskProgressTexts[colorIndex] = "0";
			// Only positive targets count. The -1 fill never counts, so for levels 0 to 79
			// savedCounter ends between 1 and 6.
			if (game.taskTargets[colorIndex] > 0L) {
				game.savedCounter++;
			}
		}
	}

	/**
	 * Writes the seven per-color targets for level into targets. Unused colors are -1 and used
	 * ones hold a count from 2 to 200. targets must be non-null with at least 7 elements. A level
	 * outside 0 to 79 leaves all seven entries at -1.
	 */
	public static void setLevelTargets(int level, long[] targets) {
		// The -1 fill is needed because every case leaves at least one index untouched, and the
		// caller reuses the same array across levels; without it a later level would keep an
		// earlier level's targets.
		for (int colorIndex = 0; colorIndex < 7; colorIndex++) {
			targets[colorIndex] = -1L;
		}

		switch (level) {
			// The first 7 levels use only indices 0 to 2; index 3 first appears at level 7.
			case 0:
				targets[0] = 10L;
				targets[1] = 10L;
				targets[2] = 10L;
				break;
			case 1:
				targets[0] = 15L;
				targets[1] = 15L;
				targets[2] = 15L;
				break;
			case 2:
				targets[0] = 20L;
				targets[1] = 20L;
				targets[2] = 20L;
				break;
			case 3:
				targets[0] = 25L;
				targets[1] = 25L;
				targets[2] = 25L;
				break;
			case 4:
				targets[0] = 30L;
				targets[1] = 35L;
				targets[2] = 30L;
				break;
			case 5:
				targets[0] = 10L;
				targets[1] = 50L;
				targets[2] = 5L;
				break;
			case 6:
				targets[0] = 40L;
				targets[1] = 10L;
				targets[2] = 50L;
				break;
			// Only two targets: index 0 at 40 and index 3 at 2, the smallest target in the table.
			case 7:
				targets[0] = 40L;
				targets[3] = 2L;
				break;
			case 8:
				targets[0] = 30L;
				targets[1] = 20L;
				targets[2] = 30L;
				break;
			case 9:
				targets[0] = 34L;
				targets[1] = 90L;
				targets[2] = 62L;
				break;
			case 10:
				targets[0] = 10L;
				targets[1] = 10L;
				targets[2] = 10L;
				break;
			case 11:
				targets[0] = 35L;
				targets[1] = 30L;
				targets[2] = 30L;
				break;
			case 12:
				targets[0] = 35L;
				targets[1] = 35L;
				targets[2] = 40L;
				break;
			case 13:
				targets[0] = 45L;
				targets[1] = 45L;
				targets[2] = 45L;
				break;
			case 14:
				targets[0] = 50L;
				targets[1] = 55L;
				targets[2] = 45L;
				break;
			// A single target at index 3, so savedCounter becomes 1 for this level.
			case 15:
				targets[3] = 20L;
				break;
			case 16:
				targets[0] = 80L;
				targets[1] = 80L;
				targets[2] = 120L;
				break;
			case 17:
				targets[0] = 20L;
				targets[1] = 20L;
				targets[2] = 20L;
				targets[3] = 10L;
				break;
			case 18:
				targets[0] = 40L;
				targets[1] = 40L;
				targets[2] = 40L;
				targets[3] = 40L;
				break;
			// Indices 0 and 2 are set but index 1 stays -1, so the count is 2 even though index 2
			// is used.
			case 19:
				targets[0] = 50L;
				targets[2] = 50L;
				break;
			case 20:
				targets[0] = 38L;
				targets[1] = 27L;
				targets[2] = 15L;
				targets[3] = 49L;
				break;
			case 21:
				targets[0] = 80L;
				targets[1] = 80L;
				targets[2] = 80L;
				targets[3] = 80L;
				break;
			case 22:
				targets[0] = 20L;
				targets[1] = 20L;
				targets[2] = 20L;
				targets[3] = 20L;
				break;
			// Index 1 at 200 is, with the three entries of level 79, one of the largest targets in
			// the table.
			case 23:
				targets[0] = 10L;
				targets[1] = 200L;
				targets[2] = 10L;
				break;
			case 24:
				targets[0] = 100L;
				targets[2] = 100L;
				break;
			// The first level to use index 4, with five equal targets of 20.
			case 25:
				targets[0] = 20L;
				targets[1] = 20L;
				targets[2] = 20L;
				targets[3] = 20L;
				targets[4] = 20L;
				break;
			case 26:
				targets[0] = 30L;
				targets[1] = 30L;
				targets[2] = 30L;
				break;
			// A single target at index 3, as in level 15 but at 90.
			case 27:
				targets[3] = 90L;
				break;
			case 28:
				targets[0] = 40L;
				targets[1] = 10L;
				targets[2] = 20L;
				targets[3] = 6L;
				break;
			case 29:
				targets[0] = 10L;
				targets[1] = 10L;
				targets[2] = 50L;
				targets[3] = 20L;
				break;
			case 30:
				targets[0] = 100L;
				targets[1] = 100L;
				targets[2] = 100L;
				targets[3] = 140L;
				break;
			case 31:
				targets[0] = 30L;
				targets[1] = 30L;
				targets[2] = 30L;
				targets[3] = 50L;
				targets[4] = 50L;
				break;
			case 32:
				targets[0] = 40L;
				targets[1] = 50L;
				targets[2] = 30L;
				targets[3] = 20L;
				targets[4] = 50L;
				break;
			// A single target at index 4, with all other entries left at -1.
			case 33:
				targets[4] = 100L;
				break;
			case 34:
				targets[0] = 40L;
				targets[1] = 40L;
				targets[2] = 40L;
				break;
			case 35:
				targets[0] = 60L;
				targets[1] = 75L;
				targets[2] = 80L;
				targets[3] = 35L;
				targets[4] = 40L;
				break;
			case 36:
				targets[0] = 20L;
				targets[1] = 25L;
				targets[2] = 20L;
				targets[3] = 25L;
				targets[4] = 20L;
				break;
			case 37:
				targets[0] = 30L;
				targets[1] = 45L;
				targets[2] = 30L;
				targets[3] = 35L;
				targets[4] = 40L;
				break;
			// The first level to use index 5; its six targets of 100 give savedCounter 6, the
			// highest count any level reaches.
			case 38:
				targets[0] = 100L;
				targets[1] = 100L;
				targets[2] = 100L;
				targets[3] = 100L;
				targets[4] = 100L;
				targets[5] = 100L;
				break;
			case 39:
				targets[4] = 50L;
				break;
			case 40:
				targets[3] = 60L;
				targets[4] = 60L;
				break;
			case 41:
				targets[0] = 45L;
				targets[1] = 45L;
				targets[2] = 45L;
				targets[3] = 50L;
				targets[4] = 30L;
				break;
			case 42:
				targets[0] = 20L;
				targets[1] = 20L;
				targets[3] = 40L;
				targets[4] = 50L;
				break;
			case 43:
				targets[0] = 70L;
				targets[1] = 70L;
				targets[2] = 70L;
				break;
			case 44:
				targets[0] = 50L;
				targets[1] = 50L;
				targets[2] = 50L;
				targets[3] = 40L;
				targets[4] = 60L;
				break;
			case 45:
				targets[0] = 35L;
				targets[1] = 35L;
				targets[2] = 35L;
				targets[3] = 10L;
				targets[4] = 10L;
				break;
			// The first level to use index 6. Index 1 is skipped, so six of the seven entries are
			// positive.
			case 46:
				targets[0] = 40L;
				targets[2] = 40L;
				targets[3] = 40L;
				targets[4] = 40L;
				targets[5] = 40L;
				targets[6] = 40L;
				break;
			case 47:
				targets[0] = 25L;
				targets[1] = 25L;
				targets[2] = 25L;
				targets[3] = 35L;
				targets[4] = 35L;
				targets[5] = 45L;
				break;
			case 48:
				targets[0] = 35L;
				targets[1] = 35L;
				targets[2] = 35L;
				targets[3] = 40L;
				targets[4] = 40L;
				targets[5] = 50L;
				break;
			case 49:
				targets[3] = 45L;
				targets[4] = 45L;
				targets[5] = 30L;
				break;
			case 50:
				targets[0] = 15L;
				targets[1] = 35L;
				targets[2] = 25L;
				targets[5] = 40L;
				break;
			case 51:
				targets[0] = 65L;
				targets[1] = 40L;
				targets[2] = 60L;
				targets[4] = 80L;
				break;
			case 52:
				targets[0] = 40L;
				targets[1] = 40L;
				targets[2] = 40L;
				targets[3] = 20L;
				targets[4] = 35L;
				targets[5] = 35L;
				break;
			case 53:
				targets[0] = 30L;
				targets[1] = 30L;
				targets[2] = 30L;
				targets[3] = 30L;
				targets[4] = 45L;
				targets[5] = 45L;
				break;
			case 54:
				targets[1] = 40L;
				targets[3] = 40L;
				targets[4] = 55L;
				targets[5] = 55L;
				break;
			// Only index 6 is set; level 67 has the same single target of 100.
			case 55:
				targets[6] = 100L;
				break;
			case 56:
				targets[0] = 70L;
				targets[1] = 70L;
				targets[2] = 70L;
				break;
			case 57:
				targets[0] = 80L;
				targets[1] = 80L;
				targets[2] = 80L;
				break;
			case 58:
				targets[0] = 45L;
				targets[1] = 45L;
				targets[2] = 45L;
				targets[3] = 60L;
				targets[4] = 65L;
				targets[5] = 55L;
				break;
			case 59:
				targets[0] = 50L;
				targets[1] = 55L;
				targets[2] = 50L;
				targets[3] = 50L;
				targets[4] = 60L;
				targets[5] = 60L;
				break;
			// Six targets from index 0 to index 5, leaving only index 6 at -1.
			case 60:
				targets[0] = 30L;
				targets[1] = 35L;
				targets[2] = 30L;
				targets[3] = 25L;
				targets[4] = 30L;
				targets[5] = 30L;
				break;
			case 61:
				targets[1] = 45L;
				targets[3] = 45L;
				targets[5] = 45L;
				break;
			case 62:
				targets[2] = 50L;
				targets[3] = 55L;
				targets[4] = 50L;
				targets[5] = 50L;
				break;
			case 63:
				targets[0] = 30L;
				targets[2] = 30L;
				targets[3] = 25L;
				targets[4] = 30L;
				targets[5] = 30L;
				targets[6] = 35L;
				break;
			case 64:
				targets[4] = 50L;
				targets[5] = 50L;
				targets[6] = 65L;
				break;
			case 65:
				targets[0] = 70L;
				targets[1] = 50L;
				targets[2] = 40L;
				targets[3] = 45L;
				targets[5] = 60L;
				targets[6] = 65L;
				break;
			case 66:
				targets[0] = 40L;
				targets[1] = 40L;
				targets[2] = 40L;
				targets[3] = 65L;
				targets[5] = 65L;
				targets[6] = 65L;
				break;
			case 67:
				targets[6] = 100L;
				break;
			case 68:
				targets[1] = 50L;
				targets[2] = 50L;
				targets[3] = 70L;
				targets[4] = 50L;
				targets[5] = 60L;
				targets[6] = 60L;
				break;
			case 69:
				targets[1] = 20L;
				targets[2] = 80L;
				targets[3] = 50L;
				targets[4] = 70L;
				break;
			case 70:
				targets[0] = 80L;
				targets[1] = 20L;
				targets[2] = 40L;
				targets[3] = 50L;
				targets[6] = 40L;
				break;
			case 71:
				targets[0] = 70L;
				targets[1] = 65L;
				targets[2] = 60L;
				targets[3] = 65L;
				targets[4] = 60L;
				targets[6] = 70L;
				break;
			case 72:
				targets[0] = 40L;
				targets[1] = 45L;
				targets[2] = 40L;
				targets[3] = 55L;
				targets[4] = 30L;
				targets[6] = 30L;
				break;
			case 73:
				targets[0] = 50L;
				targets[1] = 55L;
				targets[2] = 60L;
				targets[3] = 55L;
				targets[4] = 40L;
				targets[6] = 40L;
				break;
			case 74:
				targets[1] = 65L;
				targets[2] = 60L;
				targets[3] = 65L;
				targets[5] = 55L;
				targets[6] = 55L;
				break;
			case 75:
				targets[0] = 70L;
				targets[4] = 70L;
				targets[5] = 70L;
				targets[6] = 70L;
				break;
			case 76:
				targets[1] = 75L;
				targets[2] = 75L;
				targets[3] = 75L;
				targets[4] = 80L;
				targets[5] = 80L;
				targets[6] = 80L;
				break;
			case 77:
				targets[0] = 80L;
				targets[1] = 80L;
				targets[3] = 75L;
				targets[4] = 85L;
				targets[5] = 85L;
				targets[6] = 85L;
				break;
			case 78:
				targets[1] = 90L;
				targets[2] = 90L;
				targets[4] = 95L;
				targets[5] = 95L;
				targets[6] = 95L;
				break;
			// Three targets of 200 at indices 4 to 6; indices 0 to 3 stay -1, so savedCounter is
			// 3.
			case 79:
				targets[4] = 200L;
				targets[5] = 200L;
				targets[6] = 200L;
				break;
		}
	}
}
