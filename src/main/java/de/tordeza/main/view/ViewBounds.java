package de.tordeza.main.view;

import android.graphics.PointF;

/**
 * Size, center and radius of the largest circle that fits into a view, with the polar helpers of
 * the circular views. Angles are in degrees from 12 o'clock.
 */
public class ViewBounds
{
    public int width;
    public int height;
    public PointF center = new PointF();
    public float radius;

    public void setBounds( int width, int height )
    {
        this.width = width;
        this.height = height;
        center.set( width / 2.0f, height / 2.0f );
        // Half the shorter side; for example, 200 x 100 gives center (100, 50) and radius 50.
        radius = Math.min( width, height ) / 2.0f;
    }

    public float getDistance( PointF xy )
    {
        return (float)Math.hypot( xy.x - center.x, xy.y - center.y );
    }

    /**
    * Angle of the point around the center, -180..180, counterclockwise positive (9 o'clock is 90).
    */
    public float getAngle( PointF xy )
    {
        // Screen y grows downward, so a point straight above the center gives 0 and one straight
        // below gives 180.
        return (float)Math.toDegrees( Math.atan2( center.x - xy.x, center.y - xy.y ) );
    }

    /**
    * Point at the given distance from the center; the angle runs clockwise (3 o'clock is 90).
    */
    public PointF getPointFromAngle( float angle, float distance )
    {
        double rad = Math.toRadians( angle );
        // With angle 90 the point lies distance to the right of the center, at the same height.
        return new PointF( center.x + distance * (float)Math.sin( rad ), center.y - distance * (float)Math.cos( rad ) );
    }
}
