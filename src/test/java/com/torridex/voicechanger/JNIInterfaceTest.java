/*
 * Checks the native sound layer without Android: decoding an encoded tone, applying each of the 21
 * effects, saving to a file, and shifting tempo or pitch. Inputs are either a tone written as an
 * MP3 into a temporary folder or a harmonic series built in memory, and pitch is measured by a
 * Goertzel scan over the middle second of the output.
 */
package com.torridex.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class JNIInterfaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void effectsGiveTwentyOneDifferentSoundsAndNormalKeepsTheSamples() throws Exception {
        File mp3 = TestSupport.writeToneMp3(folder.newFile("voice.mp3"), 0.5f);
        JNIInterface.Sound sound = JNIInterface.decode(mp3.getPath());
        assertNotNull(sound);
        assertEquals(44100, sound.sampleRate);
        // Effect 0 must return the decoded samples exactly, with zero tolerance; all 21 outputs,
        // effect 0 included, are then compared pairwise, 210 pairs in all, and a failure names
        // both indices.
        assertArrayEquals(sound.samples, JNIInterface.applyEffect(sound, 0), 0f);
        float[][] outputs = new float[21][];
        for (int effect = 0; effect < 21; effect++) {
            outputs[effect] = JNIInterface.applyEffect(sound, effect);
            for (int other = 0; other < effect; other++) {
                assertFalse("effect " + effect + " equals " + other, Arrays.equals(outputs[effect], outputs[other]));
            }
        }
    }

    @Test
    public void saveFailsOnAnUndecodableInputAndWritesWavOtherwise() throws Exception {
        File text = folder.newFile("notes.mp3");
        Files.write(text.toPath(), "not a sound at all".getBytes());
        File wav = new File(folder.getRoot(), "out.wav");
        // Both failing calls must return non-zero: one input is plain text under an .mp3 name and
        // the other does not exist. Only the real tone may return 0 and leave a file that starts
        // with the RIFF header.
        assertNotEquals(0, JNIInterface.getJniInterface().saveSound(text.getPath(), wav.getPath(), 5));
        assertNotEquals(0, JNIInterface.getJniInterface().saveSound(new File(folder.getRoot(), "missing.mp3").getPath(), wav.getPath(), 5));
        File mp3 = TestSupport.writeToneMp3(folder.newFile("voice.mp3"), 0.5f);
        assertEquals(0, JNIInterface.getJniInterface().saveSound(mp3.getPath(), wav.getPath(), 5));
        assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, "US-ASCII"));
    }

    /** The strongest spectral line, in whole Hz from 60 to 1000, of the middle second. */
    private static int strongestLine(float[] x) {
        // One second of 44100 samples centred on the array; for the 3 s test signal, from = 66150
        // - 22050 = 44100, so indices 44100 to 88199 are scanned. An array shorter than 44100
        // samples would index out of range.
        int from = x.length / 2 - 22050;
        int line = 0;
        double strongest = 0;
        for (int f = 60; f <= 1000; f++) {
            double c = 2 * Math.cos(2 * Math.PI * f / 44100), s1 = 0, s2 = 0;
            for (int i = from; i < from + 44100; i++) {
                double s = x[i] + c * s1 - s2;
                s2 = s1;
                s1 = s;
            }
            // Squared magnitude at f from the last two filter states; a later line wins only if
            // strictly stronger, so ties keep the lower frequency and silent input returns 0.
            double power = s1 * s1 + s2 * s2 - c * s1 * s2;
            if (power > strongest) {
                strongest = power;
                line = f;
            }
        }
        return line;
    }

    @Test
    public void stretchKeepsThePitchAndPitchShiftMovesItByItsRatio() {
        float[] voice = new float[44100 * 3];
        for (int i = 0; i < voice.length; i++) {
            for (int harmonic = 1; harmonic <= 5; harmonic++) {
                // A 140 Hz fundamental with four overtones at amplitude 0.4/h, so the fundamental
                // is the strongest line, the highest overtone (700 Hz) stays inside the scanned
                // range, and the peak sum, 0.4 × 2.283 ≈ 0.91, stays below 1.
                voice[i] += 0.4f / harmonic * (float) Math.sin(2 * Math.PI * 140 * harmonic * i / 44100);
            }
        }
        assertEquals(140, strongestLine(JNIInterface.stretch(voice, 44100, 0.66f)), 4);
        // Expected lines follow the ratio: 140 × 1.25 = 175 and 140 × 0.7 = 98, each allowed a few
        // Hz of slack.
        assertEquals(175, strongestLine(JNIInterface.pitchShift(voice, 44100, 1.25f)), 5);
        assertEquals(98, strongestLine(JNIInterface.pitchShift(voice, 44100, 0.7f)), 3);
    }
}
