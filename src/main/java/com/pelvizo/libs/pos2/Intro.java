/*
 * Runs a three-slide first-start wizard that collects store details and registers this device with
 * the back office. Text entered on the slides is copied into the string fields on each page turn
 * and again on submit, keeping the last non-empty value per field. Submitting, by Done or
 * getStarted, posts those fields plus device data to newSalesPoint. Only its success starts the
 * getToken call, which needs the returned sales point id. A successful token response stores the
 * auth token and opens SyncActivity.
 */
package com.pelvizo.libs.pos2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroViewPager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.api.SmableAPI;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Intro extends AppIntro2 {
 
    public static final String BASE_URL = "https://backoffice.example/";


    EditText input_store_name;
    EditText input_name;
    EditText input_operator;
    EditText input_street;
    EditText input_city;
    EditText input_postcode;
    EditText input_ic;
    EditText input_dic;


    /**
     * These hold the values last captured from the inputs and sent on submit. store_name starts
     * with a non-empty default that is sent when its input stays blank; the others default to
     * empty strings.
     */
    private String store_name = "Pokladna";
    private String name = "";
    private String operator = "";
    private String street = "";
    private String city = "";
    private String postcode = "";
    private String ic = "";
    private String dic = "";

 
    @Override
    public void init(Bundle savedInstanceState) {

		// Add your slide's fragments here.
		// AppIntro will automatically generate the dots indicator and buttons.
        addSlide(Slide.newInstance(R.layout.intro_0));
        addSlide(Slide.newInstance(R.layout.intro_1));
        addSlide(Slide.newInstance(R.layout.intro_3));

        // These references are looked up again before every read in onNextPressed and submitSetup,
        // where a null view is skipped, so the values found here are never read directly.
        input_store_name = (EditText) findViewById(R.id.store_name);
        input_name = (EditText) findViewById(R.id.name);
        input_operator = (EditText) findViewById(R.id.operator);
        input_street = (EditText) findViewById(R.id.street);
        input_city = (EditText) findViewById(R.id.city);
        input_postcode = (EditText) findViewById(R.id.postcode);
        input_ic = (EditText) findViewById(R.id.ic);
        input_dic = (EditText) findViewById(R.id.dic);
    }

	/**
	 * Reads the inputs once more, which also covers the slide being shown when the user finishes,
	 * then builds the request and starts the registration chain. A trimmed, non-empty input
	 * replaces the stored value, while a blank input or absent view keeps it. For example, "  Main
	 * St " is stored as "Main St", and an emptied field still sends what was captured earlier.
	 */
	private void submitSetup(){

        input_store_name = (EditText) findViewById(R.id.store_name);
        if (input_store_name != null) {
            if (!input_store_name.getText().toString().trim().isEmpty()) {
                store_name = input_store_name.getText().toString().trim();
            }
        }

        input_name = (EditText) findViewById(R.id.name);
        if (input_name != null) {
            if (!input_name.getText().toString().trim().isEmpty()) {
                name = input_name.getText().toString().trim();
            }
        }

        input_operator = (EditText) findViewById(R.id.operator);
        if (input_operator != null) {
            if (!input_operator.getText().toString().trim().isEmpty()) {
                operator = input_operator.getText().toString().trim();
            }
        }

        input_street = (EditText) findViewById(R.id.street);
        if (input_street != null) {
            if (!input_street.getText().toString().trim().isEmpty()) {
                street = input_street.getText().toString().trim();
            }
        }

        input_city = (EditText) findViewById(R.id.city);
        if (input_city != null) {
            if (!input_city.getText().toString().trim().isEmpty()) {
                city = input_city.getText().toString().trim();
            }
        }

        input_postcode = (EditText) findViewById(R.id.postcode);
        if (input_postcode != null) {
            if (!input_postcode.getText().toString().trim().isEmpty()) {
                postcode = input_postcode.getText().toString().trim();
            }
        }

        input_ic = (EditText) findViewById(R.id.ic);
        if (input_ic != null) {
            if (!input_ic.getText().toString().trim().isEmpty()) {
                ic = input_ic.getText().toString().trim();
            }
        }

        input_dic = (EditText) findViewById(R.id.dic);
        if (input_dic != null) {
            if (!input_dic.getText().toString().trim().isEmpty()) {
                dic = input_dic.getText().toString().trim();
            }
        }

        /* Retrofit 2 start */


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);


        // Payload for newSalesPoint: the eight captured fields plus user and device data. user_id
        // is 0 when pref_user_id has never been stored.
        JsonObject json = new JsonObject();
        json.addProperty("store_name", this.store_name);
        json.addProperty("name", this.name);
        json.addProperty("operator", this.operator);
        json.addProperty("street", this.street);
        json.addProperty("city", this.city);
        json.addProperty("postcode", this.postcode);
        json.addProperty("ic", this.ic);
        json.addProperty("dic", this.dic);
        json.addProperty("user_id", settings.getInt("pref_user_id", 0));
        // device_id is the Settings.Secure ANDROID_ID; the same value and the build fields are
        // sent again in the token request.
        json.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        json.addProperty("manufacturer", Build.MANUFACTURER);
        json.addProperty("model", Build.MODEL);
        // FirebaseInstanceId.getToken returns null until a token has been generated, and Gson then
        // stores a JSON null for instanceid_token.
        json.addProperty("instanceid_token", FirebaseInstanceId.getInstance().getToken());

        // The request runs asynchronously, so submitSetup returns at once and every outcome is
        // handled in the callbacks.
        newSalesPointProcessWithRetrofit(json);







	}
 
    @Override
    public void onDonePressed() {
        // Done on the last slide submits. submitSetup rereads the inputs itself, so it does not
        // depend on a prior onNextPressed.
        submitSetup();
    }

    /**
     * Captures the visible inputs on every page turn with the same rules as submitSetup, so
     * entries are stored before the final submit.
     */
    @Override
    public void onNextPressed() {
        input_store_name = (EditText) findViewById(R.id.store_name);
        if (input_store_name != null) {
            if (!input_store_name.getText().toString().trim().isEmpty()) {
                store_name = input_store_name.getText().toString().trim();
            }
        }

        input_name = (EditText) findViewById(R.id.name);
        if (input_name != null) {
            if (!input_name.getText().toString().trim().isEmpty()) {
                name = input_name.getText().toString().trim();
            }
        }

        input_operator = (EditText) findViewById(R.id.operator);
        if (input_operator != null) {
            if (!input_operator.getText().toString().trim().isEmpty()) {
                operator = input_operator.getText().toString().trim();
            }
        }

        input_street = (EditText) findViewById(R.id.street);
        if (input_street != null) {
            if (!input_street.getText().toString().trim().isEmpty()) {
                street = input_street.getText().toString().trim();
            }
        }

        input_city = (EditText) findViewById(R.id.city);
        if (input_city != null) {
            if (!input_city.getText().toString().trim().isEmpty()) {
                city = input_city.getText().toString().trim();
            }
        }

        input_postcode = (EditText) findViewById(R.id.postcode);
        if (input_postcode != null) {
            if (!input_postcode.getText().toString().trim().isEmpty()) {
                postcode = input_postcode.getText().toString().trim();
            }
        }

        input_ic = (EditText) findViewById(R.id.ic);
        if (input_ic != null) {
            if (!input_ic.getText().toString().trim().isEmpty()) {
                ic = input_ic.getText().toString().trim();
            }
        }

        input_dic = (EditText) findViewById(R.id.dic);
        if (input_dic != null) {
            if (!input_dic.getText().toString().trim().isEmpty()) {
                dic = input_dic.getText().toString().trim();
            }
        }
    }

    @Override
    public void onSlideChanged() {
    }
 
    /**
     * Takes a View so it can serve as an onClick handler from a layout, and submits exactly like
     * Done.
     */
    public void getStarted(View v){
        submitSetup();
    }
	
	/**
     * Toggles the lock on swiping to the next slide.
     * 
     * @param view
     */
	public void toggleNextPageSwipeLock(View view){
	     // The current state is passed straight in as the lock flag. When next paging is enabled
	     // (true) the lock is set, and when it is disabled (false) the lock is released, so each
	     // call flips it.
	     AppIntroViewPager pager = getPager();
	     boolean pagingState = pager.isNextPagingEnabled();
	     setNextPageSwipeLock(pagingState); 
	}
	
	/**
     * Selectively deny swiping left and right on received slides.
     * 
     * @param view
     */
	public void toggleSwipeLock(View view){
	     // Same flip as toggleNextPageSwipeLock, applied to swiping in both directions.
	     AppIntroViewPager pager = getPager();
	     boolean pagingState = pager.isPagingEnabled();
	     setSwipeLock(pagingState); 
        
	}

	
	public void toggleProgressButton(View view){
	     // Each call inverts whether the progress button is enabled.
	     boolean progressButtonState = isProgressButtonEnabled();
	     setProgressButtonEnabled(!progressButtonState);	     
	}

    /**
     * First of two chained calls. It registers the sales point, stores the returned id as
     * pref_sales_channel and then requests a device token with it. A nonzero err, or an error
     * status with no body, ends the chain with no message.
     */
    private void newSalesPointProcessWithRetrofit(JsonObject data) {

        SmableAPI mApiService = this.getInterfaceService();
        try {
            // The try covers building the call, where Retrofit reports an invalid service method
            // or argument with IllegalArgumentException.
            Call<JsonObject> mService = mApiService.newSalesPoint(data);

            mService.enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {



                    JsonObject body = response.body();


                    if (body != null && body.get("err").getAsInt() == 0) {

                        // commit writes pref_sales_channel synchronously, so it is stored before
                        // the token request starts.
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Intro.this);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("pref_sales_channel", body.get("id").getAsInt());
                        editor.commit();

                        JsonObject json = new JsonObject();
                        // The returned id is sent as sales_channel_id, which ties the device token
                        // to the new sales point.
                        json.addProperty("sales_channel_id", body.get("id").getAsInt());
                        json.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                        json.addProperty("manufacturer", Build.MANUFACTURER);
                        json.addProperty("model", Build.MODEL);
                        json.addProperty("instanceid_token", FirebaseInstanceId.getInstance().getToken());

                        getTokenProcessWithRetrofit(json);

                    }

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // onFailure covers requests that got no usable response, such as a network
                    // error. The user is told to check connectivity, nothing is stored, and the
                    // wizard stays open so Done can be pressed again.
                    Log.e("failure", t.toString());
                    call.cancel();

                    Toast.makeText(Intro.this, "Please check your network connection and internet permission", Toast.LENGTH_LONG).show();

                }
            });
        } catch (IllegalArgumentException e) {
            Log.e("error", e.toString());
            Toast.makeText(this, "Internal error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a fresh OkHttpClient and Retrofit instance on each call, so each of the two chained
     * requests gets its own. The Gson converter serialises the JsonObject request bodies and
     * parses JsonObject responses, with paths resolved against BASE_URL.
     */
    private SmableAPI getInterfaceService() {

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Bodies carry the device auth token, so only request lines and status are logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

        return retrofit.create(SmableAPI.class);

    }

    /**
     * Second call of the chain. A zero err stores token_device as pref_auth_token, then opens
     * SyncActivity with sync set to true and finishes this activity so Back does not return to the
     * wizard. A nonzero err or missing body leaves the user on the wizard with no message.
     */
    private void getTokenProcessWithRetrofit(JsonObject data) {

        SmableAPI mApiService = this.getInterfaceService();
        Call<JsonObject> mService = mApiService.getToken(data);

        mService.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                JsonObject body = response.body();

                if (body != null && body.get("err").getAsInt() == 0) {

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Intro.this);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putString("pref_auth_token", body.get("token_device").getAsString());
                    editor.commit();

                    Intent intent = new Intent(Intro.this, SyncActivity.class);
                    intent.putExtra("sync", true);
                    startActivity(intent);
                    finish();


                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // As in the first call, a failure only shows the connectivity toast, and
                // pref_sales_channel has already been stored by this point.
                call.cancel();

                Toast.makeText(Intro.this, "Please check your network connection and internet permission", Toast.LENGTH_LONG).show();

            }
        });

    }
    /* Retrofit end */
}
