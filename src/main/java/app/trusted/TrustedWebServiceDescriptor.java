/*
 * Holds the binder descriptor for the trusted web activity service, built by replacing every '$'
 * with '.'.
 */
package app.trusted;

import android.os.IInterface;

public interface TrustedWebServiceDescriptor extends IInterface {

    String serviceDescriptor =
            "android$support$customtabs$trusted$ITrustedWebActivityService".replace('$', '.');

}
