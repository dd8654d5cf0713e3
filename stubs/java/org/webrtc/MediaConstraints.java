// Stands in for org.webrtc.MediaConstraints of the native WebRTC library (not loadable on the
// JVM). The data-channel-only replacement has no constraint to apply.
package org.webrtc;

public class MediaConstraints {
}
