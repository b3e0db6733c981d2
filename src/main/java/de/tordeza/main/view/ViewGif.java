package de.tordeza.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF in a loop, scaled to fit the view and centered.
 */
public class ViewGif extends View
{
    private Movie movie;
    private long movieStart;

    public ViewGif( Context context, InputStream stream )
    {
        super( context );

        // Movie does not draw on a hardware accelerated canvas on all devices
        setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        movie = Movie.decodeStream( stream );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        // data that cannot be decoded shows nothing
        if( movie == null )
            return;

        long now = SystemClock.uptimeMillis();
        // The clock starts at the first draw, so the animation begins with its first frame when
        // first shown.
        if( movieStart == 0 )
            movieStart = now;

        // A GIF without frame delays has duration 0 and shows its first frame only.
        int duration = movie.duration();
        // For a duration of 1000 ms, 2500 ms after the start shows the frame at 500 ms.
        movie.setTime( duration > 0 ? (int)( ( now - movieStart ) % duration ) : 0 );

        float scale = Math.min( (float)getWidth() / movie.width(), (float)getHeight() / movie.height() );

        canvas.save();
        // Example: a 100 x 100 GIF in a 300 x 200 view scales by 2 and is moved 50 px right.
        canvas.translate( ( getWidth() - movie.width() * scale ) / 2, ( getHeight() - movie.height() * scale ) / 2 );
        canvas.scale( scale, scale );
        movie.draw( canvas, 0, 0 );
        canvas.restore();

        // next frame
        invalidate();
    }
}
