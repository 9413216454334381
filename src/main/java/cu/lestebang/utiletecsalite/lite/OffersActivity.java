/*
 * Shows a web page in a WebView when Util.isConected reports a connection; otherwise it shows a
 * toast. The back key steps back through the WebView history and closes the activity only when
 * there is no page to return to.
 */
package cu.lestebang.utiletecsalite.lite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.util.Util;

public class OffersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        if (Util.isConected(OffersActivity.this)){
            final WebView myWebView = (WebView) findViewById(R.id.wvOffers);
            myWebView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of passing
            // it to an external browser.
            myWebView.setWebViewClient(new WebViewClient());
            myWebView.loadUrl("https://mi.cubacel.net/primary/_-ia669hkS");
        }
        else
            Toast.makeText(OffersActivity.this,R.string.web_mms_fragmentConnection, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Looked up again here because onCreate keeps no field for the WebView.
        WebView myWebView=(WebView) findViewById(R.id.wvOffers);
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (myWebView.canGoBack())
                myWebView.goBack();
            else finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
