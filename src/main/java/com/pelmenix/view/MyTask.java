/*
 * Fetches the signed-in user's profile in the background and fills the drawer header. onPreExecute
 * shows a spinner that stays until the task ends. doInBackground parses the JSON reply, downloads
 * the avatar bitmap and stores the avatar URL, nick, user id and color in "IDvalue". onPostExecute
 * loads the avatar URL through Picasso with CircleTransform, sets the nick and dismisses the
 * dialog.
 */
package com.pelmenix.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTask extends AsyncTask<String, String, Wrapper>{

    public SharedPreferences mPrefs;
    Context mContext;
    ImageView bmImage;
    TextView bmtext;
    ProgressDialog dialog;

    public MyTask(ImageView bmImage, TextView bmText, Context mContext){
        this.bmImage = bmImage;
        this.bmtext = bmText;
        this.mContext=mContext;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        this.dialog = new ProgressDialog(mContext);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dialog.setMessage("Loading. Please wait...");
        this.dialog.setIndeterminate(true);
        // Touching outside cannot dismiss the dialog. onPostExecute dismisses it.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }

    protected Wrapper doInBackground(String... urlAdress) {
        Wrapper w = new Wrapper();
        HttpRequest request = HttpRequest.get(urlAdress[0]);
        try {
            JSONObject mainObject = new JSONObject(request.body());
            // "success" is compared as the string "true". Any other value, or a reply that fails
            // to parse, leaves every Wrapper field null.
            if (mainObject.getString("success").equals("true")){

                String nick = mainObject.getString("nick");
                String avatar = mainObject.getString("avatar");
                String color = mainObject.getString("color");
                String id = mainObject.getString("id");

                Bitmap avatarBitmap = null;
                // A failed avatar download is logged and the bitmap stays null, but the text
                // fields are still stored.
                try {
                    URL url = new URL(avatar);
                    InputStream in = url.openStream();
                    avatarBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }

                // в настройки нужно засунуть ник цвет айди аватар
                SharedPreferences mPrefs = mContext.getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("avatar", avatar);
                editor.putString("nick", nick);
                editor.putString("userId", id);
                editor.putString("color", color);
                // commit runs synchronously on the background thread, so the preferences are
                // updated before onPostExecute runs.
                editor.commit();

                w.nick = nick;
                w.avatar = avatarBitmap;
                w.color = color;
                w.urlAvatar = avatar;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return w;
    }

    protected void onPostExecute(Wrapper w) {
        super.onPostExecute(w);

        // The header avatar is loaded from the URL by Picasso, not from the downloaded bitmap.
        Picasso.with(this.mContext).load(w.urlAvatar).transform(new CircleTransform()).into(bmImage);
        bmtext.setText(w.nick);
        this.dialog.dismiss();
    }
}
