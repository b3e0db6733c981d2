/*
 * Shows one IPSMedia item, which can be a still image, a GIF, a sound or a stream, after reading
 * it from a DBIntentHelper cache entry. onCreate reads the media, its extension, file and type,
 * and any cached Base64 data, then builds a custom action bar whose right button reloads images
 * through a JSON-RPC call, or pauses and resumes video and MJPEG streams. The views themselves are
 * rebuilt in onResume through loadMediaContent, which clears contentView and branches on the type,
 * and are paused in onPause. The sound position and pause flag are kept in saved state. A long
 * press on an image shares it once storage permission is granted.
 */
package de.tordeza.main.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSMedia;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.view.ViewGif;
import de.tordeza.main.view.ViewMjpeg;
import de.tordeza.mobile.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivityMedia extends BroadcastActivity {

    /**
     * Interval in milliseconds between updates of the playback position label.
     */
    final static int delayRefreshControls = 100;

    ActivityMedia context;
    MediaPlayer mediaPlayer;
    IPSMedia mediaObject;

    ViewGroup contentView;
    TextView tvCurrentPosition;
    VideoView videoPlayer;

    IPSMedia.IPSMediaType mediaType;
    String mediaExtension;
    String mediaFile;
    /**
     * Base64 data for images and sounds, taken from the cache or from an image reload.
     */
    String encodedData;
    /**
     * When true, loadSoundContent shows the saved position without starting playback.
     */
    boolean isMediaPlayerPaused;
    /**
     * Playback position in milliseconds, updated by refreshControls and reset to 0 when playback
     * completes.
     */
    int currentPosition;

    Handler refreshControlsTimer = new Handler();
    /**
     * Reschedules itself every 100 ms while both the player and the label exist. pauseMediaContent
     * removes it, and it stops rescheduling once either field is null.
     */
    transient Runnable refreshControls = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && tvCurrentPosition != null) {
                currentPosition = mediaPlayer.getCurrentPosition();
                tvCurrentPosition.setText(currentPositionToString(currentPosition));
                refreshControlsTimer.postDelayed(this, delayRefreshControls);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomTrustManager.checkForInit(this);

        context = this;
        mediaObject = (IPSMedia) DBIntentHelper.readObject(context, getIntent().getExtras().getString("transferMedia"));

        mediaExtension = mediaObject.getExtension();
        mediaFile = mediaObject.getMediaFile();
        mediaType = mediaObject.getMediaType();

        final View actionBarView = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
        // Images get the sync icon for reloading. Every other type gets the pause icon, because
        // streams and sound start playing on resume.
        Helper.setActionBar(actionBarView, getIntent().getExtras().getString("title"), 0, (mediaType == IPSMedia.IPSMediaType.mtImage ? android.R.drawable.ic_popup_sync : R.drawable._pause), 0, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaType == IPSMedia.IPSMediaType.mtImage) {
                    ((AnimationDrawable) ((ImageButton) actionBarView.findViewById(R.id.menuitem_right)).getDrawable()).start();
                    new JsonRpcRequest(mediaObject.getProxy().getConfigurator(), new JsonRpcResponse() {
                        @Override
                        public void requestDidSucceed(JsonRpcRequest request, Object returnValue) {
                            // A blank reply keeps the previous data; for example, "  " trims to ""
                            // and the old image is shown again. loadMediaContent still rebuilds
                            // the view either way.
                            if (!((String) returnValue).trim().equals(""))
                                encodedData = returnValue.toString();

                            loadMediaContent();
                            ((AnimationDrawable) ((ImageButton) actionBarView.findViewById(R.id.menuitem_right)).getDrawable()).stop();
                            ((AnimationDrawable) ((ImageButton) actionBarView.findViewById(R.id.menuitem_right)).getDrawable()).selectDrawable(0);
                        }

                        @Override
                        public void requestReady(JsonRpcRequest request) {
                            request.execute("WFC_Execute", mediaObject.getProxy().getConfigurator().getID(), 0, mediaObject.getObjectID(), 0);
                        }
                    }, mediaObject.getObjectID());
                } else if (videoPlayer != null) {
                    if (videoPlayer.isPlaying()) {
                        ((ImageButton) actionBarView.findViewById(R.id.menuitem_right)).setImageResource(R.drawable._play);
                        videoPlayer.pause();
                    } else {
                        ((ImageButton) actionBarView.findViewById(R.id.menuitem_right)).setImageResource(R.drawable._pause);
                        videoPlayer.start();
                    }
                } else {
                    if (((ViewMjpeg) contentView.getChildAt(0)).isPaused()) {
                        ((ImageButton) actionBarView.findViewById(R.id.menuitem_right)).setImageResource(R.drawable._pause);
                        ((ViewMjpeg) contentView.getChildAt(0)).resumeStream();
                    } else {
                        ((ImageButton) actionBarView.findViewById(R.id.menuitem_right)).setImageResource(R.drawable._play);
                        ((ViewMjpeg) contentView.getChildAt(0)).pauseStream();
                    }
                }
            }
        }, null);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(actionBarView);

        // Stops the sync animation so the icon stays still until it is tapped.
        if (mediaType == IPSMedia.IPSMediaType.mtImage)
            ((AnimationDrawable)((ImageButton) actionBarView.findViewById(R.id.menuitem_right)).getDrawable()).stop();

        // Only images and sound carry cached content; streams use mediaFile instead.
        if (mediaType == IPSMedia.IPSMediaType.mtImage || mediaType == IPSMedia.IPSMediaType.mtSound)
            encodedData = DBIntentHelper.readString(context, getIntent().getExtras().getString("transferMediaContent"));

        // contentView is looked up here, and loadMediaContent relies on it when onResume runs
        // after onCreate.
        setContentView(R.layout.activity_background);
        contentView = ((ViewGroup) findViewById(R.id.content_view));

        CustomTrustManager.setInvalidListenerDialog(context);
        CustomTrustManager.setMismatchListenerDialog(context);
    }

    @Override
    protected void onDestroy() {
        // Releases the sound player before the activity is torn down.
        destroyMediaContent();

        super.onDestroy();

        // Entries are kept when the system recreates the activity, so the new instance can read
        // the same keys again.
        if (this.isFinishing()) {//Test if onDestroy() was called by system or by user interaction
            // Remove cached data if present
            DBIntentHelper.remove(this, getIntent().getExtras().getString("transferMedia"));
            DBIntentHelper.remove(this, getIntent().getExtras().getString("transferMediaContent"));
        }

    }

    @Override
    protected void onPause() {
        pauseMediaContent();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs on every resume. It rebuilds the views, and for sound it reuses the existing player
        // and seeks to currentPosition.
        loadMediaContent();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The position and pause flag survive recreation. onRestoreInstanceState runs before
        // onResume, so loadSoundContent sees the restored values.
        outState.putInt("currentPosition", currentPosition);
        outState.putBoolean("isMediaPlayerPaused", isMediaPlayerPaused);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        currentPosition = savedInstanceState.getInt("currentPosition", 0);
        isMediaPlayerPaused = savedInstanceState.getBoolean("isMediaPlayerPaused", false);

        super.onRestoreInstanceState(savedInstanceState);
    }

    private void destroyMediaContent() {
        switch (mediaType) {
            case mtImage:
                break;
            case mtSound:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                break;
            case mtStream:
                break;
        }
    }

    private void loadMediaContent() {
        // Views are cleared on each call. The reused tvCurrentPosition must be detached here
        // before it is added again, because a view can have only one parent.
        contentView.removeAllViews();

        switch (mediaType) {
            case mtImage:
                // The comparison is exact and case-sensitive, so "GIF" goes to loadImageContent.
                if (mediaExtension.equals("gif"))
                    loadGifContent();
                else
                    loadImageContent();
                break;
            case mtSound:
                loadSoundContent();
                break;
            case mtStream:
                loadStreamContent();
                break;
        }
    }

    private void pauseMediaContent() {
        switch (mediaType) {
            case mtImage:
                break;
            case mtSound:
                // Callbacks are removed first so the label stops updating while paused;
                // currentPosition keeps the value from the last update.
                refreshControlsTimer.removeCallbacks(refreshControls);
                if (mediaPlayer != null)
                    mediaPlayer.pause();
                break;
            case mtStream:
                if (videoPlayer != null) {
                    videoPlayer.pause();
                } else {
                    ((ViewMjpeg) contentView.getChildAt(0)).setImageStream(null);
                }
                break;
        }
    }

    //--------------------------------------------------------------------------------------------
    //------------------------- IMAGE CONTENT ----------------------------------------------------
    //--------------------------------------------------------------------------------------------

    private void loadGifContent() {
        // Base64.decode throws IllegalArgumentException on malformed input.
        final byte[] decodedString = Base64.decode(encodedData, Base64.DEFAULT);
        InputStream data = new ByteArrayInputStream(decodedString);

        ViewGif viewGif = new ViewGif(context, data);
        viewGif.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewGif.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // From API 23 on, storage permission is requested at run time. The long press
                // returns after the request, and onRequestPermissionsResult performs the share
                // when permission is granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        return true;
                    }
                }

                context.shareImage();
                return true;
            }
        });
        contentView.addView(viewGif);
    }

    private void loadImageContent() {
        final byte[] decodedString = Base64.decode(encodedData, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        // ViewMjpeg also serves as the view for still images, here given a single bitmap.
        ViewMjpeg viewSnap = new ViewMjpeg(context, null);
        viewSnap.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewSnap.setImageBitmap(decodedByte);
        viewSnap.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        return true;
                    }
                }

                context.shareImage();
                return true;
            }
        });
        contentView.addView(viewSnap);
    }

    //--------------------------------------------------------------------------------------------
    //------------------------- SOUND CONTENT ----------------------------------------------------
    //--------------------------------------------------------------------------------------------

    public String currentPositionToString(long ms) {
        // Minutes and seconds within the hour; hours are dropped. For example, 3725000 ms %
        // 3600000 = 125000, which gives 125000 / 60000 = 2 minutes and 5000 / 1000 = 5 seconds, so
        // the result is "02:05".
        return String.format("%02d:%02d", (int) ((ms % (1000 * 60 * 60)) / (1000 * 60)), (int) (((ms % (1000 * 60 * 60)) % (1000 * 60)) / 1000));
    }

    private void loadSoundContent() {
        // The player is created once and reused on later resumes until the activity is destroyed.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                // Plays the cached data through a data URI with an MP3 MIME type.
                String encodedMedia = "data:audio/mp3;base64," + encodedData;

                mediaPlayer.setDataSource(encodedMedia);
                // prepare is synchronous, so an IOException here leads to the catch block.
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Resets the position so the next resume plays from the start.
                        currentPosition = 0;
                    }
                });
            } catch (IOException e) {
                // Sound that cannot be loaded is reported, and no unprepared player is kept to be
                // started, paused or stopped.
                mediaPlayer.release();
                mediaPlayer = null;
                new AlertDialog.Builder(context).setTitle(context.getString(R.string.media_unsupported_media_title))
                        .setMessage(context.getString(R.string.media_unsupported_media_message))
                        .setNeutralButton(R.string.ok, null).show();
                return;
            }
        }
        if (tvCurrentPosition == null) {
            tvCurrentPosition = new TextView(context);
            tvCurrentPosition.setGravity(Gravity.CENTER_HORIZONTAL);

            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Screen size in density-independent units. For example, 1080x1920 px at density 3
            // gives 360x640, and the smaller side yields 360 * 0.75 / 6 = 45 as the height passed
            // for one line.
            int screenHeight = (int) (dm.heightPixels / dm.density);
            int screenWidth = (int) (dm.widthPixels / dm.density);

            tvCurrentPosition.setTextSize(Helper.maxFontSizeForHeight(context, ((screenHeight < screenWidth) ? screenHeight : screenWidth) * 0.75f / 6, 1));
        }
        contentView.addView(tvCurrentPosition);

        // Seeks before start so playback continues from the saved position.
        mediaPlayer.seekTo(currentPosition);

        if (!isMediaPlayerPaused) {
            mediaPlayer.start();
            refreshControlsTimer.postDelayed(refreshControls, delayRefreshControls);
        } else {
            tvCurrentPosition.setText(currentPositionToString(currentPosition));
        }
    }

    //--------------------------------------------------------------------------------------------
    //------------------------- STREAM CONTENT ---------------------------------------------------
    //--------------------------------------------------------------------------------------------

    private void loadStreamContent() {
        // rtsp sources play in a VideoView through the server's HTTP proxy URL; any other file is
        // handed to ViewMjpeg as an image stream.
        if (mediaFile.startsWith("rtsp")) {
            if (videoPlayer == null) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;

                ServerConnectionItem connection = mediaObject.getProxy().getConfigurator().getConnection();
                String baseUri = ((connection.isUseSSL()) ? "https://" : "http://") + connection.getHost() + ":" + connection.getPort();
                // From version 5.2 on, the path includes the configurator and object IDs, plus an
                // authentication parameter holding "webfront:" and the password in Base64. NO_WRAP
                // keeps line breaks out of the URL.
                if (mediaObject.getProxy().isCompatibleVersion("5.2")) {
                    baseUri += "/wfc/" + String.valueOf(mediaObject.getProxy().getConfigurator().getID()) + "/proxy/" + String.valueOf(mediaObject.getObjectID());
                    baseUri += "?authentication=" + Base64.encodeToString(("webfront:" + mediaObject.getProxy().getConfigurator().getPassword()).getBytes(), Base64.NO_WRAP);
                } else {
                    baseUri += "/proxy/" + String.valueOf(mediaObject.getObjectID());
                }

                videoPlayer = new VideoView(this);
                videoPlayer.setLayoutParams(layoutParams);
                videoPlayer.setVideoURI(Uri.parse(baseUri));
                contentView.addView(videoPlayer);
                videoPlayer.start();
            } else {
                videoPlayer.resume();
            }
        } else {
            ViewMjpeg viewStream = new ViewMjpeg(context, null);
            viewStream.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewStream.setImageStream(mediaFile);
            contentView.addView(viewStream);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Shares only when exactly one result came back and it was granted; the request code is
        // not checked.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareImage();
        } else {
            showPermissionError();
        }
    }

    private void showPermissionError() {
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.media_unsupported_sharing_title))
                .setMessage(context.getString(R.string.media_unsupported_sharing_message))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void shareImage() {
        try {
            final byte[] decodedString = Base64.decode(encodedData, Base64.DEFAULT);
            final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // Stores the bitmap in MediaStore and shares the returned URI through a chooser. Any
            // exception here, including from decoding, ends in the same dialog as a denied
            // permission.
            String pathofBmp = MediaStore.Images.Media.insertImage(context.getContentResolver(), decodedByte, "share", "image to share");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(pathofBmp));
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.media_share)));
        } catch (Exception e) {
            showPermissionError();
        }
    }
}
