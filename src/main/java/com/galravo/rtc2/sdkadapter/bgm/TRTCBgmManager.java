package com.galravo.rtc2.sdkadapter.bgm;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

/**
 * Plays sound files into the room, so that both sides hear them.
 */
public class TRTCBgmManager {
    private final TRTCCloud mTRTCCloud;
    private final TRTCCloudDef.TRTCParams mTRTCParams;

    public TRTCBgmManager(TRTCCloud trtcCloud, TRTCCloudDef.TRTCParams trtcParams) {
        mTRTCCloud = trtcCloud;
        mTRTCParams = trtcParams;
    }

    /** Plays the file at the volumes given (0-100); the notify hears start and completion. */
    public void playBGM(String path, int loopTimes, int bgmVol, int micVol, TRTCCloud.BGMNotify notify) {
        mTRTCCloud.setBGMVolume(bgmVol);
        mTRTCCloud.setMicVolumeOnMixing(micVol);
        mTRTCCloud.playBGM(path, notify);
    }

    /** Plays the file as music id; the observer hears start, progress and completion. */
    public void playBGM2(int id, String path, TXAudioEffectManager.TXMusicPlayObserver observer) {
        TXAudioEffectManager audioEffectManager = mTRTCCloud.getAudioEffectManager();
        audioEffectManager.setMusicObserver(id, observer);
        audioEffectManager.startPlayMusic(new TXAudioEffectManager.AudioMusicParam(id, path));
    }
}
