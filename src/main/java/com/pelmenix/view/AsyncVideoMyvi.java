/*
 * Extracts a playable link from a myvi embed page. doInBackground fetches the player page for the
 * id in params[0] and reads the UniversalUserID, vp and ls cookies from the response. It takes the
 * third script tag's text up to the first backslash and URL-decodes the part after the first '='
 * as the link. The link, rewritten to http, and the UniversalUserID cookie go back in a Wrapper. A
 * failed fetch or a page with fewer than three scripts gives the error marker instead.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class AsyncVideoMyvi extends AsyncTask<String, Void, Wrapper>{

    public Context context;
    String linkHref = "https://videohub.example/trash/small.mp4";
    public String urlMyvi;


    public AsyncVideoMyvi(Context context, String urlMyvi)
    {
        this.context = context;
        this.urlMyvi = urlMyvi;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Wrapper doInBackground(String... params) {

        Wrapper w = new Wrapper();
        Connection.Response doc2 = null;
        Document doc = null;

        try {
            doc2 = Jsoup.connect("https://myvi.ru/player/embed/html/"+params[0]).execute();
            doc = doc2.parse();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each cookie is null when the fetch failed. Only uuid leaves this method; vp and ls
        // appear only in the log line.
        String uuid = doc2 != null ? doc2.cookie("UniversalUserID") : null;
        String vp = doc2 != null ? doc2.cookie("vp") : null;
        String ls = doc2 != null ? doc2.cookie("ls") : null;

        if(doc != null && doc.getElementsByTag("script").size() > 2) {

            Element link = doc.getElementsByTag("script").get(2);

            String[] linkC = link.html().split("\\\\")[0].split("=");

            try {
                linkHref = URLDecoder.decode(linkC[1], "UTF-8");
                linkHref = linkHref.replace("https", "http");
            } catch (UnsupportedEncodingException | ArrayIndexOutOfBoundsException e) {
                // a script without "=" keeps the fallback
                e.printStackTrace();
            }

            try{
                Log.d("sssssss", linkHref+" "+uuid+" "+vp+" "+ls);
            }
            catch(Exception e){
                if (linkHref.equals("")) {
                    linkHref = "https://videohub.example/trash/small.mp4";
                }
            }

        }else{
            // The error marker differs from the fallback URL, so a caller can tell a failed or
            // short page from a script that did not parse.
            linkHref = "Ошибка";
        }

        w.myviVideo = linkHref;
        w.myviUuid = uuid;

        return w;
    }

    @Override
    protected void onPostExecute(Wrapper result) {
        super.onPostExecute(result);
        if(linkHref.equals("https://videohub.example/trash/small.mp4")){


        }


    }

}
