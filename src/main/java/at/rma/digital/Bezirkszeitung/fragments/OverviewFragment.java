/*
 * Renders the front page in a WebView from the news data stored under App.KEY_DATA, injecting the
 * platform, device type and first day as JSON through compileTemplate once per onCreate. Article
 * links are resolved to a DayItem of the first day and passed to the host activity through
 * CallbackInterface; other links open ImpressumActivity or an external viewer. When the fragment
 * is given a fresh NewsResponse, it waits 10 seconds, then has ImageTask fetch that response's
 * images on a background thread; on completion the stored data is replaced with the response.
 * onSharedPreferenceChanged re-reads the stored data and recompiles the template in the page
 * already loaded. The fragment is retained, so its WebView is reused.
 */
package at.rma.digital.Bezirkszeitung.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.rma.digital.Bezirkszeitung.App;
import at.rma.digital.Bezirkszeitung.ImpressumActivity;
import at.rma.digital.Bezirkszeitung.OnImageCompleteListener;
import at.rma.digital.Bezirkszeitung.R;
import at.rma.digital.Bezirkszeitung.rest.DayItem;
import at.rma.digital.Bezirkszeitung.rest.NewsResponse;
import at.rma.digital.Bezirkszeitung.tasks.ImageTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class OverviewFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, OnImageCompleteListener {
    private static final String TAG = "OverviewFragment";
    /**
     * Argument key under which getInstance stores the response and onCreate reads it.
     */
    private static String EXTRA_DATA = "remoteNewsData";
    /**
     * Static, so it is shared by every instance; onCreate sets it and the first qualifying page
     * finish clears it.
     */
    private static boolean isFirstStart;

    private Gson gson = new Gson();
    private WebView webView;
    /**
     * Fresh response waiting for its images; set to null once onComplete has stored it.
     */
    private NewsResponse remoteNewsData;
    private NewsResponse localNewsData;
    /**
     * JSON of the first day of localNewsData, injected into the page.
     */
    private String articleData;
    private ImageTask imageTask;
    private CallbackInterface callbackInterface;
    /**
     * Holds this fragment so the Runnable in fetchImages can pass it to ImageTask.
     */
    private OnImageCompleteListener onImageCompleteListener;

    public OverviewFragment(){
        super();
        if(this.getArguments() != null && this.getArguments().containsKey(EXTRA_DATA)) {
            this.remoteNewsData = (NewsResponse) getArguments().getSerializable(EXTRA_DATA);
        }
        onImageCompleteListener = this;
    }

    /**
     * Use this instead of the constructor so the response reaches onCreate through the arguments.
     */
    public static OverviewFragment getInstance(NewsResponse remoteNewsData) {
        OverviewFragment fragment = new OverviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_DATA, remoteNewsData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Expects stored data with at least one day; the page is always built from this stored
        // copy, not from remoteNewsData.
        localNewsData = gson.fromJson(App.getPref(App.KEY_DATA), NewsResponse.class);
        articleData = gson.toJson(localNewsData.getDays().get(0));

        // The WebView is built once and returned again when the view is re-created, so index.html
        // isn't reloaded then.
        if(webView == null) {

            webView = new WebView(getActivity());
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);
            // Page JavaScript can call the JsInterface methods through the global object
            // JsInterface.
            webView.addJavascriptInterface(new JsInterface(), "JsInterface");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/index.html");
        }
        // In single-pane mode the host is asked to set up the article fragment every time this
        // view is created.
        if(!App.isTwoPane()) {
            callbackInterface.initializeArticleFragment();
        }

        Map<String, Object> trackingValues = new HashMap<String, Object>();
        trackingValues.put("cp", "RedCont/Homepage/Homepage");
        App.commit(trackingValues);

        return webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Resetting the static flag makes the next page finish inject the data again.
        isFirstStart = true;
        App.registerPreferencesListener(this);
        // Arguments are only attached after construction, so read them here
        if(remoteNewsData == null && getArguments() != null && getArguments().containsKey(EXTRA_DATA)) {
            remoteNewsData = (NewsResponse) getArguments().getSerializable(EXTRA_DATA);
        }
            if (remoteNewsData != null) {

                    // fetchImages is posted to the main looper with a 10-second delay and then
                    // starts its own thread for the download.
                    imageTask = new ImageTask(getActivity(), null);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchImages();
                        }
                    }, 10000);
            }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView's state is written into outState.
        webView.saveState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CallbackInterface, otherwise this cast throws
        // ClassCastException.
        callbackInterface = (CallbackInterface) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbackInterface = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "Preferences changed");
        // Any change of any key re-renders the page, as long as stored data exists.
        if(App.getPref(App.KEY_DATA) != null) {
            localNewsData = gson.fromJson(App.getPref(App.KEY_DATA), NewsResponse.class);
            articleData = gson.toJson(localNewsData.getDays().get(0));
            webView.loadUrl("javascript:compileTemplate(" + articleData + ");");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Image fetching is cancelled only when the activity is finishing, not on configuration
        // changes.
        if(getActivity().isFinishing() && imageTask != null) {
            imageTask.cancel();
        }
    }

    @Override
    public void onComplete(NewsResponse response, boolean error) {
        Log.d(TAG, "Images Saved locally.");

        // Stored data is replaced in this order: clear the stored news, clear images for the new
        // first day's item id, then save the new response. remoteNewsData is dropped afterwards so
        // it is not fetched again.
        App.clearPref();
        // The item id becomes a String by concatenation, e.g. 42 gives "42".
        App.clearImages("" + response.getDays().get(0).getItem_id());
        App.setPref(App.KEY_DATA, gson.toJson(response));
        remoteNewsData = null;


    }

    private void fetchImages(){
        // remoteNewsData is checked again inside the thread because onComplete sets it to null
        // after a fetch.
        if(!imageTask.isCancelled()) {
            Thread imageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    imageTask.setOnCompleteListener(onImageCompleteListener);
                    if (remoteNewsData != null) {
                        imageTask.fetchImages(remoteNewsData);
                    }
                }
            });
            Log.d(TAG, "Started Image Task");
            imageThread.start();
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            // articleData is null only before onCreateView has read the stored data.
            if(articleData != null && isFirstStart) {

                OverviewFragment.this.webView.loadUrl("javascript:(function() { document.OS = 'android' })();");
                if(App.isTwoPane()){
                    OverviewFragment.this.webView.loadUrl("javascript:(function() { document.DeviceType = 'tablet' })();");
                }else{
                    OverviewFragment.this.webView.loadUrl("javascript:(function() { document.DeviceType = 'phone' })();");
                }
                OverviewFragment.this.webView.loadUrl("javascript:compileTemplate(" + articleData + ");");
                if(App.isTwoPane()) {
                    // In two-pane mode the first item of the first day is reported as selected as
                    // soon as the page is filled.
                    callbackInterface.articleSelected(localNewsData.getDays().get(0).getDays_items().get(0));
                }
                App.gaSendEvent(
                        "index",
                        "view",
                        localNewsData.getDays().get(0).getItem_name());
                isFirstStart = false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Clicked " + url);
            if (url.contains("app:///article.html")) {
                Integer articleId = Integer.parseInt(url.split("#")[1]);
                for(DayItem dayItem : localNewsData.getDays().get(0).getDays_items()){
                    if(dayItem.getItem_id().equals(articleId)){
                        callbackInterface.articleSelected(dayItem);
                        App.gaSendEvent(
                                "article",
                                "view",
                                dayItem.getItem_name());

                        Log.d(TAG, "Displaying article " + articleId);
                        break;
                    }
                }
            }else if(url.contains("http://static.app-vendor.example")){
                Intent impressum = new Intent(getActivity(), ImpressumActivity.class);
                impressum.putExtra("URL", url);
                startActivity(impressum);
            }else{
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            // Every URL is handled here, so the WebView never navigates away from index.html.
            view.stopLoading();
            return true;
        }
    };
    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            boolean returnValue = false;
            // Only ERROR-level messages are logged and reported as handled; others return false
            // and keep the default handling.
            if(consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)){
                Log.d(TAG, "JavaScript Error " + consoleMessage.message());
                returnValue = true;
            }
            return returnValue;
        }
    };


    /**
     * Its methods are called from page JavaScript on a WebView background thread; each opens a URL
     * taken from string resources with ACTION_VIEW.
     */
    private class JsInterface {

        @JavascriptInterface
        public void openSK(){
            Log.d(TAG, "Open Schwarzkappler");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.blackhat_url)));
            startActivity(i);
        }


        @JavascriptInterface
        public void openTwitter(){
            Log.d(TAG, "Open Twitter");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.twitterWl_url)));
            startActivity(i);
        }
    }

}
