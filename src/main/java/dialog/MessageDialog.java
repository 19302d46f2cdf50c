/*
 * The builder collects a message, icon, style, optional content view and three button slots, and
 * create applies them to a new dialog built from common_message_dialog. Slot 0 is positive, 1
 * negative and 2 neutral; create maps each slot to its view id and its DialogInterface constant
 * through two parallel arrays. A slot whose text is 0 is left as the layout has it. The
 * constructor is private, so create is the only way to get a dialog, and each call builds a new
 * one from the builder's current values.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torridex.voicechanger.R;

/**
 * A message with an optional icon, an optional view and up to three buttons. A button first
 * closes the dialog, then calls its listener with the dialog and its DialogInterface.BUTTON_ value.
 */
public class MessageDialog extends Dialog {

	private TextView messageText;

	private MessageDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_message_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		messageText = findViewById(R.id.dialog_message);
	}

	public void setMessage(String message) {
		messageText.setText(message);
	}

	/**
	 * Makes the button visible and wires its click. The dialog is dismissed before the listener
	 * runs, and is dismissed even when the listener is null.
	 */
	private void setButton(int id, int text, final DialogInterface.OnClickListener listener, final int which) {
		Button button = findViewById(id);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onClick(MessageDialog.this, which);
				}
			}
		});
	}

	public static class MessageDialogBuilder {
		private final Context context;
		private String message = "";
		/**
		 * -1 means no icon; 2 shows a star, and any other value of 0 or more shows the information
		 * icon.
		 */
		private int icon = -1;
		private int style = 0;
		private View view = null;
		/**
		 * A text of 0 marks an unset slot, so a button cannot use resource id 0.
		 */
		private int[] buttonTexts = new int[3];
		private DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

		public MessageDialogBuilder(Context context) {
			this.context = context;
		}

		public MessageDialogBuilder setMessage(int message) {
			return setMessage(context.getString(message));
		}

		public MessageDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public MessageDialogBuilder setMessageText(String message) {
			return setMessage(message);
		}

		/** 0 an information icon, 2 a star. */
		public MessageDialogBuilder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		/** 0 the plain panel, 1 the warm panel of the rate prompt. */
		public MessageDialogBuilder setStyle(int style) {
			this.style = style;
			return this;
		}

		public MessageDialogBuilder setView(View view) {
			this.view = view;
			return this;
		}

		public MessageDialogBuilder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setButton(0, text, listener);
		}

		public MessageDialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setButton(1, text, listener);
		}

		public MessageDialogBuilder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
			return setButton(2, text, listener);
		}

		private MessageDialogBuilder setButton(int index, int text, DialogInterface.OnClickListener listener) {
			buttonTexts[index] = text;
			listeners[index] = listener;
			return this;
		}

		public MessageDialog create() {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setMessage(message);
			// Style 1 selects the warm background; every other value selects the plain one.
			dialog.findViewById(R.id.dialog_panel).setBackgroundResource(
					style == 1 ? R.color.dialog_background_rate : R.color.dialog_background);
			if (icon >= 0) {
				ImageView iconView = dialog.findViewById(R.id.dialog_icon);
				iconView.setImageResource(icon == 2 ? android.R.drawable.btn_star_big_on : android.R.drawable.ic_dialog_info);
				iconView.setVisibility(View.VISIBLE);
			}
			if (view != null) {
				((FrameLayout) dialog.findViewById(R.id.dialog_content)).addView(view);
			}
			// Parallel to buttonTexts and listeners: index i is the same slot in all four arrays.
			int[] ids = { R.id.dialog_positive, R.id.dialog_negative, R.id.dialog_neutral };
			int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
			for (int i = 0; i < 3; i++) {
				if (buttonTexts[i] != 0) {
					dialog.setButton(ids[i], buttonTexts[i], listeners[i], which[i]);
				}
			}
			return dialog;
		}
	}
}
