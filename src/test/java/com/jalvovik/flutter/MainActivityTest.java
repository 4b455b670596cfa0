/*
 * Checks that both native channels answer methods they do not handle with notImplemented.
 */
package com.jalvovik.flutter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void unknownMethodsAreNotImplementedOnBothChannels() {
        DartSide dart = new DartSide();
        // joinChannel and downloadFile are names neither channel handles.
        assertEquals("notImplemented", dart.call("jalvovik/im_native", "joinChannel", null));
        assertEquals("notImplemented", dart.call("jalvovik/oss_native", "downloadFile", null));
    }
}
