/*
 * Acts as the game's top-level screen controller: it builds the screens for each state, owns the
 * single classic and bubble level objects, and saves or restores their progress and the shared
 * settings as byte records. wrapState creates or resumes a level, and loadGame and saveGame map a
 * slot and game type to a record id. The inherited record layer then calls loadState and
 * writeState, which decode or encode the bytes. The reloading and erasing flags must be set before
 * those calls, because they choose whether a load builds a new level object and whether a write
 * stores data or only an erase marker. waitForAction and onTick block the calling thread until the
 * event thread has handled a posted event.
 */
package com.melretia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class GameScreen extends GameCanvas implements Runnable {
	private static int mode;
	private static BubbleGame bubbleLevel;
	private static GameScreen2 classicLevel;
	public static int menuIndex;

	public static Settings settings;

	/**
	 * Monitor for waitForAction and onEvent: the waiter posts and waits while holding it, and the
	 * handler must take it to notify, so the notify cannot come before the wait has started.
	 */
	private static Object syncLock = new Object();

	public static String[] yesNoOptions = OptionDialog.yesNoOptions;

	/**
	 * Static initializers run in source order, so this array is built after yesNoOptions is set
	 * and holds its two entries swapped.
	 */
	public static String[] noYesOptions;
	static {
		noYesOptions = new String[] { yesNoOptions[1], yesNoOptions[0] };
	}

	public static String[] rateLabels = { "Evaluate", "Later" };

	public static String[] startOptions = new String[0];

	public static String[] emptyLabels;
	static {
		emptyLabels = new String[] { "" };
	}

	public static String[] defaultLabels;
	static {
		defaultLabels = OptionDialog.okOptions;
	}

	public static String[] closeOptions = { "Close" };

	public static String[] pauseOptions = { "Continue", "Change mode",
			"Game reset", "Back to menu", "" };

	public static String[] casinoPauseOptions = { "Continue", "Online Ranking",
			"Change mode", "Back to menu", "" };

	public static String[] gameTypeOptions = { "Dynamic", "Neverending",
			"Easy-peasy" };

	/**
	 * Monitor that onTick posts as an event and waits on while a bubble level is running.
	 */
	public static final Object pauseLock = new Object();

	public BitmapFont font;
	/**
	 * When true, loadState discards the current level and builds a new one before decoding; when
	 * false, it decodes into the level already in the field.
	 */
	private boolean reloading;
	/**
	 * When true, writeState writes only the byte 1, which loadState rejects. It is only set false
	 * again by saveGame.
	 */
	private boolean erasing;
	private BubbleSelectScreen intro;
	/**
	 * Parameters for the pending save or erase, kept in fields so the event thread can read them
	 * in onEvent. A second call before the first is handled overwrites them.
	 */
	private int pendingAction;
	private int pendingSlot;
	private int pendingGameType;
	public int gameMode;
	public String[] menuItems;
	public OptionDialog menu;

	public GameScreen() {
		super();
		nameMap = new NameMap();
		specialNameMap = new SpecialNameMap();
	}

	/**
	 * Keeps characters taken alternately from the start and the end while they fit beside "...",
	 * and replaces the middle. With every character 5 wide, "..." 9 wide, width 30 and
	 * "abcdefghij": it keeps a, j, b and i (total 29), then c would make 34, so the result is
	 * "ab...ij". Text that already fits is returned unchanged, and so is the text if an exception
	 * is thrown.
	 */
	public static String cutString(String text, int width, BitmapFont font) {
		if (font.stringWidth(text) > width) {
			int i = font.stringWidth("...");
			int max = text.length() - 1;
			boolean front = false;

			int j = 0;
			try {
				// drop characters alternately from the front and the back
				while (j < max) {
					front = !front;
					int k = 0;

					if (front) {
						k = font.charWidth(text.charAt(j));
						if ((i + k) > width)
							break;
						++j;
					} else {
						k = font.charWidth(text.charAt(max));
						if ((i + k) > width)
							break;
						--max;
					}
					i += k;
				}

				// max points at the last character rejected from the back, so it is incremented
				// first to start the tail after it.
				text = text.substring(0, j) + "..."
						+ text.substring(++max, text.length());
			} catch (Exception e) {
			}
		}

		return text;
	}

	public static void writeEmptyHeader(ByteArrayOutputStream out) {
		out.write(0);
		out.write(0);
	}

	/**
	 * bounds holds x, y, width and height. Plain mode includes the edges. Expanded mode grows the
	 * box by 20 on each side and excludes its edges. For example, with {10,10,50,20}, x is
	 * accepted from 10 to 60 in plain mode, and from -9 to 79 in expanded mode.
	 */
	public static boolean isInRect(int[] bounds, boolean expanded, int px, int py) {
		if (expanded) {
			return (px > (bounds[0] - 20)) && (py > (bounds[1] - 20))
					&& (px < ((bounds[0] + bounds[2]) + 20))
					&& (py < ((bounds[1] + bounds[3]) + 20));
		}
		return (px >= bounds[0]) && (py >= bounds[1])
				&& (px <= (bounds[0] + bounds[2]))
				&& (py <= (bounds[1] + bounds[3]));
	}

	public static final String checkRecords() {
		char[] ch = new char[] {};
		return String.valueOf(ch);
	}

	public static final void setMode(int i) {
		mode = i;
	}

	public static final int getMode() {
		return mode;
	}

	@Override
	protected final int releaseCache(int size) {
		switch (state) {
		case 100:
			if (classicLevel == null)
				break;
			if (!classicLevel.failed)
				saveGame(2, menuIndex);
			classicLevel.releaseResources();
			classicLevel = null;
			break;
		case 101:
			if (bubbleLevel == null)
				break;
			if (size == 100) {
				BubbleGame.addStartEvents();
				switch (menuIndex) {
				case 1:
					eraseGame(3, 1);
					gameMode = 1;
					break;
				case 2:
					eraseGame(3, 2);
					gameMode = 2;
					break;
				}
			} else if (!bubbleLevel.finished)
				saveGame(3, menuIndex);
			bubbleLevel.releaseResources();
			bubbleLevel = null;
			break;
		case 3:
			intro = null;
			break;
		default:
			size = super.releaseCache(size);
			break;
		}
		return size;
	}

	@Override
	public final int findKeyByName(String token) {
		for (int i = 0; i < nameMap.size(); ++i) {
			int k = nameMap.keyAt(i);
			if (((String) nameMap.get(k)).compareTo(token) == 0) {
				return k;
			}
		}

		for (int i = 0; i < specialNameMap.size(); ++i) {
			int k = specialNameMap.keyAt(i);
			if (((String) specialNameMap.get(k)).compareTo(token) == 0) {
				return k;
			}
		}

		return -1;
	}

	@Override
	protected final void tick() {
		// Settings must exist before loadGame(0, 0), because decoding the settings record writes
		// straight into this object.
		if (settings == null)
			settings = new Settings();

		loadGame(0, 0);

		cachedImage = loadImage("splash");
		loadStep++;
		// startTime is set 2000 ms past the current elapsed time.
		startTime = elapsedTime() + 2000L;
		state = 2;

		// Blocks until another thread notifies on the splash image; only then is input reset and
		// state 3 entered.
		synchronized (cachedImage) {
			try {
				cachedImage.wait();
			} catch (InterruptedException e) {
			}
		}
		context.inputMode = 0;

		switchTo(3);
	}

	/**
	 * An immediate save runs on the calling thread; otherwise the save is posted to the event
	 * thread and this call waits until it has run.
	 */
	public final void setDifficulty(byte value, boolean immediate) {
		settings.difficulty = value;
		if (immediate) {
			saveGame(0, 0);
		} else {
			waitForAction(0, 0, 0);
		}
	}

	/**
	 * Makes at most two attempts. Slot 0 writes record 1. Slot 1 writes record 1 or 4, slot 2
	 * writes 2 or 5, and slot 3 writes 3, 6 or 7, for game types 1, 2 and 3. Any other combination
	 * returns without writing, and after two failures the call gives up without reporting.
	 */
	public final void saveGame(int slot, int gameType) {
		int i = 0;
		while (i < 2) {
			// Cleared on each attempt so writeState stores real data even after an earlier
			// eraseGame.
			erasing = false;
			try {
				switch (slot) {
				case 0:
					saveRecord("", 1);
					return;
				case 1:
					switch (gameType) {
					case 1:
						saveRecord("", 1);
						return;
					case 2:
						saveRecord("", 4);
						return;
					}
					return;
				case 2:
					switch (gameType) {
					case 1:
						saveRecord("", 2);
						return;
					case 2:
						saveRecord("", 5);
						return;
					}
					return;
				case 3:
					switch (gameType) {
					case 1:
						saveRecord("", 3);
						return;
					case 2:
						saveRecord("", 6);
						return;
					case 3:
						saveRecord("", 7);
						return;
					}
					return;
				}

				return;
			} catch (RecordStoreBusyException e) {
				// a busy store is reset before the next attempt
				++i;
				try {
					if (slot == 0) {
						resetRecords("");
					} else {
						resetRecords("");
					}
				} catch (RecordStoreException ex) {
				}
			} catch (RecordStoreException e) {
				// other failures are retried too, as one more attempt
				++i;
			}
		}
	}

	public final void waitForAction(int slot, int gameType, int action) {
		pendingAction = action;
		pendingGameType = gameType;
		pendingSlot = slot;

		// The pending fields are set before the lock is taken. onEvent reads them and then
		// notifies on this same lock.
		synchronized (syncLock) {
			post(17, syncLock);

			try {
				syncLock.wait();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void onOption(int id, boolean returnValue) {
		switch (id) {
		case 2:
			// Id 2 is the rating prompt: the answer is stored whether it was yes or no.
			settings.rateAsked = returnValue;
			saveGame(0, 0);
			break;

		case 53:
			// Id 53 matches the mode that checkUnlock passes with its unlock prompt; only a yes
			// changes unlockState.
			if (returnValue) {
				settings.unlockState = 9;
				saveGame(0, 0);
			}
			break;
		}
	}

	@Override
	public final void onEvent(Object sender) {
		// Only the event posted by waitForAction is handled here. The action runs outside the lock
		// and the waiter is released afterwards, so its caller resumes only after the save or
		// erase has finished.
		if (sender == syncLock) {
			switch (pendingAction) {
			case 0:
				saveGame(pendingSlot, pendingGameType);
				break;

			case 1:
				eraseGame(pendingSlot, pendingGameType);
				break;
			}

			synchronized (syncLock) {
				syncLock.notifyAll();
			}
			return;
		}
		super.onEvent(sender);
	}

	@Override
	protected final void loadState(String store, int id,
			ByteArrayInputStream in) throws RecordStoreException {
		// A null stream raises the busy exception, which makes loadGame and saveGame reset the
		// store. An empty stream, or a first byte other than 0, is treated as a failed load; the
		// byte 1 written by eraseGame and resetRecords falls into this case.
		super.loadState(store, id, in);
		if (in == null)
			throw new RecordStoreBusyException();
		if (in == emptyStream || in.read() != 0)
			throw new RecordStoreException();
		if ("".equals(store)) {
			// Ids 1 and 2 decode into a classic level of mode 1, and 4 and 5 into mode 2. Ids 3, 6
			// and 7 decode into bubble levels of modes 1, 2 and 3.
			switch (id) {
			case 1:
			case 2:
				if (reloading) {
					if (classicLevel != null) {
						classicLevel.releaseResources();
						classicLevel = null;
					}

					classicLevel = new GameScreen2(context, this, 1);
				}

				// A nonzero result from the level's own decoder fails the load. Only an object
				// created by this call is released, so a level built earlier by wrapState stays in
				// place.
				if (classicLevel.loadState(in) != 0) {
					if (reloading) {
						classicLevel.releaseResources();
						classicLevel = null;
					}

					throw new RecordStoreException();
				}
				break;
			case 3:
				if (reloading) {
					if (bubbleLevel != null) {
						bubbleLevel.releaseResources();
						bubbleLevel = null;
					}

					bubbleLevel = new BubbleGame(context, this, 1);
				}
				if (bubbleLevel.loadState(in) != 0) {
					if (reloading) {
						bubbleLevel.releaseResources();
						bubbleLevel = null;
					}

					throw new RecordStoreException();
				}
				break;
			case 4:
			case 5:
				if (reloading) {
					if (classicLevel != null) {
						classicLevel.releaseResources();
						classicLevel = null;
					}

					classicLevel = new GameScreen2(context, this, 2);
				}

				if (classicLevel.loadState(in) != 0) {
					if (reloading) {
						classicLevel.releaseResources();
						classicLevel = null;
					}

					throw new RecordStoreException();
				}
				break;
			case 6:
				if (reloading) {
					if (bubbleLevel != null) {
						bubbleLevel.releaseResources();
						bubbleLevel = null;
					}

					bubbleLevel = new BubbleGame(context, this, 2);
				}
				if (bubbleLevel.loadState(in) != 0) {
					if (reloading) {
						bubbleLevel.releaseResources();
						bubbleLevel = null;
					}

					throw new RecordStoreException();
				}
				break;
			case 7:
				if (reloading) {
					if (bubbleLevel != null) {
						bubbleLevel.releaseResources();
						bubbleLevel = null;
					}

					bubbleLevel = new BubbleGame(context, this, 3);
				}
				if (bubbleLevel.loadState(in) != 0) {
					if (reloading) {
						bubbleLevel.releaseResources();
						bubbleLevel = null;
					}

					throw new RecordStoreException();
				}
				break;
			}
		} else if ("".equals(store)) {
			switch (id) {
			case 1:
				Settings settings = GameScreen.settings;

				// Leading version byte: 1 means the two-flag-byte layout below, 0 the older
				// one-byte layout, and any higher value leaves the settings untouched.
				int n = in.read();

				if (n <= 1) {
					settings.difficulty = (byte) in.read();
					settings.unlockState = (byte) in.read();
					int i;
					if (n == 1) {
						i = in.read();
						settings.firstRun = (i & 1) != 0;
						settings.introSeen = (i & 2) != 0;
						settings.helpSeen = (i & 4) != 0;
						settings.tutorialSeen = (i & 8) != 0;
						settings.vibrationOn = (i & 16) != 0;
						settings.soundOn = (i & 32) != 0;
						settings.musicOn = (i & 64) != 0;
						settings.rated = (i & 128) != 0;
						i = in.read();
						settings.modeTipShown = (i & 1) != 0;
						settings.pauseTipShown = (i & 2) != 0;
						settings.rankingShown = (i & 4) != 0;
						settings.nickSet = (i & 8) != 0;
						// The value 16 of this byte is not read, matching writeState, which never
						// sets it.
						settings.rateAsked = (i & 32) != 0;
						settings.endlessUnlocked = (i & 64) != 0;
						settings.easyUnlocked = (i & 128) != 0;
					} else {
						// older save format
						i = in.read();
						settings.musicOn = (i & 1) != 0;
						settings.soundOn = (i & 32) != 0;
						// In the older layout either of these two bits marks both the tutorial and
						// the help as seen.
						if ((i & 2) != 0 || (i & 8) != 0) {
							settings.tutorialSeen = true;
							settings.helpSeen = true;
						}
					}
				}
				break;
			}
		}
	}

	@Override
	protected final void writeState(String store, int id,
			ByteArrayOutputStream out) {
		// The leading byte is 1 for an erased record, written alone, or 0 followed by the data
		// that loadState checks for.
		super.writeState(store, id, out);
		if (erasing) {
			out.write(1);
			return;
		}
		out.write(0);
		if (store.equals("")) {
			switch (id) {
			case 1:
			case 2:
			case 4:
			case 5: {
				if (classicLevel == null)
					break;
				GameScreen2 game = classicLevel;

				// The level is paused during the write, and the finally block clears the flag even
				// if writing throws.
				game.paused = true;

				try {
					// give the level up to 20 short waits to finish drawing
					int i = 0;
					// Waits at most about 20 × 10 ms for the level to stop drawing, then writes
					// anyway.
					while (game.drawing && (i++ < 20)) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
						Thread.yield();
					}

					writeEmptyHeader(out);

					out.write(game.difficulty);
					// Flag byte: the value 1 is the shared music setting and 2 is the failed
					// state.
					out.write((!GameScreen2.musicOn ? 0 : 1)
							| (!game.failed ? 0 : 2));
					writeUnsigned(out, game.levelCount, 4);
					// Each level writes its size, then that many star bytes, then its goal as a
					// 4-byte number. The read side relies on this nesting order.
					for (i = 0; i < game.levelCount; ++i) {
						out.write(game.levelSize[i]);
						for (int bitCount = 0; bitCount < game.levelSize[i]; ++bitCount) {
							out.write(game.levelStars[i][bitCount]);
						}
						writeUnsigned(out, game.levelGoals[i], 4);
					}

					for (i = 0; i < 7; ++i) {
						writeUnsigned(out, game.scores[i], 8);
					}

					out.write(game.currentLevel);
					out.write(game.levelIndex);
					out.write(game.lives);

					for (i = 0; i < 4; ++i) {
						out.write(GameScreen2.powerFlags[i]);
						out.write(GameScreen2.powerCounts[i]);
					}
				} finally {
					game.paused = false;
				}
				break;
			}
			case 3:
			case 6:
			case 7: {
				if (bubbleLevel == null)
					break;
				BubbleGame gameBubble = bubbleLevel;

				gameBubble.stopped = true;

				try {
					// give the level up to 20 short waits to finish drawing
					int i = 0;
					while (gameBubble.painting && (i++ < 20)) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
						Thread.yield();
					}

					// These two bytes stand where classic records have writeEmptyHeader's two zero
					// bytes. The next pair, 18 and 8, are the grid dimensions walked by the bubble
					// loop below.
					out.write(1);
					out.write(0);

					out.write(18);
					out.write(8);

					out.write(gameBubble.state);
					out.write(gameBubble.exitMode);

					out.write((!GameScreen2.musicOn ? 0 : 1)
							| (!gameBubble.finished ? 0 : 2)
							| (!gameBubble.reverseActive ? 0 : 4));

					int scoreSize = BubbleGame.events.size();
					writeUnsigned(out, scoreSize, 4);

					// Each event writes its type byte, then a payload: one byte for types 0 and 2,
					// a 4-byte length plus the bytes for types 3 and 4, and nothing for any other
					// type.
					for (i = 0; i < scoreSize; ++i) {
						TaggedItem item = (TaggedItem) BubbleGame.events
								.elementAt(i);

						out.write(item.type);
						// A data object of the wrong class for its type would throw
						// ClassCastException here, in the middle of the record.
						switch (item.type) {
						case 0:
							out.write(((Boolean) item.data).booleanValue() ? 1
									: 0);
							break;
						case 2:
							out.write(((Byte) item.data).byteValue());
							break;

						case 3:
						case 4:
							byte[] arr = (byte[]) item.data;
							writeUnsigned(out, arr.length, 4);
							for (int bitCount = 0; bitCount < arr.length; bitCount++)
								out.write(arr[bitCount]);
							break;
						}
					}

					writeUnsigned(out, gameBubble.shotCount, 4);
					for (i = 0; i < 18; ++i) {
						for (int col = 0; col < 8; ++col) {
							out.write(gameBubble.colors[i][col]);
							out.write(gameBubble.anim[i][col]);

							out.write(gameBubble.exists[i][col] ? 1 : 0);

							writeFloat(out, gameBubble.animTime[i][col]);

							writeUnsigned(out, gameBubble.offsetX[i][col], 4);
							writeUnsigned(out, gameBubble.offsetY[i][col], 4);
						}
					}

					writeFloat(out, gameBubble.speed);
					writeFloat(out, gameBubble.minSpeed);

					writeUnsigned(out, gameBubble.slowDistance, 4);
					writeFloat(out, gameBubble.scrollAccumulator);
					writeUnsigned(out, gameBubble.scrollY, 4);

					out.write(gameBubble.shotColor);
					out.write(gameBubble.currentColor);
					out.write(gameBubble.nextColor);

					writeFloat(out, gameBubble.shotRemainX);
					writeFloat(out, gameBubble.shotRemainY);
					writeFloat(out, gameBubble.shotX);
					writeFloat(out, gameBubble.shotY);
					writeFloat(out, gameBubble.shotDir.x);
					writeFloat(out, gameBubble.shotDir.y);
					writeFloat(out, gameBubble.aimDir.x);
					writeFloat(out, gameBubble.aimDir.y);

					writeFloat(out, gameBubble.aimAngle);
					writeFloat(out, gameBubble.bottomTime);

					writeUnsigned(out, gameBubble.rowCount, 4);
					writeUnsigned(out, gameBubble.points, 8);
					writeUnsigned(out, gameBubble.totalPoints, 8);

					for (i = 0; i < 7; ++i) {
						writeUnsigned(out, BubbleGame.collected[i], 8);
						writeUnsigned(out, BubbleGame.taskProgress[i], 8);
						writeUnsigned(out, gameBubble.taskTargets[i], 8);
					}
					writeUnsigned(out, gameBubble.savedCounter, 4);
					writeFloat(out, gameBubble.shotTimer);
					writeFloat(out, gameBubble.bronzeTimeLeft);

					writeUnsigned(out, gameBubble.bronzeShots, 4);
					writeFloat(out, gameBubble.silverTimeLeft);

					writeUnsigned(out, gameBubble.silverShots, 4);
					writeFloat(out, gameBubble.goldTimeLeft);

					writeUnsigned(out, gameBubble.goldShots, 4);
					writeFloat(out, gameBubble.platinumTimeLeft);

					writeUnsigned(out, gameBubble.platinumShots, 4);
					writeUnsigned(out, BubbleGame.level, 4);

					out.write(BubbleGame.bestMedal);
					writeUnsigned(out, BubbleGame.theme, 4);
					writeUnsigned(out, BubbleGame.levelExtra, 4);

					writeUnsigned(out, gameBubble.skullCountdown, 4);
					writeUnsigned(out, gameBubble.skullInterval, 4);

					writeUnsigned(out, BubbleGame.result, 4);

					for (i = 0; i < 7; ++i) {
						writeUnsigned(out, BubbleGame.earnedBubbles[i], 4);
					}

					for (i = 0; i < 4; ++i) {
						writeFloat(out, gameBubble.powerCharge[i]);
						writeFloat(out, gameBubble.powerTimers[i]);
						writeFloat(out, gameBubble.powerAnim[i]);

						// Writes 0 when the array is null so each entry keeps a fixed length.
						out.write(gameBubble.powerCounts != null ? gameBubble.powerCounts[i]
								: 0);

						out.write(GameScreen2.powerCounts[i]);
						out.write(GameScreen2.powerFlags[i]);
					}
				} finally {
					gameBubble.stopped = false;
				}
				break;
			}
			}
		} else if (store.equals("")) {
			switch (id) {
			case 1:
				if (GameScreen.settings == null)
					break;
				Settings s = settings;

				// Settings version 1 layout: version, difficulty, unlockState, then two flag bytes
				// packed with the same bit values that loadState reads.
				out.write(1);
				out.write(s.difficulty);
				out.write(s.unlockState);
				out.write((!s.firstRun ? 0 : 1) | (!s.introSeen ? 0 : 2)
						| (!s.helpSeen ? 0 : 4) | (!s.tutorialSeen ? 0 : 8)
						| (!s.vibrationOn ? 0 : 16) | (!s.soundOn ? 0 : 32)
						| (!s.musicOn ? 0 : 64) | (!s.rated ? 0 : 128));
				out.write((!s.modeTipShown ? 0 : 1) | (!s.pauseTipShown ? 0 : 2)
						| (!s.rankingShown ? 0 : 4) | (!s.nickSet ? 0 : 8)
						| (!s.rateAsked ? 0 : 32) | (!s.endlessUnlocked ? 0 : 64)
						| (!s.easyUnlocked ? 0 : 128));
				break;
			}
		}
	}

	/**
	 * Queues the dialog as the next one instead of showing it now; setMenuAndShow shows it at
	 * once. Both store the mode in the shared static field.
	 */
	public final void showDialog(String title, String[] options, byte mode) {
		GameScreen.mode = mode;
		context.nextDialog = (menu = OptionDialog.createTyped(context, 0, title,
				options));
		menuItems = options;
	}

	public final void setMenuWithItems(String[] options, Widget[] items,
			byte mode, boolean immediate) {
		GameScreen.mode = mode;
		GameContext dm = context;
		menuItems = options;
		menu = OptionDialog.createDialog(dm, 0, -1, -1, items, options, 0);
		if (immediate) {
			context.setScreen(menu);
		} else {
			context.nextDialog = menu;
		}
	}

	@Override
	protected final boolean verifyWorker(Thread thread) {
		// Only when super accepts the worker is an unfinished level saved; the result is always
		// super's.
		if (super.verifyWorker(thread)) {
			switch (state) {
			case 100:
				if (classicLevel != null && !classicLevel.failed)
					saveGame(2, menuIndex);
				break;
			case 101:
				if (bubbleLevel != null && !bubbleLevel.finished)
					saveGame(3, menuIndex);
				break;
			}
			return true;
		}
		return false;
	}

	@Override
	public final void onIdle() {
		font = new BitmapFont(loadImage(""), "", 10);
	}

	public final void eraseGame(int slot, int gameType) {
		// With erasing set, writeState replaces the record with the single byte 1. The slot
		// mapping is the same as in saveGame, and any store failure is ignored.
		erasing = true;
		try {
			switch (slot) {
			case 0:
				saveRecord("", 1);
				break;
			case 1:
				switch (gameType) {
				case 1:
					saveRecord("", 1);
					break;
				case 2:
					saveRecord("", 4);
					break;
				}
				break;
			case 2:
				switch (gameType) {
				case 1:
					saveRecord("", 2);
					break;
				case 2:
					saveRecord("", 5);
					break;
				}
				break;
			case 3:
				switch (gameType) {
				case 1:
					saveRecord("", 3);
					break;
				case 2:
					saveRecord("", 6);
					break;
				case 3:
					saveRecord("", 7);
					break;
				}
				break;
			}
		} catch (RecordStoreException e) {
		}
	}

	@Override
	public final void resetRecords(String key) {
		super.resetRecords(key);

		byte[][] buffers = null;
		if (key.equals("")) {
			buffers = new byte[7][];
		} else if (key.equals("")) {
			buffers = new byte[1][];
		}

		// Depending on the key, writes seven records or one. Each is a packet whose body is the
		// byte 1, so every reset record fails to load as if erased.
		if (buffers != null) {
			for (int i = 0; i < buffers.length; ++i) {
				ByteArrayOutputStream out = newPacketStream();
				out.write(1);

				buffers[i] = packPacket(out);
			}

			saveRecords(key, buffers);
		}
	}

	public final void setMenuAndShow(String title, String[] options, byte mode) {
		GameScreen.mode = mode;
		context.setScreen((menu = OptionDialog.createTyped(context, 0, title, options)));
		menuItems = options;
	}

	/**
	 * Returns the new screen together with the final state number, which case 102 may change to 3,
	 * 100 or 101.
	 */
	@Override
	protected final Object[] wrapState(int type) {
		Widget screen;

		switch (type) {
		case 3: {
			BubbleSelectScreen select = new BubbleSelectScreen(context, this);
			screen = select;
			intro = select;
			break;
		}
		case 100:
			// A nonzero gameMode overrides menuIndex once and is cleared below, so it affects only
			// this screen build.
			if (gameMode != 0)
				menuIndex = gameMode;

			if (classicLevel != null) {
				classicLevel.releaseResources();
				classicLevel = null;
			}

			// The level is built before loadGame because loadGame clears reloading, so the saved
			// record is decoded into this object.
			classicLevel = new GameScreen2(context, this, menuIndex);
			loadGame(2, menuIndex);

			gameMode = 0;
			// The argument is true only when the previous state was the bubble level.
			classicLevel.start(state == 101);
			screen = classicLevel;
			break;
		case 101: {
			if (gameMode != 0)
				menuIndex = gameMode;

			if (bubbleLevel != null) {
				bubbleLevel.releaseResources();
				bubbleLevel = null;
			}

			int played = BubbleGame.level;
			bubbleLevel = new BubbleGame(context, this, menuIndex);
			loadGame(3, menuIndex);

			gameMode = 0;
			bubbleLevel.start();
			screen = bubbleLevel;
			break;
		}
		case 102: {
			// resume the saved game of the chosen mode, else start a new one
			Widget restored = null;
			boolean loaded = false;
			switch (gameMode) {
			case 1:
				try {
					reloading = true;
					loadRecord("", 3);
					menuIndex = 1;
					type = 101;
					// With reloading true, loadState has just replaced the field with a new
					// object, so the field is read only after the load succeeds.
					restored = bubbleLevel;
					loaded = true;
				} catch (Exception e) {
					menuIndex = 0;
				}

				if (!loaded) {
					try {
						reloading = true;
						loadRecord("", 2);
						menuIndex = 1;
						type = 100;
						restored = classicLevel;
						loaded = true;
					} catch (Exception e) {
						menuIndex = 0;
					}
				}
				if (!loaded) {
					try {
						reloading = true;
						loadRecord("", 1);
						menuIndex = 1;
						restored = classicLevel;
						type = 100;
					} catch (Exception e) {
						menuIndex = 1;
						restored = new GameScreen2(context, this, 1);
						type = 100;
					}
				}
				break;
			case 2:
				try {
					reloading = true;
					loadRecord("", 6);
					menuIndex = 2;
					type = 101;
					restored = bubbleLevel;
					loaded = true;
				} catch (Exception e) {
					menuIndex = 0;
				}

				if (!loaded) {
					try {
						reloading = true;
						loadRecord("", 5);
						menuIndex = 2;
						type = 100;
						restored = classicLevel;
						loaded = true;
					} catch (Exception e) {
						menuIndex = 0;
					}
				}
				if (!loaded) {
					try {
						reloading = true;
						loadRecord("", 4);
						menuIndex = 2;
						restored = classicLevel;
						type = 100;
					} catch (Exception e) {
						menuIndex = 2;
						restored = new GameScreen2(context, this, 2);
						type = 100;
					}
				}
				break;
			case 3:
				try {
					reloading = true;
					loadRecord("", 7);
					menuIndex = 3;
					restored = bubbleLevel;
					type = 101;
				} catch (Exception e) {
					int played = BubbleGame.level;
					menuIndex = 3;
					restored = new BubbleGame(context, this, 3);
					type = 101;
				}
				break;
			default:
				type = 3;
				restored = null;
				break;
			}
			switch (type) {
			case 3: {
				BubbleSelectScreen select = new BubbleSelectScreen(context, this);
				screen = select;
				intro = select;
				intro.loadFailed = true;
				break;
			}
			case 100:
				(classicLevel = (GameScreen2) restored).start(false);
				screen = classicLevel;
				break;
			case 101:
				(bubbleLevel = (BubbleGame) restored).start();
				screen = bubbleLevel;
				break;
			default:
				screen = null;
				break;
			}

			gameMode = 0;
			break;
		}
		default:
			return super.wrapState(type);
		}

		Object[] objs = new Object[] { screen, new Integer(type) };
		return objs;
	}

	public final boolean loadGame(int slot, int gameType) {
		// Returns false on any store failure. A busy store is also reset. A slot or game type with
		// no record returns true without loading anything.
		boolean flag = true;
		try {
			reloading = false;
			switch (slot) {
			case 0:
				loadRecord("", 1);
				break;
			case 1:
				switch (gameType) {
				case 1:
					loadRecord("", 1);
					break;
				case 2:
					loadRecord("", 4);
					break;
				}
				break;
			case 2:
				switch (gameType) {
				case 1:
					loadRecord("", 2);
					break;
				case 2:
					loadRecord("", 5);
					break;
				}
				break;
			case 3:
				switch (gameType) {
				case 1:
					loadRecord("", 3);
					break;
				case 2:
					loadRecord("", 6);
					break;
				case 3:
					loadRecord("", 7);
					break;
				}
				break;
			}
		} catch (RecordStoreBusyException e) {
			try {
				if (slot == 0) {
					resetRecords("");
				} else {
					resetRecords("");
				}
			} catch (RecordStoreException ex) {
			}
			flag = false;
		} catch (RecordStoreException e) {
			flag = false;
		}
		return flag;
	}

	@Override
	public final void showErrorCode(int error) {
		// Any open menu is closed before the error is shown, and the error code replaces the
		// shared mode.
		if (hasMenu()) {
			clearMenu();
		}

		GameScreen.mode = error;
		super.showErrorCode(error);
	}

	public final void clearMenu() {
		// The screen is cleared only while a dialog is active; the menu fields are cleared in
		// every case.
		if (context.hasDialog()) {
			context.setScreen(GameContext.NONE);
		}
		menuItems = null;
		menu = null;
	}

	@Override
	public final void openInput(int id) {
		// Id 1000 opens a native text box for the nick and turns drawing off while the text box is
		// active; other ids go to super.
		if (id == 1000) {
			context.textBox = new TextBox("Enter your nick");
			context.textBox.addCommand((context.okCommand = new Event("", 4, 0)));
			context.textBox.addCommand(new Event("Cancel", 3, 1));
			context.textBox.listener = context;
			context.display.setCurrent(context.textBox);
			context.textEntryActive = true;
			context.drawEnabled = false;
		} else {
			super.openInput(id);
		}
	}

	public final boolean hasMenu() {
		return (menu != null);
	}

	@Override
	protected final String errorMessage() {
		return "It did not work, try again?";
	}

	public final boolean checkUnlock() {
		boolean status = false;
		// Values 9 and 52 show no prompt. 69 is changed to 52 and saved without a prompt. Any
		// other value shows the unlock question with mode 53, whose yes answer is handled in
		// onOption.
		switch (settings.unlockState) {
		case 9:
		case 52:
			break;
		case 69:
			settings.unlockState = 52;
			saveGame(0, 0);
			break;
		default:
			status = true;
			break;
		}

		if (status) {
			setMenuAndShow("Do you want to unlock this game mode?", yesNoOptions,
					(byte) 53);
		}
		return status;
	}

	@Override
	protected final void onTick() {
		switch (state) {
		case 101:
			// While a bubble level is unfinished, each tick posts pauseLock and blocks until
			// something notifies on it, then runs the inherited tick.
			if (bubbleLevel != null && !bubbleLevel.finished) {
				synchronized (pauseLock) {
					post(17, pauseLock);
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			break;
		}
		super.onTick();
	}

	@Override
	public final boolean ensureStarted() {
		boolean r = false;

		// Returns true only if super succeeded and both stores were reset. A failed reset deletes
		// the stores, ignoring any errors from that, and then reports the original failure.
		if (super.ensureStarted()) {
			try {
				resetRecords("");
				resetRecords("");
				r = true;
			} catch (RecordStoreException e) {
				try {
					Logger.deleteStore("BBAD");
				} catch (RecordStoreException ex) {
				}
				try {
					Logger.deleteStore("");
				} catch (RecordStoreException ex) {
				}
				try {
					Logger.deleteStore("");
				} catch (RecordStoreException ex) {
				}
				handleSaveError(e);
			}
		}
		return r;
	}

	@Override
	protected final void buildEaseTables() {
		// Runs after super has built the tables, then hands the same array references to the other
		// classes; no copies are made.
		super.buildEaseTables();
		BubbleGame.slideOutCurve = easeInTable;
		BubbleGame.pulseCurve = easeInCubicTable;
		BubbleGame.slideInCurve = easeOutCubicTable;
		BubbleSelectScreen.speedTable = easeSineTable;
		TutorialWidget.easeTable = easeInOutTable;
		OptionDialog.bounceTable = easeInCubicTable;
	}
}
