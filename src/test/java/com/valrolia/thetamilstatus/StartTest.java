/*
 * Tests MainActivity's routing when it is started as a launcher would start it, chosen by what the
 * "language" and "account" preferences hold, and LanguageActivity storing a choice. With no locale
 * it goes to the language screen; with a locale but no account, to sign-in; with an account
 * lacking a profile, to sign-up; with a full account it stays and shows the feed.
 */
package com.valrolia.thetamilstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrolia.thetamilstatus.account.LanguageActivity;
import com.valrolia.thetamilstatus.account.LoginActivity;
import com.valrolia.thetamilstatus.account.SignupActivity;

import org.junit.Test;

/**
 * Routing from the launcher intent, and choosing the language.
 */
public class StartTest extends AppTest {

    private MainActivity launch() {
        // The intent comes from the package manager, so MainActivity sees the same action and
        // categories as a real launcher start.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(MainActivity.class, launcher);
    }

    @Test
    public void firstStartAsksForTheLanguage() {
        MainActivity main = launch();
        assertEquals(LanguageActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Having handed over to the language screen, the home screen finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void routesByWhatIsStored() {
        // commit writes synchronously, so the value is there before the launch that reads it.
        context.getSharedPreferences("language", 0).edit().putString("locale", "en").commit();
        launch();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Name and username are stored as the text "null", which this routing treats as a profile
        // not yet set up.
        context.getSharedPreferences("account", 0).edit().putString("id", "1").putString("mobile", "919876543210")
                .putString("name", "null").putString("username", "null").commit();
        launch();
        assertEquals(SignupActivity.class.getName(), nextStarted().getComponent().getClassName());

        // signedIn stores a complete account, so MainActivity stays open and builds the feed
        // adapter.
        signedIn("1", "919876543210", "anu");
        MainActivity main = launch();
        assertFalse(main.isFinishing());
        assertNotNull(((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter());
    }

    @Test
    public void choosingALanguageStoresItAndSetsUpTheHomeScreenInIt() {
        for (String language : new String[]{"en", "ta"}) {
            LanguageActivity languages = start(LanguageActivity.class);
            ListView list = languages.findViewById(R.id.languages);
            // English is the first row of the list and Tamil the second.
            int position = language.equals("en") ? 0 : 1;
            list.performItemClick(list.getChildAt(position), position, position);
            assertEquals(language, context.getSharedPreferences("language", 0).getString("locale", null));
            assertTrue(languages.isFinishing());

            // The home screen restarts itself until its resources are in the chosen locale, then routes to sign-in.
            Intent next = nextStarted();
            MainActivity main = null;
            // At most three restarts are followed, so a home screen that kept restarting would
            // fail the test instead of looping.
            for (int i = 0; i < 3 && next.getComponent().getClassName().equals(MainActivity.class.getName()); i++) {
                main = start(MainActivity.class, next);
                next = nextStarted();
            }
            // The locale is read from the last home screen started, after its restarts.
            assertEquals(language, main.getResources().getConfiguration().locale.getLanguage());
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
