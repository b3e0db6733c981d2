package de.tordeza.main.view;

import android.graphics.PointF;

public class ViewColorWheelBounds extends ViewBounds
{
    public enum eCircle { None, Hue, SatBri }

    @Override
    public float getAngle( PointF xy )
    {
        // Maps atan2's -π..π onto 0..1; an atan2 of 0 gives 0.5.
        return (float)( ( Math.atan2( xy.x - center.x, xy.y - center.y ) + Math.PI ) / ( Math.PI * 2 ) );
    }

    public float angle;
    public float distance;
    public eCircle circle;

    /**
    * Detects the touched circle, mirrors the point around the center and stores angle and normalized distance.
    */
    public void makeADC( PointF touch )
    {
        PointF mirrored = new PointF(touch.x, center.y - touch.y + center.y); //mirror y around the center

        angle = getAngle( mirrored );
        distance = getDistance( mirrored );

        if( distance <= radius && distance > radius / 2 )
            circle = eCircle.Hue;
        else if( distance <= radius / 2 && distance > radius * 0.3 )
            circle = eCircle.SatBri;
        else
            circle = eCircle.None;

        // 0 at the hue ring's inner edge, 1 at its outer edge. With radius 200, distance 150 gives
        // 0.5; anything further inside gives 0.
        distance = ( distance - radius / 2 ) / ( radius / 2 );
        if( distance < 0 ) distance = 0;
    }

}
