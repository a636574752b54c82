/*
 * Loads category names and ids from getCategories.php into the multi-select "cat" preference, and
 * posts the selected ids to setCategories.php. onCreate creates the request params that later
 * sends share, and runs the fetch while a non-cancelable progress dialog is up. If is_cat_init is
 * not yet set in the "GCM" preferences, all ids are selected and sent, and the screen containing
 * "cat" is opened. Every later selection change is sent through updatePreference, which sets the
 * flag after a successful reply. If the use_cat string resource is not "true", the preference is
 * disabled and nothing is fetched.
 */
package brarolia.com.fbaba;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Adapter;

import com.h6ah4i.android.compat.preference.MultiSelectListPreferenceCompat;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceActivity extends android.preference.PreferenceActivity {

    ProgressDialog mProgressDialog;
    MultiSelectListPreferenceCompat cat;
    CharSequence[] entries;
    CharSequence[] entryValues;
    String mypref;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    /**
     * Created in onCreate and shared by every updatePreference call, so each setCategories request
     * sends the email key along with the "cat" value.
     */
    RequestParams param;
    /**
     * Name of a boolean in the "GCM" preferences; as long as it is false or absent, each completed
     * category load selects and sends all ids.
     */
    String IS_CAT_INIT = "is_cat_init";

    private String mOrigSummaryText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        sp = getSharedPreferences("GCM", Context.MODE_PRIVATE);
        edit = sp.edit();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setCancelable(false);

        cat = (MultiSelectListPreferenceCompat) findPreference("cat");

        // The comparison ignores case, so "TRUE" also turns selection on; any other text leads to
        // the disabled branch.
        if (getResources().getString(R.string.use_cat).equalsIgnoreCase("true")) {
            mProgressDialog.show();

            param = new RequestParams();
            param.put("email", HomeActivity.getRegistrationEmail(getApplicationContext()));
            Api_web.get("getCategories.php", param, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    Set<String> allIds = new HashSet<String>();
                    try {
                        JSONArray ja = new JSONArray(response);
                        // entries holds display names and entryValues holds ids; the same index
                        // pairs them.
                        entries = new CharSequence[ja.length()];
                        entryValues = new CharSequence[ja.length()];
                        for (int i = 0; i < ja.length(); i++) {
                            entries[i] = ja.getJSONObject(i).getString("cat_name");
                            entryValues[i] = ja.getJSONObject(i).getString("id");

                            allIds.add(ja.getJSONObject(i).getString("id"));
                        }
                    } catch (Exception e) {
                        // A reply that is not a JSON array, or an object without cat_name or id,
                        // lands here; onFailure replaces any partly filled arrays with empty ones.
                        onFailure(e, response);
                        return;
                    }
                    cat.setEntries(entries);
                    cat.setEntryValues(entryValues);
                    mProgressDialog.cancel();

                    mOrigSummaryText = cat.getSummary().toString();

                    // First run: select and send every id, then open the list showing that full
                    // selection. The progress dialog was already closed above, so this send has no
                    // dialog.
                    if (!sp.getBoolean(IS_CAT_INIT, false)) {
                        updatePreference(makeSummaryText("", allIds));
                        cat.setValues(allIds);

                        openPreference("cat");
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    entries = new CharSequence[]{};
                    entryValues = new CharSequence[]{};
                    cat.setEntries(entries);
                    cat.setEntryValues(entryValues);
                    mProgressDialog.cancel();
                }
            });
            // newValue is the set of selected ids; returning true saves it at once, regardless of
            // whether the later send succeeds.
            cat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mProgressDialog.show();
                    mypref = makeSummaryText("", (Set<String>) newValue);
                    updatePreference(mypref);

                    return true;
                }
            });
        } else {
            cat.setEnabled(false);
            cat.setSummary("Categories selection is disabled by Admin!");
        }
    }

    /**
     * Searches depth-first from preferenceScreen, or from the root screen if null, for the screen
     * that directly lists key. It descends only into items whose class is exactly
     * PreferenceScreen. With a root containing screen S that contains "cat", S's key does not
     * match, the call recurses into S, finds "cat" and returns S. Returns null when key is not
     * found anywhere.
     */
    private PreferenceScreen findPreferenceScreenForPreference(String key, PreferenceScreen preferenceScreen) {
        PreferenceScreen matchingScreen = null;
        if (preferenceScreen == null) {
            preferenceScreen = getPreferenceScreen();
        }
        Adapter ada = preferenceScreen.getRootAdapter();
        for (int i = 0; i < ada.getCount(); i++) {
            String keyval = ((Preference) ada.getItem(i)).getKey();
            if (keyval != null && keyval.equals(key)) {
                return preferenceScreen;
            }
            if (ada.getItem(i).getClass().equals(PreferenceScreen.class)) {
                matchingScreen = findPreferenceScreenForPreference(key, (PreferenceScreen) ada.getItem(i));
                if (matchingScreen != null) {
                    return matchingScreen;
                }
            }
        }
        return null;
    }

    /**
     * Sends the selection under "cat" with the registration email. The flag is written only when
     * status equals SUCCESS in any case; any other status closes the dialog without an alert, and
     * a reply that can't be read is shown as a failure.
     */
    private void updatePreference(String data) {
        param.put("email", HomeActivity.getRegistrationEmail(getApplicationContext()));
        param.put("cat", data);

        Api_web.get("setCategories.php", param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String resp) {
                try {
                    Log.d("SET CATEGORIES", resp);
                    // Cancelled before parsing, so the dialog closes even when the reply cannot be
                    // read.
                    mProgressDialog.cancel();
                    JSONObject jo = new JSONObject(resp);
                    if (jo.getString("status").equalsIgnoreCase("SUCCESS")) {
                        // The flag is set once; later successful replies do not write it again.
                        if (!sp.getBoolean(IS_CAT_INIT, false)) {
                            edit.putBoolean(IS_CAT_INIT, true);
                            edit.commit();
                        }
                        showAlert("Success", "Your Preference Updated!");
                    }
                } catch (Exception e) {
                    onFailure(e, resp);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // A parse error passed from onSuccess arrives after the dialog was already
                // cancelled.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
                showAlert("Fail", "There is some problem. please try again later!");
            }
        });
    }

    /**
     * Clicks key's row in the screen that contains it, taking the preference's order as the list
     * position; nothing happens when no screen contains key.
     */
    private void openPreference(String key) {
        PreferenceScreen ps = findPreferenceScreenForPreference(key, null);
        if (ps != null) {
            ps.onItemClick(null, null, findPreference(key).getOrder(), 0);
        }
    }

    /**
     * Turns the set of ids into the "cat" value for both the first-run send and each selection
     * change, via Utils.sortedToString.
     */
    public static String makeSummaryText(String base, Set<String> activeLabels) {
        return Utils.sortedToString(activeLabels);
    }

    /**
     * Shows a titled alert whose OK button only dismisses it; updatePreference uses it for both
     * success and failure.
     */
    public void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int i) {
                        dialog.dismiss();
                    }
                }).
                create().
                show();
    }
}
