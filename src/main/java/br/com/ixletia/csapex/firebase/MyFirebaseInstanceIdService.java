/*
 * Responds to Firebase token refreshes by logging the new token. getToken reads the current token
 * straight from FirebaseInstanceId rather than from a stored field.
 */
package br.com.ixletia.csapex.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    public String TokenAtual;
    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token is only logged here.
        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    }

    public String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
