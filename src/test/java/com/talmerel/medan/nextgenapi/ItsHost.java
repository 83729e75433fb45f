package com.talmerel.medan.nextgenapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthorizationManagementActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of an ITS login under Robolectric, for the tests and the example: the stand-in
 * server from stubs/, a browser on the device, the login page answered at the stand-in, and the
 * redirect and AppAuth's result handed back as Android would.
 */
public final class ItsHost {
    /** The stand-in's client and users, as stubs/its.properties gives them. */
    public static final Properties STAND_IN = new Properties();

    static {
        try (FileInputStream in = new FileInputStream("stubs/its.properties")) {
            STAND_IN.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ItsHost() {
    }

    /**
     * Starts the stand-in on the port of the token endpoint unless it answers already, and
     * registers a browser; call before the ITSAuth is built, since AppAuth picks its browser then.
     */
    public static synchronized void prepare(Context context) throws Exception {
        int port = Uri.parse(context.getString(R.string.tokenEndpoint)).getPort();
        if (!answers(port)) {
            // Its own process: a server inside the Robolectric sandbox resets TLS handshakes
            Process standIn = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/ItsStandIn.java", String.valueOf(port)).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            long end = System.currentTimeMillis() + 60000;
            while (!answers(port)) {
                if (!standIn.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("The ITS stand-in did not start");
                }
                Thread.sleep(100);
            }
        }
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        shadowOf(context.getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), info);
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * After ITSAuth.login(app): the browser posts the user's id and password on the login page,
     * the redirect goes to the activity that the manifest registers for it, and AppAuth's result
     * goes to app's onActivityResult. Returns that result.
     */
    public static Intent answerLogin(Activity app, String user, String password)
            throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(app).getNextStartedActivityForResult();
        ActivityController<AuthorizationManagementActivity> appAuth = Robolectric
                .buildActivity(AuthorizationManagementActivity.class, login.intent).setup();
        Uri page = shadowOf(appAuth.get()).getNextStartedActivity().getData();
        String redirect = follow(page, "username=" + Uri.encode(user) + "&password="
                + Uri.encode(password));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo receiver = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        Activity received = Robolectric.buildActivity(
                Class.forName(receiver.name).asSubclass(Activity.class), view).create().get();
        appAuth.newIntent(shadowOf(received).getNextStartedActivity()).pause().resume();
        ShadowActivity result = shadowOf(appAuth.get());
        shadowOf(app).receiveResult(login.intent, result.getResultCode(), result.getResultIntent());
        return result.getResultIntent();
    }

    /**
     * The browser: sends the page a form post, or a GET when form is null, and gives the address
     * it redirects to.
     */
    public static String follow(Uri page, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString())
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }

    /** Runs the main looper, where Volley and AppAuth call back, until done; at most 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No callback within 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
