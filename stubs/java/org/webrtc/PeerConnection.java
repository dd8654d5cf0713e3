// Stands in for org.webrtc.PeerConnection of the native WebRTC library (not loadable on the JVM).
// Data channels only, between two peers on this machine: the side that creates the data channel
// listens on a loopback TCP port and names it in its offer (m= line and candidate); the answering
// side connects to it once its answer is set, learns the channel's label as the first thing on
// the wire and gets the channel in onDataChannel. Offer, answer and candidates travel through
// the app's own signalling. As in WebRTC, descriptions apply at once and the observers are called
// back on a signalling thread; channel events come on the channel's own thread.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER
    }

    public enum IceConnectionState {
        CHECKING, CONNECTED, FAILED, DISCONNECTED
    }

    public enum IceGatheringState {
        GATHERING, COMPLETE
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private static final Pattern MEDIA = Pattern.compile("m=application (\\d+) ");

    private final Observer observer;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile ServerSocket server;
    private volatile DataChannel channel;
    private volatile boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** Opens the listening port that the offer names; the channel opens when the peer connects. */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        final DataChannel dc = new DataChannel(label);
        channel = dc;
        try {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return dc;
        }
        transport("webrtc-accept", () -> {
            Socket s = server.accept();
            server.close();
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            new DataOutputStream(s.getOutputStream()).writeUTF(label);
            return s;
        });
        return dc;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (server == null) {
            SIGNALING.execute(() -> sdpObserver.onCreateFailure("no data channel to offer"));
            return;
        }
        int port = server.getLocalPort();
        String sdp = description(port, "actpass")
                + "a=" + candidateLine(port, "passive") + "\r\n";
        SIGNALING.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            SIGNALING.execute(() -> sdpObserver.onCreateFailure("no remote offer to answer"));
            return;
        }
        SIGNALING.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.ANSWER, description(9, "active"))));
    }

    /** An answer set here makes this side connect to the port the remote offer names. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        int port = offer ? server.getLocalPort() : 9;
        SIGNALING.execute(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("data", 0, candidateLine(port, offer ? "passive" : "active")));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
        if (!offer && remoteDescription != null) {
            Matcher m = MEDIA.matcher(remoteDescription.description);
            if (!m.find()) return;
            int remotePort = Integer.parseInt(m.group(1));
            transport("webrtc-connect", () -> {
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                Socket s = new Socket(InetAddress.getLoopbackAddress(), remotePort);
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                channel = new DataChannel(new DataInputStream(s.getInputStream()).readUTF());
                observer.onDataChannel(channel);
                return s;
            });
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        SIGNALING.execute(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** The offer already names the one route on this machine; a candidate only has to fit. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && candidate.sdp.startsWith("candidate:");
    }

    public void dispose() {
        disposed = true;
        DataChannel dc = channel;
        if (dc != null) dc.closeSocket();
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private interface Connect {
        Socket connect() throws IOException;
    }

    /** Connects on its own thread, then runs the channel there until the peer goes. */
    private void transport(String name, Connect connect) {
        Thread t = new Thread(() -> {
            Socket s;
            try {
                s = connect.connect();
            } catch (IOException e) {
                if (!disposed) observer.onIceConnectionChange(IceConnectionState.FAILED);
                return;
            }
            if (channel.run(s) && !disposed) {
                observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private static String description(int port, String setup) {
        return "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=application " + port + " TCP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 127.0.0.1\r\na=setup:" + setup + "\r\na=mid:data\r\n";
    }

    private static String candidateLine(int port, String tcpType) {
        return "candidate:1 1 tcp " + ("passive".equals(tcpType) ? 2122260223L : 1518280447L)
                + " 127.0.0.1 " + port + " typ host tcptype " + tcpType;
    }
}
