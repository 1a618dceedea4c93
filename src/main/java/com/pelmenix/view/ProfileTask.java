/*
 * Loads a user profile the same way MyTask does, but fills an edit form instead of the drawer
 * header. doInBackground parses nick, avatar, color, birthday, sex, social link and description
 * into a Wrapper without writing preferences. onPostExecute pushes each value into the views given
 * to the constructor and dismisses the spinner shown in onPreExecute. If the reply's "success" is
 * not "true", or the JSON fails to parse, the fields stay null.
 */
package com.pelmenix.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTask extends AsyncTask<String, String, Wrapper>{

    Context mContext;
    ImageView bmImage;
    EditText bmtext;
    ProgressDialog dialog;
    TextView mNickColor, pDate;
    RadioGroup pRG;
    EditText mSocialLink, mUserDescription;

    /**
     * The view references are held until onPostExecute, which runs on the UI thread and writes
     * into them.
     */
    public ProfileTask(ImageView bmImage, EditText bmText, Context mContext, TextView mNickColor, TextView pDate, RadioGroup pRG, EditText mSocialLink, EditText mUserDescription){
        this.bmImage = bmImage;
        this.bmtext = bmText;
        this.mContext=mContext;
        this.mNickColor=mNickColor;
        this.pDate=pDate;
        this.pRG=pRG;
        this.mSocialLink=mSocialLink;
        this.mUserDescription=mUserDescription;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        this.dialog = new ProgressDialog(mContext);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dialog.setMessage(mContext.getResources().getString(R.string.loading));
        this.dialog.setIndeterminate(true);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }

    protected Wrapper doInBackground(String... urlAdress) {
        Wrapper w = new Wrapper();
        HttpRequest request = HttpRequest.get(urlAdress[0]);
        try {
            JSONObject mainObject = new JSONObject(request.body());
            if (mainObject.getString("success").equals("true")){

                String nick = mainObject.getString("nick");
                String avatar = mainObject.getString("avatar");
                String color = mainObject.getString("color");
                String birthday = mainObject.getString("birthday");
                // getInt throws JSONException when "sex" is missing or not numeric. That skips the
                // rest of the block, so no field is filled.
                Integer sex = mainObject.getInt("sex");
                String social_link = mainObject.getString("social_link");
                String user_description = mainObject.getString("user_description");

                Bitmap avatarBitmap = null;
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

                w.nick = nick;
                w.avatar = avatarBitmap;
                w.color = color;
                w.urlAvatar = avatar;
                w.birthday = birthday;
                w.sex = sex;
                w.socilLink = social_link;
                w.userDescription = user_description;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return w;
    }

    protected void onPostExecute(Wrapper w) {
        super.onPostExecute(w);

        Picasso.with(this.mContext).load(w.urlAvatar).transform(new CircleTransform()).into(bmImage);
        bmtext.setText(w.nick);
        // The color arrives without '#'. For example, "ff8800" is shown as "#FF8800" and also used
        // as the text color. It is null when the request failed, so this step is skipped.
        if (w.color !=null){
            mNickColor.setText("#"+w.color.toUpperCase());
            mNickColor.setTextColor(Color.parseColor("#"+w.color));
        }
        pDate.setText(w.birthday);
        // sex is used as the child index in the RadioGroup: 0 checks the first button and 1 checks
        // the second.
        if (w.sex != null) {
            RadioButton t = (RadioButton)pRG.getChildAt(w.sex);
            t.setChecked(true);
        }
        mSocialLink.setText(w.socilLink);
        mUserDescription.setText(w.userDescription);
        // The dialog is dismissed only after every view has been filled.
        this.dialog.dismiss();
    }
}
