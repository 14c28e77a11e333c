/*
 * Offers two tabs of which exactly one is selected; tapping a tab highlights it and stores its
 * string in sex. The confirm button passes that string as the "sex" extra to
 * ChooseCategoryActivity and closes this screen.
 */
package com.dortara.momo.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortara.momo.R;
import com.dortara.momo.widgets.CircleView;

public class ChooseSexActivity extends BaseActivity {

    private LinearLayout maleTab;
    private LinearLayout femaleTab;

    private CircleView maleCheck;
    private CircleView femaleCheck;

    private TextView maleLabel;
    private TextView femaleLabel;

    /**
     * Defaults to the value of the first tab, so confirming without tapping any tab still sends a
     * value.
     */
    private String sex = "男";

    private TextView confirmButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_sex);

        maleTab = findViewById(R.id.layout_tab_nan);
        femaleTab = findViewById(R.id.layout_tab_nv);

        maleCheck = findViewById(R.id.cv_tab_nan);
        femaleCheck = findViewById(R.id.cv_tab_nv);

        maleLabel = findViewById(R.id.tv_tab_nan);
        femaleLabel = findViewById(R.id.tv_tab_nv);

        confirmButton = findViewById(R.id.tv_confirm);

        maleTab.setOnClickListener(tabClickListener);
        femaleTab.setOnClickListener(tabClickListener);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseSexActivity.this, ChooseCategoryActivity.class);
                intent.putExtra("sex", sex);
                startActivity(intent);
                // finish removes this screen, so going back from the next screen does not return
                // here.
                finish();
            }
        });
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both tabs are reset to unselected first, so the switch only has to highlight the
            // tapped one.
            maleCheck.setVisibility(View.INVISIBLE);
            femaleCheck.setVisibility(View.INVISIBLE);
            maleLabel.setTextColor(Color.parseColor("#333333"));
            femaleLabel.setTextColor(Color.parseColor("#333333"));

            // Only these two ids are registered with this listener, and each one sets its own
            // highlight and value.
            switch (v.getId()) {
                case R.id.layout_tab_nan:
                    maleCheck.setVisibility(View.VISIBLE);
                    maleLabel.setTextColor(Color.parseColor("#6978E6"));
                    sex = "男";
                    break;
                case R.id.layout_tab_nv:
                    femaleCheck.setVisibility(View.VISIBLE);
                    femaleLabel.setTextColor(Color.parseColor("#6978E6"));
                    sex = "女";
                    break;
            }
        }
    };
}
