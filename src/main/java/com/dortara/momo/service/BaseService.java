package com.dortara.momo.service;

import a.a.c.b_2;
import a.a.c.c;

import android.app.Service;

public abstract class BaseService extends Service {

    private b_2 disposables;

    protected void addDisposable(c disposable) {
        // Created on first add, so onDestroy only disposes when something was subscribed.
        if (disposables == null) {
            disposables = new b_2();
        }
        disposables.c(disposable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
