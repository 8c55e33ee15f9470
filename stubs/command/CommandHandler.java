/*
 * Stand-in for the browser helper's command handler: answers one extra command that the browser
 * sends to the app's Trusted Web Activity service.
 */
package command;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

public interface CommandHandler {
    Bundle handleCommand(Context context, String name, Bundle bundle, TrustedWebActivityCallbackRemote callback);
}
