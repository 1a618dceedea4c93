/*
 * Finds a direct video URL on an ok.ru embed page. doInBackground loads the page, takes the
 * data-options attribute of the first div.vid-card_cnt and parses it as JSON. It then parses the
 * flashvars.metadata string inside it as JSON again and returns the url of the last element of its
 * videos array. Any failure on that path gives the fallback URL. A page that could not be fetched
 * gives the error marker.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class AsyncVideoOk extends AsyncTask<String, Void, String>{

    public Context context;
    String linkHref = "https://videohub.example/trash/small.mp4";

    public AsyncVideoOk(Context context)
    {
        this.context = context;
    }


    @Override
    protected String doInBackground(String... params) {
        Document doc = null;
        try {
            doc = Jsoup.connect("https://ok.ru/videoembed/"+params[0]).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(doc != null) {

            // first() returns null when no such div exists. link.attr then throws, and the catch
            // below restores the fallback.
            Element link = doc.select("div.vid-card_cnt").first();
            try {
                linkHref = link.attr("data-options");

                JSONObject mainObject = new JSONObject(linkHref);

                String flashVars = mainObject.getJSONObject("flashvars").getString("metadata");

                JSONObject mainObj = new JSONObject(flashVars);
                JSONArray videos = mainObj.getJSONArray("videos");
                // the last entry holds the highest quality
                int lastIndex = videos.length() - 1;
                linkHref = videos.getJSONObject(lastIndex).getString("url");

            }
            catch (Exception e){
                // linkHref may hold the raw options by now, so the fallback is put back
                linkHref = "https://videohub.example/trash/small.mp4";
            }

        }else{
            linkHref = "Ошибка";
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
