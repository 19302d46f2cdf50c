/*
 * Builds an untitled dialog from common_loading_dialog with a transparent window background, so
 * only the layout's own panel shows. The message view is looked up once and reused by setMessage,
 * so the text can change while the dialog is showing. The one-argument constructor gives an empty
 * message and a dialog that cannot be cancelled.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.torridex.voicechanger.R;

/**
 * A small dialog with a spinner and a message.
 */
public class LoadingDialog extends Dialog {

	private TextView messageText;

	public LoadingDialog(Context context) {
		this(context, "", false);
	}

	public LoadingDialog(Context context, String message, boolean cancelable) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_loading_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		messageText = findViewById(R.id.loading_message);
		setCancelable(cancelable);
		setMessage(message);
	}

	public void setMessage(String message) {
		messageText.setText(message);
	}
}
