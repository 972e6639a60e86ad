package br.com.jaltatro.sdk;

import android.util.Log;

import br.com.jaltatro.energia97fm.HomeApplication;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Stores each new token, registers the user, and subscribes the device to a push topic.
 */
public class JaltatroFirebaseInstanceIdService extends FirebaseInstanceIdService {
    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        HomeApplication homeApplication = (HomeApplication) getApplication();
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("SUBSCRIBE", "token refreshed");
        updateRegistrationInServer(refreshedToken);

        try {
            // If reading the app key throws, the lowercased package name is used as the topic
            // instead.
            FirebaseMessaging.getInstance().subscribeToTopic(homeApplication.getKey()); // importante carregar appKey para inscrever no topico
        } catch (Exception e) {
            FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName().toLowerCase());
            e.printStackTrace();
        }
    }
    private void updateRegistrationInServer(String refreshedToken) {
        HomeApplication homeApplication = (HomeApplication) getApplication();
        //guarda o token na prefs do app
        Log.d("SUBSCRIBE", "saving token");
        // The token is saved before subscribeUser is called.
        homeApplication.saveFirebaseDeviceToken(refreshedToken);

        //sbscreve usuario no servidor jaltatro
        homeApplication.subscribeUser();
    }

}
