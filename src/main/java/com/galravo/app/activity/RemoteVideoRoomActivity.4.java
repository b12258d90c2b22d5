package com.galravo.app.activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import com.galreza.cv.R;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.view.PdfBoardView;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.rtc2.SurfaceViewData;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.entity.RoleInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.listener.IRemoteVideoRoomListener;
import com.galravo.rtc2.render.MyTextureView;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.rtc2.widget.videolayout.TRTCVideoLayoutManager;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.util.AsyncLogger;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteVideoRoomActivity extends BaseActivity {

    /**
     * Lock for all group message handling.
     */
    private final byte[] msgLock;

    /**
     * 消息队列
     */
    private final LinkedBlockingQueue<String> msgQueue;
    private RemoteRoomInfo remoteRoomInfo;
    private int situation;
    private boolean classifyCompleted = true;
    private MyTextureView surfaceView;//分类surface
    LittlePhase curLittlePhase;
    private int uniqueIdentifier = 0;
    /**
     * Maps each group message text to the ids that answered it. Control-transfer entries hold null
     * as a seen marker.
     */
    private final Map<String, Set<String>> msgMap;
    private final ArrayList<String> usersTempList;
    private final Map<String, RoleInfo> roleMap = new HashMap<>(); //双录用户列表
    private final Map<String, SurfaceViewData> roleFrameDataMap = new HashMap<>();
    private boolean isRecording = false; //是否正在录制
    PdfBoardView pdfBoardView;
    private int mLocalViewBlackCount = 0;
    private int mRemoteViewBlackCount = 0;
    private int curVideoRecordingTime; //每个环节录制的时长
    private TRTCVideoLayoutManager mTRTCVideoLayoutManager;
    private String currentUserId; //当前用户id
    private MnnHelperManager mMnnHelperManager;
    // 房间管理
    private RemoteVideoRoomManager mRemoteVideoRoomManager;
    private ImageView ivRemoteCa;
    private long aEnterRoomTime, bEnterRoomTime;

    private void initRemoteVideoRoom() {
        mRemoteVideoRoomManager = RemoteVideoRoomManager.getInstance();
        mRemoteVideoRoomManager.openAClientAsr(true);
        mTRTCVideoLayoutManager = findViewById(com.galravo.zxbc.R.id.trtc_video_view_layout);
        // Situation 4 lays out three users; every other situation lays out two.
        mTRTCVideoLayoutManager.setMaxUserNum(this, (situation == 4) ? 3 : 2, com.galravo.zxbc.R.drawable.ic_logo);
        mTRTCVideoLayoutManager.setUserSelectedListener(selected -> {
        });
        surfaceView.setListener(new MyTextureView.IFrameBitmapListener() {

            @Override
            public void onBitmapCallback(Bitmap bitmap) {
                if (mRemoteVideoRoomManager == null) {
                    return;
                }
                if (!mRemoteVideoRoomManager.isTakingVideo()) {
                    return;
                }
                if (!classifyCompleted) { //分类未完成
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                if (mMnnHelperManager.getClassifierTypes() == null || mMnnHelperManager.getClassifierTypes().length <= 0) {
                    return;
                }
                // Only one identify is in flight at a time. classifyCompleted must be set back to
                // true once a result arrives, otherwise every later frame returns above.
                classifyCompleted = false;
                mMnnHelperManager.identify(uniqueIdentifier, bitmap, curVideoRecordingTime);
                // Counts consecutive black frames among the classified ones. The 31st in a row
                // shows the dialog once and leaves the count at 31, which stops further checks.
                // Only "continue" resets it to 0. A non-black frame also resets it.
                if (mRemoteViewBlackCount <= 30) {
                    if (StImageUtil.isBlackBitmap(bitmap)) {
                        if (mRemoteViewBlackCount == 30) {
                            mRemoteViewBlackCount += 1;
                            showConfirmDialog(getString(R.string.tip), "检测到客户手机端黑屏，继续录制可能导致视频审核不通过，建议重新开始双录", "重新录制", "继续录制", new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    exitRoom();
                                }
                            }, new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View View) {
                                    mRemoteViewBlackCount = 0;
                                }
                            });
                        } else {
                            mRemoteViewBlackCount += 1;
                        }
                    } else {
                        mRemoteViewBlackCount = 0;
                    }
                }
            }


            private void handleGreenScreen(boolean isLocal) {
                StToastUtil.showShort(RemoteVideoRoomActivity.this, "貌似绿屏了，正在重试");
                CLog.e("貌似绿屏了，正在重试");
                if (isLocal) {
                    mRemoteVideoRoomManager.restartLocalView();
                } else {
                    mRemoteVideoRoomManager.restartRemoteView(currentUserId);
                }
            }

            @Override
            public void onFrameInvalid(boolean isLocal) {
                // The toast and view restart must run on the UI thread.
                runOnUiThread(()->{handleGreenScreen(isLocal);});
            }
        });
        // The render listener is set before the room is initialised.
        mRemoteVideoRoomManager.setVideoRenderListener((isLocal, userId, streamType, frame) -> onRemoteVideoFrame(isLocal, userId, streamType, frame));
        mRemoteVideoRoomManager.initRemoteVideoRoom(this, true, remoteRoomInfo, true, findViewById(com.galravo.zxbc.R.id.trtc_video_view_layout), new IRemoteVideoRoomListener() {
            @Override
            public void onEnterRoom(long elapsed) {
                // Only the first local room entry is timed; re-entries keep the original value.
                if (0 == aEnterRoomTime) {
                    aEnterRoomTime = System.currentTimeMillis();
                }
                String name = StSharedPreferenceUtil.getInstance(RemoteVideoRoomActivity.this).getString("name", "");
                String addr = StSharedPreferenceUtil.getInstance(RemoteVideoRoomActivity.this).getString("address", "");
                // The local user is registered with role 1, and name and address from preferences
                // default to "".
                updateRoleMap(true, mRemoteVideoRoomManager.getLocalUserId(), 1, name, addr);
                enterRoomSuccess();
            }

            @Override
            public void onBoardInit() {
                initPdfBoard();
            }

            @Override
            public void onGoToPage(int iCurrentPage, int iTotalPage) {
                CLog.e(String.format("白板文件当前页为%d，总页数为%d", iCurrentPage, iTotalPage));
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                // The room is exited before the activity finishes.
                Toast.makeText(RemoteVideoRoomActivity.this, "onError: " + errMsg + "[" + errorCode + "]", Toast.LENGTH_SHORT).show();
                exitRoom();
                finish();
            }

            @Override
            public void onExitRoom(int reason) {
                StToastUtil.showShort(RemoteVideoRoomActivity.this, "已退出房间");
            }

            @Override
            public void onUserEnter(String userId) {
                CLog.e(userId + "已进入房间");
                AsyncLogger.getInstance().Log("", userId + "已进入房间");
                // Only the first remote user entry is timed.
                if (0 == bEnterRoomTime) {
                    bEnterRoomTime = System.currentTimeMillis();
                }
                usersTempList.add(userId);
                // Outside recording, a role-info message is queued for the message loop instead of
                // updating the layout.
                if (isRecording) {
                    updateUsersWhenUserEnter(userId);
                } else {
                    addMsgQueue(MsgFactory.createMsgRoleInfo(uniqueIdentifier, 0, " ", " "));
                }
            }

            @Override
            public void onUserExit(String userId, int reason) {
                CLog.e(userId + "已退出房间");
                usersTempList.remove(userId);
                if (isRecording) {
                    updateUsersWhenUserLeave(userId);
                    mTRTCVideoLayoutManager.showReLoading("下个环节准备中，请您稍等");
                } else {
                    // Outside recording, a leaving user is dropped from both role maps before the
                    // view is redrawn.
                    roleMap.remove(userId);
                    roleFrameDataMap.remove(userId);
                    updateView();
                }
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                CLog.e(userId + (available ? "开始渲染流" : "结束渲染流"));
                // Video availability only toggles the reloading overlay while recording.
                if (!isRecording) {
                    return;
                }
                if (available) {
                    mTRTCVideoLayoutManager.dismissReLoading(userId);
                } else {
                    mTRTCVideoLayoutManager.showReLoading("下个环节准备中，请您稍等");
                }
            }

            @Override
            public void onRecvGroupTextMessage(String senderId, String text) {
                // All group messages are handled one at a time under msgLock, so the reads and
                // writes of roleMap, msgMap and msgQueue below never interleave between callbacks.
                synchronized (msgLock) {
                    String id = senderId;
                    // The user id is the part of senderId before the first "_". For example,
                    // "u7_screen" gives "u7".
                    if (senderId.contains("_")) {
                        id = senderId.substring(0, senderId.indexOf("_"));
                    }

                    // For a sender id containing "_", phase and end-phase actions are ignored.
                    // Role info and other messages from it are still handled below.
                    if (senderId.contains("_")) {
                        if (MsgFactory.isMsgPhaseAction(text) || MsgFactory.isMsgEndPhaseAction(text)) {
                            return;
                        }
                    }

                    if (MsgFactory.isMsgRoleInfo(text)) {
                        // Only the first role info per user id counts; any later one is logged as
                        // void and ignored.
                        if (roleMap.containsKey(id)) {
                            CLog.e("收到 " + id + " 作废角色信息：" + text);
                            AsyncLogger.getInstance().Log("", "收到 " + id + " 作废角色信息：" + text);
                            return;
                        } else {
                            CLog.e("收到 " + id + " 角色信息：" + text);
                            AsyncLogger.getInstance().Log(" ", "收到 " + id + " 角色信息：" + text);
                        }
                        String role = MsgFactory.getUserRole(text);
                        String name = MsgFactory.getUserName(text);
                        // A null or empty address is stored as "".
                        String address = TextUtils.isEmpty(MsgFactory.getAddress(text)) ? "" : MsgFactory.getAddress(text);
                        // Integer.parseInt throws NumberFormatException if the role text is not a
                        // number.
                        updateRoleMap(false, id, Integer.parseInt(role), name, address);
                        // The wait ends only when the local user plus every B user are in roleMap.
                        // For example, getAllBNums() == 2 needs size 3. After that the queue head
                        // is dropped and the loop restarts.
                        if (roleMap.size() == getAllBNums() + 1) {
                            stopLoop();
                            //收到放下一条
                            msgQueue.poll();
                            startLoop();
                        }
                        return;
                    }

                    if (MsgFactory.isMsgJumpToPageInPdfFile(text)) { //跳转指定页
                        int page = MsgFactory.getPdfPage(text);
                        pdfBoardView.gotoPage(page);
                        onNextPageSignConfirmProcess();
                        return;
                    }

                    if (MsgFactory.isMsgTransferController(text)) { //角色转换消息
                        String msg = MsgFactory.getTransferControllerMsg(text);
                        // Deduplicated on the inner message. The null value marks it as seen, and
                        // the original text is sent back to the group once.
                        if (msgMap.containsKey(msg)) { //防收到多次
                            return;
                        }
                        CLog.e("收到" + id + "角色控制权转换消息：" + text);
                        msgMap.put(msg, null);
                        mRemoteVideoRoomManager.sendGroupMessage(text);
                        // For FILE_SHOW and SIGN_SHOW the next step runs only when the toast view
                        // detaches, after the toast is gone. SIGN advances at once. Other phase
                        // types only rebroadcast.
                        if (curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.FILE_SHOW.getValue()) {
                            showClassifySuccessToast("已阅读完成", new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View view) {
                                    //do nothing
                                }

                                @Override
                                public void onViewDetachedFromWindow(View view) {
                                    pdfBoardView.setVisibility(View.INVISIBLE);
                                    pdfBoardView.resetView();
                                    simulateClickButtonOfNextStep(uniqueIdentifier);
                                }
                            });
                        } else if (curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.SIGN.getValue()) {
                            ivRemoteCa.setVisibility(View.GONE);
                            ivRemoteCa.setImageBitmap(null);
                            simulateClickButtonOfNextStep(uniqueIdentifier);
                        } else if (curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue()) {
                            showClassifySuccessToast("已确认为本人签字", new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View view) {
                                    //do nothing
                                }

                                @Override
                                public void onViewDetachedFromWindow(View view) {
                                    pdfBoardView.setVisibility(View.INVISIBLE);
                                    pdfBoardView.resetView();
                                    simulateClickButtonOfNextStep(uniqueIdentifier);
                                }
                            });
                        }
                        return;
                    }

                    // Acknowledgement counting. A message is complete once the number of distinct
                    // responders equals roleMap.size() - 1, which is every role except the local
                    // one. For example, a roleMap of 3 needs 2 responders. Later copies of a
                    // completed message are dropped as void.
                    if (msgMap.containsKey(text)) {
                        if (msgMap.get(text).size() == roleMap.size() - 1) {
                            CLog.e("A端收到已作废消息：" + text);
                            AsyncLogger.getInstance().Log("", "A端收到已作废消息：" + text);
                            return;
                        }
                        msgMap.get(text).add(id);
                        CLog.e("收到群消息: from " + id + " text:" + text + " 当前得到回应的个数为" + msgMap.get(text).size());
                        AsyncLogger.getInstance().Log("", "收到群消息: from " + id + " text:" + text + " 当前得到回应的个数为" + msgMap.get(text).size());
                    } else {
                        Set<String> userSet = new HashSet<>();
                        userSet.add(id);
                        msgMap.put(text, userSet);
                        CLog.e("收到群消息: from " + id + " text:" + text + " 当前得到回应的个数为" + msgMap.get(text).size());
                        AsyncLogger.getInstance().Log("", "收到群消息: from " + id + " text:" + text + " 当前得到回应的个数为" + msgMap.get(text).size());
                    }
                    boolean next = msgMap.get(text).size() == roleMap.size() - 1;
                    if (next) {
                        // Once every responder has answered, the loop is paused, the queue head is
                        // dropped with poll and the loop restarts, before the message itself is
                        // acted on.
                        stopLoop();
                        //收到放下一条
                        msgQueue.poll();
                        startLoop();
                        dealWithReceivedMsg(text);
                    }
                }
            }

            @Override
            public void onRecvSEIMsg(String userId, String message) {

            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, String message) {

            }

            @Override
            public void onSnapshotRemoteView(Bitmap bitmap) {

            }

            @Override
            public void onSnapshotLocalView(Bitmap bitmap) {
                CLog.e("截图");
                // The dialog appears on exactly the second consecutive black snapshot. With no
                // "continue" handler the count keeps climbing past 2, so it shows again only after
                // a non-black snapshot resets it.
                if (StImageUtil.isBlackBitmap(bitmap)) {
                    mLocalViewBlackCount++;
                    if (mLocalViewBlackCount == 2) {
                        showConfirmDialog(getString(R.string.tip), "检测到手机端黑屏，继续录制可能导致视频审核不通过，建议重新开始双录", "重新录制", "继续录制", new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                exitRoom();
                            }
                        }, null);
                    }
                } else {
                    mLocalViewBlackCount = 0;
                }

            }

            @Override
            public void onTICRecvMessage(TIMMessage message) {
                // Non-image elements are skipped. Within each image element only the first
                // thumbnail is downloaded.
                for (int i = 0; i < message.getElementCount(); i++) {
                    if (TIMElemType.Image == message.getElement(i).getType()) {
                        TIMImageElem elem = (TIMImageElem) message.getElement(i);
                        for (TIMImage image : elem.getImageList()) {
                            CLog.e("TIMImage width = " + image.getWidth() + " height = " + image.getHeight()
                                    + " size = " + image.getSize() + " url = " + image.getUrl() + " type = " + image.getType());
                            if (image.getType() == TIMImageType.Thumb) {
                                // 只取第一张缩略图
                                downloadCaImageAndShow(image.getUrl());
                                break;
                            }
                        }
                    }
                }
            }
        });
        // Entering happens last, so every listener is in place before entry callbacks fire.
        mRemoteVideoRoomManager.enterRoom();
    }

}
