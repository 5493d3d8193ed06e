/*
 * Reads six sound resources into byte arrays at construction, wraps each in a realized media
 * player, and starts one player at a time on request. playTrack remaps some request numbers and
 * lets a running lower-index player block higher ones. Any failure while switching resets the
 * current track to none and stops every player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Owns six realized players: 0 ex, 1 heli, 2 vec, 3 bg MIDI, 4 ps, 5 h. c.currentTrack holds the
 * index of the last started player, and 10 means none.
 */
public final class SoundManager {

	public GameCore c;

	public byte[] exSound;
	public byte[] bgMidi;
	public byte[] vecSound;
	public byte[] heliSound;
	public byte[] psSound;
	public byte[] hSound;

	public Player[] players;

	public SoundManager(GameCore x) {
		c = x;
		players = new Player[6];
		try {
			exSound = GameCore.readResource("/res/music/ex.amr");
			heliSound = GameCore.readResource("/res/music/heli.amr");
			vecSound = GameCore.readResource("/res/music/vec.amr");
			psSound = GameCore.readResource("/res/music/ps.amr");
			hSound = GameCore.readResource("/res/music/h.amr");
			bgMidi = GameCore.readResource("/res/music/bg.mid");
			loadPlayers();
		} catch (Exception e) {
			// loadPlayers is skipped when a read fails, so players stay null and playTrack then
			// always falls into its catch.
			c.screen = 20;
		}
	}

	public final void playTrack(int trackIndex) {
		// soundOn 0 ignores every request.
		if (c.soundOn == 0)
			return;
		// Requests 3 and 4 both start player 4, and request 6 starts the MIDI player 3.
		if (trackIndex == 3)
			trackIndex = 4;
		if (trackIndex == 6)
			trackIndex = 3;
		try {
			if (c.currentTrack < 10) {
				// A started player keeps priority over higher indices: with heli (1) playing,
				// request 3 maps to 4 and is dropped, while request 0 stops heli and starts player
				// 0.
				if (trackIndex > c.currentTrack) {
					if (players[c.currentTrack].getState() == Player.STARTED)
						return;
				}
				if (players[c.currentTrack].getState() == Player.STARTED) {
					if (trackIndex != c.currentTrack)
						players[c.currentTrack].stop();
				}
			}
			c.currentTrack = (byte) trackIndex;
			players[trackIndex].start();
		} catch (Exception e) {
			// The inner catch swallows a failing stop, which also ends the loop at that player.
			c.currentTrack = 10;
			try {
				for (int i = 0; i < players.length; i++)
					players[i].stop();
			} catch (Exception ex) {
			}
		}
	}

	public final void stopAll() {
		try {
			c.currentTrack = 10;
			for (int i = 0; i < players.length; i++)
				players[i].stop();
		} catch (Exception e) {

		}
	}

	public final void loadPlayers() {
		try {
			// Each slot's old player is closed before a new one replaces it, so a repeat call
			// rebuilds all six; an exception leaves later slots as they were and is swallowed.
			if (players[0] != null) {
				players[0].close();
				players[0] = null;
			}
			players[0] = Manager.createPlayer(new ByteArrayInputStream(exSound), "audio/amr");
			players[0].realize();
			if (players[1] != null) {
				players[1].close();
				players[1] = null;
			}
			players[1] = Manager.createPlayer(new ByteArrayInputStream(heliSound), "audio/amr");
			players[1].realize();
			if (players[2] != null) {
				players[2].close();
				players[2] = null;
			}
			players[2] = Manager.createPlayer(new ByteArrayInputStream(vecSound), "audio/amr");
			players[2].realize();
			if (players[3] != null) {
				players[3].close();
				players[3] = null;
			}
			players[3] = Manager.createPlayer(new ByteArrayInputStream(bgMidi), "audio/midi");
			players[3].realize();
			if (players[4] != null) {
				players[4].close();
				players[4] = null;
			}
			players[4] = Manager.createPlayer(new ByteArrayInputStream(psSound), "audio/amr");
			players[4].realize();
			if (players[5] != null) {
				players[5].close();
				players[5] = null;
			}
			players[5] = Manager.createPlayer(new ByteArrayInputStream(hSound), "audio/amr");
			players[5].realize();
		} catch (Exception e) {
		}
	}

}
