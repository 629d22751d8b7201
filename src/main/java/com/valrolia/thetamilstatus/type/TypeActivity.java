/*
 * Lists the posts of one category, named by the "type" intent extra, in a three-column grid.
 * onCreate titles the bar with the type and starts TypeProcess. TypeProcess shows the progress
 * bar, fetches the type_link URL through Extra.asyncHttp off the main thread, and then, back on
 * the main thread, parses the reply as a JSON array and hands the resulting statuses to a new
 * TypeAdapter. The list is loaded once, with no paging or refresh.
 */
package com.valrolia.thetamilstatus.type;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TypeActivity extends AppCompatActivity {
    RecyclerView typesView;
    ProgressBar bar;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type);
        typesView = findViewById(R.id.type_view);
        bar = findViewById(R.id.bar);
        type = getIntent().getStringExtra("type");
        getSupportActionBar().setTitle(type);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new TypeProcess().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    class TypeProcess extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                return Extra.asyncHttp(getString(R.string.type_link, type), "0");
            } catch (IOException e) {
                // The error text is returned as the result; it is not a JSON array, so
                // onPostExecute ends in the catch and logs it, leaving the grid empty.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            if (result == null) return;
            try {
                JSONArray jsonArray = new JSONArray(result.toString());
                // fully qualified: inside an AsyncTask, Status means AsyncTask.Status
                List<com.valrolia.thetamilstatus.bean.Status> statuses = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries for which Extra.objToStatus gives null are skipped, so the grid can
                    // hold fewer cards than the array has entries.
                    com.valrolia.thetamilstatus.bean.Status status = Extra.objToStatus(jsonArray.getJSONObject(i));
                    if (status != null) statuses.add(status);
                }
                // The adapter is set only after the whole array is read; a JSONException at any
                // entry, say a non-object at index 3, drops the entire list.
                TypeAdapter adapter = new TypeAdapter(TypeActivity.this, statuses);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(TypeActivity.this, 3);
                typesView.setLayoutManager(gridLayoutManager);
                typesView.setAdapter(adapter);
            } catch (JSONException e) {
                Log.e("Type", result.toString());
            }
        }
    }
}
