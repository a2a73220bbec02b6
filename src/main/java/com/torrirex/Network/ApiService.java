/*
 * Declares the backend's Retrofit endpoints, all sent as POST, each returning a Call that the
 * caller must execute or enqueue. Login and forgot-password send form fields without a token;
 * every other endpoint also sends the session token as a "token" header. Most endpoints are
 * form-encoded, taking a map of fields or single named fields. Profile update, expense add and
 * visit add are multipart, pairing a map of text parts with file parts. Each Call is typed with
 * the model class its body is read into.
 */
package com.torrirex.Network;

import com.torrirex.model.CommonResponse;
import com.torrirex.model.ExpenseDetailResponse;
import com.torrirex.model.ExpenseResponse;
import com.torrirex.model.QuotationListResponse;
import com.torrirex.model.SignInResponse;
import com.torrirex.model.ViewQuotationResponse;
import com.torrirex.model.ViewVisitsResponse;
import com.torrirex.model.VisitDetailResponse;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface ApiService {

    @FormUrlEncoded
    @POST("login")
    Call<SignInResponse> signIn(@FieldMap HashMap<String, String> param);

    @FormUrlEncoded
    @POST("forgot_password")
    Call<CommonResponse> forgot(@FieldMap HashMap<String, String> param);


    @FormUrlEncoded
    @POST("change_password")
    Call<CommonResponse> changePassword(@Header("token") String token, @FieldMap HashMap<String, String> param);

    /**
     * Sends only the visit id as the "id" form field, apart from the token header.
     */
    @FormUrlEncoded
    @POST("get_visit_detail")
    Call<VisitDetailResponse> getVisitDetail(@Header("token") String auth_key, @Field("id") String locationId);

    @FormUrlEncoded
    @POST("get_visit")
    Call<ViewVisitsResponse> getVisit(@Header("token") String auth_key, @FieldMap HashMap<String, String> param);

    @FormUrlEncoded
    @POST("add_quotation")
    Call<CommonResponse> addQuotation(@Header("token") String auth_key, @FieldMap HashMap<String, String> param);

    @FormUrlEncoded
    @POST("view_quotation")
    Call<ViewQuotationResponse> getQuotationDetails(@Header("token") String auth_key, @Field ("id") String quotationId);

    @FormUrlEncoded
    @POST("get_quotation")
    Call<QuotationListResponse> getQuotationsList(@Header("token") String auth_key, @FieldMap HashMap<String, String> param);

    @FormUrlEncoded
    @POST("get_live_location")
    Call<CommonResponse> getUpdateLiveLocation(@Header("token") String auth_key, @FieldMap HashMap<String, String> param);

    /**
     * Sends one file part next to the text parts; the PartMap keys become the names of the text
     * parts.
     */
    @Multipart
    @POST("update_profile")
    Call<CommonResponse> updateProfile(@Header("token") String Auth, @PartMap HashMap<String, RequestBody> params, @Part MultipartBody.Part filePart);

    /**
     * The field map is sent together with separate limit and page fields, so the map should not
     * also hold those keys or they are sent twice.
     */
    @FormUrlEncoded
    @POST("get_expense")
    Call<ExpenseResponse> GetExpense(@Header("token") String auth_key, @FieldMap HashMap<String, String> param, @Field("limit") String limit, @Field("page") String page);

    @FormUrlEncoded
    @POST("get_expense_detail")
    Call<ExpenseDetailResponse> GetExpenseDetail(@Header("token") String auth_key, @Field("expense_id") String expenseId);

    /**
     * Each element of the list becomes its own part, so several files travel in one request.
     */
    @Multipart
    @POST("add_expense")
    Call<CommonResponse> AddExpense(@Header("token") String Auth, @PartMap HashMap<String, RequestBody> params, @Part List<MultipartBody.Part> filePart);

    @Multipart
    @POST("add_visit")
    Call<CommonResponse> addVisit(@Header("token") String Auth, @PartMap HashMap<String, RequestBody> params, @Part List<MultipartBody.Part> filePart);
}
