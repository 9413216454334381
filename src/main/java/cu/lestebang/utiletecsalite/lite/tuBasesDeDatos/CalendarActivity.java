/*
 * Shows the calendar screen with its toolbar as the action bar, and the floating button opens the
 * birthday-calendar dialog through the framework fragment manager.
 */
package cu.lestebang.utiletecsalite.lite.tuBasesDeDatos;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import cu.lestebang.utiletecsalite.lite.R;

public class CalendarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Each tap creates a new dialog fragment under the tag "dialog".
        fab.setOnClickListener(view -> CalendarActionsFragment.newInstance().show(getFragmentManager(), "dialog"));
    }

}
