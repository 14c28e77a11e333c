/*
 * Shows a web bookstore page in a WebView, with four tabs above it. A tab click bolds that tab's
 * label, shows its underline, sets the shared url field to that tab's page and reloads it. Each
 * load first checks the network. With no connection, the no-network layout is shown instead, and
 * its refresh text retries whatever url was last chosen. Link taps inside the page are
 * intercepted: links with the chapter prefix become a Book handed to the detail activity, and the
 * search bar opens the search activity.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.ui.activity.BookDetailActivity;
import com.dortara.momo.ui.activity.SearchActivity;
import com.dortara.momo.utils.NetworkUtils;
import com.dortara.momo.utils.UrlUtils;

import java.net.URLDecoder;

/**
 * 选小说
 */
public class ShuChengFragment extends Fragment {

    // 搜索layout
    private LinearLayout searchLayout;
    // 小说的几个标签栏
    private LinearLayout tab1Layout, tab2Layout, tab3Layout, tab4Layout;
    private TextView tab1Text, tab2Text, tab3Text, tab4Text;
    private View tab1Indicator, tab2Indicator, tab3Indicator, tab4Indicator;

    // webView控件
    private WebView webView;

    // webView加载得链接
    private String url = "http://h5.bookstore.example/xiaoshuo3/Selected.html";

    private LinearLayout noNetLayout;
    private TextView refreshText;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout parameters on the layout's root element are
        // not applied against the container.
        View view = inflater.inflate(R.layout.fragment_shucheng, null);

        searchLayout = view.findViewById(R.id.layout_search);

        // 小说的几个标签栏
        tab1Layout = view.findViewById(R.id.layout_tab1);
        tab2Layout = view.findViewById(R.id.layout_tab2);
        tab3Layout = view.findViewById(R.id.layout_tab3);
        tab4Layout = view.findViewById(R.id.layout_tab4);
        // 小说的几个标签栏的字体
        tab1Text = view.findViewById(R.id.tv_tab1);
        tab2Text = view.findViewById(R.id.tv_tab2);
        tab3Text = view.findViewById(R.id.tv_tab3);
        tab4Text = view.findViewById(R.id.tv_tab4);
        // 小说的几个标签栏的下划线
        tab1Indicator = view.findViewById(R.id.indicator_tab1);
        tab2Indicator = view.findViewById(R.id.indicator_tab2);
        tab3Indicator = view.findViewById(R.id.indicator_tab3);
        tab4Indicator = view.findViewById(R.id.indicator_tab4);

        // webView控件
        webView = view.findViewById(R.id.webView);

        // 无网络布局
        noNetLayout = view.findViewById(R.id.layout_no_net);
        refreshText = view.findViewById(R.id.tv_refresh);

        // 显示webView控件
        initWebView();
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            webView.loadUrl(url);
        } else {
            // The WebView stays empty in this case; nothing loads until the refresh text or a tab
            // is tapped with a connection.
            noNetLayout.setVisibility(View.VISIBLE);
        }

        // 小说的几个标签栏的点击监听
        tab1Layout.setOnClickListener(tabClickListener);
        tab2Layout.setOnClickListener(tabClickListener);
        tab3Layout.setOnClickListener(tabClickListener);
        tab4Layout.setOnClickListener(tabClickListener);

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), SearchActivity.class);
                startActivity(i);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the current url rather than the first tab's page, so a failed tab switch
                // resumes on that tab.
                if (NetworkUtils.isNetworkConnected(getActivity())) {
                    webView.loadUrl(url);
                    noNetLayout.setVisibility(View.GONE);
                } else {
                    noNetLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        return view;
    }

    // 小说的几个标签栏的点击监听事件
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All four tabs are reset first so only the clicked tab ends up bold and underlined,
            // whichever one was highlighted before.
            tab1Text.setTypeface(Typeface.DEFAULT);
            tab2Text.setTypeface(Typeface.DEFAULT);
            tab3Text.setTypeface(Typeface.DEFAULT);
            tab4Text.setTypeface(Typeface.DEFAULT);

            tab1Indicator.setVisibility(View.INVISIBLE);
            tab2Indicator.setVisibility(View.INVISIBLE);
            tab3Indicator.setVisibility(View.INVISIBLE);
            tab4Indicator.setVisibility(View.INVISIBLE);

            switch (v.getId()) {
                case R.id.layout_tab1:
                    // 精选
                    tab1Text.setTypeface(Typeface.DEFAULT_BOLD);
                    tab1Indicator.setVisibility(View.VISIBLE);
                    url = "http://h5.bookstore.example/xiaoshuo3/Selected.html";
                    break;
                case R.id.layout_tab2:
                    // 男生
                    tab2Text.setTypeface(Typeface.DEFAULT_BOLD);
                    tab2Indicator.setVisibility(View.VISIBLE);
                    url = "http://h5.bookstore.example/xiaoshuo3/boy.html";
                    break;
                case R.id.layout_tab3:
                    // 女生
                    tab3Text.setTypeface(Typeface.DEFAULT_BOLD);
                    tab3Indicator.setVisibility(View.VISIBLE);
                    url = "http://h5.bookstore.example/xiaoshuo3/girl.html";
                    break;
                case R.id.layout_tab4:
                    // 完结
                    tab4Text.setTypeface(Typeface.DEFAULT_BOLD);
                    tab4Indicator.setVisibility(View.VISIBLE);
                    url = "http://h5.bookstore.example/xiaoshuo3/finish.html";
                    break;
                // An unknown id leaves every tab plain and url unchanged, so the current page is
                // simply reloaded.
                default:
                    break;
            }
            // 加载webView
            if (NetworkUtils.isNetworkConnected(getActivity())) {
                webView.loadUrl(url);
                noNetLayout.setVisibility(View.GONE);
            } else {
                noNetLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    // 显示webView控件
    private void initWebView() {
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages loaded from file URLs may not read other file URLs or content from other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        // Every load goes to the network, so switching back to a tab refetches its page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  // 设置不缓存
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("info", url);
                // 点击书籍时打开书籍详情页
                if (url.startsWith("http://s1.bookstore.example/console/bookchapter")) {
                    Book book = new Book();
                    // id and status are passed through as found; category is URL-decoded first, so
                    // for example a%20b becomes a b.
                    book.setId(UrlUtils.getUrlParam(url, "id"));
                    book.setStatus(UrlUtils.getUrlParam(url, "status"));
                    book.setCategory(URLDecoder.decode(UrlUtils.getUrlParam(url, "category")));
                    Intent i = new Intent(getActivity(), BookDetailActivity.class);
                    // putExtra accepts the Book only because Book is Serializable or Parcelable,
                    // and the detail activity reads it back under the key book.
                    i.putExtra("book",book);
                    startActivity(i);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only printed; the no-network layout is driven solely by the
                // connection checks before loading.
                System.out.println("web error");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("web load end");
            }

        });
    }

    // ChromeClient
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onShowCustomView(android.view.View view, CustomViewCallback callback) {

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Keeps the default handling of JavaScript alert calls.
            return super.onJsAlert(view, url, message, result);
        }
    };
}
