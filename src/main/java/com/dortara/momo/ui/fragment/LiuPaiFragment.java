/*
 * Shows a remote list page for one of two tabs in a WebView and swaps to a no-network panel when
 * offline. The url field holds the current tab's page: the tab listener rewrites it, and the
 * initial load and the refresh button both read it. The WebViewClient decides every navigation.
 * Book chapter links are turned into a Book and opened in BookDetailActivity, list pages load
 * inside the WebView, and any other link is not loaded at all.
 */
package com.dortara.momo.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.ui.activity.BookDetailActivity;
import com.dortara.momo.ui.activity.SearchActivity;
import com.dortara.momo.utils.UrlUtils;
import com.dortara.momo.utils.NetworkUtils;

import java.net.URLDecoder;

public class LiuPaiFragment extends Fragment {

    private ImageView searchIcon;
    private RelativeLayout nanTab;
    private RelativeLayout nvTab;
    private TextView nanTabText;
    private TextView nvTabText;
    private View nanIndicator;
    private View nvIndicator;
    /**
     * Made visible whenever a connectivity check fails, and hidden only after a refresh or tab
     * click that starts a load.
     */
    private LinearLayout noNetLayout;
    private WebView webView;
    private TextView refreshButton;
    /**
     * Starts on the first tab's page (classid=162), matching the tab whose case sets this same
     * string.
     */
    private String url = "http://h5.novelsite.example/e/action/ListInfo/?classid=162";

    /**
     * initWebView must run before the first loadUrl so the settings and both clients already apply
     * to that load.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_liupai, null);
        searchIcon = v.findViewById(R.id.iv_search);
        nanTab = v.findViewById(R.id.layout_tab_nan);
        nvTab = v.findViewById(R.id.layout_tab_nv);
        nanTabText = v.findViewById(R.id.tv_tab_nan);
        nvTabText = v.findViewById(R.id.tv_tab_nv);
        nanIndicator = v.findViewById(R.id.indicator_tab_nan);
        nvIndicator = v.findViewById(R.id.indicator_tab_nv);
        webView = v.findViewById(R.id.webView);
        noNetLayout = v.findViewById(R.id.layout_no_net);
        refreshButton = v.findViewById(R.id.tv_refresh);
        // 初始化webView
        initWebView();
        // 判断网络状态
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            webView.loadUrl(url);
        } else {
            noNetLayout.setVisibility(View.VISIBLE);
        }
        nanTab.setOnClickListener(tabClickListener);
        nvTab.setOnClickListener(tabClickListener);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        // Rechecks connectivity on every tap and reloads whichever url the last tab click chose.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断网络状态
                if (NetworkUtils.isNetworkConnected(getActivity())) {
                    webView.loadUrl(url);
                    noNetLayout.setVisibility(View.GONE);
                } else {
                    noNetLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        return v;
    }

    // 初始化
    private void initWebView() {
        webView.setWebChromeClient(chromeClient);
        // JavaScript is enabled for the remote pages, while file-scheme pages are barred from
        // reaching other origins and other files.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        // LOAD_NO_CACHE fetches each page from the network, so a refresh shows current content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("info", url);
                if (url.startsWith("http://s1.novelsite.example/console/bookchapter")) {
                    Book book = new Book();
                    book.setId(UrlUtils.getUrlParam(url, "id"));
                    book.setStatus(UrlUtils.getUrlParam(url, "status"));
                    // The single-argument URLDecoder.decode turns %xx escapes and '+' into
                    // characters using the platform default charset.
                    book.setCategory(URLDecoder.decode(UrlUtils.getUrlParam(url, "category")));
                    Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                    // This putExtra overload only compiles if Book is Serializable or Parcelable.
                    intent.putExtra("book", book);
                    startActivity(intent);
                } else if (url.startsWith("http://h5.novelsite.example/e/action/ListInfo")) {
                    return false;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                System.out.println("web error");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("web load end");
            }
        });
    }

    /**
     * onShowCustomView does nothing, so full-screen requests from the page have no effect, and
     * JavaScript alerts get the default handling.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        /* 进入全屏模式 */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {}
        /* JS消息回调 */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    };

    // 分类tab选择
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //切换类型之前先都设置为未选中
            nanTabText.setTypeface(Typeface.DEFAULT);
            nvTabText.setTypeface(Typeface.DEFAULT);
            nanIndicator.setVisibility(View.GONE);
            nvIndicator.setVisibility(View.GONE);
            switch (view.getId()) {
                case R.id.layout_tab_nan:
                    nanTabText.setTypeface(Typeface.DEFAULT_BOLD);
                    nanIndicator.setVisibility(View.VISIBLE);
                    url = "http://h5.novelsite.example/e/action/ListInfo/?classid=162";
                    break;
                case R.id.layout_tab_nv:
                    nvTabText.setTypeface(Typeface.DEFAULT_BOLD);
                    nvIndicator.setVisibility(View.VISIBLE);
                    url = "http://h5.novelsite.example/e/action/ListInfo/?classid=164";
                    break;
                default:
                    break;
            }
            // 判断网络状态
            if (NetworkUtils.isNetworkConnected(getActivity())) {
                webView.loadUrl(url);
                noNetLayout.setVisibility(View.GONE);
            } else {
                noNetLayout.setVisibility(View.VISIBLE);
            }
        }
    };
}
