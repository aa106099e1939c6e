/*
 * Decides whether the trial status comes from the cache or from the server, and reports it through
 * a StatusCallback. checkTrialStatus asks the server when no check is on record or the last one is
 * at least a day old, unless the cached status is 4. Otherwise it answers from the cache, moving 1
 * to 2 and an expired 2 to 3 (and caches 4). A server reply forwards its status and, on success,
 * updates the cache. After more than 10 failed calls in a row, an active status is forced to 6.
 */
package com.garvidex.garvidex.trial;

import android.content.Context;

import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.InputStream;
import java.security.KeyStore;

import org.json.JSONObject;

class TrialLibrary {
    private final Context context;
    private final TrialCachedStatusHandler cache;
    /**
     * Assigned in checkTrialStatus just before the request is sent. responseHandler and
     * handleConnectionError both use it, so it must be set before any server call.
     */
    private StatusCallback callback;

    public interface StatusCallback {
        void onStatusReceived(int status);
    }

    private final JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject response) {
            AppLogger.logInfo(context, "TrialLibrary", "Connection Error to server Trial. Status: " + status);
            handleConnectionError();
        }

        @Override
        public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {
            AppLogger.logInfo(context, "TrialLibrary", "Connection Error to server Trial. Status: " + status + "; ResponseString: " + responseString);
            handleConnectionError();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

            // When a field is absent, the defaults apply. A reply without "response" matches no
            // case, so nothing is reported or cached.
            String response = data.optString("response", "");
            int status = data.optInt("status", -1);
            long expiry_date = data.optLong("expiry_date", -1);

            switch (response) {
                case "response_ok":
                    AppLogger.logInfo(context, "TrialLibrary", "Server status: " + status);
                    // The callback runs before the cache is written, so code inside it that reads
                    // the stored status still sees the previous value.
                    callback.onStatusReceived(status);
                    cache.saveServerStatus(status);
                    cache.setTrialExpiry(expiry_date);
                    cache.resetConnErrorCount();
                    break;

                // An error reply leaves the check time untouched, so the next checkTrialStatus
                // goes to the server again.
                case "response_error":
                    String errore = data.optString("err_message", "");
                    AppLogger.logError(context, "TrialLibrary", "Server Status: " + status, new Exception(errore), true);
                    callback.onStatusReceived(status);
                    break;
            }
        }
    };

    TrialLibrary(Context context) {
        this.context = context;
        cache = new TrialCachedStatusHandler(context);
    }

    private void requestStatusFromServer() {
        // If loading the keystore fails, the factory stays null and the client keeps its own
        // default socket factory.
        SSLSocketFactory sslFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in;
            try (InputStream is = context.getResources().openRawResource(R.raw.key)) {
                in = is;
                keyStore.load(in, context.getString(R.string.mobiletrial_keystore_passwd).toCharArray());
            }
            sslFactory = new SSLSocketFactory(keyStore);
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        } catch (Exception e) {
            AppLogger.logError(context, "TrialLibrary", "Error SSL setup", e, true);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        if (sslFactory != null) {
            client.setSSLSocketFactory(sslFactory);
        }

        RequestParams rParams = new RequestParams();
        // This value is null if the Android ID lookup threw.
        rParams.put("uniqueDeviceId", TrialCachedStatusHandler.getUniqueDeviceId(context));
        client.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials("trial", "YOUR_TRIAL_PASSWORD")
        );
        // The trial server's address is a setting (R.string.trial_server_url).
        client.post(context.getString(R.string.trial_server_url), rParams, responseHandler);

    }

    private void handleConnectionError() {
        cache.incrConnErrorCount();
        // Each failure first reports the last cached status, so an active trial stays active
        // during short outages. One failure can therefore produce two callbacks.
        callback.onStatusReceived(cache.getStatus());

        // The counter is reset only by a successful reply. Counting from 0, the eleventh failure
        // in a row is the first to exceed 10. Saving -1 also stamps the check time, so the next
        // server attempt waits a day.
        if (cache.getConnErrorCount() > 10) {
            int current_status = cache.getStatus();
            switch (current_status) {
                case 1:
                case 5:
                case 2:
                    callback.onStatusReceived(6);
                    cache.saveServerStatus(-1);
                    break;
                case -1:
                    callback.onStatusReceived(-1);
                    cache.saveServerStatus(-1);
                    break;
            }
        }
    }

    void checkTrialStatus(StatusCallback callback) {
        synchronized (this) {
            // A cached 4 means the trial was found expired locally. The server is then never
            // contacted again, and isNotBlocked stops TrialCallBack from calling in at all.
            boolean current_status_expired = cache.getStatus() == 4;
            long elapsed_from_svr_check = cache.getElapsedSinceServerCheck();

            // The threshold is 86,400,000 ms, one day, which fits in an int.
            if ((elapsed_from_svr_check >= 24 * 1000 * 3600 || elapsed_from_svr_check == -1) && !current_status_expired) {
                this.callback = callback;
                requestStatusFromServer();
            } else {
                int status_code = cache.getStatus();
                AppLogger.logInfo(context, "TrialLibrary", "Chached status: " + status_code);
                long remaining_time = cache.getRemainingSeconds();
                // A missing expiry (-1) also counts as negative here. Caching 4 rather than 3
                // blocks every later check.
                if (status_code == 2 && remaining_time < 0) {
                    status_code = 3;
                    cache.saveServerStatus(4);
                } else if (status_code == 1) {
                    status_code = 2;
                    cache.saveServerStatus(2);
                }
                callback.onStatusReceived(status_code);
            }
        }
    }

    boolean isNotBlocked() {
        return cache.getStatus() != 4;
    }
}
