/*
 * Message dialog that asks the user to rate the app. It sets the rate title, a positive button
 * that hands the context to PageRouter.startGooglePlayRate, and a negative button that just
 * dismisses the dialog.
 */
package com.ralvovio.demo.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.ralvovio.common.widget.dialog.MessageDialog;
import com.ralvovio.demo.PageRouter;
import com.ralvovio.ui.R;

/**
 * @describe 对话框
 */
public class RateDialog extends MessageDialog {

    public RateDialog(final Context context) {
        super(context);

        setTitle(R.string.dialog_rate_title);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_rate_select),
                (dialog, which) -> PageRouter.INSTANCE.startGooglePlayRate(context));
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_rate_cancel),
                (dialog, which) -> dismiss());
    }

}
