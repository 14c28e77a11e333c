/*
 * Adapts an RxJava Observer of response bodies to the simpler ResultCallback, and passes the
 * subscription through so the screen can dispose it.
 */
package com.dortara.momo.net;

import java.io.IOException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;

/**
 * Hands a response's text, or a message for its failure, to a ResultCallback.
 */
public class CallbackObserver implements Observer<ResponseBody> {

    private ResultCallback callback;

    public CallbackObserver(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSubscribe(Disposable d) {
        callback.onSubscribe(d);
    }

    @Override
    public void onNext(ResponseBody body) {
        String result;
        try {
            result = body.string();
        } catch (IOException e) {
            // A body that cannot be read is reported like a network failure; every failure gives
            // the same fixed message, whatever its cause.
            onError(e);
            return;
        }
        callback.onSuccess(result);
    }

    @Override
    public void onError(Throwable e) {
        callback.onError("网络请求失败，请稍后重试");
    }

    @Override
    public void onComplete() {
    }
}
