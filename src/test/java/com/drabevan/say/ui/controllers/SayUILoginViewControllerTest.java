/*
 * Checks the login screen under Robolectric against the example model. Each test builds a fresh
 * controller over the same activity and model, puts its rootView in the activity, and runs pending
 * main-looper work before asserting. The model records every call the screen makes in its calls
 * list, so clicks, the login and link taps are checked by comparing that list. Texts, colours,
 * properties, the panel flag and countries are changed on the model before show() to steer what
 * the screen builds. The scroll tests advance the paused main looper by exact durations to meet
 * the delayed scroll.
 */
package com.drabevan.say.ui.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.example.LoginExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SayUILoginViewControllerTest {
    /**
     * The six text links, in the same order as the model calls that
     * eachTextLinkCallsItsModelMethod expects from clicking them.
     */
    private static final int[] LINKS = {R.id.custom_link, R.id.custom_link2, R.id.forgot_pwd, R.id.demo,
            R.id.panel_faq, R.id.panel_terms_and_conditions};
    private Activity activity;
    private LoginExample.Model model;
    private SayUILoginViewController controller;

    @Before
    public void setUp() {
        // A new activity and model for each test, so what one test changes in texts, properties or
        // countries never reaches the next.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        model = new LoginExample.Model(activity.getApplication());
    }

    private SayUILoginViewController show(BitmapDrawable logo) {
        // Each call builds a new controller whose rootView replaces the previous content view;
        // idling the main looper then runs layout and posted work, so sizes and visibility can be
        // read.
        controller = new SayUILoginViewController(activity, model, logo);
        activity.setContentView(controller.rootView);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private SayUILoginViewController show() {
        return show(LoginExample.logo(activity));
    }

    private <T extends View> T view(int id) {
        // Looks up views through the current controller's rootView, so it also works for a
        // controller that was never set as content.
        return controller.rootView.findViewById(id);
    }

    /* The logo's size on screen: usable width is the 320 px screen less two 16 px margins. */
    private int[] logoSize() {
        // Reads the bitmap back out of the ImageView, so the sizes are those the controller scaled
        // the logo to, not the view's bounds.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view(R.id.logo_image)).getDrawable()).getBitmap();
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    @Test
    public void showsTheScreenInTheModelsTextsAndColours() {
        show();
        EditText username = view(R.id.username);
        EditText password = view(R.id.password);
        Button button = view(R.id.login_btn);
        // The C identifiers go through the model's getColorForIdentifier, so each expected colour
        // is the model's own value.
        assertEquals(model.getColorForIdentifier("C10"), ((ColorDrawable) controller.rootView.getBackground()).getColor());
        assertEquals("User id", username.getHint().toString());
        assertEquals("Password", password.getHint().toString());
        assertEquals(model.getColorForIdentifier("C3"), password.getCurrentHintTextColor());
        assertEquals(Color.BLACK, username.getCurrentTextColor());
        assertEquals(Typeface.SANS_SERIF, username.getTypeface());
        assertEquals("Log in", button.getText().toString());
        assertEquals(model.getColorForIdentifier("C6"), button.getCurrentTextColor());
        // Layer 1 of the button's background is the top to bottom gradient drawn over the shadow
        // in layer 0, and its first colour is the gradient's start colour.
        GradientDrawable buttonFill = (GradientDrawable) ((LayerDrawable) button.getBackground()).getDrawable(1);
        assertEquals(model.getColorForIdentifier("C1"), buttonFill.getColors()[0]);
        // The user table's background is a plain GradientDrawable whose fill is white.
        assertEquals(Color.WHITE, ((GradientDrawable) view(R.id.table_user).getBackground()).getColor().getDefaultColor());
        // The 400 by 100 example logo comes out 201 by 50, keeping its 4 to 1 ratio.
        assertTrue(Arrays.equals(new int[]{201, 50}, logoSize()));
    }

    @Test
    public void theConstructorsWithoutAModelTakeTheContextAsIt() {
        // The model is a ContextWrapper, so it also serves as the context; the controller is never
        // attached to a window, and lookups go through its rootView.
        controller = new SayUILoginViewController(model);
        assertEquals("User id", ((EditText) view(R.id.username)).getHint().toString());
        controller = new SayUILoginViewController(model, null);
        assertEquals("Log in", ((Button) view(R.id.login_btn)).getText().toString());
    }

    @Test
    public void capsTheLogoHeightAtThirtyPercentOfTheUsableWidth() {
        // A 100 by 400 bitmap: 30 percent of the 288 px usable width is 86.4, so the height
        // becomes 86, and the width, a quarter of that at 21.5, becomes 21.
        Bitmap tall = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        show(new BitmapDrawable(activity.getResources(), tall));
        assertTrue(Arrays.equals(new int[]{21, 86}, logoSize()));
    }

    @Test
    public void loginSendsTheLowerCasedTrimmedUserIdAndThePasswordAsTyped() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            show();
            ((EditText) view(R.id.username)).setText("  ADMIN.Id ");
            ((EditText) view(R.id.password)).setText(" Pass I ");
            view(R.id.login_btn).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        // Trimming gives ADMIN.Id, lowered to admin.id; the password keeps its spaces, which is
        // why two spaces separate the parts and a space ends the line.
        assertEquals(Arrays.asList("login admin.id  Pass I "), model.calls);
    }

    @Test
    public void addsTheCountrySpinnerRowOrHidesItsTable() {
        show();
        TableLayout table = view(R.id.table_country_select);
        // The spinner is the first view of the first row the controller adds to the table.
        Spinner spinner = (Spinner) ((TableRow) table.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, table.getVisibility());
        // One adapter entry for each of the model's three countries.
        assertEquals(3, spinner.getAdapter().getCount());

        // With no countries the model's getCountrySpinner returns null, and the table must then be
        // gone and hold no rows.
        model.countries = null;
        show();
        assertEquals(View.GONE, view(R.id.table_country_select).getVisibility());
        assertEquals(0, ((TableLayout) view(R.id.table_country_select)).getChildCount());
    }

    @Test
    public void aTappedTermsLinkOpensItsUrl() {
        show();
        TextView terms = view(R.id.terms_and_privacy);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("I accept the terms and the privacy policy", text.toString());
        // The anchor tags are gone from the shown text and no URLSpan is left, so a tap goes
        // through a ClickableSpan that routes to the model.
        assertEquals(0, text.getSpans(0, text.length(), URLSpan.class).length);
        // The second span is the privacy policy anchor; its tap reaches the model's openURL with
        // that anchor's href.
        links[1].onClick(terms);
        assertEquals(Arrays.asList("openURL https://example.com/privacy"), model.calls);
    }

    @Test
    public void eachTextLinkCallsItsModelMethod() {
        show();
        for (int id : LINKS) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
            // Every link must be visible before its click, since a gone view would not count as
            // shown.
            view(id).performClick();
        }
        assertEquals(Arrays.asList("customLink", "customLink2", "forgotPassword", "openDemoSurvey", "openPanelFaq",
                "openPanelTermsAndConditions"), model.calls);
    }

    @Test
    public void linksHideWhenTheirTextIsEmptyOrAsTheContentObjectsPropertiesDefault() {
        // Clearing the properties leaves every hide property absent, so the content object answers
        // with each default; the custom links keep their texts, so only those defaults can hide
        // them, while the other four links lose their texts.
        model.properties.clear();
        for (String id : new String[]{"login.link_help_centre", "login.button_demo_survey", "login.link_faq",
                "login.link_privacy_policy"}) {
            model.texts.put(id, "");
        }
        show();
        for (int id : LINKS) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    @Test
    public void linksHideByTheirPropertiesAndTheDemoLinkInAPanelApp() {
        // Only hide-custom-link is true, so custom_link2, whose property stays false, stays
        // visible.
        model.properties.put("hide-custom-link", "true");
        model.properties.put("hide-forgot-password", "true");
        // A panel app hides the demo link without any hide-demo-link property.
        model.panelApp = true;
        show();
        assertEquals(View.GONE, view(R.id.custom_link).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.custom_link2).getVisibility());
        assertEquals(View.GONE, view(R.id.forgot_pwd).getVisibility());
        assertEquals(View.GONE, view(R.id.demo).getVisibility());

        model.panelApp = false;
        // With the panel flag off, the property alone must now hide the demo link.
        model.properties.put("hide-demo-link", "true");
        show();
        assertEquals(View.GONE, view(R.id.demo).getVisibility());
    }

    @Test
    public void showsTheBuildLabelOnlyWhenShowBuildIsSet() {
        RelativeLayout container = show().rootView.findViewById(R.id.login_container);
        // The container's child count without the build label, the baseline for both later checks.
        int views = container.getChildCount();

        // Meta-data with a branch but no SHOW_BUILD must not add the label.
        Bundle metaData = new Bundle();
        metaData.putString("UI_BRANCH", "main");
        // The package info held by the shadow package manager is changed in place, so the next
        // controller reads this meta-data.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        container = show().rootView.findViewById(R.id.login_container);
        assertEquals(views, container.getChildCount());

        metaData.putBoolean("SHOW_BUILD", true);
        container = show().rootView.findViewById(R.id.login_container);
        // With SHOW_BUILD set, the label is added as the container's last child, its branch line
        // taken from UI_BRANCH.
        assertEquals(views + 1, container.getChildCount());
        assertEquals("Version: 1.0\nBuildNr: 0\nBranch: main",
                ((TextView) container.getChildAt(views)).getText().toString());
    }

    @Test
    public void focusScrollsToTheLogoAfter750ms() {
        show();
        // A scroll offset of 50 shows whether the delayed scroll has happened yet.
        controller.rootView.scrollTo(0, 50);
        view(R.id.username).requestFocus();
        // At 749 ms the scroll is still pending; one more millisecond brings the logo's top to the
        // top of the visible area.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(749));
        assertEquals(50, controller.rootView.getScrollY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(view(R.id.logo_image).getTop(), controller.rootView.getScrollY());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void passwordFocusScrollsPastTheTableWhenTheFormDoesNotFit() {
        show();
        view(R.id.password).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        // At 300 dp high the form does not fit, so the scroll goes to the password field's bottom,
        // measured from the table's top because the field lies inside the table.
        assertEquals(view(R.id.table_user).getTop() + view(R.id.password).getBottom(), controller.rootView.getScrollY());
    }

    @Test
    public void fitAndVisibilityChecksAtTheirEdges() {
        show();
        View logo = view(R.id.logo_image);
        View button = view(R.id.login_btn);
        int width = controller.rootView.getWidth();
        int logoToButton = button.getBottom() - logo.getTop();
        // The visible height is exactly the distance from the logo's top to the button's bottom,
        // which counts as not fitting; one pixel more fits.
        controller.rootView.layout(0, 0, width, logoToButton);
        assertFalse(controller.willLogoAndLoginbtnFit());
        controller.rootView.layout(0, 0, width, logoToButton + 1);
        assertTrue(controller.willLogoAndLoginbtnFit());

        // The button's bottom now lies below the visible height, so both of its edges can be met.
        controller.rootView.layout(0, 0, width, logoToButton);
        // Each pair is a scroll offset and whether the button should be fully visible: scrolled to
        // its top it is, one pixel further its top is cut; scrolled so its bottom meets the
        // visible bottom it is, one pixel less cuts its bottom.
        int[][] scrollAndVisible = {{button.getTop(), 1}, {button.getTop() + 1, 0},
                {button.getBottom() - logoToButton, 1}, {button.getBottom() - logoToButton - 1, 0}};
        for (int[] row : scrollAndVisible) {
            controller.rootView.scrollTo(0, row[0]);
            assertEquals(row[1] == 1, controller.isViewCompletelyVisible(button));
        }
    }

    @Test
    public void viewDidAppearThrowsItsHook() {
        show();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The hook manager prints each hook to standard output, so output is captured, and
        // System.out is restored in finally even if the call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            controller.viewDidAppear();
        } finally {
            System.setOut(out);
        }
        // The hook carries an empty data map.
        assertEquals("hook sayUILoginViewDidAppear {}", printed.toString().trim());
    }

    @Test
    public void viewWillDisappearTakesFocusOffTheFieldAndHidesTheKeyboard() {
        show();
        // A finger's tap puts the window in touch mode, where a cleared focus does not come back.
        controller.rootView.getViewRootImpl().touchModeChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each field in turn is focused and given the keyboard before the screen is told it goes.
        for (int id : new int[]{R.id.username, R.id.password}) {
            view(id).requestFocus();
            keyboard.showSoftInput(view(id), 0);
            controller.viewWillDisappear();
            assertFalse(view(id).hasFocus());
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
    }
}
