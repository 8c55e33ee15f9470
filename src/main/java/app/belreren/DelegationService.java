/*
 * The Trusted Web Activity service that the browser calls. One LocationDelegate, kept for the
 * service's life, answers its extra commands. The token store holds the browser's Token that
 * LauncherActivity stored, so that only that browser passes the service's caller check.
 */
package app.belreren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;

import app.location.support.LocationDelegate;

public class DelegationService extends TrustedWebActivityService {
    public final LocationDelegate locationDelegate = new LocationDelegate();

    @Override
    public TokenStore getTokenStore() {
        return tokenStore(this);
    }

    @Override
    public Bundle onExtraCommand(String commandName, Bundle args, TrustedWebActivityCallbackRemote callback) {
        return locationDelegate.handleCommand(this, commandName, args, callback);
    }

    // The Token is kept serialized, as Base64, in the app's preferences.
    public static TokenStore tokenStore(Context context) {
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("belreren_twa_token", Context.MODE_PRIVATE);
        return new TokenStore() {
            @Override
            public void store(Token token) {
                prefs.edit().putString("token", token == null ? null
                        : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).commit();
            }

            @Override
            public Token load() {
                String token = prefs.getString("token", null);
                return token == null ? null : Token.deserialize(Base64.decode(token, Base64.NO_WRAP));
            }
        };
    }
}
