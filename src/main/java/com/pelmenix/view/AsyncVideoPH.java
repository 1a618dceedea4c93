/*
 * Asks the server's phforandroid endpoint for a video link, passing params[0] unencoded as q, and
 * returns the "video" field of the JSON reply. A reply that is not JSON, or that lacks "video",
 * leaves the fallback in linkHref, and that fallback is what gets returned.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.AsyncTask;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

class AsyncVideoPH extends AsyncTask<String, Void, String>{

    public Context context;
    String linkHref = "https://videohub.example/trash/small.mp4";

    public AsyncVideoPH(Context context)
    {
        this.context = context;
    }


    @Override
    protected String doInBackground(String... params) {

        HttpRequest request;

        request = HttpRequest.get("https://videohub.example/utils/phforandroid.php?q="+params[0]);

        try {
            JSONObject mainObject = new JSONObject(request.body());
            linkHref = mainObject.getString("video");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return linkHref;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(linkHref.equals("https://videohub.example/trash/small.mp4")){

        }


    }

}
