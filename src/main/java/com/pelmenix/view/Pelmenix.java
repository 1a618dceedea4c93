package com.pelmenix.view;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.yandex.metrica.YandexMetrica;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * The application: activates the metrics library and holds the helpers that the screens share.
 * Titles, images and video sources travel as Base64 of UTF-8 text in the URL-safe alphabet
 * without padding, which URL-encoding leaves unchanged.
 */
public class Pelmenix extends Application {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetrica.activate(getApplicationContext(), getResources().getString(R.string.metrica_api_key));
    }

    public static boolean isBase64(String string) {
        if (string == null || !string.matches("[A-Za-z0-9_-]+")) {
            return false;
        }
        try {
            UTF8.newDecoder().decode(ByteBuffer.wrap(Base64.getUrlDecoder().decode(string)));
            return true;
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return false;
        }
    }

    public static String decodeBase64(String string) {
        return new String(Base64.getUrlDecoder().decode(string), UTF8);
    }

    public static String encodeBase64(String string) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(string.getBytes(UTF8));
    }

    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
