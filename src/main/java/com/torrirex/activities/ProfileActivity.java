/*
 * Lets the user edit the profile kept in Preferences and pick a new profile picture, then uploads
 * the fields and picture as one multipart request. The text fields are filled from Preferences in
 * onCreate and again in onResume. Tapping the picture checks storage and camera permission, then
 * offers camera or gallery. Each source ends in a file path that CompressImageTask compresses off
 * the main thread; it stores the result in the static imageFile and shows it. updateProfile
 * attaches that imageFile as the "photo" part, and on success writes the name, address and
 * returned photo URL back to Preferences before opening MainActivity.
 */
package com.torrirex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.model.CommonResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.ImageCompressor;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.Notus;
import com.torrirex.utility.PermissionSheet;
import com.torrirex.utility.Preferences;
import com.torrirex.utility.Toast;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {
    TextInputEditText input_name, input_mobile, input_address;
    AppCompatButton btn_update;
    Toast toast;
    CircleImageView profile;
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result; the
     * permission request uses its own code, 200.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    private static final int SELECT_PICTURE = 102;
    /**
     * Set by createImageFile just before the camera starts, and read in onActivityResult, because
     * the camera's result intent does not carry the output path.
     */
    String imagePath = "";
    LoadingDialog loadingDialog;
    private Notus notus;
    /**
     * Static so the static CompressImageTask can set it without holding the activity;
     * updateProfile sends it as the photo whenever it is non-null.
     */
    static File imageFile;
    LinearLayout back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before the setText calls below, because the view fields stay null until
        // init binds them.
        setContentView(R.layout.activity_profile);
        loadingDialog = new LoadingDialog(this);
        toast = new Toast(this);
        notus = new Notus(this);
        init();
        input_name.setText(Preferences.getStringPreference(getApplicationContext(), "NAME"));
        input_mobile.setText(Preferences.getStringPreference(getApplicationContext(), "MOBILE_NUMBER"));
        input_address.setText(Preferences.getStringPreference(getApplicationContext(), "ADDRESS"));

        // A PROFILE value of "N/A" or empty means no picture is stored, so nothing is loaded and
        // the layout's default image stays.
        if(Preferences.getStringPreference(getApplicationContext(), "PROFILE").equals("N/A") || Preferences.getStringPreference(getApplicationContext(), "PROFILE").equals("")){

        }else{
            Picasso.get().load(Preferences.getStringPreference(getApplicationContext(), "PROFILE")).into(profile);
        }
        // Loads the same URL again while skipping Picasso's memory cache and the HTTP cache, both
        // for reading and storing. A changed image served at an unchanged URL is therefore fetched
        // fresh instead of shown from a cached copy.
        if(Preferences.getStringPreference(getApplicationContext(), "PROFILE").equals("N/A") || Preferences.getStringPreference(getApplicationContext(), "PROFILE").equals("")){

        }else{
            Picasso.get().load(Preferences.getStringPreference(getApplicationContext(), "PROFILE")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE ).into(profile);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both storage and camera must be granted before the chooser opens. If either one
                // is missing, the same sheet is shown, and it requests both together.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    askForStoragePermission();
                } else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        askForStoragePermission();
                    } else {
                        addProfileImage();
                    }
                }
            }
        });
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        input_name.setText(Preferences.getStringPreference(getApplicationContext(), "NAME"));
        input_mobile.setText(Preferences.getStringPreference(getApplicationContext(), "MOBILE_NUMBER"));
        input_address.setText(Preferences.getStringPreference(getApplicationContext(), "ADDRESS"));
    }

    /**
     * Validates the three fields, then sends them with the chosen picture to the updateProfile
     * endpoint. With no connection it only shows the no-internet message.
     */
    private void updateProfile() {
        if (Common.isInternetConnected(getApplicationContext())) {
            // If any getText() returns null, the method does nothing, with no message.
            if (input_name.getText() != null && input_mobile.getText() != null && input_address.getText() != null) {
                // The first empty field decides the message: with name and address both empty,
                // only "Enter name" is shown.
                if (input_name.getText().toString().isEmpty()) {
                    toast.show("Enter name", R.drawable.ic_info, "ColorRed");
                } else if (input_mobile.getText().toString().isEmpty()) {
                    toast.show("Enter mobile", R.drawable.ic_info, "ColorRed");
                } else if (input_address.getText().toString().isEmpty()) {
                    toast.show("Enter address", R.drawable.ic_info, "ColorRed");
                } else {
                    loadingDialog.show(getString(R.string.please_wait));

                    // The text parts are sent as text/plain under the keys name, mo_number and
                    // address.
                    HashMap<String, RequestBody> map = new HashMap<>();
                    RequestBody name = RequestBody.create(MediaType.parse("text/plain"), input_name.getText().toString());
                    RequestBody mobile = RequestBody.create(MediaType.parse("text/plain"), input_mobile.getText().toString());
                    RequestBody address = RequestBody.create(MediaType.parse("text/plain"), input_address.getText().toString());
                    map.put("name", name);
                    map.put("mo_number", mobile);
                    map.put("address", address);
                    MultipartBody.Part body = null;

                    // When no picture was chosen, a "photo" part with an empty file name and an
                    // empty body is still built, so the call never receives a null part.
                    if (imageFile != null) {
                        RequestBody data = RequestBody.create(MediaType.parse("image/*"), imageFile);
                        body = MultipartBody.Part.createFormData("photo", imageFile.getName(), data);
                    } else {
                        RequestBody data = RequestBody.create(MediaType.parse("image/*"), "");
                        body = MultipartBody.Part.createFormData("photo", "", data);
                    }
                    // The stored TOKEN is passed as the first argument of the call, ahead of the
                    // field map and the photo part.
                    Call<CommonResponse> call = ApiClient.getClient().create(ApiService.class).updateProfile(Preferences.getStringPreference(getApplicationContext(), "TOKEN"), map, body);
                    call.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            // The loading dialog is hidden first, so every response branch below
                            // leaves it closed.
                            loadingDialog.hide();
                            CommonResponse commonResponse = response.body();
                            // A successful response with a null body hides the dialog and does
                            // nothing else.
                            if (response.isSuccessful()) {
                                if (commonResponse != null) {
                                    toast.show(commonResponse.getMessage(), R.drawable.ic_right, "ColorGreen");
                                    // Only name and address are written back; the mobile field is
                                    // disabled in init and cannot change.
                                    Preferences.setStringPreference(getApplicationContext(), "NAME", input_name.getText().toString());
                                    Preferences.setStringPreference(getApplicationContext(), "ADDRESS", input_address.getText().toString());
                                    // PROFILE is replaced only when the server returns a non-empty
                                    // photo value; otherwise the earlier picture URL is kept.
                                    if(commonResponse.getPhoto() != null && !commonResponse.getPhoto().isEmpty()) {
                                        Preferences.setStringPreference(getApplicationContext(), "PROFILE", commonResponse.getPhoto());
                                    }
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                }
                            } else if (response.code() == 400) {
                                try {
                                    if (response.errorBody() != null) {
                                        loadingDialog.hide();
                                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                                        toast.show(jObjError.getString("message"), R.drawable.ic_info, "ColorRed");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            loadingDialog.hide();
                            toast.show("The server encountered an error", R.drawable.ic_info, "ColorRed");
                        }
                    });
                }
            }
        } else {
            toast.show(getString(R.string.no_internet_description), R.drawable.ic_info, "ColorRed");
        }
    }

    /**
     * Binds the views used by the rest of the activity; the mobile field is disabled so it only
     * shows the stored number.
     */
    private void init() {
        input_name = findViewById(R.id.input_name);
        input_mobile = findViewById(R.id.input_mobile);
        input_address = findViewById(R.id.input_address);
        btn_update = findViewById(R.id.btn_update);
        profile = findViewById(R.id.profile);
        input_mobile.setEnabled(false);
        back = findViewById(R.id.back);

    }

    /**
     * Shows an explanation sheet whose button requests storage and camera together with code 200,
     * which onRequestPermissionsResult checks. Below API 23 no request is made, because such
     * permissions are granted at install time.
     */
    private void askForStoragePermission() {
        PermissionSheet sheet = new PermissionSheet(this);
        sheet.setPermissionMessage(
                "Allow this app to access your storage in order to store and access pictures on your phone and its SD card. Kindly grant this storage permission in next dialog.");
        sheet.setOnActionListener(new PermissionSheet.OnActionListener() {
            @Override
            public void onAction(BottomSheetDialog dialog) {

                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            200);
                }
            }
        });
        sheet.show();
    }

    private void addProfileImage() {
        // The position in this array is the "which" index below: 0 opens the camera, and any other
        // index opens the gallery.
        final CharSequence[] items = {"Camera", "Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Profile Image");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openCamera();
                } else {
                    openGallery();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Builds a path under the app's external files directory in a "temp" subfolder, named "JPEG_"
     * plus a timestamp and ".jpg". It creates the folder but not the file, which the camera
     * writes. The absolute path is recorded in imagePath so the camera result can be found later.
     */
    private File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File file = getExternalFilesDir(null);
        File recordFile = new File(file, "temp");
        if (!recordFile.exists()) {
            recordFile.mkdirs();
        }
        File image = new File(file, "temp/" + imageFileName + ".jpg");
        imagePath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Only grantResults[0] is checked. That is the storage permission, listed first in the
        // request, and it alone decides whether the camera/gallery chooser opens.
        if (requestCode == 200 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addProfileImage();
            } else {
                if (notus != null)
                    notus.show("Permission denied");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // By this point the camera has written the photo to imagePath, so that path goes straight
        // to compression.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                new CompressImageTask(ProfileActivity.this, profile).execute(imagePath);
            } catch (Exception e) {
                toast.show(e.getMessage(), R.drawable.ic_info, "ColorRed");
            }
        } else if (requestCode == SELECT_PICTURE) {
            if (resultCode == RESULT_OK) {
                if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {

                    String[] filePath = {MediaStore.Files.FileColumns.DATA};
                    Uri selectedImage = imageReturnedIntent.getData();
                    String imgPath;
                    // A content URI is queried for MediaStore's DATA column. Any other URI, such
                    // as a file URI, gives its path directly.
                    if (selectedImage.toString().startsWith("content")) {

                        Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            c.moveToFirst();
                            int column = c.getColumnIndex(filePath[0]);
                            // getColumnIndex returns -1 when the provider has no DATA column; that
                            // case, and a null value in the column, both give a null imgPath.
                            imgPath = column >= 0 ? c.getString(column) : null;
                            c.close();
                        } else {
                            if (c != null) c.close();
                            imgPath = null;
                        }
                    } else {
                        imgPath = selectedImage.getPath();
                    }
                    // When no path could be found, the image is read through the content resolver,
                    // decoded to a Bitmap, and saved as a JPEG file so it still has a path to
                    // compress.
                    if (imgPath == null) {

                        Bitmap thumbnail = null;
                        InputStream imageStream = null;
                        try {
                            imageStream = getContentResolver().openInputStream(imageReturnedIntent.getData());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (imageStream != null) {
                            thumbnail = BitmapFactory.decodeStream(imageStream);
                            try {
                                imageStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // If the stream could not be opened or decoded, the pick is ignored
                        // without a message.
                        if (thumbnail != null)
                            new CompressImageTask(ProfileActivity.this, profile)
                                    .execute(saveBitmap(thumbnail));

                    } else {
                        new CompressImageTask(ProfileActivity.this, profile).execute(imgPath);
                    }
                }
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into Pictures/SmartSecurity/Images/Originals in
     * public storage. The file is named "IMG_" plus the current time in milliseconds. The path is
     * returned even when writing failed, since those exceptions are only logged.
     */
    private String saveBitmap(Bitmap bmp) {
        File file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SmartSecurity/Images/Originals");
        try {
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SmartSecurity/Images/Originals";

        File imgFile = new File(root, "IMG_" + System.currentTimeMillis() + ".jpg");
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(imgFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imgFile.getAbsolutePath();
    }

    /**
     * Compresses an image file on a background thread and shows the result in the profile view. It
     * holds the activity and the view only through weak references, so a running task does not
     * keep a finished activity in memory.
     */
    private static class CompressImageTask extends AsyncTask<String, Void, String> {
        WeakReference<Activity> activityWeakReference;
        WeakReference<CircleImageView> profileImageViewWeakReference;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        CompressImageTask(Activity activity, CircleImageView profileImageView) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.profileImageViewWeakReference = new WeakReference<>(profileImageView);
        }

        @Override
        protected String doInBackground(String... strings) {
            // A missing or null path gives a null result instead of calling the compressor.
            if (strings.length == 0 || strings[0] == null)
                return null;

            // ImageCompressor.compress returns the path of the compressed file, which is passed on
            // to onPostExecute.
            return ImageCompressor.compress(strings[0]);
        }

        @Override
        protected void onPostExecute(String path) {
            // Publishing the compressed file here is what makes the next updateProfile include it
            // as the photo.
            ProfileActivity.imageFile = new File(path);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Decodes the compressed file with 8-bit ARGB channels only to show it; the upload
            // uses the file itself, not this bitmap.
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);

            // The view is gone when the activity was destroyed meanwhile.
            if (bitmap != null && profileImageViewWeakReference.get() != null)
                profileImageViewWeakReference.get().setImageBitmap(bitmap);
        }
    }

    @Override
    public void onBackPressed() {

            super.onBackPressed();


    }

    /**
     * Starts a camera app that writes its photo to the file from createImageFile, and only does so
     * when some app can handle the capture intent. On API 23 and up, the file is exposed through
     * the FileProvider authority "com.torrirex.provider" with read permission granted to the
     * camera app. Older versions pass a plain file URI instead.
     */
    public void openCamera() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile;

            try {
                photoFile = createImageFile();

                Uri photoUri = FileProvider.getUriForFile(this, "com.torrirex.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);

            } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                File photoFile;
                try {
                    photoFile = createImageFile();
                    if (photoFile != null) {
                        Uri photoURI = Uri.fromFile(photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void openGallery() {
        Intent pickPhoto;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pickPhoto = new Intent();
            pickPhoto.setType("image/*");
            pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"),
                    SELECT_PICTURE);
        } else {
            pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"),
                    SELECT_PICTURE);
        }
    }
}
