// Stand-in for the com.ralrotro MultiLineRadioGroup library: radio buttons laid out in rows of a
// table, one of them checked at a time. It uses the first commit's R of this package (layouts
// table_layout, table_row and radio_button in src/main/res) and reads no XML attributes.
package com.ralrotro.multilineradiogroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

/**
 * Buttons fill table rows of MAX_IN_ROW, which is two, and a new row is inflated whenever the
 * button count is a multiple of it. Checking a button unchecks the one checked before it and then
 * calls the listener. removeAllButtons forgets the checked button without calling the listener.
 */
public class MultiLineRadioGroup extends LinearLayout {
    private static final int MAX_IN_ROW = 2;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ViewGroup group, RadioButton button);
    }

    private final TableLayout table;
    private final ArrayList<RadioButton> buttons = new ArrayList<>();
    private RadioButton checked;
    private OnCheckedChangeListener listener;

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.table_layout, this, true);
        table = findViewById(R.id.multi_line_radio_group_default_table_layout);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void addButtons(CharSequence... texts) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (CharSequence text : texts) {
            if (buttons.size() % MAX_IN_ROW == 0)
                table.addView(inflater.inflate(R.layout.table_row, table, false));
            TableRow row = (TableRow) table.getChildAt(table.getChildCount() - 1);
            RadioButton button = (RadioButton) inflater.inflate(R.layout.radio_button, row, false);
            button.setText(text);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    if (isChecked) check((RadioButton) view);
                }
            });
            row.addView(button);
            buttons.add(button);
        }
    }

    private void check(RadioButton button) {
        if (button == checked) return;
        RadioButton previous = checked;
        checked = button;
        if (previous != null) previous.setChecked(false);
        if (listener != null) listener.onCheckedChanged(this, button);
    }

    public void removeAllButtons() {
        table.removeAllViews();
        buttons.clear();
        checked = null;
    }

    public int getRadioButtonCount() {
        return buttons.size();
    }

    public RadioButton getRadioButtonAt(int index) {
        return buttons.get(index);
    }

    /** -1 when no button is checked. */
    public int getCheckedRadioButtonIndex() {
        return buttons.indexOf(checked);
    }
}
