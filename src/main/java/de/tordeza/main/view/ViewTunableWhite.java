/*
 * Shows a 260-degree ring shaded through colour temperatures, with a draggable thumb that picks a
 * kelvin value between minKelvin and maxKelvin. The view is drawn from three full-size bitmaps:
 * the ring, built in onSizeChanged, and the thumb and label, rebuilt on each value change by
 * callProgressChange. A touch that starts on a visible pixel of the ring becomes an angle from 0
 * to 260 in processTouch, then a kelvin value. That value goes to onProgressChange while dragging
 * and to onTouchRelease on lift. The range must be set before setCurrentKelvin, since the angle is
 * derived only then.
 */
package de.tordeza.main.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

public class ViewTunableWhite extends View 
{
    /**
     * The range ends map linearly onto angles 0 and 260; kelvinToAngle divides by their
     * difference.
     */
    private int minKelvin;
    private int maxKelvin;
    private Bitmap mBackgroundImage;
    private Bitmap mSliderImage;
    private Bitmap mLabelImage;
    private ViewBounds vb;
    private float currentAngle;
    private int currentKelvin;
    private boolean sliderTouched;
    private String label;
    
    public interface OnTWChangeListener 
    {
        public void onProgressChange(ViewTunableWhite twSeekBar, double kelvin);
        public void onTouchRelease(ViewTunableWhite twSeekBar, double kelvin);
    }
    
    private OnTWChangeListener mListener; 

    public void setLabel(String label)
    {
    	// A null label is ignored, keeping the previous one.
    	if(label != null)
    		this.label = label;
    }
    
    // Listener setter method
    public void setSeekBarChangeListener(OnTWChangeListener listener)
    {
        mListener = listener;
    }
    
    public OnTWChangeListener getTWChangeListener()
    {
    	return mListener;
    }
    
    public void setCurrentKelvinWithRedraw(int currentKelvin)
    {
    	// Unlike setCurrentKelvin, this also calls onProgressChange and rebuilds the thumb and
    	// label, so a listener must already be set.
    	setCurrentKelvin(currentKelvin);
    	
    	// draw the image
        callProgressChange();
    }
    
    public void setCurrentKelvin(int currentKelvin)
    {
    	this.currentKelvin = currentKelvin;
    	
    	currentAngle = kelvinToAngle();
    }
    
    public int getCurrentKelvin()
    {
    	return this.currentKelvin;
    }
    
    public void setMinKelvin(int minKelvin)
    {
    	this.minKelvin = minKelvin;
    }
    
    public void setMaxKelvin(int maxKelvin)
    {
    	this.maxKelvin = maxKelvin;
    }

    public ViewTunableWhite(Context context, AttributeSet attrs, int defStyleAttr) 
    {
        super(context, attrs, defStyleAttr);
        
        initDrawable();
    }

    public ViewTunableWhite(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        initDrawable();
    }

    public ViewTunableWhite(Context context) 
    {
        super(context);
        
        initDrawable();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // set the view bounds with the new size
        vb.setBounds(w, h);
        // onDraw paints these bitmaps unscaled at the origin, so they are rebuilt at the new size;
        // only the thumb bitmap also depends on currentAngle.
        mBackgroundImage = getBackgroundImage(vb);
        mSliderImage = getSliderImage(vb);
        mLabelImage = getLabelImage(vb);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawBitmap(mBackgroundImage, 0, 0, null);
        canvas.drawBitmap(mSliderImage, 0, 0, null);
        canvas.drawBitmap(mLabelImage, 0, 0, null);
        
        super.onDraw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // Get finger position on touch
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) 
        {
        	case MotionEvent.ACTION_DOWN:
        		sliderTouched = false;
        		
        		// A drag starts only on a non-transparent pixel of the ring bitmap, so presses in
        		// the gap or the centre are ignored.
        		if(x > 0 && y > 0 && x <= mBackgroundImage.getWidth() && y <= mBackgroundImage.getHeight())
        		{
        			sliderTouched = mBackgroundImage.getPixel((int) x, (int) y) != Color.TRANSPARENT; 
        			
        			if(sliderTouched == true)
        				processTouch(new PointF(x, y));
        		}
        		
        		break;

        	case MotionEvent.ACTION_MOVE:
        		if(sliderTouched)
        			processTouch(new PointF(x, y));
        		break;
        		
        	case MotionEvent.ACTION_UP:        	
        		if(sliderTouched)
        		{
        			processTouch(new PointF(x, y));
	                // The final position is applied first, then the listener gets the kelvin
	                // recomputed from that angle.
	                mListener.onTouchRelease(ViewTunableWhite.this, this.angleToKelvin());
        		}
        		break;
        }
        
        // Returning false for a press off the ring means the view gets no further events of that
        // gesture.
        return sliderTouched;
    }

    private void processTouch(PointF pt) 
    {
        currentAngle = vb.getAngle(pt);
        
        // Maps the raw angle into 0..260: 130 gives 0, 0 gives 130 and -130 gives 260; values past
        // 130 hold at 0 and below -130 at 260.
        if(currentAngle > 0)
        	currentAngle = Math.max(0, 130 - currentAngle);
        else
        	currentAngle = Math.min(260, -currentAngle + 130);
        
        currentKelvin = angleToKelvin();
        
        callProgressChange();
    }

    private void callProgressChange() 
    {
        mListener.onProgressChange(ViewTunableWhite.this, currentKelvin);
        
        // redraw the slider image
        mSliderImage = getSliderImage(vb);
        mLabelImage = getLabelImage(vb);
        invalidate();
    }

    private Bitmap getBackgroundImage(ViewBounds vb) 
    {
        Bitmap bgImage = Bitmap.createBitmap(vb.width, vb.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgImage);
        
        // Rotating 90 degrees about the centre turns the 50..310 degree arc, and its gradient, so
        // the 100-degree gap lies at the bottom.
        canvas.rotate(90, vb.center.x, vb.center.y);
        
        float density = Resources.getSystem().getDisplayMetrics().density;
        
        int colors[] = new int[103];
        float positions[] = new float[103];

        colors[0] = Helper.cctToColor(1000);
        colors[102] = Helper.cctToColor(12000);
        
        positions[0] = 0;
        positions[102] = 1;
        
        for(float i = 0; i <= 100; i++)
        {
        	// 101 inner stops from 1000 K to 12000 K in 110 K steps, between the two end stops set
        	// above.
        	float kelvin = 110 * i + 1000;
        	
        	colors[((int) i) + 1] = Helper.cctToColor((int) kelvin);
        	// gradient runs along the 260 degree arc starting at 50 degrees
        	positions[((int) i) + 1] = 0.1388889f + 0.007222222f * i;
        }
        
        // draw an arc 
        float strokeWidth = 40 * density;
        // The bounding box is inset by half the wider stroke so the whole stroke stays within the
        // radius.
        float xLeft = vb.width / 2.0f - vb.radius + (density * 2 + strokeWidth) / 2;
        float yTop = vb.height / 2.0f - vb.radius + (density * 2 + strokeWidth) / 2;
        float xRight = vb.width - (vb.width / 2.0f - vb.radius + (density * 2 + strokeWidth) / 2);
        float yBottom = vb.height - (vb.height / 2.0f - vb.radius + (density * 2 + strokeWidth) / 2);
        
        Paint tmpPaint = new Paint();
        tmpPaint.setStyle(Paint.Style.STROKE);
        tmpPaint.setAntiAlias(true);
        tmpPaint.setDither(true);
        tmpPaint.setColor(Color.BLACK);
        tmpPaint.setStrokeWidth(density * 2 + strokeWidth);
        tmpPaint.setStrokeCap(Paint.Cap.ROUND);
        // The black arc is 2 dp wider than the coloured arc drawn over it, leaving a 1 dp outline
        // on each side, and round caps close both ends.
        canvas.drawArc(xLeft, yTop, xRight, yBottom, 50, 260, false, tmpPaint);
        
        tmpPaint.setColor(Color.WHITE);
        tmpPaint.setStrokeWidth(strokeWidth);
        tmpPaint.setShader(new SweepGradient(vb.center.x, vb.center.y, colors, positions));
        canvas.drawArc(xLeft, yTop, xRight, yBottom, 50, 260, false, tmpPaint);

        return bgImage;
    }
    
    private Bitmap getSliderImage(ViewBounds vb) 
    {
        Bitmap sliderImage = Bitmap.createBitmap(vb.width, vb.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sliderImage);
        
        float density = Resources.getSystem().getDisplayMetrics().density;
        float strokeWidth = 40 * density;
        
        // The thumb centre sits on the ring's middle line; subtracting 130 passes the slider range
        // 0..260 as -130..130.
        PointF circleCenter = vb.getPointFromAngle(currentAngle - 130, vb.radius - ((strokeWidth + density * 2) / 2));
        
        Paint tmpPaint = new Paint();
        tmpPaint.setAntiAlias(true);
        tmpPaint.setDither(true);
        tmpPaint.setColor(Color.argb(127, 255, 255, 255));
        
        // draw thumb fill
        tmpPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(circleCenter.x, circleCenter.y, 16 * density, tmpPaint);
        
        // draw thumb outline
        tmpPaint.setStyle(Paint.Style.STROKE);
        tmpPaint.setColor(Color.BLACK);
        tmpPaint.setStrokeWidth(1 * density);
        canvas.drawCircle(circleCenter.x, circleCenter.y, 16 * density, tmpPaint);
        
        return sliderImage;
    }
    
    private Bitmap getLabelImage(ViewBounds vb) 
    {
        Bitmap labelImage = Bitmap.createBitmap(vb.width, vb.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(labelImage);
        
        String text = label;
        
        RectF outerRect  = new RectF(vb.center.x - vb.radius, vb.center.y - vb.radius, vb.center.x + vb.radius, vb.center.y + vb.radius);
		
		Paint mTextPaint = new Paint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Theme.getColor(getContext(), R.attr.circular_seekbar_label_text));
		mTextPaint.setTextSize((int) Helper.maxFontSizeForHeight(getContext(), 2 * vb.radius / 8, 1f));
		
        // The font fits a line a quarter of the radius high; subtracting the negative ascent moves
        // the baseline below the returned rectangle's top.
        RectF pb = Helper.getRectForTextWithFontSize(outerRect, text, (int) Helper.maxFontSizeForHeight(getContext(), 2 * vb.radius / 8, 1f));
		
		float x = pb.left;
		float y = pb.top - mTextPaint.ascent();
		
		// draw the label text
        canvas.drawText(text, x, y, mTextPaint);
        
        return labelImage;
    }
    
    private void initDrawable() 
    {
        vb = new ViewBounds();
    }
    
    private int angleToKelvin()
    {
    	// With 2700 to 6500 K, angle 130 gives 3800 / 260 * 130 + 2700 = 4600 K, and kelvinToAngle
    	// maps 4600 back to 130; the cast truncates the offset before the minimum is added.
    	return (int) (((float)  (maxKelvin-minKelvin) / 260) * currentAngle) + minKelvin;
    }
    
    private float kelvinToAngle()
    {
    	return ((float) 260 / (maxKelvin - minKelvin)) * (currentKelvin - minKelvin);
    }
}
