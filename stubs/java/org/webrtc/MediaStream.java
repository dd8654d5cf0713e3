// Stands in for org.webrtc.MediaStream of the native WebRTC library (not loadable on the JVM).
// The replacement carries no audio or video, so no stream is ever added.
package org.webrtc;

public class MediaStream {
    private String label;

    public String label() {
        return label;
    }
}
