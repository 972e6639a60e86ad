package br.com.jaltatro.energia97fm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a rich media page: the url of the "richmedia" JSON extra followed by the "link" extra. The
 * radio stops while it shows; Back finishes it and HomeActivity resumes the stream.
 */
public class RichMediaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((HomeApplication) getApplication()).mHomeActivity.stopStream();

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        Bundle extras = getIntent().getExtras();
        try {
            String url = new JSONObject(extras.getString("richmedia")).getString("url");
            webView.loadUrl(url + extras.getString("link"));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }
}
