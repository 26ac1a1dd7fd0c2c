package com.tortavan.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** The parts of a business form shown in a dialog, and its submission to the mall server. */
final class OpsForm {
    private OpsForm() {}

    static LinearLayout body(Activity activity) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 8), Ui.dp(activity, 24), Ui.dp(activity, 8));
        return form;
    }

    static TextView error(LinearLayout form) {
        TextView error = Ui.text(form, "", 14, Ui.ERROR, true);
        error.setVisibility(View.GONE);
        return error;
    }

    static void error(TextView error, String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    static CheckBox acknowledgment(LinearLayout form, String text) {
        CheckBox box = new CheckBox(form.getContext());
        box.setText(text);
        Ui.type(box, 15, Ui.INK, false);
        form.addView(box);
        return box;
    }

    /**
     * Sends the action; Confirm waits disabled for the answer. A success closes the dialog and runs
     * after; a failure shows the server's message and keeps the dialog with what was typed.
     */
    static void submit(
            Activity activity, MallDialog dialog, LinearLayout form, String action, JSONObject arguments,
            TextView error, Runnable after) {
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        confirm.setEnabled(false);
        RemoteMallRepository.get(activity).submit(action, arguments, failure -> {
            confirm.setEnabled(true);
            if (failure != null) {
                error(error, failure);
                return;
            }
            dialog.dismiss();
            after.run();
        });
    }
}
