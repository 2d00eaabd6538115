/*
 * Dialog with a title, a message and one button that closes it. The texts given to the constructor
 * are applied in onCreate, when the dialog_tips layout is set. The window is then centred, made
 * full width and dimmed behind, and a touch outside also closes it.
 */
package com.zendavia.smartpillow.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendavia.smartpillow2.R;

/**
 * 提示对话框: 标题, 内容和一个关闭按钮.
 */
public class TipsDialog extends Dialog {
	private String title;
	private String msg;

	public TipsDialog(Context context, String title, String msg) {
		super(context, R.style.TipsDialog);
		this.title = title;
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tips);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
		TextView tvMsg = (TextView) findViewById(R.id.tv_content);
		tvMsg.setText(msg);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setCanceledOnTouchOutside(true);
		Window win = getWindow();
		win.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams params = win.getAttributes();
		params.dimAmount = 0.6f;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(params);
	}
}
