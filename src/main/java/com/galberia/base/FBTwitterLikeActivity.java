package com.galberia.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galberia.ConfigCheckActivity;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.Card;

/**
 * Invites the user to follow the business on Facebook, Twitter and Instagram
 * (R.string.INTENT_FB_TWITTER, opened after a first check-in). The Facebook page and Twitter
 * handle come from the card, the Instagram page from R.string.instagram_page; a button whose page
 * is not set is hidden. The buttons call onClickHandler.
 * Started through R.string.INTENT_SOCIAL_SITES_INTEGRATION (as GetSocialActivity's buttons do),
 * with isFB, isTwitter or isInstaGram and that site's Facebook_Page, Twitter_Handle or
 * Instagram_Page, it opens that page at once and closes.
 */
public class FBTwitterLikeActivity extends ConfigCheckActivity {

    protected String facebookPage;
    protected String twitterHandle;
    protected String instagramPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb_twitter_like);

        Card card = GalberiaApplication.getAppliation().getCurrentCard();
        if (card != null) {
            facebookPage = card.getFbPage();
            twitterHandle = card.getTwitterHandle();
        }
        instagramPage = getString(R.string.instagram_page);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("isFB", false)) {
            openSiteAndClose(toUrl(intent.getStringExtra("Facebook_Page"), "https://www.facebook.com/"));
            return;
        } else if (intent.getBooleanExtra("isTwitter", false)) {
            openSiteAndClose(toUrl(intent.getStringExtra("Twitter_Handle"), "https://twitter.com/"));
            return;
        } else if (intent.getBooleanExtra("isInstaGram", false)) {
            openSiteAndClose(toUrl(intent.getStringExtra("Instagram_Page"), "https://www.instagram.com/"));
            return;
        }

        hideIfEmpty(R.id.btn_fb, facebookPage);
        hideIfEmpty(R.id.btn_twitter, twitterHandle);
        hideIfEmpty(R.id.btn_instagram, instagramPage);
    }

    private void hideIfEmpty(int buttonId, String page) {
        View button = findViewById(buttonId);
        if (button != null && TextUtils.isEmpty(page)) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the page of the tapped button (R.id.btn_fb, btn_twitter or btn_instagram).
     */
    public void onClickHandler(View v) {
        int id = v.getId();
        if (id == R.id.btn_fb) {
            openPage(toUrl(facebookPage, "https://www.facebook.com/"));
        } else if (id == R.id.btn_twitter) {
            openPage(toUrl(twitterHandle, "https://twitter.com/"));
        } else if (id == R.id.btn_instagram) {
            openPage(toUrl(instagramPage, "https://www.instagram.com/"));
        }
    }

    /**
     * A page given as a full address is used as it is; a name or handle ("@name") is appended
     * to the site's address.
     */
    private static String toUrl(String page, String site) {
        if (TextUtils.isEmpty(page)) {
            return null;
        }
        if (page.startsWith("http://") || page.startsWith("https://")) {
            return page;
        }
        return site + (page.startsWith("@") ? page.substring(1) : page);
    }

    private void openSiteAndClose(String url) {
        openPage(url);
        finish();
    }

    private void openPage(String url) {
        if (url == null) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }
}
