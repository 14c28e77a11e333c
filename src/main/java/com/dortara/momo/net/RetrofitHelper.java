/*
 * Builds the book server's Retrofit service on each init, with the base URL from the base_url
 * string resource and an RxJava2 adapter so that methods can return Observables. No converter is
 * added, so bodies come back raw as ResponseBody.
 */
package com.dortara.momo.net;

import android.content.Context;

import com.dortara.momo.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Holds the book server's service. Its Observables run on the thread that subscribes.
 */
public class RetrofitHelper {

    private static RetrofitHelper instance;
    private BookService service;

    private RetrofitHelper(Context context) {
        service = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(BookService.class);
    }

    public static void init(Context context) {
        instance = new RetrofitHelper(context);
    }

    /**
     * Null until init has run.
     */
    public static RetrofitHelper getInstance() {
        return instance;
    }

    public BookService getService() {
        return service;
    }
}
