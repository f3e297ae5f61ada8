/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a screen capturer. The
 * projection's end is the device's to tell. */
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends VideoCapturer {
    public ScreenCapturerAndroid(Intent projectionData, MediaProjection.Callback callback) {}
}
