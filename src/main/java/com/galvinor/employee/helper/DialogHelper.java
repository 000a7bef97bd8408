/*
 * Builds and shows AlertDialogs. showDialog is the shared path for the error dialogs, rendering
 * the message as HTML under AlertDialogTheme with a single OK button. showConfirmDialog builds its
 * own plain-text dialog with Yes and Cancel buttons on the default theme. Every dialog is
 * cancelable and shown at once, so the context must be able to host a window.
 */
package com.galvinor.employee.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.galvinor.employee.R;

public final class DialogHelper {

    private static void showDialog(Context context, Drawable iconDrawable, String title, String message,
                                   DialogInterface.OnClickListener buttonOkHandler) {
        // The message goes through Html.fromHtml, so tags such as <b> render and a literal "<"
        // must be escaped.
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setIcon(iconDrawable)
                .setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setCancelable(true)
                .setPositiveButton(R.string.umum_label_ok, buttonOkHandler == null ? (dialog, which) -> dialog.dismiss() : buttonOkHandler)
                .show();
    }

    /**
     * Fixes the handler to null, so the dialog simply closes on OK.
     */
    private static void showDefaultError(Context context, int iconRes, int titleRes, String message) {
        showDialog(context, context.getResources().getDrawable(iconRes),
                context.getResources().getString(titleRes), message, null);
    }

    public static void showErrorDialog(Context context, int iconRes, int titleRes, String message,
                                       DialogInterface.OnClickListener onDialogClose) {
        showDialog(context, context.getResources().getDrawable(iconRes),
                context.getResources().getString(titleRes), message, onDialogClose);
    }
    public static void showErrorMessage(Context context, String message) {
        showDefaultError(context, R.drawable.dialog_error, R.string.dialog_error, message);
    }

    /**
     * Unlike showDialog, the message is plain text and a null buttonYesHandler leaves Yes with no
     * action of its own.
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener buttonYesHandler) {
        new AlertDialog.Builder(context)
                .setIcon(context.getResources().getDrawable(R.drawable.dialog_confirm))
                .setTitle(context.getResources().getString(R.string.dialog_konfirmasi))
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.umum_label_batal, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.umum_label_iya, buttonYesHandler)
                .show();
    }
}
