/*
 * Shows a full-screen message dialog with a title and text passed in by the caller. Pressing OK
 * stores true under the given key in the private "appConfig" SharedPreferences and then dismisses
 * the dialog, so the key records that OK was pressed. Back presses and outside touches are
 * disabled, which leaves the OK button as the only way this code closes the dialog.
 */
package com.zendavia.smartpillow.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendavia.smartpillow2.R;

public class GuideDialog extends Dialog {
	private String title;
	private String msg;
	private String key;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Private, so every instance goes through the public constructor with the TipsDialog theme.
	 */
	private GuideDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public GuideDialog(Context context, String key, String title, String msg) {
		this(context, R.style.TipsDialog);
		this.context = context;
		this.key = key;
		this.title = title;
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide);

		TextView _tvTitle = (TextView) findViewById(R.id.tv_title);
		// title and msg are read only here, so they must be set through the constructor before the
		// dialog is shown.
		_tvTitle.setText(title);

		TextView _tvMsg = (TextView) findViewById(R.id.tv_content);
		_tvMsg.setText(msg);

		Button _btnOk = (Button) findViewById(R.id.btn_ok);
		_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences mSetting = context.getSharedPreferences(
						"appConfig", Context.MODE_PRIVATE);
				Editor editor = mSetting.edit();
				// commit() writes the flag synchronously before the dialog is dismissed.
				editor.putBoolean(key, true).commit();

				dismiss();
			}
		});

		Window win = this.getWindow();
		win.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams params = win.getAttributes();
		// The window is centered, dimmed to 60% and sized to fill the screen in both width and
		// height.
		params.dimAmount = 0.6f;
		// 设置窗口宽度为充满全屏
		params.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
		params.height = android.view.ViewGroup.LayoutParams.FILL_PARENT;
		win.setAttributes(params);

		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

}
