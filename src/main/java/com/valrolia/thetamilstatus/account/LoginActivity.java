/*
 * Signs a user in by phone number. onCreate prefills the country code from the SIM; next confirms
 * the number in a dialog, then starts Firebase phone verification. Verification ends either in
 * onVerificationCompleted, with no typed code, or in onCodeSent, after which the user types the
 * code and verify signs in with it. Both routes call addUser, which posts the number and code to
 * url_adduser, stores the JSON reply through Account and opens MainActivity. The callbacks share
 * num and verificationId, so verify only works after onCodeSent has run.
 */
package com.valrolia.thetamilstatus.account;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.MainActivity;
import com.valrolia.thetamilstatus.R;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText countryCodeText, phoneText, verifyText;
    Button verifyButton, nextButton;
    LinearLayout verifyLayout;
    LottieAnimationView bar;
    /**
     * Set by onCodeSent; verify builds its credential from it, so it is still null if no code has
     * been sent.
     */
    private String verificationId;
    private PhoneAuthProvider.ForceResendingToken forceResendingToken;
    /**
     * Digits of country code and number with no leading plus, set when verification starts and
     * sent later as the mobile value.
     */
    private String num;
    TextView helpView;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        helpView = findViewById(R.id.help);
        countryCodeText = findViewById(R.id.cc);
        phoneText = findViewById(R.id.number);
        verifyText = findViewById(R.id.code);
        verifyButton = findViewById(R.id.verify);
        nextButton = findViewById(R.id.next);
        verifyLayout = findViewById(R.id.verifylayout);
        bar = findViewById(R.id.bar);
        // getCountryDialingCode returns an empty string when the SIM country is not in the table,
        // so the field then shows a lone plus for the user to complete.
        String cc = Extra.removeCharacter(getCountryDialingCode((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)));
        if (cc != null && cc.length() > 0)
            countryCodeText.setText("+" + cc.trim());
        else
            countryCodeText.setText("+");

        hideBar("");
    }

    private void askPermission() {
        if (checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                        0);

            }
        }

    }

    /**
     * Runs the request on a background thread and handles the reply on the UI thread; only mobile
     * and otp go into the body.
     */
    public void addUser(final String mobile, final String mail, final String otp) {
        showBar();
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // For mobile 15550001234 and otp 123456 the body is
                    // mobile=15550001234&otp=123456.
                    String data = URLEncoder.encode("mobile", "utf-8") + "=" + URLEncoder.encode(mobile, "utf-8");
                    data += "&" + URLEncoder.encode("otp", "utf-8") + "=" + URLEncoder.encode(otp, "utf-8");
                    return Extra.asyncHttp(getString(R.string.url_adduser), data);
                } catch (Exception e) {
                    // Returning the exception text instead of throwing lets onPostExecute run;
                    // that text fails JSON parsing and ends up in the alert.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                try {
                    // A non-JSON reply, or one missing a field Account.addUser needs, throws here
                    // and falls to the catch, which shows the raw reply and keeps the user on this
                    // screen.
                    JSONObject result = new JSONObject(o.toString());
                    Account account = new Account(LoginActivity.this);
                    account.addUser(result);
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    hideBar("Success");
                } catch (Exception e) {
                    Extra.alert(LoginActivity.this, "Please Try Again!!", "Message: " + o.toString(), "OK");
                    hideBar("Try Again");
                }
            }
        };
        asyncTask.execute();

    }


    public void next(View view) {
        requestSms();
    }

    public void verify(View view) {
        try {
            // Codes shorter than four characters are ignored with no message.
            if (verifyText.getText().toString().length() < 4)
                return;
        } catch (Exception e) {
            return;
        }
        final String code = verifyText.getText().toString();
        final PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        showBar();
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The completion listener fires for success and failure alike; attaching
                        // the success listener to the finished task runs it only when sign-in
                        // worked, while failures go to the outer failure listener.
                        task.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                //login success
                                hideBar(getString(R.string.success));
                                FirebaseAuth.getInstance().signInWithCredential(credential);
                                nextButton.setVisibility(View.VISIBLE);
                                // The typed code is what the server receives as otp.
                                addUser(num, getEmail(), code);
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        //failed
                        hideBar(e.getMessage());
                    }
                });
    }

    /**
     * Validates both fields, then asks the user to confirm; only OK starts verification, and Edit
     * just closes the dialog. The dialog is not cancelable, so one of the two buttons must be
     * chosen.
     */
    private void requestSms() {
        final String countryCode = Extra.removeCharacter(countryCodeText.getText().toString());

        if (countryCode == null || countryCode.length() < 1) {
            Extra.print(this, "Please add country code near \"+\"");
            hideBar("Please add country code near +");
            return;
        }
        final String number = Extra.removeCharacter(phoneText.getText().toString());

        // Numbers under four characters after removeCharacter are rejected before any request.
        if (number == null || number.length() < 4) {
            Extra.print(this, getString(R.string.invalid_number));
            hideBar(getString(R.string.invalid_number));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("We will be verifying the phone number:\n\n" +
                "+" + countryCode + " " + number +
                "\n\nIs this OK, or would you like to edit the number?");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Joins the two parts with no separator: country code 44 and number 7700900000
                // give 447700900000; the plus is added back when the number is handed to Firebase.
                requestSms(countryCode + number);
                //send the SMS
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = builder.setCancelable(false).create();
        alertDialog.show();
    }

    private void requestSms(String countryCode) {
        this.num = countryCode;
        showBar();
        // Hidden so a second request cannot start; a failure, an automatic verification or the
        // countdown reaching zero shows it again.
        nextButton.setVisibility(View.GONE);
        FirebaseApp.initializeApp(this);
        // The 60-second timeout matches the countdown started in onCodeSent.
        PhoneAuthProvider.getInstance()
                .verifyPhoneNumber("+" + num, 60, TimeUnit.SECONDS, this,
                        new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                            @Override
                            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                                FirebaseAuth.getInstance().signInWithCredential(phoneAuthCredential);
                                hideBar(getString(R.string.success));
                                nextButton.setVisibility(View.VISIBLE);
                                // This route has no typed code, so a random number from
                                // Extra.getRandomInt is sent as otp.
                                addUser(num, getEmail(), Extra.getRandomInt() + "");
                            }

                            @Override
                            public void onVerificationFailed(FirebaseException e) {
                                hideBar(e.getMessage());
                                nextButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                                super.onCodeSent(s, forceResendingToken);
                                verificationId = s;
                                LoginActivity.this.forceResendingToken = forceResendingToken;
                                int wait = 60;
                                hideBar(getString(R.string.verify_wait, wait));
                                verifyLayout.setVisibility(View.VISIBLE);
                                startTimer();
                            }
                        });
    }

    /**
     * The task runs on the Timer's thread once immediately and then every 1000 ms, decrementing
     * seconds and posting an empty message; the Handler, created here on the UI thread, updates
     * helpView there. The first tick shows 59, and the sixtieth, about 59 seconds later, shows 0,
     * cancels the task and brings back the next button.
     */
    public void startTimer() {
        TimerTask timerTask = new TimerTask() {
            int seconds = 60;
            // Inside the Handler's anonymous class this refers to the Handler, so the task keeps a
            // reference to itself for cancel.
            TimerTask timerTask = this;
            Handler timerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    helpView.setText(getString(R.string.verify_wait, seconds));
                    if (seconds <= 0) {
                        timerTask.cancel();
                        hideBar("");
                        nextButton.setVisibility(View.VISIBLE);
                    }
                }
            };

            @Override
            public void run() {
                seconds--;
                timerHandler.sendEmptyMessage(0);
            }
        };
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks so the Handler no longer updates views of a destroyed activity.
        if (timer != null) timer.cancel();
    }

    /**
     * Returns an empty string, which both sign-in routes pass to addUser as mail.
     */
    public String getEmail() {
        return "";
    }

    private void showBar() {
        bar.setVisibility(View.VISIBLE);
        helpView.setVisibility(View.GONE);
    }

    private void hideBar(String message) {
        bar.setVisibility(View.GONE);
        helpView.setVisibility(View.VISIBLE);
        helpView.setText(message);
    }

    // Looks up the dialing code for the SIM's country ISO code
    public String getCountryDialingCode(TelephonyManager manager) {
        String dialingCode = "";
        // getSimCountryIso gives a lowercase ISO code, uppercased here to match the table.
        String countryIso = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            // Each entry holds the dialing code before the comma and the ISO code after it; with
            // an entry 44,GB and SIM ISO gb the method returns 44.
            String[] codeAndIso = countryCodes[i].split(",");
            if (codeAndIso[1].trim().equals(countryIso.trim())) {
                dialingCode = codeAndIso[0];
                break;
            }
        }
        return dialingCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied result, for any request code, asks for GET_ACCOUNTS again through
        // askPermission, which only requests on API 23 and above.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) askPermission();
    }
}
