/*
 * Shows a login dialog with a main input and an optional extra input with its hint. applyMode
 * chooses whether the extra field is visible, and the buttons report to the GameCore singleton
 * before closing the dialog.
 */
package javax.microedition.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import game.GameCore;

public final class LoginDialog extends Dialog implements View.OnClickListener {
	private String nameText;
	public EditText mainInput;
	public EditText extraInput;
	private String valueText;
	private TextView titleView;
	private TextView hintView;
	private Button abortButton;
	private Button okButton;
	private Button closeButton;	

	public LoginDialog(Context context) {
		super(context);
		setContentView(R.layout.logindialog);
		titleView = (TextView)findViewById(R.id.name);
		hintView = (TextView) findViewById(R.id.hint);
		extraInput = (EditText)findViewById(R.id.extra);
		mainInput = (EditText) findViewById(R.id.value);
		// INVISIBLE hides these views but keeps their layout space, so the dialog size stays the
		// same when applyMode shows them.
		hintView.setVisibility(View.INVISIBLE);
		extraInput.setVisibility(View.INVISIBLE);
		abortButton = (Button) findViewById(R.id.cancelBt);
		okButton = (Button) findViewById(R.id.okBt);
		closeButton = (Button) findViewById(R.id.closeBt);
		abortButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	public final void applyMode(byte type) {
		// Mode -1 follows ChatManager.mode, where 1 shows the extra field; mode 1 always shows it,
		// and every other value hides it.
		if (type == -1) {
			if (main.ChatManager.mode == 1) {
				hintView.setVisibility(View.VISIBLE);
				extraInput.setVisibility(View.VISIBLE);
			} else {
				hintView.setVisibility(View.INVISIBLE);
				extraInput.setVisibility(View.INVISIBLE);
			}
		} else if (type == 1 ) {
			hintView.setVisibility(View.VISIBLE);
			extraInput.setVisibility(View.VISIBLE);
		} else {
			hintView.setVisibility(View.INVISIBLE);
			extraInput.setVisibility(View.INVISIBLE);
		}
	}

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelBt:
			GameCore.getInstance().cancelLogin();
			dismiss();
			break;
		case R.id.okBt:
			// Both fields are read even when the extra one is hidden, so its current text is still
			// passed to submitLogin.
			this.nameText = this.mainInput.getText().toString();
			this.valueText = this.extraInput.getText().toString();
			GameCore.getInstance().submitLogin(nameText, valueText);
			dismiss();
			break;
		// Close only dismisses the dialog, without calling cancelLogin the way the cancel button
		// does.
		case R.id.closeBt:
			dismiss();
			break;
		}
	}
}
