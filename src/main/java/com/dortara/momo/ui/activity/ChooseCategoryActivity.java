/*
 * Builds one map per category, holding its name and a check flag, hands that list to
 * ChooseCategoryAdapter, and flips the flag on each tap before redrawing the grid.
 */
package com.dortara.momo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.ui.adapter.ChooseCategoryAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the categories of the sex chosen before ("sex" extra, 男 or 女); a tap checks or unchecks
 * one, confirm opens MainActivity.
 */
public class ChooseCategoryActivity extends BaseActivity {

    /**
     * Each item holds "name" as a String and "check" as a Boolean; the adapter is given this same
     * list.
     */
    private List<Map<String, Object>> categories = new ArrayList<>();
    private ChooseCategoryAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_category);

        GridView gridView = findViewById(R.id.gridView);
        TextView confirmButton = findViewById(R.id.tv_confirm);

        // Only the extra 女 picks the female array; 男, any other value or a missing extra gives the
        // male one.
        String[] names = getResources().getStringArray("女".equals(getIntent().getStringExtra("sex"))
                ? R.array.category_female : R.array.category_male);
        for (String name : names) {
            Map<String, Object> item = new HashMap<>();
            item.put("name", name);
            item.put("check", false);
            categories.add(item);
        }
        adapter = new ChooseCategoryAdapter(this, categories);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> item = categories.get(position);
                // Flips the flag in place; the cast holds because the loop above puts a Boolean in
                // every item. notifyDataSetChanged then makes the grid redraw with the new flag.
                item.put("check", !(Boolean) item.get("check"));
                adapter.notifyDataSetChanged();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChooseCategoryActivity.this, MainActivity.class));
                // finish takes this screen off the back stack, so pressing back in MainActivity
                // does not return here.
                finish();
            }
        });
    }
}
