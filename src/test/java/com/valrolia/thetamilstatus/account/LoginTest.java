/*
 * Drives LoginActivity's phone sign-in: the country code comes from the SIM, next() checks the
 * number and asks for confirmation, confirming sends a code, and verify() checks it and stores the
 * account through Account. The sent code is read back from the newest log line under the
 * "PhoneAuthProvider" tag. Bad input, a wrong code, and an answer missing account fields are all
 * refused.
 */
package com.valrolia.thetamilstatus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valrolia.thetamilstatus.AppTest;
import com.valrolia.thetamilstatus.MainActivity;
import com.valrolia.thetamilstatus.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Phone sign-in, against the Firebase Auth stand-in and the backend replacement.
 */
public class LoginTest extends AppTest {
    LoginActivity login;

    @Before
    public void openSignIn() {
        // SIM country "in" is what makes the country code field start as +91.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        login = start(LoginActivity.class);
    }

    private String help() {
        return ((TextView) login.findViewById(R.id.help)).getText().toString();
    }

    /** Types the number, confirms it and returns the code the stand-in logged as sent. */
    private String requestCode(String number) {
        ((EditText) login.findViewById(R.id.number)).setText(number);
        // The button handler is called directly with a null view instead of through a click.
        login.next(null);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String message = logs.get(logs.size() - 1).msg;
        // The code is the last word of the newest log message: a message ending in " 123456"
        // yields "123456".
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    private void verify(String code) {
        ((EditText) login.findViewById(R.id.code)).setText(code);
        login.verify(null);
        settle();
    }

    @Test
    public void signsInWithTheCodeSentAndStoresTheAccount() {
        assertEquals("+91", ((EditText) login.findViewById(R.id.cc)).getText().toString());
        String code = requestCode("9876543210");
        assertEquals(View.VISIBLE, login.findViewById(R.id.verifylayout).getVisibility());
        // the count-down from 60 s runs in the help text
        assertTrue(help(), help().equals(login.getString(R.string.verify_wait, 60)) || help().equals(login.getString(R.string.verify_wait, 59)));

        verify(code);
        Account account = new Account(context);
        assertEquals("919876543210", account.getMobile());
        assertEquals("1", account.getId());
        // Sign-in leaves the username unset; it is set later on the sign-up screen.
        assertNull(account.getUserName());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void refusesBadInputAndAWrongCode() {
        ((EditText) login.findViewById(R.id.cc)).setText("+");
        login.next(null);
        // A bare "+" with no digits is refused before any request is made.
        assertEquals("Please add country code near +", help());

        ((EditText) login.findViewById(R.id.cc)).setText("+91");
        ((EditText) login.findViewById(R.id.number)).setText("987");
        login.next(null);
        // A three-digit number is refused as invalid.
        assertEquals(login.getString(R.string.invalid_number), help());

        String code = requestCode("9876543210");
        // Whichever of 000000 and 111111 differs from the sent code is used, so the code given is
        // always wrong.
        verify(code.equals("000000") ? "111111" : "000000");
        assertEquals("The verification code is invalid.", help());
        // A wrong code stores nothing and starts no screen.
        assertNull(new Account(context).getId());
        assertNull(new Account(context).getName());
        assertNull(new Account(context).getUserName());
        assertNull(nextStarted());
        // No assertion follows, so this only requires that empty permission results don't throw.
        login.onRequestPermissionsResult(0, new String[0], new int[0]); // interrupted, as cancelled

        // an answer that lacks a field of the account is no sign-in
        try {
            // An answer without the name and username fields must make addUser throw
            // JSONException; fail() runs if it returns.
            new Account(context).addUser(new JSONObject().put("id", "1").put("mobile", "919876543210"));
            fail();
        } catch (JSONException expected) {
        }
    }
}
