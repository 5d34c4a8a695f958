package com.drabevan.say.ui.interfaces;

import android.app.Application;

import com.re4ctor.content.ContentObject;

/**
 * What every SayUI screen reads from its model: colours and texts by identifier, the screen's
 * content object and the running application.
 */
public interface SayUIInterface {

    int getColorForIdentifier(String identifier);

    String getTextForIdentifier(String identifier);

    ContentObject getContentObject();

    Application getCurrentApplication();
}
