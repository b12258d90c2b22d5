/*
 * Singleton wrapping the Tencent IM SDK and a whiteboard controller for one classroom. Callers run
 * init, then login, which stores the user id and signature, then createClassroom if needed, then
 * joinClassroom. A join stores the group id, registers the SDK message listener and starts the
 * whiteboard with the stored credentials. Group sends go to the stored group and fail locally
 * before a join. Incoming messages pass through dispatch to the one registered TICMessageListener.
 */
package com.galravo.rtc2.im;

import android.content.Context;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.teduboard.TEduBoardController;

import java.util.List;

/**
 * The room's classroom: the IM group named by the class id, its messages and its whiteboard.
 * Callbacks arrive on the main thread.
 */
public class IMManager {
    /** The module named in error callbacks. */
    public static final String MODULE_IM = "IM";

    /**
     * Result callback for the asynchronous calls here: onError gets MODULE_IM plus the SDK code
     * and description, and onSuccess gets the created group id, the sent message or null.
     */
    public interface TICCallback {
        void onSuccess(Object data);

        void onError(String module, int errCode, String errMsg);
    }

    public interface TICMessageListener {
        /** Every message, whatever its parts. */
        void onTICRecvMessage(TIMMessage msg);

        /**
         * Text and custom parts of non-group messages; each part of a message makes its own call.
         */
        void onTICRecvTextMessage(String fromUserId, String text);

        void onTICRecvCustomMessage(String fromUserId, byte[] data);

        void onTICRecvGroupTextMessage(String fromUserId, String text);

        void onTICRecvGroupCustomMessage(String fromUserId, byte[] data);
    }

    private static IMManager instance;

    /**
     * sdkAppId is set by init, userId and userSig by a successful login, and groupId by a
     * successful join; joinClassroom and sendGroupMessage read them later.
     */
    private int sdkAppId;
    private String userId;
    private String userSig;
    private String groupId;
    private TEduBoardController boardController;
    private TICMessageListener messageListener;
    /**
     * One fixed listener object, so the SDK can remove the same instance that was added.
     */
    private final TIMMessageListener timMessageListener = this::dispatch;

    public static synchronized IMManager getInstance() {
        if (instance == null) {
            instance = new IMManager();
        }
        return instance;
    }

    /** Starts IM for the application; the whiteboard exists from here on. */
    public void init(Context context, int sdkAppId) {
        this.sdkAppId = sdkAppId;
        TIMManager.getInstance().init(context, sdkAppId);
        // The controller is created here but only started in joinClassroom; getBoardController
        // returns null before init.
        boardController = new TEduBoardController(context);
    }

    public void login(String userId, String userSig, TICCallback callback) {
        TIMManager.getInstance().login(userId, userSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE_IM, code, desc);
            }

            @Override
            public void onSuccess() {
                // Credentials are stored only after the login succeeds, so a failed login leaves
                // the earlier ones in place for the whiteboard.
                IMManager.this.userId = userId;
                IMManager.this.userSig = userSig;
                callback.onSuccess(null);
            }
        });
    }

    /** Creates the classroom's group; 10021/10025 when it exists already. */
    public void createClassroom(int classId, TICCallback callback) {
        // The group id is the class id in decimal, so class 1234 becomes group "1234", the same id
        // joinClassroom applies to.
        TIMGroupManager.getInstance().createGroup(String.valueOf(classId), new TIMValueCallBack<String>() {
            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE_IM, code, desc);
            }

            @Override
            public void onSuccess(String id) {
                callback.onSuccess(id);
            }
        });
    }

    /** Joins the classroom's group (10015 when there is none), then starts its whiteboard. */
    public void joinClassroom(TICClassroomOption option, TICCallback callback) {
        String id = String.valueOf(option.classId);
        // The empty string is the reason sent with the join request.
        TIMGroupManager.getInstance().applyJoinGroup(id, "", new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE_IM, code, desc);
            }

            @Override
            public void onSuccess() {
                groupId = id;
                // Removing before adding keeps the listener registered only once when a classroom
                // is joined again.
                TIMManager.getInstance().removeMessageListener(timMessageListener);
                TIMManager.getInstance().addMessageListener(timMessageListener);
                boardController.addCallback(option.boardCallback);
                // Whiteboard auth uses the sdkAppId from init and the user from the last
                // successful login, so both must come before the join.
                boardController.init(new TEduBoardController.TEduBoardAuthParam(sdkAppId, userId, userSig),
                        option.classId, option.boardInitPara);
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Only one listener is kept; a new call replaces the old one.
     */
    public void addMessageListener(TICMessageListener listener) {
        messageListener = listener;
    }

    /**
     * Also detaches from the SDK, so messages stop arriving until the next joinClassroom registers
     * again.
     */
    public void removeIMMessageListener() {
        messageListener = null;
        TIMManager.getInstance().removeMessageListener(timMessageListener);
    }

    public void sendGroupTextMessage(String text, TICCallback callback) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        sendGroupMessage(elem, callback);
    }

    public void sendImageMessage(String path, TICCallback callback) {
        TIMImageElem elem = new TIMImageElem();
        elem.setPath(path);
        sendGroupMessage(elem, callback);
    }

    /** The whiteboard, there from init on. */
    public TEduBoardController getBoardController() {
        return boardController;
    }

    private void sendGroupMessage(TIMElem elem, TICCallback callback) {
        // With no joined group there is nothing to address, so the callback fails at once with -1
        // and no request is sent.
        if (groupId == null) {
            callback.onError(MODULE_IM, -1, "未加入课堂");
            return;
        }
        TIMMessage message = new TIMMessage();
        message.addElement(elem);
        TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId).sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE_IM, code, desc);
            }

            @Override
            public void onSuccess(TIMMessage msg) {
                callback.onSuccess(msg);
            }
        });
    }

    private boolean dispatch(List<TIMMessage> messages) {
        // The listener is read once, so the whole batch goes to the same listener; with none, the
        // messages are not dispatched.
        TICMessageListener listener = messageListener;
        if (listener == null) {
            return false;
        }
        for (TIMMessage message : messages) {
            listener.onTICRecvMessage(message);
            // A message without a conversation counts as non-group.
            boolean group = message.getConversation() != null && message.getConversation().getType() == TIMConversationType.Group;
            // A message can hold several parts: each text and custom part makes a callback, and
            // other parts, such as images, reach only onTICRecvMessage.
            for (int i = 0; i < message.getElementCount(); i++) {
                TIMElem elem = message.getElement(i);
                if (elem instanceof TIMTextElem) {
                    String text = ((TIMTextElem) elem).getText();
                    if (group) {
                        listener.onTICRecvGroupTextMessage(message.getSender(), text);
                    } else {
                        listener.onTICRecvTextMessage(message.getSender(), text);
                    }
                } else if (elem instanceof TIMCustomElem) {
                    byte[] data = ((TIMCustomElem) elem).getData();
                    if (group) {
                        listener.onTICRecvGroupCustomMessage(message.getSender(), data);
                    } else {
                        listener.onTICRecvCustomMessage(message.getSender(), data);
                    }
                }
            }
        }
        return false;
    }
}
