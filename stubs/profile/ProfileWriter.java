/*
 * Stand-in for the profile installer's writer entry point: it hands on to
 * androidx.profileinstaller.ProfileInstaller, whose diagnostics go to the log.
 */
package profile;

import android.content.Context;
import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.Executor;

public final class ProfileWriter {
    public static final ProfileInstaller.DiagnosticsCallback defaultCallback =
            new ProfileInstaller.DiagnosticsCallback() {
                @Override
                public void onDiagnosticReceived(int code, Object data) {
                    Log.d("ProfileInstaller", "diagnostic " + code + " " + data);
                }

                @Override
                public void onResultReceived(int code, Object data) {
                    Log.d("ProfileInstaller", "result " + code + " " + data);
                }
            };

    /**
     * The library writes a forced profile only for its benchmarks; the unforced write is its
     * public writeProfile.
     */
    public static void writeProfile(Context context, Executor executor,
            ProfileInstaller.DiagnosticsCallback callback, boolean force) {
        ProfileInstaller.writeProfile(context, executor, callback);
    }
}
