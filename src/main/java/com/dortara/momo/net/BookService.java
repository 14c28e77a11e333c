package com.dortara.momo.net;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The book server's requests; every body is JSON.
 */
public interface BookService {

    @POST("book/search")
    Call<ResponseBody> searchBooks(@Body RequestBody body);

    @POST("book/category")
    Observable<ResponseBody> getCategoryBooks(@Body RequestBody body);

    /**
     * The book's details with its chapter names, "m:c<i>n" for chapter i.
     */
    @POST("book/detail")
    Observable<ResponseBody> getBookDetail(@Body RequestBody body);

    @POST("book/chapter")
    Observable<ResponseBody> loadChapter(@Body RequestBody body);

    @GET("book/recommend")
    Observable<ResponseBody> getRecommend();
}
