/*
 * Gives fragments one CompositeDisposable, created on the first addDisposable, which onDestroy
 * disposes together with everything added.
 */
package com.dortara.momo.ui.fragment;

import android.support.v4.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base fragment that collects subscriptions through addDisposable and disposes them together in
 * onDestroy.
 */
public class BaseFragment extends Fragment {

    protected CompositeDisposable disposables;

    public void addDisposable(Disposable disposable) {
        // Created lazily; RxJava disposes anything added after onDestroy right away.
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
