/*
 * Shows the location diagnostics report, with three buttons: show and copy the report, share it,
 * and close the screen.
 */
package app.belreren;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.location.support.CommonUtils;
import app.location.support.DiagnosticsClickListener;

public class LocationDiagnosticsActivity extends Activity {
    public TextView reportView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_diagnostics);
        reportView = findViewById(R.id.report);
        reportView.setText(CommonUtils.buildDiagnosticsReport(this));
        findViewById(R.id.copy).setOnClickListener(new DiagnosticsClickListener(this, 0));
        findViewById(R.id.share).setOnClickListener(new DiagnosticsClickListener(this, 1));
        findViewById(R.id.close).setOnClickListener(new DiagnosticsClickListener(this, 2));
    }
}
