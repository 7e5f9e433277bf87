/*
 * Shows a yes/no dialog over an otherwise empty activity. Confirming broadcasts the download
 * filter intent, and the dismiss listener finishes the activity whichever way the dialog closes.
 */
package pl.tallatix.mwd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import pl.tallatix.mwd.R;
import pl.tallatix.mwd.constans.App;

/**
 * Opened from the download notification: asks whether to cancel the download, and closes on
 * either answer.
 */
public class ShowCancelDownloadDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelling is done by whatever receiver listens for App.DOWNLOAD_FILTER. This activity
        // only sends the intent and does not learn the outcome.
        new AlertDialog.Builder(this)
                .setMessage(R.string.download_cancel_question)
                .setPositiveButton(R.string.dialog_positive_button,
                        (dialog, which) -> sendBroadcast(new Intent(App.DOWNLOAD_FILTER)))
                .setNegativeButton(R.string.dialog_negative_button, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
