package com.dortara.momo.utils;

import com.dortara.momo.model.bean.DownloadTask;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The bus between the screens and DownloadService: what is posted reaches every subscriber of its
 * class.
 */
public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static DownloadManager getInstance() {
        return instance;
    }

    public void addTask(DownloadTask task) {
        post(task);
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
