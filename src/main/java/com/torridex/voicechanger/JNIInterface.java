/*
 * Decodes an MP3 into mono float samples, runs them through one effect chain chosen by number, and
 * turns the result into little-endian 16-bit PCM. playSound streams that PCM to an AudioTrack on a
 * worker thread, and saveSound writes it after a 44-byte WAV header. The effects are static
 * functions from float array to float array, so they nest freely; comb and mix pass their output
 * through normalize so that feedback and summing stay within -1..1. One shared instance holds the
 * play thread, its AudioTrack and two volatile flags, and stopSound always runs before a new play
 * starts, so only one thread writes audio at a time.
 */
package com.torridex.voicechanger;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The effect engine: decodes a voice file (MP3), applies one of the 21 effects of
 * EffectListAdapter to its samples, and plays the result through an AudioTrack or writes it as a
 * 16-bit PCM WAV file.
 */
public class JNIInterface {

	/**
	 * Created on first use; getJniInterface is synchronized so two callers never create two
	 * instances.
	 */
	private static JNIInterface jniInterface = null;

	/**
	 * Set by the play thread and released by finishPlay, both under the instance lock, so a
	 * release never races the assignment.
	 */
	private AudioTrack track = null;
	private Thread playThread = null;
	/**
	 * Volatile because isPlaying reads it from other threads while the play thread clears it.
	 */
	private volatile boolean playing = false;
	/**
	 * Read only between 4096-byte writes, so a stop takes effect after at most one more chunk has
	 * been queued.
	 */
	private volatile boolean stopRequested = false;

	public static synchronized JNIInterface getJniInterface() {
		if (jniInterface == null) {
			jniInterface = new JNIInterface();
		}
		return jniInterface;
	}

	/**
	 * Resets the flags only; a thread already running is neither joined nor stopped here.
	 */
	public void initFmod() {
		playing = false;
		stopRequested = false;
	}

	public void releaseFmod() {
		stopSound();
	}

	/**
	 * Starts playing the file through the effect on a thread of its own and returns at once.
	 */
	public void playSound(final String path, final int effect) {
		// The old thread is joined and its track released before stopRequested is cleared;
		// clearing it first would let the old thread keep writing next to the new one.
		stopSound();
		stopRequested = false;
		// Set before the thread starts, so isPlaying is already true while the file is still being
		// decoded.
		playing = true;
		playThread = new Thread() {
			@Override
			public void run() {
				try {
					Sound sound = decode(path);
					if (sound == null) {
						return;
					}
					byte[] pcm = toPcm(applyEffect(sound, effect));
					// The buffer is at least 8192 bytes, the size of two write chunks.
					// getMinBufferSize returns a negative error code for unsupported settings, and
					// Math.max keeps the size positive then.
					int minBuffer = AudioTrack.getMinBufferSize(sound.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sound.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 8192), AudioTrack.MODE_STREAM);
					// Published under the lock so a concurrent finishPlay either sees this track
					// and releases it, or runs before it exists.
					synchronized (JNIInterface.this) {
						track = audioTrack;
					}
					audioTrack.play();
					// Each 4096-byte chunk holds 2048 mono samples, about 46 ms at 44100 Hz; in
					// MODE_STREAM write blocks until the chunk is queued, so the loop paces itself
					// to playback.
					for (int offset = 0; offset < pcm.length && !stopRequested; offset += 4096) {
						// A negative result is an error code from the track, which ends the play.
						if (audioTrack.write(pcm, offset, Math.min(4096, pcm.length - offset)) < 0) {
							break;
						}
					}
					audioTrack.stop();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Cleared on every path: a file that fails to decode, an exception, a stop, or
					// the end of the data.
					playing = false;
				}
			}
		};
		playThread.start();
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * join blocks the caller until the thread ends. Because the flag is checked only in the write
	 * loop, a stop that arrives during decoding waits for decoding and the effect to finish.
	 */
	public void stopSound() {
		stopRequested = true;
		if (playThread != null) {
			try {
				playThread.join();
			} catch (InterruptedException e) {
			}
			playThread = null;
		}
		// The thread stops its track but never releases it; finishPlay does that here.
		finishPlay();
	}

	/**
	 * Releases the player of a finished play.
	 */
	public synchronized void finishPlay() {
		if (track != null) {
			track.release();
			track = null;
		}
	}

	/**
	 * Writes the file through the effect as a 16-bit PCM WAV file. Returns 0, 1 when the input
	 * cannot be decoded, or 2 when the output cannot be written.
	 */
	public int saveSound(String inPath, String wavPath, int effect) {
		// Decoding and the effect run on the caller's thread, so a long file blocks the caller for
		// the whole time.
		Sound sound = decode(inPath);
		if (sound == null) {
			return 1;
		}
		byte[] pcm = toPcm(applyEffect(sound, effect));
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wavPath))) {
			out.writeBytes("RIFF");
			// WAV fields are little-endian while DataOutputStream writes big-endian, hence
			// reverseBytes. The RIFF size counts everything after this field: 36 header bytes plus
			// the data. For 1 s at 44100 Hz, pcm is 88200 bytes and this field is 88236.
			out.writeInt(Integer.reverseBytes(36 + pcm.length));
			out.writeBytes("WAVEfmt ");
			// A 16-byte fmt chunk, then format 1 (PCM) and one channel.
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(sound.sampleRate));
			// Byte rate is the sample rate times 2 bytes per mono 16-bit frame, for example 44100
			// gives 88200.
			out.writeInt(Integer.reverseBytes(sound.sampleRate * 2));
			// Block align of 2 bytes, then 16 bits per sample.
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(pcm.length));
			out.write(pcm);
			return 0;
		} catch (IOException e) {
			// Any IOException gives 2, including one raised while opening the file.
			return 2;
		}
	}

	/**
	 * Saving holds nothing once saveSound has returned; kept for the caller's save sequence.
	 */
	public void finishSave() {
	}

	/** Mono samples in -1..1 with their rate. */
	static class Sound {
		final float[] samples;
		final int sampleRate;

		Sound(float[] samples, int sampleRate) {
			this.samples = samples;
			this.sampleRate = sampleRate;
		}
	}

	/**
	 * Decodes an MP3 file to mono samples, or null when it holds no MP3 audio.
	 */
	static Sound decode(String path) {
		// The whole file is read into memory; a missing file has length 0, and opening it then
		// throws, which gives null.
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		} catch (IOException e) {
			return null;
		}
		// The decoder needs only MPGLib, Interface and Common, wired to each other before
		// hip_decode_init.
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		intf.setModules(new VBRTag(), common);
		mpg.setModules(intf, common);
		MPGLib.mpstr_tag handle = mpg.hip_decode_init();
		MP3Data info = new MP3Data();
		// Per-channel output room for four times 1152 samples, the sample count of one MPEG-1
		// Layer III frame.
		short[] left = new short[1152 * 4];
		short[] right = new short[1152 * 4];
		byte[] empty = new byte[0];
		float[] samples = new float[44100];
		int count = 0;
		try {
			// Input is fed in 4096-byte pieces, each copied to its own array starting at index 0.
			for (int offset = 0; offset < data.length; offset += 4096) {
				int length = Math.min(4096, data.length - offset);
				byte[] chunk = new byte[length];
				System.arraycopy(data, offset, chunk, 0, length);
				// A positive n is the count of samples per channel decoded into left and right.
				int n = mpg.hip_decode1_headers(handle, chunk, length, left, right, info);
				while (n > 0) {
					for (int i = 0; i < n; i++) {
						if (count == samples.length) {
							samples = Arrays.copyOf(samples, count * 2);
						}
						// The sum of two shorts fits in an int, so averaging cannot overflow;
						// dividing by 32768 maps -32768 to exactly -1.
						samples[count++] = (info.stereo == 2 ? (left[i] + right[i]) / 2 : left[i]) / 32768f;
					}
					// Called again with no new bytes to drain frames the decoder already holds,
					// until it has nothing more to give.
					n = mpg.hip_decode1_headers(handle, empty, 0, left, right, info);
				}
				// A negative result ends decoding; the samples gathered so far are kept.
				if (n < 0) {
					break;
				}
			}
		} catch (RuntimeException e) {
			// A RuntimeException from malformed data gives null instead of reaching the caller.
			return null;
		} finally {
			// Runs on every path, including the return from the catch above.
			mpg.hip_decode_exit(handle);
		}
		// Without a parsed header, info.samplerate cannot be trusted, so the result is null even
		// if samples were produced.
		if (count == 0 || !info.header_parsed) {
			return null;
		}
		return new Sound(Arrays.copyOf(samples, count), info.samplerate);
	}

	/**
	 * Each sample is clamped to -1..1, scaled by 32767 and truncated toward zero, then stored low
	 * byte first. For example 0.5 gives 16383, stored as 0xFF then 0x3F.
	 */
	private static byte[] toPcm(float[] samples) {
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			int s = (int) (Math.max(-1f, Math.min(1f, samples[i])) * 32767);
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/**
	 * The effect numbers are those of EffectListAdapter; any other number leaves the sound as it is.
	 */
	static float[] applyEffect(Sound sound, int effect) {
		// The effects read x without changing it, and the default case returns this same array
		// rather than a copy.
		float[] x = sound.samples;
		float sr = sound.sampleRate;
		switch (effect) {
			case 1: // robot: a short feedback comb, ring-modulated
				// At 44100 Hz the 0.008 s comb delay is 352 samples; a tail of 0 keeps the length
				// unchanged.
				return ringModulate(comb(x, sr, 0.008f, 0.7f, 0), sr, 50);
			case 2: // monster
				return pitchShift(x, sr, 0.7f);
			case 3: // kid
				return pitchShift(x, sr, 1.25f);
			case 4: // alien: vibrato
				return modulatedDelay(x, sr, 0.004f, 0.003f, 6f);
			case 5: // bathroom: short reverberation
				// Two combs in series at 0.031 s and 0.043 s (1367 and 1896 samples at 44100 Hz),
				// mixed under the dry voice at 0.6.
				return mix(x, comb(comb(x, sr, 0.031f, 0.55f, 0.1f), sr, 0.043f, 0.45f, 0.1f), 0.6f);
			case 6: // bee: high and buzzing
				return ringModulate(pitchShift(x, sr, 1.6f), sr, 110);
			case 7: // chipmunk: much higher and faster
				return resample(x, 1.9f);
			case 8: // chorus: moving, slightly delayed copies
				return mix(mix(x, modulatedDelay(x, sr, 0.025f, 0.006f, 0.8f), 0.7f), modulatedDelay(x, sr, 0.032f, 0.007f, 1.3f), 0.5f);
			case 9: // death: very low and slow
				return resample(x, 0.55f);
			case 10: // echo
				return comb(x, sr, 0.25f, 0.45f, 1.5f);
			case 11: // fast
				return stretch(x, sr, 0.66f);
			case 12: // helium
				return pitchShift(x, sr, 1.7f);
			case 13: // hexafluoride: deep
				return pitchShift(x, sr, 0.6f);
			case 14: // telephone: 300-3400 Hz
				return bandPass(x, sr, 300, 3400);
			case 15: // lazy
				return stretch(x, sr, 1.5f);
			case 16: // tremolo
				return tremolo(x, sr, 5f, 0.7f);
			case 17: // underwater: muffled
				return biquad(biquad(x, sr, 500, false), sr, 500, false);
			case 18: // old radio: narrow band and rough
				return distort(bandPass(x, sr, 500, 2500), 4f);
			case 19: // smurf
				return pitchShift(x, sr, 1.45f);
			case 20: // space: long, spacious echo
				return comb(comb(x, sr, 0.33f, 0.6f, 2f), sr, 0.47f, 0.5f, 1f);
			default: // 0: normal
				return x;
		}
	}

	/** Changes speed and pitch together: rate 2 is twice as fast and an octave higher. */
	static float[] resample(float[] x, float rate) {
		// The output holds x.length / rate samples, for example 1000 at rate 1.9 gives 526. Each
		// output sample interpolates linearly between neighbours; the last one interpolates toward
		// 0.
		float[] y = new float[(int) (x.length / rate)];
		for (int i = 0; i < y.length; i++) {
			float pos = i * rate;
			int p = (int) pos;
			float frac = pos - p;
			float next = p + 1 < x.length ? x[p + 1] : 0;
			y[i] = x[p] * (1 - frac) + next * frac;
		}
		return y;
	}

	/**
	 * Changes the length by factor and keeps the pitch: overlap-added windowed grains, each taken
	 * within a pitch period of its place where it best continues the grain before it.
	 */
	static float[] stretch(float[] x, float sr, float factor) {
		// At 44100 Hz a grain is 1764 samples (40 ms), the output hop is 882, and both the search
		// range and the compared length are 441 (10 ms).
		int grain = (int) (sr * 0.04f);
		int hopOut = grain / 2;
		int tolerance = (int) (sr * 0.01f);
		int match = (int) (sr * 0.01f);
		float[] window = new float[grain];
		for (int i = 0; i < grain; i++) {
			// A periodic Hann window, which sums to 1 when grains overlap by half, so the output
			// keeps the input's level.
			window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / grain));
		}
		// One extra grain of room so that the last grain fits.
		float[] y = new float[(int) (x.length * factor) + grain];
		for (int in = 0, out = 0; in < x.length && out < y.length; out += hopOut) {
			for (int i = 0; i < grain && in + i < x.length && out + i < y.length; i++) {
				y[out + i] += x[in + i] * window[i];
			}
			// next is where the next grain would start without searching: output position divided
			// by factor. At factor 1.5, output 882 maps to input 588, so input advances 588 for
			// every 882 output samples and the result is 1.5 times as long. The search starts from
			// in + hopOut, the input that followed the previous grain's second half; past the end
			// of x the search is skipped and the loop ends.
			int next = Math.round((out + hopOut) / factor);
			in = next < x.length ? bestMatch(x, in + hopOut, next, tolerance, match) : next;
		}
		return y;
	}

	/**
	 * The offset within tolerance of nominal whose first length samples correlate best with those
	 * at target: every fourth offset on every fourth sample first, then each offset beside the best.
	 */
	private static int bestMatch(float[] x, int target, int nominal, int tolerance, int length) {
		// end shortens the compared length near the end of x.
		int end = Math.min(length, x.length - target);
		// A coarse pass steps 4 over ±tolerance, then a fine pass checks ±3 around its best. With
		// tolerance 441 that is 221 offsets of about 111 products, then 7 offsets of 441.
		int coarse = bestMatch(x, target, nominal - tolerance, nominal + tolerance, 4, end);
		return bestMatch(x, target, coarse - 3, coarse + 3, 1, end);
	}

	/** The offset from first to last, by step, whose samples by step correlate best with those at target. */
	private static int bestMatch(float[] x, int target, int first, int last, int step, int length) {
		// Clamped to 0 so the result is a valid index even when no offset fits. Scores are raw dot
		// products, not normalized.
		int best = Math.max(0, first);
		float bestScore = Float.NEGATIVE_INFINITY;
		// Stops at the first offset whose compared samples would run past the end of x.
		for (int p = best; p <= last && p + length <= x.length; p += step) {
			float score = 0;
			for (int i = 0; i < length; i += step) {
				score += x[p + i] * x[target + i];
			}
			if (score > bestScore) {
				bestScore = score;
				best = p;
			}
		}
		return best;
	}

	/** Changes the pitch and keeps the length. */
	static float[] pitchShift(float[] x, float sr, float ratio) {
		// resample changes pitch and length together, and stretch by the same ratio restores the
		// length: at ratio 1.25, 10000 samples become 8000 at the higher pitch, then about 10000
		// again plus one grain.
		return stretch(resample(x, ratio), sr, ratio);
	}

	/** A feedback delay line of the given delay and gain; tail seconds are added for it to fade. */
	static float[] comb(float[] x, float sr, float delaySeconds, float gain, float tail) {
		// A delay of at least 1 keeps y[i - d] from reading the sample being written. Each repeat
		// is gain times the one before: the echo effect (0.25 s, 0.45) repeats at 45%, 20% and 9%,
		// and its 1.5 s tail lets the repeats fade after the voice ends.
		int d = Math.max(1, (int) (sr * delaySeconds));
		float[] y = new float[x.length + (int) (sr * tail)];
		for (int i = 0; i < y.length; i++) {
			y[i] = (i < x.length ? x[i] : 0) + (i >= d ? gain * y[i - d] : 0);
		}
		return normalize(y);
	}

	/** A delay of base seconds that swings by depth seconds at rate Hz. */
	static float[] modulatedDelay(float[] x, float sr, float base, float depth, float rate) {
		float[] y = new float[x.length];
		for (int i = 0; i < y.length; i++) {
			// The delay in samples swings around sr * base: at base 0.004 and depth 0.003 it moves
			// between 1 and 7 ms. Math.floor rounds negative positions down, unlike an int cast,
			// and positions before the start read as 0.
			float pos = i - sr * (base + depth * (float) Math.sin(2 * Math.PI * rate * i / sr));
			int p = (int) Math.floor(pos);
			float frac = pos - p;
			float a = p >= 0 && p < x.length ? x[p] : 0;
			float b = p + 1 >= 0 && p + 1 < x.length ? x[p + 1] : 0;
			y[i] = a * (1 - frac) + b * frac;
		}
		return y;
	}

	/**
	 * Multiplies by a sine of the given frequency; since |sin| is at most 1, no normalizing is
	 * needed.
	 */
	static float[] ringModulate(float[] x, float sr, float frequency) {
		float[] y = new float[x.length];
		for (int i = 0; i < y.length; i++) {
			y[i] = x[i] * (float) Math.sin(2 * Math.PI * frequency * i / sr);
		}
		return y;
	}

	static float[] tremolo(float[] x, float sr, float rate, float depth) {
		float[] y = new float[x.length];
		for (int i = 0; i < y.length; i++) {
			// The gain moves between 1 and 1 - depth: with depth 0.7 it swings between 0.3 and 1,
			// rate times a second.
			y[i] = x[i] * (1 - depth * 0.5f * (1 + (float) Math.sin(2 * Math.PI * rate * i / sr)));
		}
		return y;
	}

	/** a plus b times gain, as long as the longer. */
	static float[] mix(float[] a, float[] b, float gain) {
		// The result is scaled only when the sum would clip.
		float[] y = new float[Math.max(a.length, b.length)];
		for (int i = 0; i < y.length; i++) {
			y[i] = (i < a.length ? a[i] : 0) + (i < b.length ? gain * b[i] : 0);
		}
		return normalize(y);
	}

	static float[] distort(float[] x, float drive) {
		float[] y = new float[x.length];
		for (int i = 0; i < y.length; i++) {
			// tanh maps every value into -1..1; with drive 4, 0.25 becomes tanh(1), about 0.76.
			y[i] = (float) Math.tanh(drive * x[i]);
		}
		return y;
	}

	static float[] bandPass(float[] x, float sr, float low, float high) {
		// Two high-pass stages at low, then two low-pass stages at high, so each edge is fourth
		// order.
		return biquad(biquad(biquad(biquad(x, sr, low, true), sr, low, true), sr, high, false), sr, high, false);
	}

	/** A second-order low-pass or high-pass filter (Butterworth Q) at the given frequency. */
	static float[] biquad(float[] x, float sr, float frequency, boolean highPass) {
		// w is the cutoff in radians per sample, about 0.071 for 500 Hz at 44100 Hz; the Q of
		// sqrt(0.5) enters through alpha.
		double w = 2 * Math.PI * frequency / sr;
		double alpha = Math.sin(w) / (2 * Math.sqrt(0.5));
		double cos = Math.cos(w);
		// The numerator is b0, b1, b0, as the third coefficient equals the first; every output is
		// divided by a0.
		double b1 = highPass ? -(1 + cos) : 1 - cos;
		double b0 = highPass ? (1 + cos) / 2 : (1 - cos) / 2;
		double a0 = 1 + alpha;
		double a1 = -2 * cos;
		double a2 = 1 - alpha;
		float[] y = new float[x.length];
		// The history starts at zero, so the filter starts from silence.
		double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
		for (int i = 0; i < x.length; i++) {
			double out = (b0 * x[i] + b1 * x1 + b0 * x2 - a1 * y1 - a2 * y2) / a0;
			x2 = x1;
			x1 = x[i];
			y2 = y1;
			y1 = out;
			y[i] = (float) out;
		}
		return y;
	}

	/** Scales down only when a peak would clip. */
	static float[] normalize(float[] y) {
		// Works in place and returns the same array.
		float peak = 0;
		for (float v : y) {
			peak = Math.max(peak, Math.abs(v));
		}
		if (peak > 1) {
			for (int i = 0; i < y.length; i++) {
				y[i] /= peak;
			}
		}
		return y;
	}
}
