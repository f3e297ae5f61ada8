/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a type that the project only names. */
package org.webrtc;

public class DataChannel {}
