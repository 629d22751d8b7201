/*
 * Runs the home feed screen: it first makes sure a language and a signed-up account exist, keeps
 * the messaging token stored in the database, then pages statuses from the server into a shared
 * list shown by HomeAdapter. After each page arrives, a round of native ads is loaded and spread
 * through the same list, so status beans and ads sit side by side in one List<Object>. The loading
 * animation's visibility doubles as the in-flight flag, which stops the scroll listener from
 * starting a second page request while one is running. Separately, a version check can raise an
 * update dialog, and a storage permission is requested on each resume.
 */
package com.valrolia.thetamilstatus;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.valrolia.thetamilstatus.account.Account;
import com.valrolia.thetamilstatus.account.LanguageActivity;
import com.valrolia.thetamilstatus.account.LoginActivity;
import com.valrolia.thetamilstatus.account.SignupActivity;
import com.valrolia.thetamilstatus.add.AddActivity;
import com.valrolia.thetamilstatus.home.HomeAdapter;
import com.valrolia.thetamilstatus.user.UserPost;

import im.ene.toro.widget.Container;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Page index sent to the server as "count"; advanced by each HomeProcess request and stepped
     * back when that request throws an IOException.
     */
    int count = 0;
    /**
     * Cleared once a page returns fewer than 10 items, after which scrolling no longer requests
     * pages.
     */
    boolean notFinished = true;

    public static MainActivity mainActivity;

    Container recyclerView;
    LottieAnimationView bar;

    /**
     * Typed as Object so the same list can hold Status beans and UnifiedNativeAd entries for the
     * adapter.
     */
    List<Object> statuses;
    FloatingActionButton floatingActionButton;

    /**
     * Ads from the current load round only; emptied at the start of each loadNativeAds call.
     */
    List<UnifiedNativeAd> unifiedNativeAds;
    AdLoader adLoader;

    Account account;
    HomeAdapter homeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Each new instance replaces this static reference when it is created, and clears it when destroyed.
        mainActivity = this;

        account = new Account(this);
        unifiedNativeAds = new ArrayList<>();

        // A true result means this activity has already been finished, either for LanguageActivity
        // or for a restart in the saved locale, so the rest of setup must not run.
        if (changeLanguage()) {
            return;
        }

        // Both id and mobile are needed to count as logged in; otherwise the user goes to
        // LoginActivity and this screen closes.
        if (account != null && account.getId() != null && account.getMobile() != null) {
            // A username that is null, empty, or the text "null" in any case and with surrounding
            // spaces (such as "NULL ") is treated as missing, and sign-up is reopened.
            if (account.getUserName() == null || account.getUserName().isEmpty() || account.getUserName().trim().equalsIgnoreCase("null")) {
                startActivity(new Intent(this, SignupActivity.class));
                finish();
                return;
            }
            // A stored token that has not yet been pushed is sent now. With no token at all, one
            // is fetched first, saved with tokenupdate set to false, and then pushed.
            if (account.getToken() != null && !account.getTokenUpdated()) {
                updateToken(account.getId(), account.getToken());
            } else if (account.getToken() == null) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
                                sp.edit().putString("token", instanceIdResult.getToken()).commit();
                                sp.edit().putBoolean("tokenupdate", false).commit();
                                updateToken(account.getId(), account.getToken());
                            }
                        });
            }
            Fms.tokenToServer(this);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // The list is created and the adapter attached before the first page request, because
        // HomeProcess adds into statuses and notifies homeAdapter.
        recyclerView = findViewById(R.id.recycler_view);
        statuses = new ArrayList<>();

        floatingActionButton = findViewById(R.id.fab);

        homeAdapter = new HomeAdapter(this, statuses);
        bar = findViewById(R.id.bar);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(homeAdapter);

        // The first page and the version check start together; both run as background tasks and
        // report back on the main thread.
        new HomeProcess().execute();
        checkUpdate();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
                int totalItemCount = linearLayoutManager.getItemCount();
                // True when the last row is on screen: with 10 items, a last visible position of 9
                // gives 9 + 1 >= 10.
                boolean lastItem = linearLayoutManager.findLastVisibleItemPosition() + 1 >= totalItemCount;
                // The zero-count check keeps an empty list from triggering a load before the first
                // page arrives. The bar check prevents overlapping requests, since HomeProcess
                // shows the bar before the request and hides it when the result is handled.
                if (totalItemCount > 0 && lastItem && bar.getVisibility() != View.VISIBLE && notFinished) {
                    new HomeProcess().execute();
                }
            }
        });

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add screen is reached only with a signed-in Firebase user, a separate check
                // from the stored Account used in onCreate.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, AddActivity.class));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check matters because a restarted instance may already have set the field
        // before this one is destroyed, and that newer reference must be kept.
        if (mainActivity == this) mainActivity = null;
    }

    private void loadNativeAds() {

        // Only this round's ads are spread. Ads inserted in earlier rounds stay in statuses and
        // count toward its size when the step is worked out.
        unifiedNativeAds.clear();

        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_native_id));

        adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                unifiedNativeAds.add(unifiedNativeAd);
                // The callback fires once per ad, so placement waits until the loader reports it
                // is no longer loading, and then places every ad of the request in one pass.
                if (!adLoader.isLoading()) {
                    if (unifiedNativeAds.size() < 1) {
                        return;
                    }
                    int i = 0;
                    // Ads are spread evenly through the feed. With 20 statuses and 2 ads the step
                    // is 20/2 - 1 = 9, so ads go in at 9 and 18. The second index counts the first
                    // ad, which is already in the list. With fewer statuses than ads the step is 0.
                    int size = statuses.size() / unifiedNativeAds.size();
                    size = Math.max(size - 1, 0);
                    for (UnifiedNativeAd nativeAd : unifiedNativeAds) {
                        i = i + size;
                        statuses.add(i, nativeAd);
                    }
                    homeAdapter.notifyDataSetChanged();
                }
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder()
                .build()).build();

        // Asks for up to two native ads in one request.
        adLoader.loadAds(new AdRequest.Builder().build(), 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        askPermission();
        // Picks up a language changed elsewhere while this screen was in the background; when the
        // locale already matches, this returns false and nothing happens.
        changeLanguage();
    }

    private boolean changeLanguage() {

        SharedPreferences sp = getSharedPreferences("language", MODE_PRIVATE);

        // With no saved choice, the language picker opens and this activity closes.
        if (sp.getString("locale", null) == null) {
            startActivity(new Intent(this, LanguageActivity.class));
            finish();
            return true;
        }

        // Compares the current language code with the saved code; when they are equal, no restart
        // is needed.
        if (getResources().getConfiguration().locale.getLanguage().equals(sp.getString("locale", null))) {
            return false;
        }

        Locale locale = new Locale(sp.getString("locale", null));
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The new locale is applied to this app's resources. The activity is then relaunched with
        // its own intent, so its views are inflated again with strings in that language.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
        finish();
        startActivity(getIntent());
        return true;
    }

    private void askPermission() {
        // Only the write permission is checked, and the runtime request is made only on API 23 and
        // above. Request code 100 is matched in onRequestPermissionsResult.
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        }
    }

    private void updateToken(String id, String token) {
        // Writes the token under tokens/<id>. The tokenupdate flag becomes true only when the
        // write succeeds, so a failed write leaves it false.
        FirebaseDatabase.getInstance().getReference().child("tokens").child(id).setValue(token)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        getSharedPreferences("account", MODE_PRIVATE).edit().putBoolean("tokenupdate", true).commit();
                    }
                });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Opens the user's own post list, passing the stored username and id.
        if (id == R.id.action_profile) {
            Intent up = new Intent(this, UserPost.class);
            up.putExtra("username", account.getUserName());
            up.putExtra("id", account.getId());
            startActivity(up);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void checkUpdate() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // Any exception is turned into its message text. That text then fails JSON
                    // parsing in onPostExecute and is logged rather than crashing.
                    return Extra.asyncHttp(getString(R.string.url_version), "0");
                } catch (Exception e) {
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                if (object == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(object.toString());
                    // The server reports the newest version and the minimum version that is still
                    // allowed.
                    int v = jsonObject.getInt("version");
                    int mv = jsonObject.getInt("mustversion");
                    long versionCode;
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // API 28 and above expose the long version code, while older releases only
                    // have the int field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        versionCode = packageInfo.getLongVersionCode();
                    } else {
                        versionCode = packageInfo.versionCode;
                    }
                    // An update is offered only when the server's version is newer. For example,
                    // with version 5 installed, a version of 7 and a mustversion of 6, the dialog
                    // appears and cannot be cancelled.
                    if (v > versionCode) {
                        update(mv > versionCode, jsonObject.getString("url"));
                    }
                } catch (Exception e) {
                    if (object != null) {
                        Log.e("Version Check Error", object.toString());
                    }
                }
            }
        }.execute();
    }

    private void update(boolean mustUpdate, final String url) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Update");
        alertDialog.setMessage("Update App and enjoy the new features");
        alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });
        if (mustUpdate) {
            // Back presses and outside taps cannot close a required update, so the only exit is
            // the Update button.
            alertDialog.setCancelable(false);
        }
        alertDialog.create().show();
    }


    @Override
    public void onRequestPermissionsResult(int code, String[] permission, int[] grant) {
        super.onRequestPermissionsResult(code, permission, grant);
        if (code == 100) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because of the
            // order in which permissions were requested.
            if (grant.length > 0 && grant[0] != PackageManager.PERMISSION_GRANTED) {
                showNeedOfPermission();
            }
        }
    }

    private void showNeedOfPermission() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Please Accept Permission");
        alertDialog.setMessage("Permission is needed to download your status to external storage. \n\nIf you not accept then donwload will not work.");
        alertDialog.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Tapping Allow issues the same permission request again through askPermission.
                askPermission();
                dialogInterface.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }


    class HomeProcess extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            try {
                // The body is form-encoded as id=<account id>&count=<page>.
                String data = URLEncoder.encode("id", "utf-8") + "=" + URLEncoder.encode(account.getId(), "utf-8");
                // The post-increment sends the current page index and then moves on. The first
                // request sends 0 and the next sends 1; a request that fails gives its page back.
                data += "&" + URLEncoder.encode("count", "utf-8") + "=" + URLEncoder.encode("" + count++, "utf-8");
                return Extra.asyncHttp(getString(R.string.url_getpost), data);
            } catch (IOException e) {
                count--;
                return e.toString();
            }

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            bar.setVisibility(View.GONE);
            // A null response adds nothing, and the page index stays advanced.
            if (o == null) {
                return;
            }

            try {
                JSONArray jsonArray = new JSONArray(o.toString());
                // Pages are expected to hold 10 items. A page of 7, for example, marks the feed as
                // finished.
                if (jsonArray.length() < 10) {
                    notFinished = false;
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    com.valrolia.thetamilstatus.bean.Status status = new com.valrolia.thetamilstatus.bean.Status(jsonArray.getJSONObject(i));
                    if (status.title.length() < 1000) {
                        // Padded with spaces to 1000 characters: a 40-character title gains 960.
                        for (int j = 0, pad = 1000 - status.title.length(); j < pad; j++) {
                            status.title += " ";
                        }
                    }
                    statuses.add(status);
                }
                homeAdapter.notifyDataSetChanged();
                // Each successful page starts a fresh ad round, so every page can bring up to two
                // more ads into the list.
                loadNativeAds();
            } catch (JSONException e) {
                // Reached whenever the response is not a JSON array, including the exception text
                // returned by doInBackground.
                Log.e("Main Activity", o.toString());
                try {
                    // Retry once by restarting the activity when the server certificate could not be verified
                    if (getIntent().getBooleanExtra("secondOpen", true)) {
                        if (o.toString().contains("SSLPeerUnverifiedException")) {
                            finish();
                            startActivity(getIntent().putExtra("secondOpen", false));
                        }
                    }
                } catch (Exception f) {
                }
            }


        }
    }
}
