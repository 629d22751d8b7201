/*
 * Downloads a Status file to its local path in the background while a non-cancelable dialog shows
 * percentage progress, then either shares the file or offers to open or share it. The path from
 * Status.getLocalPath also works as a cache: an existing file there is returned with no network
 * access. doInBackground returns a File on success and a String describing the error otherwise,
 * and onPostExecute tells the two apart through the File cast. openFile and share are static, take
 * any File, and expose it through the app's FileProvider.
 */
package com.valrolia.thetamilstatus.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.valrolia.thetamilstatus.Extra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Download extends AsyncTask {
    Context context;
    com.valrolia.thetamilstatus.bean.Status status;
    private ProgressBar progressBar;
    private TextView textView;
    AlertDialog dialog;
    /**
     * true sends the result straight to share; false shows the open-or-share chooser.
     */
    boolean isShare;

    public Download(Context context, com.valrolia.thetamilstatus.bean.Status status, boolean isShare) {
        this.context = context;
        this.status = status;
        this.isShare = isShare;
    }

    /**
     * The textView and progressBar created here are the ones onProgressUpdate writes to.
     * setCancelable(false) keeps the dialog up until onPostExecute cancels it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Downloading");
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        textView = new TextView(context);
        textView.setText("0%");
        linearLayout.addView(textView);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        linearLayout.addView(progressBar);
        builder.setView(linearLayout);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // An existing file at the local path is returned as it is, without checking its size.
        File file = new File(status.getLocalPath(context));
        if (file.exists())
            return file;
        int count;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(status.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // A non-200 status returns a message String instead of a File, which onPostExecute
            // reports as a download error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            // getContentLength is -1 when the server sends no length; then no progress is
            // published and the dialog stays at 0%.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            // Creates the pics or videos folder on first use.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            output = new FileOutputStream(file);
            byte data[] = new byte[4096];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    input.close();
                    // an incomplete file would otherwise be taken as already downloaded
                    file.delete();
                    return null;
                }
                total += count;
                // The percentage is computed in long: 2048 bytes read of 8192 gives 2048*100/8192
                // = 25.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // A failed transfer removes what was written and returns the exception text.
            file.delete();
            return e.toString();
        } finally {
            // Streams are closed and the connection is released on every exit inside the try,
            // including the HTTP-error and cancel returns.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return file;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
        textView.setText(values[0] + "%");
        progressBar.setProgress((int) values[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        dialog.cancel();
        // A String error result fails the File cast and lands in the catch, which shows a short
        // message and logs the error text.
        try {
            if (isShare)
                share(context, (File) o);
            else
                openFile(context, (File) o);
        } catch (Exception e) {
            Extra.print(context, "Download Error");
            Log.e("Exception Download", o.toString());
        }
    }

    /**
     * Shows a two-item list: position 0 opens the file in an app the user chooses, and position 1
     * shares it. Either choice closes the dialog.
     */
    public static void openFile(final Context context, final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("File Downloaded");
        List<String> list = new ArrayList<String>();
        list.add("Open File");
        list.add("Share File");
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, list));
        builder.setView(listView);
        AlertDialog dialog = builder.create();
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority must match the one the FileProvider is registered under, or
                    // getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context,
                            "com.valrolia.thetamilstatus.file.provider", file);
                    // The MIME type follows the name from getLocalPath, so .jpg files open as
                    // images and .mp4 files as video.
                    if (file.getName().toLowerCase().contains(".jpg"))
                        intent.setDataAndType(uri, "image/*");
                    else
                        intent.setDataAndType(uri, "video/*");
                    // Without this read grant the receiving app cannot open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(intent, "Choose to Open"));
                } else
                    share(context, file);
                dialog.cancel();
            }
        });
    }

    public static void share(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(context,
                "com.valrolia.thetamilstatus.file.provider", file);
        if (file.getName().toLowerCase().contains(".jpg"))
            intent.setType("image/*");
        else
            intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "To watch more like this download The Tamil Status App. https://download.example/app/");
        context.startActivity(Intent.createChooser(intent, "Share..."));
    }
}
