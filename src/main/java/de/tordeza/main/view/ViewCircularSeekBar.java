/*
 * Draws a full-circle slider from three view-sized bitmaps, stacked in onDraw: the sliced ring,
 * the darkened rest of the ring with its thumb, and the centered label. onSizeChanged sets the
 * ViewBounds and builds all three, and later changes rebuild only the affected bitmap. A touch
 * that starts on the ring band becomes an angle through ViewBounds, then progress, which goes to
 * the listener. maxProgress and pieAmount are read when bitmaps are built, and a listener must be
 * set before the ring is touched.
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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

/**
 * A full circle slider: the ring is split into pieAmount slices in alternating colours, the
 * progress runs clockwise from 12 o'clock, 0 to maxProgress, and the label sits in the middle.
 */
public class ViewCircularSeekBar extends View
{
    /**
     * A full turn of the ring equals this value; progress 0 and maxProgress both sit at 12
     * o'clock.
     */
    private float maxProgress;
    private float pieAmount;
    private double progress;
    /**
     * The three bitmaps stay null until the first onSizeChanged; setLabel and setProgress use that
     * to skip rebuilding before layout.
     */
    private Bitmap mBackgroundImage;
    private Bitmap mSliderImage;
    private Bitmap mLabelImage;
    private ViewBounds vb;
    /**
     * Set on each ACTION_DOWN and kept for the whole gesture; it decides whether move and up
     * events change the progress.
     */
    private boolean sliderTouched;
    private String label = "";

    /**
     * onProgressChange comes after each touch step has set the progress; onTouchRelease comes once
     * at the end, after the final step.
     */
    public interface OnSeekChangeListener
    {
        public void onProgressChange(ViewCircularSeekBar view, double newProgress);
        public void onTouchRelease(ViewCircularSeekBar view, double newProgress);
    }

    private OnSeekChangeListener mListener;

    public void setLabel(String label)
    {
        this.label = label;

        // Before the first layout there are no bounds to draw with; onSizeChanged draws the
        // current label then.
        if(mLabelImage != null)
        {
            mLabelImage = getLabelImage(vb);
            invalidate();
        }
    }

    // Listener setter method
    public void setSeekBarChangeListener(OnSeekChangeListener listener)
    {
        mListener = listener;
    }

    public OnSeekChangeListener getSeekBarChangeListener()
    {
        return mListener;
    }

    /**
     * Moves the slider without calling the listener.
     */
    public void setProgress(double progress)
    {
        this.progress = progress;

        if(mSliderImage != null)
        {
            mSliderImage = getSliderImage(vb);
            invalidate();
        }
    }

    public double getProgress()
    {
        return progress;
    }

    /**
     * Not redrawn here; the slider bitmap keeps the old ratio until progress or the size changes.
     */
    public void setMaxProgress(float maxProgress)
    {
        this.maxProgress = maxProgress;
    }

    public float getMaxProgress()
    {
        return maxProgress;
    }

    /**
     * Read only when the background is built in onSizeChanged, so a later change shows after the
     * next size change.
     */
    public void setPieAmount(float pieAmount)
    {
        this.pieAmount = pieAmount;
    }

    public ViewCircularSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        vb = new ViewBounds();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        vb.setBounds(w, h);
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
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Only touches on the ring start a drag; the middle and the corners pass on.
                float distance = vb.getDistance(new PointF(x, y));
                // Same band as the drawn ring, border included: with density 2 and radius 300,
                // distances 216 to 300 start a drag.
                float density = Resources.getSystem().getDisplayMetrics().density;
                sliderTouched = distance <= vb.radius && distance >= vb.radius - (density * 2 + 40 * density);

                if(sliderTouched)
                    processTouch(new PointF(x, y), false);
                break;

            case MotionEvent.ACTION_MOVE:
                if(sliderTouched)
                    processTouch(new PointF(x, y), true);
                break;

            case MotionEvent.ACTION_UP:
                if(sliderTouched)
                {
                    processTouch(new PointF(x, y), true);
                    // The release reports the progress after the last step, clamping included.
                    mListener.onTouchRelease(ViewCircularSeekBar.this, progress);
                }
                break;
        }

        // Returning false for a down event outside the ring gives up the gesture, so no move or up
        // events follow.
        return sliderTouched;
    }

    private void processTouch(PointF pt, boolean dragging)
    {
        // getAngle counts counterclockwise, the progress runs clockwise from 12 o'clock.
        float angle = -vb.getAngle(pt);
        // At 3 o'clock getAngle gives -90, negated 90; at 9 o'clock 90 becomes -90, then 270.
        if(angle < 0)
            angle += 360;

        double newProgress = angle / 360 * maxProgress;

        // Dragging across 12 o'clock would jump between both ends, so the slider stops at the
        // end it came from instead.
        if(dragging && Math.abs(newProgress - progress) > maxProgress / 2)
            newProgress = (progress > maxProgress / 2) ? maxProgress : 0;

        // With maxProgress 24 and progress 23, dragging past 12 o'clock to 5 degrees gives 0.33;
        // that jump exceeds 12, so progress is held at 24.
        progress = newProgress;

        callProgressChange();
    }

    private void callProgressChange()
    {
        // The listener usually sets a new label, which redraws the label image.
        mListener.onProgressChange(ViewCircularSeekBar.this, progress);

        mSliderImage = getSliderImage(vb);
        invalidate();
    }

    /**
     * The oval on the middle of the ring, which is 40 dp wide plus a 1 dp border on each side.
     */
    private RectF getRingOval(ViewBounds vb, float density)
    {
        // Radius of the ring's center line. With density 2 and radius 300 it is 258; the 80 px
        // slice stroke covers 218 to 298 and the 84 px border 216 to 300.
        float ringRadius = vb.radius - (density * 2 + 40 * density) / 2;

        return new RectF(vb.center.x - ringRadius, vb.center.y - ringRadius, vb.center.x + ringRadius, vb.center.y + ringRadius);
    }

    private Bitmap getBackgroundImage(ViewBounds vb)
    {
        Bitmap bgImage = Bitmap.createBitmap(vb.width, vb.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgImage);

        float density = Resources.getSystem().getDisplayMetrics().density;
        float strokeWidth = 40 * density;
        RectF oval = getRingOval(vb, density);

        Paint tmpPaint = new Paint();
        tmpPaint.setStyle(Paint.Style.STROKE);
        tmpPaint.setAntiAlias(true);
        tmpPaint.setDither(true);

        // The border ring is 2 dp wider than the slices and shows 1 dp on each side.
        tmpPaint.setColor(Theme.getColor(getContext(), R.attr.circular_seekbar_button_border));
        tmpPaint.setStrokeWidth(density * 2 + strokeWidth);
        canvas.drawOval(oval, tmpPaint);

        // Slices alternate like the slot buttons below; the last one is cut at 12 o'clock when
        // pieAmount is not whole.
        int colorEven = Theme.getColor(getContext(), R.attr.circular_seekbar_button_background);
        int colorOdd = Theme.getColor(getContext(), R.attr.circular_seekbar_button_background_alternate);
        // pieAmount 7.5 gives a sweep of 48 and eight slices; the eighth starts at 336 and is cut
        // to 24 degrees.
        float sweep = 360 / pieAmount;

        tmpPaint.setStrokeWidth(strokeWidth);
        for(int i = 0; i < Math.ceil(pieAmount); i++)
        {
            tmpPaint.setColor(i % 2 == 0 ? colorEven : colorOdd);
            // drawArc counts from 3 o'clock, so -90 makes each slice start from 12.
            canvas.drawArc(oval, -90 + i * sweep, Math.min(sweep, 360 - i * sweep), false, tmpPaint);
        }

        return bgImage;
    }

    private Bitmap getSliderImage(ViewBounds vb)
    {
        Bitmap sliderImage = Bitmap.createBitmap(vb.width, vb.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sliderImage);

        float density = Resources.getSystem().getDisplayMetrics().density;
        float strokeWidth = 40 * density;
        RectF oval = getRingOval(vb, density);
        // Clockwise degrees from 12 o'clock, so progress 6 of 24 gives 90.
        float angle = (float) (progress / maxProgress * 360);

        Paint tmpPaint = new Paint();
        tmpPaint.setAntiAlias(true);
        tmpPaint.setDither(true);

        // darken the part of the ring after the progress
        tmpPaint.setStyle(Paint.Style.STROKE);
        tmpPaint.setStrokeWidth(strokeWidth);
        tmpPaint.setColor(Color.argb(138, 0, 0, 0));
        // The shaded arc runs from the thumb on to 12 o'clock; at full progress its sweep is 0.
        canvas.drawArc(oval, -90 + angle, 360 - angle, false, tmpPaint);

        // getPointFromAngle also runs clockwise from 12, matching the arcs, and half the oval's
        // width puts the thumb on the ring's center line.
        PointF circleCenter = vb.getPointFromAngle(angle, oval.width() / 2);

        // draw thumb fill
        tmpPaint.setStyle(Paint.Style.FILL);
        tmpPaint.setColor(Color.argb(127, 255, 255, 255));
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

        RectF outerRect = new RectF(vb.center.x - vb.radius, vb.center.y - vb.radius, vb.center.x + vb.radius, vb.center.y + vb.radius);
        float fontSize = Helper.maxFontSizeForHeight(getContext(), 2 * vb.radius / 8, 1f);

        Paint mTextPaint = new Paint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Theme.getColor(getContext(), R.attr.circular_seekbar_label_text));
        mTextPaint.setTextSize((int) fontSize);

        // ascent() is negative, so subtracting it places the baseline that far below pb.top,
        // putting the text's top at the rect's top.
        RectF pb = Helper.getRectForTextWithFontSize(outerRect, label, (int) fontSize);

        // draw the label text
        canvas.drawText(label, pb.left, pb.top - mTextPaint.ascent(), mTextPaint);

        return labelImage;
    }
}
