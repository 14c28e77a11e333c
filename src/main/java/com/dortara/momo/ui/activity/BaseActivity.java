/*
 * Collects RxJava subscriptions from subclasses into one CompositeDisposable and disposes all of
 * them when the activity is destroyed, so callbacks registered through addDisposable stop after
 * teardown.
 */
package com.dortara.momo.ui.activity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected CompositeDisposable disposables;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The container is created lazily on first use.
     */
    public void addDisposable(Disposable disposable){
        if (disposables == null){
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
