/*
 * Shows book categories for one of two tabs as a grid. loadCategories clears and refills the
 * single categories list in place. That list was handed to the adapter once, and
 * notifyDataSetChanged tells the adapter to redraw. Tapping a cell opens BookListActivity with
 * that entry's "name" as the title, and the search icon opens SearchActivity. The adapter must
 * exist before the first loadCategories call, because that method ends by notifying it.
 */
package com.dortara.momo.ui.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.ui.adapter.CategoryAdapter;
import com.dortara.momo.ui.activity.BookListActivity;
import com.dortara.momo.ui.activity.SearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按分类
 */
public class CategoryFragment extends Fragment {

    private ImageView searchIcon;
    /**
     * The two tab containers share tabClickListener, which tells them apart by view id: nanTab
     * loads list 0 and nvTab loads list 1.
     */
    private RelativeLayout nanTab;
    private RelativeLayout nvTab;
    private TextView nanTabText;
    private TextView nvTabText;
    /**
     * After a tab click exactly one of these indicators is visible, the one under the clicked tab.
     */
    private View nanIndicator;
    private View nvIndicator;
    private GridView gridView;
    /**
     * Gets the categories list at construction; afterwards the list is only mutated, never
     * replaced.
     */
    private CategoryAdapter adapter;
    // 当前显示的分类列表
    private List<Map<String, Object>> categories = new ArrayList<>();

    /**
     * Binds all views, wires the listeners and fills the grid with the tab 0 entries before
     * returning the inflated root.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category, null);
        searchIcon = v.findViewById(R.id.iv_search);
        nanTab = v.findViewById(R.id.layout_tab_nan);
        nvTab = v.findViewById(R.id.layout_tab_nv);
        nanTabText = v.findViewById(R.id.tv_tab_nan);
        nvTabText = v.findViewById(R.id.tv_tab_nv);
        nanIndicator = v.findViewById(R.id.indicator_tab_nan);
        nvIndicator = v.findViewById(R.id.indicator_tab_nv);
        gridView = v.findViewById(R.id.gridView);
        // 适配
        adapter = new CategoryAdapter(getActivity(), categories);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes categories directly, since the grid shows that list in order;
                // on tab 0 the first cell passes the title 玄幻.
                Intent intent = new Intent(getActivity(), BookListActivity.class);
                intent.putExtra("title", (String) categories.get(position).get("name"));
                startActivity(intent);
            }
        });
        // Both tabs share one listener, which resets both and then highlights the one whose id was
        // clicked.
        nanTab.setOnClickListener(tabClickListener);
        nvTab.setOnClickListener(tabClickListener);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        // Only fills the data for tab 0; the tab's bold text and indicator keep whatever state the
        // layout declares until a tab is clicked.
        loadCategories(0);
        return v;
    }

    /**
     * Rebuilds categories for a tab: index 0 adds 12 entries, and any other value adds the 9
     * entries of the else branch. Each entry is a map with a String "name", a String "desc" and a
     * Drawable "img". The click handler reads "name" from these maps.
     */
    private void loadCategories(int index) {
        // Clearing first keeps repeated clicks on the same tab from appending duplicates; the list
        // is reused rather than replaced so the adapter keeps seeing it.
        categories.clear();
        // Only 0 is tested, so 1 or any other index falls into the second set.
        if (index == 0) {
            Map<String, Object> entityXH = new HashMap<>();
            entityXH.put("name", "玄幻");
            entityXH.put("desc", "东方 异世 争霸");
            // getResources needs the fragment to be attached, which holds for both callers since
            // they run during or after onCreateView.
            entityXH.put("img", getResources().getDrawable(R.drawable.bxh));
            categories.add(entityXH);

            Map<String, Object> entityQH = new HashMap<>();
            entityQH.put("name", "奇幻");
            entityQH.put("desc", "魔法 史诗 黑暗");
            entityQH.put("img", getResources().getDrawable(R.drawable.bqh));
            categories.add(entityQH);

            Map<String, Object> entityWX = new HashMap<>();
            entityWX.put("name", "武侠");
            entityWX.put("desc", "武侠 潮流 国术");
            entityWX.put("img", getResources().getDrawable(R.drawable.bwx));
            categories.add(entityWX);

            Map<String, Object> entityXX = new HashMap<>();
            entityXX.put("name", "仙侠");
            entityXX.put("desc", "修真 幻修 现修");
            entityXX.put("img", getResources().getDrawable(R.drawable.bxx));
            categories.add(entityXX);

            Map<String, Object> entityDS = new HashMap<>();
            entityDS.put("name", "都市");
            entityDS.put("desc", "生活 娱乐 商场");
            entityDS.put("img", getResources().getDrawable(R.drawable.bds));
            categories.add(entityDS);

            Map<String, Object> entityKH = new HashMap<>();
            entityKH.put("name", "科幻");
            entityKH.put("desc", "星际 穿梭 未来");
            entityKH.put("img", getResources().getDrawable(R.drawable.bkh));
            categories.add(entityKH);

            Map<String, Object> entityJS = new HashMap<>();
            entityJS.put("name", "军事");
            entityJS.put("desc", "战争 战斗 激战");
            entityJS.put("img", getResources().getDrawable(R.drawable.bjs));
            categories.add(entityJS);

            Map<String, Object> entityLY = new HashMap<>();
            entityLY.put("name", "灵异");
            entityLY.put("desc", "悬疑 惊悚 探险");
            entityLY.put("img", getResources().getDrawable(R.drawable.bly));
            categories.add(entityLY);

            Map<String, Object> entityLS = new HashMap<>();
            entityLS.put("name", "历史");
            entityLS.put("desc", "架空 先秦 传记");
            entityLS.put("img", getResources().getDrawable(R.drawable.bls));
            categories.add(entityLS);

            Map<String, Object> entityYX = new HashMap<>();
            entityYX.put("name", "游戏");
            entityYX.put("desc", "电竞 虚拟 异界");
            entityYX.put("img", getResources().getDrawable(R.drawable.byx));
            categories.add(entityYX);

            Map<String, Object> entityTY = new HashMap<>();
            entityTY.put("name", "体育");
            entityTY.put("desc", "体育 篮球 足球");
            entityTY.put("img", getResources().getDrawable(R.drawable.bty));
            categories.add(entityTY);

            Map<String, Object> entityXS = new HashMap<>();
            entityXS.put("name", "现实");
            entityXS.put("desc", "爱情 现实 乡土");
            entityXS.put("img", getResources().getDrawable(R.drawable.bxs));
            categories.add(entityXS);
        } else {
            // The second tab's set has 9 entries, so positions 9 to 11 from tab 0 no longer exist
            // after a switch.
            Map<String, Object> entityGDYQ = new HashMap<>();
            entityGDYQ.put("name", "古代言情");
            entityGDYQ.put("desc", "女尊 架空 宅斗");
            entityGDYQ.put("img", getResources().getDrawable(R.drawable.ngdyq));
            categories.add(entityGDYQ);

            Map<String, Object> entityXDYQ = new HashMap<>();
            entityXDYQ.put("name", "现代言情");
            entityXDYQ.put("desc", "都市 婚恋 明星");
            entityXDYQ.put("img", getResources().getDrawable(R.drawable.nxdyq));
            categories.add(entityXDYQ);

            Map<String, Object> entityXHYQ = new HashMap<>();
            entityXHYQ.put("name", "玄幻言情");
            entityXHYQ.put("desc", "玄幻 异世 远古");
            entityXHYQ.put("img", getResources().getDrawable(R.drawable.nxhyq));
            categories.add(entityXHYQ);

            Map<String, Object> entityXXQY = new HashMap<>();
            entityXXQY.put("name", "仙侠奇缘");
            entityXXQY.put("desc", "武侠 修仙 修真");
            entityXXQY.put("img", getResources().getDrawable(R.drawable.nxxqy));
            categories.add(entityXXQY);

            Map<String, Object> entityLMQC = new HashMap<>();
            entityLMQC.put("name", "浪漫青春");
            entityLMQC.put("desc", "成长 纯爱 疼痛");
            entityLMQC.put("img", getResources().getDrawable(R.drawable.nlmqc));
            categories.add(entityLMQC);

            Map<String, Object> entityYXJJ = new HashMap<>();
            entityYXJJ.put("name", "游戏竞技");
            entityYXJJ.put("desc", "电竞 网游 网恋");
            entityYXJJ.put("img", getResources().getDrawable(R.drawable.nyyjj));
            categories.add(entityYXJJ);

            Map<String, Object> entityKHKJ = new HashMap<>();
            entityKHKJ.put("name", "科幻空间");
            entityKHKJ.put("desc", "星际 位面 未来");
            entityKHKJ.put("img", getResources().getDrawable(R.drawable.nkhkj));
            categories.add(entityKHKJ);

            Map<String, Object> entityXYLY = new HashMap<>();
            entityXYLY.put("name", "悬疑灵异");
            entityXYLY.put("desc", "推理 惊悚 探险");
            entityXYLY.put("img", getResources().getDrawable(R.drawable.nxyly));
            categories.add(entityXYLY);

            Map<String, Object> entityNCY = new HashMap<>();
            entityNCY.put("name", "N次元");
            entityNCY.put("desc", "同人 唯美 萌系");
            entityNCY.put("img", getResources().getDrawable(R.drawable.nncy));
            categories.add(entityNCY);
        }
        // Called once after the whole rebuild, so the grid redraws with the new count and contents
        // together.
        adapter.notifyDataSetChanged();
    }

    // 分类tab选择
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //切换类型之前先都设置为未选中
            nanTabText.setTypeface(Typeface.DEFAULT);
            nvTabText.setTypeface(Typeface.DEFAULT);
            nanIndicator.setVisibility(View.GONE);
            nvIndicator.setVisibility(View.GONE);
            switch (view.getId()) {
                case R.id.layout_tab_nan:
                    nanTabText.setTypeface(Typeface.DEFAULT_BOLD);
                    nanIndicator.setVisibility(View.VISIBLE);
                    loadCategories(0);
                    break;
                case R.id.layout_tab_nv:
                    nvTabText.setTypeface(Typeface.DEFAULT_BOLD);
                    nvIndicator.setVisibility(View.VISIBLE);
                    loadCategories(1);
                    break;
                default:
                    break;
            }
        }
    };
}
