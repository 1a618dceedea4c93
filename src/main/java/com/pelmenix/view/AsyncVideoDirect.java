/*
 * Resolves a video link to the target of its redirect without following it. doInBackground keeps
 * only the text before the first '&', base64-decodes it when Pelmenix.isBase64 accepts it, opens a
 * connection with redirects off and returns its Location header. A protocol-relative "//host/path"
 * is made into https. A malformed URL, a failed open or a missing header all return the fallback
 * held in location, and onPostExecute only logs the result.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class AsyncVideoDirect extends AsyncTask<String, Void, String>{

    public Context context;
    /**
     * Starts as the fallback URL and is overwritten by the Location header when one arrives.
     */
    String location = "https://videohub.example/trash/small.mp4";

    public AsyncVideoDirect(Context context)
    {
        this.context = context;
    }


    @Override
    protected String doInBackground(String... params) {

        URL url = null;

        try {
            // Overwrites the caller's array element. For example, "abc&x=1" becomes "abc".
            params[0] = params[0].split("&")[0];
            if (Pelmenix.isBase64(params[0])){
                params[0] = Pelmenix.decodeBase64(params[0]);
            }
            url = new URL(params[0]);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return location;
        }

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return location;
        }

        // read the redirect target instead of following it; without one the fallback stays
        urlConnection.setInstanceFollowRedirects(false);

        // Reading the header makes the request. With redirects off, a redirect reply's Location is
        // returned as sent.
        String header = urlConnection.getHeaderField("location");
        if (header != null)
            location = header;
        urlConnection.disconnect();
        if(location.substring(0, 2).equals("//")){
            location = "https://"+location.substring(2);
        }

        return location;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d("direct", result);

    }

}
