/*
 * Runs a video search against the server and fills the videos_found RecyclerView with the results.
 * onPreExecute shows a progress dialog. doInBackground puts the raw response body, or an error
 * text, in Wrapper.result and the first parameter in Wrapper.type. onPostExecute dismisses the
 * dialog, parses result as a JSON array of objects with image, title, type and source, and
 * installs a new AdapterSearchVideo with a LinearLayoutManager. Error texts such as "unsuccessful"
 * are not JSON arrays, so they fail the parse and surface as a toast showing the JSONException.
 */
package com.pelmenix.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AsyncSearchVideo extends AsyncTask<String, String, Wrapper> {

    ProgressDialog pdLoading;
    private HttpURLConnection conn;
    private Context mContex;
    URL url = null;
    /**
     * Read timeout is 15000 ms (15 s) and connect timeout is 10000 ms (10 s); both are set on each
     * connection.
     */
    private static final int  READ_TIMEOUT = 15000;
    private static final int CONNECTION_TIMEOUT = 10000;
    List<DataSearchVideo> data;
    View mView;
    RecyclerView mRecyclerVideo;
    private AdapterSearchVideo mAdapter;

    public AsyncSearchVideo(Context context, View view, RecyclerView recyclerview){
        mContex = context;
        mView = view;
        mRecyclerVideo = recyclerview;
        pdLoading = new ProgressDialog(mContex);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pdLoading.setMessage(mContex.getResources().getString(R.string.search)+"...");
        pdLoading.show();
    }

    @Override
    protected Wrapper doInBackground(String... params) {

        Wrapper w = new Wrapper();
        // Wrapper.type gets params[0], the search parameter, not params[1]. That value later
        // becomes the adapter's type argument.
        w.type = params[0];

        try {
            // Both parameters are put into the URL as given: params[0] as param and params[1] as
            // type.
            url = new URL("https://videohub.example/api/searchvideo?param="+params[0]+"&type="+params[1]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            w.result = e.toString();
            return w;
        }

        try {
            conn = (HttpURLConnection)  url.openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod("GET");
        } catch (IOException e) {
            e.printStackTrace();
            w.result = e.toString();
            return w;
        }

        try {

            int responseCode=conn.getResponseCode();

            // Only HTTP 200 reads the body. Any other status yields the text "unsuccessful".
            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                StringBuilder result = new StringBuilder();
                String line;

                // readLine drops line breaks, so a multi-line body is joined into one string.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                w.result = result.toString();

            }else{
                w.result = "unsuccessful";
            }

        } catch (IOException e) {
            e.printStackTrace();
            w.result = e.toString();
            return w;
        }
        finally {
            // Runs on every exit from the try, including the IOException path, whose return w
            // takes effect after the disconnect.
            conn.disconnect();
        }

        return w;

    }

    @Override
    protected void onPostExecute(Wrapper result) {

        pdLoading.dismiss();

        // A new list is built on each run, so results from an earlier search are not kept.
        data = new ArrayList<>();

        DataSearchVideo entry;

        try {

            JSONArray jArray = new JSONArray(result.result);

            for(int i = 0; i < jArray.length(); i++){

                JSONObject json_data = jArray.getJSONObject(i);

                entry = new DataSearchVideo();

                entry.image = json_data.getString("image");
                entry.title = json_data.getString("title");
                entry.videoType = json_data.getString("type");
                // getString throws if any entry lacks one of the four keys. One bad entry
                // therefore aborts the whole list, no adapter is installed and a toast is shown
                // instead.
                entry.source = json_data.getString("source");
                data.add(entry);
            }

            // The RecyclerView is looked up again in mView, replacing the one given to the
            // constructor.
            mRecyclerVideo = mView.findViewById(R.id.videos_found);
            mAdapter = new AdapterSearchVideo(mContex, data, result.type);
            mRecyclerVideo.setAdapter(mAdapter);
            mRecyclerVideo.setLayoutManager(new LinearLayoutManager(mContex));
            // Nested scrolling is turned off so the list scrolls together with its enclosing
            // scroll view.
            mRecyclerVideo.setNestedScrollingEnabled(false);

        } catch (JSONException e) {
            Toast.makeText(mContex, e.toString(), Toast.LENGTH_LONG).show();
        }

    }

}
