/*
 * Rename behaviour for list pages. onItemClick opens a dialog prefilled with the row's text, and
 * Save passes the trimmed text to rename. rename hands the row's id from items and the new name to
 * the subclass's sendName, then swaps the row's text in place. No update action is given, so the
 * list refills only on resume.
 */
package com.renrilin.advantage;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renrilin.advantage.vams.R;

/**
 * The base of the list pages that rename their rows: a tap asks for a new name, and Save sends a
 * name that is not empty with sendName and shows it in the row. items holds each row's id.
 */
public abstract class BaseRenameListFragment extends BaseListFragment<String> {

    protected BaseRenameListFragment(int layout) {
        super(layout, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final EditText input = new EditText(getContext());
        // position is final so the dialog's listener still reads the row that was tapped.
        input.setText(adapter.getItem(position));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.scr_name_hint)
                .setView(input)
                .setPositiveButton(R.string.scr_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rename(position, input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void rename(int position, String name) {
        // An empty or whitespace-only name sends nothing and leaves the row as it was.
        if (name.isEmpty()) {
            return;
        }
        sendName(items.get(position), name);
        // Removing and then inserting at the same position replaces the shown text; items is left
        // as it is, since the row's id does not change.
        adapter.remove(adapter.getItem(position));
        adapter.insert(name, position);
    }

    /** Sends the new name of the row with this id to the hub. */
    protected abstract void sendName(String id, String name);
}
