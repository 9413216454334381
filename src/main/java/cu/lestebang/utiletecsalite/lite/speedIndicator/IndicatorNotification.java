/*
 * Builds ongoing notifications whose small icon is a bitmap with text drawn on it at runtime, one
 * for network speed and one for data remaining. The speed and data sides each have their own
 * layout, bitmap and paints. Both setup and setupData assign the one shared mNotificationBuilder,
 * and setupData runs second, so the builder starts out with the data layout and icon.
 * updateNotification and updateNotificationData each put their own content and icon into that
 * builder and post it under their own id. start puts the service in the foreground, and stop
 * removes both notifications.
 */
package cu.lestebang.utiletecsalite.lite.speedIndicator;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import cu.lestebang.utiletecsalite.lite.R;

import java.util.Locale;

public final class IndicatorNotification {
    /**
     * Each id belongs to one posted notification, and stop cancels both. NOTIFICATION_ID_DATA is
     * also the request code of the refresh PendingIntent.
     */
    private static final int NOTIFICATION_ID = 19021;
    private static final int NOTIFICATION_ID_DATA = 19022;

    private Context mContext;

    private RemoteViews mNotificationContentView;
    private NotificationManager mNotificationManager;
    private Notification.Builder mNotificationBuilder;
    /**
     * showNotification restores this value. It stays 0 (Notification.PRIORITY_DEFAULT) until
     * handleConfigChange sets it to PRIORITY_MAX.
     */
    private int mNotificationPriority;

    private RemoteViews mNotificationContentViewData;
    private Bitmap mIconBitmap;
    private Canvas mIconCanvas;
    private Paint mIconSpeedPaint;
    private Paint mIconUnitPaint;

    private Bitmap mIconBitmapD;
    private Canvas mIconCanvasD;
    private Paint mIconSpeedPaintD;
    private Paint mIconUnitPaintD;

    private String mSpeedToShow = "total";
    /**
     * Holds the last nonzero remaining amount seen by calcRemaing, so a later zero reading keeps
     * the earlier total.
     */
    private double totalMC = 0;

    IndicatorNotification(Context context) {
        mContext = context;

        setup();
        setupData();
    }

    void start(Service service) {
        // Builds from whatever the shared builder holds at call time; right after construction
        // that is the data layout set up by setupData.
        service.startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    void stop(Service service) {
        service.stopForeground(true);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assert nm != null;
        // The data notification is posted separately with notify, so both ids are cancelled
        // explicitly.
        nm.cancel(NOTIFICATION_ID);
        nm.cancel(NOTIFICATION_ID_DATA);
    }

    void hideNotification() {
        // Changes only the builder; the new priority takes effect at the next notify from either
        // update method.
        mNotificationBuilder.setPriority(Notification.PRIORITY_MIN);
    }

    void showNotification() {
        mNotificationBuilder.setPriority(mNotificationPriority);
    }

    @SuppressLint("StringFormatInvalid")
    void updateNotification(Speed speed) {
        Speed.HumanSpeed humanSpeed = speed.getHumanSpeed(mSpeedToShow);
        mNotificationBuilder.setSmallIcon(getIndicatorIcon(humanSpeed.speedValue, humanSpeed.speedUnit));
        // Works on a clone so the template stays blank, and each update starts from the empty
        // layout.
        RemoteViews contentView = mNotificationContentView.clone();
        contentView.setTextViewText(R.id.notificationSpeedValue, humanSpeed.speedValue);
        contentView.setTextViewText(R.id.notificationSpeedUnit, humanSpeed.speedUnit);
        // The template receives down value, down unit, up value and up unit, in that order.
        contentView.setTextViewText(R.id.notificationText, String.format(Locale.ENGLISH, mContext.getString(R.string.notif_up_down_speed), speed.down.speedValue, speed.down.speedUnit, speed.up.speedValue, speed.up.speedUnit));
        mNotificationBuilder.setContent(contentView);
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    @SuppressLint("StringFormatInvalid")
    public void updateNotificationData(String dataConsumed, String dataRemaing) {
        // If either input is null, rem stays "0" and the icon shows "0".
        String rem = "0";
        if (dataConsumed != null && dataRemaing != null)
            rem = calcRemaing(dataConsumed, dataRemaing);

        mNotificationBuilder.setSmallIcon(getIndicatorIconData(rem));
        RemoteViews contentView = mNotificationContentViewData.clone();
        contentView.setTextViewText(R.id.notificationDataConsumed, dataConsumed);
        String str = "MB";
        // Uses the same "MB" unit for both the consumed and the remaining figure.
        contentView.setTextViewText(R.id.notificationTextData, String.format(Locale.ENGLISH, mContext.getString(R.string.notif_consumed), dataConsumed, str, rem, str));
        mNotificationBuilder.setContent(contentView);
        mNotificationManager.notify(NOTIFICATION_ID_DATA, mNotificationBuilder.build());
    }

    void handleConfigChange() {
        mSpeedToShow = "total";
        // Changes the template itself, so every later clone made in updateNotificationData
        // inherits the visible refresh button.
        mNotificationContentViewData.setViewVisibility(R.id.notificationUpdate, View.VISIBLE);

        mNotificationPriority = Notification.PRIORITY_MAX;
        mNotificationBuilder.setPriority(mNotificationPriority);
        // Sets public visibility on every API level, whereas setup and setupData use secret
        // visibility below O.
        mNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    private void setup() {
        setupIndicatorIconGenerator();

        mNotificationContentView = new RemoteViews(mContext.getPackageName(), R.layout.view_indicator_notification);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and above the Builder needs a channel id. Older levels rely on the builder's
        // priority and use secret visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationBuilder = new Notification.Builder(mContext, createChannel())
                    .setSmallIcon(getIndicatorIcon("", ""))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContent(mNotificationContentView)
                    .setOngoing(true)
                    .setLocalOnly(true);
        } else {
            mNotificationBuilder = new Notification.Builder(mContext)
                    .setSmallIcon(getIndicatorIcon("", ""))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setContent(mNotificationContentView)
                    .setOngoing(true)
                    .setLocalOnly(true);
        }
    }

    private void setupData() {
        setupIndicatorIconGeneratorData();

        mNotificationContentViewData = new RemoteViews(mContext.getPackageName(), R.layout.view_indicator_notification_data);
        Intent intent = new Intent(mContext, DataRemaingBroadcast.class);
        // Tapping the refresh view sends a broadcast to DataRemaingBroadcast, which restarts the
        // service. FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and updates
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID_DATA, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationContentViewData.setOnClickPendingIntent(R.id.notificationUpdate, pendingIntent);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Replaces the builder created in setup, so from here on its initial content is the
            // data layout.
            mNotificationBuilder = new Notification.Builder(mContext, createChannel())
                    .setSmallIcon(getIndicatorIconData("0"))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContent(mNotificationContentViewData)
                    .setOngoing(true)
                    .setLocalOnly(true);
        } else {
            mNotificationBuilder = new Notification.Builder(mContext)
                    .setSmallIcon(getIndicatorIconData("0"))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setContent(mNotificationContentViewData)
                    .setOngoing(true)
                    .setLocalOnly(true);
        }
    }

    private String createChannel() {
        String NOTIFICATION_CHANNEL_ID = "cu.lestebang.utiletecsa.ISN";
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW makes no sound. Creating a channel whose id already exists does not
        // change that channel's importance.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel Internet Notf", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    private void setupIndicatorIconGenerator() {
        mIconSpeedPaint = new Paint();
        mIconSpeedPaint.setColor(Color.WHITE);
        mIconSpeedPaint.setAntiAlias(true);
        mIconSpeedPaint.setTextSize(65);
        mIconSpeedPaint.setTextAlign(Paint.Align.CENTER);
        mIconSpeedPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        mIconUnitPaint = new Paint();
        mIconUnitPaint.setColor(Color.WHITE);
        mIconUnitPaint.setAntiAlias(true);
        mIconUnitPaint.setTextSize(40);
        mIconUnitPaint.setTextAlign(Paint.Align.CENTER);
        mIconUnitPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // 96×96 canvas: text is centred at x 48, the value has its baseline at 52 and the unit has
        // its baseline at 95 near the bottom edge.
        mIconBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        mIconCanvas = new Canvas(mIconBitmap);
    }

    private void setupIndicatorIconGeneratorData() {
        mIconSpeedPaintD = new Paint();
        mIconSpeedPaintD.setColor(Color.WHITE);
        mIconSpeedPaintD.setAntiAlias(true);
        mIconSpeedPaintD.setTextSize(52);
        mIconSpeedPaintD.setTextAlign(Paint.Align.CENTER);
        mIconSpeedPaintD.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        mIconUnitPaintD = new Paint();
        mIconUnitPaintD.setColor(Color.WHITE);
        mIconUnitPaintD.setAntiAlias(true);
        mIconUnitPaintD.setTextSize(52);
        mIconUnitPaintD.setTextAlign(Paint.Align.CENTER);
        mIconUnitPaintD.setTypeface(Typeface.DEFAULT_BOLD);

        mIconBitmapD = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        mIconCanvasD = new Canvas(mIconBitmapD);
    }

    private Icon getIndicatorIcon(String speedValue, String speedUnit) {
        // The bitmap is reused across calls, so CLEAR wipes the previous text before drawing.
        mIconCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mIconCanvas.drawText(speedValue, 48, 52, mIconSpeedPaint);
        mIconCanvas.drawText(speedUnit, 48, 95, mIconUnitPaint);
        return Icon.createWithBitmap(mIconBitmap);
    }

    private Icon getIndicatorIconData(String lbr) {
        String speedValue = lbr;
        String speedUnit = "";
        // Splits the text over two lines, the first two characters on top and the rest below.
        // "1234" becomes "12" over "34", "-50" becomes "-5" over "0", and "7" stays on top with an
        // empty bottom line.
        if (speedValue.length() > 2) {
            speedValue = speedValue.substring(0, 2);
            speedUnit = lbr.substring(2, lbr.length());
        }
        mIconCanvasD.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mIconCanvasD.drawText(speedValue, 48, 52, mIconSpeedPaintD);
        mIconCanvasD.drawText(speedUnit, 48, 95, mIconUnitPaintD);
        return Icon.createWithBitmap(mIconBitmapD);
    }

    private String calcRemaing(String dataConsumed, String dataRemaing) {
        // These placeholder texts count as zero; any other non-numeric text makes Double.valueOf
        // throw NumberFormatException.
        if (dataRemaing.equals("") || dataRemaing.equals("MB") || dataRemaing.equals("- Mb"))
            dataRemaing = "0";

        if (dataConsumed.equals(""))
            dataConsumed = "0";

        double remaingMC = Double.valueOf(dataRemaing);
        // A zero reading keeps the previous total rather than resetting it.
        if (remaingMC != 0)
            totalMC = remaingMC;

        // Returns totalMC minus consumed, keeping only the text before the dot, so the fraction is
        // truncated rather than rounded. A total of 500 with 123.7 consumed gives "376", and 100
        // with 150.5 consumed gives "-50".
        return String.valueOf(totalMC - Double.valueOf(dataConsumed)).contains(".") ? String.valueOf(totalMC - Double.valueOf(dataConsumed)).split("\\.")[0] : String.valueOf(totalMC - Double.valueOf(dataConsumed));
    }
}
