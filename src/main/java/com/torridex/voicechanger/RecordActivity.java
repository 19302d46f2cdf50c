/*
 * Runs one recording session into the file named by the "file_name" extra. The pause button
 * starts, pauses or resumes a VoiceRecorder, the stop button finishes it, and back either closes
 * the screen or asks to abandon the recording. Click handlers never set the activity's state
 * themselves. The recorder reports progress as messages through a Messenger that wraps handler,
 * and handleMessage updates state and the button images. Each action method also checks
 * recorder.getState() before acting. A normal stop scans the file and returns RESULT_OK, while
 * abandoning deletes the file.
 */
package com.torridex.voicechanger;

import dialog.MessageDialog.MessageDialogBuilder;
import util.RecordUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class RecordActivity extends Activity {
	
	private Button backButton = null;
	private Button pauseButton = null;
	private Button stopButton = null;
	
	private TextView pausedText = null;
	private TextView durationText = null;
	
	private RelativeLayout infoLayout = null;
	
	/**
	 * Written only in initViews and handleMessage, so it lags behind the recorder until the
	 * recorder's message arrives.
	 */
	private int state; // 0, stopped; 1, started; 2, paused
	/**
	 * Set at the start of onDestroy so messages that arrive after the views are nulled are
	 * ignored.
	 */
	private boolean destroyed = false;
	
	private Messenger messenger = null;
	private VoiceRecorder recorder = null;
	private String fileName = null;
	
	private void initViews() {
		
		// handler is a field initializer, so it already exists here, and the recorder posts every
		// status change through this Messenger.
		messenger = new Messenger(handler);
		
		recorder = new VoiceRecorder();
		recorder.setMessenger(messenger);
		
		infoLayout = findViewById(R.id.layout_record_info);
		
		pauseButton = findViewById(R.id.btn_recordpause);
		
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each action re-checks recorder.getState() itself, so a click that arrives
				// before the recorder's message is dropped there.
				if(state == 0) { // stopped or inited
					// start
					startRecording();
				} else if(state == 1) {
					// pause
					pauseRecording();
				} else if(state == 2) {
					// resume
					resumeRecording();
				}
			}
		});
		
		stopButton = findViewById(R.id.btn_stop);
		stopButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(state == 1 || state == 2) {
					stopRecording();
				}
			}
		});
		
		backButton = findViewById(R.id.btn_record_back);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		
		durationText = findViewById(R.id.text_duration);
		pausedText = findViewById(R.id.text_paused);
		
		state = 0;
	}
	
	private void handleBack() {
		// Shared by the back button and the hardware back key; dialog id 1 maps to the abandon
		// dialog in onCreateDialog.
		if(state == 1 || state == 2) {
			// if is recording, ask user whether to stop
			showDialog(1);
		} else {
			// close all
			finish();
		}
	}
	
	private void pauseRecording() {
		// pause recording
		if(recorder.getState() != 2) {
			// illegal pause
			return;
		}
		recorder.pause();
	}
	
	private void resumeRecording() {
		// resume recording
		if(recorder.getState() != 3) {
			// illegal resume
			return;
		}
		recorder.resume();
	}
	
	private void startRecording() {
		// Both values are passed unchanged to VoiceRecorder.start.
		int sampleRate = 44100;
		int bitRate = 64;
		if(recorder.getState() != 1 && recorder.getState() != 0) {
			// illegal start
			return;
		}
		
		// A false return shows the start-error dialog at once; on success the UI changes only when
		// message 0 arrives.
		boolean ok = recorder.start(fileName, sampleRate, bitRate);
		
		if(!ok) {
			showDialog(2);
		}
	}
	
	private void stopRecording() {
		// 0 and 1 are the codes startRecording accepts, so in them there is nothing to stop.
		if(recorder.getState() == 1 || recorder.getState() == 0) {
			return;
		}
		// The recorder is stopped before the file is scanned and the screen is closed, so the
		// caller gets the finished file.
		recorder.waitForStop();
		
		try {
			// A failed scan is ignored, and the caller still receives RESULT_OK.
			RecordUtils.scanFile(RecordActivity.this, fileName);
		} catch(Exception err) {
		}
		
		setResult(Activity.RESULT_OK, new Intent());
		
		finish();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent.
        fileName = intent.getStringExtra("file_name");
        
        initViews();
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 1 or 2 returns null.
		Dialog dialog = null;
		
		switch(id) {
		case 1:
			dialog = createAbandonDialog();
			break;
		case 2:
			dialog = createStartErrorDialog();
			break;
		}
		
		return dialog;
	}
    
    /**
     * The recorder is stopped before the file is deleted, so nothing writes to it afterwards;
     * cancel only dismisses the dialog.
     */
    private Dialog createAbandonDialog() {
    	MessageDialogBuilder builder = new MessageDialogBuilder(this)
		.setMessage(R.string.abandon_record_msg)
		.setIcon(0)
		.setNegativeButton(R.string.common_lang_cancel, null)
		.setPositiveButton(R.string.common_lang_ok,
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// delete file and close everything
				recorder.waitForStop();
				new File(fileName).delete();
				finish();
			}
		});
    	
    	return builder.create();
    }
    
    private Dialog createStartErrorDialog() {
    	MessageDialogBuilder builder = new MessageDialogBuilder(this)
		.setMessage(R.string.start_record_error)
		.setIcon(0)
		.setNegativeButton(R.string.common_lang_ok,	null);
    	
    	return builder.create();
    }
    
    /**
     * Created without a Looper during construction on the main thread, so the recorder's messages
     * are handled on the UI thread.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(destroyed) {
				return;
			}
			
			switch(msg.what) {
			case 0: // recording started
				state = 1;
				
				infoLayout.setVisibility(View.VISIBLE);
				
				pauseButton.setBackgroundResource(R.drawable.btn_pause_background);
				stopButton.setBackgroundResource(R.drawable.btn_stop_background);
				
				durationText.setText(RecordUtils.formatTime(0));
				
				pausedText.setVisibility(View.GONE);
				
				break;
			case 3: // recording paused
				state = 2;
				
				infoLayout.setVisibility(View.VISIBLE);
				
				pauseButton.setBackgroundResource(R.drawable.btn_record_background);
				stopButton.setBackgroundResource(R.drawable.btn_stop_background);
				
				pausedText.setVisibility(View.VISIBLE);
				
				break;
			case 4: // recording resumed
				state = 1;
				
				pauseButton.setBackgroundResource(R.drawable.btn_pause_background);
				stopButton.setBackgroundResource(R.drawable.btn_stop_background);
				
				pausedText.setVisibility(View.GONE);
				
				break;
			// The stop button shows its disabled image, and its click listener ignores clicks
			// because state is back to 0.
			case 1: // recording ended
				state = 0;
				
				infoLayout.setVisibility(View.GONE);
				
				pauseButton.setBackgroundResource(R.drawable.btn_record_background);
				stopButton.setBackgroundResource(R.drawable.ic_stop_disable);
				
				durationText.setText("");
				
				pausedText.setVisibility(View.GONE);
				
				break;
			// Resets the UI exactly as for a normal end, then shows the start-error dialog.
			case 34: // recording errors
			case 35:
			case 39:
			case 40:
				state = 0;
				
				infoLayout.setVisibility(View.GONE);
				
				pauseButton.setBackgroundResource(R.drawable.btn_record_background);
				stopButton.setBackgroundResource(R.drawable.ic_stop_disable);
				
				durationText.setText("");
				
				pausedText.setVisibility(View.GONE);
				
				showDialog(2);
				break;
			case 2: // recording duration update
				// arg1 carries the elapsed value that formatTime renders.
				durationText.setText(RecordUtils.formatTime(msg.arg1));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Set before anything is released so a message that arrives during teardown is dropped.
		destroyed = true;
		
		if(recorder != null) {
			recorder.release();
			recorder = null;
		}
		
		messenger = null;
		
		handler = null;
		
		pauseButton = null;
		stopButton = null;
		
		durationText = null;
		pausedText = null;
		
		infoLayout = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default back behaviour cannot finish the
		// activity while a recording runs.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
