package dralador.messages.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import dralador.messages.ApiClient;
import dralador.messages.R;

/**
 * Activity that displays a web page inside a WebView.
 * The URL to load is passed in a bundle via the {@code "site"} key as {@link android.content.Intent}.
 */

public class WebViewActivity extends AppCompatActivity {

    /** WebView instance to display the HTML content. */
    private WebView webView;

    /**
     * Called when the activity is created.
     * Initializes the WebView with specific settings and loads the provided URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and webView stays null. The back key then throws inside
        // onKeyDown and falls through to super.
        if (extras != null) {
            try {
                String site = extras.getString("site");

                 webView = findViewById(R.id.webView);
                 webView.setFocusable(true);
                 webView.setFocusableInTouchMode(true);
                 webView.getSettings().setJavaScriptEnabled(true);
                 webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                 webView.getSettings().setDomStorageEnabled(true);
                 webView.getSettings().setDatabaseEnabled(true);
                 webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                 webView.setWebViewClient(new WebViewClient() {
                                              @Override
                                              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                  // http and https URLs stay in the WebView. Any other
                                                  // scheme goes to ACTION_VIEW, and the URL counts as
                                                  // handled even when starting the activity fails.
                                                  if (URLUtil.isNetworkUrl(url)) {
                                                      return false;
                                                  }
                                                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                  try {
                                                      startActivity(intent);
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                  }
                                                  return true;
                                              }
                                          });

                 webView.loadUrl(site);

               } catch (Exception ex) {
                // Setup failures are reported through ApiClient rather than only printed.
                new ApiClient().logException(ex,"WebViewActivity:onCreate",getApplicationContext());
            }
        }
    }

    /**
     * Handles navigation when the "Back" key is pressed.
     * If the WebView can go back in history, it navigates back; otherwise, it finishes the activity.
     *
     * @param keyCode the key code of the key that was pressed
     * @param event   the {@link KeyEvent} object
     * @return true if the event was handled, false otherwise
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Only the back key's ACTION_DOWN is consumed. Every other key goes to super.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when the activity is stopped.
     * Finishes the activity, discarding its state.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            // Leaving the screen for any reason closes it. Coming back means starting it again
            // from an intent.
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
