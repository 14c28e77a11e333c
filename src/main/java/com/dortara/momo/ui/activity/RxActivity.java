package com.dortara.momo.ui.activity;

import a.a.c.b_2;
import a.a.c.c;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity that collects subscriptions through addDisposable and disposes them together in
 * onDestroy.
 */
public class RxActivity extends AppCompatActivity {

    protected b_2 disposables;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void addDisposable(c disposable){
        // The container is created on first use, so it stays null when nothing subscribed, and
        // onDestroy checks for that.
        if (disposables == null){
            disposables = new b_2();
        }
        disposables.c(disposable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
