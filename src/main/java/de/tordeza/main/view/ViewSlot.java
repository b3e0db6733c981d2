/*
 * Draws one slot cell. In save mode it shows a dark translucent overlay with the "Ok" drawable;
 * otherwise it shows the value text fitted to the cell. An optional border goes on top in either
 * mode. toggleSaveMode flips the mode and asks for a redraw, and the public fields are read on
 * each draw.
 */
package de.tordeza.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.tordeza.main.helper.Helper;

public class ViewSlot extends View 
{
	public String value;
	public int borderColor;
	public int textColor;
	public boolean saveModeEnabled;

	public ViewSlot(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public ViewSlot(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ViewSlot(Context context)
	{
		super(context);
	}
	
	public void toggleSaveMode()
	{
		saveModeEnabled = !saveModeEnabled;
		
		invalidate();
	}
	
	@Override
    protected void onDraw(Canvas canvas)
    {
		Rect rect = new Rect();
		this.getDrawingRect(rect);
		
		if(saveModeEnabled)
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(Color.argb(138, 0, 0, 0));
			
			canvas.drawRect(rect, paint);
			
			int drawableId = Helper.findDrawable(getContext(), "Ok");
			Drawable img = ContextCompat.getDrawable(getContext(), drawableId);
			// The icon is a square 80% of the height, centred horizontally and inset 10% top and
			// bottom; a 200×100 view gives 60..140 by 10..90.
			img.setBounds(
				rect.left + (int) (((getWidth() - getHeight()) / 2) + getHeight() * 0.1),
				rect.top + (int) (getHeight() * 0.1),
				rect.left + (int) ((getWidth() - getHeight()) / 2 + getHeight() * 0.9),
				rect.top + (int) (getHeight() * 0.9)
			);
			img.draw(canvas);
		}
		else if(value != null && value.length() > 0)		
		{
			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setDither(true);
			textPaint.setColor(textColor);
			
			float fontSize = Helper.maxFontSizeForHeight(getContext(), getHeight(), 0.4f);
			
			textPaint.setTextSize(fontSize);
		    textPaint.setTextAlign(Paint.Align.CENTER);

		    // draw the label text
		    String text = value;
		    
		    RectF outerRect  = new RectF(rect);
		    RectF pb = Helper.getRectForTextWithFontSize(outerRect, value, textPaint.getTextSize());
		    
		    // Drops one trailing character at a time until the measured text is at most 90% of the
		    // view width.
		    while(pb.width() > getWidth() * 0.9)
		    {
		    	text = text.substring(0, text.length() - 1);
			    pb = Helper.getRectForTextWithFontSize(outerRect, text, textPaint.getTextSize());
		    }
		    
		    // The text is centred horizontally; a baseline at the text height plus half the
		    // leftover height centres the measured text vertically.
		    canvas.drawText(text, rect.left + getWidth() / 2, rect.top + pb.height() + ((getHeight() - pb.height()) / 2), textPaint);
		}
		
		// A zero colour, fully transparent, means no border; the 3 px stroke is drawn after the
		// content so it lies over it.
		if(borderColor != 0)
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(borderColor);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			
			canvas.drawRect(rect, paint);
		}

		super.onDraw(canvas);
    }
}
