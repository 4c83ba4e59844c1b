/*
 * Implements the share action by sending the text property as plain text through a system chooser.
 * The chooser is titled by the title property, or by a string resource when no title is given.
 * When a social-network value is given, the intent is pinned to the first installed app whose
 * package or activity name contains that value, ignoring case. With no match, the chooser lists
 * every app that handles the send.
 */
package com.dalrilio.viz.actions;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dalrilio.viz.R;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

public class RFShareAction extends RFAction {

    public RFShareAction(String onOperation, String conditional) throws RFActionException {
        super(onOperation, conditional);
    }

    @Override
    public String getName() {
        return "share";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        // Stops without sharing when the base RFAction check returns false.
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String text = getProperties().getStringProperty("text", rfObject, null, sandbox);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");

        String title = getProperties().getStringProperty("title", rfObject,
                rfObject.getActivity().getString(R.string.share_to), sandbox);

        // target the first app whose package or activity name contains the social-network value
        String social = getProperties().getStringProperty("social-network", rfObject, null, sandbox);

        if (social != null) {
            // Matching runs only over apps that accept this plain-text send intent; for example, a
            // value of "Mail" matches a package name containing "mail".
            List<ResolveInfo> resInfo = rfObject.getActivity().getPackageManager()
                    .queryIntentActivities(sendIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    if (info.activityInfo.packageName.toLowerCase().contains(social.toLowerCase())
                            || info.activityInfo.name.toLowerCase().contains(social.toLowerCase())) {
                        // Setting the package limits the chooser to that single app.
                        sendIntent.setPackage(info.activityInfo.packageName);
                        break;
                    }
                }
            }
        }

        // The action reports success once the chooser is started, whatever the user then picks.
        Intent shareIntent = Intent.createChooser(sendIntent, title);
        rfObject.getActivity().startActivity(shareIntent);

        return true;
    }
}
