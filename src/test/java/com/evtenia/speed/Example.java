/*
 * Plays the host app by hand: it fills the settings screen as a user would, saves it, starts the
 * client and waits for its init. It then fetches each url given in -Durls through an OkHttp client
 * carrying EvteNiaInterceptor, and prints each status and body size. The typed addresses and ports
 * match stubs/DevServer.java's defaults, so a running DevServer prints the session request and any
 * reports.
 */
package com.evtenia.speed;

import static com.evtenia.speed.PzSettingsActivityTest.control;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host app's part against stubs/DevServer.java:
 * mvn -q test -Dtest=Example -Durls=URL[,URL...] [-Dpz=true] [-Dwhitelist=REGEX]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity settings = Robolectric.setupActivity(PzSettingsActivity.class);
        // 8811 and 56789 match DevServer's default session and metrics ports.
        PzSettingsActivityTest.type(settings, "127.0.0.1", "8811", "127.0.0.1", "56789");
        ((CheckBox) control(settings, 4)).setChecked(true);
        ((CheckBox) control(settings, 5)).setChecked(Boolean.getBoolean("pz"));
        // Index 7 is Save, which writes the preferences that the client reads.
        control(settings, 7).performClick();

        Context app = RuntimeEnvironment.getApplication();
        String whiteList = System.getProperty("whitelist");
        // Without -Dwhitelist the list is empty, so no url counts as whitelisted.
        EvteNiaClient client = whiteList == null ? EvteNiaClient.init(app) : EvteNiaClient.init(app, whiteList);
        // There is no time limit, so a dev server that accepts but never answers keeps this loop
        // waiting.
        while (!client.isInitValid()) {
            Thread.sleep(10);
        }
        System.out.println("session with the dev server: " + client.isInitOk() + ", use PZ: " + client.isEnabled());

        OkHttpClient okHttp = new OkHttpClient();
        okHttp.interceptors().add(new EvteNiaInterceptor());
        // An unset urls property gives one empty url, so -Durls has to be given.
        for (String url : System.getProperty("urls", "").split(",")) {
            Response response = okHttp.newCall(new Request.Builder().url(url).build()).execute();
            // bytes() reads the body to its end, which is when a recorded transfer gets reported.
            System.out.println(url + " -> " + response.code() + ", " + response.body().bytes().length + " bytes");
        }
    }
}
