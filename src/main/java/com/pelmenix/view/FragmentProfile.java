/*
 * Inflates the profile form and finds its avatar, nick, nick colour, birthday, sex, social link
 * and description views. It then hands those views and the activity to a ProfileTask started on
 * the profile URL. The view is returned at once and the task fills it in later.
 */
package com.pelmenix.view;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The profile form. ProfileTask fills it from /api/profile with the stored token, the same way
 * MainActivity's MyTask fills the drawer header.
 */
public class FragmentProfile extends Fragment {
    private View FragmentView;
    public SharedPreferences mPrefs;
    public ImageView mAvatar;
    public EditText mNick, mSocialLink, mUserDescription;
    public TextView mNickColor, pDate;
    public RadioGroup pRG;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        FragmentView = inflater.inflate(R.layout.fragment_profile, container, false);

        mAvatar = FragmentView.findViewById(R.id.pAvatar);
        mNick = FragmentView.findViewById(R.id.pNick);
        mNickColor = FragmentView.findViewById(R.id.pColor);
        pDate = FragmentView.findViewById(R.id.pBirthday);
        pRG = FragmentView.findViewById(R.id.pSex);
        mSocialLink = FragmentView.findViewById(R.id.pSocialLink);
        mUserDescription = FragmentView.findViewById(R.id.pDescription);

        // A missing token reads as an empty string, as in MainActivity.
        mPrefs = getActivity().getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
        String token = mPrefs.getString("token", "");

        // ProfileTask takes the views by position, so this argument order has to match its
        // constructor.
        ProfileTask pt = new ProfileTask(mAvatar, mNick, getActivity(), mNickColor, pDate, pRG, mSocialLink, mUserDescription);
        // The token goes into the query as stored, without URL encoding; it is the message
        // LoginActivity saved after a login.
        pt.execute("https://watchparty.example/api/profile?token=" + token);

        // The task's results are delivered on the main thread only after this method returns, so
        // the fields are still empty when the view first shows.
        return FragmentView;
    }
}
