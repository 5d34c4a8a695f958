/*
 * Shows the login screen as a host app would and provides the model and logo that the login tests
 * share. The start test builds an Activity under Robolectric's native graphics at 360 by 720 dp,
 * mdpi. It sets the controller's rootView as content, drives the activity to visible with window
 * focus, and calls viewDidAppear. It then focuses the user id field, draws the decor view into a
 * bitmap, writes it as a PNG under target and prints its path. The model keeps texts, properties,
 * a panel flag and countries in public fields that tests change before a screen is built, and
 * records each call it receives.
 */
package com.drabevan.say.ui.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUILoginViewController;
import com.drabevan.say.ui.interfaces.SayUILoginInterface;
import com.re4ctor.Console;
import com.re4ctor.content.ContentObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part: shows the login screen in an Activity under Robolectric and writes a picture
 * of it to target/login-example.png. Start it with: mvn -q test -Dtest=LoginExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi")
public class LoginExample {

    @Test
    public void start() throws Exception {
        // Created only, so the content view is set before start and resume, as an onCreate would
        // do.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        Activity activity = host.get();
        Model model = new Model(activity.getApplication());
        SayUILoginViewController controller = new SayUILoginViewController(activity, model, logo(activity));
        activity.setContentView(controller.rootView);
        // Brings the activity to visible with window focus, so the decor view is laid out and can
        // be drawn.
        host.start().resume().visible().windowFocusChanged(true);
        // The host calls viewDidAppear itself once the screen shows; the hook it throws is
        // printed.
        controller.viewDidAppear();
        // As a tap on the user id field would, so that its cursor shows.
        activity.findViewById(R.id.username).requestFocus();
        // Runs the work that is due now before drawing; the focus scroll, posted 750 ms later, is
        // not waited for.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view, so the whole window is captured.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path, resolved against the working directory the tests run in.
        File file = new File("target/login-example.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Console.println("Picture of the login screen: " + file.getAbsolutePath());
    }

    /* A plain solid logo, a BitmapDrawable so that the controller scales it. */
    public static BitmapDrawable logo(Context context) {
        // 400 by 100 gives the 4 to 1 ratio that the logo size tests trace.
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /*
     * The host app's model: texts, colours and countries, and every call it receives printed. It is
     * also a context, as a host Activity that is its own model would be.
     */
    public static class Model extends ContextWrapper implements SayUILoginInterface {
        /**
         * Identifiers missing from this map read as empty text through getOrDefault, which the
         * screen treats as a link to hide.
         */
        public HashMap<String, String> texts = new HashMap<>();
        /**
         * Wrapped in a new ContentObject on each getContentObject call, so changes made before
         * show() take effect.
         */
        public HashMap<String, String> properties = new HashMap<>();
        public boolean panelApp;
        /**
         * Three entries for the spinner; setting this to null makes getCountrySpinner return null.
         */
        public String[] countries = {"Denmark", "Norway", "Sweden"};
        /**
         * Each call the screen makes, in order, as the tests compare them.
         */
        public List<String> calls = new ArrayList<>();

        public Model(Application application) {
            super(application);
            texts.put("login.userid", "User id");
            texts.put("login.password", "Password");
            texts.put("login.button", "Log in");
            texts.put("login.accept_terms_privacy", "I accept the <a href=\"https://example.com/terms\">terms</a>"
                    + " and the <a href=\"https://example.com/privacy\">privacy policy</a>");
            texts.put("login.custom_link", "Custom link");
            texts.put("login.custom_link2", "Custom link 2");
            texts.put("login.link_help_centre", "Forgot password?");
            texts.put("login.button_demo_survey", "Try a demo survey");
            texts.put("login.link_faq", "FAQ");
            texts.put("login.link_privacy_policy", "Terms and conditions");
            // Only the two custom-link hide properties are set, both false, so those links show
            // unless a test changes them.
            properties.put("hide-custom-link", "false");
            properties.put("hide-custom-link2", "false");
        }

        private void call(String line) {
            // Prints each call as well as recording it, so a run shows what the screen asked of
            // its host.
            Console.println(line);
            calls.add(line);
        }

        public int getColorForIdentifier(String identifier) {
            // Any identifier not listed falls back to black.
            switch (identifier) {
                case "C1": return 0xFF1565C0;
                case "C3": return 0xFF455A64;
                case "C6": return Color.WHITE;
                case "C8": return 0xFFD81B60;
                case "C10": return 0xFFECEFF1;
                default: return Color.BLACK;
            }
        }

        public String getTextForIdentifier(String identifier) {
            return texts.getOrDefault(identifier, "");
        }

        public String getTextForIdentifierWithHtml(String identifier) {
            // The terms text keeps its anchor tags, which the screen turns into tappable spans.
            return getTextForIdentifier(identifier);
        }

        public ContentObject getContentObject() {
            return new ContentObject(properties);
        }

        public Application getCurrentApplication() {
            // The base context is the Application given to the constructor, so the cast holds.
            return (Application) getBaseContext();
        }

        public boolean isPanelApp() {
            return panelApp;
        }

        public Spinner getCountrySpinner(Context context, Typeface tf) {
            // The typeface argument is not applied; null countries give no spinner.
            if (countries == null) {
                return null;
            }
            Spinner spinner = new Spinner(context);
            spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countries));
            return spinner;
        }

        public void login(String uname, String pass) {
            call("login " + uname + " " + pass);
        }

        public void openURL(String url) {
            call("openURL " + url);
        }

        public void customLink() {
            call("customLink");
        }

        public void customLink2() {
            call("customLink2");
        }

        public void forgotPassword() {
            call("forgotPassword");
        }

        public void openDemoSurvey() {
            call("openDemoSurvey");
        }

        public void openPanelFaq() {
            call("openPanelFaq");
        }

        public void openPanelTermsAndConditions() {
            call("openPanelTermsAndConditions");
        }
    }
}
