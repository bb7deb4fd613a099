/*
 * Replaces the spinner's own drop-down with a multi-choice dialog. setItems stores the item list,
 * title and listener, and builds a boolean array of ticks that runs parallel to the items.
 * performClick shows that array in the dialog, flips its entries as boxes change, and passes the
 * same array to the listener on OK. setItems must be called before any click, because performClick
 * reads items and title.
 */
package com.caldelin.flightlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner whose click opens a list of its items with a tick box each. The ticks go to the
 * listener when the list is closed with OK.
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items;
    private boolean[] selected;
    private String title;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The items in ticked start ticked.
     */
    public void setItems(List<String> items, List<String> ticked, String title, MultiSpinnerListener listener) {
        this.items = items;
        this.title = title;
        this.listener = listener;
        selected = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // An item starts ticked when ticked holds an equal string, and a null ticked leaves
            // every box clear. For example, items [A, B, C] with ticked [C] give [false, false,
            // true].
            selected[i] = ticked != null && ticked.contains(items.get(i));
        }
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMultiChoiceItems(items.toArray(new CharSequence[0]), selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Writes straight into selected, so a change stays even when the dialog is
                        // closed without OK, and the next open starts from it.
                        selected[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets the field itself, so later ticks keep changing the
                        // array it holds.
                        listener.onItemsSelected(selected);
                    }
                })
                .show();
        // Super is never called, so the stock drop-down never opens; true reports the click as
        // handled.
        return true;
    }
}
