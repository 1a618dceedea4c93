/*
 * Resolves a sibnet video id to a direct file location. doInBackground loads the shell page for
 * the id and cuts the path between `src: "` and the next quote out of the body HTML. It requests
 * that path on video.sibnet.ru with redirects off and returns its Location header. A
 * protocol-relative location is made absolute and then switched to http. A missing header returns
 * the fallback, and a page without the src marker returns the error marker.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

class AsyncVideoSibnet extends AsyncTask<String, Void, String>{

    public Context context;
    String location = "https://videohub.example/trash/small.mp4";
    String linkHref = "https://videohub.example/trash/small.mp4";

    public AsyncVideoSibnet(Context context)
    {
        this.context = context;
    }


    @Override
    protected String doInBackground(String... params) {
        Document doc = null;
        try {
            doc = Jsoup.connect("https://video.sibnet.ru/shell.php?videoid="+params[0]).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed fetch yields an empty body, so the check below fails and the error branch runs.
        String body = doc != null ? doc.select("body").first().html() : "";
        // a page without the player's source (a removed video, an error page) is an error too
        if(body.contains("src: \"")) {
            String linkC = body.split("src: \"")[1].split("\"")[0];

            URL url = null;

            try {
                url = new URL("https://video.sibnet.ru"+linkC);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // read the redirect target instead of following it; without one the fallback stays
            urlConnection.setInstanceFollowRedirects(false);

            String header = urlConnection.getHeaderField("location");
            if (header != null)
                location = header;
            urlConnection.disconnect();
            if (location.substring(0, 2).equals("//")) {
                location = "https://" + location.substring(2);
                location = location.replace("https", "http");
            }

        }else {
            linkHref = "Ошибка";
            // location is what gets returned, so it takes the error marker too.
            location = linkHref;
        }

        return location;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(linkHref.equals("https://videohub.example/trash/small.mp4")){

        }


    }

}
