/*
 * Settings screen. initViews, called once from onCreate after setContentView, looks up each row
 * and attaches its click handler. Share builds its Intent directly. Rate, feedback and about call
 * showDialog with ids 1, 2 and 3, which onCreateDialog turns into MessageDialogBuilder dialogs.
 * The rate and feedback dialogs fire a market or mail Intent from their positive button. onDestroy
 * drops the row references.
 */
package com.torridex.voicechanger;

import dialog.MessageDialog.MessageDialogBuilder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Settings screen with share, rate, feedback and about entries. Each opens an Intent or one of the
 * dialogs below.
 */
public class SettingsActivity extends Activity {
	
	private Button backButton = null;
	private View shareItem = null;
	private View rateItem = null;
	private View feedbackItem = null;
	private View aboutItem = null;
	private ImageView loadingImage = null;
	
	Animation roundingAnimation = null;
	
	private boolean loaded = false;
	
	private Handler handler = new Handler();
	
	private void initViews() {
		loadingImage = findViewById(R.id.loading_img);
		roundingAnimation = AnimationUtils.loadAnimation(this, R.anim.common_anim_rounding);
		
		backButton = findViewById(R.id.btn_settings_back);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		shareItem = findViewById(R.id.settings_item_share);
		shareItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// share the application
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String appName = getResources().getString(R.string.app_name);
				// A market: link to this app's package name, inserted with the app name as format
				// arguments into the share message resource.
				String downloadUrl = "market://details?id=" + getPackageName();
				intent.putExtra(Intent.EXTRA_TEXT,  
						getResources().getString(R.string.common_lang_share_message, appName, downloadUrl));
				// The chooser lets the user pick which app sends the text, under the localized
				// share title.
				startActivity(Intent.createChooser(intent, getResources()
						.getString(R.string.common_lang_share)));
			}
		});
		
		rateItem = findViewById(R.id.settings_item_rate);
		rateItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// rate this app
				showDialog(1);
			}
		});
		
		feedbackItem = findViewById(R.id.settings_item_feedback);
		feedbackItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// feedback author
				showDialog(2);
			}
		});
		
		aboutItem = findViewById(R.id.settings_item_about);
		aboutItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// about this app
				showDialog(3);
			}
		});
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_settings);
        
        
        initViews();
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		// An id other than 1, 2 or 3 leaves this null.
		Dialog dialog = null;
		
		MessageDialogBuilder builder;
		
		switch(id) {
		case 1:
			builder = new MessageDialogBuilder(this)
			.setMessage(R.string.common_lang_rate_5_star_msg)
			.setIcon(2)
			.setNegativeButton(R.string.common_lang_cancel, null)
			.setPositiveButton(R.string.common_lang_rate, new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// startActivity throws if no app handles the market: scheme; the exception is
					// swallowed, so the tap then does nothing.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + getPackageName()));

						startActivity(intent);
					} catch (Exception err) { }
				} 
			});
			dialog = builder.create();
			break;
		case 2:
			builder = new MessageDialogBuilder(this)
			.setMessage(R.string.common_lang_feedback_msg)
			.setIcon(2)
			.setNegativeButton(R.string.common_lang_cancel, null)
			.setPositiveButton(R.string.common_lang_send_mail, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same handling as the rate button: with no mail app the exception is
					// swallowed.
					try {
						Uri devmail = Uri
								.parse("mailto:" + "feedback@mail.example");
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								devmail);
						startActivity(intent);
					} catch (Exception err) {
					}
				}
			});
			dialog = builder.create();
			break;
		case 3:
			// The about resource is a format string filled with the app name, a version string and
			// a contact address.
			String msg = String.format(getString(R.string.common_lang_about_message),
					getString(R.string.app_name), "2.2.20", "feedback@mail.example");
			builder = new MessageDialogBuilder(this)
			.setMessageText(msg)
			.setIcon(0)
			.setNegativeButton(R.string.common_lang_ok, null);
			dialog = builder.create();
			break;
		}
		
		return dialog;
	}
    
    @Override
	protected void onDestroy() {
		aboutItem = null;
		feedbackItem = null;
		rateItem = null;
		shareItem = null;
		backButton = null;
		
		super.onDestroy();
	}
}
