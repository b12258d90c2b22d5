/*
 * Reports an agent client's liveness to the server and passes the answer to an
 * IAgentAliveListener. agentAlive posts START through the inherited handler and runs the service
 * call on the shared thread pool. The worker then posts FAILURE for a null result, or COMPLETION
 * carrying the result. Given that result, handleResult turns code 0 into onSuccess with the force
 * flag and any other code into onFailure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAgentAliveListener;
import com.galravo.sdk.business.result.AgentAliveResult;
import com.galravo.sdk.business.result.BaseResult;

import java.util.ArrayList;

/**
 * 营销人员客户端活动信息上报
 *
 */

public final class AgentAliveHelper extends BaseHelper {

    public static AgentAliveHelper config(Context context) {
        return new AgentAliveHelper(context);
    }

    private IAgentAliveListener mAgentAliveListener;

    private AgentAliveHelper(Context context) {
        super(context);
    }

    public AgentAliveHelper addListener(IAgentAliveListener agentAliveListener) {
        super.registerListener(agentAliveListener);
        this.mAgentAliveListener = agentAliveListener;
        return this;
    }

    /**
     * While canRequest() is false nothing is sent and no START message is posted.
     */
    public void agentAlive(int rciId, long orderRecordId, ArrayList<Integer> currentRoles, int roomId) {
        if(canRequest()){
            //开始上报，通知上层
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            //上报心跳
            StThreadPoolUtil.getInstance().execute(() -> queryAgentAliveSync(rciId,orderRecordId,currentRoles,roomId));
        }
    }

    @Override
    protected void handleResult(BaseResult baseResult) {

        if(mAgentAliveListener != null) {

            // The cast holds because the only result this helper posts is the AgentAliveResult
            // from queryAgentAliveSync.
            AgentAliveResult agentAliveResult = (AgentAliveResult) baseResult;

            if (0 == agentAliveResult.getCode()) {
                mAgentAliveListener.onSuccess(agentAliveResult.isForce());
            } else {
                mAgentAliveListener.onFailure(agentAliveResult.getCode(),agentAliveResult.getMsg());
            }

        }
    }

    /**
     * Runs on a pool thread, so the blocking service call happens here. The outcome goes back
     * through mHandler rather than calling the listener directly from this thread.
     */
    private void queryAgentAliveSync(int rciId, long orderRecordId, ArrayList<Integer> currentRoles, int roomId) {
        AgentAliveResult agentAliveResult = new ServiceImpl(mContext).agentAlive(rciId, orderRecordId, currentRoles, roomId);
        if (agentAliveResult == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, agentAliveResult).sendToTarget();
        }
    }

}
