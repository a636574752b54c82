/*
 * Shows the home screen, whose preferences button opens PreferenceActivity, and registers the
 * device for push messages while no registration email is stored. Registration has two steps. An
 * AsyncTask gets a GCM registration id off the main thread. Then onPostExecute, back on the main
 * thread, sends that id with the first Google account name and the app type through Api_web.get.
 * The email is written to the "GCM" preferences file only when the reply's status is SUCCESS, in
 * any case, and getRegistrationEmail reads it back for this class and for PreferenceActivity.
 */
package brarolia.com.animatedwa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.json.JSONObject;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        findViewById(R.id.preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, PreferenceActivity.class));
            }
        });

        // Until a registration succeeds, every start tries again.
        if (getRegistrationEmail(this).isEmpty()) {
            register();
        }
    }

    /**
     * The email this device registered with, kept in the "GCM" preferences file; "" before.
     */
    public static String getRegistrationEmail(Context context) {
        return context.getSharedPreferences("GCM", Context.MODE_PRIVATE).getString("email", "");
    }

    /**
     * Each call starts a new task and request; onCreate calls it once per creation while the
     * stored email is empty.
     */
    private void register() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // This call blocks on network I/O, which is why it runs in doInBackground and
                    // not on the main thread.
                    return GoogleCloudMessaging.getInstance(getApplicationContext()).register(GCM_Config.SENDER_ID);
                } catch (IOException e) {
                    // An empty id is refused by the server, so nothing is stored.
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                // With no Google account the email is "" and is still sent; a SUCCESS reply would
                // store "", so the next start registers again.
                Account[] accounts = AccountManager.get(HomeActivity.this).getAccountsByType("com.google");
                final String email = accounts.length > 0 ? accounts[0].name : "";

                RequestParams param = new RequestParams();
                param.put("email", email);
                param.put("reg_id", regId);
                param.put("app_type", GCM_Config.APP_TYPE);
                Api_web.get(GCM_Config.REGISTRATION_URL, param, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // A missing status or malformed JSON throws and is only logged, so
                            // nothing is stored and the next start retries.
                            if (new JSONObject(response).getString("status").equalsIgnoreCase("SUCCESS")) {
                                // email is final so this callback can read it; commit writes to
                                // disk synchronously on the main thread.
                                getSharedPreferences("GCM", MODE_PRIVATE).edit().putString("email", email).commit();
                            }
                        } catch (Exception e) {
                            Log.e("REGISTER", "Unreadable reply: " + response);
                        }
                    }
                });
            }
        }.execute();
    }
}
