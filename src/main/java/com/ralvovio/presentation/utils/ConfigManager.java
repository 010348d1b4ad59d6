/*
 * Keeps app-wide settings in the "config" preference store and turns them into decisions for the
 * UI. A connection counter gates the rate dialog and the connect-click ad. A stored Version JSON
 * is compared with the installed version code to drive update prompts and the download QR code. A
 * stored Notification JSON plus a last-seen id decides when a notification is new and broadcasts
 * it on RxBus. A remote notice mode picks the notice policy, and the day/night mode is persisted
 * and applied to AppCompatDelegate.
 */
package com.ralvovio.presentation.utils;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.hwangjr.rxbus.RxBus;
import com.ralvovio.common.sharedpreference.SharePreferencePlus;
import com.ralvovio.common.utils.DeviceHelper;
import com.ralvovio.common.utils.FieldUtils;
import com.ralvovio.common.utils.JsonParser;
import com.ralvovio.common.utils.TimeUtils;
import com.ralvovio.presentation.BuildConfig;
import com.ralvovio.presentation.bean.Notification;
import com.ralvovio.presentation.bean.Qrcode;
import com.ralvovio.presentation.bean.Version;
import com.ralvovio.presentation.remote.RemoteConfigManager;

/**
 * @Desc Configuration
 *
 */
public class ConfigManager extends SharePreferencePlus {

    private final static String ITEM_CONNECTED_TIMES = "connected_time";
    private final static String ITEM_RATED = "rated";

    private final static String ITEM_COINS_CONNECT_TIPS_ENABLE = "item_coins_connect_tips_enable";

    private final static String ITEM_DAY_NIGHT = "item_day_night_";

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile ConfigManager sp;

    public static ConfigManager getInstance() {
        if (sp == null) {
            synchronized (ConfigManager.class) {
                if (sp == null) sp = new ConfigManager();
            }
        }
        return sp;
    }

    /**
     * The constructor is public, so another instance would read the same stored values but keep
     * its own in-memory dayNight flag.
     */
    public ConfigManager() {
        super("config");
    }


    /**
     * Once disableRateDialog has run this is always false; otherwise it is true on every fifth
     * connection, e.g. counts 5 and 10 pass while 0 and 7 do not.
     */
    public boolean shouldDisplayRateDialog() {
        if (getBooleanValue(ITEM_RATED, false)) {
            return false;
        } else {
            int connectedTimes = getIntValue(ITEM_CONNECTED_TIMES, 0);
            return connectedTimes > 0 && connectedTimes % 5 == 0;
        }
    }

    /**
     * 不再显示评价弹框
     */
    public void disableRateDialog() {
        editBooleanValue(ITEM_RATED, true);
    }

    /**
     * True from the second recorded connection onward, since appendConnectedTimes raises the count
     * by one per call.
     */
    public boolean shouldDisplayConnectClickAd() {
        int times = getIntValue(ITEM_CONNECTED_TIMES, 0);
        return times > 1;
    }

    public void appendConnectedTimes() {
        int times = getIntValue(ITEM_CONNECTED_TIMES, 0);
        editIntValue(ITEM_CONNECTED_TIMES, ++times);
    }

    public int getConnectedTimes() {
        return getIntValue(ITEM_CONNECTED_TIMES, 0);
    }


    // 最新版本
    private final static String ITEM_LATEST_VERSION = "lastVersion";
    private final static String ITEM_LATEST_VERSION_NOTIFY = "lastVersionNotify";
    /**
     * Needs a stored version newer than the installed one, then either no prompt recorded today or
     * the version's force flag set.
     */
    public boolean shouldShowVersionNotification() {
        return hasNewestVersion() && (shouldUpdateNotification() || getNewestVersion().isForceUpload());
    }

    public boolean shouldUpdateNotification() {
        // A stored time of 0 means no prompt has been recorded yet, which counts as a different
        // day.
        long notifyTime = getLongValue(ITEM_LATEST_VERSION_NOTIFY, 0);
        return !TimeUtils.isSameDayMilliSecond(notifyTime);
    }

    public void disableUpdateNotification() {
        editLongValue(ITEM_LATEST_VERSION_NOTIFY, System.currentTimeMillis());
        setUpdateNotification();
    }

    public void setUpdateNotification() {
        editLongValue(ITEM_LATEST_VERSION_NOTIFY, System.currentTimeMillis());
    }

    public boolean hasNewestVersion() {
        return getNewestVersion() != null;
    }

    /**
     * The version must be non-null. When its URL starts with the fixed update host and the remote
     * host differs, that prefix is swapped for the remote host before the JSON is saved.
     */
    public void saveVersion(Version version) {
        if (!FieldUtils.isEmpty(version.getUrl())) {
            String url = version.getUrl();
            String host = "https://updates.example/";
            if (url.startsWith(host) && !host.equals(RemoteConfigManager.INSTANCE.getRemoteHost())) {
                version.setUrl(url.replace(host, RemoteConfigManager.INSTANCE.getRemoteHost()));
            }
        }
        editStringValue(ITEM_LATEST_VERSION, JsonParser.toJson(version));
    }

    public Version getVersion() {
        // With nothing stored, "{}" is parsed, so callers such as getNewestVersion still check for
        // null.
        return JsonParser.parseObject(getStringValue(ITEM_LATEST_VERSION, "{}"), Version.class);
    }

    /**
     * Returns the stored version only when its code is greater than DeviceHelper.getVersionCode(),
     * so hasNewestVersion and the prompt checks key off this comparison.
     */
    public Version getNewestVersion() {
        Version version = getVersion();
        if (version != null && version.getCode() > DeviceHelper.getVersionCode()) {
            return version;
        } else {
            return null;
        }
    }

    /**
     * Three cases: with no stored version, the build's default QR URL is used and marked
     * generable. With a version but no QR URL, its download URL is used, or the default if that is
     * empty, and it is marked generable. Otherwise the version's QR URL is used and marked not
     * generable.
     */
    public Qrcode getVersionQrcode() {
        final Version newestVersion = getVersion();
        Qrcode qrcode = new Qrcode();
        final String def = BuildConfig.URL_QRCODE;
        if (newestVersion == null) {
            qrcode.setContent(def);
            qrcode.setGenerable(true);
        } else if (TextUtils.isEmpty(newestVersion.getQrCodeUrl())) {
            qrcode.setContent(!TextUtils.isEmpty(newestVersion.getUrl()) ? newestVersion.getUrl() : def);
            qrcode.setGenerable(true);
        } else {
            qrcode.setContent(newestVersion.getQrCodeUrl());
            qrcode.setGenerable(false);
        }
        return qrcode;
    }

    // 通知


    private final static String ITEM_NOTIFICATION = "notification";
    /**
     * Saves first so shouldDisplayNotification reads this notification; it posts under the
     * "notification" tag only when the id is non-empty and differs from the last one seen.
     */
    public void updateNotification(Notification notification) {
        editStringValue(ITEM_NOTIFICATION, JsonParser.toJson(notification));
        if (shouldDisplayNotification()) {
            RxBus.get().post("notification", notification);
        }
    }

    public Notification getNotification() {
        return JsonParser.parseObject(getStringValue(ITEM_NOTIFICATION, "{}"), Notification.class);
    }

    private final static String ITEM_NOTIFICATION_TOP_LAST_ID = "notification_top_last_id";

    private final static String ITEM_NOTIFICATION_LAST_ID = "notification_last_id";

    public String getLastNotificationId() {
        return getStringValue(ITEM_NOTIFICATION_LAST_ID, "0");
    }

    private void setLastNotificationId(String id) {
        editStringValue(ITEM_NOTIFICATION_LAST_ID, id);
    }

    public void displayNotice(String id) {
        editStringValue("_last_notice", id);
        editLongValue("_last_notice_time", System.currentTimeMillis());
    }

    /**
     * The remote mode picks the policy: 1 always shows, 2 shows once per day based on the time
     * written by displayNotice, and 3 shows when the id differs from the last one displayed. Any
     * other value shows nothing.
     */
    public boolean shouldDisplayNotice(String id) {
        boolean display = false;
        switch (RemoteConfigManager.INSTANCE.getNotice()) {
            case 1: {
                display = true;
            }
            break;
            case 2: {
                long time = getLongValue("_last_notice_time", 0);
                display = !TimeUtils.isSameDayMilliSecond(time);
            }
            break;
            case 3: {
                String last = getStringValue("_last_notice", "-1");
                display = !last.equals(id);
            }
            break;
        }
        return display;
    }

    /**
     * This check also records the current id as seen, so a second call returns false. For example,
     * with last id "0" and a notice id "7", it returns true, and the next call finds "7" equal and
     * returns false.
     */
    public boolean shouldDisplayNotification() {
        // 判断是否最新
        Notification notice = getNotification();
        String lastId = getLastNotificationId();
        // set id
        setLastNotificationId(notice.getId());
        return !FieldUtils.isEmpty(notice.getId()) && !notice.getId().equals(lastId);
    }

    // 夜间白天
    public int getDayNightMode() {
        return getIntValue(ITEM_DAY_NIGHT, AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * In-memory only: it starts false on each new instance and is not saved with the mode.
     */
    private boolean dayNight = false;
    public void setDayNightMode(int mode) {
        dayNight = true;
        editIntValue(ITEM_DAY_NIGHT, mode);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Reads and clears the flag, so only the first call after setDayNightMode returns true.
     */
    public boolean isDayNightModeChanged() {
        boolean flag = dayNight;
        dayNight = false;
        return flag;
    }
}
