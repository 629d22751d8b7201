/*
 * Static helpers shared across the app: a reusable toast, a blocking progress dialog, simple
 * alerts, string and date reshaping, a connectivity check, screen size, a blocking HTTP POST for
 * background tasks, and JSON-to-Status conversion. The toast and the dialog are each kept in a
 * static field, so a new call replaces the previous one. The methods do not depend on each other,
 * except that loading and cancelLoading share the stored dialog, so each loading call needs a
 * later cancelLoading.
 */
package com.valrolia.thetamilstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valrolia.thetamilstatus.bean.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.json.JSONObject;

public class Extra {

/**
 * Holds the last toast so print can cancel it; a new message replaces the one on screen instead of
 * queuing behind it.
 */
private static Toast toast;
    public static void print(Context c, String st){
        if(toast!=null){toast.cancel();}
        toast=Toast.makeText(c,st,Toast.LENGTH_LONG);
       toast.show();
    }
    private static AlertDialog ad;
    /**
     * Shows a non-cancelable dialog with a centered spinner. The user cannot dismiss it, so the
     * caller must call cancelLoading. Any dialog already stored is cancelled first, so only one is
     * kept.
     */
    public static void loading(Context c,String title){
        if(ad!=null){cancelLoading();}
        AlertDialog.Builder ab=new AlertDialog.Builder(c);
        ab.setTitle(title);
        LinearLayout layout=new LinearLayout(c);
        layout.setPadding(15,15,15,15); layout.setGravity(Gravity.CENTER);
        ProgressBar progress=new ProgressBar(c);
        layout.addView(progress);
        ab.setView(layout);
        ab.setCancelable(false);
        ad=ab.create();
        ad.show();
    }

    public static void cancelLoading(){
// If loading was never called, ad is null and the resulting exception is swallowed, so a call
// without a prior loading has no effect.
try {
    ad.cancel();
}
catch (Exception e){}
}


    /**
     * Reorders the date part of a space-separated value from year-month-day to day-month-year;
     * with fulldate, the second space-separated token is appended back. Any failure returns the
     * input unchanged, such as a date part without three dash-separated parts, or fulldate with no
     * space.
     */
    public static String sqlDateToDate(String dat, boolean fulldate) {
        try {
            String[] spl = dat.split(" ");
            String[] dt = spl[0].split("-");
            // For a date part Y-M-D, dt is {Y, M, D} and date becomes D-M-Y.
            String date = dt[2] + "-" + dt[1] + "-" + dt[0];
            if(fulldate==false){return date;}
            dat=date+" "+spl[1];
        } catch (Exception e) {}
        return dat;
    }

    public static boolean isNetworkAvailable(Context cc) {
        ConnectivityManager cm = (ConnectivityManager) cc.getSystemService(cc.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; with no active
        // network it returns false.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }


    /**
     * Each null argument skips that part of the dialog. With no button title there is no button,
     * and the dialog closes only through its default back-press or outside-touch cancel.
     */
    public static void alert(Context c, String title, String message, String button_title){
        AlertDialog.Builder ab=new AlertDialog.Builder(c);
        if(title!=null){ab.setTitle(title);}
        if(message!=null){ab.setMessage(message);}
        if(button_title!=null){ab.setPositiveButton(button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });}

        ab.create().show();
    }


    /**
     * Keeps only characters that Java classes as Unicode letters or digits, so spaces, punctuation
     * and combining marks are dropped; for example "a-b 1!" gives "ab1".
     */
    public static String removeCharacter(String val){
        char[] list=val.toCharArray();
        String fin="";
        for(char f:list){
            if(Character.isDigit(f) || Character.isLetter(f)){fin=fin+f;}
        }
        return fin;
    }

    /**
     * Blocks the calling thread. It writes data as the request body, which turns an HTTP request
     * into a POST, then reads the whole response. Lines are joined without their line breaks, and
     * the result is always a String, so callers run it off the main thread as Fms does.
     */
    public static Object asyncHttp(String url, String data) throws IOException {
        URL link = new URL(url);
        URLConnection conn = link.openConnection();
        conn.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

        wr.write(data);
        wr.flush();
        wr.close();

        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line = null;

        // Read Server Response
        while ((line = reader.readLine()) != null) {
            // Append server response in string
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * A missing key makes getString throw, and the whole result becomes null rather than a partly
     * filled Status, so callers must check for null.
     */
    public static Status objToStatus(JSONObject o){
        Status s=null;
        try{
            s=new Status();
            s.id=o.getString("id");
            s.title=o.getString("title");
            s.description=o.getString("description");
            s.by=o.getString("uploaded_by");
            s.url=o.getString("file");
            s.views=o.getString("views");
            s.type=o.getString("type");
        }catch (Exception e){
            s=null;
        }
        return s;
    }

    public static int[] widthAndHeight(Activity c){
        Display dis=c.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm=new DisplayMetrics();
        dis.getMetrics(dm);
        // Pixel sizes of the default display, width first, then height.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }


    public static boolean isVideo(String tag){
        String[] atag={"mp4","3gp","mkv","webm","flv","vob","gif","avi","mov","mpeg","m4p","3gp"};
        for(String re:atag){
            // Matches by suffix, ignoring case, so "Clip.MP4" gives true; gif also counts as
            // video, and a null tag throws.
            if(tag.toLowerCase().endsWith(re)){return true;}
        }
        return false;
    }

    public static int getRandomInt(){
        Random rand=new Random();
        // nextInt(60000) gives 0 to 59999, so the result is 1 to 60000.
        return rand.nextInt(60000)+1;
    }

    public enum Val{
        /**
         * Random_Val is drawn once, when the enum is first loaded, and then stays fixed for the
         * life of the process.
         */
        Mes_Not(11),Up_Not(12),Random_Val(new Random().nextInt(60000) + 1);

        private int value;

        Val(int value) {
            this.value = value;
        }

        public int getValue(){
            return  value;
        }
    }

}
