package com.galravo.base.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A device id that stays the same across runs: derived from ANDROID_ID, or random when there is
 * none, and kept in the preferences.
 */
public final class StUuidFactory {
    private static final String KEY_DEVICE_UUID = "deviceUuid";

    private final Context mContext;

    public StUuidFactory(Context context) {
        mContext = context;
    }

    public UUID getDeviceUuid() {
        StSharedPreferenceUtil preferences = StSharedPreferenceUtil.getInstance(mContext);
        String saved = preferences.getString(KEY_DEVICE_UUID, "");
        if (!TextUtils.isEmpty(saved)) {
            return UUID.fromString(saved);
        }
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid = TextUtils.isEmpty(androidId)
                ? UUID.randomUUID()
                : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
        preferences.setString(KEY_DEVICE_UUID, uuid.toString());
        return uuid;
    }
}
