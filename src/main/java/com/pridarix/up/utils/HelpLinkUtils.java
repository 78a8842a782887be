/*
 * Opens a band help link in an external viewer chosen by its link type and records the navigation
 * under the given group name. video_youku and web links use link_value as the full address,
 * video_youtube links append link_value to the base from NudgeUrl, and other types are only logged
 * as warnings; a null link does nothing.
 */
package com.pridarix.up.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.BandHelpLinks;
import com.pridarix.up.datamodel.SystemEvent;

public class HelpLinkUtils {
    
    private static final String TAG = HelpLinkUtils.class.getSimpleName();

    public static void openHelpLink(final Context context, final BandHelpLinks.HelpLink link, String groupName) {
        if (link != null) {
            switch (link.link_type) {
                case video_youku:
                case web:
                    openWebLink(context, link, groupName);
                    break;
                case video_youtube:
                    openYoutubeLink(context, link, groupName);
                    break;
                default:
                    JBLog.warn(TAG, "Unknown help link type: " + link);
                    break;
            }
        }
    }

    private static void openYoutubeLink(final Context context, final BandHelpLinks.HelpLink link, String groupName) {
        final Uri uri = Uri.parse(NudgeUrl.getYoutubeUrl() + link.link_value);
        // The navigation event is recorded after the activity starts, so if startActivity throws,
        // for example because nothing can handle the URI, no event is recorded.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        SystemEvent.navigateWebURLEvent(groupName, uri.toString());
    }

    private static void openWebLink(final Context context, final BandHelpLinks.HelpLink link, String groupName) {
        final Uri uri = Uri.parse(link.link_value);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        SystemEvent.navigateWebURLEvent(groupName, uri.toString());

    }
}
