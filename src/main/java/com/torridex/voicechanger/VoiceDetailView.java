/*
 * Inline player panel for one saved recording. After inflation, onFinishInflate calls initViews,
 * which creates the MediaPlayer and Handler, fixes the saved-files directory and wires the
 * buttons. setRecord then checks that the file exists under that directory, and loadPlayer
 * prepares the player synchronously. Play, pause and stop change playState and start or cancel
 * progressUpdater. While running, progressUpdater polls the player to move the 0–1000 seek bar and
 * the played-time text, and dragging the bar seeks the player. Delete and rename go to the
 * VoiceDetailListener given to setCallback. reset clears the current record but keeps the player,
 * while release frees everything.
 */
package com.torridex.voicechanger;

import util.RecordUtils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class VoiceDetailView extends RelativeLayout implements MediaPlayer.OnCompletionListener {
	
	private Context context = null;
	
	private RecordItem record = null;
	
	private TextView nameText = null;
	private TextView dirText = null;
	
	private TextView totalTimeText = null;
	private TextView playedTimeText = null;
	
	private Button playPauseButton = null;
	private Button stopButton = null;
	private Button deleteButton = null;
	private Button shareButton = null;
	private Button renameButton = null;
	private SeekBar progressBar = null;
	
	private MediaPlayer player = null;
	private int playState = 1; // 1 stopped, 2 playing, 3 paused
	
	private String dirPath = null;
	private String filePath = null;
	
	private VoiceDetailListener listener = null;
	
	private Handler handler = null;
	/**
	 * Reposts itself after each run, so it keeps polling until removeCallbacks is called by pause,
	 * stop, completion, reset or release.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// update progress bar
			float progress = (float)player.getCurrentPosition() / player.getDuration();
			progressBar.setProgress((int)(progress*1000));
			// update played time text
			
			playedTimeText.setText(RecordUtils.formatTime(player.getCurrentPosition()/1000));
			
			handler.postDelayed(progressUpdater, 150);
		}
	};
	
	/**
	 * Only stores the context; the child views are looked up in onFinishInflate because they do
	 * not exist until inflation finishes.
	 */
	public VoiceDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
	
	private void initViews() {
		handler = new Handler();
		
		// loadPlayer and fileExists append the record name to this directory path.
		dirPath = RecordUtils.getBaseDirectory(context) + "0VoiceChanger/Saved/";
		
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		
		nameText = findViewById(R.id.text_file_name);
		
		dirText = findViewById(R.id.text_file_dir);
		
		totalTimeText = findViewById(R.id.text_palyer_total_time);
		playedTimeText = findViewById(R.id.text_palyer_played_time);
		
		playPauseButton = findViewById(R.id.btn_player_play_pause);
		playPauseButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Both stopped (1) and paused (3) start playback; after a stop the position is 0,
				// so play starts from the beginning.
				if(playState != 2) {
					// is not playing: then play and set icon to pause icon
					playState = 2;
					playPauseButton.setBackgroundResource(R.drawable.btn_pause_small_background);
					player.start();
					
					handler.postDelayed(progressUpdater, 150);
				} else {
					// is playing: then pause and set icon to play icon
					playState = 3;
					playPauseButton.setBackgroundResource(R.drawable.btn_play_small_background);
					player.pause();
					
					handler.removeCallbacks(progressUpdater);
				}
			}
		});
		
		stopButton = findViewById(R.id.btn_player_stop);
		stopButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// is not playing: do nothing
				// is playing: stop, and set button icon to play icon
				if(playState != 1) {
					playState = 1;
					
					player.pause();
					player.seekTo(0);
					
					playedTimeText.setText(RecordUtils.formatTime(0));
					
					playPauseButton.setBackgroundResource(R.drawable.btn_play_small_background);
					
					progressBar.setProgress(0);
					
					handler.removeCallbacks(progressUpdater);
				}
			}
		});
		
		deleteButton = findViewById(R.id.btn_record_delete);
		deleteButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Deleting is left entirely to the listener.
				listener.onDelete();
			}
		});
		
		shareButton = findViewById(R.id.btn_record_share);
		shareButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// share this record
				Uri contentUri = RecordUtils.getFileUri(context, new File(filePath));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, contentUri);
				intent.setType("audio/x-mpeg");
				context.startActivity(Intent.createChooser(intent, context.getString(R.string.common_lang_share_by)));
			}
		});
		
		renameButton = findViewById(R.id.btn_record_rename);
		renameButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				listener.onRename();
			}
		});
		
		progressBar = findViewById(R.id.seekbar_play_progress);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is true only for the user's own drags, so the updater's setProgress
				// calls do not feed back into seekTo. The long cast keeps duration*progress from
				// overflowing int: for example, 3000000 ms at 1000 would exceed the int range.
				if(fromUser) { // this is from listener
					// will change player pos to progress
					int pos = (int)(player.getDuration() * (long)progress / 1000);
					player.seekTo(pos);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
	}
	
	private void loadPlayer() throws IOException {
		// set the icon to play
		playPauseButton.setBackgroundResource(R.drawable.btn_play_small_background);
		// show name 
		nameText.setText(record.getName());
		// show dir
		String dir = context.getString(R.string.common_lang_directory) + this.dirPath;
		dirText.setText(dir);
		// set stream
		filePath = dirPath + record.getName();
		// reset returns the player to its idle state from whatever file it held, which
		// setDataSource requires; prepare is synchronous and its IOException propagates out of
		// setRecord.
		player.reset();
		player.setDataSource(filePath);
		player.prepare();
		// show total
		totalTimeText.setText(RecordUtils.formatTime(player.getDuration()/1000));
		// show played
		playedTimeText.setText(RecordUtils.formatTime(0));
		
		playState = 1; // set player to stop
	}
	
	// if file exists
	private boolean fileExists(RecordItem item) {
		File file = new File(dirPath + item.getName());
		if (!file.exists()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Throws before touching any field when the file is missing, so the panel keeps its previous
	 * record; an IOException from loadPlayer arrives after record has already been replaced.
	 */
	public void setRecord(RecordItem record) throws Exception {
		if(!fileExists(record)) {
			throw new Exception("Data Corrupted"); 
		}
		
		this.record = record;
		
		loadPlayer();
	}
	
	public void release() {
		if(player != null) {
			player.release();
			player = null;
		}
		
		if(handler != null && progressUpdater != null) {
			handler.removeCallbacks(progressUpdater);
		}
		
		handler = null;
		
		progressUpdater = null;
		
		context = null;
		
		record = null;
		
		nameText = null;
		dirText = null;
		
		totalTimeText = null;
		playedTimeText = null;
		
		playPauseButton = null;
		stopButton = null;
		deleteButton = null;
		shareButton = null;
		renameButton = null;
		progressBar = null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// update progress bar
		progressBar.setProgress(1000);
		// stop updating progress
		handler.removeCallbacks(progressUpdater);
		// update button icon
		// program from progress 100% to 0% will be too quick. so must wait a little
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				playState = 1; // set player to stop
				
				playedTimeText.setText(RecordUtils.formatTime(0));
				
				playPauseButton.setBackgroundResource(R.drawable.btn_play_small_background);
				
				progressBar.setProgress(0);
			}
		}, 10);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		initViews();
	}
	
	public void reset() {
		// stop the current record
		if(handler != null && progressUpdater != null) {
			handler.removeCallbacks(progressUpdater);
		}
		
		if(player != null) {
			// stop followed by reset leaves the same MediaPlayer idle, ready for the next
			// setRecord, whereas release frees it.
			player.stop();
			player.reset();
		}
				
		record = null;
		
		filePath = null;
		
		playState = 1;
		
		// The null checks let reset run even after release or before the views are inflated.
		if(playedTimeText != null) {
			playedTimeText.setText(RecordUtils.formatTime(0));
		}
		
		if(playPauseButton != null) {
			playPauseButton.setBackgroundResource(R.drawable.btn_play_small_background);
		}
		
		if(progressBar != null) {
			progressBar.setProgress(0);
		}
	}
	
	public void setCallback(VoiceDetailListener l) {
		listener = l;
	}
	
	/**
	 * Implemented by the host, which performs the delete and rename that this panel only requests.
	 */
	public interface VoiceDetailListener {
		void onDelete();
		void onRename();
	}
}
