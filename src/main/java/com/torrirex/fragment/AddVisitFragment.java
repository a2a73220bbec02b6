/*
 * Ends a field visit and submits it: the device location and time are recorded as the visit end,
 * photos are collected, and the visit is sent to the server or saved locally when offline.
 * onCreateView binds views, offers to upload visits stored earlier through syncNextVisit and
 * syncData, and connects the location client once permission is held. onConnected, settingRequest,
 * getLocation and onLocationChanged then get one location, and endVisit writes it to Preferences
 * and reveals the form. Photos pass through the compress tasks into the static visitImageList,
 * which the adapter shows and onSubmitVisit uploads.
 */
package com.torrirex.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torrirex.Holder.VisitHolder;
import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.database.DatabaseHandler;
import com.torrirex.model.AddVisitModel;
import com.torrirex.model.CommonResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.FailureSheet;
import com.torrirex.utility.ImageCompressor;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.Notus;
import com.torrirex.utility.PermissionSheet;
import com.torrirex.utility.Preferences;
import com.torrirex.utility.SuccessSheet;
import com.torrirex.utility.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddVisitFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Request codes for the camera and gallery results; onActivityResult tells them apart from
     * 1000, the code of the location settings dialog.
     */
    private final static int REQUEST_TAKE_PHOTO = 101;
    private final static int SELECT_PICTURE = 102;

    //Views
    RecyclerView image_expenses;
    /**
     * These view fields are filled by the view binder in onCreateView and nulled in onDestroyView,
     * so they may only be touched while the view exists.
     */
    ProgressBar progressBar;
    AppCompatTextView textVisitEndDateTime;
    AppCompatTextView textVisitEndAddress;
    CardView cardVisitEnded;
    CardView cardVisitDetail;
    CardView cardSubmitVisit;
    AppCompatEditText inputPartyName;
    AppCompatEditText inputPersonName;
    AppCompatEditText inputMobilePhone;
    AppCompatEditText inputDescription;
    AppCompatEditText inputBuilding;
    AppCompatTextView textImages;

    /**
     * Static so the static nested tasks and the adapter can reach it without a fragment reference.
     * It holds the absolute paths of compressed images in upload order. It is reset on every
     * onCreateView, so images picked before the view is recreated are dropped.
     */
    private static List<String> visitImageList;
    /**
     * Built in settingRequest and passed to requestLocationUpdates in getLocation.
     */
    private LocationRequest locationRequest;
    /**
     * Null when the host activity is not an AppCompatActivity, which is why the connect calls
     * check it first.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Made in the same branch as the API client, only for an AppCompatActivity host.
     */
    private LoadingDialog loadingSheet;
    /**
     * The latest location reading; reset to null before each connect so getLocation asks for a new
     * reading instead of reusing the last one.
     */
    private Location location;
    /**
     * Shows validation and status messages; it may be null, so each call is guarded.
     */
    private Notus notus;
    /**
     * Path of the file the camera app writes into; set by createImageFile and read when the camera
     * result returns.
     */
    private String currentPhotoPath;
    private Unbinder unbinder;
    private Toast toast;
    private DatabaseHandler db;
    /**
     * startCounter is the index of the next stored visit in the sync chain, back to 0 once the
     * chain completes. counter is the size of the stored list as last read by syncNextVisit.
     */
    private int startCounter = 0, counter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_visit, container, false);
        // Binding has to happen before any view field is used; the unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        toast = new Toast(getActivity());
        db = new DatabaseHandler(getActivity());

        // The sheets and the API client need an AppCompatActivity; with any other host they stay
        // null.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            notus = new Notus((AppCompatActivity) getActivity());
            loadingSheet = new LoadingDialog(getActivity());
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }

        //Initializing the visit image list
        visitImageList = new ArrayList<>();

        // Stored visits are keyed by the user id in preferences, so only this user's pending
        // visits are counted.
        String id = Preferences.getStringPreference(getActivity(), "id");
        List<AddVisitModel> syncList = db.getAllVisit(id);
        // The upload offer is made only when visits are pending and the device is online right
        // now; otherwise they wait for a later opening of this screen.
        if (syncList.size() > 0) {
            if (Common.isInternetConnected(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("You have " + syncList.size() + " visit to upload in server, Do you want to continue?");
                builder.setCancelable(true);

                builder.setPositiveButton("Upload",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (getActivity() != null) {
                                    // Checked again because the dialog may have stayed open while
                                    // the connection changed.
                                    if (Common.isInternetConnected(getActivity())) {
                                        // Starts at startCounter, which is 0 after a finished
                                        // chain, or the index of the visit that failed if an
                                        // earlier chain stopped part way.
                                        syncNextVisit();
                                    } else {
                                        Common.NoInternetDialog(getActivity());
                                    }
                                }
                            }
                        });

                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        //Check is Location permission is granted
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission an explanation sheet comes first; connecting then
            // waits for onRequestPermissionsResult.
            askForPermission();
        } else {
            if (googleApiClient != null) {
                // Clearing the old reading makes getLocation request a new one once connected.
                location = null;
                // A successful connect calls onConnected, which goes on to settingRequest.
                googleApiClient.connect();
            }
        }

        return view;
    }

    /**
     * Rereads the stored list on each step so counter matches the database at that moment, then
     * uploads the entry at startCounter; the syncData callback advances the index and calls back
     * here until it equals counter. With two stored visits: index 0 uploads, startCounter becomes
     * 1, which is not 2, so this runs again for index 1; then startCounter becomes 2 and the chain
     * ends.
     */
    private void syncNextVisit() {
        if (getActivity() != null) {
            String id = Preferences.getStringPreference(getActivity(), "id");
            List<AddVisitModel> syncList = db.getAllVisit(id);
            counter = syncList.size();
            syncData(syncList.get(startCounter));
        }
    }

    /**
     * Bound to the images text view. Both storage and camera access are needed before the picker
     * opens; a missing one of either kind shows the same sheet, which asks for both under request
     * code 200.
     */
    void onTextImages() {
        if (getActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //Ask for the store permission
                askForStoragePermission();
            } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //Ask for the camera permission, requested together with storage
                askForStoragePermission();
            } else {
                // Both permissions are held, so the camera or gallery choice is shown at once.
                addVisitImage();
            }
        }
    }

    /**
     * Validates the form, then sends the visit as a multipart request when online or saves it in
     * the local database when offline. On success both paths clear the visit preferences and the
     * form, set VisitHolder.isNewVisitAdded, empty the image list and start the location client
     * again, so a new end reading is taken for the next visit.
     */
    void onSubmitVisit() {
        // getText can return null on an edit text; the form is only checked when all five are
        // non-null, and otherwise the tap does nothing.
        if (inputPartyName.getText() != null && inputPersonName.getText() != null && inputMobilePhone.getText() != null && inputDescription.getText() != null && inputBuilding.getText() != null) {
            // Checked in order and only the first empty field is reported; the description is not
            // required.
            if (inputPartyName.getText().toString().trim().isEmpty()) {
                if (notus != null) notus.show("Enter company name");
            } else if (inputPersonName.getText().toString().isEmpty()) {
                if (notus != null) notus.show("Enter person name");
            } else if (inputMobilePhone.getText().toString().trim().isEmpty()) {
                if (notus != null) notus.show("Enter mobile/phone");
            } else if (inputBuilding.getText().toString().trim().isEmpty()) {
                if (notus != null) notus.show("Enter address");
            } else if (getActivity() != null) {
                if (Common.isInternetConnected(getActivity())) {
                    // Both callbacks hide it first, so it closes even when the view is already
                    // gone.
                    loadingSheet.show("Submitting visit");

                    // Text fields become text/plain parts in a map that addVisit sends together
                    // with the file parts; the note goes under the key "not".
                    HashMap<String, RequestBody> map = new HashMap<>();
                    map.put("company_name", RequestBody.create(MediaType.parse("text/plain"), inputPartyName.getText().toString()));
                    map.put("person_mobile", RequestBody.create(MediaType.parse("text/plain"), inputMobilePhone.getText().toString()));
                    map.put("person_name", RequestBody.create(MediaType.parse("text/plain"), inputPersonName.getText().toString()));
                    map.put("address", RequestBody.create(MediaType.parse("text/plain"), inputBuilding.getText().toString()));
                    map.put("not", RequestBody.create(MediaType.parse("text/plain"), inputDescription.getText().toString()));

                    List<MultipartBody.Part> partList = new ArrayList<>();

                    // Each stored path becomes one "image[]" part named after its file, in list
                    // order.
                    if (visitImageList.size() > 0) {
                        for (int i = 0; i < visitImageList.size(); i++) {
                            File file = new File(visitImageList.get(i));
                            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
                            MultipartBody.Part body = MultipartBody.Part.createFormData("image[]", file.getName(), requestFile);
                            partList.add(body);
                        }
                    } else {
                        // With no images, one empty part with an empty file name is still sent
                        // under "image[]", so the request always carries that field.
                        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), "");
                        MultipartBody.Part body = MultipartBody.Part.createFormData("image[]", "", requestFile);
                        partList.add(body);
                    }

                    // The online path sends the start fields as empty strings; only the offline
                    // model below carries the stored start values.
                    map.put("visit_start", RequestBody.create(MediaType.parse("text/plain"), ""));
                    map.put("location_start", RequestBody.create(MediaType.parse("text/plain"), ""));
                    map.put("location_start_address", RequestBody.create(MediaType.parse("text/plain"), ""));

                    // Date and time are joined with a space, giving "dd-MM-yyyy HH:mm:ss" from the
                    // formats endVisit stores.
                    String visit_end = Preferences.getStringPreference(getActivity(), "visit_end_date") + " " + Preferences.getStringPreference(getActivity(), "visit_end_time");
                    map.put("visit_end", RequestBody.create(MediaType.parse("text/plain"), visit_end));
                    // Latitude and longitude are joined with a comma, for example "12.5,77.25".
                    String visit_end_location = Preferences.getStringPreference(getActivity(), "visit_end_latitude") + "," + Preferences.getStringPreference(getActivity(), "visit_end_longitude");
                    map.put("location_end", RequestBody.create(MediaType.parse("text/plain"), visit_end_location));

                    // endVisit stores an empty address when geocoding finds none; the typed
                    // building text fills that gap and the value is read back below.
                    String visit_end_location_address = Preferences.getStringPreference(getActivity(), "visit_end_address");
                    if (visit_end_location_address.equals("")) {
                        Preferences.setStringPreference(getActivity(), "visit_end_address", inputBuilding.getText().toString());
                    }

                    visit_end_location_address = Preferences.getStringPreference(getActivity(), "visit_end_address");
                    map.put("location_end_address", RequestBody.create(MediaType.parse("text/plain"), visit_end_location_address));

                    ApiService apiService = ApiClient.getClient().create(ApiService.class);
                    // The TOKEN preference is the first argument of addVisit, so it must be set
                    // before a submit.
                    Call<CommonResponse> call = apiService.addVisit(Preferences.getStringPreference(getActivity(), "TOKEN"), map, partList);
                    call.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            // Hidden before any branch so the loading sheet never stays open.
                            loadingSheet.hide();
                            // Once the screen is left its views are unbound and nothing is shown.
                            if (getView() == null) return;
                            CommonResponse commonResponse = response.body();
                            if (response.isSuccessful()) {
                                if (commonResponse != null) {
                                    // getStatus carries the result inside a successful response;
                                    // false shows the server's message in a failure sheet instead.
                                    if (commonResponse.getStatus()) {
                                        if (getActivity() != null) {
                                            // Every start and end key is reset so the next visit
                                            // begins from empty preferences.
                                            Preferences.setBooleanPreference(getActivity(), "is_visit_started", false);
                                            Preferences.setBooleanPreference(getActivity(), "is_visit_ended", false);
                                            Preferences.setStringPreference(getActivity(), "visit_start_latitude", null);
                                            Preferences.setStringPreference(getActivity(), "visit_start_longitude", null);
                                            Preferences.setStringPreference(getActivity(), "visit_start_date", null);
                                            Preferences.setStringPreference(getActivity(), "visit_start_time", null);
                                            Preferences.setStringPreference(getActivity(), "visit_start_address", null);
                                            Preferences.setStringPreference(getActivity(), "visit_end_latitude", null);
                                            Preferences.setStringPreference(getActivity(), "visit_end_longitude", null);
                                            Preferences.setStringPreference(getActivity(), "visit_end_date", null);
                                            Preferences.setStringPreference(getActivity(), "visit_end_time", null);
                                            Preferences.setStringPreference(getActivity(), "visit_end_address", null);
                                        }

                                        inputPartyName.setText(null);
                                        inputMobilePhone.setText(null);
                                        inputPersonName.setText(null);
                                        inputBuilding.setText(null);
                                        inputDescription.setText(null);

                                        // Cancels any notification shown with id 1010; cancelling
                                        // an id with nothing showing has no effect.
                                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancel(1010);

                                        // Static flag on VisitHolder, set after every successful
                                        // submit or local save.
                                        VisitHolder.isNewVisitAdded = true;
                                        toast.show(commonResponse.getMessage(), R.drawable.ic_right, "ColorGreen");

                                        // The adapter reads visitImageList directly, so clearing
                                        // it empties what the list shows on its next bind.
                                        visitImageList.clear();
                                        image_expenses.getRecycledViewPool().clear();

                                        // Starts a new location cycle, which ends in endVisit
                                        // writing a new end reading.
                                        if (googleApiClient != null) {
                                            location = null;
                                            googleApiClient.connect();
                                        }
                                    } else {
                                        showFailureSheet(commonResponse.getMessage());
                                    }
                                }
                            } else {
                                // Only a 400 response is read for a message, and its error body
                                // must be JSON with a "message" key. Other unsuccessful codes show
                                // the generic error.
                                if (response.code() == 400) {
                                    try {
                                        if (response.errorBody() != null) {
                                            loadingSheet.hide();
                                            // string() reads the error body once; a body that is
                                            // not JSON or has no "message" lands in a catch and
                                            // only prints a stack trace.
                                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                                            toast.show(jObjError.getString("message"), R.drawable.ic_info, "ColorRed");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showFailureSheet("The server encountered an error");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            loadingSheet.hide();
                            // Once the view is gone no failure sheet is shown.
                            if (getView() == null) return;
                            showFailureSheet("The server encountered an error");
                        }
                    });
                } else {
                    // Offline, image paths are joined with a trailing comma, so two images give
                    // "/a.jpg,/b.jpg,", which syncData later splits back into two paths.
                    StringBuilder images = new StringBuilder();
                    if (visitImageList != null && visitImageList.size() > 0) {
                        for (int i = 0; i < visitImageList.size(); i++) {
                            images.append(visitImageList.get(i)).append(",");
                        }
                    }

                    // Same fallback as the online path: an empty end address takes the typed
                    // building text.
                    String visit_end_location_address = Preferences.getStringPreference(getActivity(), "visit_end_address");
                    if (visit_end_location_address.equals("")) {
                        Preferences.setStringPreference(getActivity(), "visit_end_address", inputBuilding.getText().toString());
                    }

                    // Saved under the current user id, the same id onCreateView uses to find
                    // pending visits.
                    String id = Preferences.getStringPreference(getActivity(), "id");
                    // Unlike the online request, the stored model keeps the start date, time,
                    // position and address from preferences; the token is stored too, though
                    // syncData sends the token current at upload time.
                    AddVisitModel addVisitModel = new AddVisitModel(
                            Preferences.getStringPreference(getActivity(), "TOKEN"),
                            inputPartyName.getText().toString(),
                            inputBuilding.getText().toString(),
                            inputPersonName.getText().toString(),
                            inputMobilePhone.getText().toString(),
                            inputDescription.getText().toString(),
                            Preferences.getStringPreference(getActivity(), "visit_start_date") + " " + Preferences.getStringPreference(getActivity(), "visit_start_time"),
                            Preferences.getStringPreference(getActivity(), "visit_start_latitude") + "," + Preferences.getStringPreference(getActivity(), "visit_start_longitude"),
                            Preferences.getStringPreference(getActivity(), "visit_start_address"),
                            Preferences.getStringPreference(getActivity(), "visit_end_date") + " " + Preferences.getStringPreference(getActivity(), "visit_end_time"),
                            Preferences.getStringPreference(getActivity(), "visit_end_latitude") + "," + Preferences.getStringPreference(getActivity(), "visit_end_longitude"),
                            Preferences.getStringPreference(getActivity(), "visit_end_address"),
                            images.toString()
                    );

                    // Any result other than -1 counts as saved.
                    long result = db.addVisit(addVisitModel, id);

                    if (result != -1) {
                        if (getActivity() != null) {
                            Preferences.setBooleanPreference(getActivity(), "is_visit_started", false);
                            Preferences.setBooleanPreference(getActivity(), "is_visit_ended", false);
                            Preferences.setStringPreference(getActivity(), "visit_start_latitude", null);
                            Preferences.setStringPreference(getActivity(), "visit_start_longitude", null);
                            Preferences.setStringPreference(getActivity(), "visit_start_date", null);
                            Preferences.setStringPreference(getActivity(), "visit_start_time", null);
                            Preferences.setStringPreference(getActivity(), "visit_start_address", null);
                            Preferences.setStringPreference(getActivity(), "visit_end_latitude", null);
                            Preferences.setStringPreference(getActivity(), "visit_end_longitude", null);
                            Preferences.setStringPreference(getActivity(), "visit_end_date", null);
                            Preferences.setStringPreference(getActivity(), "visit_end_time", null);
                            Preferences.setStringPreference(getActivity(), "visit_end_address", null);
                        }

                        inputPartyName.setText(null);
                        inputMobilePhone.setText(null);
                        inputPersonName.setText(null);
                        inputBuilding.setText(null);
                        inputDescription.setText(null);

                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(1010);

                        VisitHolder.isNewVisitAdded = true;
                        visitImageList.clear();
                        image_expenses.getRecycledViewPool().clear();

                        // A confirmation sheet takes the place of the toast used on the online
                        // path.
                        SuccessSheet successSheet = new SuccessSheet((AppCompatActivity) getActivity());
                        successSheet.setActionText("OKAY");
                        successSheet.setSuccessMessage("Save Visit Locally");
                        successSheet.setOnActionListener(new SuccessSheet.OnActionListener() {
                            @Override
                            public void onAction(BottomSheetDialog bottomSheetDialog) {
                                bottomSheetDialog.dismiss();
                            }
                        });
                        successSheet.show();

                        // Disconnecting first makes connect start a new connection, so onConnected
                        // runs again even if the client was still connected.
                        if (googleApiClient != null) {
                            location = null;
                            googleApiClient.disconnect();
                            googleApiClient.connect();
                        }
                    } else {
                        toast.show("Error in add visit...", R.drawable.ic_info, "ColorRed");
                    }
                }
            }
        }
    }

    /**
     * Shows a failure sheet with the given message and a dismiss action; without an activity
     * nothing is shown.
     */
    private void showFailureSheet(String message) {
        if (getActivity() != null) {
            FailureSheet failureSheet = new FailureSheet((AppCompatActivity) getActivity());
            failureSheet.setActionText("OKAY");
            failureSheet.setFailureMessage(message);
            failureSheet.setOnActionListener(new FailureSheet.OnActionListener() {
                @Override
                public void onAction(BottomSheetDialog bottomSheetDialog) {
                    bottomSheetDialog.dismiss();
                }
            });
            failureSheet.show();
        }
    }

    /**
     * Ends the client connection and any pending location request while the screen is hidden;
     * onResume does not reconnect, so a new reading waits for onCreateView, a permission grant or
     * a submit.
     */
    @Override
    public void onStop() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows an explanation sheet first; the system request, code 100, is made only when the user
     * taps its action. Without an AppCompatActivity host nothing is shown.
     */
    private void askForPermission() {
        if (getActivity() instanceof AppCompatActivity) {
            PermissionSheet permissionSheet = new PermissionSheet((AppCompatActivity) getActivity());
            permissionSheet.setPermissionMessage("We need to know your location in order to complete your visit. Kindly grant this location permission in next dialog.");
            permissionSheet.setOnActionListener(new PermissionSheet.OnActionListener() {
                @Override
                public void onAction(BottomSheetDialog bottomSheetDialog) {
                    bottomSheetDialog.dismiss();
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                }
            });
            permissionSheet.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results arrive in the order requested, fine then coarse, and either one is enough to
        // connect, as in onCreateView.
        if (requestCode == 100 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (googleApiClient != null) {
                    googleApiClient.connect();
                }
            } else {
                if (notus != null) notus.show("Permission denied");
            }
        }

        // Code 200 comes from askForStoragePermission; only the first result, storage, is checked
        // before the image choice opens.
        if (requestCode == 200 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addVisitImage();
            } else {
                if (notus != null) notus.show("Permission denied");
            }
        }
    }

    /**
     * Every connect goes through the settings check before any location is requested.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        settingRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // loadingSheet is only touched when notus exists, since both are created together in
        // onCreateView.
        if (notus != null) {
            notus.show("Connection suspended!");
            loadingSheet.hide();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (notus != null) notus.show("Connection failed!");
        loadingSheet.hide();
    }

    /**
     * One reading is enough: it is stored, endVisit turns it into the visit end, and the client is
     * disconnected so no more updates arrive.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        if (location != null) {
            endVisit();
        }

        // Disconnecting stops the updates that getLocation requested.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Handles three kinds of result: 1000 from the location settings dialog, and the camera and
     * gallery codes, each of which ends in a compress task that adds to visitImageList.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The user turned location on, so updates are requested now.
                        getLocation();
                        break;
                    case Activity.RESULT_CANCELED:
                        // Without location services the client is dropped; no end reading is taken
                        // until a later connect.
                        if (notus != null) notus.show("Location Services not enabled");

                        if (googleApiClient != null) {
                            googleApiClient.disconnect();
                        }
                        loadingSheet.hide();
                        break;
                    default:
                        loadingSheet.hide();
                        break;
                }
                break;
        }

        // The camera wrote to currentPhotoPath, which createImageFile set before the intent
        // started.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            new CompressImageTask(getActivity(), image_expenses, progressBar).execute(currentPhotoPath);
        } else if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            // A single gallery pick arrives in getData, several arrive in getClipData.
            String selectedImagePath = null;
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            if (getActivity() != null) {
                if (data.getData() != null) {
                    Uri selectedImageUri = data.getData();

                    // For a content URI the MediaStore DATA column is read as a file path; when
                    // the query gives no row the URI path is used instead.
                    if (selectedImageUri.toString().startsWith("content")) {
                        Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // getColumnIndex gives -1 for a missing column, leaving the path null
                            // so the stream copy below runs.
                            selectedImagePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            cursor.close();
                        } else {
                            if (cursor != null) cursor.close();
                            selectedImagePath = selectedImageUri.getPath();
                        }
                    }

                    // No path found, which includes any URI not starting with "content": the image
                    // is decoded from its stream, written to a new JPEG and compressed from there.
                    if (selectedImagePath == null) {
                        InputStream inputStream;
                        try {
                            inputStream = getActivity().getContentResolver().openInputStream(selectedImageUri);
                            if (inputStream != null) {
                                Bitmap image = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                if (image != null) {
                                    String imagePath = saveBitmap(image);
                                    new CompressImageTask(getActivity(), image_expenses, progressBar).execute(imagePath);
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        new CompressImageTask(getActivity(), image_expenses, progressBar).execute(selectedImagePath);
                    }
                } else if (data.getClipData() != null) {

                    // Several picks are first resolved to files, then compressed one after another
                    // by a single chain.
                    List<File> tempFileList = new ArrayList<>();
                    ClipData mClipData = data.getClipData();
                    for (int i = 0; i < mClipData.getItemCount(); i++) {

                        ClipData.Item item = mClipData.getItemAt(i);
                        Uri selectedImageUri = item.getUri();

                        // Each item is resolved the same way as a single pick, and every non-empty
                        // path found is added to the list.
                        if (selectedImageUri.toString().startsWith("content")) {
                            Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                selectedImagePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                                if (selectedImagePath != null && !selectedImagePath.isEmpty()) {
                                    tempFileList.add(new File(selectedImagePath));
                                }
                                cursor.close();
                            } else {
                                if (cursor != null) cursor.close();
                                selectedImagePath = selectedImageUri.getPath();
                                if (selectedImagePath != null && !selectedImagePath.isEmpty()) {
                                    tempFileList.add(new File(selectedImagePath));
                                }
                            }
                        } else {
                            selectedImagePath = selectedImageUri.getPath();
                            if (selectedImagePath != null && !selectedImagePath.isEmpty()) {
                                tempFileList.add(new File(selectedImagePath));
                            }
                        }

                        // Null means neither the DATA column nor the URI path gave a path, so this
                        // item is copied out of its stream.
                        if (selectedImagePath == null) {
                            InputStream inputStream;
                            try {
                                inputStream = getActivity().getContentResolver().openInputStream(selectedImageUri);
                                if (inputStream != null) {
                                    Bitmap image = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                    if (image != null) {
                                        String imagePath = saveBitmap(image);
                                        tempFileList.add(new File(imagePath));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            if (selectedImagePath.isEmpty()) {
                                tempFileList.add(new File(selectedImagePath));
                            }
                        }
                    }

                    // Starts the chain at position 0, when at least one file was resolved.
                    if (tempFileList.size() > 0)
                        new CompressMultipleImageTask(getActivity(), tempFileList.size(), 0, tempFileList, progressBar, image_expenses).execute(tempFileList.get(0).getAbsolutePath());
                }
            }
        }
    }

    /**
     * Unbinding nulls every bound view, which is why the network callbacks check getView before
     * touching them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Requests high-accuracy locations every 10 seconds, at most once a second, and asks whether
     * device settings allow it. SUCCESS requests updates at once; RESOLUTION_REQUIRED calls
     * getLocation as well and shows the system dialog, whose answer is returned under code 1000.
     * Any other status does nothing.
     */
    private void settingRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        getLocation();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        getLocation();
                        try {
                            // The user's answer comes back under request code 1000.
                            status.startResolutionForResult(getActivity(), 1000);
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                        break;
                }
            }
        });
    }

    /**
     * With a reading already held it only hides the sheet and disconnects. Otherwise, while
     * connected and with a location permission, it requests updates that arrive in
     * onLocationChanged; when not connected or without permission nothing happens.
     */
    private void getLocation() {
        if (location != null) {
            loadingSheet.hide();
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        } else {
            if (googleApiClient.isConnected()) {
                if (getActivity() == null) {
                    return;
                }

                // Checked again because requestLocationUpdates needs a granted permission at the
                // moment of the call.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
    }

    /**
     * Turns the current reading into the visit end: stores position, date, time and address in
     * preferences, fills the end text views and shows the three cards. Both branches do the same,
     * except that an address the geocoder could not find is stored and shown as an empty string,
     * which onSubmitVisit later replaces with the typed building text.
     */
    private void endVisit() {
        String address = getAddressFromLatLong(location.getLatitude(), location.getLongitude());

        if (getActivity() != null) {
            if (address != null && !address.trim().isEmpty()) {
                Preferences.setBooleanPreference(getActivity(), "is_visit_ended", true);
                Preferences.setStringPreference(getActivity(), "visit_end_latitude", String.valueOf(location.getLatitude()));
                Preferences.setStringPreference(getActivity(), "visit_end_longitude", String.valueOf(location.getLongitude()));
                Preferences.setStringPreference(getActivity(), "visit_end_date", getCurrentDate());
                Preferences.setStringPreference(getActivity(), "visit_end_time", getCurrentTime());
                Preferences.setStringPreference(getActivity(), "visit_end_address", address);

                // Reads, for example, "on dd-MM-yyyy at HH:mm:ss" using the values just stored.
                textVisitEndDateTime.setText(String.format("on %s at %s", Preferences.getStringPreference(getActivity(), "visit_end_date"), Preferences.getStringPreference(getActivity(), "visit_end_time")));
                textVisitEndAddress.setText(address);
                cardVisitEnded.setVisibility(View.VISIBLE);
                cardVisitDetail.setVisibility(View.VISIBLE);
                cardSubmitVisit.setVisibility(View.VISIBLE);
            } else {
                Preferences.setBooleanPreference(getActivity(), "is_visit_ended", true);
                Preferences.setStringPreference(getActivity(), "visit_end_latitude", String.valueOf(location.getLatitude()));
                Preferences.setStringPreference(getActivity(), "visit_end_longitude", String.valueOf(location.getLongitude()));
                Preferences.setStringPreference(getActivity(), "visit_end_date", getCurrentDate());
                Preferences.setStringPreference(getActivity(), "visit_end_time", getCurrentTime());
                Preferences.setStringPreference(getActivity(), "visit_end_address", "");

                textVisitEndDateTime.setText(String.format("on %s at %s", Preferences.getStringPreference(getActivity(), "visit_end_date"), Preferences.getStringPreference(getActivity(), "visit_end_time")));
                textVisitEndAddress.setText("");
                cardVisitEnded.setVisibility(View.VISIBLE);
                cardVisitDetail.setVisibility(View.VISIBLE);
                cardSubmitVisit.setVisibility(View.VISIBLE);
            }
        }
        // Hidden even when the activity is gone.
        loadingSheet.hide();
    }

    /**
     * Returns the first address line of the closest match. Any exception, including get(0) on an
     * empty result or an unavailable geocoder, is caught and leaves the empty string.
     */
    private String getAddressFromLatLong(double lat, double lng) {
        String addressString = "";

        try {
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);
            Address returnedAddress = addressList.get(0);
            addressString = returnedAddress.getAddressLine(0);
        } catch (Exception e) {
        }

        return addressString;
    }

    /**
     * Compresses one image on a background thread, appends the result to visitImageList and sets a
     * new adapter on the image list. Weak references keep the task from holding the activity and
     * views past their lifetime.
     */
    private static class CompressImageTask extends AsyncTask<String, Void, String> {

        WeakReference<Activity> activityWeakReference;
        WeakReference<RecyclerView> visitImageRecyclerViewWeakReference;
        WeakReference<ProgressBar> progressBarWeakReference;

        CompressImageTask(Activity activity, RecyclerView imageRecyclerView, ProgressBar progressBar) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.visitImageRecyclerViewWeakReference = new WeakReference<>(imageRecyclerView);
            this.progressBarWeakReference = new WeakReference<>(progressBar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // ImageCompressor.compress gives the path that is added to the list; a missing
            // argument leaves null.
            String filePath = null;

            if (params.length != 0) {
                if (params[0] != null) {
                    filePath = ImageCompressor.compress(params[0]);
                }
            }

            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            // Null when there was no path to compress; nothing is attached then.
            if (filePath != null)
                visitImageList.add(filePath);

            // A new adapter instead of a change notice: it reads visitImageList, so it shows every
            // image collected so far.
            RecyclerViewVisitImage recyclerViewVisitImage = new RecyclerViewVisitImage(activityWeakReference.get(), activityWeakReference.get());
            visitImageRecyclerViewWeakReference.get().setVisibility(View.VISIBLE);
            visitImageRecyclerViewWeakReference.get().setAdapter(recyclerViewVisitImage);
            progressBarWeakReference.get().setVisibility(View.GONE);
        }
    }

    /**
     * Compresses a list of files one at a time: each task handles the file at position and, when
     * done, starts a new task for the next position, so compressions never overlap and results are
     * appended in pick order. Only the task at position totalSize - 1 sets the adapter and hides
     * the progress bar; with three files, positions 0, 1 and 2 run in turn and the adapter is set
     * after 2.
     */
    private static class CompressMultipleImageTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<ProgressBar> progressBarWeakReference;
        private final WeakReference<RecyclerView> visitImageRecyclerViewWeakReference;
        int position, totalSize;
        List<File> tempFileList;

        CompressMultipleImageTask(Activity activity, int totalSize, int position, List<File> tempFileList, ProgressBar progressBar, RecyclerView imageRecyclerView) {
            activityWeakReference = new WeakReference<>(activity);
            progressBarWeakReference = new WeakReference<>(progressBar);
            visitImageRecyclerViewWeakReference = new WeakReference<>(imageRecyclerView);
            this.totalSize = totalSize;
            this.position = position;
            this.tempFileList = tempFileList;
        }

        @Override
        protected void onPreExecute() {
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String filePath = null;
            if (params.length != 0) {
                if (params[0] != null) {
                    filePath = ImageCompressor.compress(params[0]);
                }
            }

            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            visitImageList.add(filePath);

            if (position == totalSize - 1) {
                RecyclerViewVisitImage recyclerViewVisitImage = new RecyclerViewVisitImage(activityWeakReference.get(), activityWeakReference.get());
                visitImageRecyclerViewWeakReference.get().setVisibility(View.VISIBLE);
                // Each finished chain sets a horizontal layout manager before the adapter.
                visitImageRecyclerViewWeakReference.get().setLayoutManager(new LinearLayoutManager(activityWeakReference.get(), RecyclerView.HORIZONTAL, false));
                visitImageRecyclerViewWeakReference.get().setAdapter(recyclerViewVisitImage);
                progressBarWeakReference.get().setVisibility(View.GONE);
            } else {
                position++;
                // The next task gets tempFileList.size() as its total, the same value the first
                // task was given.
                new CompressMultipleImageTask(activityWeakReference.get(), tempFileList.size(), position, tempFileList, progressBarWeakReference.get(), visitImageRecyclerViewWeakReference.get()).execute(tempFileList.get(position).getAbsolutePath());
            }
        }
    }

    /**
     * Item 0 opens the camera and any other item the gallery.
     */
    private void addVisitImage() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setTitle("Expense Image");
        CharSequence[] item = new CharSequence[]{"Camera", "Gallery"};
        builder1.setItems(item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openCamera();
                } else {
                    openGallery();
                }
            }
        });

        AlertDialog dialog1 = builder1.create();
        dialog1.show();
    }

    /**
     * On API 23 and above the photo target is a FileProvider content URI. The authority
     * "com.torrirex.provider" must match the provider declared for the app. Older versions
     * pass a file URI.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // resolveActivity gives null when no app handles the capture intent, and then nothing
            // starts.
            if (getActivity() != null && takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.torrirex.provider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (getActivity() != null && takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return;
                }
                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Creates an empty JPEG in the app's external pictures folder and remembers its path in
     * currentPhotoPath. createTempFile adds a unique part after the "JPEG_yyyyMMdd_HHmmss_"
     * prefix, so two photos in the same second still get separate files. Returns null without an
     * activity.
     */
    private File createImageFile() throws IOException {
        if (getActivity() != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String fileName = "JPEG_" + timeStamp + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            File image = File.createTempFile(
                    fileName,
                    ".jpg",
                    storageDir
            );

            currentPhotoPath = image.getAbsolutePath();
            return image;
        }

        return null;
    }

    /**
     * API 23 and above use GET_CONTENT with multiple selection, whose several picks arrive as
     * ClipData; older versions use PICK, which returns one URI in getData.
     */
    private void openGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        }
    }

    /**
     * Shows every path in visitImageList with a remove button; it keeps no list of its own, so
     * changes to visitImageList show on the next bind or count.
     */
    public static class RecyclerViewVisitImage extends RecyclerView.Adapter<RecyclerViewVisitImage.ViewHolder> {

        private LayoutInflater mInflater;
        private WeakReference<Activity> activityWeakReference;

        RecyclerViewVisitImage(Context context, Activity activity) {
            this.mInflater = LayoutInflater.from(context);
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.layout_image_remove, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decodes the full file; a path that does not decode shows a fixed drawable instead.
            Bitmap bitmap = BitmapFactory.decodeFile(visitImageList.get(holder.getAdapterPosition()), options);
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageResource(R.drawable.smart_security_logo);
            }

            holder.remove_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The position is read when Yes is tapped, so the row shown
                                    // now is removed even if rows shifted since binding.
                                    visitImageList.remove(holder.getAdapterPosition());
                                    // A full refresh, since every position after the removed one
                                    // changes.
                                    notifyDataSetChanged();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activityWeakReference.get());
                    builder.setMessage("Are you sure you want to remove image?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return visitImageList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView image, remove_image;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                remove_image = itemView.findViewById(R.id.image_remove);
            }
        }
    }

    /**
     * Storage and camera are requested together under code 200; below API 23 the sheet only
     * closes, since permissions there are granted at install.
     */
    private void askForStoragePermission() {
        PermissionSheet permissionSheet = new PermissionSheet((AppCompatActivity) getActivity());
        permissionSheet.setPermissionMessage("Allow this app to access your storage in order to store and access pictures on your phone and its SD card. Kindly grant this storage permission in next dialog.");
        permissionSheet.setOnActionListener(new PermissionSheet.OnActionListener() {
            @Override
            public void onAction(BottomSheetDialog bottomSheetDialog) {
                bottomSheetDialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200);
                }
            }
        });
        permissionSheet.show();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into a fixed folder under the public Pictures
     * directory, named "IMG_" plus the current time in milliseconds, and returns that absolute
     * path.
     */
    private String saveBitmap(Bitmap image) {
        File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartSecurity/Images/Originals");
        try {
            if (!myDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                myDir.mkdirs();
            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }

        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SmartSecurity/Images/Originals";
        File mediaFile = new File(root, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream outputStream = new FileOutputStream(mediaFile);
            image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mediaFile.getAbsolutePath();
    }

    /**
     * Rebuilds the multipart request from a stored visit, using the current TOKEN preference. The
     * photo field is split on commas, so "/a.jpg,/b.jpg," gives two files and an empty string
     * gives none.
     */
    private void syncData(final AddVisitModel model) {
        // Shown for each visit in the chain and hidden only when the chain ends or stops.
        loadingSheet.show("Uploading visit to server");

        String[] imageList = model.getPhoto().split(",");

        List<File> tempFileList = new ArrayList<>();
        for (String path : imageList) {
            // a visit stored without images has an empty path list
            if (!path.isEmpty())
                tempFileList.add(new File(path));
        }

        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("company_name", RequestBody.create(MediaType.parse("text/plain"), model.getCompany_name()));
        map.put("person_mobile", RequestBody.create(MediaType.parse("text/plain"), model.getPerson_mobile()));
        map.put("person_name", RequestBody.create(MediaType.parse("text/plain"), model.getPerson_name()));
        map.put("address", RequestBody.create(MediaType.parse("text/plain"), model.getAddress()));
        map.put("not", RequestBody.create(MediaType.parse("text/plain"), model.getNote()));

        List<MultipartBody.Part> partList = new ArrayList<>();

        // Unlike the online submit, no placeholder part is added when a stored visit has no
        // images.
        for (int i = 0; i < tempFileList.size(); i++) {
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), tempFileList.get(i));
            MultipartBody.Part body = MultipartBody.Part.createFormData("image[]", tempFileList.get(i).getName(), requestFile);
            partList.add(body);
        }

        map.put("visit_start", RequestBody.create(MediaType.parse("text/plain"), model.getVisit_start()));
        map.put("location_start", RequestBody.create(MediaType.parse("text/plain"), model.getLocation_start()));
        map.put("location_start_address", RequestBody.create(MediaType.parse("text/plain"), model.getLocation_start_address()));

        map.put("visit_end", RequestBody.create(MediaType.parse("text/plain"), model.getVisit_end()));
        map.put("location_end", RequestBody.create(MediaType.parse("text/plain"), model.getLocation_end()));
        map.put("location_end_address", RequestBody.create(MediaType.parse("text/plain"), model.getLocation_end_address()));

        // Without an activity nothing is sent and the chain stops here.
        if (getActivity() != null) {
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            Call<CommonResponse> call = apiService.addVisit(Preferences.getStringPreference(getActivity(), "TOKEN"), map, partList);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    CommonResponse commonResponse = response.body();
                    if (response.isSuccessful()) {
                        if (commonResponse != null) {
                            if (commonResponse.getStatus()) {
                                // Advanced only after a successful upload. db.deleteAllVisits runs
                                // only once the index reaches counter; a failure part way through
                                // stops the chain with nothing deleted.
                                startCounter++;
                                if (startCounter != counter) {
                                    syncNextVisit();
                                } else {
                                    loadingSheet.hide();
                                    startCounter = 0;
                                    db.deleteAllVisits();
                                }
                            } else {
                                // A rejected visit stops the chain and leaves startCounter at its
                                // index, so a later upload resumes from that visit.
                                loadingSheet.hide();
                                showFailureSheet(commonResponse.getMessage());
                            }
                        } else {
                            loadingSheet.hide();
                        }
                    } else {
                        loadingSheet.hide();
                        if (response.code() == 400) {
                            try {
                                if (response.errorBody() != null) {
                                    loadingSheet.hide();
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    toast.show(jObjError.getString("message"), R.drawable.ic_info, "ColorRed");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showFailureSheet("The server encountered an error");
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    loadingSheet.hide();
                    showFailureSheet("The server encountered an error");
                }
            });
        }
    }

    /**
     * Day-month-year, the form stored in visit_end_date and shown in the end text.
     */
    private String getCurrentDate() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    /**
     * 24-hour time with seconds, the form stored in visit_end_time.
     */
    private String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }
}
