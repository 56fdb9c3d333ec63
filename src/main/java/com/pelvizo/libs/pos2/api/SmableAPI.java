/*
 * Retrofit declarations for the back office. Each call returns a raw Gson JsonObject that the
 * caller unpacks. The two registration calls send only a JSON body. The other calls pass the token
 * and ids in the query string, and the shift and pay-in/pay-out calls also send a body.
 */
package com.pelvizo.libs.pos2.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The back office's device API, paths android/json/34/<name>/ on the client's base URL. The device
 * token travels as the query parameter auth_code, as in the generatecoupon URL.
 */
public interface SmableAPI {

    /**
     * newSalesPoint and getToken carry no auth_code, so they work before any token has been saved.
     */
    @POST("android/json/34/newsalespoint/")
    Call<JsonObject> newSalesPoint(@Body JsonObject salesPoint);

    @POST("android/json/34/gettoken/")
    Call<JsonObject> getToken(@Body JsonObject device);

    /**
     * Clock-in and clock-out are POSTs with no body; everything they send travels in the query
     * string.
     */
    @POST("android/json/34/clockin/")
    Call<JsonObject> clockin(@Query("auth_code") String authToken, @Query("employee_id") long employeeId);

    @POST("android/json/34/clockout/")
    Call<JsonObject> clockout(@Query("auth_code") String authToken, @Query("employee_id") long employeeId);

    @POST("android/json/34/getshopid/")
    Call<JsonObject> getShopId(@Query("auth_code") String authToken);

    @POST("android/json/34/getinvoiceid/")
    Call<JsonObject> getInvoiceId(@Query("auth_code") String authToken);

    /**
     * The GETs fetch tables, employees and the last shift. Each Call object can run only once,
     * through execute or enqueue.
     */
    @GET("android/json/34/gettables/")
    Call<JsonObject> getTables(@Query("auth_code") String authToken);

    @GET("android/json/34/getemployees/")
    Call<JsonObject> getEmployees(@Query("auth_code") String authToken);

    @GET("android/json/34/getlastshift/")
    Call<JsonObject> getLastShift(@Query("auth_code") String authToken);

    @POST("android/json/34/shiftopen/")
    Call<JsonObject> shiftOpen(@Query("auth_code") String authToken, @Body JsonObject shift);

    @POST("android/json/34/shiftclose/")
    Call<JsonObject> shiftClose(@Query("auth_code") String authToken, @Body JsonObject shift);

    @POST("android/json/34/setpayinpayout/")
    Call<JsonObject> setPayinPayout(@Query("auth_code") String authToken, @Body JsonObject entry);
}
