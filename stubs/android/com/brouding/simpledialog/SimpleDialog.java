// Stand-in for the com.brouding SimpleDialog library: a dialog with a title, a text and one or
// two buttons. The Builder is itself a SimpleDialog, so a chain may end in either type.
package com.brouding.simpledialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SimpleDialog {

    public enum BtnAction { CONFIRM, CANCEL }

    public interface BtnCallback {
        void onClick(SimpleDialog dialog, BtnAction which);
    }

    protected Dialog dialog;

    public void show() {
        if (dialog != null) dialog.show();
    }

    public void cancel() {
        if (dialog != null && dialog.isShowing()) dialog.cancel();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public static class Builder extends SimpleDialog {
        private final Context context;
        private String title;
        private String content;
        private int paddingLeftDp;
        private String confirmText = "OK";
        private String confirmColor;
        private String cancelText;
        private String cancelColor;
        private BtnCallback onConfirm;
        private BtnCallback onCancel;
        private boolean cancelable = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) { this.title = title; return this; }

        public Builder setContent(String content) { return setContent(content, 0); }

        /** The second argument is the text's left padding, in dp. */
        public Builder setContent(String content, int paddingLeftDp) {
            this.content = content;
            this.paddingLeftDp = paddingLeftDp;
            return this;
        }

        public Builder setBtnConfirmText(String text) { confirmText = text; return this; }

        public Builder setBtnConfirmTextColor(String color) { confirmColor = color; return this; }

        public Builder setBtnCancelText(String text) { cancelText = text; return this; }

        public Builder setBtnCancelTextColor(String color) { cancelColor = color; return this; }

        public Builder onConfirm(BtnCallback callback) { onConfirm = callback; return this; }

        public Builder onCancel(BtnCallback callback) { onCancel = callback; return this; }

        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        @Override
        public void show() {
            if (dialog == null) dialog = build();
            dialog.show();
        }

        private Dialog build() {
            float dp = context.getResources().getDisplayMetrics().density;
            int pad = (int) (16 * dp);
            Dialog d = new Dialog(context);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(cancelable);
            d.setCanceledOnTouchOutside(cancelable);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(pad, pad, pad, pad / 2);

            if (title != null && !title.isEmpty()) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextColor(Color.BLACK);
                titleView.setTextSize(18);
                titleView.setPadding(0, 0, 0, pad / 2);
                root.addView(titleView);
            }
            TextView contentView = new TextView(context);
            contentView.setText(content == null ? "" : content);
            contentView.setTextColor(Color.DKGRAY);
            contentView.setPadding((int) (paddingLeftDp * dp), 0, 0, pad / 2);
            root.addView(contentView);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            if (cancelText != null)
                buttons.addView(button(cancelText, cancelColor, onCancel, BtnAction.CANCEL));
            buttons.addView(button(confirmText, confirmColor, onConfirm, BtnAction.CONFIRM));
            root.addView(buttons);

            d.setContentView(root);
            return d;
        }

        private Button button(String text, String color, final BtnCallback callback, final BtnAction action) {
            Button b = new Button(context);
            b.setText(text);
            b.setBackgroundColor(Color.TRANSPARENT);
            if (color != null) b.setTextColor(Color.parseColor(color));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) callback.onClick(Builder.this, action);
                    dismiss();
                }
            });
            return b;
        }
    }
}
