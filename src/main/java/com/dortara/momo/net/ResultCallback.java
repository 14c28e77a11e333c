/*
 * Receives what CallbackObserver passes on: the subscription, the response text, or a failure
 * message.
 */
package com.dortara.momo.net;

import io.reactivex.disposables.Disposable;

public interface ResultCallback {

    void onSubscribe(Disposable disposable);

    /**
     * The response body's text.
     */
    void onSuccess(String result);

    void onError(String msg);
}
