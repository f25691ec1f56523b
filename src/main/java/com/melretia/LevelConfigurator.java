/*
 * Sets one level's shot count, speeds, slow distance, skull timing and per-shot task targets on a
 * BubbleGame. The switch changes only the fields listed under the exact level number given. Every
 * other field keeps whatever value the game already held; only case 0 assigns all six. After the
 * switch, a level band picks a base and a random spread, and the first shotCount target slots are
 * filled and their progress cleared.
 */
package com.melretia;

public final class LevelConfigurator {

    public static void configureLevel(int levelNumber, BubbleGame game) {
        // Defaults used for levels below 13: each target is 10 plus a random extra of
        // GameScreen.randomInt(3).
        int baseValue = 10;
        int variance = 3;

        // All seven target slots are zeroed first, so slots at or past shotCount read 0 even when
        // an earlier level used more shots.
        for (int i = 0; i < 7; i++) {
            game.taskTargets[i] = 0L;
        }

        // No default case: a level number without a case leaves speed, minSpeed, slowDistance,
        // shotCount and both skull fields untouched.
        switch (levelNumber) {
            case 0:
                game.shotCount = 3;
                game.speed = 54.45283f;
                game.minSpeed = 5.445283f;
                game.slowDistance = LevelConfig.toScaledInt(512);
                // Both skull fields are set to -10 at level 0; case 22 is where they first become
                // positive.
                game.skullCountdown = -10;
                game.skullInterval = -10;
                break;

            case 6:
                game.speed = 70.78868f;
                break;

            case 9:
                game.minSpeed = 8.167925f;
                break;

            case 10:
                game.slowDistance = LevelConfig.toScaledInt(475);
                break;

            case 11:
                game.speed = 76.23396f;
                break;

            case 12:
                game.speed = 81.679245f;
                game.minSpeed = 10.890566f;
                break;

            case 13:
                game.speed = 87.12453f;
                game.slowDistance = LevelConfig.toScaledInt(425);
                break;

            case 15:
                game.shotCount = 4;
                break;

            case 22:
                game.skullCountdown = 1;
                game.skullInterval = 12;
                break;

            case 25:
                game.shotCount = 5;
                break;

            case 26:
                game.speed = 98.01509f;
                break;

            case 27:
                game.slowDistance = LevelConfig.toScaledInt(415);
                break;

            case 28:
                game.skullInterval = 10;
                break;

            case 30:
                game.minSpeed = 13.613208f;
                break;

            case 33:
                game.shotCount = 6;
                break;

            case 34:
                game.speed = 103.46038f;
                break;

            case 35:
                game.skullInterval = 9;
                break;

            case 40:
                game.slowDistance = LevelConfig.toScaledInt(400);
                break;

            case 43:
                game.speed = 114.350945f;
                break;

            case 47:
                game.shotCount = 7;
                break;

            case 48:
                game.skullInterval = 6;
                break;

            case 50:
                game.slowDistance = LevelConfig.toScaledInt(390);
                break;

            case 54:
                game.speed = 136.13208f;
                break;

            case 65:
                game.skullInterval = 5;
                break;

            case 67:
                game.slowDistance = LevelConfig.toScaledInt(380);
                break;

            case 82:
                game.slowDistance = LevelConfig.toScaledInt(350);
                break;

            case 92:
                game.skullInterval = 4;
                break;

            case 96:
                game.slowDistance = LevelConfig.toScaledInt(320);
                break;

            case 120:
                game.skullInterval = 3;
                break;

            case 130:
                game.slowDistance = LevelConfig.toScaledInt(300);
                break;
        }

        // Bands: 13–14 give base 8 and spread 5; 15–19 give 8 and 3; 20–24 give 7 and 3; 25 and up
        // give 5 and 10. For example, level 30 gives targets of 5 + randomInt(10).
        if (levelNumber >= 13) {
            if (levelNumber < 15) {
                baseValue = 8;
                variance = 5;
            } else if (levelNumber < 20) {
                baseValue = 8;
            } else if (levelNumber < 25) {
                baseValue = 7;
            } else {
                baseValue = 5;
                variance = 10;
            }
        }

        // Index i must stay below taskTargets' length; the largest shotCount set here is 7, which
        // matches the seven slots cleared above.
        for (int i = 0; i < game.shotCount; i++) {
            game.taskTargets[i] = baseValue;
            if (variance > 0) {
                game.taskTargets[i] += GameScreen.randomInt(variance);
            }
            game.taskTargetTexts[i] = Long.toString(game.taskTargets[i]);
            // taskProgress is static on BubbleGame, so this reset is seen by every game instance.
            BubbleGame.taskProgress[i] = 0L;
            game.taskProgressTexts[i] = "0";
        }
    }
}
