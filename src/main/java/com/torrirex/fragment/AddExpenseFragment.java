/*
 * Lets a user build one expense entry from a date, a list of description and amount items, and
 * attached images, then either sends it to the server as a multipart request or, with no
 * connection, stores it in the local database. Items are added through a bottom sheet into the
 * expenses list shown by ExpensesAdapter, and grandTotal is recomputed after each change. Images
 * come from the camera or gallery, are compressed on AsyncTasks and appended to the static
 * expenseImageList that the image adapter reads. When the view is created, stored expenses can be
 * uploaded one at a time: syncNextExpense picks the row at startCounter, syncData sends it, and
 * each accepted upload moves on to the next row until every row is sent and the stored rows are
 * deleted. All listeners use fields set by init, so init has to run before any of them fires.
 */
package com.torrirex.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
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
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.torrirex.Holder.ExpenseHolder;
import com.torrirex.Network.ApiClient;
import com.torrirex.Network.ApiService;
import com.torrirex.R;
import com.torrirex.database.DatabaseHandler;
import com.torrirex.model.AddExpenseDetailModel;
import com.torrirex.model.AddExpenseModel;
import com.torrirex.model.CommonResponse;
import com.torrirex.model.Expense;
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
import java.io.OutputStream;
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

public class AddExpenseFragment extends Fragment {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, which
     * tells a camera capture from a gallery pick.
     */
    private static final int REQUEST_TAKE_PHOTO = 101, SELECT_PICTURE = 102;
    private AppCompatTextView textDate, textAddExpenseImage, textAddExpenseItem,
            textGrandTotal, textSubmitExpense;
    private LinearLayout layoutExpenseItems;
    private RecyclerView image_expenses;
    private BottomSheetDialog addExpenseItemSheet;
    private Notus notus;
    private ExpensesAdapter expensesAdapter;
    private List<Expense> expenses;
    private Toast toast;
    /**
     * Static so the static task classes and the image adapter can reach it without a fragment
     * reference. Holds compressed image paths in the order their compression finished, and init
     * replaces it with a new empty list each time the view is created.
     */
    private static List<String> expenseImageList;
    private LoadingDialog loadingDialog;
    private ProgressBar progressBar;

    /**
     * Sum of all item amounts as whole numbers, written by calculateGrandTotal and sent as the
     * amount field, both online and in the stored row.
     */
    private int grandTotal;
    /**
     * Set by createImageFile just before the camera starts, then read in onActivityResult as the
     * file the camera wrote into.
     */
    private String currentPhotoPath;
    private DatabaseHandler db;

    /**
     * Number of stored expense rows, re-read on each syncNextExpense call and compared with
     * startCounter to detect the last upload.
     */
    private int counter;
    /**
     * Index of the stored row being uploaded. It moves up by one on each accepted upload and goes
     * back to 0 after the last one.
     */
    private int startCounter = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // init has to come first because every listener set below uses the fields it assigns.
        View view = inflater.inflate(R.layout.fragment_add_expense, container, false);
        init(view);

        textDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    onDateSelection();
            }
        });

        textAddExpenseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // A missing storage or camera permission opens the same explanatory sheet,
                    // which requests both together. The source picker opens only when both are
                    // already granted.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        askForStoragePermission();
                    } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        askForStoragePermission();
                    } else {
                        addExpenseImage();
                    }
                }
            }
        });

        textAddExpenseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddExpenseItemClick();
            }
        });

        textSubmitExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    onSubmitExpenseClick();
                }
            }
        });

        // Looks up stored offline expenses for the user id kept in preferences. If there are any,
        // the dialog shows their count, for example 2 rows gives "You have 2 expense to
        // upload...", and offers to upload them.
        if (getActivity() != null) {
            String id = Preferences.getStringPreference(getActivity(), "id");
            List<AddExpenseModel> addExpenseModelList = db.getAllExpenses(id);
            if (addExpenseModelList.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("You have " + addExpenseModelList.size() + " expense to upload in server, Do you want to continue...");
                builder.setCancelable(true);
                builder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (getActivity() == null) return;
                        if (Common.isInternetConnected(getActivity())) {
                            // Starts the upload chain from the row at startCounter. Each accepted
                            // upload calls back into syncNextExpense for the next row.
                            syncNextExpense();
                        } else {
                            Common.NoInternetDialog(getActivity());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        return view;
    }

    /**
     * Reads the stored rows again on every step, so counter always matches the current row count.
     * It expects startCounter to be below that count.
     */
    private void syncNextExpense() {
        if (getActivity() == null) return;
        String id = Preferences.getStringPreference(getActivity(), "id");
        List<AddExpenseModel> addExpenseModelList = db.getAllExpenses(id);
        // Detail rows for every stored expense, narrowed below to the ones that belong to the
        // chosen row.
        List<AddExpenseDetailModel> addExpenseDetailModelList = db.getAllExpenseDetails();

        counter = addExpenseModelList.size();
        String addExpenseModel_id = addExpenseModelList.get(startCounter).getId();
        List<AddExpenseDetailModel> addExpenseItem = new ArrayList<>();
        // Keeps the details whose expense_id, turned into a string, equals the row id. For
        // example, row id "3" collects every detail with expense_id 3.
        for (int i = 0; i < addExpenseDetailModelList.size(); i++) {
            if (addExpenseModel_id.equals(String.valueOf(addExpenseDetailModelList.get(i).getExpense_id()))) {
                addExpenseItem.add(addExpenseDetailModelList.get(i));
            }
        }
        syncData(addExpenseModelList.get(startCounter), addExpenseItem);
    }

    /**
     * Binds the views and creates the helpers. It also replaces the static image list with a new
     * empty one, so images picked for an earlier view do not carry over.
     */
    private void init(View view) {
        progressBar = view.findViewById(R.id.progress_bar);
        image_expenses = view.findViewById(R.id.image_expenses);
        textDate = view.findViewById(R.id.text_date);
        textAddExpenseImage = view.findViewById(R.id.text_add_expense_image);
        textAddExpenseItem = view.findViewById(R.id.text_add_expense_item);
        layoutExpenseItems = view.findViewById(R.id.layout_expense_items);
        RecyclerView expensesRecyclerView = view.findViewById(R.id.expenses_recycler_view);
        textGrandTotal = view.findViewById(R.id.text_grand_total);
        textSubmitExpense = view.findViewById(R.id.text_submit_expense);

        notus = new Notus((AppCompatActivity) getActivity());
        toast = new Toast(getActivity());

        expenses = new ArrayList<>();
        loadingDialog = new LoadingDialog(getActivity());
        expenseImageList = new ArrayList<>();
        expensesAdapter = new ExpensesAdapter();
        // Lets the item list scroll together with its parent instead of scrolling on its own.
        expensesRecyclerView.setNestedScrollingEnabled(false);
        expensesRecyclerView.setAdapter(expensesAdapter);
        db = new DatabaseHandler(getActivity());
    }


    /**
     * Opens a date picker preset to today and writes the chosen day into textDate as dd-MM-yyyy
     * with zero padding. For example, month index 2 and day 5 give "05-03-" followed by the
     * four-digit year.
     */
    private void onDateSelection() {
        Calendar calendar = Calendar.getInstance();
        int YEAR = calendar.get(Calendar.YEAR);
        int MONTH = calendar.get(Calendar.MONTH);
        int DATE = calendar.get(Calendar.DATE);

        if (getActivity() == null) return;
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dateOfMonth) {
                // DatePicker months start at 0, so 1 is added before padding.
                String monthValue = String.valueOf(month + 1);
                String dateValue = String.valueOf(dateOfMonth);
                monthValue = monthValue.length() == 1 ? "0".concat(monthValue) : monthValue;
                dateValue = dateValue.length() == 1 ? "0".concat(dateValue) : dateValue;
                String date = dateValue.concat("-").concat(monthValue).concat("-").concat(String.valueOf(year));
                textDate.setText(date);
            }
        }, YEAR, MONTH, DATE);

        // maximumCalendar keeps the current time of day, because only year, month and day are set
        // again. Subtracting 1000 ms puts the limit one second before now, so today can still be
        // picked but later days cannot.
        Calendar maximumCalendar = Calendar.getInstance();
        maximumCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        datePickerDialog.getDatePicker().setMaxDate(maximumCalendar.getTimeInMillis() - 1000);
        datePickerDialog.show();
    }


    /**
     * Items can only be added after a date is chosen. The sheet copies that date, and it becomes
     * each new item's date.
     */
    private void onAddExpenseItemClick() {
        if (!textDate.getText().toString().trim().isEmpty() && getActivity() != null) {
            addExpenseItemSheet = new BottomSheetDialog(getActivity(), R.style.DialogStyle);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_add_expense_item, new FrameLayout(getActivity()));
            addExpenseItemSheet.setContentView(view);
            if (addExpenseItemSheet.getWindow() != null)
                addExpenseItemSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

            AppCompatEditText inputDescription = view.findViewById(R.id.input_description);
            AppCompatEditText inputAmount = view.findViewById(R.id.input_amount);
            AppCompatTextView dateText = view.findViewById(R.id.text_date);
            dateText.setText(textDate.getText().toString());

            AppCompatTextView buttonAddExpense = view.findViewById(R.id.button_add_expense);
            buttonAddExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in this order: empty description, empty amount, then an amount
                    // that parses to 0. For example, "00" is rejected while "007" is accepted as
                    // 7.
                    if (inputDescription.getText() != null && inputDescription.getText().toString().trim().isEmpty()) {
                        notus.show("Enter description");
                    } else if (inputAmount.getText() != null && inputAmount.getText().toString().trim().isEmpty()) {
                        notus.show("Enter amount");
                    } else if (inputAmount.getText() != null && Integer.parseInt(inputAmount.getText().toString()) == 0) {
                        notus.show("Enter valid amount");
                    } else {
                        Expense expense = new Expense();
                        expense.setDescription(inputDescription.getText().toString());
                        // The amount is stored as the typed text, and calculateGrandTotal parses
                        // it again each time the total is computed.
                        expense.setAmount(inputAmount.getText().toString());
                        expense.setDate(dateText.getText().toString());

                        expenses.add(expense);
                        addExpenseItemSheet.dismiss();
                        // Refreshes the whole list, shows the item block and recomputes the total,
                        // so the new item is included in grandTotal before any submit.
                        expensesAdapter.notifyDataSetChanged();

                        layoutExpenseItems.setVisibility(View.VISIBLE);
                        calculateGrandTotal();
                    }
                }
            });

            addExpenseItemSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Dropping the reference on dismiss means a closed sheet is not reused; every
                    // click builds a new sheet.
                    addExpenseItemSheet = null;
                }
            });
            addExpenseItemSheet.show();
        } else {
            notus.show("Select expense date");
        }
    }

    /**
     * Parses each item amount as an int and adds them up. For example, "120" and "80" give 200,
     * shown as "₹200". With no items, the block is hidden and grandTotal and its text are left as
     * they were.
     */
    private void calculateGrandTotal() {
        if (expenses.size() > 0) {
            grandTotal = 0;
            for (int i = 0; i < expenses.size(); i++) {
                grandTotal += Integer.parseInt(expenses.get(i).getAmount());
            }
            textGrandTotal.setText(String.format("₹%s", String.valueOf(grandTotal)));
        } else {
            layoutExpenseItems.setVisibility(View.GONE);
        }
    }

    /**
     * Explains why storage access is needed, then requests storage and camera with code 200, which
     * onRequestPermissionsResult handles. Below API 23 no request is made, because permissions
     * there are granted at install time.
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
     * Offers two sources: index 0 opens the camera and any other index opens the gallery.
     */
    private void addExpenseImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Expense Image");
        String[] options = {"Camera", "Gallery"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                if (position == 0) {
                    openCamera();
                } else {
                    openGallery();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, which is storage in the order requested, decides. So a denied
        // camera permission with storage granted still opens the picker.
        if (requestCode == 200 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addExpenseImage();
            } else {
                if (notus != null)
                    notus.show("Permission denied");
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The camera wrote the full image to currentPhotoPath. That file is compressed, and the
        // result is added to the image list.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            new CompressImageTask(getActivity(), image_expenses, progressBar).execute(currentPhotoPath);
        } else if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            // Single pick: a content URI is first resolved through the media DATA column. If the
            // cursor has no row, the URI path is used instead. A non-content URI leaves the path
            // null and goes the bitmap route below.
            String imageFilePath = null;
            String[] proj = {MediaStore.Images.Media.DATA};
            if (getActivity() != null && data != null && data.getData() != null) {
                Uri uri = data.getData();
                if (uri.toString().startsWith("content")) {
                    Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.moveToFirst();
                        int column = cursor.getColumnIndex(proj[0]);
                        imageFilePath = column >= 0 ? cursor.getString(column) : null;
                        cursor.close();
                    } else {
                        if (cursor != null) cursor.close();
                        imageFilePath = uri.getPath();
                    }
                }

                // With no usable path, the stream is decoded and written out as a JPEG by
                // saveBitmap, and that copy is compressed. Any exception ends the pick silently
                // and adds no image.
                if (imageFilePath == null) {
                    try (InputStream inputStream = getActivity().getContentResolver().openInputStream(uri)) {
                        if (inputStream != null) {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            if (bitmap != null)
                                new CompressImageTask(getActivity(), image_expenses, progressBar).execute(saveBitmap(bitmap));
                        }
                    } catch (Exception ex) {

                    }
                } else {
                    new CompressImageTask(getActivity(), image_expenses, progressBar).execute(imageFilePath);
                }
            } else if (getActivity() != null && data != null && data.getClipData() != null) {
                List<File> tempFileList = new ArrayList<>();
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item pickedImageItem = clipData.getItemAt(i);
                    Uri imageUri = pickedImageItem.getUri();
                    // For a content URI, a non-empty DATA column value is used first. If the
                    // cursor has no row, a non-empty URI path is used instead.
                    if (imageUri.toString().startsWith("content")) {
                        Cursor cursor = getActivity().getContentResolver().query(imageUri, proj, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.moveToFirst();
                            int column = cursor.getColumnIndex(proj[0]);
                            imageFilePath = column >= 0 ? cursor.getString(column) : null;
                            if (imageFilePath != null && !imageFilePath.isEmpty())
                                tempFileList.add(new File(imageFilePath));
                            cursor.close();
                        } else {
                            if (cursor != null) cursor.close();
                            imageFilePath = imageUri.getPath();
                            if (imageFilePath != null && !imageFilePath.isEmpty())
                                tempFileList.add(new File(imageFilePath));
                        }
                    } else {
                        // A non-content URI, such as a file URI, is used through its path
                        // directly.
                        imageFilePath = imageUri.getPath();
                        if (imageFilePath != null && !imageFilePath.isEmpty())
                            tempFileList.add(new File(imageFilePath));
                    }

                    // A null path means neither the column nor the URI gave one, so the image is
                    // decoded from the stream and saved as a new JPEG file.
                    if (imageFilePath == null) {
                        try (InputStream inputStream = getActivity().getContentResolver().openInputStream(imageUri)) {
                            if (inputStream != null) {
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                if (bitmap != null) {
                                    tempFileList.add(new File(saveBitmap(bitmap)));
                                }
                            }
                        } catch (Exception ex) {

                        }
                    } else if (imageFilePath.isEmpty()) {
                        tempFileList.add(new File(imageFilePath));
                    }
                }
                // Compression of the picked files starts at index 0. Each task starts the next. If
                // no picked item gave a file, nothing is compressed or added.
                if (tempFileList.size() > 0)
                    new CompressMultipleImageTask(getActivity(), tempFileList.size(), 0, tempFileList, progressBar, image_expenses).execute(tempFileList.get(0).getAbsolutePath());
            }
        }
    }



    /**
     * Writes the bitmap as a quality-100 JPEG into a folder under the public Pictures directory,
     * named IMG_ followed by the current millisecond time. The same path is returned whether or
     * not the write succeeded.
     */
    private String saveBitmap(Bitmap bitmap) {

        File originalImagesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartSecurity/Images/Originals");
        try {
            if (!originalImagesDirectory.exists())
                originalImagesDirectory.mkdirs();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
        // Points to the same folder as originalImagesDirectory, built as a string, so the file
        // lands inside the directory just created.
        final String originalImagesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SmartSecurity/Images/Originals";

        File file = new File(originalImagesPath, "IMG_" + System.currentTimeMillis() + ".jpg");

        try {
            OutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Validation runs in this order: no date, then no items. With a connection the expense is
     * posted; without one it is stored locally for a later upload.
     */
    private void onSubmitExpenseClick() {
        if (textDate.getText() != null && textDate.getText().toString().trim().isEmpty()) {
            notus.show("Select expense date");
        } else if (expenses.size() == 0) {
            notus.show("At least one expense is necessary");
        } else if (getActivity() != null) {
            if (Common.isInternetConnected(getActivity())) {
                loadingDialog.show("Submitting expense");
                HashMap<String, RequestBody> requestBody = new HashMap<>();
                // Location fields are always sent empty from this screen.
                requestBody.put("from_location", RequestBody.create(MediaType.parse("text/plain"), ""));
                requestBody.put("to_location", RequestBody.create(MediaType.parse("text/plain"), ""));
                // Gson serializes the Expense objects into a JSON array sent as one text part.
                requestBody.put("item_detail", RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(expenses)));
                requestBody.put("amount", RequestBody.create(MediaType.parse("text/plain"), String.valueOf(grandTotal)));
                requestBody.put("date", RequestBody.create(MediaType.parse("text/plain"), textDate.getText().toString()));

                ArrayList<MultipartBody.Part> multipartList = new ArrayList<>();
                // Each image goes out as an "image[]" part, with its full stored path as the file
                // name.
                for (int i = 0; i < expenseImageList.size(); i++) {
                    File file = new File(expenseImageList.get(i));
                    RequestBody imageData = RequestBody.create(MediaType.parse("image/*"), file);
                    multipartList.add(MultipartBody.Part.createFormData("image[]", expenseImageList.get(i), imageData));
                }

                ApiService apiService = ApiClient.getClient().create(ApiService.class);
                // The token stored in preferences is passed as the first argument of the call.
                apiService.AddExpense(Preferences.getStringPreference(getActivity(), "TOKEN"), requestBody, multipartList).enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        // The loading dialog is closed on every response, including error codes
                        // other than 400, which show the generic error.
                        loadingDialog.hide();
                        CommonResponse commonResponse = response.body();
                        if (response.isSuccessful()) {
                            if (commonResponse != null) {
                                if (commonResponse.getStatus()) {

                                    // On acceptance, the form is cleared the same way as after a
                                    // local save: the shared static flag is set, items and images
                                    // are emptied, the item block is hidden by calculateGrandTotal
                                    // and the date is cleared.
                                    ExpenseHolder.isNewExpenseAdded = true;
                                    expenses.clear();
                                    expensesAdapter.notifyDataSetChanged();
                                    calculateGrandTotal();
                                    expenseImageList.clear();
                                    image_expenses.setVisibility(View.GONE);
                                    textDate.setText(null);
                                    toast.show("Expense Submit Successfully", R.drawable.ic_right, "ColorGreen");

                                } else {
                                    showFailureSheet(commonResponse.getMessage());
                                }
                            }
                        } else if (response.code() == 400) {
                            // For a 400 response, the error body is parsed as JSON and its
                            // "message" field is shown in a red toast. Parse or read errors are
                            // only logged.
                            try {
                                if (response.errorBody() != null) {
                                    loadingDialog.hide();
                                    String error = response.errorBody().string();
                                    JSONObject jsonObject = new JSONObject(error);
                                    toast.show(jsonObject.getString("message"), R.drawable.ic_info, "ColorRed");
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

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        loadingDialog.hide();
                        showFailureSheet("The server encountered an error");
                    }
                });
            } else {
                // Joins the image paths with a trailing comma, for example "a.jpg,b.jpg,".
                // syncData later splits on the comma, and String.split drops the trailing empty
                // piece, so no extra file results.
                StringBuilder images_path = new StringBuilder();
                if (expenseImageList != null && expenseImageList.size() > 0) {
                    for (int i = 0; i < expenseImageList.size(); i++) {
                        images_path.append(expenseImageList.get(i)).append(",");
                    }
                }
                String id = Preferences.getStringPreference(getActivity(), "id");
                // Stores the header row with token, date, total and image paths under the user id.
                // The returned row id links the detail rows below to it.
                long expenseId = db.addExpense(new AddExpenseModel(Preferences.getStringPreference(getActivity(),
                        "TOKEN"), textDate.getText().toString(), String.valueOf(grandTotal), images_path.toString()), id);
                // Each item becomes a detail row carrying the header id cast to int, which
                // syncNextExpense later matches against the row id as a string.
                for (int i = 0; i < expenses.size(); i++) {
                    db.addExpenseDetail(new AddExpenseDetailModel((int) expenseId, expenses.get(i).getDescription(),
                            expenses.get(i).getDate(), expenses.get(i).getAmount()));
                }
                ExpenseHolder.isNewExpenseAdded = true;
                expenses.clear();
                expensesAdapter.notifyDataSetChanged();
                calculateGrandTotal();
                expenseImageList.clear();
                textDate.setText(null);
                image_expenses.setVisibility(View.GONE);
                // Confirms the local save with a sheet that only closes itself.
                SuccessSheet sheet = new SuccessSheet((AppCompatActivity) getActivity());
                sheet.setActionText("OKAY");
                sheet.setSuccessMessage("Save Expense Locally");
                sheet.setOnActionListener(new SuccessSheet.OnActionListener() {
                    @Override
                    public void onAction(BottomSheetDialog bottomSheetDialog) {
                        bottomSheetDialog.dismiss();
                    }
                });
                sheet.show();
            }
        }
    }

    /**
     * Shows the message in a failure sheet. Nothing is shown once the fragment is detached.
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
     * Uploads one stored expense with the same endpoint as an online submit, but without the
     * location fields. The paths come from the comma-joined string saved offline, and the parts
     * use only each file's name.
     */
    private void syncData(AddExpenseModel expenseData, List<AddExpenseDetailModel> addExpenseItem) {
        String imagePaths = expenseData.getImage();
        // An expense saved without images holds an empty string, which splits into one empty
        // piece.
        String[] path = imagePaths.split(",");
        List<File> files = new ArrayList<>();
        for (String s : path) {
            // the empty string of an expense stored without images adds no file
            if (!s.isEmpty())
                files.add(new File(s));
        }

        loadingDialog.show("Uploading expense to server...");
        HashMap<String, RequestBody> requestBody = new HashMap<>();
        // The detail models are serialized here instead of Expense objects, so the JSON field
        // names follow AddExpenseDetailModel.
        requestBody.put("item_detail", RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(addExpenseItem)));
        requestBody.put("amount", RequestBody.create(MediaType.parse("text/plain"), expenseData.getAmount()));
        requestBody.put("date", RequestBody.create(MediaType.parse("text/plain"), expenseData.getAdd_date()));

        ArrayList<MultipartBody.Part> multipartList = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            RequestBody imageData = RequestBody.create(MediaType.parse("image/*"), files.get(i));
            multipartList.add(MultipartBody.Part.createFormData("image[]", files.get(i).getName(), imageData));
        }

        if (getActivity() != null) {
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            apiService.AddExpense(Preferences.getStringPreference(getActivity(), "TOKEN"), requestBody, multipartList).enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {
                    CommonResponse commonResponse = response.body();
                    if (response.isSuccessful()) {
                        if (commonResponse != null) {
                            if (commonResponse.getStatus()) {
                                // The index advances only after a stored expense is accepted. A
                                // rejected or failed upload stops the chain with every stored row
                                // kept. After the last one, the index goes back to 0 and all
                                // stored expense rows are deleted together.
                                startCounter += 1;
                                if (startCounter != counter) {
                                    syncNextExpense();
                                } else {
                                    toast.show("Expense Submit Successfully", R.drawable.ic_right, "ColorGreen");
                                    loadingDialog.hide();
                                    startCounter = 0;
                                    db.deleteAllExpenses();
                                }
                            } else {
                                // A rejected upload leaves startCounter unchanged and stops the
                                // chain here.
                                loadingDialog.hide();
                                showFailureSheet(commonResponse.getMessage());
                            }
                        } else {
                            loadingDialog.hide();
                            showFailureSheet("The server encountered an error");
                        }
                    } else if (response.code() == 400) {
                        // Same 400 handling as an online submit: the server "message" is shown in
                        // a red toast, and parse or read errors are only logged.
                        try {
                            if (response.errorBody() != null) {
                                loadingDialog.hide();
                                String error = response.errorBody().string();
                                JSONObject jsonObject = new JSONObject(error);
                                toast.show(jsonObject.getString("message"), R.drawable.ic_info, "ColorRed");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        loadingDialog.hide();
                        showFailureSheet("The server encountered an error");
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    loadingDialog.hide();
                    showFailureSheet("The server encountered an error");
                }
            });
        }
    }

    /**
     * Starts the camera with an output file so the full-size image is written to currentPhotoPath.
     * It launches only when a camera app resolves and the file could be created.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        // From API 24 on, file URIs cannot be shared with other apps, so a
                        // FileProvider content URI is used with a read grant. The authority string
                        // must match a provider declared for this app.
                        Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.torrirex.provider", photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        // Older versions take a plain file URI to the same file.
                        Uri photoURI = Uri.fromFile(photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a uniquely named temp file in the app's own external Pictures directory, prefixed
     * JPEG_ and a timestamp, and records its path for onActivityResult. Returns null when the
     * fragment is detached, and openCamera then does not launch.
     */
    private File createImageFile() throws IOException {
        if (getActivity() != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            currentPhotoPath = image.getAbsolutePath();
            return image;
        }
        return null;
    }


    /**
     * On API 23 and up, GET_CONTENT allows several images, which come back as ClipData. Older
     * versions use ACTION_PICK on the media store for a single image.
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
     * Holds weak references so a running task does not keep the activity or views alive. Adds the
     * compressed path to the shared list and rebuilds the image list; a null result adds nothing.
     */
    private static class CompressImageTask extends AsyncTask<String, Void, String> {

        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<RecyclerView> expenseImageRecyclerViewWeakReference;
        private WeakReference<ProgressBar> progressBarWeakReference;

        CompressImageTask(Activity activity, RecyclerView imageRecyclerView, ProgressBar progressBar) {
            activityWeakReference = new WeakReference<>(activity);
            expenseImageRecyclerViewWeakReference = new WeakReference<>(imageRecyclerView);
            progressBarWeakReference = new WeakReference<>(progressBar);
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress bar while compression runs.
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // A missing or null path skips compression and yields null, which onPostExecute treats
            // as nothing to add.
            if (strings.length == 0 || strings[0] == null) {
                return null;
            }
            return ImageCompressor.compress(strings[0]);
        }

        @Override
        protected void onPostExecute(String compressedFilePath) {
            progressBarWeakReference.get().setVisibility(View.GONE);
            if (compressedFilePath != null) {
                expenseImageList.add(compressedFilePath);
                // A new adapter is built over the whole static list, so every image picked so far
                // is shown, not just the new one.
                AddExpenseFragment.RecyclerViewExpenseImage recyclerViewExpenseImage = new AddExpenseFragment.RecyclerViewExpenseImage(activityWeakReference.get());
                expenseImageRecyclerViewWeakReference.get().setVisibility(View.VISIBLE);
                expenseImageRecyclerViewWeakReference.get().setLayoutManager(new LinearLayoutManager(activityWeakReference.get(), LinearLayoutManager.HORIZONTAL, false));
                expenseImageRecyclerViewWeakReference.get().setAdapter(recyclerViewExpenseImage);
            }
        }
    }

    /**
     * Compresses the picked files one at a time. The task at position handles tempFileList at that
     * index, then either starts the task for the next index or, at the last index, shows the image
     * list and hides the progress bar. For example, 3 files run positions 0, 1 and 2, and only
     * position 2 sets the adapter.
     */
    private static class CompressMultipleImageTask extends AsyncTask<String, Void, String> {

        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<RecyclerView> expenseImageRecyclerViewWeakReference;
        private final WeakReference<ProgressBar> progressBarWeakReference;
        /**
         * Number of files in the chain. It is compared with position to detect the last task.
         */
        int totalSize;
        int position;
        List<File> tempFileList;


        CompressMultipleImageTask(Activity activity, int totalSize, int position, List<File> tempFileList, ProgressBar progressBar, RecyclerView imageRecyclerView) {
            activityWeakReference = new WeakReference<>(activity);
            progressBarWeakReference = new WeakReference<>(progressBar);
            expenseImageRecyclerViewWeakReference = new WeakReference<>(imageRecyclerView);
            this.totalSize = totalSize;
            this.position = position;
            this.tempFileList = tempFileList;
        }

        @Override
        protected void onPreExecute() {
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (strings.length == 0 || strings[0] == null) {
                return null;
            }
            return ImageCompressor.compress(strings[0]);
        }

        @Override
        protected void onPostExecute(String compressedFilePath) {
            expenseImageList.add(compressedFilePath);

            if (position == totalSize - 1) {
                AddExpenseFragment.RecyclerViewExpenseImage recyclerViewExpenseImage = new AddExpenseFragment.RecyclerViewExpenseImage(activityWeakReference.get());
                expenseImageRecyclerViewWeakReference.get().setVisibility(View.VISIBLE);
                expenseImageRecyclerViewWeakReference.get().setLayoutManager(new LinearLayoutManager(activityWeakReference.get(), LinearLayoutManager.HORIZONTAL, false));
                expenseImageRecyclerViewWeakReference.get().setAdapter(recyclerViewExpenseImage);
                progressBarWeakReference.get().setVisibility(View.GONE);
            } else {
                position += 1;
                // The next task gets the same list, the same views and position plus one. It runs
                // only after this one finishes, so the paths are added in pick order.
                new CompressMultipleImageTask(activityWeakReference.get(), tempFileList.size(), position, tempFileList, progressBarWeakReference.get(), expenseImageRecyclerViewWeakReference.get())
                        .execute(tempFileList.get(position).getAbsolutePath());
            }
        }
    }


    /**
     * Shows each path in the static image list as a thumbnail with a remove button. Removing an
     * entry changes the list the submit reads.
     */
    public static class RecyclerViewExpenseImage extends RecyclerView.Adapter<RecyclerViewExpenseImage.ViewHolder> {

        private LayoutInflater mInflater;

        RecyclerViewExpenseImage(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        // inflates the row layout from xml when needed
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.layout_image_remove, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the view in each row
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decodes the whole file at full size. If decoding fails, a fallback icon is shown
            // instead.
            Bitmap bitmap = BitmapFactory.decodeFile(expenseImageList.get(holder.getAdapterPosition()), options);
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageResource(R.drawable.ic_user);
            }
            holder.remove_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the position captured when the row was bound, then rebinds every
                    // row so later positions shift down.
                    expenseImageList.remove(position);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return expenseImageList.size();
        }


        // stores and recycles views as they are scrolled off screen
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image, remove_image;

            ViewHolder(View itemView) {
                super(itemView);
                this.image = itemView.findViewById(R.id.image);
                this.remove_image = itemView.findViewById(R.id.image_remove);
            }
        }

    }

    /**
     * An inner class, so it reads the fragment's expenses list directly. Its rows show date,
     * amount, description and a remove action.
     */
    private class ExpensesAdapter extends RecyclerView.Adapter<ExpensesAdapter.ExpenseViewHolder> {

        @Override
        public int getItemCount() {
            return expenses.size();
        }

        @NonNull
        @Override
        public ExpenseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ExpenseViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.expense_item_container, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ExpenseViewHolder expenseViewHolder, int position) {
            // Shows date and amount on one line. For example, amount "120" gives the item's date
            // followed by " | ₹120".
            expenseViewHolder.textDateAmount.setText(expenses.get(expenseViewHolder.getAdapterPosition()).getDate()
                    .concat(" | ₹".concat(expenses.get(expenseViewHolder.getAdapterPosition()).getAmount())));
            expenseViewHolder.textDescription.setText(expenses.get(expenseViewHolder.getAdapterPosition()).getDescription());

            expenseViewHolder.textAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the row and notifies the adapter. The range change then rebinds the
                    // rows after it, so their positions and last-row divider are updated. The
                    // total is recomputed, which hides the block once the list is empty. A second tap
                    // on a row already removed does nothing.
                    int removed = expenseViewHolder.getAdapterPosition();
                    if (removed == RecyclerView.NO_POSITION) return;
                    expenses.remove(removed);
                    ExpensesAdapter.this.notifyItemRemoved(removed);
                    ExpensesAdapter.this.notifyItemRangeChanged(removed, expenses.size());
                    calculateGrandTotal();
                }
            });

            // Hides the divider on the last row only. The range change after a removal rebinds the
            // rows so this check runs again.
            if (position == expenses.size() - 1) {
                expenseViewHolder.expenseDivider.setVisibility(View.INVISIBLE);
            } else {
                expenseViewHolder.expenseDivider.setVisibility(View.VISIBLE);
            }
        }

        class ExpenseViewHolder extends RecyclerView.ViewHolder {
            AppCompatTextView textDateAmount, textDescription, textAction;
            View expenseDivider;

            ExpenseViewHolder(@NonNull View itemView) {
                super(itemView);
                textDateAmount = itemView.findViewById(R.id.text_date_amount);
                textDescription = itemView.findViewById(R.id.text_description);
                textAction = itemView.findViewById(R.id.text_action);
                // Adds the underline flag to the action text's existing paint flags, keeping the
                // others.
                textAction.setPaintFlags(textAction.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                expenseDivider = itemView.findViewById(R.id.expense_divider);
            }
        }
    }

}
