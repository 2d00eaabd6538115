/*
 * A full-width drop-down popup that offers a single report type. showPopupWindow toggles it: when
 * hidden, it labels and tags tvType1 with the first given type and opens under the anchor, and
 * when shown, it closes. Tapping the option reads the tag back as a byte, hands it to the listener
 * if one is set, then closes the popup.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavia.smartpillow.fragment.SleepReportFragment;
import com.zendavia.smartpillow2.R;

public class ReportTypePop extends PopupWindow {
	
	private Context context;
	private TextView tvType1;
	private OnTypeSelectedListener typeSelectedListener;
	
	public ReportTypePop(Context context){
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.pop_report_type, null);
		setContentView(view);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw);
		tvType1 = (TextView) view.findViewById(R.id.tv_type1);
		tvType1.setOnClickListener(onClickListener);
	}
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// initTypeView stored the tag as a Byte, and this line turns it back into a byte
			// through its string form.
			byte type = Byte.valueOf(v.getTag().toString());
			if(typeSelectedListener != null)
				typeSelectedListener.onTypeSelected(type);
			dismiss();
		}
	};
	
	public String getTypeName(byte type){
		// Types other than the day and month constants give an empty name.
		String typeName = "";
		switch (type) {
		case SleepReportFragment.REPORT_DAY:
			typeName = context.getString(R.string.day_report);
			break;
		case SleepReportFragment.REPORT_MONTH:
			typeName = context.getString(R.string.month_report);
			break;
		}
		return typeName;
	}
	
	/**
	 * Only types[0] is used, so the array must hold at least one element.
	 */
	private void initTypeView(Byte[] types){
		tvType1.setText(getTypeName(types[0]));
		tvType1.setTag(types[0]);
	}
	
	public void showPopupWindow(View view,Byte[] types){
		if (!this.isShowing()) {
			initTypeView(types);
			showAsDropDown(view);
		} else {
			dismiss();
		}
	}
	
	public interface OnTypeSelectedListener{
		public void onTypeSelected(byte type);
	}
	
	
	public void setTypeSelectedListener(OnTypeSelectedListener typeSelectedListener) {
		this.typeSelectedListener = typeSelectedListener;
	}

}
