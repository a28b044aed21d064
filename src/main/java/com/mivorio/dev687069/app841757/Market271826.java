package com.mivorio.dev687069.app841757;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market271826 {
    public void runIntent(Context context) {
        final Resources resources = context.getApplicationContext().getResources();

        final String storeLink = resources.getString(R.string.Market271826_sublink);

        if(IntentHelper.isAmazonStore()) {
            // Build and starts the intent for Amazon Apps
            final String appId = IntentHelper.toAmazonAppId(storeLink);
            // An empty id leaves nothing to open, so a toast is shown instead.
            if(appId.length() > 0) {
                IntentHelper.openStoreLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(IntentHelper.isOtherStore()) {
            // Resolve the market link and start an intent for it
            String marketLink = IntentHelper.toOtherStoreLink(context, storeLink);
            // A null or empty link opens nothing and shows no message.
            if(marketLink != null && !marketLink.equals("")) {
                IntentHelper.openStoreLink(context, marketLink, marketLink);
            }

        } else {
            // Build and starts the intent for Google Play Store
            final String appId = storeLink;

            String primaryUrl = "market://";

            String fallbackUrl;
            if(appId.startsWith("details?") || appId.startsWith("developer?")) {
                fallbackUrl = "http://play.google.com/store/apps/";
            } else if(appId.startsWith("dev?")) {
                fallbackUrl = "https://play.google.com/store/apps/";
            } else {
                fallbackUrl = "http://play.google.com/store/";
            }

            primaryUrl += appId;
            fallbackUrl += appId;

            IntentHelper.openStoreLink(context, primaryUrl, fallbackUrl);
        }
    }
}
