/*
 * Builds a dialog in code, with no layout file: a spinning ProgressBar beside a TextView, inside a
 * padded LinearLayout. The TextView is kept in a field so setMessage can change the text while the
 * dialog shows. The static show creates, sets up and shows one in a single call.
 */
package com.nortador.smartbackbrace.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog: a spinner beside a message that can be changed while it shows.
 */
public class ProgressHud extends Dialog {
    private TextView message;

    public ProgressHud(Context context) {
        super(context);
        // This must run before setContentView, because the platform rejects a window feature
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        // Converts 16 dp to pixels. At a density of 2.0 this gives 32 px, and the cast drops any
        // fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        message = new TextView(context);
        // This id lets callers find the text with findViewById(android.R.id.message), as
        // MainActivityTest does.
        message.setId(android.R.id.message);
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);
        setContentView(layout);
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
    }

    public static ProgressHud show(Context context, CharSequence message, boolean indeterminate,
                                   boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressHud hud = new ProgressHud(context);
        hud.setMessage(message);
        hud.setCancelable(cancelable);
        hud.setOnCancelListener(cancelListener);
        hud.show();
        return hud;
    }
}
