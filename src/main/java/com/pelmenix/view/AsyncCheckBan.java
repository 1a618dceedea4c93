/*
 * Asks the server in the background whether something is banned. params[0] is appended unchanged
 * as the query string of the checkban request, and the result is the "ban" flag of the JSON reply.
 * A body that is not JSON, or that lacks "ban", leaves the default true, so such failures count as
 * banned.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.AsyncTask;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

class AsyncCheckBan extends AsyncTask<String, Void, Boolean>{

    public Context context;

    public AsyncCheckBan(Context context)
    {
        this.context = context;
    }


    @Override
    protected Boolean doInBackground(String... params) {

        HttpRequest request;
        Boolean ban = true;

        request = HttpRequest.get("https://videohub.example/api/checkban?"+params[0]);

        try {
            JSONObject mainObject = new JSONObject(request.body());
            ban = mainObject.getBoolean("ban");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ban;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

}
