/*
 * Packs request values into Intent extras and starts UploadService with the finished Intent. The
 * builder that sendRequest receives must come from createRequest, because sendRequest casts the
 * builder's result to Intent.
 */
package agent.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;


import java.util.ArrayList;

/**
 * Carries requests to UploadService as started-service intents.
 */
public class IntentRequestFactory implements ServiceHandler.RequestFactory{

    @Override
    public void sendRequest(Context context, ServiceHandler.RequestBuilder requestBuilder) {
        // A builder whose getResult is not an Intent fails here with ClassCastException.
        // ServiceHandler.dispatch catches that and reports it to the pending callback.
        context.startService((Intent)requestBuilder.getResult());
    }

    @Override
    public ServiceHandler.RequestBuilder createRequest(Context context) {
        Intent intent = new Intent(context, UploadService.class);
        return new IntentRequestBuilder(intent);
    }

    public static class IntentRequestBuilder implements ServiceHandler.RequestBuilder{

        /**
         * getResult hands back this same Intent, so values put after it has been taken still
         * appear in it.
         */
        public final Intent intent;

        public IntentRequestBuilder(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void putIntegerList(String key, ArrayList integers) {
            intent.putIntegerArrayListExtra(key,integers);
        }

        @Override
        public void putParcelableList(String key, ArrayList parcelables) {
            intent.putParcelableArrayListExtra(key,parcelables);
        }

        @Override
        public void putInt(String key, int value) {
            intent.putExtra(key,value);
        }

        @Override
        public void putParcelable(String key, Parcelable value) {
            intent.putExtra(key,value);
        }

        @Override
        public Intent getResult() {
            return intent;
        }

        @Override
        public void putString(String key, String value) {
            intent.putExtra(key,value);
        }
    }
}
