package cu.lestebang.utiletecsalite.lite.callIn;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import cu.lestebang.utiletecsalite.lite.util.NotificationUtils;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;

import java.util.Locale;

/**
 * Speaks the incoming call that DialerReceiver identified (its static title and message), without
 * the number when the voice settings say so, and stops itself once the speech is done.
 */
public class IncomingCallVoiceService extends Service implements TextToSpeech.OnInitListener {
    private static final String UTTERANCE_ID = "cu.lestebang.utiletecsa.callIn.voice";
    private TextToSpeech textToSpeech;

    public IncomingCallVoiceService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService from API 26, so it goes foreground at once.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                startForeground(2019, NotificationUtils.toServiceFor8("cu.lestebang.utiletecsa.callIn.ICVS", "Channel Call Voice", this.getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        textToSpeech = new TextToSpeech(getApplicationContext(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            stopSelf();
            return;
        }
        textToSpeech.setLanguage(new Locale("es"));
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                stopSelf();
            }

            @Override
            public void onError(String utteranceId) {
                stopSelf();
            }
        });

        String message = DialerReceiver.message;
        // Without the number, only the name (or "Desconocido") that follows it is said.
        if (PreferenceManager.readVoiceNotfNotNum(getApplicationContext()) && !DialerReceiver.phone.equals("")) {
            message = message.replace(DialerReceiver.phone, "").trim();
        }
        textToSpeech.speak(DialerReceiver.title + ". " + message, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }
}
