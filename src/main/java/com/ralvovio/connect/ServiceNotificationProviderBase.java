/*
 * Builds and refreshes the foreground notification of a running VPN service, driven by state and
 * traffic callbacks. onCreate stores the service and profile name and moves the state to
 * Connected, which records the connect time and posts the notification through startForeground.
 * Each traffic update rebuilds the text from send and receive rates, total traffic and elapsed
 * time, then posts it again. The builder and its big-text style are made once, on first use, and
 * every later update changes that same builder.
 */
package com.ralvovio.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;

import com.ralvovio.common.utils.FieldUtils;
import com.ralvovio.common.utils.Logs;
import com.ralvovio.common.utils.TimeUtils;

import java.math.BigDecimal;

public abstract class ServiceNotificationProviderBase implements IServiceNotificationProvider,
        IServiceNotificationResourceProvider {

    private static final String TAG = "ServiceNotification";
    private Context context;

    private Service service;
    private static final String CHANNEL_NAME = "mars-vpn";
    /**
     * Every post uses this one id, so each update replaces the shown notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 10022;
    private NotificationCompat.Builder builder;
    private NotificationCompat.BigTextStyle bigTextStyle;

    /**
     * Stays Idle until onCreate or a state callback sets it.
     */
    private State mState = State.Idle;
    /**
     * Seconds since the epoch, set on each move to Connected, so elapsed time restarts from that
     * moment.
     */
    private long mConnectTime;
    /**
     * Sum of the send and receive totals from the latest traffic update, in bytes.
     */
    private long mTrafficTotal;
    private String mCurrentProfileName = "";

    protected ServiceNotificationProviderBase(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Service service, String connectName) {
        this.service = service;
        this.mCurrentProfileName = connectName;
        onStateChanged(State.Connected);
    }

    @Override
    public void onDestroy() {
        onStop();
    }

    @Override
    public void onStateChanged(State state, String profileName, String msg) {
        mCurrentProfileName = FieldUtils.noEmpty(profileName, mCurrentProfileName);
        onStateChanged(state);
    }

    @Override
    public void onTrafficUpdated(Long profileId, TrafficStats statsRate) {
        // The profile id is ignored; all traffic goes to the single notification.
        onTrafficUpdated(statsRate);
    }

    @Override
    public void requestDisplay(Service service) {
        // Before onCreate the service is null, so nothing is posted and builder changes wait for
        // the next request.
        if (service != null) {
            service.startForeground(NOTIFICATION_ID, getBuilder().build());
        }
    }

    @Override
    public NotificationCompat.Builder getBuilder() {
        if (builder == null) {
            // Android O and later need a channel; it is made with low importance and no lights or
            // vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(CHANNEL_NAME, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0});
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.canShowBadge();
                channel.getGroup();
                channel.setBypassDnd(true);
                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, CHANNEL_NAME);
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            // A vibration pattern of a single zero and no sound keep the frequent updates silent.
            builder.setVibrate(null);
            builder.setVibrate(new long[]{0L});
            builder.setSound(null);
            builder.setWhen(0);
            builder.setColor(getNotificationColor());
            builder.setTicker(getAppName());
            builder.setContentIntent(getNotificationIntent());
            builder.setSmallIcon(getNotificationSmallIcon());
            builder.setAutoCancel(false);
            // The big-text style is created only here. Callers that use bigTextStyle must call
            // getBuilder first, or it is still null.
            bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        }
        return builder;
    }

    private void onStateChanged(State state) {
        Logs._d("VC:checkedStateChanged " + state.toString());
        mState = state;
        // Connecting has no case, so only mState changes for it.
        switch (mState) {
            case Connected:
                try {
                    mConnectTime = currentTimeSecond();
                    ConnectKeeper.INSTANCE.updateConnectTime();
                    // Errors while posting are printed and not passed back to the state callback.
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case Idle:
            case Stopping:
            case Stopped:
                // These states do not post here; the idle title and text in updateNotification
                // only appear when a traffic update comes in while not connected.
                onStop();
                ConnectKeeper.INSTANCE.resetConnectTime();
                break;
        }
    }

    private void onStop() {
    }

    private boolean isConnected() {
        return mState == State.Connected;
    }

    protected void disconnect() {
        ConnectManagerProxy.INSTANCE.disconnect();
    }

    private long currentTimeSecond() {
        return System.currentTimeMillis() / 1000;
    }

    private void onTrafficUpdated(TrafficStats stats) {
        mTrafficTotal = stats.getTxTotal() + stats.getRxTotal();
        long duration = currentTimeSecond() - mConnectTime;
        // Keeps the elapsed time positive if the clock moved back after connecting.
        duration = Math.abs(duration);

        String txRate = Formatter.formatFileSize(context, stats.getTxRate()) + "/s";
        String rxRate = Formatter.formatFileSize(context, stats.getRxRate()) + "/s";
        String flow = getTrafficFlowText();
        String text = context.getString(R.string.notification_vpn_connect_content_traffic,
                txRate, rxRate, flow, TimeUtils.getTime(duration));

        // getBuilder runs first so bigTextStyle exists before the next line.
        getBuilder().setContentText(text);
        // Parts of the formatted text split on "||" become separate lines in the expanded view, so
        // "a||b" shows as "a" over "b".
        bigTextStyle.bigText(TextUtils.join("\n", text.split("\\|\\|")));
        updateNotification();
    }

    private String getTrafficFlowText() {
        // Bytes become MB; 5,242,880 bytes gives 5.0 and "5.00M", while 2,147,483,648 bytes gives
        // 2048 MB, which is switched to "2.00G".
        float m = mTrafficTotal / 1024F / 1024F;
        if (m < 1024f) {
            return new BigDecimal(m).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "M";
        }
        return new BigDecimal(m / 1024F).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "G";
    }

    private void updateNotification() {
        // getBuilder is called here first, which makes sure builder is not null on the lines
        // below.
        getBuilder().setContentTitle(isConnected() ?
                context.getString(R.string.notification_vpn_connected_title, getProfileName()) :
                context.getString(R.string.notification_vpn_idle_title));


        if (!isConnected()) {
            builder.setContentText(context.getString(R.string.notification_vpn_idle_content, getAppName()));
            bigTextStyle.bigText("");
        }

        requestDisplay(service);
    }

    private String getProfileName() {
        return FieldUtils.noEmpty(ConnectManagerProxy.INSTANCE.connectedName(), mCurrentProfileName, "");
    }

    private String getAppName() {
        // Any failure while loading the label gives an empty app name.
        try {
            return context.getApplicationContext().getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
