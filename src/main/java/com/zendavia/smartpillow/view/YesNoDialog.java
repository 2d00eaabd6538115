/*
 * Confirm dialog built in onCreate from the dialog_yeno layout. An empty title is hidden, and the
 * message is set as given. Window setup matches TipsDialog: centred, full width, dimmed, and
 * closed by an outside touch.
 */
package com.zendavia.smartpillow.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendavia.smartpillow2.R;

/**
 * 确认对话框: 确定和取消都关闭对话框, 确定时再回调 okListener.
 */
public class YesNoDialog extends Dialog {
	private String title;
	private String msg;
	private View.OnClickListener okListener;

	public YesNoDialog(Context context, String title, String msg) {
		super(context, R.style.TipsDialog);
		this.title = title;
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_yeno);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// 没有标题时不占位置
		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		TextView tvMsg = (TextView) findViewById(R.id.tv_content);
		tvMsg.setText(msg);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// okListener is read at click time, so setOkListener works whether it is called
				// before or after the dialog is shown.
				dismiss();
				if (okListener != null) {
					okListener.onClick(v);
				}
			}
		});
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// A touch outside dismisses the dialog without calling okListener, the same as cancel.
		setCanceledOnTouchOutside(true);
		Window win = getWindow();
		win.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams params = win.getAttributes();
		params.dimAmount = 0.6f;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(params);
	}

	public void setOkListener(View.OnClickListener okListener) {
		this.okListener = okListener;
	}
}
