/*
 * Holds the player's options with their defaults, reads them from a versioned stream, writes them
 * in the newest layout and pushes them into the running view. read must consume fields in exactly
 * the order write produces them, and each field is guarded by the version that introduced it.
 * Fields absent from an old stream keep their current values. apply is where the stored options
 * reach the game, the activity's orientation and the ad sound.
 */
package app.spider;

import android.content.pm.ActivityInfo;

import app.ads.AdController;
import app.labels.LabelSet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameSettings {
	public int hintLevel;
	public boolean autoMove;
	public boolean animate;
	public boolean showHints;
	public boolean confirmMoves;
	public boolean dragEnabled;
	public boolean fullscreen;
	public boolean highlight;
	public String language;
	public boolean soundEnabled;
	public float soundVolume;
	public int gameNumber = 1;
	public int orientation = 0;
	public int drawMode;
	public int dealMode;
	public float savedX = -1f;
	public float savedY = -1f;
	public int scoreMode;
	public LabelSet strings;
	public boolean fullscreenOverride;
	public int tableStyle;

	public GameSettings() {
		this.hintLevel = 0;
		this.autoMove = true;
		this.animate = true;
		this.showHints = true;
		this.confirmMoves = true;
		this.dragEnabled = true;
		this.highlight = true;
		this.language = "en";
		this.soundEnabled = true;
		this.soundVolume = 0.5f;
		this.gameNumber = 1;
		this.orientation = 0;
		this.drawMode = 1;
		this.dealMode = 0;
		this.scoreMode = 0;
		this.savedX = -1f;
		this.savedY = -1f;
		this.tableStyle = 0;
		this.fullscreenOverride = false;
		this.fullscreen = true;
	}

	// Game numbers run from 1 to 1000000 and wrap back to 1.
	public int nextGameNumber() {
		// Example: 5 becomes 6, and 1000000 wraps to 1.
		this.gameNumber = this.gameNumber % 1000000 + 1;
		return this.gameNumber;
	}

	public void read(DataInputStream rdr, int version) throws IOException {
		this.hintLevel = rdr.readInt();
		if (version >= 6) {
			this.autoMove = rdr.readBoolean();
		}
		if (version >= 12) {
			this.animate = rdr.readBoolean();
		}
		if (version >= 10) {
			this.showHints = rdr.readBoolean();
		}
		this.confirmMoves = rdr.readBoolean();
		if (version >= 15) {
			this.dragEnabled = rdr.readBoolean();
			this.highlight = rdr.readBoolean();
		}
		// Streams before version 6 hold one more boolean at this point, which is read and
		// discarded to keep later fields aligned.
		if (version < 6) {
			rdr.readBoolean();
		}
		this.language = rdr.readUTF();
		if (version >= 13) {
			this.soundEnabled = rdr.readBoolean();
			this.soundVolume = rdr.readFloat();
		}
		if (version >= 11) {
			this.gameNumber = rdr.readInt();
		}
		if (version >= 6) {
			this.orientation = rdr.readInt();
		}
		this.drawMode = rdr.readInt();
		if (version >= 7) {
			this.dealMode = rdr.readInt();
		}
		if (version >= 5) {
			this.scoreMode = rdr.readInt();
		}
		if (version >= 6) {
			this.savedX = rdr.readFloat();
			this.savedY = rdr.readFloat();
		}
		if (version >= 8) {
			this.tableStyle = rdr.readInt();
			// Versions 8 to 11 store a table style. It is read to keep the stream aligned but then
			// reset to 0.
			if (version < 12) {
				this.tableStyle = 0;
			}
		}
		// Migrates data older than version 7: draw mode 1 becomes 2, and the deal mode is forced
		// to 2 whatever it was.
		if (version < 7) {
			if (this.drawMode == 1) {
				this.drawMode = 2;
			}
			this.dealMode = 2;
		}
		if (version >= 14) {
			this.fullscreenOverride = rdr.readBoolean();
		}
	}

	public void apply(SpiderView controller) {
		GameState game = controller.game;
		// Labels load only once; while strings is non-null, a later language change does not
		// reload them.
		if (this.strings == null) {
			this.strings = LabelSet.forLanguage(this.language);
		}
		// Game options are pushed only while no move has been made, so they never alter a game in
		// progress.
		if (game.getMoves() == 0) {
			game.applyOptions(this.hintLevel, this.autoMove, this.animate, this.showHints);
		}
		// Only 0, 1 and 2 are handled; any other value leaves the requested orientation unchanged.
		switch (this.orientation) {
			case 0:
				controller.host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case 1:
				controller.host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case 2:
				controller.host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
		}
		// fullscreen is copied to isCompact only when the host flags a refresh.
		if (controller.host.needsRefresh) {
			controller.host.isCompact = this.fullscreen;
		}
		// The second argument mutes ad audio whenever sound is off, whatever the volume.
		AdController.setAdVolume(this.soundVolume, !this.soundEnabled);
	}

	/**
	 * Writes every field unconditionally, in the same order read consumes them. fullscreen and
	 * strings are not part of the stream.
	 */
	public void write(DataOutputStream stream) throws IOException {
		stream.writeInt(this.hintLevel);
		stream.writeBoolean(this.autoMove);
		stream.writeBoolean(this.animate);
		stream.writeBoolean(this.showHints);
		stream.writeBoolean(this.confirmMoves);
		stream.writeBoolean(this.dragEnabled);
		stream.writeBoolean(this.highlight);
		stream.writeUTF(this.language);
		stream.writeBoolean(this.soundEnabled);
		stream.writeFloat(this.soundVolume);
		stream.writeInt(this.gameNumber);
		stream.writeInt(this.orientation);
		stream.writeInt(this.drawMode);
		stream.writeInt(this.dealMode);
		stream.writeInt(this.scoreMode);
		stream.writeFloat(this.savedX);
		stream.writeFloat(this.savedY);
		stream.writeInt(this.tableStyle);
		stream.writeBoolean(this.fullscreenOverride);
	}
}
