/*
 * Collects the RxJava subscriptions a subclass registers and disposes them all together when the
 * service is destroyed.
 */
package com.dortara.momo.service;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import android.app.Service;

public abstract class BaseService extends Service {

    private CompositeDisposable disposables;

    /**
     * The container is created on first use, so a service that never registers a subscription has
     * nothing to dispose in onDestroy.
     */
    protected void addDisposable(Disposable disposable) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
