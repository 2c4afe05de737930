/*
 * Loads a list of sounds as media players, trying several audio formats per sound, and plays at
 * most one at a time. Shared static state holds the players indexed by sound number, the player
 * currently in use, and an enabled flag that gates playback. Loading releases all earlier players
 * first; turning sound off stops the current one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	private static boolean enabled = false;
	private static Player[] players;
	private static Player currentPlayer;

	public static void loadSounds(String[] sounds) {
		String[] mime = { "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf" };
		String[] extension = { ".mid", ".amr", ".wav", ".mmf" };
		releaseAll();
		players = new Player[sounds.length];
		// Loading advances half a step here and half per sound, so three sounds add four halves.
		Utility.advanceLoading(Utility.loadingStep >> 1);
		for (int i = 0; i < sounds.length; i++) {
			players[i] = null;
			// try each format until one can be realized
			for (int j = 0; players[i] == null && j < mime.length; j++) {
				try {
					players[i] = Manager.createPlayer(Utility.openResource(sounds[i] + extension[j]), mime[j]);
					players[i].realize();
				} catch (Exception ex) {
					// Creation can succeed while realize fails, so the partly built player is
					// closed; null lets the next format be tried.
					if (players[i] != null) {
						players[i].close();
					}
					players[i] = null;
				}
			}
			Utility.advanceLoading(Utility.loadingStep >> 1);
		}
	}

	public static boolean isLoaded(int index) {
		return players != null && index >= 0 && index < players.length && players[index] != null;
	}

	public static void play(int index, boolean loop) {
		if (enabled && players != null && index >= 0 && index < players.length && players[index] != null) {
			try {
				// Switching sounds stops the old one; replaying the same started sound rewinds it
				// instead.
				if (players[index] != currentPlayer) {
					stopCurrent();
					players[index].prefetch();
				} else if (players[index].getState() == Player.STARTED) {
					players[index].stop();
					players[index].setMediaTime(0);
				}
				// A loop count of -1 repeats without end.
				players[index].setLoopCount(loop ? -1 : 1);
				players[index].start();
				currentPlayer = players[index];
			} catch (Exception ex) {
				// Marking the failed player current lets stopCurrent stop it, deallocate it and
				// clear currentPlayer.
				currentPlayer = players[index];
				stopCurrent();
			}
		}
	}

	public static void stopCurrent() {
		if (currentPlayer != null) {
			if (currentPlayer.getState() == Player.STARTED) {
				try {
					currentPlayer.stop();
				} catch (Exception ex) {
					// ignore
				}
			}
			// Deallocating from PREFETCHED frees what prefetch in play acquired.
			if (currentPlayer.getState() == Player.PREFETCHED) {
				currentPlayer.deallocate();
			}
			currentPlayer = null;
		}
	}

	public static void release() {
		releaseAll();
	}

	private static void releaseAll() {
		stopCurrent();
		currentPlayer = null;
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].close();
					players[i] = null;
				}
			}
		}
		players = null;
		System.gc();
	}

	public static void setEnabled(boolean on) {
		enabled = on;
		if (!enabled) {
			stopCurrent();
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
