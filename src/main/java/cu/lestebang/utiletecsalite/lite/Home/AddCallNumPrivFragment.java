package cu.lestebang.utiletecsalite.lite.Home;

import android.content.Intent;
import android.net.Uri;

import cu.lestebang.utiletecsalite.lite.R;

/**
 * Dialog for an anonymous call (#31#) to a number typed or picked from the contacts.
 */
public class AddCallNumPrivFragment extends AddCallNum99Fragment {

    public static AddCallNumPrivFragment newInstance() {
        return new AddCallNumPrivFragment();
    }

    @Override
    int title() {
        return R.string.hf_31;
    }

    @Override
    void dial(String number) {
        // Both '#' are encoded, as in HomeFragment's anonymous call.
        startActivity(new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + Uri.encode("#") + "31" + Uri.encode("#") + number)));
    }
}
