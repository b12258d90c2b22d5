/*
 * Splits this RelativeLayout into three equal video slots stacked top to bottom, each a
 * TRTCVideoLayout, and maps remote users to those slots. setMaxUserNum must be called before any
 * other method, since it alone creates mLayoutEntityList; it builds the slots and posts makeLayout
 * to size and attach them. allocCloudVideoView hands a free slot's video view to a user,
 * recyclerCloudViewView frees it again, and the update and show methods route SDK callbacks to the
 * visible slot whose userId matches. All methods share the entity list, whose order is the
 * on-screen order, and roleInfoMap keeps role text per user.
 */
package com.galravo.rtc2.widget.videolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galravo.base.log.CLog;
import com.galravo.rtc2.IUserSelectedListener;
import com.galravo.rtc2.entity.RoleInfo;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TRTCVideoLayoutManager extends RelativeLayout {

    /**
     * Number of slots always created, whatever maxUserNum is set to.
     */
    private static final int MAX_USER_NUM = 3;

    /**
     * List position is the slot's on-screen row; an empty userId marks a free slot.
     */
    private ArrayList<TRTCLayoutEntity> mLayoutEntityList; // 保存用户和view对应关系的映射表
    private ArrayList<RelativeLayout.LayoutParams> mParamList;//界面子布局集合
    /**
     * Only changes the layout when below MAX_USER_NUM (third slot shows a logo) or exactly 3
     * (enables the reordering in reMakeLayout).
     */
    private int maxUserNum;//最大用户数
    private Map<String, RoleInfo> roleInfoMap = new HashMap<>();
    private String mSelfUserId;//自己的id

    private IUserSelectedListener mUserSelectedListener;
    /**
     * One slot: its view plus the user and stream type currently bound to it; streamType is -1
     * while free.
     */
    private static class TRTCLayoutEntity {
        public TRTCVideoLayout layout;
        public int index = -1;
        public String userId = "";
        public int streamType = -1;
    }

    public TRTCVideoLayoutManager(Context context) {
        super(context);
    }

    public TRTCVideoLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TRTCVideoLayoutManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TRTCLayoutEntity findEntity(TRTCVideoLayout layout) {
        for (TRTCLayoutEntity entity : mLayoutEntityList) {
            if (entity.layout == layout) {
                return entity;
            }
        }
        return null;
    }

    private TRTCLayoutEntity findEntity(String userId) {
        for (TRTCLayoutEntity entity : mLayoutEntityList) {
            if (entity.userId.equals(userId)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * 初始化子视图大小（平均），从上到下纵向排列
     *
     * @param width
     * @param height
     */
    private ArrayList<RelativeLayout.LayoutParams> initParamList(int width, int height) {
        // With height 900, itemHeight is 300, giving rows at top margins 0, 300 and 600; integer
        // division drops any remainder, so 1000 gives 333 and leaves 1 px unused.
        ArrayList<RelativeLayout.LayoutParams> paramList = new ArrayList<>();
        //参数比率
        int itemHeight = height / MAX_USER_NUM;
        for (int i = 0; i < MAX_USER_NUM; i++) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, itemHeight);
            param.topMargin = itemHeight * i;
            paramList.add(param);
        }
        return paramList;
    }

    private void makeLayout() {
        // Params are computed once from the size at the first run, so later size changes do not
        // resize the slots.
        if (mParamList == null) {
            mParamList = initParamList(getWidth(), getHeight());
        }
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            // Entity i takes row i, so list order decides vertical position.
            RelativeLayout.LayoutParams params = mParamList.get(i);
            entity.layout.setLayoutParams(params);
            entity.layout.setMoveable(false);

            entity.layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resolves the clicked view against the list at click time, so after
                    // reMakeLayout swaps entries the current occupant is reported; a free slot
                    // reports an empty userId.
                    for (int i = 0; i < mLayoutEntityList.size(); i++) {
                        TRTCLayoutEntity entity = mLayoutEntityList.get(i);
                        if (entity.layout == v) {
                            if (mUserSelectedListener != null) {
                                mUserSelectedListener.onUserSelected(entity.userId);

                            }
                        }
                    }
                }
            });
            addView(entity.layout);
        }
    }

    //第三个窗口把第二个窗口顶替
    private void reMakeLayout(int index) {
        CLog.e("第二个框退出，重新排序");
        // Only the middle slot leaving a three-user layout triggers reordering; any other slot
        // stays empty in place.
        if (index != 1 || maxUserNum != 3) {
            return;
        }

        TRTCLayoutEntity entity = mLayoutEntityList.get(1);
        ViewGroup.LayoutParams pa1 = entity.layout.getLayoutParams();
        TRTCLayoutEntity entity2 = mLayoutEntityList.get(2);
        ViewGroup.LayoutParams pa2 = entity2.layout.getLayoutParams();
        // Swaps the two bottom entries and their layout params, so the third slot's user moves up
        // into the middle row and the freed slot drops to the bottom, ready for the next
        // allocation.
        entity.layout.setLayoutParams(pa2);
        entity.index = 2;
        entity2.layout.setLayoutParams(pa1);
        entity2.index = 1;
        mLayoutEntityList.set(2, entity);
        mLayoutEntityList.set(1, entity2);

        // Re-raises every child in list order so the drawing order follows the new row order.
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity layoutEntity = mLayoutEntityList.get(i);
            bringChildToFront(layoutEntity.layout);
        }
    }

    /**
     * 给一个新的userId分配一个view
     *
     * @param userId
     * @return
     */
    public TXCloudVideoView allocCloudVideoView(String userId, int streamType) {
        if (userId == null) {
            return null;
        }
        // Takes the first free slot in list order and returns null when all three are taken; it
        // does not check whether userId already holds a slot, so the same user with another stream
        // type gets a second one.
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            if (entity.userId.equals("")) {
                entity.userId = userId;
                entity.streamType = streamType;
                entity.layout.setVisibility(VISIBLE);
                return entity.layout.getVideoView();
            }
        }
        return null;
    }

    /**
     * 关闭与userId对应的View的重连，在SDK端视频流播放恢复或者结束时触发
     *
     * @param userId
     */
    public void dismissReLoading(String userId) {
        if (userId == null) {
            return;
        }
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            // Acts on every visible slot bound to this user, not only the first.
            if (entity.layout.getVisibility() == VISIBLE) {
                if (userId.equals(entity.userId)) {
                    entity.layout.dismissReloading();
                }
            }
        }
    }

    /**
     * 查找与userId对应的View
     *
     * @param userId
     * @return
     */
    public TXCloudVideoView findCloudViewView(String userId, int streamType) {
        if (userId == null) {
            return null;
        }
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            // Both stream type and userId must match; visibility is not checked here.
            if (entity.streamType == streamType) {
                if (entity.userId.equals(userId)) {
                    return entity.layout.getVideoView();
                }
            }
        }
        return null;
    }

    /**
     * 回收一个云端画面的View，回收后显示loading，等待下一次分配
     *
     * @param userId
     * @param streamType
     */
    public void recyclerCloudViewView(String userId, int streamType) {
        if (userId == null) {
            return;
        }

        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            // Only the first slot matching both user and stream type is released.
            if (entity.streamType == streamType && userId.equals(entity.userId)) {
                //重置view，等待下一次分配
                entity.layout.setBackgroundColor(0xff000000);
                entity.layout.showLoading();

                // Clearing userId and streamType makes the slot free for allocCloudVideoView
                // again; it stays visible, so showReLoading can still reach it.
                entity.userId = "";
                entity.streamType = -1;
                //第二个框退出时重新排序
                reMakeLayout(i);
                return;
            }
        }
    }

    /**
     * 设置最大用户数，并创建固定数量的子视图；用户数不足时最后一个视图显示logo
     *
     * @param maxUserNum
     */
    public void setMaxUserNum(Context context, int maxUserNum, int logoResId) {
        this.maxUserNum = maxUserNum;
        mLayoutEntityList = new ArrayList<>();

        // For example, maxUserNum 2 still yields three black loading slots, and the third also
        // shows the logo.
        for (int i = 0; i < MAX_USER_NUM; i++) {
            TRTCVideoLayout layout = new TRTCVideoLayout(context);
            layout.setBackgroundColor(0xff000000);
            layout.setMoveable(false);
            layout.showLoading();
            if (maxUserNum < MAX_USER_NUM) {
                if (i == MAX_USER_NUM - 1) {
                    layout.showLogo(logoResId);
                }
            }

            TRTCLayoutEntity entity = new TRTCLayoutEntity();
            entity.layout = layout;
            entity.index = i;
            mLayoutEntityList.add(entity);
        }
        // Deferred with post so makeLayout reads getWidth and getHeight later, not at this call.
        post(new Runnable() {
            @Override
            public void run() {
                makeLayout();
            }
        });
    }

    /**
     * 设置自己的userId
     *
     * @param userId
     */
    public void setMySelfUserId(String userId) {
        mSelfUserId = userId;
    }


    /**
     * 保存userId对应的角色信息并显示
     *
     * @param info
     */
    public void setRoleInfo(String userId, RoleInfo info) {
        // Stored before display so the text can also be shown later, through updateRoleInfo, once
        // the user holds a slot.
        roleInfoMap.put(userId, info);
        updateRoleInfo(userId, true);
    }

    /**
     * 设置用户选择监听器
     *
     * @param listener
     */
    public void setUserSelectedListener(IUserSelectedListener listener) {
        mUserSelectedListener = listener;
    }

    /**
     * 在空闲的View上显示重连界面及其文字，在SDK端视频流播放中断时触发
     *
     * @param text
     */
    public void showReLoading(String text) {
        //可见且未分配用户的view显示重连中
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            // Only visible slots with no user get the reconnecting text; occupied slots keep their
            // video.
            if (entity.layout.getVisibility() == VISIBLE && entity.userId.equals("")) {
                entity.layout.showReloading(text);
            }
        }
    }

    /**
     * 更新与userId对应的View的loading，在SDK端触发缓冲后触发
     *
     * @param userId
     * @param reloading
     */
    public void updateLoading(String userId, boolean reloading) {
        if (userId == null) {
            return;
        }

        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            if (entity.layout.getVisibility() == VISIBLE) {
                if (userId.equals(entity.userId)) {
                    // true shows the loading overlay and false hides it, the reverse of
                    // updateVideoStatus.
                    if (reloading) {
                        entity.layout.showLoading();
                    } else {
                        entity.layout.dismissLoading();
                    }
                }
            }
        }
    }

    /**
     * 更新与userId对应的View的网络质量状况
     *
     * @param userId
     * @param quality
     */
    public void updateNetworkQuality(String userId, int quality) {
        if (userId == null) {
            return;
        }
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            if (entity.layout.getVisibility() == VISIBLE) {
                if (userId.equals(entity.userId)) {
                    entity.layout.updateNetworkQuality(quality);
                }
            }
        }
    }

    /**
     * 显示或隐藏与userId对应的View的角色信息
     *
     * @param userId
     * @param isShow
     */
    public void updateRoleInfo(String userId, boolean isShow) {
        if (userId == null) {
            return;
        }
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            if (entity.layout.getVisibility() == VISIBLE) {
                if (userId.equals(entity.userId)) {
                    // Text is built as "type-name address"; with type "A", name "B" and
                    // isNeed2Locate false it is "A-B " with a trailing space.
                    RoleInfo remoteRoleInfo = roleInfoMap.get(entity.userId);
                    if (isShow) {
                        if (remoteRoleInfo == null) {
                            entity.layout.dismissRoleInfo();
                        } else {
                            String roleTypeName = remoteRoleInfo.getRoleTypeName();
                            String roleName = remoteRoleInfo.getRoleName();
                            String address = remoteRoleInfo.isNeed2Locate() ? remoteRoleInfo.getAddress() : "";
                            String roleInfo = String.format("%s-%s %s", roleTypeName, roleName, address);
                            entity.layout.showRoleInfo(roleInfo);
                        }
                    } else {
                        entity.layout.dismissRoleInfo();
                    }
                }
            }
        }
    }

    /**
     * 更新与userId对应的View的loading，在SDK端触发关闭或打开摄像头后触发
     *
     * @param userId
     * @param loading true:打开 false:关闭
     */
    public void updateVideoStatus(String userId, boolean loading) {
        if (userId == null) {
            return;
        }
        for (int i = 0; i < mLayoutEntityList.size(); i++) {
            TRTCLayoutEntity entity = mLayoutEntityList.get(i);
            if (entity.layout.getVisibility() == VISIBLE) {
                if (userId.equals(entity.userId)) {
                    // Only the big (main) stream slot reacts; a true loading flag means the camera
                    // is on, so the overlay is hidden, and the loop stops at the first such slot.
                    if (entity.streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
                        if (userId.equals(mSelfUserId)) {
                            userId += "(您自己)";
                        }
                        if (loading) {
                            entity.layout.dismissLoading();
                        } else {
                            entity.layout.showLoading();
                        }
                        break;
                    }
                }
            }
        }
    }
}
