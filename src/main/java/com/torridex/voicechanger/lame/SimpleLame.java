/*
 * Builds a LAME encoder from jump3r modules and drives it in two ways. The static lame and flags
 * hold one streaming encoder, which callers set up with init, feed with encode, drain with flush
 * and end with close, in that order. encodeFile builds a separate encoder for each call and never
 * touches the static one, so it doesn't disturb a running stream. Both paths share the private
 * init, which sets constant bit rate with no VBR tag, ID3 tag or ReplayGain, and the private
 * encode, which widens 16-bit samples to int.
 */
package com.torridex.voicechanger.lame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * MP3 encoding through jump3r, the Java port of LAME: one streaming encoder, set up by init() and
 * fed by encode() (the recorder), and whole 16-bit PCM WAV files by encodeFile() (saved effects).
 */
public class SimpleLame {

	/**
	 * Null until init and again after close; calling encode or flush then throws
	 * NullPointerException.
	 */
	private static Lame lame = null;
	private static LameGlobalFlags flags = null;

	/**
	 * Each module is given its collaborators here; the encoder is only usable once all of them are
	 * wired.
	 */
	private static Lame newLame() {
		Lame lame = new Lame();
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);
		return lame;
	}

	private static LameGlobalFlags init(Lame lame, int inSampleRate, int channels, int outSampleRate, int kbps) {
		LameGlobalFlags gf = lame.lame_init();
		gf.num_channels = channels;
		gf.in_samplerate = inSampleRate;
		gf.out_samplerate = outSampleRate;
		// One channel gives mono; any other count gives joint stereo.
		gf.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
		gf.VBR = VbrMode.vbr_off;
		gf.brate = kbps;
		gf.quality = 5;
		gf.bWriteVbrTag = false;
		gf.write_id3tag_automatic = false;
		gf.findReplayGain = false;
		// A nonzero result means the settings were rejected; encodeFile catches the exception and
		// deletes its output.
		if (lame.lame_init_params(gf) != 0) {
			throw new IllegalArgumentException("Unsupported MP3 settings");
		}
		return gf;
	}

	private static int encode(Lame lame, LameGlobalFlags gf, short[] left, short[] right, int samples, byte[] mp3buf) {
		int[] l = new int[samples];
		int[] r = new int[samples];
		for (int i = 0; i < samples; i++) {
			// Shifting by 16 puts the sample in the top half of a 32-bit int: 1 becomes 65536 and
			// -32768 becomes Integer.MIN_VALUE.
			l[i] = left[i] << 16;
			r[i] = right[i] << 16;
		}
		// Encoded bytes go to mp3buf from index 0, with its full length as capacity.
		return lame.lame_encode_buffer_int(gf, l, r, samples, mp3buf, 0, mp3buf.length);
	}

	/**
	 * Sets up the streaming encoder.
	 */
	public static void init(int inSampleRate, int channels, int outSampleRate, int kbps) {
		lame = newLame();
		flags = init(lame, inSampleRate, channels, outSampleRate, kbps);
	}

	/**
	 * Returns the count of MP3 bytes put in mp3buf, negative on error.
	 */
	public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		return encode(lame, flags, left, right, samples, mp3buf);
	}

	public static int flush(byte[] mp3buf) {
		return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
	}

	/**
	 * Both statics are reset, so a stream must be set up again with init before the next encode.
	 */
	public static void close() {
		lame.lame_close(flags);
		lame = null;
		flags = null;
	}

	/**
	 * Encodes a 16-bit PCM WAV file into an MP3 file at 128 kbit/s. Returns 0, or -1 when the WAV
	 * cannot be read or the MP3 not written; no MP3 file is left then.
	 */
	public static int encodeFile(String wavPath, String mp3Path) {
		// Both streams are closed by try-with-resources before the catch runs, so the delete there
		// acts on a closed file.
		File mp3File = new File(mp3Path);
		try (DataInputStream in = new DataInputStream(new FileInputStream(wavPath));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3File))) {
			// The first 12 bytes are "RIFF", the size, then "WAVE".
			byte[] header = new byte[12];
			in.readFully(header);
			if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
				throw new IOException("Not a WAV file");
			}
			int channels = 0;
			int sampleRate = 0;
			byte[] chunk = new byte[8];
			// Walks the chunks until the data header, leaving the stream at the first sample. fmt
			// gives channels at byte 2, the rate at byte 4 and bits per sample at byte 14; other
			// chunks are skipped. A file with no data chunk ends in EOFException, which gives -1.
			while (true) {
				in.readFully(chunk);
				String id = new String(chunk, 0, 4, "US-ASCII");
				int size = littleEndian(chunk, 4);
				if (id.equals("fmt ")) {
					byte[] fmt = new byte[size];
					in.readFully(fmt);
					// Only the low byte of the 16-bit channel field is read.
					channels = fmt[2] & 0xff;
					sampleRate = littleEndian(fmt, 4);
					if ((fmt[14] & 0xff) != 16) {
						throw new IOException("Not 16-bit PCM");
					}
				} else if (id.equals("data")) {
					break;
				} else {
					in.skipBytes(size);
				}
			}
			Lame lame = newLame();
			// The output rate is the input rate, at 128 kbit/s.
			LameGlobalFlags gf = init(lame, sampleRate, channels, sampleRate, 128);
			int frames = 4096;
			// Room for 4096 frames: 16384 bytes for stereo, 8192 for mono.
			byte[] pcm = new byte[frames * channels * 2];
			short[] left = new short[frames];
			short[] right = new short[frames];
			// mp3buf is 1.25 times the frame count plus 7200 bytes, 12320 here.
			byte[] mp3buf = new byte[(int) (1.25 * frames) + 7200];
			int read;
			while ((read = in.read(pcm)) > 0) {
				// A read can stop in the middle of a frame, so reading goes on until it ends on a
				// whole frame. If the stream ends first, the division below drops the partial
				// frame.
				while (read % (channels * 2) != 0) {
					int more = in.read(pcm, read, pcm.length - read);
					if (more < 0) {
						break;
					}
					read += more;
				}
				int n = read / (channels * 2);
				for (int i = 0; i < n; i++) {
					int p = i * channels * 2;
					// Little-endian: the low byte is masked, and the high byte keeps its sign, so
					// the short comes out signed.
					left[i] = (short) ((pcm[p] & 0xff) | (pcm[p + 1] << 8));
					// Mono input copies the left samples into right.
					right[i] = channels == 2 ? (short) ((pcm[p + 2] & 0xff) | (pcm[p + 3] << 8)) : left[i];
				}
				int encoded = encode(lame, gf, left, right, n, mp3buf);
				if (encoded < 0) {
					throw new IOException("Encoding failed");
				}
				out.write(mp3buf, 0, encoded);
			}
			// Flushing writes out the samples the encoder still holds.
			out.write(mp3buf, 0, lame.lame_encode_flush(gf, mp3buf, 0, mp3buf.length));
			lame.lame_close(gf);
			return 0;
		} catch (Exception e) {
			// Removes the partial output so a failure leaves no MP3 behind.
			mp3File.delete();
			return -1;
		}
	}

	/**
	 * Assembles four bytes, lowest first: 0x44, 0xAC, 0, 0 gives 44100.
	 */
	private static int littleEndian(byte[] b, int offset) {
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
	}
}
