/*
 * Alert dialog whose show() recolors the negative and neutral buttons. The buttons are fetched
 * only after super.show(), when the dialog has created them. The nested Builder uses the
 * message-dialog style unless the caller passes another theme.
 */
package com.ralvovio.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;

import com.ralvovio.common.R;

public class MessageDialog extends AlertDialog {
    protected MessageDialog(Context context) {
        super(context);
    }

    protected MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show() because getButton returns the dialog's buttons only once the
        // dialog has been created.
        getButton(Dialog.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.colorTextGreyLight));
        getButton(Dialog.BUTTON_NEUTRAL).setTextColor(getContext().getResources().getColor(R.color.colorTextGrey));
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context, R.style.Pluto_Widget_Dialog_Message);
        }

        public Builder(@NonNull Context context, @StyleRes int themeResId) {
            super(context, themeResId);
        }
    }
}
