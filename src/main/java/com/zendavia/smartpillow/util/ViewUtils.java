/*
 * Static helpers for screens: dimming an activity window, showing toasts, offering a
 * copy-to-clipboard dialog, coloring matched text in a TextView and converting dp to pixels. The
 * toast helpers share two static Toast fields. The center, plain, long and resource-id helpers
 * clear toast through cancel() and rebuild it on every call, while only showBottomToast uses
 * mToast and reuses it by swapping its text. Both copy dialogs send a tap to copy(), which writes
 * the clipboard and reports through showBottomToast.
 */
package com.zendavia.smartpillow.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {
	/**
	 * The context must be an Activity or the cast throws ClassCastException; bgAlpha sets the
	 * opacity of the whole window, from 0 for transparent to 1 for opaque.
	 */
	public static void setBackgroundAlpha(Context context, float bgAlpha) {
		WindowManager.LayoutParams lp = ((Activity) context).getWindow()
				.getAttributes();
		lp.alpha = bgAlpha;
		((Activity) context).getWindow().setAttributes(lp);
	}

	/**
	 * Used only by showBottomToast and kept between calls; cancel() never touches it, so it can
	 * still be on screen when another toast appears.
	 */
	private static Toast mToast;
	/**
	 * Shared by the center, plain, long and resource-id helpers; cancel() nulls it, so each of
	 * them ends up building a fresh Toast.
	 */
	private static Toast toast;

	public static void showCenterToast(Context context, int strId) {
		// A strId of 0 or below shows nothing.
		if(context != null && strId > 0) {
			String str = context.getString(strId);
			showCenterToast(context, str);
		}
	}
	
	public static void showCenterToast(Context context, String info) {
		if(context != null && !TextUtils.isEmpty(info)) {
			// Emptying toast first makes the null check below pass every time, so the custom view
			// always carries the new text rather than the text of an earlier toast.
			cancel();
			
			if(toast == null) {
				toast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				// The inflated layout must contain txt_info, or tv is null and setText throws.
				View v = LayoutInflater.from(context).inflate(R.layout.center_toast_view, null);
				TextView tv = (TextView) v.findViewById(R.id.txt_info);
				tv.setText(info);
				toast.setView(v);
			}
			toast.show();
		}
	}
	
	public static void showBottomToast(Context context, String info) {
		if (context != null && !TextUtils.isEmpty(info)) {
			// One Toast instance is reused, so repeated calls change its text and duration instead
			// of creating a new Toast each time.
			if (mToast != null) {
				mToast.setText(info);
				mToast.setDuration(Toast.LENGTH_SHORT);
			} else {
				mToast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
			}

			mToast.show();
		}
	}

	public static void showToast(Context context, String info) {
		if (context != null && !TextUtils.isEmpty(info)) {
			cancel();

			if (toast == null) {
				toast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
			}
			toast.show();
		}
	}
	public static void showLongToast(Context context, String info) {
		if (context != null && !TextUtils.isEmpty(info)) {
			cancel();

			if (toast == null) {
				toast = Toast.makeText(context, info, Toast.LENGTH_LONG);
			}
			toast.show();
		}
	}

	/**
	 * A res of 0 shows nothing, and the string is read from resources on each call.
	 */
	public static void showToast(Context context, int res) {
		if (context != null && res != 0) {
			cancel();

			if (toast == null) {
				toast = Toast.makeText(context, context.getResources()
						.getString(res), Toast.LENGTH_SHORT);
			}
			toast.show();
		}
	}

	/**
	 * The context must be an Activity, since the tap handler casts it; the TextView's text is read
	 * at tap time, not when the dialog opens.
	 */
	public static Dialog showCopyDialog(final Context context,
			final TextView textView) {
		String[] texts = new String[] { "复制" };
		Dialog txtDialog = new AlertDialog.Builder(context)
				.setItems(texts, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String content = textView.getText().toString();
						copy(content, ((Activity)context).getBaseContext());
					}
				}).create();
		// Tapping outside closes this variant, unlike the String variant below.
		txtDialog.setCanceledOnTouchOutside(true);
		txtDialog.show();
		return txtDialog;
	}

	public static Dialog showCopyDialog(final Context context,
			final String content) {
		String[] texts = new String[] { "复制" };
		Dialog txtDialog = new AlertDialog.Builder(context)
				.setItems(texts, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The content captured when the dialog was built is what gets copied.
						copy(content, ((Activity)context).getBaseContext());
					}
				}).create();
		txtDialog.setCanceledOnTouchOutside(false);
		txtDialog.show();
		return txtDialog;
	}

	/**
	 * Uses the older android.text.ClipboardManager API, hence the suppressed warning; content must
	 * not be null, and its leading and trailing whitespace is trimmed before it is stored.
	 */
	@SuppressWarnings("deprecation")
	private static void copy(String content, Context context) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content.trim());
		showBottomToast(context, "已复制");
	}

	/**
	 * Maps a line limit to a fixed height in pixels: 4 lines gives 163dp, 9 gives 246dp and 1
	 * gives 150dp. Any other maxLine returns 0, and lineCount is never read.
	 */
	public static int getWidthAndHeight(Context context,int maxLine,int lineCount) {
		int hi = 0;
		if(maxLine == 4){
			hi = ViewUtils.dipToPX(context, 163);
		} else if(maxLine == 9){
			hi = ViewUtils.dipToPX(context, 246);
		} else if(maxLine == 1){
			hi = ViewUtils.dipToPX(context, 150);
		}
		return hi;
	}
	
	@SuppressLint("DefaultLocale") public static void setSpecifiedTextsColor(TextView mTextView, String allText,  
	         String specifiedTexts, int color) {  
	     List<Integer> sTextsStartList = new ArrayList<Integer>();  
	     int sTextLength = specifiedTexts.length();  
	     String tempText = allText;  
	     int lengthFront = 0;//记录被找出文字的前面的文字的长度  
	     int start = 0; 
	     // lengthFront is where tempText begins in allText, so each hit is shifted back to an
	     // allText index. For example, "ab" in "abcab" gives 0, then 1 in "cab", so 1 + 2 = 3.
	     // Matches never overlap. The upper-case form is searched only when the given form is
	     // absent from the rest. An empty search text colors nothing.
	     do {  
	         start = tempText.indexOf(specifiedTexts);
	         if(start == -1){
	        	 start = tempText.indexOf(specifiedTexts.toUpperCase());
	         }
	         if (start != -1) {  
	             start += lengthFront;  
	             sTextsStartList.add(start);  
	             lengthFront = start + sTextLength;  
	             tempText = allText.substring(lengthFront);  
	         }  
	     } while (start != -1 && sTextLength > 0);  
	     // Each span runs sTextLength characters from a recorded start, so an upper-case match is
	     // colored over the same span as a match in the given case.
	     SpannableStringBuilder styledText = new SpannableStringBuilder(allText);  
	     for (Integer i : sTextsStartList) {  
	         styledText.setSpan(new ForegroundColorSpan(color), i,  
	                 i + sTextLength,  
	                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	     }  
	     mTextView.setText(styledText);   
	     sTextsStartList.clear();
	 }  
	
	/** 
	 * 根据手机的分辨率从 dip 的单位 转成为 px
	 */  
	public static int dipToPX(Context ctx, float dip)  
	{  
	    Resources resources = ctx.getResources();  
	    DisplayMetrics displayMetrics = resources.getDisplayMetrics();  
	    // applyDimension multiplies dip by the display density, and the cast truncates the result;
	    // at density 1.5, 163dp gives 244.5 and returns 244.
	    int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  
	        dip, displayMetrics);  
	    return px;  
	}  

	/**
	 * 关闭
	 */
	public static void cancel() {
		if (toast != null) {
			toast.cancel();
			// Nulling the field makes the next toast helper build a new Toast, while mToast is
			// left alone.
			toast = null;
		}
	}

}
