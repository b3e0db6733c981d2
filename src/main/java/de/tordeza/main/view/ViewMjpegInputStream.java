/*
 * Reads an MJPEG stream frame by frame over HTTP or HTTPS and decodes each frame to a Bitmap. The
 * static read method opens the connection and retries with Digest authentication on a 401; on
 * failure it shows an error dialog and returns null. readMjpegFrame marks the buffered stream,
 * scans to the JPEG start marker to learn the part header's length, rewinds, reads the header, and
 * takes the frame size from its Content-Length line, or else scans for the end marker. It then
 * rewinds again, skips the header and decodes the frame bytes, reusing the header and frame
 * buffers between calls.
 */
package de.tordeza.main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import de.tordeza.http.HttpURLConnectionExt;
import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.mobile.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class ViewMjpegInputStream extends DataInputStream{

    /**
     * JPEG start-of-image and end-of-image markers; the bytes before the start marker are taken as
     * the part header.
     */
    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
    private final String CONTENT_LENGTH = "Content-Length";
    private int mContentLength = -1;
    /**
     * Caps each marker scan; the same value sizes the buffered stream and the mark in
     * readMjpegFrame, so any scan that finishes can still be rewound.
     */
    private static final int FRAME_MAX_LENGTH = 200000;
    private static final int HEADER_MAX_LENGTH = 100;

    private boolean isXConnectStream;

    /**
     * Constructs the stream with a buffer of FRAME_MAX_LENGTH. Use ViewMjpegInputStream.read(serverURL, context) to get an instance.
     * @param in - The source InputStream
     */
    public ViewMjpegInputStream( InputStream in, boolean isXConnectStream )
    {
        super( new BufferedInputStream( in, FRAME_MAX_LENGTH ));

        this.isXConnectStream = isXConnectStream;
    }

    /**
     * Opens the stream at the given URL. Handles Basic and Digest authentication.
     * @return the stream, or null after showing an error dialog
     */
    public static ViewMjpegInputStream read( String serverURL, final Context context ) {

        String errormessage = "";
        try {
            String authHeader = "";
            String userInfo = Uri.parse(serverURL).getUserInfo();
            if (userInfo != null) {
                // Credentials in the URL are sent up front as Basic authentication.
                authHeader = "Basic " + Base64.encodeToString(userInfo.getBytes("UTF-8"), Base64.NO_WRAP);
            }

            Map<String, List<String>> headerFields;
            URL url = new URL(serverURL);

            HttpsURLConnection httpsConn = null;
            HttpURLConnection conn = null;
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = httpsConn = (HttpsURLConnection) url.openConnection();
                // For HTTPS, the trust manager helper sets up certificate checking before the
                // connection is made.
                CustomTrustManager.Instance().assignTrustManager( httpsConn );
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // request properties must be set before the connection is made
            if (!authHeader.equals("")) {
                conn.setRequestProperty("Authorization", authHeader);
            }

            boolean isXConnect = false;
            // Reading the header fields sends the request, so the request cannot be changed after
            // this point.
            headerFields = conn.getHeaderFields();
            if( headerFields.containsKey( "Access-Control-Expose-Headers" ) )
            {
                List<String> exposedHeaders = headerFields.get( "Access-Control-Expose-Headers" );
                // Only the first value of the exposed headers is checked; the result is kept on
                // the stream for callers.
                isXConnect = exposedHeaders != null && exposedHeaders.get(0).contains( "X-Symcon-Connect" );
            }

            switch( conn.getResponseCode() )
            {
                case HttpURLConnection.HTTP_OK:
                    return new ViewMjpegInputStream( conn.getInputStream(), isXConnect );

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    errormessage = context.getString( R.string.errormessage_authorization_required );
                    // The first response supplied the challenge; the helper returns a new
                    // connection or null, and anything but 200 falls through to the dialog with
                    // the authorization message.
                    conn = HttpURLConnectionExt.applyDigestAuthentication( conn );

                    if( conn != null &&  conn.getResponseCode() == HttpURLConnection.HTTP_OK )
                        return new ViewMjpegInputStream( conn.getInputStream(), isXConnect );

                    break;

                default:
                    errormessage = "Response Code: " + String.valueOf( conn.getResponseCode() );
                    break;
            }
        }
        catch ( Exception e )
        {
            // Only a handshake failure caused by a certificate problem gets its own message; any
            // other exception keeps whatever message was set before, which may be empty.
            if( e.getClass() == SSLHandshakeException.class && e.getCause() != null && e.getCause().getClass() == CertificateException.class )
                errormessage = context.getString( R.string.errormessage_certificate_exception );
        }


        if( context != null )
        {
            final String alertMessage = errormessage;
            // The context must be an Activity, because the dialog is posted to its UI thread and
            // this method may run on a worker thread.
            Activity activity = (Activity)context;

            if( !activity.isFinishing() )
            {
                activity.runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        new AlertDialog.Builder( context )
                                .setTitle( R.string.connection_error )
                                .setMessage( alertMessage )
                                .setNeutralButton( context.getString( R.string.ok ), new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int which ) {}
                                }).show();
                    }
                });
            }
        }

        return null;
    }

    private int getEndOfSequence( DataInputStream in, byte[] sequence ) throws IOException
    {

        // Returns how many bytes were read up to and including the sequence's last byte, or -1
        // after FRAME_MAX_LENGTH bytes without a match.
        int seqIndex = 0, c = 0;
        for( int i = 0; i < FRAME_MAX_LENGTH; i++ )
        {
            // Casting to byte turns 0xFF into -1, the same value as the signed entries in the
            // marker arrays.
            c = (byte) in.readUnsignedByte();

            if( c == sequence[seqIndex] )
            {
                seqIndex++;

                if( seqIndex == sequence.length )
                    return i + 1;
            }
            else
                seqIndex = 0;
        }

        return -1;
    }

    private int getStartOfSequence( DataInputStream in, byte[] sequence ) throws IOException
    {
        int end = getEndOfSequence( in, sequence );
        // For two header bytes followed by FF D8, the end is 4 and the start is 2, which is the
        // header length.
        return ( end < 0 ) ? ( -1 ) : ( end - sequence.length );
    }

    private int getEndOfSequenceSimplified( DataInputStream in, byte[] sequence ) throws IOException
    {
        // The previous frame's length, still in mContentLength, serves as a guess: the search
        // skips half of it and stops at 1.5 times it, so 10000 searches offsets 5000 to 15000.
        // With -1, the range is empty and the result is -1.
        int startPos = mContentLength / 2;
        int dataSize = mContentLength * 3 / 2;
        skipBytes( headerLen + startPos );
        int seqIndex = 0;
        int c = 0;
        for( int i = 0; i < dataSize - startPos; i++ )
        {
            c = (byte) in.readUnsignedByte();

            if( c == sequence[seqIndex] )
            {
                seqIndex++;

                if ( seqIndex == sequence.length )
                    return headerLen + startPos + i + 1;
            }
            else
                seqIndex = 0;
        }

        return -1;
    }

    /**
     * Properties reads each header line as a key and value and accepts "Content-Length: 1234". A
     * missing key makes parseInt throw NumberFormatException, which readMjpegFrame handles like a
     * malformed value.
     */
    private int parseContentLength( byte[] headerBytes ) throws IOException, IllegalArgumentException
    {
        ByteArrayInputStream headerIn = new ByteArrayInputStream( headerBytes );
        Properties props = new Properties();
        props.load( headerIn );
        int length = Integer.parseInt( props.getProperty( CONTENT_LENGTH ) );
        if( length < 0 )
            throw new NumberFormatException( CONTENT_LENGTH + ": " + length );
        return length;
    }

    private void readFrameData( int length ) throws IOException
    {
        // The buffer starts at FRAME_MAX_LENGTH and only grows, doubling but never past the
        // requested length; 250000 bytes fill the first 200000 and then grow it to 250000.
        if( frameData == null )
            frameData = new byte[FRAME_MAX_LENGTH];

        int offset = 0;
        while( offset < length )
        {
            if( offset == frameData.length )
                frameData = Arrays.copyOf( frameData, (int)Math.min( (long)length, frameData.length * 2L ) );

            // read may return fewer bytes than asked, so the loop continues until length bytes are
            // in.
            int n = read( frameData, offset, Math.min( length, frameData.length ) - offset );
            if( n < 0 )
                throw new EOFException();
            offset += n;
        }
    }

    byte[] header = null;
    byte[] frameData = null;
    int headerLen = -1;
    int headerLenPrev = -1;
    int skip = 1;
    int count = 0;
    public Bitmap readMjpegFrame() throws IOException
    {
        // Lets the stream be rewound to the start of this frame's header after each scan.
        mark( FRAME_MAX_LENGTH );
        int headerLen;
        try
        {
            headerLen = getStartOfSequence( this, SOI_MARKER );
        }
        catch ( IOException e )
        {
            // Rewinding leaves the unread bytes in place for the next call.
            reset();
            return null;
        }

        reset();

        // The header buffer is reused while the header length stays the same.
        if( header == null || headerLen != headerLenPrev )
            header = new byte[headerLen];

        headerLenPrev = headerLen;
        readFully( header );

        try
        {
            mContentLength = parseContentLength( header );
        }
        catch( NumberFormatException e )
        {
            // Without a usable length, the frame end is found by scanning: first the narrow search
            // around the previous size, then a full scan after the header, then a full scan from
            // the mark.
            mContentLength = getEndOfSequenceSimplified( this, EOF_MARKER );
            if( mContentLength < 0 )
            {
                reset();
                skipBytes( headerLen );
                mContentLength = getEndOfSequence( this, EOF_MARKER );
            }
            if( mContentLength < 0 )
            {
                reset();
                mContentLength = getEndOfSequence( this, EOF_MARKER );
            }
        }
        catch( IllegalArgumentException e )
        {
            mContentLength = getEndOfSequenceSimplified( this, EOF_MARKER );
            if( mContentLength < 0 )
            {
                reset();
                skipBytes( headerLen );
                mContentLength = getEndOfSequence( this, EOF_MARKER );
            }
            if( mContentLength < 0 )
            {
                reset();
                mContentLength = getEndOfSequence( this, EOF_MARKER );
            }
        }
        catch( IOException e )
        {
            reset();
            return null;
        }

        // Null tells the caller that no frame boundary was found.
        if( mContentLength < 0 )
            return null;

        // The scans consumed the frame's bytes, so rewind and read it again past the header.
        reset();

        skipBytes( headerLen );
        readFrameData( mContentLength );

        // With skip at 1, every frame is decoded; a larger value decodes one frame in skip and
        // returns null for the rest.
        if( count++ % skip == 0 )
            return BitmapFactory.decodeStream( new ByteArrayInputStream( frameData, 0, mContentLength) );
        else
            return null;
    }

    /**
     * Set from the response headers in read.
     */
    public boolean isXConnectStream()
    {
        return isXConnectStream;
    }
}
