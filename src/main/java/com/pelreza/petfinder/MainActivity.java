/*
 * Hosts the navigation-based React Native screen and, on creation, asks Google Play services to
 * update the security provider asynchronously. If the update fails in a way the user can resolve,
 * an error dialog is shown with request code 1. When that result returns, onActivityResult sets a
 * flag and onPostResume retries the update. Failures the user cannot resolve, and a cancelled
 * dialog, both go to finishWithoutServices.
 */
package com.pelreza.petfinder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.reactnativenavigation.NavigationActivity;

import resources.Layouts;

public class MainActivity extends NavigationActivity implements ProviderInstaller.ProviderInstallListener {
    private boolean resultReceived;

    @Override
    public void onProviderInstalled() {
        // Nothing to do once the check has passed.
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        if (googleApi.isUserResolvableError(errorCode)) {
            // Request code 1 must match the check in onActivityResult, or the retry in
            // onPostResume never runs.
            googleApi.showErrorDialogFragment(this, errorCode, 1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MainActivity.this.finishWithoutServices();
                }
            });
            return;
        }
        finishWithoutServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            this.resultReceived = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches on the content view are dropped while another window obscures it.
        findViewById(android.R.id.content).setFilterTouchesWhenObscured(true);
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The retry happens once the activity has resumed. The flag is cleared on every resume, so
        // one result triggers exactly one retry.
        if (this.resultReceived) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        this.resultReceived = false;
    }

    @Override
    public void addDefaultSplashLayout() {
        setContentView(getLayoutInflater().inflate(Layouts.contentLayout, null));
    }

    private void finishWithoutServices() {
    }
}
