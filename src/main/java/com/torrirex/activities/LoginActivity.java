/*
 * Signs a user in from a single form: the button runs signIn, which checks the connection and the
 * two fields, then posts them as a form map through the Retrofit service and waits for the answer
 * on the main thread. A true status saves the user's details and token into preferences under
 * fixed keys, opens MainActivity and finishes this screen. A false status or a 400 answer shows
 * the server's message, and a network failure shows a fixed error. The loading dialog is shown
 * before the call and hidden first in both callbacks.
 */
package com.torrirex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;
import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.model.SignInResponse;
import com.torrirex.utility.Common;
import com.torrirex.utility.LoadingDialog;
import com.torrirex.utility.Preferences;
import com.torrirex.utility.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in with mobile and password, stores the user's details and token, then opens the hub.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Bound by init from the layout; signIn reads their text each time it runs, so typed values
     * are never kept between clicks.
     */
    TextInputEditText input_mobile, input_password;
    AppCompatButton btn_login;
    Toast toast;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Both helpers are created before the click listener is set, so signIn and the callbacks
        // always find them ready.
        loadingDialog = new LoadingDialog(this);
        toast = new Toast(this);
        // init must run before the listener is set, since btn_login stays null until findViewById
        // fills it.
        init();
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * Fields are checked in order: mobile, password. Only the first empty one is reported.
     */
    private void signIn() {
        // The connection check comes first, so while offline no field is validated and no dialog
        // is shown; the message comes from a string resource instead.
        if (Common.isInternetConnected(getApplicationContext())) {
            // getText can return null for an edit text; when either is null the click does
            // nothing.
            if (input_mobile.getText() != null && input_password.getText() != null) {
                if (input_mobile.getText().toString().isEmpty()) {
                    toast.show("Enter mobile", R.drawable.ic_info, "ColorRed");
                } else if (input_password.getText().toString().isEmpty()) {
                    toast.show("Enter password", R.drawable.ic_info, "ColorRed");
                } else {
                    // Shown only once both fields are filled, and hidden at the start of
                    // onResponse and onFailure, so each way the call can end closes it.
                    loadingDialog.show(getString(R.string.please_wait));

                    // The map keys become the form fields the server reads.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("mobile", input_mobile.getText().toString());
                    map.put("password", input_password.getText().toString());
                    // A new service proxy is built on each click, while getClient reuses its
                    // Retrofit as long as the base URL setting is unchanged. enqueue returns at
                    // once and the callbacks run later through the client's main-thread executor.
                    Call<SignInResponse> call = ApiClient.getClient().create(ApiService.class).signIn(map);
                    call.enqueue(new Callback<SignInResponse>() {
                        @Override
                        public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
                            loadingDialog.hide();
                            // Retrofit gives a null body for an unsuccessful response, so the
                            // value is only used inside the isSuccessful branch.
                            SignInResponse signInResponse = response.body();
                            if (response.isSuccessful()) {
                                if (signInResponse != null) {
                                    // getStatus returns a Boolean that is unboxed here; a false
                                    // status shows the server's own message instead of signing in.
                                    if (signInResponse.getStatus()) {
                                        // These keys are the ones the other screens read.
                                        SignInResponse.Data data = signInResponse.getData();
                                        Preferences.setStringPreference(getApplicationContext(), "TOKEN", data.getToken());
                                        Preferences.setStringPreference(getApplicationContext(), "id", data.getId());
                                        Preferences.setStringPreference(getApplicationContext(), "NAME", data.getName());
                                        Preferences.setStringPreference(getApplicationContext(), "MOBILE_NUMBER", data.getMobile());
                                        Preferences.setStringPreference(getApplicationContext(), "ADDRESS", data.getAddress());
                                        Preferences.setStringPreference(getApplicationContext(), "PROFILE", data.getPhoto());
                                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                        // Back from the hub leaves the app instead of returning here.
                                        finish();
                                    } else {
                                        toast.show(signInResponse.getMessage(), R.drawable.ic_info, "ColorRed");
                                    }
                                }
                            } else if (response.code() == 400) {
                                try {
                                    if (response.errorBody() != null) {
                                        // errorBody().string() consumes the stream, so it can be
                                        // read only once.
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
                        public void onFailure(Call<SignInResponse> call, Throwable t) {
                            loadingDialog.hide();
                            // Runs for network or conversion errors where no HTTP answer was read,
                            // so no server text is available and a fixed message is shown.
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
     * The ids must exist in activity_login; each field is looked up once here and reused by every
     * click.
     */
    private void init() {
        input_mobile = findViewById(R.id.input_mobile);
        input_password = findViewById(R.id.input_password);
        btn_login = findViewById(R.id.btn_login);
    }
}
