/*
 * Lets the user set a name, a username and a profile picture. onCreate prefills the fields from
 * Account and fixes dpPath, a JPEG on external storage named after the user id; onResume requests
 * storage access and loadDp shows that file when it exists. Picking a picture goes from the
 * gallery to onActivityResult, then to a UCrop square written at the dpPath location, then to
 * performCrop, which shows it, and startUpload, which sends it to Firebase Storage. done only
 * saves once isDp is true, posting name and username to url_updateprofile and, on the reply 1,
 * storing them in Account and opening MainActivity.
 */
package com.valrolia.thetamilstatus.account;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.MainActivity;
import com.valrolia.thetamilstatus.R;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;

public class SignupActivity extends AppCompatActivity {
    ImageView profileView;
    EditText nameText;
    EditText usernameText;
    Button doneButton;
    ProgressBar bar;
    /**
     * Stored values, used only to prefill the fields; done reads the fields again.
     */
    String name = null, username = null;
    /**
     * The same path onActivityResult gives UCrop as its destination, so a finished crop is what
     * loadDp and viewProPic later find.
     */
    String dpPath;
    Account account;
    /**
     * True once a picture has been loaded, picked or cropped, or the user chose the decline
     * button; until then done shows the picture prompt instead of saving.
     */
    boolean isDp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        isDp = false;
        profileView = findViewById(R.id.profile);
        nameText = findViewById(R.id.name);
        usernameText = findViewById(R.id.username);
        bar = findViewById(R.id.bar);
        doneButton = findViewById(R.id.done);
        account = new Account(this);
        try {
            name = account.getName();
        } catch (Exception e) {
        }
        try {
            username = account.getUserName();
        } catch (Exception e) {
        }

        // Blank stored values are left out so the fields stay empty.
        if (name != null && !name.trim().isEmpty())
            nameText.setText(name);
        if (username != null && !username.trim().isEmpty())
            usernameText.setText(username);

        // For user id 42 this is the external storage root, then the app name, then images/42.jpg.
        dpPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "/images/" + account.getId() + ".jpg";
    }

    public void done(View view) {
        // Without a picture this press only shows a prompt and returns: the first button opens the
        // gallery, the second sets isDp so the next press goes on to save.
        if (!isDp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.profile_title));
            builder.setMessage(getString(R.string.profile_desc));
            builder.setPositiveButton(getString(R.string.profile_btn_0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    change();
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.profile_btn_1), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    isDp = true;
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        try {
            final String name = nameText.getText().toString();
            final String username = usernameText.getText().toString();
            // A name under two characters throws so the catch marks the name field; a short
            // username is marked directly and returns.
            if (name.length() < 2) {
                throw new Exception();
            }
            if (username.length() < 2) {
                usernameText.setError("Invalid UserName");
                return;
            }
            // Without a network only a message is shown and nothing is sent.
            if (Extra.isNetworkAvailable(this))
                updateName(account.getId(), name, username);
            else
                Extra.print(this, getString(R.string.check_net));
        } catch (Exception e) {
            nameText.setError("Invalid name.");
        }
    }

    private void updateName(final String id, final String name, final String username) {
        // Done is hidden and the spinner shown for the whole request, so it cannot be sent twice;
        // onPostExecute restores both whatever the reply.
        doneButton.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // For id 42, name My Name and username my_name the body is
                    // id=42&name=My+Name&username=my_name, the space encoded as a plus.
                    String data = URLEncoder.encode("id", "utf-8") + "=" + URLEncoder.encode(id, "utf-8");
                    data += "&" + URLEncoder.encode("name", "utf-8") + "=" + URLEncoder.encode(name, "utf-8");
                    data += "&" + URLEncoder.encode("username", "utf-8") + "=" + URLEncoder.encode(username, "utf-8");

                    return Extra.asyncHttp(getString(R.string.url_updateprofile), data);
                } catch (Exception e) {
                    // The exception text comes back as the reply and, not being 1, is printed to
                    // the user.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                doneButton.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
                // Only the exact reply 1 counts as success; any other text is printed and the user
                // stays on this screen.
                if (o.toString().equals("1")) {
                    // Local copies change only after the server has accepted them.
                    account.updateName(name);
                    account.updateUserName(username);
                    Extra.print(SignupActivity.this, "Success");
                    Intent intent = new Intent(SignupActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else Extra.print(SignupActivity.this, o.toString());
            }
        };
        asyncTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume while reading is not granted, both storage permissions are requested
        // under code 0 on API 23 and above; loadDp runs straight away without waiting for the
        // answer.
        if (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                                , Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
        }
        loadDp();
    }

    /**
     * Offers changing, viewing or dismissing; the dismiss button does nothing beyond closing.
     */
    public void profile(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        builder.setTitle(getString(R.string.profile_title));
        builder.setMessage(getString(R.string.profile_desc_change));
        builder.setPositiveButton(getString(R.string.profile_btn_0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                change();
            }
        });
        builder.setNeutralButton(getString(R.string.profile_btn_2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                viewProPic();
            }
        });
        builder.setNegativeButton(getString(R.string.profile_btn_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }

    private void change() {
        //pick an image from the gallery
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 0 routes the pick to the gallery branch of onActivityResult.
        startActivityForResult(pickIntent, 0);
    }

    /**
     * Receives the crop output URI as a string, shows it and uploads it; isDp is set only when
     * showing it worked, while the upload is attempted either way with whatever the view then
     * holds.
     */
    private void performCrop(String imagePath) {
        try {

            profileView.setImageURI(Uri.parse(imagePath));
            profileView.setScaleType(ImageView.ScaleType.FIT_XY);
            startUpload();
            isDp = true;
        } catch (Exception e) {
            startUpload();
        }
    }

    /**
     * Uploads whatever bitmap profileView holds, so callers set the image first; it is compressed
     * to JPEG at quality 100 in memory and put at dp/<id>.jpg, the same object path for a given id
     * each time.
     */
    private void startUpload() {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        //upload
        Bitmap bitmap = ((BitmapDrawable) profileView.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        storage.getReference().child("dp/" + account.getId() + ".jpg")
                .putBytes(byteArray)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Extra.print(SignupActivity.this, getString(R.string.profile_changed_success));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Extra.print(SignupActivity.this, getString(R.string.profile_changed_failed));
                        Log.e("Prop Pic Error", e.toString());
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches are tried in order: a successful crop, a crop error for any request code, the
        // gallery pick (0), then request code 1.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Uri output = UCrop.getOutput(data);
            String url = output.toString();
            performCrop(url);
            Log.e("UCrop", output.toString());
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Log.e("UCrop", UCrop.getError(data).toString());
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try {
                    Uri uri = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // The content URI is resolved to a file path through the DATA column because
                    // UCrop is given a file URI for the source.
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    String fpath = cursor.getString(columnIndex);
                    cursor.close();
                    File sourceFile = new File(fpath);
                    String resultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "/images/" + account.getId() + ".jpg";
                    File destinationFile = new File(resultPath);
                    // The images directory must exist before UCrop writes the result.
                    if (!destinationFile.getParentFile().exists())
                        destinationFile.getParentFile().mkdirs();
                    // Crops to a square no larger than 512 by 512 pixels; the result arrives back
                    // here under UCrop.REQUEST_CROP.
                    UCrop.of(Uri.fromFile(sourceFile), Uri.fromFile(destinationFile)).withAspectRatio(1, 1).withMaxResultSize(512, 512).start(this);
                } catch (Exception e) {
                    Extra.print(this, e.toString());
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle extras = data.getExtras();
                    // With no extras the image is decoded from the path of the returned URI;
                    // otherwise the bitmap is taken from the data extra.
                    if (extras == null) {
                        String filePath = data.getData().getPath();
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        profileView.setImageBitmap(bitmap);
                        isDp = true;
                        profileView.setScaleType(ImageView.ScaleType.FIT_XY);
                        startUpload();
                        return;
                    }
                    Bitmap bitmap = extras.getParcelable("data");
                    profileView.setImageBitmap(bitmap);
                    isDp = true;
                    profileView.setScaleType(ImageView.ScaleType.FIT_XY);
                    startUpload();
                } catch (Exception e) {
                    Extra.print(this, e.toString());
                }
            }

        }
    }

    private void viewProPic() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is shared through the FileProvider authority with read permission granted, so
        // the chosen viewer can read it.
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.valrolia.thetamilstatus.file.provider", new File(dpPath)), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Choose to Open"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results and counts as cancelled.
        if (grantResults.length == 0) return;
        if (requestCode == 0) {
            // Denying read access under code 0 closes the screen.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
                Extra.print(this, getString(R.string.read_storage));
            }

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadDp();
                // With read granted, write access is requested again on its own under code 1 if
                // still missing.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }
                }
            }
        }

        if (requestCode == 1) {
            // Denying write access also closes the screen.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
                Extra.print(this, getString(R.string.read_storage));
            }
        }
    }


    private void loadDp() {
        // With no picture yet, the directories are created so a later crop can write there;
        // otherwise Glide shows the file, first as a half-size thumbnail, and isDp is set.
        if (!new File(dpPath).exists()) {
            File file = new File(dpPath);
            file.getParentFile().mkdirs();
        } else {
            Glide.with(this).load(dpPath).thumbnail(0.5f).into(profileView);
            isDp = true;
        }
    }
}
