package com.melretia;

/**
 * The player's settings. difficulty: 0 no mode chosen yet, 1 Easy-peasy, 2 Dynamic, 3
 * Neverending. unlockState: 9 bought, 69 one free Neverending game left, 52 that game is running,
 * 33 it was used.
 */
public final class Settings {
    public byte difficulty;
    public byte unlockState = 69;

    public boolean firstRun, introSeen, helpSeen, tutorialSeen, vibrationOn, soundOn, musicOn, rated;
    public boolean modeTipShown, pauseTipShown, rankingShown, nickSet, rateAsked, endlessUnlocked,
            easyUnlocked;

    public boolean muted, configured, powersHelpSeen, levelHelpSeen, upgradeHelpSeen,
            skullTutorialDone, casinoSaveTutorialDone, casinoTutorialDone, classicTutorialDone,
            timedTutorialDone, gameSaved, ratedGame;
}
