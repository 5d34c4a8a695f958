/*
 * Builds a scrolling login screen whose colors, texts, optional country spinner and link actions
 * all come from a SayUILoginInterface model. The login button passes the typed credentials to the
 * model. Every constructor sets loginModel before calling initViews, because initViews reads
 * colors and texts from it throughout. initViews inflates the layout into a new ScrollView held in
 * rootView and keeps the logo, fields, table and button in fields. Delayed focus handlers use
 * those fields to scroll the form into view. viewWillDisappear hides the keyboard, and
 * viewDidAppear raises a hook through the global ReactorController.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUILoginInterface;
import com.re4ctor.Console;
import com.re4ctor.ReactorController;
import com.re4ctor.ui.ReactorUIController;

import java.util.HashMap;
import java.util.Locale;

public class SayUILoginViewController extends SayUIViewController {
    /**
     * Assigned in every constructor before initViews runs; getModel returns it, and every click
     * handler in this class forwards to it.
     */
    public SayUILoginInterface loginModel;
    private ImageView imgLogo;
    private Drawable logoImage;
    private EditText username;
    private EditText password;
    private Button btnLogin;
    /**
     * One listener that acts only on the view whose id is login_btn; taps on any other view it is
     * attached to do nothing.
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.login_btn) {
                // The username is lowercased with the English locale and trimmed, so " Alice "
                // becomes "alice"; a fixed locale keeps the case mapping the same on every device.
                // The password is sent exactly as typed.
                loginModel.login(username.getText().toString().toLowerCase(Locale.ENGLISH).trim(),
                        password.getText().toString());
            }
        }
    };
    private View divider;
    private TableLayout tableLayout;

    /**
     * logoImage must be stored before initViews, because initViews scales it into the logo view;
     * the other constructors leave it null, so their logo view gets a null drawable.
     */
    public SayUILoginViewController(Context context, SayUILoginInterface model, Drawable logoImage) {
        super(context);
        loginModel = model;
        this.logoImage = logoImage;
        initViews(context, null);
    }

    /* Without a model argument the context is the model, as a host Activity that implements it. */
    public SayUILoginViewController(Context context) {
        super(context);
        // The cast throws ClassCastException when the context does not implement
        // SayUILoginInterface.
        loginModel = (SayUILoginInterface) context;
        initViews(context, null);
    }

    public SayUILoginViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        loginModel = (SayUILoginInterface) context;
        initViews(context, attrs);
    }

    public SayUILoginViewController(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
        initViews(context, attrs);
    }

    /**
     * Every subview is looked up inside rootView after inflation, so this must run after rootView
     * is replaced with the new ScrollView and after loginModel is set.
     */
    private void initViews(Context context, AttributeSet attrs) {
        rootView = new ScrollView(context);
        rootView.setBackgroundColor(loginModel.getColorForIdentifier("C10"));
        rootView.setVerticalFadingEdgeEnabled(false);
        ((ScrollView) rootView).setFillViewport(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);
        rootView.setPadding(0, 0, 0, 0);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.say_ui_login_layout, rootView);
        RelativeLayout login_container = rootView.findViewById(R.id.login_container);
        // Left padding uses the horizontal margin; the top, right and bottom padding all use the
        // vertical margin dimension.
        login_container.setPadding((int) context.getResources().getDimension(R.dimen.activity_horizontal_margin), (int) context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int) context.getResources().getDimension(R.dimen.activity_vertical_margin));

        tableLayout = rootView.findViewById(R.id.table_user);
        setGradientColorsWithStroke(tableLayout, 1, blackColor, whiteColor);


        imgLogo = rootView.findViewById(R.id.logo_image);
        // A null or non-bitmap logo comes back unchanged from scaleLogoImage.
        Drawable scaledLogo = scaleLogoImage(logoImage, context);
        imgLogo.setImageDrawable(scaledLogo);


        /* Username & Password */
        username = rootView.findViewById(R.id.username);
        password = rootView.findViewById(R.id.password);

        setCustomFontForView(context, username);
        setCustomFontForView(context, password);

        username.setHintTextColor(loginModel.getColorForIdentifier("C3"));
        password.setHintTextColor(loginModel.getColorForIdentifier("C3"));
        username.setTextColor(blackColor);
        password.setTextColor(blackColor);
        username.setHint(loginModel.getTextForIdentifier("login.userid"));
        password.setHint(loginModel.getTextForIdentifier("login.password"));

        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus) {
                    // The scroll runs 750 ms after focus is gained, so it measures the layout as
                    // it stands then rather than at the moment of the focus change. btnLogin is
                    // assigned further down initViews, and this runnable only runs after a focus
                    // change, when the field is already set.
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If everything from the logo top to the button bottom fits in the
                            // viewport, it scrolls to the logo so all of it shows. Otherwise it
                            // scrolls to the table top, but only when the button or the table is
                            // cut off.
                            if(willLogoAndLoginbtnFit()){
                                rootView.scrollTo(0, imgLogo.getTop());
                            } else if(!isViewCompletelyVisible(btnLogin) || !isViewCompletelyVisible(tableLayout)) {
                                rootView.scrollTo(0, tableLayout.getTop());
                            }
                        }
                    }, 750);
                }
            }
        });
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus) {
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(willLogoAndLoginbtnFit())
                                rootView.scrollTo(0, imgLogo.getTop());
                            else if(!isViewCompletelyVisible(btnLogin) || !isViewCompletelyVisible(tableLayout)) {
                                // password.getBottom is relative to its parent, so the offset is
                                // added to the table top. For example, a table top of 400 and a
                                // password bottom of 120 scroll to 520, which is further down than
                                // the username case.
                                rootView.scrollTo(0, tableLayout.getTop() + password.getBottom());
                            }
                        }
                    }, 750);
                }
            }
        });

        setCursorColor(username, loginModel.getColorForIdentifier("C8"));
        setCursorColor(password, loginModel.getColorForIdentifier("C8"));



        divider = rootView.findViewById(R.id.divider);
        divider.setBackgroundColor(blackColor);

        // May return null; in that case no row is built and the country table is hidden further
        // down.
        Spinner countrySelect = loginModel.getCountrySpinner(context, getTypeFace(context));

        TableLayout table_countrySelect = rootView.findViewById(R.id.table_country_select);
        setGradientColorsWithStroke(table_countrySelect, 1, blackColor, whiteColor);
        if (countrySelect != null) {

            /* add spinner to tablerow */
            TableRow tableRow = new TableRow(context);
            // A fresh id from ReactorUIController keeps the dynamically created row distinct from
            // the inflated views.
            tableRow.setId(ReactorUIController.getNextUniqueViewId());
            tableRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // Width 0 with weight 1 makes the spinner take the whole row width.
            TableRow.LayoutParams params2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            countrySelect.setLayoutParams(params2);
            countrySelect.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.spinner_ab_default_holo_light));
            // Ten dp of padding on each side, converted to pixels for the current screen density.
            countrySelect.setPadding(getDpInPx(context, 10), getDpInPx(context, 10), getDpInPx(context, 10), getDpInPx(context, 10));
            tableRow.addView(countrySelect);

            /* add tablerow to tablelayout */
            table_countrySelect.addView(tableRow);
        }
        TextView terms_and_privacy = rootView.findViewById(R.id.terms_and_privacy);
        terms_and_privacy.setTextColor(loginModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, terms_and_privacy);
        // The terms text is HTML; setTextViewHTML reroutes its links to the model's openURL and
        // colors them like the surrounding text.
        setTextViewHTML(terms_and_privacy, loginModel.getTextForIdentifierWithHtml("login.accept_terms_privacy"),
                loginModel.getColorForIdentifier("C3"));

        if (countrySelect == null) {
            table_countrySelect.setVisibility(View.GONE);
        } else {
            table_countrySelect.setVisibility(View.VISIBLE);
        }
        /* LOGIN BUTTON */
        btnLogin = rootView.findViewById(R.id.login_btn);
        btnLogin.setText(loginModel.getTextForIdentifier("login.button"));
        btnLogin.setTextColor(loginModel.getColorForIdentifier("C6"));
        btnLogin.setOnClickListener(onButtonClickListener);
        setCustomFontForView(context, btnLogin);
        setGradientColorsWithShadow(btnLogin, loginModel.getColorForIdentifier("C1"), loginModel.getColorForIdentifier("C1"));

        /* CUSTOM LINK 1 */
        TextView customLink = rootView.findViewById(R.id.custom_link);
        customLink.setTextColor(loginModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, customLink);
        String text = loginModel.getTextForIdentifier("login.custom_link");
        SpannableString ss = new SpannableString(text);
        // The underline covers the whole text with span flags 0. The same pattern is used for
        // every link below.
        ss.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        customLink.setText(ss);
        customLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginModel.customLink();
            }
        });
        // The default is true, so this link stays hidden unless the content object explicitly sets
        // hide-custom-link to false.
        if (loginModel.getContentObject().getBooleanProperty("hide-custom-link", true))
            customLink.setVisibility(View.GONE);

        /* CUSTOM LINK 2 */
        TextView customLink2 = rootView.findViewById(R.id.custom_link2);
        customLink2.setTextColor(loginModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, customLink2);
        String text2 = loginModel.getTextForIdentifier("login.custom_link2");
        SpannableString ss2 = new SpannableString(text2);
        ss2.setSpan(new UnderlineSpan(), 0, text2.length(), 0);
        customLink2.setText(ss2);
        customLink2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginModel.customLink2();
            }
        });
        // Same rule as the first custom link: it is shown only when hide-custom-link2 is
        // explicitly false.
        if (loginModel.getContentObject().getBooleanProperty("hide-custom-link2", true))
            customLink2.setVisibility(View.GONE);

        /* FORGOT PASSWORD */
        TextView forgotPwd = rootView.findViewById(R.id.forgot_pwd);
        forgotPwd.setTextColor(loginModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, forgotPwd);
        String text3 = loginModel.getTextForIdentifier("login.link_help_centre");
        SpannableString ss3 = new SpannableString(text3);
        ss3.setSpan(new UnderlineSpan(), 0, text3.length(), 0);
        forgotPwd.setText(ss3);
        forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginModel.forgotPassword();
            }
        });
        // An empty text hides the link. The content flag below is checked afterwards, so it can
        // hide a non-empty link but never show an empty one.
        if (text3.equals("")) {
            forgotPwd.setVisibility(View.GONE);
        } else {
            forgotPwd.setVisibility(View.VISIBLE);
        }
        if (loginModel.getContentObject().getBooleanProperty("hide-forgot-password", false))
            forgotPwd.setVisibility(View.GONE);

        /* DEMO SURVEY */
        TextView demo = rootView.findViewById(R.id.demo);
        demo.setTextColor(loginModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, demo);
        String text4 = loginModel.getTextForIdentifier("login.button_demo_survey");
        SpannableString ss4 = new SpannableString(text4);
        ss4.setSpan(new UnderlineSpan(), 0, text4.length(), 0);
        demo.setText(ss4);
        demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginModel.openDemoSurvey();
            }
        });
        // The demo link is hidden when its text is empty or when the model reports a panel app;
        // hide-demo-link can then hide it as well.
        if (text4.equals("") || loginModel.isPanelApp()) {
            demo.setVisibility(View.GONE);
        } else {
            demo.setVisibility(View.VISIBLE);
        }
        if (loginModel.getContentObject().getBooleanProperty("hide-demo-link", false))
            demo.setVisibility(View.GONE);

        /* FAQ */
        TextView faq = rootView.findViewById(R.id.panel_faq);
        faq.setTextColor(loginModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, faq);
        String text6 = loginModel.getTextForIdentifier("login.link_faq");
        SpannableString ss6 = new SpannableString(text6);
        ss6.setSpan(new UnderlineSpan(), 0, text6.length(), 0);
        faq.setText(ss6);
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginModel.openPanelFaq();
            }
        });
        // The FAQ and privacy links depend only on their text being non-empty; no content flag is
        // read for them.
        if (text6.equals("")) {
            faq.setVisibility(View.GONE);
        } else {
            faq.setVisibility(View.VISIBLE);
        }
        /* PRIVACY POLICY */
        TextView privacy = rootView.findViewById(R.id.panel_terms_and_conditions);
        privacy.setTextColor(loginModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, privacy);
        String text7 = loginModel.getTextForIdentifier("login.link_privacy_policy");
        SpannableString ss7 = new SpannableString(text7);
        ss7.setSpan(new UnderlineSpan(), 0, text7.length(), 0);
        privacy.setText(ss7);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginModel.openPanelTermsAndConditions();
            }
        });
        if (text7.equals("")) {
            privacy.setVisibility(View.GONE);
        } else {
            privacy.setVisibility(View.VISIBLE);
        }

        //Display version, build and branch when the SHOW_BUILD meta-data flag is set
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            boolean debug = metaData.getBoolean("SHOW_BUILD", false);
            if(debug){
                String version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
                String branch = metaData.getString("UI_BRANCH", "N/A");
                // Missing keys fall back to "N/A" for the branch and "0" for the build number.
                String build = metaData.getString("UI_BUILD_NUMBER", "0");
                showBuild(version, branch, build, context, login_container);
                Console.println("YAY");
            }
        } catch (Exception e) {
            Console.println("NAY");
        }  }

    /**
     * Fits a bitmap logo to 70% of the screen width less twice the vertical margin, capping the
     * height at 30% of that width. Example: a 1080 px screen with 16 px padding gives 1048; a
     * 400x200 logo gets ratio 733.6/400 = 1.834, giving height 366.8 ≥ 314.4. The ratio then
     * becomes 314.4/200 = 1.572, producing 628x314. Small logos are scaled up too.
     */
    private Drawable scaleLogoImage(Drawable originalImage, Context context){

        if(originalImage != null && originalImage instanceof  BitmapDrawable) {
            Bitmap originalBitmap = ((BitmapDrawable) originalImage).getBitmap();

            int height = originalBitmap.getHeight();
            int width = originalBitmap.getWidth();

            double sizeOfImage;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            double widthDevice = displayMetrics.widthPixels;
            int paddingWidth = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
            widthDevice = widthDevice - (2 * paddingWidth);

            sizeOfImage = widthDevice * 0.7;

            // Fit to 70% of the usable width, but keep the height below 30% of it
            double ratio = sizeOfImage / width;

            // Reaching the height cap exactly (>=) also switches to the height-based ratio.
            if (ratio * height >= widthDevice*0.3) {
                ratio = (widthDevice * 0.3) / height;
            }

            int newWidth = (int) (width * ratio);
            int newHeight = (int) (height * ratio);
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            return new BitmapDrawable(context.getResources(), resizeBitmap);
        }
        return originalImage;
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags, so a tap calls
     * loginModel.openURL with the span's URL instead of the default link handling. The new span is
     * set before the old one is removed, while its start and end can still be read.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                loginModel.openURL(span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, String html, int linkColor) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every URLSpan over the whole converted text; with no links the loop does
        // nothing and the text is set as plain styled text.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setLinkTextColor(linkColor);
        text.setLinksClickable(true);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpans; without it the
        // links would not respond.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public SayUIInterface getModel() {
        return loginModel;
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
    // Only one view in a window holds focus, so at most one branch runs. It clears that field's
    // focus and hides the soft keyboard through the application's InputMethodManager.
    if (username.hasFocus()) {
        username.clearFocus();
        InputMethodManager imm = (InputMethodManager) loginModel.getCurrentApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
    } else if (password.hasFocus()) {
        password.clearFocus();
        InputMethodManager imm = (InputMethodManager) loginModel.getCurrentApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    }

    @Override
    public void viewDidAppear() {
        HashMap<String, Object> eventData = new HashMap<>();

        // Raises the sayUILoginViewDidAppear hook with an empty event map.
        ReactorController.reactorController.getHookManager().throwHook("sayUILoginViewDidAppear", eventData);
    }

    /**
     * Compares the span from the logo top to the button bottom with the ScrollView's hit-rect
     * height. Example: logo top 40, button top 900 and height 120 give 980, which is less than a
     * 1000 px viewport, so it returns true. getTop is measured within each view's own parent.
     */
    public boolean willLogoAndLoginbtnFit(){
        Rect scrollBounds = new Rect();
        this.rootView.getHitRect(scrollBounds);

        float topOfLogo = imgLogo.getTop();

        int distanceTopToBottomOfBtn = (int)(btnLogin.getTop() + btnLogin.getHeight() - topOfLogo);

        if(distanceTopToBottomOfBtn < (scrollBounds.bottom - scrollBounds.top)){
            return true;
        }
        else return false;
    }

    /**
     * Shifts the ScrollView bounds by the current scroll offset into content coordinates, then
     * requires the view's whole vertical extent inside them. Example: bounds 0–1000 with scrollY
     * 200 cover 200–1200; a view at y 1150 with height 80 ends at 1230, so it returns false.
     */
    public boolean isViewCompletelyVisible(View view) {
        Rect scrollBounds = new Rect();
        this.rootView.getHitRect(scrollBounds);

        float viewTop = view.getY();
        float viewBottom = view.getY() + view.getHeight();

        if (scrollBounds.top + this.rootView.getScrollY() <= viewTop && scrollBounds.bottom + this.rootView.getScrollY() >= viewBottom ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a small end-aligned text view with the version, build and branch to the top right of
     * the login container.
     */
    void showBuild(String version, String branch, String build, Context context, RelativeLayout layout){
        TextView showBuild = new TextView(context);
        showBuild.setText("Version: " + version + "\nBuildNr: " + build + "\nBranch: " + branch);
        // The size is in sp, the default unit of setTextSize.
        showBuild.setTextSize(10);
        showBuild.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        showBuild.setGravity(Gravity.END);
        // The view is added before its parameters are read, so the RelativeLayout parent supplies
        // RelativeLayout.LayoutParams for the cast and rules below; reading them earlier would
        // give null.
        layout.addView(showBuild);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) showBuild.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        showBuild.setLayoutParams(layoutParams);
    }
}
