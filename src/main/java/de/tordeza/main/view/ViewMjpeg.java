package de.tordeza.main.view;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Shows a single image or, with setImageStream, the frames of an MJPEG stream, which a
 * ViewMjpegThread reads and hands to setImageBitmap.
 */
public class ViewMjpeg extends ImageView
{
    private Fragment contextFragment;
    private ViewMjpegThread thread;

    /**
     * @param contextFragment - The fragment showing the view, or null inside an activity
     */
    public ViewMjpeg( Context context, Fragment contextFragment )
    {
        super( context );
        this.contextFragment = contextFragment;
    }

    public Fragment getContextFragment()
    {
        return contextFragment;
    }

    /**
     * Stops the running stream and starts reading the given URL; null only stops.
     */
    public void setImageStream( String URL )
    {
        if( thread != null )
        {
            // A cancelled thread closes the stream and ends after its next frame; it is woken up
            // first if it was paused.
            thread.cancel = true;
            thread.resumeThread();
            // The old thread is not waited for and may still be running when the new one starts.
            thread = null;
        }

        if( URL != null )
        {
            thread = new ViewMjpegThread( URL, this );
            thread.start();
        }
    }

    public void pauseStream()
    {
        // pauseStream, resumeStream and isPaused need a stream, since the thread is null before
        // setImageStream and after setImageStream(null).
        thread.pauseThread();
    }

    public void resumeStream()
    {
        thread.resumeThread();
    }

    public boolean isPaused()
    {
        return thread.pauseStream;
    }

    /**
     * False after setImageStream(null) and after the stream has ended or failed.
     */
    public boolean isThreadAlive()
    {
        return thread != null && thread.isAlive();
    }
}
