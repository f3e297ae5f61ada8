/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: where a capturer would send its frames. */
package org.webrtc;

public interface CapturerObserver {}
