/*
 * Thin static wrappers that give callers one place to reach the platform WindowInsets.Builder,
 * WindowInsetsAnimation.Bounds and WindowInsetsAnimation constructors.
 */
package app.location.support;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class WindowInsetsHelper {
    public static void setInsetsAt(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsets(i, insets);
    }

    public static WindowInsetsAnimation.Bounds createBounds(Insets insets, Insets insets2) {
        return new WindowInsetsAnimation.Bounds(insets, insets2);
    }

    /**
     * i is the inset type mask, and j is the animation duration in milliseconds, as the platform
     * constructor expects.
     */
    public static WindowInsetsAnimation createAnimation(int i, Interpolator interpolator, long j) {
        return new WindowInsetsAnimation(i, interpolator, j);
    }

    public static void noop() {}
}
