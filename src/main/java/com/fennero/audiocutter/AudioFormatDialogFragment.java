/*
 * Dialog fragment that shows an AudioFormatPanel and reports the outcome to a listener together
 * with a dialog id. newInstance copies the id into dialogId through a bundle and keeps the
 * callback in a soft reference. onCreateDialog falls back to the hosting activity when that
 * reference is empty, builds the panel and wires the buttons and back key. The id is written in
 * onSaveInstanceState and read back from the saved bundle when the dialog is rebuilt.
 */
package com.fennero.audiocutter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.cyvelor.common.customdialog.CustomDialog;
import com.cyvelor.common.customdialog.CustomDialogListener;

import java.lang.ref.SoftReference;

/**
 * Hosts AudioFormatPanel in a CustomDialog and reports the positive button, negative button and
 * back key to a CustomDialogListener, passing dialogId and the content view.
 */
public class AudioFormatDialogFragment extends DialogFragment
{
    /**
     * Passed to every listener call, letting one listener shared by several dialogs tell them
     * apart.
     */
    protected int dialogId;
    /**
     * Both button fields hold string resource ids; -1 means that button is not added.
     */
    protected int positiveButtonText;
    protected int negativeButtonText;

    // Falls back to the activity if it implements this listener
    SoftReference<CustomDialogListener> callbackRef;

    // content shown inside the dialog
    AudioFormatPanel customContent;

    public static AudioFormatDialogFragment newInstance(int dialogId, CustomDialogListener callback)
    {
        AudioFormatDialogFragment fragment = new AudioFormatDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("dlg_id", dialogId);
        fragment.restoreArguments(args);
        fragment.setCallback(callback);
        return fragment;
    }

    /**
     * The negative text starts at -1, so unless a subclass or caller changes it only the positive
     * button is added.
     */
    public AudioFormatDialogFragment()
    {
        positiveButtonText = R.string.common_dialog_ok;
        negativeButtonText = -1;
    }

    void restoreArguments(Bundle args)
    {
        dialogId = args.getInt("dlg_id");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("dlg_id", dialogId);
    }

    /**
     * The collector may clear a soft reference under memory pressure; a null callback gives a
     * reference whose get() is null, and both cases trigger the activity fallback.
     */
    void setCallback(CustomDialogListener callback)
    {
        this.callbackRef = new SoftReference<>(callback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A fragment rebuilt by the system comes through the no-argument constructor, not
        // newInstance, so the reference is empty and the activity is used when it implements the
        // listener.
        if((callbackRef == null || callbackRef.get() == null) && (getActivity() instanceof CustomDialogListener))
            callbackRef = new SoftReference<>((CustomDialogListener) getActivity());

        // After recreation the id comes from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null)
            restoreArguments(savedInstanceState);

        customContent = new AudioFormatPanel(getContext());
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity()).setView(customContent.getView());

        if (positiveButtonText != -1) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which)
                {
                    if ((callbackRef != null) && (callbackRef.get() != null)) {
                        // The panel's saveTags runs before the listener is told, and only when a
                        // listener exists.
                        if (customContent != null)
                            customContent.saveTags();
                        callbackRef.get().onPositiveClick(dialogId, (customContent != null) ? customContent.view : null);
                    }

                    // After the panel is dropped, any later callback from this dialog passes a
                    // null view.
                    if (customContent != null)
                        customContent = null;
                }
            });
        }
        // cancel button text
        if (negativeButtonText != -1) {

            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which)
                {
                    if ((callbackRef != null) && (callbackRef.get() != null))
                        callbackRef.get().onNegativeClick(dialogId, (customContent != null) ? customContent.view : null);

                    if (customContent != null)
                        customContent = null;
                }
            });
        }
        // create the dialog
        Dialog dialog = builder.create();
        // Back key press event
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
            {
                // Back is reported like the negative button, once, when the key is released.
                // Returning true consumes the key, so only this path closes the dialog on back.
                // Other keys fall through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    if ((callbackRef != null) && (callbackRef.get() != null))
                        callbackRef.get().onNegativeClick(dialogId, (customContent != null) ? customContent.view : null);

                    if (customContent != null)
                        customContent = null;
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Touching outside does not cancel, so only the buttons and back key close the dialog and
        // reach the listener.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
