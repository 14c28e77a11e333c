package com.dortara.momo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dortara.momo.R;

/**
 * A small dialog with a progress mark and a text.
 */
public class LoadingDialog extends Dialog {

    private TextView loadingText;

    public LoadingDialog(Context context) {
        super(context, R.style.NoFrameNoDim_Dialog);
        setContentView(R.layout.dialog_loading);
        loadingText = findViewById(R.id.tv_loading_text);
    }

    public void setLoadingText(String text) {
        loadingText.setText(text);
    }

    /**
     * Whether back or a touch outside closes the dialog.
     */
    public void setCanCancel(boolean canCancel) {
        setCancelable(canCancel);
        setCanceledOnTouchOutside(canCancel);
    }
}
