package de.tordeza.main.fragment_object;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSMedia;
import de.tordeza.library.object.IPSMedia.IPSMediaType;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.view.ViewGif;
import de.tordeza.main.view.ViewMjpeg;
import de.tordeza.mobile.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Shows media content.
 * Media can either be a sound, stream or an image.
 */
public class FragmentMedia extends FragmentExt
{
    /**
     * Kept across reloads; for streams from servers older than version 5.5 this is the source
     * handed to the MJPEG view.
     */
    String mediaFile;
    IPSMedia mediaObject;
    String mediaExtension;
    String encodedData;
    VideoView videoPlayer;
    MediaPlayer mediaPlayer;
    ViewGroup contentView;
    TextView tvCurrentPosition;
    /**
     * Proxy stream URL that loadStreamContent builds; resumeMediaContent hands it to the MJPEG
     * view on servers of version 5.5 or newer.
     */
    String videoURL;
    // Updates the playback position label and reschedules itself while a sound is playing
    transient Runnable refreshControls = new Runnable()
    {
        @Override
        public void run()
        {
            if ((mediaPlayer != null) && (tvCurrentPosition != null))
            {
                // Stored so a later loadSoundContent can seek back to the same position.
                currentPosition = mediaPlayer.getCurrentPosition();
                tvCurrentPosition.setText(currentPositionToString(currentPosition));

                // Call self again
                refreshControlsTimer.postDelayed(this, 100);
            }
        }
    };
    Handler refreshControlsTimer = new Handler();
    private Activity contextActivity;
    private FragmentMedia contextFragment;
    ActionBarIcon currentActionBarIcon;
    IPSMediaType mediaType;
    int currentPosition;
    Handler timerHandler = new Handler();
    /**
     * Fires one minute after startMjpegXConnectTimer and pauses the MJPEG stream. If the fragment
     * is not visible, it returns without pausing and without posting itself again.
     */
    Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // If currently not this fragment's instance is visible, do nothing.
            if (contextFragment != null)
                if (!contextFragment.isVisible())
                    return;

            // After the stream was paused by the timer, notify the user about that.
            currentActionBarIcon = ActionBarIcon.PLAY;
            ((ViewMjpeg)contentView.getChildAt(0)).pauseStream();
            refreshActionBar();
            // The dialog cannot be cancelled, so OK is the only way out; it resumes the stream and
            // arms a fresh one-minute timer.
            new AlertDialog.Builder(contextActivity).setCancelable(false).setMessage(contextActivity.getString(R.string.media_stream_paused_by_timer)).setNeutralButton(contextActivity.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    currentActionBarIcon = ActionBarIcon.PAUSE;
                    ((ViewMjpeg)contentView.getChildAt(0)).resumeStream();
                    refreshActionBar();
                    startMjpegXConnectTimer();
                }
            }).create().show();
        }
    };
    /**
     * False by default, so a sound starts on its first load; it survives reloads so
     * loadSoundContent keeps the user's paused state.
     */
    boolean isMediaPlayerPaused;


    /**
     * Called when the user clicks on the button in the upper action bar
     *
     * @param view View
     */
    @Override
    public void ActionBarClickListener(View view)
    {
        // Start button
        if (mediaType == IPSMediaType.mtImage)
        {
            // START animates the action bar icon while the request runs; both outcomes set it back
            // to STOP.
            currentActionBarIcon = ActionBarIcon.START;
            new JsonRpcRequest(mediaObject.getProxy().getConfigurator(), new JsonRpcResponse()
            {
                @Override
                public void requestDidSucceed(JsonRpcRequest request, Object result)
                {
                    // A blank result keeps the previous image data; the view is rebuilt either
                    // way.
                    if (!((String)result).trim().equals(""))
                        encodedData = result.toString();

                    loadMediaContent();
                    currentActionBarIcon = ActionBarIcon.STOP;
                    refreshActionBar();
                }

                @Override
                public void requestDidFail(JsonRpcRequest request, int code, String message)
                {
                    super.requestDidFail(request, code, message);
                    currentActionBarIcon = ActionBarIcon.STOP;
                    refreshActionBar();
                }

                @Override
                public void requestReady(JsonRpcRequest request)
                {
                    request.execute("WFC_Execute", mediaObject.getProxy().getConfigurator().getID(), 0, mediaObject.getObjectID(), 0);
                }
            }, mediaObject.getObjectID());
        }
        // Play/pause button
        else if (videoPlayer != null)
        {
            if (videoPlayer.isPlaying())
            {
                currentActionBarIcon = ActionBarIcon.PLAY;
                videoPlayer.pause();
            }
            else
            {
                currentActionBarIcon = ActionBarIcon.PAUSE;
                videoPlayer.resume();
            }
        }
        // Play/pause button for sounds only
        else if (mediaPlayer != null)
        {
            // Pause sound
            if (mediaPlayer.isPlaying())
            {
                isMediaPlayerPaused = true;
                currentActionBarIcon = ActionBarIcon.PLAY;
                mediaPlayer.pause();
                // Drops every pending post on this handler, which ends the position refresh loop.
                refreshControlsTimer.removeCallbacksAndMessages(null);
            }
            // Play sound
            else
            {
                isMediaPlayerPaused = false;
                currentActionBarIcon = ActionBarIcon.PAUSE;
                mediaPlayer.start();
                // Restarts the refresh loop that the pause branch stopped.
                refreshControlsTimer.postDelayed(refreshControls, 100);
            }
        }
        // Play/pause button for MJPEGx streams
        else
        {
            // Reached only when none of the branches above applies; assumes the first child of
            // contentView is a ViewMjpeg.
            if (((ViewMjpeg)contentView.getChildAt(0)).isPaused())
            {
                currentActionBarIcon = ActionBarIcon.PAUSE;
                ((ViewMjpeg)contentView.getChildAt(0)).resumeStream();
                // Each resume starts another one-minute auto-pause period.
                startMjpegXConnectTimer();
            }
            else
            {
                currentActionBarIcon = ActionBarIcon.PLAY;
                ((ViewMjpeg)contentView.getChildAt(0)).pauseStream();
                // Cancels the auto-pause, so it cannot fire on a stream that is already paused.
                timerHandler.removeCallbacks(timerRunnable);
            }
        }

        // Refresh activity bar icons
        refreshActionBar();
    }


    /**
     * Called when the view instance is created
     *
     * @param inflater           Inflater
     * @param container          View group container
     * @param savedInstanceState Bundle for a previous instance state
     * @return Just created view of the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_media, container, false);

        contentView = view.findViewById(R.id.content_view);

        return view;
    }


    /**
     * Called when the view instance was created
     *
     * @param view               View
     * @param savedInstanceState Bundle for a previous instance state
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loadMediaContent();
    }


    /**
     * Called when the fragment instance is created
     *
     * @param savedInstanceState Bundle for a previous instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        contextActivity = getActivity();
        contextFragment = this;

        // mediaType decides which branch every later switch in this class takes.
        mediaObject = (IPSMedia)object;
        mediaExtension = mediaObject.getExtension();
        mediaFile = mediaObject.getMediaFile();
        mediaType = mediaObject.getMediaType();

        // Images start idle with the sync icon, which reloads them; sounds and streams start
        // playing, so their icon offers pause.
        if (mediaType == IPSMediaType.mtImage)
            currentActionBarIcon = ActionBarIcon.STOP;
        else
            currentActionBarIcon = ActionBarIcon.PAUSE;

        // Attention: We only include already base64-encoded data!
        if ((mediaType == IPSMediaType.mtImage) || (mediaType == IPSMediaType.mtSound))
            encodedData = result;
    }


    /**
     * Called when the view instance gets destroyed
     */
    @Override
    public void onDestroy()
    {
        destroyMediaContent();

        super.onDestroy();
    }


    /**
     * Called when the view instance was resumed
     */
    @Override
    public void onResume()
    {
        // Runs before super.onResume(), so the MJPEG source is set again before the action bar is
        // refreshed.
        resumeMediaContent();

        super.onResume();
        refreshActionBar();
        actionBarHelper.setTitle(title);
    }


    /**
     * Called when the view instance was paused
     */
    @Override
    public void onPause()
    {
        pauseMediaContent();

        super.onPause();
    }


    /**
     * Refreshes the fragment's action bar
     */
    public void refreshActionBar()
    {
        switch (currentActionBarIcon)
        {
            // START only starts the animation drawable; a later STOP replaces it with the static
            // sync icon.
            case START:
                actionBarHelper.getAnimationDrawable().start();
                break;
            case STOP:
                actionBarHelper.setIcon(android.R.drawable.ic_popup_sync);
                break;
            case PLAY:
                actionBarHelper.setIcon(R.drawable._play);
                break;
            case PAUSE:
                actionBarHelper.setIcon(R.drawable._pause);
                break;
        }
    }


    /**
     * Sets the timer which disables running MJPEG streams automatically after a certain period of time
     * (we want to disable streams automatically to reduce server traffic and server load)
     */
    public void startMjpegXConnectTimer()
    {
        // 1000 * 60 = 60 000 ms, one minute. Each call adds another post; removeCallbacks clears
        // all of them.
        timerHandler.postDelayed(timerRunnable, 1000 * 60);
    }


    /**
     * Called by onDestroy() to clean up and destroy all still active media content, e.g. streams or sounds
     */
    private void destroyMediaContent()
    {
        // Images hold nothing that needs releasing, so they have no case.
        switch (mediaType)
        {
            case mtSound:
                mediaPlayer.stop();
                mediaPlayer.release();
                break;
            case mtStream:
                if (videoPlayer != null) // Valid for RTSP streams, for which the videoPlayer instance had been used
                    videoPlayer.stopPlayback();
                else // Valid for MJPEG streams, which need to be disabled manually
                {
                    ((ViewMjpeg)contentView.getChildAt(0)).setImageStream(null);
                    // Cancels the pending auto-pause for a fragment that is going away.
                    timerHandler.removeCallbacks(timerRunnable);
                }

                break;
        }
    }


    /**
     * Main method for loading media content
     */
    private void loadMediaContent()
    {
        // Reloads must not stack views: every other method expects the media view to be child 0.
        contentView.removeAllViews();

        switch (mediaType)
        {
            case mtSound:
                loadSoundContent();
                break;
            case mtStream:
                loadStreamContent();
                break;
            case mtImage:
                // Exact, case-sensitive match on the extension; any other value is decoded as a
                // still image.
                if (mediaExtension.equals("gif"))
                    loadGifContent();
                else
                    loadImageContent();
                break;
        }
    }


    /**
     * Called when the fragment is paused with onPause()
     */
    private void pauseMediaContent()
    {
        switch (mediaType)
        {
            case mtSound:
                // The refresh loop is stopped first, so no position update runs against the paused
                // player.
                refreshControlsTimer.removeCallbacks(refreshControls);
                mediaPlayer.pause();
                break;
            case mtStream:
                if (videoPlayer != null)
                    videoPlayer.pause();
                else
                {
                    ((ViewMjpeg)contentView.getChildAt(0)).setImageStream(null);
                    timerHandler.removeCallbacks(timerRunnable);
                }
                break;
        }
    }


    /**
     * Called when the fragment is resumed (gained the focus) with onResume()
     */
    private void resumeMediaContent()
    {
        switch (mediaType)
        {
            case mtStream: // Resume MJPEGX stream
                // For RTSP streams child 0 is a VideoView, so only MJPEG views are handled here.
                if (contentView.getChildAt(0) instanceof ViewMjpeg)
                {
                    // If the stream is still running, just start it, but do NOT set the streaming source again, or else
                    // it gets restarted fully and causes Webfront to create new connections to the server!
                    if (((ViewMjpeg)contentView.getChildAt(0)).isThreadAlive())
                        ((ViewMjpeg)contentView.getChildAt(0)).resumeStream();
                    else
                    {
                        // Servers of version 5.5 or newer are streamed through the proxy URL built
                        // in loadStreamContent; older ones use the media file directly.
                        if (mediaObject.getProxy().isCompatibleVersion("5.5"))
                            ((ViewMjpeg)contentView.getChildAt(0)).setImageStream(videoURL);
                        else
                            ((ViewMjpeg)contentView.getChildAt(0)).setImageStream(mediaFile);
                    }
                }
                break;
        }
    }


    /**
     * Displays a GIF view that supports animations
     */
    private void loadGifContent()
    {
        // encodedData must hold Base64 text; Base64.decode throws IllegalArgumentException for
        // malformed input.
        byte[] decodedBytes = Base64.decode(encodedData, Base64.DEFAULT);
        ByteArrayInputStream is = new ByteArrayInputStream(decodedBytes);

        final ViewGif gif = new ViewGif(contextActivity, is);
        gif.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gif.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Share GIF images on Android 6.0 to 9 if we've got write permission
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                    shareImage();
                else if (contextActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    FragmentMedia.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                else
                    shareImage();
                // Consumes the long press so no further click handling follows.
                return true;
            }
        });
        contentView.addView(gif);
    }


    /**
     * Displays an image
     */
    private void loadImageContent()
    {
        byte[] decodedBytes = Base64.decode(encodedData, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        // ViewMjpeg is used here as a zoomable view for a still bitmap.
        final ViewMjpeg zoomImageView = new ViewMjpeg(contextActivity, this);
        zoomImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        zoomImageView.setImageBitmap(bitmap);
        zoomImageView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Share images on Android 6.0 to 9 if we've got write permission
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                    shareImage();
                else if (contextActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    FragmentMedia.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                else
                    shareImage();
                return true;
            }
        });
        contentView.addView(zoomImageView);
    }


    /**
     * Converts the current playback position into a mm:ss formatted string
     *
     * @param input Current playback position in milliseconds
     * @return mm:ss string representation
     */
    public String currentPositionToString(long input)
    {
        // Minutes
        int minutes;
        // Hours are dropped: 3 725 000 ms (1 h 2 min 5 s) leaves 125 000 ms, which gives 2
        // minutes.
        minutes = (int)(input % (1000 * 60 * 60));
        minutes = minutes / (1000 * 60);

        // Seconds
        int seconds;
        seconds = (int)(input % (1000 * 60 * 60));
        // For the same input, 125 000 % 60 000 = 5 000 ms, which gives 5 seconds, so the result is
        // "02:05".
        seconds = seconds % (1000 * 60);
        seconds = seconds / 1000;

        return String.format("%02d:%02d", minutes, seconds);
    }


    /**
     * Displays a simple sound media element
     */
    private void loadSoundContent()
    {
        // Make sure we're not creating an instance of MediaPlayer for each pause/play
        if (mediaPlayer == null)
        {
            // Created only once, so reloads after pause or resume keep the same player and
            // position.
            mediaPlayer = new MediaPlayer();
            try
            {
                // The data URI always declares MP3, whatever the media extension is.
                String dataURI = "data:audio/mp3;base64," + encodedData;
                mediaPlayer.setDataSource(dataURI);

                // Synchronous prepare; it blocks the calling thread until the data is parsed.
                mediaPlayer.prepare();

                mediaPlayer.setLooping(false);

                // Reset the position and show the play icon once playback has finished
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer)
                    {
                        currentPosition = 0;
                        // Marks the sound as paused, so the next reload does not start it again on
                        // its own.
                        isMediaPlayerPaused = true;
                        currentActionBarIcon = ActionBarIcon.PLAY;
                        refreshActionBar();
                    }
                });
            }
            catch (IOException ignored)
            {
            }

        }

        // Created once and added again after each removeAllViews in loadMediaContent.
        if (tvCurrentPosition == null)
        {
            tvCurrentPosition = new TextView(contextActivity);
            tvCurrentPosition.setGravity(Gravity.CENTER_HORIZONTAL);

            // Calculate text size for the device's screen size
            DisplayMetrics dm = new DisplayMetrics();
            contextActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int dpHeight = (int)(dm.heightPixels / dm.density);
            int dpWidth = (int)(dm.widthPixels / dm.density);
            float allowedWidth;

            // Uses 75% of the shorter screen side in dp. For example, 360 × 640 dp gives 270, and
            // 270 / 6 = 45 is passed as the height.
            if (dpHeight < dpWidth)
                allowedWidth = dpHeight * 0.75f;
            else
                allowedWidth = dpWidth * 0.75f;

            tvCurrentPosition.setTextSize(Helper.maxFontSizeForHeight(contextActivity, allowedWidth / 6, 1));
        }

        contentView.addView(tvCurrentPosition);

        // Goto last position and start playing
        mediaPlayer.seekTo(currentPosition);
        // currentPosition is 0 on the first load and the last known position on later loads.
        if (!isMediaPlayerPaused)
        {
            mediaPlayer.start();

            refreshControlsTimer.postDelayed(refreshControls, 100);
        }
        else
            tvCurrentPosition.setText(currentPositionToString(currentPosition));
    }


    private void loadStreamContent()
    {
        // Builds <scheme>://host:port/wfc/<configurator ID>/proxy/<object
        // ID>?authorization=<Base64 of "webfront:" + password>.
        final ServerConnectionItem connItem = mediaObject.getProxy().getConfigurator().getConnection();

        if (connItem.isUseSSL())
            videoURL = "https://";
        else
            videoURL = "http://";

        videoURL += connItem.getHost() + ":" + connItem.getPort();
        videoURL += "/wfc/" + mediaObject.getProxy().getConfigurator().getID() + "/proxy/" + mediaObject.getObjectID();
        byte[] encodedPasswordBytes = ("webfront:" + mediaObject.getProxy().getConfigurator().getPassword()).getBytes();
        // NO_WRAP keeps the line breaks out of the query string, and the "=" padding is escaped as
        // %3D.
        videoURL += "?authorization=" + Base64.encodeToString(encodedPasswordBytes, Base64.NO_WRAP).replace("=", "%3D");

        // VideoView is used only for RTSP sources on servers older than version 5.5; every other
        // stream goes to an MJPEG view.
        if (mediaFile.startsWith("rtsp") && !mediaObject.getProxy().isCompatibleVersion("5.5"))
        {
            if (videoPlayer == null)
            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;

                // Servers older than version 5.2 need a second /proxy/<object ID> segment.
                if (!mediaObject.getProxy().isCompatibleVersion("5.2"))
                    videoURL += "/proxy/" + mediaObject.getObjectID();

                videoPlayer = new VideoView(contextActivity);
                videoPlayer.setLayoutParams(layoutParams);
                videoPlayer.setVideoURI(Uri.parse(videoURL));
                contentView.addView(videoPlayer);
                videoPlayer.start();
            }
            else
                videoPlayer.resume();
        }
        else if (mediaObject.getProxy().isCompatibleVersion("5.5"))
        {
            // No source is set here; onResume runs after view creation, finds no live stream
            // thread, and sets videoURL.
            ViewMjpeg mjpegView = new ViewMjpeg(contextActivity, this);
            mjpegView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentView.addView(mjpegView);
        }
        else
        {
            ViewMjpeg mjpegView = new ViewMjpeg(contextActivity, this);
            mjpegView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mjpegView.setImageStream(mediaFile);
            contentView.addView(mjpegView);
        }
    }


    /**
     * Asks for the WRITE permission when the user long-presses on the image and if it yields positive,
     * it will call shareImage()
     *
     * @param requestCode  Request code
     * @param permissions  String[]
     * @param grantResults Results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // One permission was requested, so exactly one result is expected; an empty array from a
        // cancelled request shows the error.
        if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            // Carry on with sharing
            shareImage();
        }
        else
        {
            // Just show an error message
            showPermissionError();
        }
    }


    /**
     * Shows an error message about the current device not supporting the exact same permission as proposed above
     */
    private void showPermissionError()
    {
        new AlertDialog.Builder(contextActivity).setTitle(contextActivity.getString(R.string.media_unsupported_sharing_title)).setMessage(contextActivity.getString(R.string.media_unsupported_sharing_message)).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
            }
        }).show();
    }


    /**
     * Open a share content dialog and send the current image (or GIF) to another app
     */
    private void shareImage()
    {
        try
        {
            byte[] decodedBytes = Base64.decode(encodedData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            // Writes the bitmap into the shared media store. A failure anywhere in this block ends
            // in the same dialog as a denied permission.
            String imgCacheURL = MediaStore.Images.Media.insertImage(contextActivity.getContentResolver(), bitmap, "share", "image to share");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            Uri uri = Uri.parse(imgCacheURL);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            contextActivity.startActivity(Intent.createChooser(sendIntent, contextActivity.getString(R.string.media_share)));
        }
        catch (Exception ignored)
        {
            // Sharing can still fail here, e.g. if storing the image is not possible
            showPermissionError();
        }
    }


    /**
     * START means an image refresh is running and STOP means idle. PLAY and PAUSE show the action
     * the next tap performs.
     */
    public enum ActionBarIcon
    {
        START, STOP, PLAY, PAUSE
    }
}
