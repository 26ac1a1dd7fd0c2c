/*
 * Each Builder creates one MallDialog up front, and every setter changes that dialog at once.
 * create hands back the same instance rather than building a new one, so calling it twice returns
 * one dialog. Ui.alert uses the builder and then sets the message on the returned dialog.
 */
package com.tortavan.store;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/** The app's dialog: an AlertDialog put together by its own Builder. */
final class MallDialog extends AlertDialog {
    private MallDialog(Context context) {
        super(context);
    }

    static final class Builder {
        /**
         * Shared by all setters and returned as is by create.
         */
        private final MallDialog dialog;

        Builder(Context context) {
            dialog = new MallDialog(context);
        }

        Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        Builder setCanceledOnTouchOutside(boolean cancel) {
            dialog.setCanceledOnTouchOutside(cancel);
            return this;
        }

        /** A null listener keeps AlertDialog's own behaviour: the button closes the dialog. */
        Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        MallDialog create() {
            return dialog;
        }
    }
}
