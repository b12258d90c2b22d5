/*
 * Holds back the effect of a positive recognition until its success toast leaves the window. On
 * detach it marks the check as passed, stores the code and message on the current little phase,
 * then simulates a click for the owning listener's nextStep. Attaching only logs.
 */
package com.galravo.app.activity;

import android.view.View;

import com.galravo.base.log.CLog;

 class AsrToastAttachListener implements View.OnAttachStateChangeListener {
    final AsrResultListener listener;
    final int resultCode;
    final String resultMsg;

    AsrToastAttachListener(AsrResultListener listener, int resultCode, String resultMsg) {
        this.listener = listener;
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        CLog.e("asr检测成功 toast出现");
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        CLog.e("asr检测成功 toast消失");
        listener.room.setAiOrFaceDistinguishPassed();
        listener.room.curLittlePhase.setLittlePhaseResultCode(resultCode);
        listener.room.curLittlePhase.setLittlePhaseResultMsg(resultMsg);
        listener.room.simulateClickButtonOfNextStep(listener.nextStep);
    }
}
