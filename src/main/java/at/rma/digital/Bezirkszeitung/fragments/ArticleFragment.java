/*
 * Shows one DayItem in a WebView that loads the bundled article.html, then, on the first page
 * finish after each load request, injects the platform, the device type and the Gson-serialized
 * item through compileTemplate. isFirstStart links the load request to that one-time injection,
 * and both onCreateView and displayArticle set it before loading. A loading overlay is hidden
 * shortly after each page finish. Link clicks never navigate inside the WebView: gallery links
 * start GalleryActivity at the chosen image, and any other URL goes to an ACTION_VIEW intent. The
 * fragment is retained, so its view and WebView are reused across re-creation.
 */
package at.rma.digital.Bezirkszeitung.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import at.rma.digital.Bezirkszeitung.App;
import at.rma.digital.Bezirkszeitung.GalleryActivity;
import at.rma.digital.Bezirkszeitung.R;
import at.rma.digital.Bezirkszeitung.rest.DayItem;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ArticleFragment extends Fragment {
    private static final String TAG = "ArticleFragment";
    private Gson gson = new Gson();
    private WebView webView;
    private View view;

    /**
     * True when the next onPageFinished must inject the article; cleared after injection so later
     * page finishes don't call compileTemplate again.
     */
    private boolean isFirstStart;
    /**
     * Set from the "ARTICLE" argument or by displayArticle; the template, gallery intent, events
     * and share text all read it.
     */
    private DayItem dayItem;


    private RelativeLayout loadingScreen;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            if(isFirstStart) {

                ArticleFragment.this.webView.loadUrl("javascript:(function() { document.OS = 'android' })();");
                if(App.isTwoPane()){
                    ArticleFragment.this.webView.loadUrl("javascript:(function() { document.DeviceType = 'tablet' })();");
                }else{
                    ArticleFragment.this.webView.loadUrl("javascript:(function() { document.DeviceType = 'phone' })();");
                }
                // Gson turns dayItem into a JSON object literal spliced straight into the script,
                // so dayItem must be set before the page finishes loading.
                ArticleFragment.this.webView.loadUrl("javascript:compileTemplate(" + gson.toJson(dayItem) + ");");
                isFirstStart = false;
            }

            // Runs for every page finish, not only the first; the Handler is bound to the looper
            // of the thread calling onPageFinished.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingScreen.setVisibility(View.GONE);
                }
            }, 300);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("app:///gallery.html")) {
                App.gaSendEvent(
                        "gallery",
                        "view",
                        dayItem.getItem_name());

                Log.d(TAG,"Displaying Gallery for " + dayItem.getItem_id());
                Integer imageId = Integer.parseInt(url.split("#")[1]);
                Intent gallery = new Intent(getActivity(), GalleryActivity.class);
                gallery.putExtra("ARTICLE", dayItem);
                gallery.putExtra("SELECTEDID", imageId);
                startActivity(gallery);
            }else{
                App.gaSendEvent(
                        "link",
                        url,
                        dayItem.getItem_name());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            // Returning true for every URL keeps the WebView from loading any link itself.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        isFirstStart = true;


        // An empty Bundle here means onDetach cleared it, so a re-created view keeps the
        // previously set dayItem instead of reading a new one.
        if(!getArguments().isEmpty()){
            dayItem = (DayItem) getArguments().getSerializable("ARTICLE");
        }

        // With setRetainInstance(true) the inflated view survives re-creation; the else branch
        // only refreshes the font size and reloads when needed.
        if(view == null) {
            view = inflater.inflate(R.layout.article_fragment, container, false);

            loadingScreen = (RelativeLayout) view.findViewById(R.id.loadingScreen);
            webView = (WebView) view.findViewById(R.id.article);
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/article.html");
            // Default font size is 16 times the system font scale, truncated, e.g. fontScale 1.15
            // gives 18.4 and so 18.
            webView.getSettings().setDefaultFontSize((int)(16.0f *getResources().getConfiguration().fontScale));
            if(!App.isTwoPane()){
                loadingScreen.setVisibility(View.VISIBLE);
            }
        }else{
            webView.getSettings().setDefaultFontSize((int)(16.0f *getResources().getConfiguration().fontScale));
            // In single-pane mode the page is only reloaded when the arguments still hold an
            // article; after onDetach cleared them nothing is reloaded.
            if(!App.isTwoPane() && !getArguments().isEmpty()) {
                loadingScreen.setVisibility(View.VISIBLE);
                webView.loadUrl("file:///android_asset/article.html");
            }
        }

        if(!App.isTwoPane()){
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Map<String, Object> trackingValues = new HashMap<String, Object>();
        trackingValues.put("cp", "RedCont/Nachrichten/LokaleNachrichten");
        App.commit(trackingValues);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps fields such as view, webView and dayItem when the activity is
            // re-created.
            setRetainInstance(true);
            setHasOptionsMenu(true);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
        menu.removeItem(R.id.action_debug);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            String shareBody = getResources().getString(R.string.share_body);
            // The share text is the share_body string with the article's share URL appended
            // directly.
            shareBody += dayItem.getShareurl();
            share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            App.gaSendEvent(
                    "share",
                    dayItem.getItem_name(),
                    null);
            startActivity(Intent.createChooser(share, getResources().getString(R.string.action_share)));
        }
        // Returns true for every item, including ones this fragment does not handle.
        return true;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the arguments makes the next onCreateView skip reading "ARTICLE", which also
        // stops the single-pane reload.
        getArguments().clear();
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Needs onCreateView to have created webView; dayItem is set after loadUrl but before the
     * asynchronous onPageFinished, so the new item is injected.
     */
    public void displayArticle(DayItem dayItem){
        isFirstStart = true;
        webView.loadUrl("file:///android_asset/article.html");
        this.dayItem = dayItem;
    }
}
