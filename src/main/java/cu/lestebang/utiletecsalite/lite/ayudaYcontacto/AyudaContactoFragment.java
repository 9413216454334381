/*
 * Builds the help and contact screen: onCreateView inflates the layout, gives each contact icon
 * and its matching text the same action, sets heading fonts and returns the view. Web links share
 * one pattern: a browser opens only when some activity resolves the intent, and a toast appears
 * otherwise. Phone calls and the donation dialog both need the call permission, checked through
 * Util.PermissionUECall and requested through SolicitarPermisoUECall when it is missing. The
 * credits, tips and policy entries open dialogs or PoliticasActivity through the private helpers
 * below.
 */
package cu.lestebang.utiletecsalite.lite.ayudaYcontacto;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.EditText;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.PreferenceManager;
import cu.lestebang.utiletecsalite.lite.util.Util;

public class AyudaContactoFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ayuda_contacto, container, false);
        final TextView tvContactFB = (TextView)view.findViewById(R.id.tvContactFB);
        final ImageView ivContactFB = (ImageView)view.findViewById(R.id.ivContactFB);
        final ImageView ivTelegram = (ImageView)view.findViewById(R.id.ivTelegram);
        final TextView tvTelegram = (TextView)view.findViewById(R.id.tvTelegram);
        final ImageView ivContactPhone = (ImageView)view.findViewById(R.id.ivContactPhone);
        final TextView tvContactPhone = (TextView)view.findViewById(R.id.tvContactPhone);
        final TextView tvContactEmail = (TextView)view.findViewById(R.id.tvContactEmail);
        final ImageView ivContactEmail = (ImageView)view.findViewById(R.id.ivContactEmail);
        final TextView tvContactOfficial = (TextView)view.findViewById(R.id.tvContactOfficial);
        final ImageView ivContactOfficial = (ImageView)view.findViewById(R.id.ivContactOfficial);
        final ImageView ivGP = (ImageView)view.findViewById(R.id.ivGP);
        final ImageView ivDropbox = (ImageView)view.findViewById(R.id.ivDropbox);
        final ImageView ivGD = (ImageView)view.findViewById(R.id.ivGD);
        final TextView tvCreditos = (TextView)view.findViewById(R.id.tvCreditos);
        final TextView tvContactenos = (TextView)view.findViewById(R.id.tvContactenos);
        final TextView tvValoranos = (TextView)view.findViewById(R.id.tvValoranos);
        final TextView tvPoliticas = (TextView)view.findViewById(R.id.tvPoliticas);
        final TextView tvTips = (TextView)view.findViewById(R.id.tvTips);
        final ImageView ivLogoUE = (ImageView)view.findViewById(R.id.ivLogoUE);


        ivLogoUE.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Turns from 0 to 350 degrees around the absolute pixel point (50, 50) of the
                // view, taking 1200 ms per turn and repeating without end; nothing in this
                // fragment stops it.
                RotateAnimation rotate = new RotateAnimation(0, 350, 50, 50);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setDuration(1200);

                ivLogoUE.startAnimation(rotate);
                // Returning false leaves the press unconsumed, so when the finger lifts the click
                // listener below also runs and opens the website.
                return false;
            }
        });
        ivLogoUE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example"));
                // resolveActivity returns null when no installed app can handle the link; checking
                // first avoids the ActivityNotFoundException that startActivity would throw, and
                // the toast is shown in its place.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Android N and later take a flags argument, and FROM_HTML_MODE_LEGACY keeps the older
        // parsing, so both branches render the same mailto anchor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            tvContactEmail.setText(Html.fromHtml("<a href=\"mailto:soporte@contact.example\">soporte@contact.example</a>",Html.FROM_HTML_MODE_LEGACY));
        }else {
            tvContactEmail.setText(Html.fromHtml("<a href=\"mailto:soporte@contact.example\">soporte@contact.example</a>"));
        }
        // Without LinkMovementMethod the anchor is styled as a link but tapping it does nothing.
        tvContactEmail.setMovementMethod(LinkMovementMethod.getInstance());

        ivContactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SEND with text/plain offers every app that can share plain text, not only
                // mail clients; EXTRA_EMAIL takes the recipients as a String array.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"soporte@contact.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Util ETECSA");
                i.putExtra(Intent.EXTRA_TEXT, "");
                // A null chooser title leaves the system's default heading.
                startActivity(Intent.createChooser(i, null));



            }
        });
        ivContactPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once without the dialer's confirmation, so the CALL_PHONE
                // permission is checked before it starts; without the permission the request
                // dialog appears and no call is made.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+5355501234"));
                if (new Util().PermissionUECall(getContext())) {
                    startActivity(intent);
                } else {
                    SolicitarPermisoUECall();
                }

            }
        });
        // Same call action as the phone icon; both listeners hold the number, so a change must be
        // made in both.
        tvContactPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+5355501234"));
                if (new Util().PermissionUECall(getContext())) {
                    startActivity(intent);
                } else {
                    SolicitarPermisoUECall();
                }

            }
        });
        // Each text and icon pair below opens the same link, so a changed address has to be edited
        // in both listeners of the pair.
        tvContactFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/app-page/"));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        ivContactFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/app-page/"));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        tvTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/app-channel"));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        ivTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/app-channel"));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        tvContactOfficial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example"));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        ivContactOfficial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example"));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        ivGP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.apklis.cu/es/application/cu.lestebang.utiletecsalite.lite/latest"));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        ivDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/share/app-folder"));

                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        ivGD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.example/folder/app-folder"));

                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.helpContFrgErrorNotBrowser,
                            Toast.LENGTH_LONG).show();
                }

            }
        });

        tvPoliticas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPoliticas();
            }
        });

        // The gift button starts the donation flow, which checks the call permission before
        // showing anything.
        view.findViewById(R.id.ibGift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hacerDonacion();
            }
        });

        // Only the five section headings get the asset font; the contact texts keep the font from
        // the layout.
        Util.CreateAsset(tvContactenos, "fonts/rcr.ttf");
        Util.CreateAsset(tvCreditos, "fonts/rcr.ttf");
        Util.CreateAsset(tvValoranos, "fonts/rcr.ttf");
        Util.CreateAsset(tvPoliticas, "fonts/rcr.ttf");
        Util.CreateAsset(tvTips, "fonts/rcr.ttf");

        // Looks the credits view up again by id; it is the same view held in tvCreditos.
        view.findViewById(R.id.tvCreditos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSCreditAlert();
            }
        });

        view.findViewById(R.id.tvTips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTips();
            }
        });
        return view;
    }

    /**
     * The builder takes its look from the context it is given, so wrapping it with myDialog styles
     * the dialog; the single negative button only cancels it.
     */
    private void showSCreditAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.myDialog));
        builder.setTitle(getString(R.string.cvAyuCont));
        builder.setMessage(getString(R.string.cacdesarrollador));
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Opens the terms screen; when the terms were already accepted, that screen shows only a close
     * button.
     */
    private void showPoliticas() {
        startActivity(new Intent(getContext(), PoliticasActivity.class));
    }

    private void showTips() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.myDialog));
        builder.setTitle(getString(R.string.cvAyCCU));
        // Joins two string resources with a newline so both notes appear in one message.
        builder.setMessage(getString(R.string.cacwidget) + "\n" + getString(R.string.cacaviso));
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void SolicitarPermisoUECall(){
        // The result for request code 1 goes to the hosting activity, because the request is made
        // on getActivity() and not on the fragment; the action that was tapped is not run from
        // here after a grant.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
    }

    /**
     * Checks the call permission first, because confirming the dialog dials a USSD code with
     * ACTION_CALL; the dialog appears only when the permission is held.
     */
    private void hacerDonacion(){
        final Util util = new Util();
        if (util.PermissionUECall(getContext())) {
            final boolean DarkDay = PreferenceManager.readDarkDay(getContext());

            int theme;
            // readDarkDay false picks the light dialog theme and true picks the dark one.
            if (!DarkDay) {theme = R.style.SimpleDialogLight;}

            else {theme = R.style.SimpleDialog;}


            SimpleDialog.Builder builder = new SimpleDialog.Builder(theme) {
                @Override
                protected void onBuildDone(Dialog dialog) {
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog fills the screen
                    // width and its height fits its content.
                    dialog.layoutParams(-1, -2);
                }

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {

                    // These fields belong to custom_gift_dialog, which is set as contentView
                    // below, so they are looked up in the dialog that is showing.
                    final EditText etGiftMoney = (EditText)fragment.getDialog().findViewById(R.id.etGiftMoney);
                    final EditText etGiftPassword = (EditText)fragment.getDialog().findViewById(R.id.etGiftPassword);

                        // Balance transfer USSD: *234*1*number*password*amount#
                        if (util.PermissionUECall(AyudaContactoFragment.this.getContext()) & !etGiftMoney.getText().toString().equals("") & !etGiftPassword.getText().toString().equals("")
                                & etGiftPassword.getText().toString().length() >= 4){
                            // Dials only when the permission is still held, an amount was entered
                            // and the password has at least 4 characters; the single & operators
                            // evaluate every operand. The password and then the amount follow the
                            // fixed prefix and target, and Uri.encode turns the closing "#" into
                            // "%23", since a raw "#" in a tel URI would begin a fragment and be
                            // dropped.
                            Intent intent = new Intent( android.content.Intent.ACTION_CALL, Uri.parse("tel:" + "*234*" + 1+ "*" + "55501234" + "*" + etGiftPassword.getText().toString() + "*" + etGiftMoney.getText().toString() + Uri.encode("#")));
                            AyudaContactoFragment.this.startActivity(intent);

                        }

                    // Runs whether or not a call was placed, so input that fails the check ends
                    // the same way as valid input, only without dialing.
                    super.onPositiveActionClicked(fragment);
                }
            };
            // The title, both actions and the content layout are set on the builder before
            // DialogFragment.newInstance reads it.
            builder.title(getString(R.string.notifTitleDona)).positiveAction(getString(android.R.string.ok)).negativeAction(getString(R.string.cancelar)).contentView(R.layout.custom_gift_dialog);
            DialogFragment fragment = DialogFragment.newInstance(builder);
            // The fragment is shown with a null tag, so it cannot be found later with
            // findFragmentByTag.
            fragment.show(getFragmentManager(), null);
        }else{
            SolicitarPermisoUECall();
        }

    }
}
