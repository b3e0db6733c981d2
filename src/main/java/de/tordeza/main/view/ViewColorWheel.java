/*
 * Draws an HSB color picker as three nested circles: an outer hue ring out to the full radius, a
 * saturation/brightness band between 0.3 and 0.5 of the radius, and a center disc showing the
 * chosen color. The picture is two same-sized bitmaps. The background holds three solid circles
 * and is rebuilt whenever the color changes. The overlay holds translucent gradients, is built
 * once per size change, and lets the background show through its clear parts. Touches go through
 * the bounds helper for angle, normalized distance and circle; the circle hit on press stays
 * locked for the gesture, and the listener gets the final color on release.
 */
package de.tordeza.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewColorWheel extends View
{
    public interface OnColorChangeListener
    {
      /**
       * Called once per gesture on release, and only when the press landed in the hue ring or the
       * saturation/brightness band.
       */
      void onTouchRelease( ViewColorWheel sender, int color );
    }

    private OnColorChangeListener mListener;
    public void setColorChangeListener( OnColorChangeListener listener) { mListener = listener; }
    public OnColorChangeListener getColorChangeListener() { return mListener; }

    /*
    * Overrides and Initialization
    */
    public ViewColorWheel( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        initDrawable();
    }

    public ViewColorWheel( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initDrawable();
    }

    public ViewColorWheel( Context context )
    {
        super( context );
        initDrawable();
    }

    /**
     * Hue, saturation and brightness of the picked color, each in 0..1; the hue is scaled to
     * degrees only when converted.
     */
    private float mCurrentHue;
    private float mCurrentSat;
    private float mCurrentBri;
    /**
     * Set by the band as 1 minus the touch angle, so angle 0.25 gives 0.75; it is the gray level
     * under the hue ring and the brightness floor for hue picks.
     */
    private float mCurrentAngle; //used for linear hue changes

    public void setCurrentColor( int color )
    {
        mCurrentAngle = 0.5f; //reset

        float[] hsv = {0,0,0};
        Color.colorToHSV( color, hsv );
        // colorToHSV reports hue in degrees, so 180 becomes 0.5 here.
        mCurrentHue = hsv[0] / 360;
        mCurrentSat = hsv[1];
        mCurrentBri = hsv[2];
        mCurrentAngle = 0.5f;

        // Before the first size change there are no bounds to draw into; onSizeChanged later
        // builds the bitmaps from these fields.
        if( mHSBBackgroundImage != null )
        {
            updateHSBBackgroundImage( true, true, true );
            invalidate();
        }
    }

    public int getCurrentColor()
    {
        float[] hsv = new float[3];
        hsv[0] = mCurrentHue * 360;
        hsv[1] = mCurrentSat;
        hsv[2] = mCurrentBri;

        return Color.HSVToColor( hsv );
    }

    private ViewColorWheelBounds viewBounds;
    private Bitmap mHSBBackgroundImage, mHSBOverlayImage;
    /**
     * Last band angle accepted during a drag, used to spot a jump across the seam where angles 0
     * and 1 meet.
     */
    private float mLastSatBriAngle;

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );
        viewBounds.setBounds( w, h );

        // Both bitmaps depend on the view size, so they are rebuilt here; onDraw relies on them
        // being set.
        updateHSBBackgroundImage( true, true, true );
        mHSBOverlayImage = getHSBOverlayImage( viewBounds );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        // The overlay tints the solid circles below; where it is clear, as in the center disc, the
        // background color shows.
        canvas.drawBitmap( mHSBBackgroundImage, 0, 0, null );
        canvas.drawBitmap( mHSBOverlayImage, 0, 0, null );
        super.onDraw( canvas );
    }

    private ViewColorWheelBounds.eCircle mTouchedCircle;
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        float x = event.getX();
        float y = event.getY();

        switch( event.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
                // Cleared so processTouch takes the circle under this press and locks it for the
                // gesture.
                mTouchedCircle = ViewColorWheelBounds.eCircle.None;
                processTouch( new PointF( x, y) );
                break;

            case MotionEvent.ACTION_MOVE:
                // Drags keep updating even outside the locked circle, since the circle is not
                // checked again.
                if( mTouchedCircle != ViewColorWheelBounds.eCircle.None )
                {
                    processTouch( new PointF( x, y ) );
                }
                break;

            case MotionEvent.ACTION_UP:
                if( mTouchedCircle != ViewColorWheelBounds.eCircle.None )
                {
                    processTouch( new PointF( x, y ) );
                    mListener.onTouchRelease( this, getCurrentColor() );
                }
                break;

            default:
        }

        // Returning false for a press outside the rings leaves the gesture to other views, and
        // Android then delivers no further events of it here.
        return mTouchedCircle != ViewColorWheelBounds.eCircle.None;
    }

    private void processTouch( PointF touch )
    {
        viewBounds.makeADC( touch );

        // Only the first call of a gesture picks the circle and seeds the last band angle.
        if( mTouchedCircle == ViewColorWheelBounds.eCircle.None )
        {
            mTouchedCircle = viewBounds.circle;
            mLastSatBriAngle = viewBounds.angle;
        }

        switch( mTouchedCircle )
        {
            case SatBri:
                // A jump of more than half a turn means the finger crossed the seam, so the value
                // pins to the end it came from: last 0.1 and now 0.9 pins to white (saturation 0,
                // brightness 1). The last angle moves to that end so later moves are compared
                // against it.
                if( mLastSatBriAngle + 0.5 < viewBounds.angle )
                {
                    mLastSatBriAngle = 0.0f;
                    mCurrentAngle = 1.0f;
                    mCurrentSat = 0.0f;
                    mCurrentBri = 1.0f;
                }
                else if( mLastSatBriAngle - 0.5 > viewBounds.angle )
                {
                    mLastSatBriAngle = 1.0f;
                    mCurrentAngle = 0.0f;
                    mCurrentSat = 1.0f;
                    mCurrentBri = 0.0f;
                }
                else
                {
                    mLastSatBriAngle = viewBounds.angle;
                    mCurrentAngle = (viewBounds.angle-1) * -1;
                    // The band runs from white through pure hue to black. Below 0.5, saturation is
                    // 2*angle at full brightness; above it, brightness is 2-2*angle at full
                    // saturation. Angle 0.25 gives saturation 0.5, and 0.75 gives brightness 0.5.
                    mCurrentSat = viewBounds.angle <= 0.50 ? viewBounds.angle*2 : 1.0f;
                    mCurrentBri = viewBounds.angle > 0.50f ? (2*(viewBounds.angle-0.5f)-1) * -1 : 1.0f;
                }

                updateSatBri();
                invalidate();

                break;

            case Hue:
                // Toward the rim, saturation rises from 0 to 1 and brightness blends from the
                // band's gray level to 1, matching the overlay's fade from clear to opaque hue.
                mCurrentHue = viewBounds.angle;
                mCurrentSat = viewBounds.distance;
                mCurrentBri = mCurrentAngle + ((1.0f - mCurrentAngle) * viewBounds.distance);

                updateHue();
                invalidate();

                break;
        }

    }

    private int mColorHue;
    private int mColorSatBri;
    private int mColorHSB;

    /**
     * A new hue changes the band's base color and the center, but not the gray under the hue ring.
     */
    private void updateHue()
    {
        updateHSBBackgroundImage( false, true, true );
    }

    /**
     * A band pick changes the gray under the hue ring and the center, not the band's base color.
     */
    private void updateSatBri()
    {
        updateHSBBackgroundImage( true, false, true );
    }

    /**
     * Each flag recomputes one cached circle color and unflagged ones keep their last values; the
     * bitmap is always redrawn from all three.
     */
    private void updateHSBBackgroundImage( boolean updateHue, boolean updateSatBri, boolean updateHSB )
    {
        // Gray with value mCurrentAngle; the hue of 360 has no effect at saturation 0.
        if( updateHue )
           mColorHue = Color.HSVToColor( new float[] { 360f, 0f, mCurrentAngle });

        // Fully saturated hue, which the band's white-to-black sweep tints.
        if( updateSatBri )
            mColorSatBri = Color.HSVToColor( new float[] { mCurrentHue*360f, 1f, 1f });

        if( updateHSB )
        {
            mColorHSB = Color.HSVToColor( new float[]{mCurrentHue * 360f, mCurrentSat, mCurrentBri });
        }

        mHSBBackgroundImage = getHSBBackgroundImage( viewBounds, mColorHue, mColorSatBri, mColorHSB );
    }

    private void initDrawable()
    {
        viewBounds = new ViewColorWheelBounds();
    }

    /*
    * Drawable logic
    * */
    public Bitmap getHSBOverlayImage( ViewColorWheelBounds bounds )
    {
        Bitmap colorImage = Bitmap.createBitmap( bounds.width, bounds.height, Bitmap.Config.ARGB_8888 );
        Canvas colorCanvas = new Canvas( colorImage );
        // A quarter turn puts each sweep's start at the bottom running clockwise, the way the
        // bounds helper measures touch angles (bottom 0, left 0.25, top 0.5).
        colorCanvas.rotate( 90, bounds.center.x, bounds.center.y );

        Paint clr = new Paint();
        int[] huePixels = new int[13];
        float[] hueValues = new float[3];
        // Twelve hues 30 degrees apart, with the thirteenth repeating the first so the sweep
        // closes; hue equals angle times 360 around the ring.
        hueValues[1] = 1;
        hueValues[2] = 1;

        for( int a=0; a<12; a++ )
        {
            hueValues[0] = 30*a;
            huePixels[a] = Color.HSVToColor( hueValues );
        }
        huePixels[12] = huePixels[0];

        // DST_IN keeps the sweep's colors with this gradient's alpha, which is clear up to half
        // the radius and opaque at the rim, so the hue fades in over the gray beneath.
        int[] colorsHue = { 0x00FFFFFF, 0x00FFFFFF, 0xFF000000 };
        float[] positionsHue = { 0.0f, 0.5f, 1.0f };

        SweepGradient sweepColor = new SweepGradient( bounds.center.x, bounds.center.y, huePixels, null );
        RadialGradient radialAlpha = new RadialGradient( bounds.center.x, bounds.center.y, bounds.radius, colorsHue, positionsHue, Shader.TileMode.CLAMP );
        ComposeShader colorShader = new ComposeShader( sweepColor, radialAlpha, PorterDuff.Mode.DST_IN );

        clr.setAntiAlias( true );
        clr.setDither( true );
        clr.setShader( colorShader );

        // White at angle 0, clear at 0.5 where the pure hue below shows, and black at 1, matching
        // the band mapping in processTouch.
        int[] colorsSatBri = { 0xFFFFFFFF, 0x00000000, 0xFF000000 };
        int[] colorsAlpha = { 0x00FFFFFF, 0x00FFFFFF, 0xFF000000, 0xFF000000 };
        // Stops are relative to the full radius, so the band is opaque only beyond 0.3 of it and
        // the center disc stays clear.
        float[] positionsSatBri = { 0.0f, 0.3f, 0.3f, 1.0f };

        Paint csb = new Paint();
        SweepGradient sweepSatBri = new SweepGradient( bounds.center.x, bounds.center.y, colorsSatBri, new float[] { 0.0f, 0.5f, 1.0f });
        RadialGradient radialSatBri = new RadialGradient( bounds.center.x, bounds.center.y, bounds.radius, colorsAlpha, positionsSatBri, Shader.TileMode.CLAMP );
        ComposeShader satBriShader = new ComposeShader( sweepSatBri, radialSatBri, PorterDuff.Mode.DST_IN );

        csb.setAntiAlias( true );
        csb.setDither( true );
        csb.setShader( satBriShader );

        colorCanvas.drawCircle( bounds.center.x, bounds.center.y, bounds.radius, clr);
        colorCanvas.drawCircle( bounds.center.x, bounds.center.y, bounds.radius / 2, csb);

        //draw the borders
        Paint paint = new Paint();
        paint.setColor( Color.BLACK );
        paint.setAntiAlias( true );
        paint.setStrokeWidth( 3 );
        paint.setStyle( Paint.Style.STROKE );

        colorCanvas.drawCircle( bounds.center.x, bounds.center.y, bounds.radius, paint );
        colorCanvas.drawCircle( bounds.center.x, bounds.center.y, bounds.radius / 2, paint );
        // Outlines the rim and the two boundaries that the bounds helper uses to tell the circles
        // apart.
        colorCanvas.drawCircle( bounds.center.x, bounds.center.y, bounds.radius * 0.3f, paint );

        return colorImage;
    }

    public Bitmap getHSBBackgroundImage( ViewColorWheelBounds bounds, int colorHue, int colorSatBri, int colorHSB )
    {
        Bitmap colorImage = Bitmap.createBitmap( bounds.width, bounds.height, Bitmap.Config.ARGB_8888 );
        Canvas cHue = new Canvas( colorImage );

        //HUE
        Paint pHue = new Paint();
        pHue.setAntiAlias( true );
        pHue.setDither( true );
        pHue.setColor( colorHue );

        //	SAT / BRI
        Paint pSatBri = new Paint();
        pSatBri.setAntiAlias( true );
        pSatBri.setDither( true );
        pSatBri.setColor( colorSatBri );

        //	HSB
        Paint pHSB = new Paint();
        pHSB.setAntiAlias( true );
        pHSB.setDither( true );
        pHSB.setColor( colorHSB );

        //draw the images
        cHue.drawCircle( bounds.center.x, bounds.center.y, bounds.radius, pHue );
        // Each smaller circle covers the middle of the one before, leaving the hue and band
        // circles visible as rings.
        cHue.drawCircle( bounds.center.x, bounds.center.y, bounds.radius / 2, pSatBri );
        cHue.drawCircle( bounds.center.x, bounds.center.y, bounds.radius * 0.3f, pHSB );

        return colorImage;
    }


}
