package com.dortara.momo;

import android.app.Application;
import android.content.Intent;

import com.dortara.momo.net.RetrofitHelper;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.service.DownloadService;
import com.dortara.momo.utils.NetworkUtils;
import com.dortara.momo.utils.SharedPreUtils;
import com.dortara.momo.utils.StoragePaths;
import com.dortara.momo.utils.ToastUtil;

/**
 * Hands the app's context to the helpers that are called without one, and starts the download
 * service so that it takes the tasks the screens post.
 */
public class MomoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtil.init(this);
        NetworkUtils.init(this);
        SharedPreUtils.init(this);
        StoragePaths.init(this);
        BookRepository.init(this);
        RetrofitHelper.init(this);
        startService(new Intent(this, DownloadService.class));
    }
}
