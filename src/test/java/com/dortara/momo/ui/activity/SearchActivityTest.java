package com.dortara.momo.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.TestSupport;
import com.dortara.momo.model.my.Book;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void searchesAndOpensDetails() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final ListView hot = (ListView) activity.findViewById(R.id.lv_hot);
        final ListView suggest = (ListView) activity.findViewById(R.id.lv_suggest);
        final ListView result = (ListView) activity.findViewById(R.id.lv_result);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hot.getAdapter().getCount() == 3;
            }
        });
        assertEquals("云岫问剑", name(hot, 0));

        activity.findViewById(R.id.tv_search).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_search)).setText("咖啡");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return suggest.isShown();
            }
        });
        assertEquals("小巷咖啡馆的账本", name(suggest, 0));
        // The empty keyword sent nothing: no results came before the suggestion.
        assertEquals(0, result.getAdapter().getCount());

        suggest.performItemClick(null, 0, 0);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.isShown();
            }
        });
        assertEquals(1, result.getAdapter().getCount());
        result.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10013", ((Book) next.getSerializableExtra("book")).getId());

        ((EditText) activity.findViewById(R.id.et_search)).setText("无此书");
        activity.findViewById(R.id.tv_search).performClick();
        final View noData = activity.findViewById(R.id.iv_no_data);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noData.isShown() && !result.isShown() && !suggest.isShown();
            }
        });
    }

    private static String name(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }
}
