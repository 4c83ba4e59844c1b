/*
 * Stores a named value. "name" is required, "value" defaults to the empty string and "scope"
 * defaults to session. Session values sit in a static map shared by every view for the life of the
 * process, and "app" values go to a private SharedPreferences file. getSessionValue and
 * getAppPreferences are the read side.
 */
package com.dalrilio.viz.actions;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles the "set" action: stores value under name, in memory for the session (the default scope)
 * or in the app's SharedPreferences (scope "app"). [session] and [app] read them back.
 */
public class RFSetAction extends RFAction {
    /**
     * File name of the SharedPreferences that hold values stored with scope "app".
     */
    private static final String APP_PREFERENCES = "RFAppValues";
    /**
     * A ConcurrentHashMap, so it can be read and written from different threads without extra
     * locking.
     */
    private static final Map<String, String> sSessionValues = new ConcurrentHashMap<String, String>();

    public RFSetAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "set";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        String name = getProperties().getStringProperty("name", rfObject, null, sandbox);
        // The name is checked first, because a value cannot be stored without a key.
        if (name == null) {
            throw new RFActionException("set: name not specified");
        }
        String value = getProperties().getStringProperty("value", rfObject, "", sandbox);
        String scope = getProperties().getStringProperty("scope", rfObject, "session", sandbox);

        // Any scope other than "app", including a misspelled one, goes to the session map.
        if (scope.equals("app")) {
            // apply() writes to disk in the background, while the in-memory preferences show the
            // value at once.
            getAppPreferences(rfObject.getActivity()).edit().putString(name, value).apply();
        } else {
            sSessionValues.put(name, value);
        }
        return true;
    }

    /**
     * Returns null for a name that has not been set in this process.
     */
    public static String getSessionValue(String name) {
        return sSessionValues.get(name);
    }

    public static SharedPreferences getAppPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }
}
