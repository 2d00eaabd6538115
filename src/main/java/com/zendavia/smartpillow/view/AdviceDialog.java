/*
 * Full-width dialog that shows one advice text with an OK button that closes it. The public
 * constructor stores the text and applies the adviceDialog style; onCreate then fills the layout
 * and sizes the window.
 */
package com.zendavia.smartpillow.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendavia.smartpillow2.R;

public class AdviceDialog extends Dialog{

	private Context context;
	private LayoutInflater inflater;
	private String advice;
	
	private AdviceDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		inflater = LayoutInflater.from(context);
		
	}
	public AdviceDialog(Context context,String advice){
		this(context,R.style.adviceDialog);
		this.advice = advice;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.dialog_advice);
    	TextView tvAdvice = (TextView) findViewById(R.id.tv_content);
    	// The advice text is applied once, here, so only the value given to the constructor is
    	// shown.
    	tvAdvice.setText(advice);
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
    	WindowManager.LayoutParams params  = win.getAttributes();
    	// On a 0-to-1 scale, 0.7 darkens the content behind the dialog strongly without hiding it.
    	params.dimAmount = 0.7f;
        // The width is set on the window after setContentView, so the dialog spans the screen
        // regardless of the style's default width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(params);
    }
}
