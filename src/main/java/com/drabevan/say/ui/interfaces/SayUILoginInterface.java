/*
 * Extends SayUIInterface with callbacks for credential login, password recovery, panel pages,
 * custom links, URLs and a demo survey, plus a country Spinner factory and identifier-keyed text
 * lookup.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Spinner;

public interface SayUILoginInterface extends SayUIInterface {

    void openPanelFaq();

    void forgotPassword();

    void login(String uname, String pass);

    boolean isPanelApp();

    void openPanelTermsAndConditions();

    void customLink();

    void customLink2();

    void openURL(String url);

    void openDemoSurvey();

    Spinner getCountrySpinner(Context context, Typeface tf);

    String getTextForIdentifierWithHtml(String identifier);
}
