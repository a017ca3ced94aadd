// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the provider of the device's
// support requests. No Zendesk server is reached: the requests and their unread updates come from the data file
// zendesk/requests.properties ("request.<id>=<unread updates>"). Without an identity it answers with an error.
// Answers are posted to the main Looper.
package zendesk.support;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zendesk.core.Zendesk;

public class RequestProvider {
    private static final String TAG = "ZendeskStandIn";
    private static final String DATA_FILE = "/zendesk/requests.properties";

    RequestProvider() {
    }

    public void getUpdatesForDevice(final ZendeskCallback<RequestUpdates> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (Zendesk.INSTANCE.getIdentity() == null) {
            Log.e(TAG, "getUpdatesForDevice: no identity set");
            main.post(new Runnable() {
                public void run() {
                    callback.onError(new ErrorResponse() {
                        @Override
                        public String toString() {
                            return "ErrorResponse{status=401, reason=no identity set}";
                        }
                    });
                }
            });
            return;
        }
        Properties data = new Properties();
        try (InputStream in = RequestProvider.class.getResourceAsStream(DATA_FILE)) {
            if (in != null) {
                data.load(in);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + DATA_FILE, e);
        }
        Map<String, Integer> updates = new HashMap<>();
        for (String name : data.stringPropertyNames()) {
            if (name.startsWith("request.")) {
                updates.put(name.substring("request.".length()), Integer.parseInt(data.getProperty(name).trim()));
            }
        }
        final RequestUpdates result = new RequestUpdates(updates);
        Log.i(TAG, "request updates " + updates);
        main.post(new Runnable() {
            public void run() {
                callback.onSuccess(result);
            }
        });
    }
}
