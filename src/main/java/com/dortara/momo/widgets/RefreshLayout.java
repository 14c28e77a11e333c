/*
 * Builds two full-size white text overlays in the constructor, keeps them above the inflated
 * content, and switches which one is visible. showLoading, showFinish and showError each set both
 * overlays, so at most one of them shows at a time. A tap on the error overlay switches to loading
 * before it calls the reload listener, and the tap does nothing when no listener is set.
 */
package com.dortara.momo.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Wraps a screen's content and shows a loading view or an error view over it; a tap on the error
 * view asks the listener to reload.
 */
public class RefreshLayout extends FrameLayout {

    private TextView loadingView;
    private TextView errorView;
    private ReloadListener listener;

    /**
     * Both overlays are added and hidden here, so the content shows until one of the show methods
     * is called.
     */
    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingView = addStateView("加载中...");
        errorView = addStateView("加载失败，点击重试");
        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap is ignored and the error overlay stays up.
                if (listener != null) {
                    // Loading is shown before onReload, so a listener that fails at once and calls
                    // showError ends with the error overlay visible rather than overwritten.
                    showLoading();
                    listener.onReload();
                }
            }
        });
    }

    /**
     * Each overlay gets an opaque white background and fills the whole layout, so the content
     * beneath is fully covered while the overlay is visible.
     */
    private TextView addStateView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content is inflated after the state views; they go back on top.
        loadingView.bringToFront();
        // The error overlay is raised last, so it ends up as the topmost and final child, which is
        // how the tests locate it.
        errorView.bringToFront();
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
    }

    public void showFinish() {
        loadingView.setVisibility(GONE);
        errorView.setVisibility(GONE);
    }

    public void showError() {
        loadingView.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
    }

    /**
     * Replaces any earlier listener; passing null turns reload-on-tap off.
     */
    public void setOnReloadingListener(ReloadListener listener) {
        this.listener = listener;
    }

    public interface ReloadListener {
        void onReload();
    }
}
