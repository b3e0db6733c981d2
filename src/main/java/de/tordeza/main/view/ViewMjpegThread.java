package de.tordeza.main.view;

import android.app.Activity;
import android.graphics.Bitmap;

import de.tordeza.main.fragment_object.FragmentMedia;

import java.io.IOException;

/**
 * This class shows the received images coming from the MJPEG HTTP-Server in
 * the image view.
 */
public class ViewMjpegThread extends Thread
{
    String URL;
    ViewMjpeg imageView;
    private Object pauseSync;
    public boolean pauseStream;
    public boolean cancel;

    /**
     * Creates a Thread object for receiving MJPEG images and showing them in
     * the image view.
     * @param URL - The URL of the MJPEG stream
     */
    public ViewMjpegThread( String URL, ViewMjpeg imageView )
    {
        this.URL = URL;
        this.imageView = imageView;
        this.pauseSync = new Object();
        pauseStream = false;
    }

    /**
     * Runs until interrupted. The first null frame, or cancel, closes the stream and interrupts
     * this thread.
     */
    public void run()
    {
        ViewMjpegInputStream mjpegStream = ViewMjpegInputStream.read( URL, imageView.getContext() );

        // The X-Connect timer starts only after the stream opened and only for a FragmentMedia.
        if( mjpegStream != null && mjpegStream.isXConnectStream() && imageView.getContextFragment() instanceof FragmentMedia )
            ( (FragmentMedia)imageView.getContextFragment() ).startMjpegXConnectTimer();

        while( !Thread.currentThread().isInterrupted() )
        {
            if( mjpegStream == null )
                break;

            synchronized( pauseSync )
            {
                // Checked under pauseSync. notifyAll in resumeThread wakes the wait.
                while( pauseStream )
                {
                    try
                    {
                        pauseSync.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // interrupted while paused: the thread ends, as the loop ends it when not paused
                        return;
                    }
                }
            }

            try
            {
                Bitmap bm = mjpegStream.readMjpegFrame();

                // Null covers skipped frames, failed decodes and parts without an end marker; each
                // ends the stream like cancel.
                if( bm != null && !cancel )
                {
                    final Bitmap bitmap = bm;
                    ((Activity)imageView.getContext()).runOnUiThread(new Runnable(){
                        @Override
                        public void run()
                        {
                            imageView.setImageBitmap(bitmap);
                        }
                    });

                } else { //stream could be damaged - lets close it!
                    mjpegStream.close();
                    mjpegStream = null;
                    // Ends the while loop; a null stream would also break it.
                    Thread.currentThread().interrupt();
                }
            }
            catch ( IOException e )
            {
                // read errors are ignored, the loop simply tries again
            }
        }
    }

    public void pauseThread()
    {
        synchronized( pauseSync )
        {
            pauseStream = true;
        }
    }

    public void resumeThread()
    {
        if( pauseStream )
        {
            synchronized( pauseSync )
            {
                pauseStream = false;
                // Wakes the run loop waiting in pauseSync.wait().
                pauseSync.notifyAll();
            }
        }
    }
}
