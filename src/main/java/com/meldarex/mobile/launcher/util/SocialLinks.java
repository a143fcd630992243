/*
 * Builds the launcher's list of social links from string resources and opens them in an external
 * app. configured reads five fixed entries in a fixed order and passes each through add. add drops
 * any URL that fails isSafeUrl, so an empty or non-http resource simply hides that entry. open
 * applies the same check before sending a VIEW intent, and it reports a missing handler with a
 * toast instead of throwing.
 */
package com.meldarex.mobile.launcher.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.meldarex.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Retorna a lista de links configurados no projeto.
 */
public final class SocialLinks {

    /**
     * Immutable value holder. url is already trimmed, and iconRes is a drawable resource id.
     */
    public static final class Link {
        public final String name;
        public final String url;
        public final int iconRes;

        Link(String name, String url, int iconRes) {
            this.name = name;
            this.url = url;
            this.iconRes = iconRes;
        }
    }

    private SocialLinks() { }

    /**
     * Returns a new list on each call, holding zero to five entries in the declared order.
     */
    public static List<Link> configured(Context ctx) {
        ArrayList<Link> out = new ArrayList<>();

        add(out, "Discord", ctx.getString(R.string.mx_link_discord), R.drawable.mx_ic_discord);
        add(out, "Instagram", ctx.getString(R.string.mx_link_instagram), R.drawable.mx_ic_instagram);
        add(out, "YouTube", ctx.getString(R.string.mx_link_youtube), R.drawable.mx_ic_youtube);
        add(out, "TikTok", ctx.getString(R.string.mx_link_tiktok), R.drawable.mx_ic_tiktok);
        add(out, "Site oficial", ctx.getString(R.string.mx_link_site), R.drawable.mx_ic_link);

        return out;
    }

    private static void add(List<Link> out, String name, String url, int iconRes) {
        if (!isSafeUrl(url)) {
            return;
        }
        // Leading and trailing spaces from the resource are removed before the link is stored.
        out.add(new Link(name, url.trim(), iconRes));
    }

    public static boolean isSafeUrl(String url) {
        if (url == null) {
            return false;
        }
        String value = url.trim().toLowerCase(Locale.ROOT);
        return value.startsWith("https://") || value.startsWith("http://");
    }

    public static void open(Context ctx, String url) {
        if (!isSafeUrl(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            // NEW_TASK lets this work when ctx is not an Activity, such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, "Nenhum aplicativo para abrir o link.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
