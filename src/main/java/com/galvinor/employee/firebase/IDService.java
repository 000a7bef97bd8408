/*
 * When Firebase refreshes the instance ID, starts TokenRegistrar.SendTokenTask on the shared
 * thread pool so the new token is registered off the main thread.
 */
package com.galvinor.employee.firebase;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class IDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        new TokenRegistrar.SendTokenTask(this, android.support.a.a_2.getAccessToken(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
