package com.melretia;

import java.io.IOException;
import java.io.InputStream;

/*
 * SoundManager handles playback of sounds on a separate thread.
 */

public final class SoundManager implements Runnable
{
	// Currently playing sound, if any
	private volatile Player current;
	// Sound that we're about to start playing, if any
	private volatile Player pending;
	/**
	 * This is the loop count passed to the player on start. play always sets it to 1.
	 */
	private volatile int requestState;
	// If true, the pending sound is the same as the current one,
	// and we need to stop and play again.
	// No need to lock access to this flag, because it's only used
	// from within a synchronized area, together with pending and
	// requestState.
	private volatile boolean restartFlag;

	// Flag to stop the thread.
	private boolean stopFlag;

	// Lock to wake up the thread
	private Object wakeLock = new Object();
	// Lock to protect updates to the data
	private Object stateLock = new Object();

	// All sounds, loaded by the constructor.
	private Player[] players = new Player[5];





	private static void stopPlayer(Player p)
	{
		try {
			p.stop();
		} catch (Exception e) {
			// Nothing to do...
		}
	}





	// Creates a new instance of the sound manager
	public SoundManager(String[] soundFiles)
	{
		// Load the sounds. Only WAV files get a player; an MP3 file
		// leaves the slot empty.
		String SUFFIX[] = { ".mp3", ".wav" };

		String MIME_TYPE[] = { "audio/mp3", "audio/x-wav" };

		// soundFiles needs at least as many entries as players has slots.
		for (int i = 0; i < players.length; ++i) {
			Player p = null;
			String url = null;
			InputStream is = null;

			// Suffixes are tried in order. An .mp3 that opens ends the search for its slot, so a
			// .wav of the same name is not tried.
			for (int j = 0; j < SUFFIX.length; ++j) {
				try {
					url = "/" + soundFiles[i] + SUFFIX[j];
					is = GameCanvas.openResource(url);
					if (is == null)
						continue;

					if (MIME_TYPE[j].equals("audio/x-wav"))
						p = new WavPlayer(is);
					else
						p = null;

					try {
						VolumeControl volCtl = (VolumeControl)p.getControl("javax.microedition.media.control.VolumeControl");

						if (volCtl != null) {
							volCtl.setLevel(volCtl.config.level);
						}
					} catch (Exception e) {
						// We don't care if it fails.
					}

					players[i] = p;

					break;
				} catch (Exception e) {
					p = null;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ioe) {
						}

						is = null;
					}
				}
			}
		}

		new Thread(this).start();
	}

	public final void shutdown()
	{
		pending = null;

		synchronized (wakeLock) {
			stopFlag = true;
			wakeLock.notifyAll();
		}
	}



	// Starts the given sound, restarting it if it is already the pending one
	public final void play(int ID)
	{
		synchronized (stateLock) {
			// Requesting the pending sound again sets restartFlag. run then forgets current, so
			// the sound starts over.
			if (pending == players[ID])
				restartFlag = true;
			else {
				restartFlag = false;
				// An empty slot makes pending null, which makes run stop the current sound.
				pending = players[ID];
			}
			requestState = 1;
		}
		synchronized (wakeLock) {
			wakeLock.notifyAll();
		}
	}




	// Thread that maintains sound playback
	@Override
	public final void run()
	{
		while (true) {
			Player p;
			int state;
			synchronized (stateLock) {
				p = pending;
				state = requestState;

				if (restartFlag) {
					current = null;
					restartFlag = false;
				}
			}

			if (p != current) {
				if (p == null) {
					// stopPlayer swallows any exception, including one from a null current.
					stopPlayer(current);
					current = null;
				} else {
					current = p;

					try {
						switch (p.getState()) {
						case 300: // Prefetched: just start it!
							p.setLoopCount(state);
							p.start();
							break;
						case 400: // Started: stop & restart!
						{
							stopPlayer(p);

							// Wait up to one second
							for (int i = 0; i < 20; ++i) {
								if (p.getState() == 300)
									break;

								Thread.yield();

								try {
									Thread.sleep(50);
								} catch (Exception ex) {
								}
							}

							p.setLoopCount(state);
							p.start();
							break;
						}
						default:
							// Ignore.
							break;
						}
					} catch (Exception e) {
						// Ignore exceptions
					}
				}
			}

			// Wait for next instruction
			synchronized (wakeLock) {
				try {
					// Checking stopFlag and the request under wakeLock keeps a shutdown or a play
					// that came earlier from leaving the thread waiting forever.
					if (!stopFlag && pending == current && !restartFlag)
						wakeLock.wait();
				} catch (InterruptedException ie) {
				}
			}

			if (stopFlag) {
				// Wait 3 seconds before releasing the players
				try {
					Thread.sleep(3000);
				} catch (Exception ex) {}

				for (int i = 0; i < players.length; ++i) {
					if (players[i] != null) {
						try {
							players[i].stop();
						} catch (MediaException e) {}

						try {
							players[i].close();
						} catch (Exception e) {}
						players[i] = null;
					}
				}

				players = null;

				System.gc();
				break;
			}
		}
	}
}
