/*
 * Keeps the device's push token stored and sent to the app server. A new token is handed to
 * Account and, when a user is signed in, written to the Realtime Database under that user's
 * display name. tokenToServer does nothing once Account reports the token as sent. Otherwise, if
 * no token is stored, it fetches one, saves it to the "account" preferences and calls itself
 * again. It then posts the user id and token to the add-token URL in the background and marks
 * success through Account.
 */
package com.valrolia.thetamilstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valrolia.thetamilstatus.account.Account;

import java.net.URLEncoder;

public class Fms extends FirebaseMessagingService {

    /**
     * Incoming messages get only the base class handling; nothing is shown or stored here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);



    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        new Account(this).updateToken(s);

        // The token is stored under the signed-in user's display name; with no signed-in user, it
        // is not written there.
        FirebaseUser user =  FirebaseAuth.getInstance().getCurrentUser();

        if(user!=null){
            FirebaseDatabase.getInstance().getReference()
                            .child(FirebaseAuth.getInstance().getCurrentUser().getDisplayName())
                    .child("token").setValue(s);
        }
    }

    public static void tokenToServer(Context c){
        Account account=new Account(c);
        Log.e("Update Token","In");
        if(account.isTokenUpdatedRds()){return;}
        Log.e("Update Token",(account.getToken()==null ? "null" : "set")+"  l");
       if(account.getToken()==null){
           FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
               @Override
               public void onSuccess(InstanceIdResult instanceIdResult) {
                   Log.e("Update Token","In");
                   if(instanceIdResult==null){return;}
                   if(instanceIdResult.getToken()==null){return;}
                   SharedPreferences ps=c.getSharedPreferences("account",c.MODE_PRIVATE);
                   ps.edit().putString("token",instanceIdResult.getToken()).commit();
                   // The token and a false tokenupdate flag are committed in two separate edits
                   // before tokenToServer runs again.
                   ps.edit().putBoolean("tokenupdate",false).commit();
                   Log.e("Update Token","In Out");
                   Fms.tokenToServer(c);
               }
           });
           // Sending happens only when the success callback calls tokenToServer again; if the
           // fetch fails, nothing is sent.
           return;
       }

        Log.e("Update Token","Before");
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                try{
                    String da= URLEncoder.encode("user_id","utf-8") +"="+ URLEncoder.encode(account.getId(),"utf-8");
                    da=da+"&"+URLEncoder.encode("token","utf-8") +"="+ URLEncoder.encode(account.getToken(),"utf-8");
                    return Extra.asyncHttp(c.getString(R.string.url_addtoken),da);
                }catch (Exception e){
                    // Failures, including a null id or token passed to URLEncoder, come back as
                    // exception text, so onPostExecute logs them instead of crashing.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Only a reply of 1 or true, in any letter case, marks the token as sent; any
                // other reply leaves Account unmarked.
                if(o!=null &&( o.toString().equalsIgnoreCase("1") || o.toString().equalsIgnoreCase("true"))){
                    account.updateTokenRds();
                }
                Log.e("Update Token",o.toString());
            }
        }.execute();
    }

}
