package app.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Fragment that shows the activity's index page in a web view (primaryViewId) and offers itself
 * to the page as the JavaScript interface named fragmentTag. A click on the secondary view goes
 * to onClick.
 *
 * @param <A> the hosting activity
 * @param <C> the callbacks the fragment serves
 */
public abstract class BaseFragment<A extends BaseActivity<?, ?>, C> extends Fragment
    implements View.OnClickListener
{
protected A activity;
protected View mainView;
protected int primaryViewId, secondaryViewId, containerId;
protected boolean optionEnabled;
protected int imageResourceId;
protected String fragmentTag;
private int layoutId;
private WebView webView;

public BaseFragment()
{
    super();
}

public void setLayoutId(int layoutId)
{
    this.layoutId = layoutId;
}

/**
 * Sets the view ids and options of the fragment.
 */
protected abstract void setupParameters();

public Context getHostContext()
{
    return activity;
}

public Context getAppContext()
{
    return activity.getApplicationContext();
}

@SuppressWarnings("unchecked")
@Override
public void onAttach(Context context)
{
    super.onAttach(context);
    // Because of erasure, this cast checks only for BaseActivity; a host of the wrong subtype
    // fails later, where A's members are used.
    activity = (A) context;
}

@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    // The ids and fragmentTag are set here, before onCreateView and setupView read them.
    setupParameters();
    setHasOptionsMenu(true);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
    // setLayoutId must have been called before the view is created.
    mainView = inflater.inflate(layoutId, container, false);
    setupView(mainView);
    return mainView;
}

/**
 * Sets up the web view with the activity's web client and this fragment as the page's
 * interface, loads the index page and listens to the secondary view.
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
protected void setupView(View currentView)
{
    webView = currentView.findViewById(primaryViewId);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(activity.createWebClient());
    // The interface is added before the first loadUrl, so the index page can already call the
    // fragment under fragmentTag.
    webView.addJavascriptInterface(this, fragmentTag);
    reload();
    currentView.findViewById(secondaryViewId).setOnClickListener(this);
}

/**
 * Loads the activity's index page anew.
 */
public void reload()
{
    // The hosting activity must also implement WebUrlProvider; otherwise this cast throws.
    webView.loadUrl(((WebUrlProvider) activity).getIndexUrl());
}

/**
 * Ends the busy state and reloads the current page.
 */
public void refresh()
{
    setBusy(false);
    webView.reload();
}

/**
 * While busy, the secondary view takes no clicks.
 */
public void setBusy(boolean busy)
{
    // mainView exists only after onCreateView, so setBusy and refresh must not be called before
    // it.
    mainView.findViewById(secondaryViewId).setEnabled(!busy);
}

}
