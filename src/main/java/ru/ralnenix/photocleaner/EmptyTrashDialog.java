/*
 * Shows a confirmation dialog for emptying the trash, whose two buttons run listeners the caller
 * supplies. The setters return the dialog so calls can be chained. Both setters have to be called
 * before onCreateDialog runs, because the listeners are read only when the dialog is built.
 */
package ru.ralnenix.photocleaner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks whether to empty the trash; the listeners decide what each answer does.
 */
public class EmptyTrashDialog extends DialogFragment {
    /**
     * A null listener leaves its button closing the dialog and doing nothing else.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public EmptyTrashDialog setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        return this;
    }

    public EmptyTrashDialog setNegativeListener(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.empty_trash)
                .setMessage(R.string.empty_trash_question)
                .setPositiveButton(R.string.delete, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener)
                .create();
    }
}
