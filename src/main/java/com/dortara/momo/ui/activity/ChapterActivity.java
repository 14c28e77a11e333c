/*
 * Shows the chapter list of the book passed in as the "mCollBookBean" extra and returns the tapped
 * chapter's index to the caller through setResult. Chapters come from BookRepository when it has
 * any; otherwise loadChapters requests them from the server and builds Chapter objects from
 * numbered fields of the response. The sort button reverses the shared chapters list in place and
 * flips reversed, which the click handler uses to turn a displayed row back into its index in the
 * original order. A loading dialog is shown while the chapters load.
 */
package com.dortara.momo.ui.activity;

import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortara.momo.R;
import com.dortara.momo.repository.BookRepository;
import com.dortara.momo.net.ApiClient;
import com.dortara.momo.net.CallbackObserver;
import com.dortara.momo.net.ResultCallback;
import com.dortara.momo.model.bean.CollBookBean;
import com.dortara.momo.model.bean.Chapter;
import com.dortara.momo.ui.adapter.ChapterAdapter;
import com.dortara.momo.ui.dialog.LoadingDialog;
import com.dortara.momo.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterActivity extends BaseActivity implements View.OnClickListener{
    private List<Chapter> chapters = new ArrayList<>();

    private ImageView backButton;
    private ImageView sortButton;
    private ListView listView;
    private ChapterAdapter chapterAdapter;

    private LoadingDialog loadingDialog;

    private CollBookBean collBook;
    /**
     * True while the list is shown in reverse order; the reported position is always in the
     * original order.
     */
    private boolean reversed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);

        collBook = getIntent().getParcelableExtra("mCollBookBean");

        loadingDialog = new LoadingDialog(this);
        backButton = findViewById(R.id.iv_back);
        sortButton = findViewById(R.id.iv_sort);
        listView = findViewById(R.id.listView);

        chapterAdapter = new ChapterAdapter(this, chapters);
        listView.setAdapter(chapterAdapter);
        listView.setFastScrollEnabled(true);//设定快速滚动
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Maps a displayed row to its original index: with 50 chapters reversed, row 0
                // becomes 49 and row 49 becomes 0.
                if (reversed)
                    intent.putExtra("position",chapters.size()-1-position);
                else
                    intent.putExtra("position",position);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });

        backButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);

        loadingDialog.show();

        //本地加载
        List<Chapter> localChapters = BookRepository.getInstance().getChapters(collBook.getId());
        // Local chapters win: when the repository returns any, they are shown and the network
        // request is skipped.
        if(localChapters == null || localChapters.size()==0){

        }else{
            chapters.addAll(localChapters);
            chapterAdapter.notifyDataSetChanged();
            loadingDialog.dismiss();
            return;
        }

        loadChapters();
    }

    /**
     * 加载章节列表
     */
    private void loadChapters(){
        try {
            JSONObject params = new JSONObject();
            params.put("row",collBook.getId());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    params.toString());
            ApiClient.getChapterList(requestBody, new CallbackObserver(new ResultCallback() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    addDisposable(disposable);
                }

                @Override
                public void onSuccess(String content) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        jsonObject = jsonObject.getJSONObject("data");
                        // The book, author and source names are shared by every chapter built from
                        // this response.
                        String bookName = jsonObject.getString("m:book");
                        String author = jsonObject.getString("m:author");
                        String siteName = jsonObject.getString("m:source");
                        // Chapter keys are numbered from 1 to m:last_chapter_id, and an index is
                        // kept only if both its "m:c<i>n" and "m:c<i>c" keys exist; with a last id
                        // of 3 and keys only for 1 and 3, two chapters are added and the gap is
                        // skipped.
                        int lastIndex = jsonObject.getInt("m:last_chapter_id");
                        for (int i=1;i<=lastIndex;i++){
                            if(jsonObject.has("m:c"+i+"n") && jsonObject.has("m:c"+i+"c")){
                                Chapter chapter = new Chapter();
                                // Each chapter's id is built from the book id and the loop index
                                // i.
                                chapter.setId(collBook.getId()+i);
                                chapter.setBook(bookName);
                                chapter.setAuthor(author);
                                chapter.setSource(siteName);
                                chapter.setBookId(collBook.getId());
                                chapter.setName(jsonObject.getString("m:c"+i+"n"));
                                chapters.add(chapter);
                            }
                        }
                        chapterAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Sits outside the try, so the dialog is dismissed even when parsing fails and
                    // the screen is not left blocked.
                    loadingDialog.dismiss();
                }

                @Override
                public void onError(String errorMessage) {
                    // On failure the list stays as it is and only the error message is shown.
                    loadingDialog.dismiss();
                    ToastUtil.show(errorMessage);
                }
            }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_sort:
                if(reversed){
                    reversed = false;
                    sortButton.setImageResource(R.drawable.ico_mulu_xia);
                }else{
                    reversed = true;
                    sortButton.setImageResource(R.drawable.ico_mulu_shang);
                }
                // Reversing the list itself keeps the adapter positions and the chapters indexes
                // identical, which the click handler relies on.
                Collections.reverse(chapters);
                chapterAdapter.notifyDataSetChanged();
                break;
        }
    }
}
