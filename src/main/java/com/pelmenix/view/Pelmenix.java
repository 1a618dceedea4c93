package com.pelmenix.view;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.yandex.metrica.YandexMetrica;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * The application: activates the metrics library and holds the helpers that the screens share.
 * Titles, images and video sources travel as Base64 of UTF-8 text in the URL-safe alphabet
 * without padding, which URL-encoding leaves unchanged.
 */
public class Pelmenix extends Application {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetrica.activate(getApplicationContext(), getResources().getString(R.string.metrica_api_key));
    }

    public static boolean isBase64(String string) {
        if (!string.matches("[A-Za-z0-9_-]+")) {
            return false;
        }
        try {
            UTF8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(string, FLAGS)));
            return true;
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return false;
        }
    }

    public static String decodeBase64(String string) {
        return new String(Base64.decode(string, FLAGS), UTF8);
    }

    public static String encodeBase64(String string) {
        return Base64.encodeToString(string.getBytes(UTF8), FLAGS);
    }

    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
