package com.pelvizo.libs.pos2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * This class controls connections to API
 */
public class ConnectToApi {

    List<NameValuePair> params = new ArrayList<>();
    JSONParser jParser = new JSONParser();


    JSONObject json = null;


    // Settings
    private String model;



    // Constructor
    public ConnectToApi(String model)
    {
        // set model (method to call)
        this.model = model;


    }


    /**
     * Stores the caller's list itself, so later changes to it show up in the next execute().
     */
    public void setParams(List<NameValuePair> params){
        this.params = params;
    }

    /**
     * getting JSON from network
     * */
    public JSONObject execute() {

        // The model becomes the last path segment, followed by a trailing slash, and params travel
        // in the POST body.
        return jParser.makeHttpRequest("https://backoffice.example/android/json/33/" + model + "/", "POST", params);

    }




}
