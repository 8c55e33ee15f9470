/*
 * Handles the three buttons of the location diagnostics screen. Each listener instance is bound to
 * one action code and to the activity it acts on. The copy and share actions both get their text
 * from CommonUtils.buildDiagnosticsReport.
 */
package app.location.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.belreren.LocationDiagnosticsActivity;

public final class DiagnosticsClickListener implements View.OnClickListener {

    /**
     * 0 shows the report and copies it, 1 shares the report, and any other value closes the
     * activity.
     */
    public final int action;
    public final LocationDiagnosticsActivity activity;

    public DiagnosticsClickListener(LocationDiagnosticsActivity locationDiagnosticsActivity, int action) {
        this.action = action;
        this.activity = locationDiagnosticsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        LocationDiagnosticsActivity locationDiagnosticsActivity = this.activity;
        switch (i) {
            case 0:
                // The report is built once here, so the text on screen and the text on the
                // clipboard are always the same.
                String s = CommonUtils.buildDiagnosticsReport(locationDiagnosticsActivity);
                locationDiagnosticsActivity.reportView.setText(s);
                ClipboardManager clipboardManager = (ClipboardManager) locationDiagnosticsActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Without a clipboard service the report is still shown, but nothing is copied and
                // no toast appears.
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("BelreRen location diagnostics", s));
                    Toast.makeText(locationDiagnosticsActivity, "Diagnostics copied", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 1:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "BelreRen location diagnostics");
                // Sharing builds a fresh report rather than reading reportView, so it can differ
                // from what the screen last showed.
                intent.putExtra(Intent.EXTRA_TEXT, CommonUtils.buildDiagnosticsReport(locationDiagnosticsActivity));
                locationDiagnosticsActivity.startActivity(Intent.createChooser(intent, "Share diagnostics"));
                return;
            default:
                locationDiagnosticsActivity.finish();
                return;
        }
    }
}
