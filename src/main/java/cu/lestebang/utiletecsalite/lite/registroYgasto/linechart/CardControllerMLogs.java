/*
 * Base controller for a chart card: it disables the card's update button whenever the chart is
 * shown, updated or dismissed, and keeps a flag that flips on each update click to pick the
 * displayed data. Subclasses override show, update and dismiss and call the base version first.
 * The button is enabled again only when a subclass runs the action passed to show, such as the one
 * init supplies.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.linechart;

import android.os.Handler;
import android.support.v7.widget.CardView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cu.lestebang.utiletecsalite.lite.R;

public class CardControllerMLogs {

    private final ImageButton mUpdateBtn;
    private final Runnable showAction =
            new Runnable() {
                @Override
                public void run() {
                    new Handler()
                            .postDelayed(
                                    () -> show(unlockAction),
                                    500);
                }
            };

    boolean firstStage;

    /**
     * Re-enables the update button 500 ms after it runs; new Handler() binds to the calling
     * thread's Looper, so it must run on a thread that has one, such as the main thread.
     */
    private final Runnable unlockAction =
            () -> new Handler()
                    .postDelayed(
                            this::unlock, 500);

    CardControllerMLogs(CardView cardView) {

        RelativeLayout langNlec = cardView.findViewById(R.id.chart_toolbar_cost_logs);
        mUpdateBtn = langNlec.findViewById(R.id.update);

        mUpdateBtn.setOnClickListener(button -> update());


    }

    public void init() {
        show(unlockAction);
    }

    void show(Runnable action) {
        lock();
        firstStage = false;
    }

    void update() {//se lanza cuando hago clic en el boton de actualizar
        lock();
        // Flipped here before the subclass reads it, so the first click after show turns it from
        // false to true.
        firstStage = !firstStage;

    }


    void dismiss(Runnable action) {
        lock();

    }

    private void lock() {//para que no se pueda tocar el boton de actualizar
        mUpdateBtn.setEnabled(false);

    }

    private void unlock() {
        mUpdateBtn.setEnabled(true);

    }


}
