/*
 * Plays game sound effects from a SoundPool. Samples load on a background thread into sampleSets,
 * whose list index is the set number; set 9 holds thirteen samples and the others one each.
 * playForMode maps an event mode to a set and records it in state, which suppresses some repeats
 * and chooses between sets. playDigit plays one sample from set 9. Sound plays only when enabled
 * with a volume above zero.
 */
package app.spider;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import app.ads.ViewIds;
import java.util.Vector;

public class SoundPlayer {
	private final SpiderView controller;
	private final SoundPool soundPool;
	private final Vector sampleSets = new Vector();
	private final GameSettings settings;
	private int state;

	public SoundPlayer(Context context, SpiderView controller, GameSettings settings) {
		this.controller = controller;
		this.settings = settings;
		// Allows up to 16 simultaneous streams, played on the music audio stream.
		this.soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		loadSamples(context);
		this.state = 2;
	}

	private int[] getSamples(int sampleId) {
		// Returns null while the loader has not yet added this set, or for an index past the end,
		// so early calls stay silent.
		try {
			return (int[]) this.sampleSets.get(sampleId);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadSamples(final Context context) {
		Runnable loader = new Runnable() {
			@Override
			public void run() {
				// The order of these adds fixes the set numbers that playForMode and playDigit
				// use; reordering the lines remaps every sound.
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId51, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId57, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId28, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId16, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId30, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId49, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId46, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId55, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId44, 1)});
				SoundPlayer.this.sampleSets.add(new int[]{SoundPlayer.this.soundPool.load(context, ViewIds.resId48, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId58, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId60, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId62, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId64, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId66, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId68, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId70, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId72, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId50, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId52, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId54, 1), SoundPlayer.this.soundPool.load(context, ViewIds.resId56, 1)});
			}
		};
		// Loads off the caller's thread. sampleSets is a Vector, whose synchronized methods let
		// this thread add while play calls read.
		new Thread(loader).start();
	}

	public void release() {
		this.soundPool.release();
	}

	public void playForMode(int mode) {
		int[] samples;
		switch (mode) {
			case 0:
				samples = getSamples(0);
				this.state = 0;
				break;
			case 1:
				// After mode 3, mode 1 plays nothing but still records state 1.
				if (this.state != 3) {
					samples = getSamples(1);
					this.state = 1;
					break;
				} else {
					this.state = 1;
					return;
				}
			case 2:
				samples = getSamples(2);
				this.state = 2;
				break;
			case 3:
				// A repeated mode 3 is silent. The first one plays set 1, the same sound as mode
				// 1.
				if (this.state == 3) {
					return;
				}
				samples = getSamples(1);
				this.state = 3;
				break;
			case 4:
				// Example: after mode 1 or 3, mode 4 plays set 4, otherwise set 3. The exception
				// is when the controller reports control type 0 with key-down state 2, which plays
				// set 1.
				if (this.controller.getControlType() == 0 && this.controller.getStateOnKeyDown() == 2) {
					samples = getSamples(1);
				} else if (this.state == 1 || this.state == 3) {
					samples = getSamples(4);
				} else {
					samples = getSamples(3);
				}
				this.state = 4;
				break;
			case 5:
				if (this.state == 5) {
					return;
				}
				samples = getSamples(5);
				this.state = 5;
				break;
			case 6:
				samples = getSamples(6);
				// Plays set 6 but records state 2, so it does not count as a prior mode for the
				// checks above.
				this.state = 2;
				break;
			case 7:
				samples = getSamples(7);
				this.state = 7;
				break;
			case 8:
				samples = getSamples(8);
				this.state = 8;
				break;
			default:
				// Unknown modes reset state to 2 and play nothing.
				this.state = 2;
				return;
		}
		if (this.settings.soundEnabled && this.settings.soundVolume > 0.0f && samples != null && samples.length > 0) {
			// Plays at equal left and right volume, priority 1, with no loop and at normal rate.
			this.soundPool.play(samples[0], this.settings.soundVolume, this.settings.soundVolume, 1, 0, 1.0f);
		}
	}

	public void playDigit(int mode, int digit) {
		// Any mode other than 9 only resets state to 2.
		if (mode != 9) {
			this.state = 2;
			return;
		}
		int[] samples = getSamples(9);
		this.state = 9;
		// digit must be below the set's length, which is 13 once loaded; higher values play
		// nothing.
		if (this.settings.soundEnabled && this.settings.soundVolume > 0.0f && samples != null && digit < samples.length) {
			this.soundPool.play(samples[digit], this.settings.soundVolume, this.settings.soundVolume, 1, 0, 1.0f);
		}
	}
}
