// Stand-in for the com.leo SimpleArcLoader library: a dialog that shows a spinner (a complete
// arc) and its configured text.
package com.leo.simplearcloader;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SimpleArcDialog extends Dialog {
    private ArcConfiguration configuration;

    public SimpleArcDialog(Context context) {
        super(context);
        configuration = new ArcConfiguration(context);
    }

    public void setConfiguration(ArcConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);

        // This stub shows a plain indeterminate ProgressBar tinted by the first colour alone and
        // never reads the configured style, whereas the library draws its own arc loader in the
        // chosen style and colours.
        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setIndeterminate(true);
        if (configuration.colors.length > 0)
            spinner.setIndeterminateTintList(ColorStateList.valueOf(color(configuration.colors[0])));
        root.addView(spinner);

        TextView text = new TextView(getContext());
        text.setText(configuration.text);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        root.addView(text);

        setContentView(root);
    }

    private int color(int value) {
        try {
            return getContext().getResources().getColor(value);
        } catch (Resources.NotFoundException e) {
            return value;
        }
    }
}
