/*
 * Holds the binder descriptor for the trusted web activity callback, built by replacing every '$'
 * with '.'.
 */
package app.trusted;

import android.os.IInterface;

public interface TrustedWebCallbackDescriptor extends IInterface {

    String callbackDescriptor =
            "android$support$customtabs$trusted$ITrustedWebActivityCallback".replace('$', '.');

}
