/*
 * Passes Extra.asyncHttp the URL formatted from R.string.incview_link with the given id and the
 * data "0", off the main thread; the result is returned to nobody and an IOException is swallowed.
 */
package com.valrolia.thetamilstatus.post;

import android.content.Context;
import android.os.AsyncTask;

import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.R;

import java.io.IOException;

public class Inc extends AsyncTask {
    Context context;
    String id;
    public Inc(Context c,String id){
        context=c;
        this.id=id;
    }
    @Override
    protected Object doInBackground(Object[] objects) {
        try{
            Extra.asyncHttp(context.getString(R.string.incview_link,id),"0");
        }catch (IOException e){

        }
        return null;
    }
}
