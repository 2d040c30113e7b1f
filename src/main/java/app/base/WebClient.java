package app.base;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages that the operator's page opens inside the kiosk's web view.
 */
public class WebClient extends WebViewClient
{
public WebClient(BaseActivity<?, ?> activity)
{
    super();
}

@Override
public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
{
    // Returning false lets the web view load every URL itself instead of passing it to another
    // app.
    return false;
}

}
