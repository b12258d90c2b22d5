/*
 * Holds one VideoConfig, one AudioConfig and one PkConfig for the whole process, reached through
 * getInstance. A setting written by one component, such as the recording flag, is therefore what
 * every other reader sees.
 */
package com.galravo.rtc2.sdkadapter;

import com.galravo.rtc2.sdkadapter.feature.AudioConfig;
import com.galravo.rtc2.sdkadapter.feature.PkConfig;
import com.galravo.rtc2.sdkadapter.feature.VideoConfig;

/**
 * The process-wide room settings.
 */
public class ConfigHelper {
    private static ConfigHelper instance;

    private final VideoConfig videoConfig = new VideoConfig();
    private final AudioConfig audioConfig = new AudioConfig();
    private final PkConfig pkConfig = new PkConfig();

    /**
     * Created lazily on first use; synchronized so that two threads cannot create two instances.
     */
    public static synchronized ConfigHelper getInstance() {
        if (instance == null) {
            instance = new ConfigHelper();
        }
        return instance;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public PkConfig getPkConfig() {
        return pkConfig;
    }
}
