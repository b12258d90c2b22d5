// Stand-in for the customer's app, the second party of a remote recording (it runs on the
// customer's phone and meets this app in the video cloud's room and the room's IM group). The
// tests and the start console drive it: it enters the room (publishing its camera), joins the
// group, answers the agent's role message with its role and acknowledges every other message of
// the agent (the group's owner) by sending it back unchanged, leaving other customers' unanswered; on request it confirms a step, sends images and covers
// its camera.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCRoom;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CustomerApp {
    /** The application both apps belong to. */
    public static final int SDK_APP_ID = 1400091889;
    private static final String ROLE_INFO = "msgRoleInfo", TRANSFER = "msgTransferController", JUMP_TO_PAGE = "msgJumpToPageInPdfFile";

    private final String userId, name, address, userSig;
    private final int role;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private int roomId;
    private boolean inRoom, inGroup;
    private volatile boolean cameraCovered;

    private final TRTCRoom.Member member = new TRTCRoom.Member() {
        @Override
        public String userId() {
            return userId;
        }

        @Override
        public TRTCCloudDef.TRTCVideoFrame captureFrame() {
            TRTCCloudDef.TRTCVideoFrame frame = TRTCRoom.pattern(320, 240, userId.hashCode(), System.currentTimeMillis() / 200);
            if (cameraCovered) { // black: luma 16, no colour
                Arrays.fill(frame.data, 0, 320 * 240, (byte) 16);
                Arrays.fill(frame.data, 320 * 240, frame.data.length, (byte) 128);
            }
            return frame;
        }

        @Override
        public void onMemberEnter(String userId) {
        }

        @Override
        public void onMemberLeave(String userId, int reason) {
        }

        @Override
        public void onCustomCmd(String userId, int cmdId, int seq, byte[] data) {
        }
    };

    private final IMCloud.Endpoint endpoint = msg -> mainHandler.post(() -> onMessage(msg));

    /**
     * A customer of the given role (2 policyholder, 3 insured); the name and address go into its
     * role message, so they must not be empty or hold '&'.
     */
    public CustomerApp(String userId, int role, String name, String address) {
        this.userId = userId;
        this.role = role;
        this.name = name;
        this.address = address;
        userSig = TRTCRoom.userSig(SDK_APP_ID, userId, 24 * 3600);
    }

    /** Enters the video room; false when the room refuses the user. */
    public boolean enterRoom(int roomId) {
        if (roomId <= 0 || TRTCRoom.checkUserSig(SDK_APP_ID, userId, userSig) != null) {
            return false;
        }
        this.roomId = roomId;
        inRoom = TRTCRoom.enter(roomId, member) != null;
        return inRoom;
    }

    /** Logs in to IM and joins the room's group; false while the group does not exist. */
    public boolean joinGroup(int roomId) {
        this.roomId = roomId;
        IMCloud.login(userId, endpoint);
        inGroup = IMCloud.joinGroup(userId, String.valueOf(roomId)) == 0;
        return inGroup;
    }

    /** Enters the room and joins its group. */
    public boolean join(int roomId) {
        return enterRoom(roomId) && joinGroup(roomId);
    }

    /** The customer has finished the step (1-based, as the agent's messages count): hands control back. */
    public void confirm(int bigPhaseStep, int littlePhaseStep) {
        send(TRANSFER + "&0&" + bigPhaseStep + "&" + littlePhaseStep + "&" + address);
    }

    /** Sends a text to the group; false when it could not be sent. */
    public boolean send(String text) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        return send(elem);
    }

    /** Sends an image (e.g. the customer's signature) to the group. */
    public boolean sendImage(File image) {
        TIMImageElem elem = new TIMImageElem();
        elem.setPath(image.getAbsolutePath());
        return send(elem);
    }

    /** The customer covers the phone's camera (it sends black pictures) or uncovers it. */
    public void coverCamera(boolean covered) {
        cameraCovered = covered;
    }

    /** Leaves the room and the group. */
    public void leave() {
        if (inRoom) {
            TRTCRoom.leave(roomId, member, 0);
            inRoom = false;
        }
        if (inGroup) {
            IMCloud.quitGroup(userId, String.valueOf(roomId));
            inGroup = false;
        }
        IMCloud.logout(userId, endpoint);
    }

    /** The texts received from the group so far. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private boolean send(TIMElem elem) {
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        return inGroup && IMCloud.send(userId, TIMConversationType.Group, String.valueOf(roomId), msg) == 0;
    }

    private void onMessage(TIMMessage msg) {
        for (int i = 0; i < msg.getElementCount(); i++) {
            if (!(msg.getElement(i) instanceof TIMTextElem)) {
                continue;
            }
            String text = ((TIMTextElem) msg.getElement(i)).getText();
            received.add(text);
            if (!msg.getSender().equals(IMCloud.owner(String.valueOf(roomId)))) {
                continue;
            }
            if (text.startsWith(ROLE_INFO)) {
                send(ROLE_INFO + "&0&" + role + "&" + name + "&" + address);
            } else if (text.startsWith("msg") && !text.startsWith(TRANSFER) && !text.startsWith(JUMP_TO_PAGE)) {
                send(text);
            }
        }
    }
}
