/*
 * Records microphone audio and encodes it through SimpleLame into an MP3 file on a background
 * thread, reporting progress and errors as Message codes to an optional Messenger. The volatile
 * state field is the handshake between caller and thread: start sets 2, pause and resume flip
 * between 2 and 3, and waitForStop sets 4 then blocks on lock until the thread sets 1. The thread
 * sets 1 on every exit path, notifying only when a stop was asked for. release waits that way
 * before freeing the AudioRecord, so calls go start, optional pause and resume, then waitForStop
 * or release.
 */
package com.torridex.voicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;
import android.os.Messenger;

import com.torridex.voicechanger.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音状态: 0 未初始化, 1 就绪, 2 录制中, 3 暂停, 4 正在停止
 */
public class VoiceRecorder {

	/**
	 * Monitor shared with the recording thread so its change from 4 to 1 and the notify cannot
	 * fall between waitForStop's check and its wait.
	 */
	private Object lock = new Object();
	/** 录音文件的保存路径 */
	private String outputPath = null;

	private int bitRate;
	private volatile int state = 0;
	private volatile long startTime = 0;
	/**
	 * Recorded time excluding pauses, summed by the thread after each non-empty read.
	 */
	private volatile long elapsedMillis = 0;
	private int sampleRate;
	private int bufferSize;
	private AudioRecord audioRecord = null;
	private volatile long lastReportTime = 0;
	private volatile Messenger messenger = null;

	public VoiceRecorder() {
		state = 0;
	}

	/**
	 * 初始化录音机
	 */
	private boolean initRecorder(int sampleRate) {
		if (audioRecord != null) {
			audioRecord.release();
		}
		audioRecord = null;
		// Requested rate first, then fallbacks; within each rate 16-bit comes before 8-bit and
		// mono before stereo. The first combination that reaches STATE_INITIALIZED wins and sets
		// state 1; a requested rate already in the list is simply tried twice.
		int[] mSampleRates = new int[] { sampleRate, 22050, 44100, 11025, 16000, 8000, 32000 };
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
				for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						int recordBufSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
						// A non-positive minimum marks the combination as unsupported.
						if (recordBufSize <= 0)
							continue;

						bufferSize = recordBufSize;
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat,
								recordBufSize);
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							this.sampleRate = rate;
							state = 1;
							return true;
						} else {
							audioRecord.release();
							audioRecord = null;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}

	private void sendStatus(final int status) {
		sendMessage(status, 0, null);
	}

	/**
	 * Does nothing without a Messenger; the status goes into what, arg carries a number such as
	 * elapsed seconds, and send failures are printed and dropped.
	 */
	private void sendMessage(final int status, int arg, Object obj) {
		if (messenger != null) {
			Message msg = Message.obtain(null, status);
			if (obj != null) {
				msg.obj = obj;
			}
			msg.arg1 = arg;
			try {
				messenger.send(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取录音状态
	 */
	public int getState() {
		return state;
	}

	/**
	 * 暂停录制
	 */
	public void pause() {
		// Only marks the pause; the recording thread notices it and stops the AudioRecord itself.
		if (state != 2) {
			return;
		}
		state = 3;
	}

	/**
	 * 设置Messenger
	 * 
	 * @param messenger
	 */
	public void setMessenger(Messenger messenger) {
		this.messenger = messenger;
	}

	/**
	 * 释放录音资源
	 */
	public void release() {
		// Blocks until the recording thread has finished, so the AudioRecord it uses is not freed
		// under it.
		waitForStop();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		messenger = null;
		state = 0;
	}

	/**
	 * 恢复录制
	 */
	public void resume() {
		// Only a paused recorder resumes; the thread restarts the AudioRecord when it next sees
		// state 2.
		if (state != 3) {
			return;
		}
		state = 2;
	}

	/**
	 * 开始录音
	 * 
	 * @param audioFilePath
	 *            文件输出路径
	 * @param sampleRate
	 *            音频采样率
	 * @param bitRate
	 *            MP3 bit rate in kbit/s
	 */
	public boolean start(String audioFilePath, int sampleRate, int bitRate) {
		// Refused while recording, paused or stopping.
		if (state != 1 && state != 0)
			return false;
		if (!initRecorder(sampleRate)) {
			sendStatus(39);
			return false;
		}
		this.bitRate = bitRate;
		outputPath = audioFilePath;

		// Counters are reset before the thread starts so progress from an earlier run is not
		// carried over.
		startTime = 0;
		elapsedMillis = 0;
		lastReportTime = 0;

		Thread recordingThread = new Thread() {
			@Override
			public void run() {
				short[] buffer = new short[bufferSize];
				// Example: a bufferSize of 1764 gives 1764 * 2 * 1.25 = 4410, plus 7200, for 11610
				// bytes of encoder output room.
				final int mp3BufSize = (int) (bufferSize * 2 * 1.25) + 7200;
				byte[] mp3Buf = new byte[mp3BufSize];
				FileOutputStream outStream = null;
				try {
					try {
						File file = new File(outputPath);
						outStream = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						sendStatus(33);
						// Returning here still runs the outer finally, which resets state to 1 and
						// wakes any waiter, but skips status 1.
						return;
					}

					SimpleLame.init(sampleRate, 1, sampleRate, bitRate);
					try {
						try {
							audioRecord.startRecording();
						} catch (IllegalStateException e) {
							sendStatus(34);
							return;
						}
						try {

							sendStatus(0);
							startTime = System.currentTimeMillis();
							long lastCheckTime = System.currentTimeMillis();
							// Runs until release sets 0 or waitForStop sets 4; while paused it
							// keeps polling.
							while (state != 0) {
								if (state == 3) {
									// Moving lastCheckTime forward on every paused pass keeps
									// paused time out of elapsedMillis.
									lastCheckTime = System.currentTimeMillis();
									// Stopping only while still recording means status 3 is sent
									// once per pause.
									if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
										audioRecord.stop();
										sendStatus(3);
									}
									try {
										Thread.sleep(100);
									} catch (Exception e) {
									}
									continue;
								} else if (state == 4) {
									break;
								}

								int recordingState = audioRecord.getRecordingState();
								// A stopped recorder here means a pause just ended, so it is
								// restarted and status 4 is sent.
								if (recordingState == AudioRecord.RECORDSTATE_STOPPED) {
									try {
										audioRecord.startRecording();
										sendStatus(4);
									} catch (IllegalStateException e) {
										e.printStackTrace();
										sendStatus(34);
										break;
									}
								}
								int readSize = audioRecord.read(buffer, 0, bufferSize);
								if (readSize < 0) {
									sendStatus(35);
									break;
								} else if (readSize != 0) {
									long currentTime = System.currentTimeMillis();
									// At most one progress message per 150 ms, carrying whole
									// seconds: 2750 ms elapsed gives arg1 2.
									if (currentTime - lastReportTime >= 150) {
										lastReportTime = currentTime;
										if (messenger != null) {
											sendMessage(2, (int) (elapsedMillis / 1000), null);
										}
									}
									final int encResult = SimpleLame.encode(buffer, buffer, readSize, mp3Buf);
									if (encResult < 0) {
										sendStatus(36);
										break;
									}
									if (encResult != 0) {
										try {
											outStream.write(mp3Buf, 0, encResult);
										} catch (IOException e) {
											sendStatus(37);
											break;
										}
									}
									currentTime = System.currentTimeMillis();
									elapsedMillis += (currentTime - lastCheckTime);
									lastCheckTime = currentTime;
								}
							}

							// Flush runs after the loop ends for any reason, writing whatever
							// encoded bytes the encoder still holds.
							final int flushResult = SimpleLame.flush(mp3Buf);
							if (flushResult < 0) {
								sendStatus(36);
							}
							else if (flushResult != 0) {
								try {
									outStream.write(mp3Buf, 0, flushResult);
								} catch (IOException e) {
									sendStatus(37);
								}
							}
						} finally {
							// Cleanup runs in order: stop the recorder, close the encoder, then
							// close the file and reset state.
							audioRecord.stop();
						}
					} finally {
						SimpleLame.close();
					}
					sendStatus(1);
				} finally {
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
						}
					}

					// Setting 1 under lock pairs with waitForStop; notify is needed only when a
					// caller set 4 and is waiting.
					synchronized (lock) {
						if (state == 4) {
							state = 1;
							lock.notify();
						} else {
							state = 1;
						}
					}
				}
			}
		};

		try {
			// Set before the thread runs, so that neither a thread that fails at once and sets 1,
			// nor a pause or stop that comes before recording begins, is overwritten.
			state = 2;
			recordingThread.start();
		} catch (Exception e) {
			// If the thread cannot start, state goes back to ready and the initialized AudioRecord
			// is kept for release.
			state = 1;
			return false;
		}
		return true;
	}

	/**
	 * 等待停止录音
	 */
	public void waitForStop() {
		synchronized (lock) {
			if (state == 1 || state == 0)
				return;

			try {
				// Setting 4 makes the thread leave its loop; the while loop guards against
				// spurious wakeups, and an interrupt just ends the wait early.
				state = 4;
				while (state == 4) {
					lock.wait();
				}
			} catch (Exception e) {
			}
		}
	}
}
