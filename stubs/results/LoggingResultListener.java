/*
 * Stand-in for a library's result listener that logs what a fused task delivered.
 */
package results;

import android.util.Log;

public final class LoggingResultListener implements ResultListener {
    public final int kind;

    public LoggingResultListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFusedResult(Object result) {
        Log.i("BelreRenLocation", "fused result kind=" + kind + " result=" + result);
    }

    @Override
    public void onFusedFailure(Exception e) {
        Log.w("BelreRenLocation", "fused failure kind=" + kind, e);
    }
}
