/*
 * Lets the user pick one image or video, give it a title, description and category, and upload it.
 * pick() opens the system picker, onActivityResult keeps the chosen Uri and whether it is a video
 * and shows a preview, and post() checks the inputs and then reads and sends the whole file on a
 * background thread. fileUri and isVideo carry the choice between these steps, so post() can send
 * only after a pick has succeeded.
 */
package com.valrolia.thetamilstatus.add;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.account.Account;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Posts a status: an image or a video picked from the gallery, with a title, a description and a category. The
 * file goes to url_addstatus in the form body, base64, with those fields and the account id.
 */
public class AddActivity extends AppCompatActivity {
    ImageView previewView;
    EditText titleText, descText;
    Spinner typeView;
    Button postButton;
    ProgressBar bar;
    /**
     * Null until a pick returns a Uri; post() refuses to send while it is null.
     */
    Uri fileUri;
    /**
     * Decides both the preview and the ext field sent with the upload.
     */
    boolean isVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        getSupportActionBar().setTitle(R.string.add_status);
        previewView = findViewById(R.id.preview);
        titleText = findViewById(R.id.title);
        descText = findViewById(R.id.description);
        typeView = findViewById(R.id.type);
        postButton = findViewById(R.id.post);
        bar = findViewById(R.id.bar);
    }

    public void pick(View view) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("*/*");
        // The wildcard type together with EXTRA_MIME_TYPES narrows the picker to images and
        // videos.
        pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(pickIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without a Uri keeps the earlier
        // choice.
        if (requestCode != 0 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        fileUri = data.getData();
        String mime = getContentResolver().getType(fileUri);
        // The resolver's MIME type decides when there is one, so video/mp4 gives true and
        // image/png false; only when it gives null does Extra.isVideo judge the Uri string.
        isVideo = mime != null ? mime.startsWith("video/") : Extra.isVideo(fileUri.toString());
        if (isVideo)
            previewView.setImageResource(android.R.drawable.ic_media_play);
        else
            previewView.setImageURI(fileUri);
    }

    public void post(View view) {
        if (fileUri == null) {
            Extra.print(this, getString(R.string.no_file));
            return;
        }
        final String title = titleText.getText().toString().trim();
        // The title is trimmed first, so one made only of spaces counts as empty; the description
        // may be empty.
        if (title.isEmpty()) {
            Extra.print(this, getString(R.string.no_title));
            return;
        }
        final String description = descText.getText().toString().trim();
        final String type = typeView.getSelectedItem().toString();
        // Hiding the button blocks a second post while this one runs; onPostExecute shows it
        // again.
        postButton.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    InputStream input = getContentResolver().openInputStream(fileUri);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The whole file is held in memory, read in 8 KB chunks, before it is encoded.
                    for (int n; (n = input.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                    input.close();
                    String data = URLEncoder.encode("id", "utf-8") + "=" + URLEncoder.encode(new Account(AddActivity.this).getId(), "utf-8");
                    data += "&" + URLEncoder.encode("title", "utf-8") + "=" + URLEncoder.encode(title, "utf-8");
                    data += "&" + URLEncoder.encode("description", "utf-8") + "=" + URLEncoder.encode(description, "utf-8");
                    data += "&" + URLEncoder.encode("type", "utf-8") + "=" + URLEncoder.encode(type, "utf-8");
                    // ext comes from isVideo alone: mp4 for a video, jpg for anything else.
                    data += "&" + URLEncoder.encode("ext", "utf-8") + "=" + (isVideo ? "mp4" : "jpg");
                    // NO_WRAP keeps the base64 on one line, and URL-encoding then escapes its +, /
                    // and = characters for the form body.
                    data += "&" + URLEncoder.encode("file", "utf-8") + "=" + URLEncoder.encode(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), "utf-8");
                    return Extra.asyncHttp(getString(R.string.url_addstatus), data);
                } catch (Exception e) {
                    // Any failure is returned as its text, which onPostExecute shows to the user.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                postButton.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
                // Only a reply of exactly "1" counts as success and closes the screen; anything
                // else, including an error text, is shown as a message and the form keeps its
                // input.
                if (o.toString().equals("1")) {
                    Extra.print(AddActivity.this, getString(R.string.status_added));
                    finish();
                } else Extra.print(AddActivity.this, o.toString());
            }
        }.execute();
    }
}
