/*
 * Consent dialog whose message holds two tappable links, each opening its own activity, plus two
 * buttons that close the dialog and then call optional callbacks. Callers construct it, register
 * callbacks with setOkListener and setCanceListener, and show it; onCreate builds the text from
 * string resources and sets up the window. Because the back key and outside taps are disabled, the
 * only way the dialog ends is through one of the buttons.
 */
package com.zendavia.smartpillow.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.UserAgreementActivity;
import com.zendavia.smartpillow.activity.YinSiZhengCeActivity;
import com.zendavia.smartpillow2.R;

public class AgreeDialog extends Dialog{

	private Context context;
	private LayoutInflater inflater;
	private String msg;
	private String title;
	
	private android.view.View.OnClickListener okListener;
	private android.view.View.OnClickListener canceListener;
	
	
	
	private AgreeDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		inflater = LayoutInflater.from(context);
		
	}
	public AgreeDialog(Context context){
		this(context,R.style.TipsDialog);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.dialog_agree);
    	String title = context.getString(R.string.wenxin_tips);
    	String msg = context.getString(R.string.yinsi_zhengce_content); 
    	TextView tvTitle = (TextView) findViewById(R.id.tv_title);
    	tvTitle.setText(title);
    	String userA = context.getString(R.string.user_agreement);
    	// indexOf finds the first occurrence; the message must contain both link texts, each with
    	// at least one character before and after, or setSpan below gets an out-of-range index.
    	final int idx1 = msg.indexOf(userA);
    	String yinSZC = context.getString(R.string.yinsi_zhengce);
    	final int idx2 = msg.indexOf(yinSZC); 
    	TextView tvMsg = (TextView) findViewById(R.id.tv_content);
    	SpannableStringBuilder span = new SpannableStringBuilder(msg);
    	// Each span reaches one character past both ends of its link text: a link of length 4 at
    	// index 10 covers indices 9 to 14, since the end of 15 is exclusive.
    	span.setSpan(new ClickableSpan(){

			@Override
			public void onClick(View widget) {
				// The activity is started from the constructor's context, and the dialog is not
				// dismissed, so it is still showing when the user comes back.
				Intent intent = new Intent(context,UserAgreementActivity.class);
				context.startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Blue and an underline are drawn over the superclass's default link style to mark
				// the span as a link.
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(true);
			}
    		
    	}, idx1-1, idx1 + userA.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
    	  span.setSpan(new ClickableSpan(){

  			@Override
  			public void onClick(View widget) {
  				Intent intent = new Intent(context,YinSiZhengCeActivity.class);
  				context.startActivity(intent);
  			}

  			@Override
  			public void updateDrawState(TextPaint ds) {
  				super.updateDrawState(ds);
  				ds.setColor(Color.BLUE);
  				ds.setUnderlineText(true);
  			}
      		
      	}, idx2-1, idx2 + yinSZC.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
    	
    	tvMsg.setText(span);
    	// LinkMovementMethod routes taps on the text to the ClickableSpan onClick methods; without
    	// it the links are drawn but do nothing.
    	tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
    	Button btnOk = (Button) findViewById(R.id.btn_ok);
    	btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog closes before the callback runs, so the callback finds it already
				// dismissed.
				dismiss();
				if(okListener != null){
					okListener.onClick(v);
				}
			}
		});
    	Button btnCancel = (Button) findViewById(R.id.btn_cancel);
    	btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(canceListener != null){
					canceListener.onClick(v);
				}
			}
		});
    	Window win = getWindow();
    	win.setGravity(Gravity.CENTER);
    	WindowManager.LayoutParams params  = win.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(params);
    	// With both settings false, neither the back key nor an outside tap closes the dialog.
    	setCancelable(false);
    	setCanceledOnTouchOutside(false);
    }
    /**
     * The listener is read only when the button is tapped, so it can be set before or after show;
     * with null, a tap just closes the dialog.
     */
    public void setOkListener(android.view.View.OnClickListener okListener) {
		this.okListener = okListener;
	}
    public void setCanceListener(android.view.View.OnClickListener canceListener) {
		this.canceListener = canceListener;
	}
}
