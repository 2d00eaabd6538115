/*
 * Draws a colored ring with a bold value at its center, followed by a smaller "/unit" suffix. Ring
 * color, text size, unit text and ring width are read once from the RoundProgressBar attributes.
 * setVal later supplies the value and one new color for both ring and text, then asks for a
 * redraw. Both center coordinates are width/2, so the ring fits only when the view is at least as
 * tall as it is wide.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zendavia.smartpillow2.R;

public class SleepIndicator extends View {
	private Paint paint = new Paint();
	private Paint unitPaint = new Paint();
    
    private int roundColor;
    
    private float textSize;
    
    private String val;
    
    private String unitText;
    
    private float roundWidth;
    
    public SleepIndicator(Context context) {
        this(context, null);  
    }

    public SleepIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }  

    public SleepIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);  
          
          TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
          
          roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED); 
          textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
          
          unitText = mTypedArray.getString(R.styleable.RoundProgressBar_unitText);
          
          roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);    
        mTypedArray.recycle();  
    }  
    
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);  
        
        int centre = getWidth()/2; //获取圆心的x坐标  
        // The radius is inset by half the stroke so the ring stays inside the view: width 200 and
        // roundWidth 10 give centre 100 and radius 95, so the stroke spans 90 to 100.
        int radius = (int) (centre - roundWidth/2); //圆环的半径  
        paint.setColor(roundColor);  
        paint.setStyle(Style.STROKE);  
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true);  
        
        unitPaint.setColor(roundColor);
        unitPaint.setAntiAlias(true);
        
        
        canvas.drawCircle(centre, centre, radius, paint);  //画出圆环
        
        // The same paint just drew the ring, so it is switched from stroke to fill before it draws
        // text.
        paint.setStrokeWidth(0);  
        paint.setStyle(Style.FILL); // the value is filled text, not the ring's outline
        paint.setTextSize(textSize);  
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        
        unitPaint.setTextSize(textSize/3);
        unitPaint.setTypeface(Typeface.DEFAULT);

        // setVal must be called before the first draw, since val starts null.
        float textWidth = paint.measureText(val);
        
        String unit ="/" + unitText;
        float unitTextWidth = unitPaint.measureText(unit);
        
        float totalWidth = textWidth + unitTextWidth;
        
        // The value and unit are centered together as one run. The baseline sits a third of the
        // text size below centre, which roughly centers them vertically.
        float startX = centre - totalWidth/2;
        canvas.drawText(val, startX , centre + textSize /3 , paint);
        canvas.drawText(unit, startX + textWidth  , centre + textSize /3 , unitPaint);
    }
    
    public void setVal(String val,int color){
    	this.val = val;
    	roundColor = color;
    	invalidate();
    }
}
