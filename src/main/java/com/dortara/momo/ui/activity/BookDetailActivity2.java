/*
 * Shows one book's detail screen. The Book passed in the intent supplies the id, status and
 * category, and a detail request fills in the rest. That request yields a CollBookBean: the stored
 * one if the book is saved, otherwise a fresh unsaved one built from the response. Once that bean
 * exists, the read, catalog, share, cache and bookshelf buttons act on it. Adding to the shelf
 * re-fetches the detail to build the chapter list and saves it, and caching turns those chapters
 * into a DownloadTask handed to DownloadManager. While started, the screen binds DownloadService
 * so progress callbacks relabel the cache button, and a search by author fills a grid of other
 * books.
 */
package com.dortara.momo.ui.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.dortara.momo.R;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.net.ApiClient;
import com.dortara.momo.net.CallbackObserver;
import com.dortara.momo.net.ResultCallback;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.model.bean.DownloadTask;
import com.dortara.momo.model.my.Book;
import com.dortara.momo.service.DownloadService;
import com.dortara.momo.ui.adapter.OtherBookAdapter;
import com.dortara.momo.ui.dialog.LoadingDialog;
import com.dortara.momo.utils.DownloadManager;
import com.dortara.momo.utils.ToastUtil;
import com.dortara.momo.widgets.MyGridView;
import com.dortara.momo.widgets.RefreshLayout;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity2 extends BaseActivity implements View.OnClickListener {
	/**
	 * Cache button states returned by getCacheStatus; they are not the raw DownloadTask status
	 * numbers 1 to 5, which getCacheStatus maps onto them.
	 */
	private static final int CACHE_NONE = 1;
	private static final int CACHE_DOWNLOADING = 2;
	private static final int CACHE_RETRY = 3;
	private static final int CACHE_DONE = 4;

	private LoadingDialog loadingDialog;
	private ImageView backView;
	private ImageView shareView;
	private RefreshLayout refreshLayout;
	private ScrollView scrollView;
	private ImageView coverView;
	private TextView titleView;
	private TextView authorView;
	private TextView statusView;
	private TextView categoryView;
	private TextView introView;
	private TextView lastChapterView;
	private LinearLayout catalogLayout;
	private MyGridView otherBooksGrid;
	private OtherBookAdapter otherBooksAdapter;
	private TextView cacheAllView;
	private TextView readView;
	private TextView addShelfView;

	private Book book;
	private String bookId;
	private List<Book> otherBooks = new ArrayList<>();
	/**
	 * True when the repository already held this book or after addToBookshelf saved it; the result
	 * from ReadActivity can also change it.
	 */
	private boolean isCollected = false;
	/**
	 * Stays null until a detail response parses, so every button that needs it returns early
	 * before then; it is the stored bean when the book is on the shelf, otherwise an unsaved bean
	 * without chapters.
	 */
	private CollBookBean collBook;

	private DownloadService.DownloadBinder downloadBinder;
	/**
	 * Latest known task for this book: read from the repository in onStart, replaced by
	 * startCache, and replaced by service callbacks whose bookId matches.
	 */
	private DownloadTask downloadTask;
	private boolean isServiceBound = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isServiceBound = true;
			downloadBinder = (DownloadService.DownloadBinder)service;
			downloadBinder.setCallback(new DownloadService.DownloadCallback() {
				@Override
				public void onStatusChanged(DownloadTask task, int result, String message) {
					// Tasks reported for other books are ignored, so only this screen's book
					// changes the label.
					if(task.getBookId().equals(bookId)) {
						downloadTask = task;
						// Result 5 gives the same label as CACHE_DONE and 4 the same as
						// CACHE_RETRY; any other result shows the downloading label.
						if (5 == result) {
							cacheAllView.setText("缓存完成");
						} else if (4 == result) {
							cacheAllView.setText("重新缓存");
						} else {
							cacheAllView.setText("缓存中...");
						}
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isServiceBound = false;
		}
	};
	/**
	 * Requested all together, under request code 123, when sharing finds the write-storage
	 * permission missing.
	 */
	private String[] storagePermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.SYSTEM_ALERT_WINDOW,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WRITE_APN_SETTINGS,
	};
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);

		// The caller must put a Book under "book"; bookId comes from it and is the key for every
		// repository lookup and request on this screen.
		book = (Book)getIntent().getSerializableExtra("book");
		bookId = book.getId();

		loadingDialog = new LoadingDialog(this);
		backView = findViewById(R.id.iv_back);
		shareView = findViewById(R.id.iv_share);
		refreshLayout = findViewById(R.id.refreshLayout);
		scrollView = findViewById(R.id.scrollView);
		coverView = findViewById(R.id.iv_book);
		titleView = findViewById(R.id.tv_book);
		authorView = findViewById(R.id.tv_author);
		statusView = findViewById(R.id.tv_status);
		categoryView = findViewById(R.id.tv_category);
		introView = findViewById(R.id.tv_intro);
		lastChapterView = findViewById(R.id.tv_last_chapter_name);
		catalogLayout = findViewById(R.id.layout_catalog);
		otherBooksGrid = findViewById(R.id.gv_other);
		cacheAllView = findViewById(R.id.tv_cache_all);
		readView = findViewById(R.id.tv_read);
		addShelfView = findViewById(R.id.tv_add_bookshelf);

		// Only status "0" and "1" get a label; any other value leaves the layout's default text.
		if("0".equals(book.getStatus())) {
			statusView.setText("连载");
		} else if("1".equals(book.getStatus())) {
			statusView.setText("完结");
		}
		if(TextUtils.isEmpty(book.getCategory())) {
			categoryView.setText("其它");
		} else {
			// Only the first comma-separated category is shown, e.g. "A,B,C" shows "A".
			categoryView.setText(book.getCategory().split(",")[0]);
		}
		otherBooksAdapter = new OtherBookAdapter(this, otherBooks);
		otherBooksGrid.setAdapter(otherBooksAdapter);
		otherBooksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens a new instance of this same screen for the tapped book, so each tap stacks
				// another detail screen.
				Intent intent = new Intent(BookDetailActivity2.this, BookDetailActivity2.class);
				intent.putExtra("book", otherBooks.get(position));
				BookDetailActivity2.this.startActivity(intent);
			}
		});

		backView.setOnClickListener(this);
		shareView.setOnClickListener(this);
		catalogLayout.setOnClickListener(this);
		cacheAllView.setOnClickListener(this);
		readView.setOnClickListener(this);
		addShelfView.setOnClickListener(this);

		// Reloading from the error view reruns the whole detail load, which on success also reruns
		// the other-books search.
		refreshLayout.setOnReloadingListener(new RefreshLayout.ReloadListener() {
			@Override
			public void onReload() {
				loadBookDetail();
			}
		});
		refreshLayout.showLoading();
		loadBookDetail();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bound on every start and unbound in onStop. isServiceBound becomes true when the bind is
		// asked for, so a connection not yet reported is released too.
		isServiceBound = bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);

		// Reread on each start so the label reflects the stored state, including changes made
		// while the screen was stopped.
		downloadTask = BookRepository.getInstance().getDownloadTask(bookId);
		switch (getCacheStatus()) {
			case CACHE_NONE:
				cacheAllView.setText("全本缓存");
				break;
			case CACHE_DOWNLOADING:
				cacheAllView.setText("缓存中...");
				break;
			case CACHE_RETRY:
				cacheAllView.setText("重新缓存");
				break;
			case CACHE_DONE:
				cacheAllView.setText("缓存完成");
				break;
		}
	}

	// Maps the stored download task status to the state of the cache button
	private int getCacheStatus() {
		// A missing task, or a status outside 1 to 5, yields CACHE_NONE; e.g. status 2 maps to
		// CACHE_DOWNLOADING and 4 to CACHE_RETRY.
		int status = CACHE_NONE;
		if(downloadTask != null) {
			switch (downloadTask.getStatus()) {
				case 1:
					status = CACHE_DOWNLOADING;
					break;
				case 2:
				case 3:
					status = CACHE_DOWNLOADING;
					break;
				case 4:
					status = CACHE_RETRY;
					break;
				case 5:
					status = CACHE_DONE;
					break;
			}
		}
		return status;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the flag here makes onDestroy skip unbinding after a normal stop, so one bind
		// is not released twice.
		if (isServiceBound) {
			unbindService(serviceConnection);
			isServiceBound = false;
		}
	}

	/**
	 * Sends {"row": bookId}. If any field below is missing, the JSONException stops parsing before
	 * collBook is set, the error view shows, and the buttons that check collBook do nothing.
	 */
	private void loadBookDetail() {
		try {
			JSONObject param = new JSONObject();
			param.put("row", bookId);
			// The response's "data" object holds its fields under "m:"-prefixed keys, and all nine
			// read below are required.
			ApiClient.getBookDetail(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString()), new CallbackObserver(new ResultCallback() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						jsonObject = jsonObject.getJSONObject("data");

						String cover = jsonObject.getString("m:image");
						String title = jsonObject.getString("m:book");
						String author = jsonObject.getString("m:author");
						String intro = jsonObject.getString("m:intro");
						String status = jsonObject.getString("m:status");
						String source = jsonObject.getString("m:source");
						String updateAt = jsonObject.getString("m:update");
						int lastChapterId = jsonObject.getInt("m:last_chapter_id");
						String lastChapterName = jsonObject.getString("m:last_chapter_name");

						Glide.with(BookDetailActivity2.this)
								.load(cover)
								.placeholder(R.drawable.book_default)
								.error(R.drawable.book_default)
								.into(coverView);
						titleView.setText(title);
						authorView.setText("作者:" + author);
						introView.setText(intro);
						lastChapterView.setText(lastChapterName);

						refreshLayout.showFinish();

						// A stored bean wins over the response fields; if its chapters did not
						// come with it they are read from the repository, so startCache and
						// ReadActivity get the saved list.
						collBook = BookRepository.getInstance().getCollBook(bookId);
						if(collBook != null) {
							if(collBook.getChapters() == null) {
								List<Chapter> chapters = BookRepository.getInstance().getChapters(bookId);
								collBook.setChapters(chapters);
							}
							isCollected = true;
							addShelfView.setText("已在书架");
						} else {
							addShelfView.setText("加入书架");
							// Category comes from the intent's Book because none is read from the
							// detail response.
							String category = BookDetailActivity2.this.book.getCategory();
							collBook = buildCollBook(bookId, title, author, intro, source, cover, status, category, updateAt, lastChapterId, lastChapterName);
						}
						// The other-books search runs only after a successful parse, using the
						// author from this response.
						loadOtherBooks(author);
					} catch (JSONException e) {
						e.printStackTrace();
						refreshLayout.showError();
					}
				}

				@Override
				public void onError(String errorMsg) {
					ToastUtil.show(errorMsg);
					refreshLayout.showError();
				}

				@Override
				public void onSubscribe(Disposable disposable) {
					addDisposable(disposable);
				}
			}));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches by author for up to five books from offset 0 and appends all but the current book
	 * to otherBooks; entries from earlier reloads stay in the list, so duplicates are removed
	 * afterwards.
	 */
	private void loadOtherBooks(String author) {
		try {
			JSONObject param = new JSONObject();
			param.put("keyword", author);
			param.put("size", "5"); //一页加载书籍数量
			param.put("offset", "0");
			ApiClient.searchBooks(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString()), new CallbackObserver(new ResultCallback() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String data = jsonObject.getString("data");
						Gson gson = new Gson();
						List<Book> books = gson.fromJson(data, new TypeToken<List<Book>>(){}.getType());
						for(Book book : books) {
							if(!bookId.equals(book.getId())) {
								otherBooks.add(book);
							}
						}
						// The list is refilled in place so otherBooks stays the same object given
						// to the adapter in onCreate and read by the grid's click handler.
						List<Book> uniqueBooks = removeDuplicateBooks(otherBooks);
						otherBooks.clear();
						otherBooks.addAll(uniqueBooks);
						otherBooksAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(String errorMsg) {
					ToastUtil.show(errorMsg);
				}

				@Override
				public void onSubscribe(Disposable disposable) {
					addDisposable(disposable);
				}
			}));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the detail fields into a new bean without chapters; chapters are filled in only by
	 * addToBookshelf or from the repository.
	 */
	public CollBookBean buildCollBook(String id, String title, String author, String intro, String source, String cover,
									  String status, String category, String updateAt, int lastChapterId, String lastChapterName) {
		CollBookBean collBook = new CollBookBean();
		collBook.setId(id);
		collBook.setBook(title);
		collBook.setAuthor(author);
		collBook.setIntro(intro);
		collBook.setSource(source);
		collBook.setImage(cover);
		collBook.setStatus(status);
		collBook.setCategory(category);
		collBook.setUpdate(updateAt);
		collBook.setLast_chapter_id(lastChapterId);
		collBook.setLast_chapter_name(lastChapterName);
		return collBook;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back: {
				finish();
				break;
			}
			case R.id.iv_share: {
				// Without write-storage permission the whole permission set is requested and this
				// tap ends without sharing; the user has to tap again after granting.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, storagePermissions, 123);
					break;
				}
				if(collBook == null) {
					return ;
				}
				// The shared link is fixed; only the title, thumbnail and description come from
				// the book.
				UMWeb web = new UMWeb("http://downloads.example/app");
				web.setTitle(collBook.getBook());
				web.setThumb(new UMImage(BookDetailActivity2.this, collBook.getImage()));
				web.setDescription(collBook.getIntro());
				new ShareAction(BookDetailActivity2.this).withMedia(web)
						.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA)
						.setCallback(shareListener)
						.open();
				break;
			}
			case R.id.layout_catalog: {
				if(collBook == null) {
					return ;
				}
				Intent intent = new Intent(BookDetailActivity2.this, ChapterActivity.class);
				intent.putExtra("mCollBookBean", collBook);
				// Request 200 returns a chapter position that onActivityResult turns into a
				// ReadActivity launch.
				startActivityForResult(intent, 200);
				break;
			}
			case R.id.tv_cache_all: {
				if(collBook == null) {
					return ;
				}
				// Caching needs the chapters that addToBookshelf builds, so a book not yet on the
				// shelf is added first with cacheAfter set, which then calls startCache.
				switch (getCacheStatus()) {
					case CACHE_NONE:
					case CACHE_RETRY: {
						if(isCollected) {
							startCache();
						} else {
							addToBookshelf(collBook, true);
						}
						break;
					}
					case CACHE_DOWNLOADING: {
						ToastUtil.show("正在缓存，请稍等...");
						break;
					}
					case CACHE_DONE: {
						ToastUtil.show("书籍已缓存");
						break;
					}
				}
				break;
			}
			case R.id.tv_read: {
				if(collBook == null) {
					return ;
				}
				Intent intent = new Intent(BookDetailActivity2.this, ReadActivity.class);
				intent.putExtra("extra_is_collected", isCollected);
				intent.putExtra("extra_coll_book", collBook);
				// Request 100's result carries the possibly changed shelf state back to this
				// screen.
				startActivityForResult(intent, 100);
				break;
			}
			case R.id.tv_add_bookshelf: {
				if(isCollected) {
					ToastUtil.show("该书籍已加入书架");
				} else if(collBook != null) {
					addToBookshelf(collBook, false);
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded before the result-code check so the share SDK also sees canceled results.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if(RESULT_OK != resultCode) {
			return ;
		}
		switch (requestCode) {
			case 100: {
				if(data != null) {
					// A missing extra counts as not collected.
					isCollected = data.getBooleanExtra("isCollected", false);
					if(isCollected) {
						addShelfView.setText("已在书架");
					} else {
						addShelfView.setText("加入书架");
					}
				}
				break;
			}
			case 200: {
				if(data != null) {
					// Defaults to position 0 when ChapterActivity sends none; the reader is
					// started with request 100 so its result is handled by the case above.
					int position = data.getIntExtra("position", 0);
					if(collBook == null) {
						return ;
					}
					Intent intent = new Intent(this, ReadActivity.class);
					intent.putExtra("extra_is_collected", isCollected);
					intent.putExtra("extra_coll_book", collBook);
					intent.putExtra("position", position);
					startActivityForResult(intent, 100);
				}
				break;
			}
		}
	}

	/**
	 * Re-fetches the detail to build the chapter list, saves the bean to the repository and marks
	 * the book collected. With cacheAfter true it continues into startCache instead of showing the
	 * success toast. The loading dialog is dismissed after success, after a parse failure and
	 * after a request error.
	 */
	private void addToBookshelf(final CollBookBean collBookBean, final boolean cacheAfter) {
		try {
			loadingDialog.show();
			JSONObject param = new JSONObject();
			param.put("row", bookId);
			ApiClient.getBookDetail(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString()), new CallbackObserver(new ResultCallback() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject json = new JSONObject(result);
						JSONObject data = json.getJSONObject("data");
						String title = data.getString("m:book");
						String author = data.getString("m:author");
						String source = data.getString("m:source");
						int lastId = data.getInt("m:last_chapter_id");
						// With lastId of 0 or less the loop does not run and an empty chapter list
						// is saved.
						List<Chapter> chapters = new ArrayList<>();
						// Only chapters that have both a name and a content entry are kept
						for (int i = 1; i <= lastId; i++) {
							if (data.has("m:c" + i + "n") && data.has("m:c" + i + "c")) {
								Chapter chapter = new Chapter();
								// Ids join bookId and the index as strings, e.g. bookId "42" and i
								// 3 give "423"; the content key is only tested for presence, and
								// only the name is stored.
								chapter.setId(bookId + i);
								chapter.setBook(title);
								chapter.setAuthor(author);
								chapter.setSource(source);
								chapter.setBookId(bookId);
								chapter.setName(data.getString("m:c" + i + "n"));
								chapters.add(chapter);
							}
						}
						collBookBean.setChapters(chapters);
						BookRepository.getInstance().saveCollBook(collBookBean);
						isCollected = true;
						addShelfView.setText("已在书架");
						if(cacheAfter) {
							startCache();
						} else {
							ToastUtil.show("加入书架成功");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					loadingDialog.dismiss();
				}

				@Override
				public void onError(String s) {
					loadingDialog.dismiss();
					ToastUtil.show(s);
				}

				@Override
				public void onSubscribe(Disposable disposable) {
					addDisposable(disposable);
				}
			}));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the bean has no chapter list. Otherwise a new task covering every chapter,
	 * with lastChapter set to the chapter count, is queued in DownloadManager and saved so onStart
	 * can read it back.
	 */
	private void startCache() {
		if(collBook.getChapters() != null) {
			downloadTask = new DownloadTask();
			downloadTask.setBookId(bookId);
			downloadTask.setChapters(collBook.getChapters());
			downloadTask.setLastChapter(collBook.getChapters().size());
			DownloadManager.getInstance().addTask(downloadTask);
			BookRepository.getInstance().saveDownloadTask(downloadTask);
			cacheAllView.setText("缓存中...");
			ToastUtil.show("正在缓存，请稍等...");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isServiceBound) {
			unbindService(serviceConnection);
			isServiceBound = false;
		}
	}

	/**
	 * Reports a share's outcome only as a toast; the start event does nothing.
	 */
	private UMShareListener shareListener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA share_media) {

		}

		@Override
		public void onResult(SHARE_MEDIA share_media) {
			Toast.makeText(BookDetailActivity2.this, "分享成功", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(SHARE_MEDIA share_media, Throwable throwable) {
			Toast.makeText(BookDetailActivity2.this, "分享失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA share_media) {
			Toast.makeText(BookDetailActivity2.this, "取消分享", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Keeps the first of each equal group in original order, using Book's equals and hashCode,
	 * e.g. [A, B, A2] with A2 equal to A gives [A, B].
	 */
	private static List<Book> removeDuplicateBooks(List<Book> books) {
		Set<Book> set = new HashSet<>();
		List<Book> newList = new ArrayList<>();
		for (Book book : books) {
			if (set.add(book)) {
				newList.add(book);
			}
		}
		return newList;
	}
}
