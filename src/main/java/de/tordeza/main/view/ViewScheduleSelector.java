/*
 * Draws a day as a horizontal strip of coloured bars read from the JSON entries in points, and
 * lets one finger drag out a time range over it. Touch events set startingSelectionX and
 * currentSelectionX, and onDraw reads them to paint the selection snapped to half hours. On
 * release, getSelectedTime turns the pixels into minutes for the listener and both fields return
 * to zero. Every pixel/minute conversion uses the width between the two lrPadding insets as 1440
 * minutes.
 */
package de.tordeza.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewScheduleSelector extends View
{
	Paint paintSelectionColor;
	Paint paintForegroundColor;
	Paint paintBarColor;
	
	int foregroundColor;
	float barMargin;
	float lrPadding;
	float density;
	
	public JSONArray points;
	public ListView listView;
	
	/**
	 * Raw touch x positions in view pixels; zero on both means no selection, and both are reset to
	 * zero after release.
	 */
	float startingSelectionX;
	float currentSelectionX;
	
	public interface OnTimeChangeListener 
    {
        public void onTouchRelease (ViewScheduleSelector scheduleSelector, int startTime, int endTime);
    }
	
    private OnTimeChangeListener mListener; 
    // Listener setter method
    public void setTimeChangeListener(OnTimeChangeListener listener)
    {
        mListener = listener;
    }
    
	public ViewScheduleSelector(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		initVariables();
	}
	
	public ViewScheduleSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initVariables();
	}
	
	public ViewScheduleSelector(Context context)
	{
		super(context);
		
		initVariables();
	}

	public void initVariables()
	{
		density = getResources().getDisplayMetrics().density;
			
		barMargin = 5 * density;
		
		foregroundColor = Theme.getColor(getContext(), R.attr.schedule_selector_text);
		
		lrPadding = 14 * density;
		
		paintBarColor = new Paint();
		paintBarColor.setAntiAlias(false);
		paintBarColor.setDither(false);
		paintBarColor.setFilterBitmap(false);
		
		paintForegroundColor = new Paint();
		paintForegroundColor.setColor(foregroundColor);
		paintForegroundColor.setStrokeWidth(paintForegroundColor.getStrokeWidth() * density);
		
		paintSelectionColor = new Paint();
		paintSelectionColor.setAntiAlias(true);
		paintSelectionColor.setDither(true);
		paintSelectionColor.setColor(Theme.getColor(getContext(), R.attr.schedule_selector_selection));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		Rect rect = new Rect();
		this.getDrawingRect(rect);
		
		RectF barRect = new RectF(rect);
		barRect.top += barMargin;
		barRect.bottom -= barMargin;
		
		// A missing or non-integer key stops the bar loop at that entry; the selection and grid
		// lines are still drawn.
		try
		{
			for(int i = 0; i < points.length(); i++)
			{
				JSONObject point = points.getJSONObject(i);
				
				paintBarColor.setColor(Helper.intToColor(point.getInt("color")));

				float currentX = getXForMinutes(point.getInt("minutesStart"));
				float nextX;
				
				// Each bar ends where the next array entry starts, and the last runs to 1440
				// minutes, so entries are used in array order.
				if(i < points.length() - 1)
					nextX = getXForMinutes(points.getJSONObject(i + 1).getInt("minutesStart"));
				else
					 nextX = getXForMinutes(1440);	
				
				barRect.left = currentX + lrPadding;
				barRect.right = nextX + lrPadding;
				
				canvas.drawRect(barRect, paintBarColor);
			}
		}
		catch(JSONException e)
		{
			
		}

		// If selection active
		if(startingSelectionX > 0 && currentSelectionX > 0)
		{
			float startX = startingSelectionX;
			float endX = currentSelectionX;
			
			// The drag can run leftwards, so the ends are ordered before each is snapped to the
			// nearest half hour.
			if(startX > endX)
			{
				float tmpStartX = startX;
				
				startX = endX;
				endX = tmpStartX;
			}
			
			float startStepAdjustedX = getNearestHalfHourStepForX(startX);
			float endStepAdjustedX = getNearestHalfHourStepForX(endX);
			
			RectF selectionRect = new RectF(rect);
			selectionRect.left = startStepAdjustedX + lrPadding;
			selectionRect.right = endStepAdjustedX + lrPadding;
			selectionRect.top += barMargin;
			selectionRect.bottom -= barMargin;
			
			canvas.drawRect(selectionRect, paintSelectionColor);
			
			// The marker line follows the finger's current end: after the swap that is endX when
			// dragging right and startX when dragging left.
			float selectedLineBarXPos = startingSelectionX < currentSelectionX ? endStepAdjustedX : startStepAdjustedX;
			
			drawLine(canvas, lrPadding + selectedLineBarXPos, rect.height());
		}
		
		// Draw line bars
		float distance = (rect.width() - lrPadding * 2) / 4;
		
		// Always include left border
		drawLine(canvas, lrPadding, rect.height());
		// Lines at 0, 6, 12, 18 and 24 hours split the inner width into quarters; the middle and
		// right lines shift left by half and by a whole stroke width.
		drawLine(canvas, lrPadding + distance, rect.height());
		drawLine(canvas, lrPadding + distance * 2 - (paintForegroundColor.getStrokeWidth() / 2), rect.height());
		drawLine(canvas, lrPadding + distance * 3, rect.height());
		drawLine(canvas, lrPadding + distance * 4 - (paintForegroundColor.getStrokeWidth()), rect.height());
	}
	
	public void drawLine(Canvas canvas, float x, float height)
	{
		int topMargin = 0;
		int bottomMargin = 0;
		
		canvas.drawLine(x, topMargin, x, height - bottomMargin, paintForegroundColor);
	}
	
	@Override 
	public boolean dispatchTouchEvent(MotionEvent motionEvent)
	{
		// Only one finger
	    if(motionEvent.getPointerCount() == 1)
	    {
	    	// Keeps the enclosing list from taking the gesture as a scroll while a range is
	    	// selected.
	    	listView.requestDisallowInterceptTouchEvent(true);
	    	
	    	switch (motionEvent.getAction()) 
	        {
				case MotionEvent.ACTION_DOWN:
					startingSelectionX = motionEvent.getX();
					currentSelectionX = motionEvent.getX();
					break;
					
				case MotionEvent.ACTION_MOVE:
					currentSelectionX = motionEvent.getX();
					break;

				// Any other single-finger action, such as up or cancel, ends the selection: the
				// listener gets the minutes and both positions are cleared so onDraw stops
				// painting it.
				default:
					int[] selectedTime = getSelectedTime();
					
					mListener.onTouchRelease(ViewScheduleSelector.this, selectedTime[0], selectedTime[1]);
					
					startingSelectionX = 0;
					currentSelectionX = 0;
					break;
	        }
	    	
	    	invalidate();
	    }
	    
	    return true;
	}
	
	public float getNearestHalfHourStepForX(float x)
	{
		float halfHourWidth = (getWidth() - lrPadding * 2) / 48;
		
		// Snaps to a minute step first, then to the nearest of 48 half-hour widths; with an inner
		// width of 972 px a half hour is 20.25 px, and x = 214 with padding 14 gives 200, which
		// rounds to 202.5.
		return (halfHourWidth * Math.round(getNearestMinuteStepForX(x) / halfHourWidth));
	}
	
	public float getNearestMinuteStepForX(float x)
	{
		// x is clamped into the inner range and made relative to its left edge, so results run
		// from 0 to the inner width.
		float stepWidth = (getWidth() - lrPadding * 2) / 48 / 60;
		
		if(x < lrPadding)
			x = lrPadding;
		
		if(x > getWidth() - lrPadding)
			x = (getWidth() - lrPadding);
		
		x = x - lrPadding;
		
		return stepWidth * Math.round(x / stepWidth);
	}
	
	public int getMinutesForStep(float stepX)
	{
		// Counts half-hour widths and multiplies by 30, e.g. 202.5 / 20.25 * 30 = 300, so snapped
		// inputs give multiples of 30.
		float halfHourWidth = (getWidth() - lrPadding * 2) / 48;
		
		// Intervalle von 30 minuten
		return Math.round(stepX / halfHourWidth * 30);
	}
	
	public float getXForMinutes(int minutes)
	{
		float minuteWidth = (getWidth() - lrPadding * 2) / 1440;
		
		return minuteWidth * minutes;
	}
	
	/*
	 * 0 = startTime
	 * 1 = endTime
	 */
	public int[] getSelectedTime()
	{
		int startingTime = getMinutesForStep(getNearestHalfHourStepForX(startingSelectionX));
		int endingTime = getMinutesForStep(getNearestHalfHourStepForX(currentSelectionX));
		
		if(startingTime > endingTime)
		{
			int tmpStartingTime = startingTime;
			
			startingTime = endingTime;
			endingTime = tmpStartingTime;
		}
		
		// Equal half-hour ends mean a tap or tiny drag; the start is then resolved to the minute
		// and returned as a zero-length range.
		if(startingTime == endingTime)
		{
			startingTime = getMinutesForStep(getNearestMinuteStepForX(startingSelectionX));
			endingTime = startingTime;
		}
		
		return new int[]{startingTime, endingTime};
	}
}
