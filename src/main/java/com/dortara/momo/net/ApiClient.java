/*
 * Wraps each BookService request so that a caller passes a JSON body and a CallbackObserver and
 * gets the response text back on the main thread. Every method looks the service up through
 * RetrofitHelper at call time, so RetrofitHelper.init must have run first. getChapterList and
 * getBookDetail send the same book/detail request.
 */
package com.dortara.momo.net;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Sends a request on the io scheduler and hands the answer to the observer on the main thread.
 */
public class ApiClient {

    public static void getCategoryBooks(RequestBody body, CallbackObserver observer) {
        request(service().getCategoryBooks(body), observer);
    }

    public static void getChapterList(RequestBody body, CallbackObserver observer) {
        request(service().getBookDetail(body), observer);
    }

    public static void getBookDetail(RequestBody body, CallbackObserver observer) {
        request(service().getBookDetail(body), observer);
    }

    public static void searchBooks(final RequestBody body, CallbackObserver observer) {
        // Search uses a plain Call, so it runs through execute inside this Observable; because
        // request subscribes on io, that blocking call happens off the main thread.
        request(Observable.create(new ObservableOnSubscribe<ResponseBody>() {
            @Override
            public void subscribe(ObservableEmitter<ResponseBody> emitter) {
                try {
                    emitter.onNext(service().searchBooks(body).execute().body());
                    emitter.onComplete();
                } catch (Exception e) {
                    // A dropped request's failure has no observer left: it ends quietly.
                    emitter.tryOnError(e);
                }
            }
        }), observer);
    }

    public static void getRecommend(CallbackObserver observer) {
        request(service().getRecommend(), observer);
    }

    private static BookService service() {
        return RetrofitHelper.getInstance().getService();
    }

    /**
     * Work starts on the io scheduler and the result is delivered on the main thread, where
     * CallbackObserver passes it on.
     */
    private static void request(Observable<ResponseBody> observable, CallbackObserver observer) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
