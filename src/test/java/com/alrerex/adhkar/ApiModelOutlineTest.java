/*
 * Checks that the ApiModelOutline helpers hand their arguments unchanged to the wrapped APIs and
 * return the results as they come. The checks use a stub MediaParser.InputReader whose answers
 * encode what it received.
 */
package com.alrerex.adhkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.media.MediaCodecInfo;
import android.media.MediaParser;

import androidx.tracing.ApiModelOutline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {

    @Test
    public void eachCallForwardsItsArgumentsUnchanged() throws Exception {
        byte[] buffer = new byte[8];
        MediaParser.InputReader reader = new MediaParser.InputReader() {
            @Override public int read(byte[] b, int offset, int length) {
                assertSame(buffer, b);
                // Encodes the arguments in the result: offset 2 and length 3 give 23, so the
                // assertion shows both arrived in order.
                return offset * 10 + length;
            }
            @Override public long getPosition() { return 0; }
            @Override public long getLength() { return -1; }
        };
        assertEquals(23, ApiModelOutline.readInput(reader, buffer, 2, 3));
        assertEquals(-1, ApiModelOutline.getInputLength(reader));
        assertSame(reader, ApiModelOutline.asInputReader(reader));
        // asInputReader behaves as a cast: null passes through, and an object of any other type
        // throws ClassCastException.
        assertNull(ApiModelOutline.asInputReader(null));
        try {
            ApiModelOutline.asInputReader("not a reader");
            fail();
        } catch (ClassCastException expected) { }
        assertEquals("hello", ApiModelOutline.newWebMessage("hello", null).getData());
        // PerformancePoint is compared with equals, so a new point with the same width, height and
        // frame rate must match.
        assertEquals(new MediaCodecInfo.VideoCapabilities.PerformancePoint(1920, 1080, 60),
            ApiModelOutline.newPerformancePoint(1920, 1080, 60));
        assertNotNull(ApiModelOutline.newAudioTrackBuilder());
    }
}
