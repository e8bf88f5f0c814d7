/*
 * Text watcher for a ChipTextInputComboView that copies the edited text into M.M after passing it
 * through ChipTextInputComboView.a.
 */
package com.google.android.material.timepicker;

import android.text.Editable;
import android.text.TextUtils;

import c2.j_2;

public final class a_2 extends j_2
{
    public final ChipTextInputComboView M;

    public a_2(ChipTextInputComboView chipTextInputComboView)
    {
        this.M = chipTextInputComboView;
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
        // Empty input, and input whose formatted result is empty, both fall back to the formatted
        // "00" so M.M still receives a value.
        if (TextUtils.isEmpty(editable))
        {
            this.M.M.setText(ChipTextInputComboView.a(this.M, "00"));
            return;
        }
        String s = ChipTextInputComboView.a(this.M, editable);
        ChipTextInputComboView chipTextInputComboView = this.M;
        if (!TextUtils.isEmpty(s))
        {
            chipTextInputComboView.M.setText(s);
            return;
        }
        else
        {
            chipTextInputComboView.M.setText(ChipTextInputComboView.a(chipTextInputComboView, "00"));
            return;
        }
    }
}
