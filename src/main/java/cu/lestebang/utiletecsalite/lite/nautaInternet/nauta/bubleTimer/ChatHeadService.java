/*
 * Draws an overlay window and drives its countdown from a Handler on the main thread. onCreate
 * inflates the view and adds it to the WindowManager. onStartCommand parses the time text and
 * schedules tick, which lowers secondsLeft and reposts itself each second. onDestroy removes
 * pending ticks and the overlay, and each new start command replaces the running countdown.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.bubleTimer;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;

import java.util.Locale;

/**
 * Floating bubble over other apps with the Nauta time left. It is started with the portal's time
 * text in "extra_msg" ("H:M:S"), counts it down once a second and stops itself at zero. A text
 * that is not a time is shown as it came.
 */
public class ChatHeadService extends Service {
    private WindowManager windowManager;
    private View chatHead;
    private TextView tvTime;
    private final Handler handler = new Handler();
    /**
     * -1 means no countdown is running; a value from a successful parse is 0 or more.
     */
    private long secondsLeft = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A start value of 0 shows 0:00:00, and the first tick then stops the service one
            // second later.
            if (secondsLeft > 0) {
                secondsLeft--;
                tvTime.setText(format(secondsLeft));
                handler.postDelayed(this, 1000);
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // From API 26 the service goes foreground at once with a channel notification; a
                // failure there is only printed and the bubble is still created.
                startForeground(782020, NotificationUtils.toServiceFor8("cu.lestebang.utiletecsa.nautaInternet.nauta.CHS", "Channel Timer", getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        chatHead = LayoutInflater.from(this).inflate(R.layout.chat_head_timer, null);
        tvTime = chatHead.findViewById(R.id.tvChatHeadTime);

        // TYPE_APPLICATION_OVERLAY is required from API 26, and older versions use TYPE_PHONE.
        // Either one needs the draw-over-other-apps permission.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath the bubble.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;

        windowManager.addView(chatHead, params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String msg = intent == null ? null : intent.getStringExtra("extra_msg");
        // Drops any tick left from an earlier start, so two countdowns never run against the same
        // secondsLeft.
        handler.removeCallbacks(tick);
        secondsLeft = parse(msg);
        if (secondsLeft >= 0) {
            tvTime.setText(format(secondsLeft));
            handler.postDelayed(tick, 1000);
        } else {
            // Text that is not a time is shown unchanged, and a null text shows empty. No tick is
            // scheduled, so the bubble stays until the service is stopped.
            tvTime.setText(msg);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        // chatHead is cleared after removal so the view is removed only once.
        if (chatHead != null) {
            windowManager.removeView(chatHead);
            chatHead = null;
        }
        super.onDestroy();
    }

    /** "1:02:03" gives 3723; anything else gives -1. */
    static long parse(String time) {
        // Spaces around the text are allowed, and each field may have any number of digits, so
        // "90:5:7" gives 324000 + 300 + 7 = 324307.
        if (time == null || !time.trim().matches("\\d+:\\d+:\\d+")) {
            return -1;
        }
        String[] hms = time.trim().split(":");
        return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    static String format(long seconds) {
        // Minutes and seconds are zero-padded but hours are not, so 90061 gives "25:01:01".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
