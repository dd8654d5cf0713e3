/*
 * Runs a bound Android service that moves files between two devices over a WebRTC data channel,
 * using a socket.io server for room setup and signaling. send() turns the picked items into files
 * and asks for a room with an empty id, while receive() asks to join with a pin code. Socket
 * events then carry init, offer, answer and candidate messages to the command classes, and each
 * remote id gets a Peer that owns one PeerConnection. Once the channel opens, the side that
 * created it sends a JSON request, and both sides trade JSON text frames and 30720-byte binary
 * frames, with files over 15 MiB split into acknowledged segments. Counters, the output stream and
 * the segment fields are shared service-wide, and every status, history and completion event goes
 * to the one RTCListener, which setListener must install before any event arrives.
 */
package com.teltario.zenlink;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.teltario.zenlink.datastructure.ConstantValue;
import com.teltario.zenlink.datastructure.MultipleTypeItem;
import com.teltario.zenlink.datastructure.SendingItem;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebRtcService extends Service {
    public static final String[] STUN_SERVERS = {
            "stun.l.google.com:19302",
            "stun.sipgate.net",
            "217.10.68.152",
            "stun.sipgate.net:10000",
            "217.10.68.152:10000",
            "23.21.150.121:3478",
            "216.93.246.18:3478",
            "66.228.45.110:3478",
            "173.194.78.127:19302",
            "74.125.142.127:19302",
            "provserver.televolution.net",
            "sip1.lakedestiny.cordiaip.com",
            "stun1.voiceeclipse.net",
            "stun01.sipphone.com",
            "stun.callwithus.com",
            "stun.counterpath.net",
            "stun.endigovoip.com",


    };

    /**
     * Sole receiver of status, progress, history and completion callbacks. Handlers call it
     * without a null check, so it must be set before a transfer starts.
     */
    private RTCListener mRTCActivityListener;
    /**
     * Application object holding the picked items. send() assigns it, and it is assigned again
     * when the initiating side's channel opens.
     */
    private GlobalVariable mGlobalVariable;

    /**
     * Phases kept in mWebRtcStatus: ready after 'created', connecting after 'join' or 'joined',
     * transferring once a data channel opens, and missing after teardown.
     */
    private static final int WEBRTC_MISSING = 0;
    private static final int WEBRTC_READY_TO_CONNECT = 1;
    private static final int WEBRTC_CONNECTING = 2;
    private static final int WEBRTC_TRANSFERING = 3;


    private Context mContext;
    private PeerConnectionFactory factory;
    /**
     * Two peer slots, where true marks a slot that addPeer took. findEndPoint returns the first
     * free index, or 2 when both are taken.
     */
    private boolean[] endPoints = new boolean[2];
    /**
     * Holds one of the WEBRTC_* values. onStateChange reads it to tell a channel that closes
     * mid-transfer from one closed during teardown.
     */
    private int mWebRtcStatus = 0;
    /**
     * Numeric code returned by getConnectionState and overwritten by the socket and transfer
     * handlers as events arrive.
     */
    private int mConnectionStatus;

    /**
     * Peers keyed by the remote side's signaling id. The socket message handler adds an entry the
     * first time an id sends a message.
     */
    private HashMap<String, Peer> peers = new HashMap<>();

    /**
     * Filled once in onCreate and passed to every PeerConnection that the Peer constructor
     * creates.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    /**
     * Empty constraints reused for peer connections, offers and answers.
     */
    private MediaConstraints pcConstraints = new MediaConstraints();


    /**
     * Created in connectSocket and set to null in disconnectWebRtcService. sendMessage needs it to
     * be non-null.
     */
    private Socket mSocketClient;
    private String mServerSocketAddress;

    /**
     * Pin code to join when receiving, or null when sending, in which case createOrJoin emits an
     * empty room id. onCreated stores the room id that the server reports.
     */
    private String mRoomId;
    /**
     * This device's role: true sends, false receives. onCreated uses it to decide whether a newly
     * created room is expected.
     */
    private boolean mIsSendFile;
    /**
     * Set when createOrJoin has to connect first. onConnect clears it and calls createOrJoin again
     * once the socket is up.
     */
    private boolean mShouldCreateOrJoin;
    /**
     * True on the side that created the data channel and the offer, false on the side that
     * received the channel. onMessage picks the sender or receiver protocol from it.
     */
    private boolean isInitiator;
    WebRtcClientMessageHandler mSocketMessageHandler;

    /**
     * Files to send, in the same order as mSendingItems. Both lists are indexed by
     * mFileSendingIndex.
     */
    private List<File> mFilesArray;
    private ArrayList<SendingItem> mSendingItems;
    /**
     * Number of files in the task. On the sender it comes from the picked list size; on the
     * receiver it comes from the 'request' message.
     */
    private int mFileCount;
    /**
     * Number of 15728640-byte segments in the current large file. Sender and receiver compute it
     * the same way, so both stop at the same segment.
     */
    private int mSegmentCount;

    private int mFileSendingIndex;
    private int mFileReceivingIndex;
    /**
     * Byte total across all files to send, and bytes sent so far across them. Their ratio gives
     * the sender's percentage.
     */
    private long mTotalSizeOfFiles = 0;
    private long mTotalSendOffset = 0;
    /**
     * Announced length of the file being received, and bytes written to it so far across all its
     * segments.
     */
    private long mReceiveFileLength = 0;
    private long mWriteOffset = 0;
    private File mReceiveFile;
    private String mReceiveFileName;
    private JSONObject mReceiveFileInfo;
    /**
     * Stays open across 'acceptsegment' round trips, so each segment continues reading where the
     * previous one stopped.
     */
    private FileInputStream largeFileInputStream;

    /**
     * Set on the receiver when the announced length exceeds 15 MiB. It routes binary frames to the
     * segmented write path.
     */
    private boolean mIsLargeFile = false;
    /**
     * Segment counter. The sender advances it after each sent segment and the receiver after each
     * completed one; both reset it to 0 when the file ends.
     */
    private int mSegmentIndex = 0;
    /**
     * Bytes written into the current segment, and the length that segment should reach.
     * mSegmentLength starts at 15728640, and only the last segment gets the remainder.
     */
    private long mSegmentWriteOffset = 0;
    private long mSegmentLength = 0;
    /**
     * Output stream of the file being received. It is opened on the first binary frame and closed
     * once the announced length is written.
     */
    private OutputStream out;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("WebRtcService", "onCreate");
        Log.d("WebRtcService", "start contructing WebRtcClient");
        mServerSocketAddress = getResources().getString(R.string.webrtcUrl);
        mContext = getApplicationContext();
        mSocketMessageHandler = new WebRtcClientMessageHandler();
        mConnectionStatus = 0;

        // STUN entries need only a URL. The TURN entries below also carry a user name and
        // credential, for relayed connections over UDP, TCP and TCP on port 443.
        iceServers.add(new PeerConnection.IceServer("stun:23.21.150.121"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));

        iceServers.add(new PeerConnection.IceServer("stun:global.stun.twilio.com:3478?transport=udp"));
        iceServers.add(new PeerConnection.IceServer("turn:global.turn.twilio.com:3478?transport=udp",
                "TURN_USERNAME_PLACEHOLDER",
                "TURN_CREDENTIAL_PLACEHOLDER"));
        iceServers.add(new PeerConnection.IceServer("turn:global.turn.twilio.com:3478?transport=tcp",
                "TURN_USERNAME_PLACEHOLDER",
                "TURN_CREDENTIAL_PLACEHOLDER"));
        iceServers.add(new PeerConnection.IceServer("turn:global.turn.twilio.com:443?transport=tcp",
                "TURN_USERNAME_PLACEHOLDER",
                "TURN_CREDENTIAL_PLACEHOLDER"));


    }

    /**
     * Lets a bound client reach this exact service instance, so it can call send, receive and the
     * state getters.
     */
    public class WebRtcBinder extends Binder {
        public WebRtcService getService() {
            Log.d("WebRtcService", "getService()");
            return WebRtcService.this;
        }
    }

    private final IBinder mBinder = new WebRtcBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("WebRtcService", "onBind");
        String action = intent.getAction();
        if (action == null) {
            Log.w("WebRtcService", "intent action is null, perhaps bind by filetransferfragment Sender");
            Log.d("WebRtcService", "mIsSendFile = " + mIsSendFile);
        } else {
            if (action.equals("com.teltario.sharelink.sendfile")) {
                mIsSendFile = true;
            } else if (action.equals("com.teltario.sharelink.receivefile")) {
                mIsSendFile = false;
                mRoomId = intent.getStringExtra("pincode");
                Log.d("WebRtcService", "receive file with pincode " + mRoomId);
            }
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("WebRtcService", "onStartCommand");
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("com.teltario.sharelink.sendfile")) {
                mIsSendFile = true;
                mShouldCreateOrJoin = false;
                connectSocket();
            }

        } else {
            Log.e("WebRtcService", (intent == null ? "intent" : "action") + " is null, flags =" + flags + " bits =" + Integer.toBinaryString(flags));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void setListener(RTCListener listener) {
        Log.d("WebRtcService", "set listener =" + listener.toString());
        mRTCActivityListener = listener;
    }

    /**
     * Wraps a signaling payload as {to, type, payload} and emits it as a 'message' event addressed
     * to the id in 'to'. The other side's onMessage listener dispatches on 'type'.
     */
    private void sendMessage(String to, String type, JSONObject payload) throws JSONException {
        Log.d("WebRtcService", "sendMessage type =" + type + ", payload =" + payload);
        JSONObject message = new JSONObject();
        message.put("to", to);
        message.put("type", type);
        message.put("payload", payload);
        mSocketClient.emit("message", message);
    }

    /**
     * One remote device: its PeerConnection, its data channel and its slot in endPoints. It
     * observes SDP creation, connection state and data channel events, and runs the file protocol
     * for whichever role this device has.
     */
    private class Peer implements SdpObserver, PeerConnection.Observer, DataChannel.Observer {
        private PeerConnection pc;
        private String id;
        private DataChannel dc;
        private int endPoint;

        /**
         * Runs on the offering side before createOffer, so the channel is part of the offer. It
         * also marks this device as the initiator, which later sends the files.
         */
        private void createDataChannel() {
            Log.d("WebRtcService", "createDataChannel");
            isInitiator = true;
            dc = pc.createDataChannel("file_sharing", new DataChannel.Init());
            dc.registerObserver(this);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            Log.d("WebRtcService", "onCreateSuccess sdp: " + sdp);
            try {
                JSONObject payload = new JSONObject();
                payload.put("type", sdp.type.canonicalForm());
                payload.put("sdp", sdp.description);
                sendMessage(id, sdp.type.canonicalForm(), payload);
                pc.setLocalDescription(this, sdp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSetSuccess() {
            Log.d("WebRtcService", "Peer.onSetSuccess");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.e("WebRtcService", "onCreateFailure: " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.e("WebRtcService", "onSetFailure: " + s);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        /**
         * DISCONNECTED drops the peer and frees its slot, and FAILED ends the task as aborted.
         * Other states only update the status text.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d("WebRtcService", "onIceConnectionChange iceConnectionState = " + iceConnectionState);
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                mRTCActivityListener.onStatusChanged("iceConnectionState=DISCONNECTED");
                removePeer(id);
            } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                mRTCActivityListener.onStatusChanged("iceConnectionState=CONNECTED");

            } else if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
                mRTCActivityListener.onStatusChanged("iceConnectionState=CHECKING");

            } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                mRTCActivityListener.onSendFileFinish(true);
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.d("WebRtcService", "IceConnectionReceiving Change");
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Log.d("WebRtcService", "onIceCandidate " + candidate);
            // A candidate line reads 'candidate:<foundation> <component> <protocol> <priority>
            // <address> <port> typ <type>'. After the first colon, splitting on spaces puts the
            // foundation at 0, protocol at 2, address at 4 and type at 7, because the word 'typ'
            // sits at 6.
            String[] attr = candidate.sdp.split(":", 2)[1].split(" ");
            String candidateID = attr[0];
            String transportProtocal = attr[2];
            String ip = attr[4];
            String candidateType = attr[7];

            String status = "Candidate:" + candidateID + " via " + transportProtocal + " ip:" + ip + " type:" + candidateType;
            mConnectionStatus = 7;
            mRTCActivityListener.onConnectionStatusUpdate(status);
            try {
                JSONObject payload = new JSONObject();
                // 'label' is the media line index and 'id' is the media id; the remote side
                // rebuilds the IceCandidate from them.
                payload.put("label", candidate.sdpMLineIndex);
                payload.put("id", candidate.sdpMid);
                payload.put("candidate", candidate.sdp);
                sendMessage(id, "candidate", payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d("WebRtcService", "onAddStream " + mediaStream.label());
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            removePeer(id);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.d("WebRtcService", "Data channel created: " + dataChannel.label());
            isInitiator = false;
            dc = dataChannel;
            dc.registerObserver(this);
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        /**
         * Requires the factory that connectSocket creates. The new PeerConnection reports its
         * events back to this Peer.
         */
        public Peer(String id, int endPoint) {
            Log.d("WebRtcService", "new Peer: " + id + " " + endPoint);
            this.pc = factory.createPeerConnection(iceServers, pcConstraints, this);
            this.id = id;
            this.endPoint = endPoint;

            mRTCActivityListener.onStatusChanged("CONNECTING");

        }

        /**
         * Streams one whole file in 30720-byte binary frames without waiting for acknowledgements,
         * then records history and announces the next file. A 100000-byte file goes as three full
         * frames and one frame of 7840 bytes.
         */
        private void sendFile(File file, SendingItem sendingItemFile) {
            Log.d("WebRtcService", "Start sending file: " + file.getPath());
            byte[] data = new byte[30 * 1024];
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                long numRead = 0;
                long offset = 0;
                long size = file.length();
                while ((numRead = in.read(data)) != -1) {
                    offset = offset + numRead;
                    mTotalSendOffset += numRead;
                    // Only the bytes read on this pass are wrapped, so a short final chunk does
                    // not carry stale bytes left from the previous read.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, (int) numRead);
                    dc.send(new DataChannel.Buffer(byteBuffer, true));
                    // Progress spans all files: for example, 5242880 of 20971520 bytes sent gives
                    // 25.
                    int progress = (int) ((mTotalSendOffset * 100) / mTotalSizeOfFiles);
                    mConnectionStatus = 6;
                    mRTCActivityListener.onConnectionStatusUpdate("" + progress);
                }
                Log.d("WebRtcService", "Done sending file");
                in.close();
                // Reading fewer bytes than File.length reported is treated as a failure and
                // reaches the catch below.
                if (offset < size) {
                    throw new IOException("Could not completely read file " + file.getName());
                }
                // The sender's history builds its own share id from the current time and index, so
                // it can differ from the one sent in fileinfo. The sixth argument receives the
                // file length.
                mRTCActivityListener.insertHistoryData(sendingItemFile.fileShowName, sendingItemFile.mUri.toString(), sendingItemFile.mShareLinkType.getValue(), sendingItemFile.mMimiType, System.currentTimeMillis() + "-" + mFileSendingIndex, file.length(), "TX", 2);
                mFileSendingIndex += 1;
                if (mFileSendingIndex < mFileCount) {
                    Log.d("WebRtcService", "Sending " + (mFileSendingIndex + 1) + "th file..");
                    sendFileInfo(mFileSendingIndex);
                } else {
                    Log.d("WebRtcService", "File Transfer task complete.");
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Any failure closes the input and ends the whole task as aborted, so later files
                // are not sent.
                mRTCActivityListener.onSendFileFinish(true);
            }
        }

        /**
         * Announces the file at index as a JSON text frame with name, uri, content type, MIME
         * type, share id and length. The receiver must answer 'acceptFile' before any bytes
         * follow.
         */
        private void sendFileInfo(int index) {
            File sendFile = mFilesArray.get(index);
            SendingItem sendingItemFile = mSendingItems.get(index);

            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "fileinfo");
                payload.put("name", sendingItemFile.fileShowName);
                payload.put("uri", sendingItemFile.mUri.toString());
                payload.put("sharelinktype", sendingItemFile.mShareLinkType.getValue());
                // A null MIME type is sent as an empty string, so the receiver's later getString
                // on 'mimetype' still finds a value.
                payload.put("mimetype", sendingItemFile.mMimiType != null ? sendingItemFile.mMimiType : "");
                payload.put("shareid", System.currentTimeMillis() + "-" + index);
                payload.put("length", sendFile.length());
                String fileInfo = payload.toString();
                ByteBuffer b = ByteBuffer.wrap(fileInfo.getBytes());
                dc.send(new DataChannel.Buffer(b, false));
                mRTCActivityListener.onStartTransferFile(true, sendingItemFile.fileShowName, sendFile.length(), mFilesArray.get(mFileSendingIndex).getPath(), sendingItemFile.mShareLinkType);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            ByteBuffer data = buffer.data;
            // The whole buffer capacity is copied, so each frame becomes one byte array.
            byte[] bytes = new byte[data.capacity()];
            data.get(bytes);
            if (!buffer.binary) {
                String message = new String(bytes);
                Log.d("WebRtcService", "DataChannel " + dc.label() + " onMessage: " + message);
                try {
                    JSONObject json = new JSONObject(message);
                    // Receiver side: answers each control message and prepares its state before
                    // the sender streams any data.
                    if (isInitiator == false) {
                        String action = (String) json.get("action");
                        switch (action) {
                            case "request":
                                // The receiver takes the file count from the sender, and
                                // finishTaskIfAllReceived compares mFileReceivingIndex against it.
                                mFileCount = json.getInt("fileCount");
                                Log.d("WebRtcService", "mFileCount=" + mFileCount);
                                mFileReceivingIndex = 0;
                                JSONObject payload = new JSONObject();
                                payload.put("action", "acceptTask");
                                ByteBuffer b = ByteBuffer.wrap(payload.toString().getBytes());
                                dc.send(new DataChannel.Buffer(b, false));
                                break;
                            case "fileinfo":
                                Log.d("WebRtcService", "Get file info, send accepted message");
                                // The whole JSON object is kept for the history entry, which is
                                // written after the media scan.
                                mReceiveFileInfo = json;
                                mReceiveFileLength = json.getLong("length");
                                Log.d("WebRtcService", "File length = " + mReceiveFileLength);
                                mReceiveFileName = json.getString("name");
                                Log.d("WebRtcService", "File name = " + mReceiveFileName);
                                mWriteOffset = 0;
                                // Files over 15 MiB arrive in segments, each one acknowledged separately
                                if (mReceiveFileLength > 15728640L) {
                                    mIsLargeFile = true;
                                    // Rounds up. A 20971520-byte file gives one full segment plus
                                    // a remainder, so 2 segments, while 31457280 bytes divides
                                    // evenly into 2.
                                    if (mReceiveFileLength % 15728640L == 0)
                                        mSegmentCount = (int) (mReceiveFileLength / 15728640L);
                                    else
                                        mSegmentCount = (int) (mReceiveFileLength / 15728640L) + 1;
                                    mSegmentLength = 15728640L;
                                }

                                // After acceptFile, the sender chooses between whole-file and
                                // segmented sending from its own copy of the length.
                                payload = new JSONObject();
                                payload.put("action", "acceptFile");
                                b = ByteBuffer.wrap(payload.toString().getBytes());
                                dc.send(new DataChannel.Buffer(b, false));

                                // The save directory comes from the 'save.location' preference and
                                // defaults to the external storage root.
                                SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
                                String preferSDCardPath = settings.getString("save.location", Environment.getExternalStorageDirectory().getAbsolutePath());
                                mRTCActivityListener.onStartTransferFile(false, mReceiveFileName, mReceiveFileLength, preferSDCardPath + "/" + mReceiveFileName, ConstantValue.ContentType.valueOf(mReceiveFileInfo.getInt("sharelinktype")));
                                // An empty file brings no binary frames, so it is written and
                                // counted here.
                                if (mReceiveFileLength == 0) {
                                    try {
                                        File fd = new File(preferSDCardPath);
                                        if (!fd.exists()) {
                                            fd.mkdirs();
                                        }
                                        mReceiveFile = new File(fd, new File(mReceiveFileName).getName());
                                        new FileOutputStream(mReceiveFile).close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    mFileReceivingIndex += 1;
                                    finishTaskIfAllReceived();
                                }
                                break;
                            case "segmentinfo":
                                Log.d("WebRtcService", "Get segment action, send accepted message");
                                // Starting a segment resets only the per-segment count;
                                // mWriteOffset keeps running across segments.
                                mSegmentWriteOffset = 0;
                                payload = new JSONObject();
                                payload.put("action", "acceptsegment");
                                b = ByteBuffer.wrap(payload.toString().getBytes());
                                dc.send(new DataChannel.Buffer(b, false));
                                break;

                        }
                    } else if (isInitiator == true) {
                        String action = (String) json.get("action");
                        switch (action) {
                            case "acceptTask":
                                // Sending starts from the first file once the receiver accepts the
                                // task.
                                mFileSendingIndex = 0;
                                sendFileInfo(mFileSendingIndex);
                                break;
                            case "acceptFile":

                                // Uses the same strict 15 MiB threshold as the receiver, so a file
                                // of exactly 15728640 bytes goes as one stream on both sides.
                                if (mFilesArray.get(mFileSendingIndex).length() > 15728640L) {
                                    Log.d("WebRtcService", "send large file");
                                    if (mFilesArray.get(mFileSendingIndex).length() % 15728640L == 0)
                                        mSegmentCount = (int) (mFilesArray.get(mFileSendingIndex).length() / 15728640L);
                                    else
                                        mSegmentCount = (int) (mFilesArray.get(mFileSendingIndex).length() / 15728640L) + 1;

                                    Log.d("WebRtcService", "Segment Count = " + mSegmentCount);
                                    // The stream opens here and is read across later
                                    // 'acceptsegment' messages. A file that cannot be opened
                                    // reaches the FileNotFoundException handler and aborts the
                                    // task.
                                    largeFileInputStream = new FileInputStream(mFilesArray.get(mFileSendingIndex));

                                    // The first segment is sent only after the receiver replies to
                                    // this message with acceptsegment.
                                    try {
                                        JSONObject payload = new JSONObject();
                                        payload.put("action", "segmentinfo");
                                        ByteBuffer b = ByteBuffer.wrap(payload.toString().getBytes());
                                        dc.send(new DataChannel.Buffer(b, false));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    sendFile(mFilesArray.get(mFileSendingIndex), mSendingItems.get(mFileSendingIndex));
                                }

                                break;
                            case "acceptsegment":
                                // Each acceptsegment sends exactly one segment. Once mSegmentIndex
                                // has reached the count, nothing is sent.
                                if (mSegmentIndex < mSegmentCount) {
                                    Log.d("WebRtcService", "Sending " + mSegmentIndex + "th segment ...");
                                    byte[] segmentData = new byte[30 * 1024];
                                    try {
                                        long numRead = 0;
                                        long offset = 0;
                                        // Reading resumes where the previous segment stopped,
                                        // because the stream stays open between calls.
                                        while ((numRead = largeFileInputStream.read(segmentData)) != -1) {
                                            offset = offset + numRead;
                                            mTotalSendOffset += numRead;
                                            Log.v("WebRtcService", "send segment offset = " + offset + ",total file size = " + mTotalSizeOfFiles);
                                            Log.v("WebRtcService", "Total Send offset = " + mTotalSendOffset);
                                            ByteBuffer byteBuffer = ByteBuffer.wrap(segmentData, 0, (int) numRead);
                                            dc.send(new DataChannel.Buffer(byteBuffer, true));
                                            int progress = (int) ((mTotalSendOffset * 100) / mTotalSizeOfFiles);
                                            mConnectionStatus = 6;
                                            mRTCActivityListener.onConnectionStatusUpdate("" + progress);

                                            // 15728640 is 512 reads of 30720 bytes, so a segment
                                            // ends after its 512th full frame. The last segment
                                            // ends at end of file instead.
                                            if (offset == 15728640L) {
                                                Log.d("WebRtcService", "break reading, segment size threshold meet");
                                                break;
                                            }

                                        }
                                        Log.d("WebRtcService", "Done sending " + mSegmentIndex + "th segment");
                                        // After the last segment, the stream closes, the counter
                                        // resets, history is written and the next file is
                                        // announced, with no further segmentinfo.
                                        if (mSegmentIndex == mSegmentCount - 1) {
                                            largeFileInputStream.close();
                                            largeFileInputStream = null;
                                            mSegmentIndex = 0;
                                            Log.d("WebRtcService", "Done sending the large file");
                                            mRTCActivityListener.insertHistoryData(mSendingItems.get(mFileSendingIndex).fileShowName, mSendingItems.get(mFileSendingIndex).mUri.toString(), mSendingItems.get(mFileSendingIndex).mShareLinkType.getValue(), mSendingItems.get(mFileSendingIndex).mMimiType, System.currentTimeMillis() + "-" + mFileSendingIndex, mFilesArray.get(mFileSendingIndex).length(), "TX", 2);
                                            mFileSendingIndex += 1;
                                            if (mFileSendingIndex < mFileCount) {
                                                Log.d("WebRtcService", "Sending " + (mFileSendingIndex + 1) + "th file..");
                                                sendFileInfo(mFileSendingIndex);
                                            } else {
                                                Log.d("WebRtcService", "File Transfer task complete.");
                                            }
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mRTCActivityListener.onSendFileFinish(true);
                                        break;
                                    }
                                    // Otherwise the counter advances, and a new segmentinfo asks
                                    // the receiver to accept the next segment.
                                    mSegmentIndex++;
                                    try {
                                        Log.d("WebRtcService", "Send segment info to receiver");
                                        JSONObject payload = new JSONObject();
                                        payload.put("action", "segmentinfo");
                                        ByteBuffer b = ByteBuffer.wrap(payload.toString().getBytes());
                                        dc.send(new DataChannel.Buffer(b, false));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "finishTask":
                                Log.d("WebRtcService", "Recieve finish message,");
                                // The receiver has written every file, so the sender reports the
                                // task as finished, not aborted.
                                mRTCActivityListener.onSendFileFinish(false);
                                break;

                        }
                    }
                } catch (JSONException e) {
                    // Malformed control JSON, or a file that cannot be opened, ends the task as
                    // aborted.
                    e.printStackTrace();
                    mRTCActivityListener.onSendFileFinish(true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mRTCActivityListener.onSendFileFinish(true);
                }
            } else {

                // Receiver path for segmented files: each frame counts toward both the current
                // segment and the whole file.
                if (mIsLargeFile) {
                    // Frames that arrive after the segment is full are ignored until the next
                    // segmentinfo resets the segment count.
                    if (mSegmentWriteOffset < mSegmentLength) {

                        try {
                            // The first frame of the file opens the output. Later segments write
                            // to the same stream, so all segments join into one file.
                            if (out == null) {
                                Log.d("WebRtcService", "new File");
                                mConnectionStatus = 6;
                                mRTCActivityListener.onConnectionStatusUpdate("0");
                                SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
                                String preferSDCardPath = settings.getString("save.location", Environment.getExternalStorageDirectory().getAbsolutePath());

                                File fd = new File(preferSDCardPath);
                                if (!fd.exists()) {
                                    fd.mkdirs();
                                }

                                // Keep only the last path component of the name sent by the peer
                                mReceiveFile = new File(fd, new File(mReceiveFileName).getName());
                                if (mReceiveFile.exists()) {
                                    // An existing file with the same name is replaced.
                                    mReceiveFile.delete();
                                }
                                out = new BufferedOutputStream(new FileOutputStream(mReceiveFile.getAbsolutePath()));
                            }
                            out.write(bytes);
                            mSegmentWriteOffset += bytes.length;
                            mWriteOffset += bytes.length;
                            // Percentage of the current file: for example, 7864320 of 20971520
                            // bytes gives 37.
                            int progress = (int) ((mWriteOffset * 100) / mReceiveFileLength);
                            mConnectionStatus = 6;
                            mRTCActivityListener.onConnectionStatusUpdate("" + progress);

                            // Equality depends on frames lining up with segment boundaries. The
                            // sender's 30720-byte frames do, since 512 of them make exactly
                            // 15728640 bytes.
                            if (mSegmentWriteOffset == mSegmentLength) {
                                Log.d("WebRtcService", "Received file limit, send accept next segment");
                                mSegmentIndex++;
                                if (mSegmentIndex == mSegmentCount) {
                                    Log.d("WebRtcService", "File Segment receive done, now concat files");
                                    out.close();
                                    out = null;
                                    mSegmentIndex = 0;
                                    mSegmentCount = 0;
                                    mIsLargeFile = false;
                                    // The scan completes asynchronously, so the JSON is captured
                                    // now; a following fileinfo replaces mReceiveFileInfo before
                                    // the callback runs.
                                    final JSONObject temp = mReceiveFileInfo;
                                    MediaScannerConnection.scanFile(mContext, new String[]{mReceiveFile.getAbsolutePath()}, null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                public void onScanCompleted(String path, Uri uri) {
                                                    Log.d("ShareLnk_Scanner", "file " + path
                                                            + " was scanned seccessfully: " + uri);

                                                    Uri scanuri = Uri.fromFile(new File(path));
                                                    String uriString = scanuri.toString();
                                                    Log.d("WebRtcService", "insert uri = " + uriString);

                                                    try {
                                                        // History records a file URI built from the scanned
                                                        // path, not the URI the sender announced.
                                                        mRTCActivityListener.insertHistoryData(temp.getString("name"), uriString, temp.getInt("sharelinktype"), temp.getString("mimetype"), temp.getString("shareid"), temp.getLong("length"), "RX", 2);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    Log.d("WebRtcService", "Done Scan");
                                    // The file counts as received as soon as it is closed, not
                                    // when the scan finishes.
                                    mFileReceivingIndex += 1;

                                } else {
                                    Log.d("WebRtcService", "Prepare to receive next Segment");
                                    // The segment about to start is the last one, so its expected
                                    // length shrinks to whatever is left of the file.
                                    if (mSegmentIndex == mSegmentCount - 1) {
                                        Log.d("WebRtcService", "last segment");
                                        // Only the final segment may be shorter. For example, a
                                        // 41943040-byte (40 MiB) file gives a count of 3 and
                                        // segment lengths of 15, 15 and 10 MiB, so the last one is
                                        // 41943040 - 2 * 15728640 = 10485760 bytes.
                                        mSegmentLength = mReceiveFileLength - 15728640L * mSegmentIndex;
                                    }
                                }
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // Receiver path for files up to 15 MiB: frames are written until the announced
                    // length is reached, and any further frames are ignored.
                    if (mWriteOffset < mReceiveFileLength) {
                        try {
                            if (out == null) {
                                Log.d("WebRtcService", "new File");
                                SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
                                String preferSDCardPath = settings.getString("save.location", Environment.getExternalStorageDirectory().getAbsolutePath());

                                File fd = new File(preferSDCardPath);
                                if (!fd.exists()) {
                                    fd.mkdirs();
                                }

                                // Keep only the last path component of the name sent by the peer
                                mReceiveFile = new File(fd, new File(mReceiveFileName).getName());
                                if (mReceiveFile.exists()) {
                                    mReceiveFile.delete();
                                }
                                out = new BufferedOutputStream(new FileOutputStream(mReceiveFile.getAbsolutePath()));
                            }
                            out.write(bytes);
                            mWriteOffset += bytes.length;

                            int progress = (int) ((mWriteOffset * 100) / mReceiveFileLength);
                            mConnectionStatus = 6;
                            mRTCActivityListener.onConnectionStatusUpdate("" + progress);
                            // Reaching exactly the announced length closes the file, then starts
                            // the media scan and the history entry.
                            if (mWriteOffset == mReceiveFileLength) {
                                out.close();
                                out = null;
                                final JSONObject temp = mReceiveFileInfo;
                                MediaScannerConnection.scanFile(mContext, new String[]{mReceiveFile.getAbsolutePath()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.d("ShareLnk_Scanner", "file " + path
                                                        + " was scanned seccessfully: " + uri);

                                                Uri scanuri = Uri.fromFile(new File(path));
                                                String uriString = scanuri.toString();
                                                Log.d("WebRtcService", "insert uri = " + uriString);

                                                try {
                                                    mRTCActivityListener.insertHistoryData(temp.getString("name"), uriString, temp.getInt("sharelinktype"), temp.getString("mimetype"), temp.getString("shareid"), temp.getLong("length"), "RX", 2);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                Log.d("WebRtcService", "Done");
                                // The count goes up before the finish check below, so the last
                                // file's final frame triggers finishTask.
                                mFileReceivingIndex += 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // This check runs after every binary chunk.
                finishTaskIfAllReceived();
            }
        }

        /**
         * Once every announced file is written, "finishTask" tells the sender to finish, and this
         * side reports completion as not aborted.
         */
        private void finishTaskIfAllReceived() {
            // Compares with >=, so once the last announced file is in, every later call also
            // finishes. Until then mFileReceivingIndex stays below mFileCount and the check does
            // nothing.
            if (mFileReceivingIndex >= mFileCount) {
                Log.d("WebRtcService", "Receive File Done, disconnect WebRtcService.");
                JSONObject payload = new JSONObject();
                try {
                    payload.put("action", "finishTask");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                ByteBuffer b = ByteBuffer.wrap(payload.toString().getBytes());
                // The receiver sends finishTask over the channel before reporting locally, so the
                // sender can end its side as well.
                dc.send(new DataChannel.Buffer(b, false));
                Log.d("WebRtcService", "send finishTask, disconnect WebtcService");
                mRTCActivityListener.onSendFileFinish(false);

            }
        }

        @Override
        public void onStateChange() {
            Log.d("WebRtcService", "DataChannel onStateChange " + dc.label() + ": " + dc.state().name());
            if (dc.state() == DataChannel.State.OPEN) {

                mWebRtcStatus = WEBRTC_TRANSFERING;

                if (isInitiator) {
                    Log.d("WebRtcService", "Send transfer request");
                    mGlobalVariable = (GlobalVariable) mContext.getApplicationContext();
                    JSONObject payload = new JSONObject();

                    // The sender's own count is the picked list size. After a successful
                    // prepareSendFileList, that list maps one to one onto mFilesArray.
                    mFileCount = mGlobalVariable.mMultipleTypeItemList.size();

                    try {
                        payload.put("action", "request");
                        payload.put("fileCount", mGlobalVariable.mMultipleTypeItemList.size());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String fileInfo = payload.toString();
                    ByteBuffer b = ByteBuffer.wrap(fileInfo.getBytes());
                    dc.send(new DataChannel.Buffer(b, false));
                }
            } else if (dc.state() == DataChannel.State.CLOSING) {
                Log.d("WebRtcService", "datachannel closing, mWebRtcStatus = " + mWebRtcStatus);
                if (mWebRtcStatus == WEBRTC_TRANSFERING) {
                    Log.e("WebRtcService", "error, datachannel closing when connected, call sendfilefinish");
                    mRTCActivityListener.onSendFileFinish(false);
                }
            }
        }

        @Override
        public void onBufferedAmountChange(long l) {
        }

        /**
         * Closes the data channel and detaches this Peer as its observer. disconnectWebRtcService
         * disposes the PeerConnection right after.
         */
        private void disconnectPeer() {
            Log.d("WebRtcService", "peer disconnect");
            if (dc != null) {
                dc.close();
                Log.d("WebRtcService", "dc closed");
                dc.unregisterObserver();
                Log.d("WebRtcService", "dc unregisterObserver ed");

            }
            if (pc != null) {
            }
        }
    }

    /**
     * One handler per signaling message type. The payload is null for 'init'.
     */
    private interface Command {
        public void execute(String peerId, JSONObject payload) throws JSONException;
    }

    /**
     * Handles 'init': this side adds the data channel and creates the offer, so it becomes the
     * file sender. The offer leaves through onCreateSuccess.
     */
    private class CreateOfferCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws JSONException {
            Log.d("WebRtcService", "CreateOfferCommand");
            Peer peer = peers.get(peerId);
            peer.createDataChannel();
            peer.pc.createOffer(peer, pcConstraints);
        }
    }

    /**
     * Handles 'offer': the remote SDP must be set before createAnswer can build the answer, which
     * goes back through onCreateSuccess.
     */
    private class CreateAnswerCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws JSONException {
            Log.d("WebRtcService", "CreateAnswerCommand");
            Peer peer = peers.get(peerId);

            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp")
            );

            peer.pc.setRemoteDescription(peer, sdp);
            peer.pc.createAnswer(peer, pcConstraints);
        }
    }

    /**
     * Handles 'answer' on the offering side, which completes the SDP exchange.
     */
    private class SetRemoteSDPCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws JSONException {
            Log.d("WebRtcService", "SetRemoteSDPCommand");
            Peer peer = peers.get(peerId);
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp")
            );
            peer.pc.setRemoteDescription(peer, sdp);
        }
    }

    /**
     * A candidate that arrives before any remote description is set is dropped, not added. The
     * field names match those written in onIceCandidate.
     */
    private class AddIceCandidateCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws JSONException {
            Log.d("WebRtcService", "AddIceCandidateCommand");
            PeerConnection pc = peers.get(peerId).pc;
            if (pc.getRemoteDescription() != null) {
                IceCandidate candidate = new IceCandidate(
                        payload.getString("id"),
                        payload.getInt("label"),
                        payload.getString("candidate")
                );
                pc.addIceCandidate(candidate);
            }
        }
    }

    /**
     * Socket.io event listeners for the signaling server, plus the map from signaling message type
     * to Command.
     */
    private class WebRtcClientMessageHandler {
        private HashMap<String, Command> commandMap;

        private WebRtcClientMessageHandler() {
            commandMap = new HashMap<String, Command>();
            commandMap.put("init", new CreateOfferCommand());
            commandMap.put("offer", new CreateAnswerCommand());
            commandMap.put("answer", new SetRemoteSDPCommand());
            commandMap.put("candidate", new AddIceCandidateCommand());
        }

        public Emitter.Listener onMessage = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Each message names its sender in 'from'. Every type except 'init' also carries a
                // 'payload' object.
                JSONObject data = (JSONObject) args[0];
                try {
                    Log.d("WebRtcService", "Signaling onMessage " + args[0]);
                    String from = data.getString("from");
                    String type = data.getString("type");
                    JSONObject payload = null;
                    if (!type.equals("init")) {
                        payload = data.getJSONObject("payload");
                    }
                    // An unknown sender gets a Peer before its command runs, so every command
                    // finds its peer in the map.
                    if (!peers.containsKey(from)) {
                        int endPoint = findEndPoint();
                        Log.d("WebRtcService", "endPoint now is " + endPoint);
                        // When both slots are taken, findEndPoint returns 2, which becomes slot 0.
                        // The next check therefore always passes, and a new sender is always
                        // added.
                        if (endPoint == 2) {
                            endPoint = 0;
                            Log.d("WebRtcService", "Change endPoint to " + endPoint);
                        }
                        if (endPoint != 2) {
                            addPeer(from, endPoint);
                            Log.i("WebRtcService", "onMessage type = " + type);
                            commandMap.get(type).execute(from, payload);

                        }
                    } else {
                        Log.i("WebRtcService", "onMessage type = " + type);
                        commandMap.get(type).execute(from, payload);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * Any socket error ends the attempt by disconnecting the socket.
         */
        public Emitter.Listener onError = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("WebRtcService", "onError, error = " + args[0]);
                mSocketClient.disconnect();
            }
        };

        /**
         * A socket disconnect ends the task as aborted, whatever stage it had reached.
         */
        public Emitter.Listener onDisconnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.w("WebRtcService", "onDisconnect, reason = " + args[0]);
                mConnectionStatus = 0;
                mRTCActivityListener.onConnectionStatusUpdate("FileTransfer end. Socket disconnect:" + args[0]);
                mRTCActivityListener.onSendFileFinish(true);

            }


        };

        /**
         * A full room stops the attempt: the status text names the room, and the socket
         * disconnects.
         */
        public Emitter.Listener onFull = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.w("WebRtcService", "onFull, room = " + args[0]);
                mConnectionStatus = 1;
                mRTCActivityListener.onConnectionStatusUpdate("Room " + args[0] + "is full.");
                mSocketClient.disconnect();

            }
        };

        /**
         * On 'joined', an 'init' message goes to the id in the event data. That side's
         * CreateOfferCommand then creates the data channel and the offer.
         */
        public Emitter.Listener onJoined = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("WebRtcService", "onJoined");
                mConnectionStatus = 3;
                mWebRtcStatus = WEBRTC_CONNECTING;
                try {
                    JSONObject data = (JSONObject) args[0];
                    String id = data.getString("id");
                    String roomId = data.getString("room");
                    Log.d("WebRtcService", "onJoined: " + id + " has joined room = " + roomId);
                    Log.d("WebRtcService", "send create connection request");
                    sendMessage(id, "init", data);
                    mRTCActivityListener.onConnectionStatusUpdate(mContext.getResources().getString(R.string.webrtc_text_message_join_room_successful, roomId));
                } catch (JSONException e) {
                    Log.e("WebRtcService", "Failed to send 'init' request. \n" + e.getMessage());
                }

            }
        };
        /**
         * On 'join', another device has asked to enter the room. This side moves to the connecting
         * phase and tells the listener that sending is about to start.
         */
        public Emitter.Listener onJoin = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("WebRtcService", "onJoin");
                try {
                    JSONObject data = (JSONObject) args[0];
                    String id = data.getString("id");
                    String roomId = data.getString("room");
                    mWebRtcStatus = WEBRTC_CONNECTING;
                    mRTCActivityListener.onStartSendFile();
                    Log.d("WebRtcService", "onJoin:" + id + " made a request to join room = " + roomId);
                    mRTCActivityListener.onConnectionStatusUpdate(mContext.getResources().getString(R.string.webrtc_text_message_create_room_successful, roomId ));
                } catch (JSONException e) {
                    Log.e("WebRtcService", "Failed to send 'init' request. \n" + e.getMessage());
                }

            }
        };
        /**
         * On 'created', a new room exists. A sender stores the room id and shows it as the pin,
         * while a receiver, which wanted an existing room, reports the pin as not found.
         */
        public Emitter.Listener onCreated = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("WebRtcService", "onCreated");
                if ( mIsSendFile == false ){
                    Log.d("WebRtcService", "wrong room number");
                    mRTCActivityListener.onPincodeNotFound();
                } else {
                    mConnectionStatus = 2;
                    mWebRtcStatus = WEBRTC_READY_TO_CONNECT;
                    try {
                        JSONObject data = (JSONObject) args[0];
                        String id = data.getString("id");
                        String roomId = data.getString("room");
                        Log.d("WebRtcService", "onCreated:" + id + " has created room " + roomId);
                        mRoomId = roomId;
                        mRTCActivityListener.onSendFileReady(roomId, mFilesArray.size(), mTotalSizeOfFiles);
                        mRTCActivityListener.onConnectionStatusUpdate(mContext.getResources().getString(R.string.webrtc_text_message_get_pincode,roomId));

                    } catch (JSONException e) {
                        Log.e("WebRtcService", "Failed to send 'init' request. \n" + e.getMessage());
                    }
                }

            }
        };

        /**
         * The room request is emitted here only when createOrJoin deferred it; a connect started
         * from onStartCommand just waits for send().
         */
        public Emitter.Listener onConnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("WebRtcService", "on Socket Connected");
                if (mShouldCreateOrJoin) {
                    mShouldCreateOrJoin = false;
                    createOrJoin();
                }
            }
        };
    }

    /**
     * Builds a new socket for the server URL, prepares the WebRTC globals and a single
     * PeerConnectionFactory, then replaces every listener before connecting. Calling off() first
     * keeps a handler from being registered twice.
     */
    private void connectSocket() {
        Log.d("WebRtcService", "WebRtcService Socket connect()");

        try {
            mSocketClient = IO.socket(mServerSocketAddress);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Global initialization must come before the factory is created, and the factory must
        // exist before any Peer is built.
        PeerConnectionFactory.initializeAndroidGlobals(mContext, true, true, false);
        if (factory == null) {
            factory = new PeerConnectionFactory();
        }
        mSocketClient.off();
        Log.d("WebRtcService", "=============== mSocketClient register listner");

        mSocketClient.on("message", mSocketMessageHandler.onMessage);
        mSocketClient.on("connect", mSocketMessageHandler.onConnect);
        mSocketClient.on("created", mSocketMessageHandler.onCreated);
        mSocketClient.on("join", mSocketMessageHandler.onJoin);
        mSocketClient.on("joined", mSocketMessageHandler.onJoined);
        mSocketClient.on("full", mSocketMessageHandler.onFull);
        mSocketClient.on("disconnect", mSocketMessageHandler.onDisconnect);
        mSocketClient.on("error", mSocketMessageHandler.onError);
        mSocketClient.connect();

    }

    /**
     * Emits 'create or join' only on a connected socket. Otherwise it sets the deferred flag and
     * connects, and onConnect calls back here. A null room id goes out as an empty string.
     */
    private void createOrJoin() {
        if (mSocketClient == null || mSocketClient.connected() == false) {
            Log.d("WebRtcService", "create or join, socket not connected.");
            mShouldCreateOrJoin = true;
            connectSocket();
        } else {
            Log.d("WebRtcService", "create or join, room = " + mRoomId);
            mConnectionStatus = 1;
            String roomId = mRoomId;
            if (roomId == null) {
                roomId = "";
                mRTCActivityListener.onConnectionStatusUpdate(mContext.getResources().getString(R.string.webrtc_text_message_wait_for_socket_connection));
            } else {
                mRTCActivityListener.onConnectionStatusUpdate(mContext.getResources().getString(R.string.webrtc_text_message_joining_with_pincode, roomId));
            }
            mSocketClient.emit("create or join", roomId);
        }
    }

    /**
     * Registers the peer under its signaling id and marks its slot as taken.
     */
    private Peer addPeer(String id, int endPoint) {
        Log.d("WebRtcService", "add Peer");
        Peer peer = new Peer(id, endPoint);
        peers.put(id, peer);

        // The slot stays marked until removePeer or disconnectWebRtcService frees it.
        endPoints[endPoint] = true;
        return peer;
    }



    /**
     * Returns 0 or 1 for the first free slot, or 2 when both are taken.
     */
    private int findEndPoint() {
        for (int i = 0; i < endPoints.length; i++) if (!endPoints[i]) return i;
        return endPoints.length;
    }

    /**
     * Disposes the connection, drops the map entry and frees the slot. The id must already be in
     * the map.
     */
    private void removePeer(String id) {
        Log.d("WebRtcService", "removePeer");
        Peer peer = peers.get(id);
        peer.pc.dispose();
        peers.remove(peer.id);
        Log.d("WebRtcService", "peer.pc.dispose()");
        endPoints[peer.endPoint] = false;
    }

    /**
     * Callbacks to the UI. onSendFileFinish receives true on failures and false on completion, on
     * both the sending and receiving sides.
     */
    public interface RTCListener {
        void onStartTransferFile(boolean isSending, String fileShowName, long totalFileSize, String filePath, ConstantValue.ContentType contentType );

        void onPincodeNotFound();

        void onStartSendFile();

        void onSendFileReady(String roomId, int size, long filesByteLength);

        void onStatusChanged(String newStatus);

        void onConnectionStatusUpdate(String text);

        void onSendFileFinish(boolean aborted);

        /**
         * Called with the file length as the sixth argument, direction 'TX' or 'RX', and 2 as the
         * last argument.
         */
        void insertHistoryData(String fileName, String uri, int shareLinkType, String mimetype, String shareId, long createdAtInMillisecond, String tx, int i);

    }

    /**
     * Reads an APK archive's application label and appends '.apk'. Returns null when the archive
     * cannot be parsed or when anything throws.
     */
    private static String getApkName(Context context, String apkPath) {
        String apkName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_ACTIVITIES);
            if (info != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                apkName = appInfo.loadLabel(pm).toString() + ".apk";
            }
        } catch (Throwable e) {
            return null;
        }
        return apkName;
    }

    /**
     * Turns each picked item into a SendingItem and a File, keeps both lists in the same order,
     * and adds each file's size to mTotalSizeOfFiles. If an item yields no path, it shows a toast,
     * clears the files and the total, and returns null. An item with any scheme other than content
     * or file returns null at once.
     */
    private ArrayList<SendingItem> prepareSendFileList() {
        ContentResolver cr = mContext.getContentResolver();
        ArrayList<SendingItem> retItemArray = new ArrayList<>();

        for (MultipleTypeItem item : mGlobalVariable.mMultipleTypeItemList) {

            ConstantValue.ContentType shareLinkType = item.getContentType();
            int pickerType = item.getPickerType();
            Uri uri = item.getUri();
            String aPathString = null;
            String showName = null;
            String contentMIMEType = null;
            if (uri.getScheme().compareToIgnoreCase("content") == 0) {

                // For content URIs the path comes from the DATA column. With no such column, or a
                // null value, aPathString stays null and the whole list is rejected below.
                contentMIMEType = cr.getType(uri);
                Cursor cursor = mContext.getContentResolver().query(uri,
                        null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    if (-1 == cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)) {

                        cursor.close();
                    } else {

                        int column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        aPathString = cursor.getString(column_index);
                        if (aPathString == null) {

                            cursor.close();
                        } else {
                            cursor.close();
                            final File file = new File(aPathString);
                            if (!file.exists()) {
                            }

                            final Uri uri_t = Uri.fromFile(file);
                            aPathString = uri_t.getPath();
                        }
                    }
                } else {
                    Log.d("WebRtcService", "uri = " + uri);
                    Log.d("WebRtcService", "Can not get the uri in content resolver !");
                }

            } else if (uri.getScheme().compareToIgnoreCase("file") == 0) {
                // Directories are marked with a folder MIME type; plain files keep a null type.
                if (new File(uri.getPath()).isDirectory()) {
                    contentMIMEType = "application/com.teltario.sharelink.folder";
                }
                aPathString = uri.getPath();
                // The storage root gets a display name from resources instead of its last path
                // segment.
                if (uri.getPath().equals("/storage/emulated/0")) {
                    showName = mContext.getString(R.string.full_sdcard_name);
                } else {
                    showName = uri.getLastPathSegment();
                }
                // An APK shows its application label when the archive can be read, and keeps its
                // file name otherwise.
                if (showName != null && showName.toLowerCase().endsWith(".apk")) {
                    String aApkDisplayName = getApkName(mContext, aPathString);

                    if (aApkDisplayName != null) {
                        Log.i("apk name = ", aApkDisplayName);
                        showName = new String(aApkDisplayName);
                    }
                }
            } else {
                return null;
            }

            if (aPathString != null) {

                Log.d("WebRtcService", "file path = " + aPathString);

                SendingItem sendingItem = new SendingItem(shareLinkType, uri);
                sendingItem.mMimiType = contentMIMEType;
                sendingItem.setPickerType(pickerType);

                File file = new File(aPathString);
                mTotalSizeOfFiles += file.length();
                mFilesArray.add(file);
                // Content items have no display name yet, so they use the file's own name.
                if (showName == null) {
                    showName = file.getName();
                }
                sendingItem.fileShowName = showName;

                retItemArray.add(sendingItem);
            } else {
                // One unresolved item cancels the whole selection.
                Toast.makeText(mContext, R.string.select_file_dialog_multiples_toast_short, Toast.LENGTH_LONG).show();

                mTotalSizeOfFiles = 0;
                mFilesArray.clear();
                retItemArray = null;
                break;
            }

        }

        return retItemArray;
    }

    /**
     * Resets the send state, resolves the picked items and asks for a room with an empty id.
     * Nothing happens when an item cannot be resolved. mGlobalVariable must be set here, before
     * prepareSendFileList reads it.
     */
    public void send() {
        mIsSendFile = true;
        mRoomId = null;
        mGlobalVariable = (GlobalVariable) mContext.getApplicationContext();
        mFilesArray = new ArrayList<File>();
        mTotalSizeOfFiles = 0;
        mTotalSendOffset = 0;
        mSendingItems = prepareSendFileList();
        if (mSendingItems == null) {
            return;
        }
        createOrJoin();
    }

    /**
     * Joins the room named by the pin code as the receiving side.
     */
    public void receive(String pinCode) {
        mIsSendFile = false;
        mRoomId = pinCode;
        createOrJoin();
    }

    public int getConnectionState() {
        return mConnectionStatus;
    }

    public int getTransferState() {
        return mWebRtcStatus;
    }
    /**
     * Lets the client override the phase, which changes how a closing data channel is reported.
     */
    public void setTransferState(int status) {
        mWebRtcStatus = status;
    }
    /**
     * Returns the item being sent, or null once every file is sent. send() must have succeeded
     * first, so that the list exists.
     */
    public SendingItem getSendingFileInfo() {
        if ( mFileSendingIndex < mSendingItems.size() ) {
            return mSendingItems.get(mFileSendingIndex);
        }
        else return null;
    }

    /**
     * Returns the path of the file being sent, or null once every file is sent.
     */
    public String getSendingPath() {
        if ( mFileSendingIndex < mFilesArray.size() ) {
            File file = mFilesArray.get(mFileSendingIndex);
            return file.getPath();
        } else return null;
    }

    /**
     * Status drops to WEBRTC_MISSING first, so a data channel that closes during this teardown is
     * not reported as a failed transfer. The socket's disconnect event calls this again from
     * socket.io's own thread, so one call runs at a time.
     */
    public synchronized void disconnectWebRtcService() {
        mWebRtcStatus = WEBRTC_MISSING;
        Log.d("WebRtcService", "disconnectWebRtcService, peers length = " + peers.size());
        // Each peer's channel closes, its connection is disposed and its slot is freed before the
        // map is cleared.
        for (Peer peer : peers.values()) {
            if (peer != null) {
                peer.disconnectPeer();
                peer.pc.dispose();
                endPoints[peer.endPoint] = false;
            }
        }
        peers.clear();
        // A partly received file is closed where it stopped, and the stream is cleared so the next
        // file opens a fresh one.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
        }
        if (largeFileInputStream != null) {
            try {
                largeFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            largeFileInputStream = null;
        }
        // Listeners come off after the disconnect, and the null socket makes the next createOrJoin
        // connect anew.
        if (mSocketClient != null) {
            mSocketClient.disconnect();
            Log.d("WebRtcService", "mSocketDisconnect()");
            mSocketClient.off();
            Log.d("WebRtcService", "=============== mSocketClient UNREGISTER listner");
            Log.d("WebRtcService", " mSocketClient.close();");
            mSocketClient = null;

        }


    }




    @Override
    public void onDestroy() {
        Log.w("WebRtcService", "onDestory");
        super.onDestroy();
    }
}
