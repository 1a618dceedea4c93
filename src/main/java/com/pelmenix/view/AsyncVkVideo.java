/*
 * Picks a video source from a VK video page. doInBackground loads the page at the URL given and
 * scans every source element for ".<vkQuality>." in its markup. It uses the last source that
 * matches, or else the first source, and returns its src attribute. vkQuality is "480" unless it
 * is changed after construction. A page that could not be fetched gives the error marker.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class AsyncVkVideo extends AsyncTask<String, Void, String>{

    public Context context;
    String linkHref = "https://videohub.example/trash/small.mp4";
    public String vkQuality;

    public AsyncVkVideo(Context context)
    {
        this.context = context;
        this.vkQuality = "480";
    }


    @Override
    protected String doInBackground(String... params) {
        Document doc = null;
        try {
            doc = Jsoup.connect(params[0]).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(doc != null) {

            // 100 means no source of the wanted quality was found
            Integer qu = 100;
            Integer qs = doc.select("source").size();

            // The last match wins because qu is overwritten. If sources 1 and 3 both contain
            // ".480.", qu ends as 3. A match at index 100 or above counts as no match.
            for(Integer i = 0; i < qs; i++){
                if(doc.select("source").get(i).toString().contains("."+vkQuality+".")){
                    qu = i;
                }
            }

            Element link;

            if(qu < 100){
                link = doc.select("source").get(qu);
            }else{
                // With no source elements at all, first() is null and link.attr throws. linkHref
                // still holds the non-empty fallback, so the fallback is returned.
                link = doc.select("source").first();
            }
            try {
                linkHref = link.attr("src");
            }
            catch (Exception e){
                if (linkHref.equals("")) {
                    linkHref = "https://videohub.example/trash/small.mp4";
                }
            }

        }else {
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
