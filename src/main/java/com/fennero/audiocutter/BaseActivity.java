/*
 * Gives subclass activities one shared progress dialog and short feedback messages. The dialog is
 * created lazily by showProgress or showProgressCancelable and reused by later calls, which only
 * change its message. dismissProgress clears it. The id-based variants look up a string resource
 * and delegate.
 */
package com.fennero.audiocutter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cyvelor.common.LanguageActivity;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseActivity extends LanguageActivity {
    protected ProgressDialog progressDialog;

    /**
     * Dismiss errors are swallowed and the field is cleared anyway, so the next show call builds a
     * fresh dialog.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
            }
            progressDialog = null;
        }
    }

    protected void showProgressById(int id) {
        showProgress(getResources().getString(id));
    }

    protected void showProgressByIdCancelable(int id, DialogInterface.OnCancelListener listener) {
        showProgressCancelable(getResources().getString(id), listener);
    }

    /**
     * If a dialog already exists only its message changes, so a dialog first made cancelable stays
     * cancelable.
     */
    protected void showProgress(@NonNull String msg) {
        if (progressDialog != null) {
            updateProgressMessage(msg);
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The listener is attached only to a new dialog; an existing one keeps its old listener and
     * cancel setting.
     */
    protected void showProgressCancelable(@NonNull String msg, DialogInterface.OnCancelListener onCancelListener) {
        if (progressDialog != null) {
            updateProgressMessage(msg);
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOnCancelListener(onCancelListener);
            progressDialog.show();
        }
    }

    protected void showSnackbarById(int id) {
        showSnackbar(getResources().getString(id));
    }

    /**
     * Falls back to a Toast when the content view is not found, since a Snackbar needs a view to
     * attach to.
     */
    protected void showSnackbar(@NonNull String msg) {
        View view = findViewById(android.R.id.content);

        if (view != null) {
            Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected void updateProgressMessage(String msg) {
        if (progressDialog != null) {
            try {
                progressDialog.setMessage(msg);
            } catch (Throwable e) {
            }
        }
    }
}
