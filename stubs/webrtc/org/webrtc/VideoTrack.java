/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a video track. */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {}
