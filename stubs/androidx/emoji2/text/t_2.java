/*
 * Stand-in for a library helper class: static argument checks that throw, and one more result
 * listener that logs what a fused task delivered.
 */
package androidx.emoji2.text;

import android.util.Log;

import results.ResultListener;

public final class t_2 implements ResultListener {
    public final int kind;

    public t_2(int kind) {
        this.kind = kind;
    }

    public static void g(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void e(int value, String message) {
        throw new IllegalArgumentException(message + value);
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
