/*
 * Reacts to speech-recognition verdicts for the room's current little phase. Both verdicts first
 * queue an AI-result message. A positive verdict shows a success toast whose detach callback later
 * stores the result and advances to nextStep. A negative verdict stores the result at once and
 * shows a failure hint, leaving the step where it is.
 */
package com.galravo.app.activity;

import android.view.View;

import com.galreza.asr.IAsrResultListener;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.zxbc.R;

class AsrResultListener implements IAsrResultListener {
    final RemoteVideoRoomActivity room;
    final int nextStep;

    AsrResultListener(RemoteVideoRoomActivity activity, int nextStep) {
        this.room = activity;
        this.nextStep = nextStep;
    }

    @Override
    public void onError() {
    }

    @Override
    public void isOutOfTime() {
    }

    @Override
    public void isAsrPositive(int resultCode, String resultMsg) {
        // The +1 turns the room's zero-based step counters into one-based numbers in the message.
        // The fourth argument is 1 here for a pass and 2 in isAsrNegative for a fail.
        room.addMsgQueue(MsgFactory.createMsgWhenAiHasAResult(room.msgUniqueIdentifier,
                room.curBigPhaseStep + 1, room.curLittlePhaseStep + 1, 1, " "));
        room.showClassifySuccessToast("识别通过", new AsrToastAttachListener(this, resultCode, resultMsg));
    }

    @Override
    public void isAsrNegative(int resultCode, String resultMsg) {
        room.addMsgQueue(MsgFactory.createMsgWhenAiHasAResult(room.msgUniqueIdentifier,
                room.curBigPhaseStep + 1, room.curLittlePhaseStep + 1, 2, " "));
        room.curLittlePhase.setLittlePhaseResultCode(resultCode);
        room.curLittlePhase.setLittlePhaseResultMsg(resultMsg);
        room.tvClassifyHintAndResult.setVisibility(View.VISIBLE);
        room.tvClassifyHintAndResult.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, room.getDrawable(R.drawable.ic_ai_record_classify_failure), null, null);
        room.tvClassifyHintAndResult.setText("检测到否定答复\n请销售人员核实");
    }
}
