/*
 * Static pass-through helpers for Android media and webkit APIs: each method hands its arguments
 * to a single constructor, cast or reader call and returns the result unchanged, with no shared
 * state or required call order.
 */
package androidx.tracing;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public final class ApiModelOutline {
    public static int readInput(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length)
            throws java.io.IOException {
        // Any IOException thrown by the reader propagates to the caller unchanged.
        return inputReader.read(buffer, offset, length);
    }

    public static long getInputLength(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static AudioTrack.Builder newAudioTrackBuilder() {
        return new AudioTrack.Builder();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint newPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static MediaParser.InputReader asInputReader(Object value) {
        // A value that is not an InputReader throws ClassCastException here, while null passes
        // through as null.
        return (MediaParser.InputReader) value;
    }

    public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    // Intentionally empty.
    public static void doNothing() {
    }

    // Intentionally empty.
    public static void noOp() {
    }
}
