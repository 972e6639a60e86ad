// Stand-in for the aacdecoder library's MultiPlayer, with no decoder and no audio output: playAsync
// reads the stream over HTTP on its own thread, splits out its ICY metadata blocks (icy-metaint) and
// reports through the PlayerCallback; the audio bytes are read and dropped.
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {
    private static final Pattern METADATA = Pattern.compile("(\\w+)='(.*?)';");

    private final PlayerCallback mCallback;
    private boolean mMetadataEnabled = true;
    private boolean mResponseCodeCheckEnabled = true;
    private volatile boolean mStopped = false;
    private volatile HttpURLConnection mConnection;

    public MultiPlayer(PlayerCallback callback) {
        mCallback = callback;
    }

    public void setMetadataEnabled(boolean enabled) {
        mMetadataEnabled = enabled;
    }

    public void setResponseCodeCheckEnabled(boolean enabled) {
        mResponseCodeCheckEnabled = enabled;
    }

    public void playAsync(final String url) {
        mStopped = false;
        new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        }, "MultiPlayer").start();
    }

    public void stop() {
        mStopped = true;
        HttpURLConnection connection = mConnection;
        if (connection != null)
            connection.disconnect();
    }

    private void play(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            mConnection = connection;
            if (mMetadataEnabled)
                connection.setRequestProperty("Icy-MetaData", "1");
            if (mResponseCodeCheckEnabled && connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP response " + connection.getResponseCode() + " for " + url);

            DataInputStream input = new DataInputStream(connection.getInputStream());
            int metaInt = mMetadataEnabled ? connection.getHeaderFieldInt("icy-metaint", 0) : 0;
            // No AudioTrack exists here, so playerAudioTrackCreated is never called, unlike the
            // library, which calls it when it creates its AudioTrack.
            mCallback.playerStarted();

            byte[] buffer = new byte[4096];
            int untilMetadata = metaInt;
            while (!mStopped) {
                int n = input.read(buffer, 0, metaInt > 0 ? Math.min(buffer.length, untilMetadata) : buffer.length);
                if (n < 0)
                    break;
                // Both buffer sizes are always 0 in this stub, while the library reports the audio
                // buffer's filled and total milliseconds.
                mCallback.playerPCMFeedBuffer(true, 0, 0);
                if (metaInt > 0 && (untilMetadata -= n) == 0) {
                    readMetadata(input);
                    untilMetadata = metaInt;
                }
            }
            input.close();
        } catch (Exception e) {
            if (!mStopped) {
                mCallback.playerException(e);
                return;
            }
        }
        // perf is always 0 here, whereas the library passes a decoding performance figure.
        mCallback.playerStopped(0);
    }

    private void readMetadata(DataInputStream input) throws IOException {
        byte[] block = new byte[input.readUnsignedByte() * 16];
        input.readFully(block);
        Matcher matcher = METADATA.matcher(new String(block, StandardCharsets.UTF_8));
        while (matcher.find())
            mCallback.playerMetadata(matcher.group(1), matcher.group(2));
    }
}
