/*
 * Fills the invite-friends screen in bindViews. The description and code views are populated from
 * GalberiaApplication's current user and card only when a user exists. The tap-to-copy and share
 * listeners are attached in every case.
 */
package com.selnonex.piefivepizza;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.galberia.InviteFriendsActivity;
import com.galberia.application.GalberiaApplication;

public class CustomInviteFriendsActivity extends InviteFriendsActivity {

    TextView descriptionText, inviteCodeText2;
    View shareButton2;

    @Override
    protected void bindViews() {
        descriptionText = findViewById(R.id.InviteFrndDiscText);
        inviteCodeText2 = findViewById(R.id.InviteFrndInviteCode);
        shareButton2 = findViewById(R.id.InviteFrndShare);

        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            String shareInviteCodeDescription = GalberiaApplication.getAppliation().getCurrentCard().getShareInviteCodeDescription();
            String shareInviteCodeTitle = GalberiaApplication.getAppliation().getCurrentCard().getSharePromoCodeTitle();

            // The card's invite description is used when it is non-null and non-empty; otherwise
            // the promo-code title is used. In both cases the {{referral_code}}, {{first_name}}
            // and {{last_name}} placeholders are filled before the text is rendered as HTML. For
            // example, "Use {{referral_code}}" with code X1 becomes "Use X1".
            if (shareInviteCodeDescription != null && shareInviteCodeDescription.length() > 0) {
                descriptionText.setText(Html.fromHtml(shareInviteCodeDescription
                        .replace("{{referral_code}}", GalberiaApplication.getAppliation().getCurrentUser().getReferralCode())
                        .replace("{{first_name}}", GalberiaApplication.getAppliation().getCurrentUser().getFirstName())
                        .replace("{{last_name}}", GalberiaApplication.getAppliation().getCurrentUser().getLastName())));
            } else {
                descriptionText.setText(Html.fromHtml(shareInviteCodeTitle
                        .replace("{{referral_code}}", GalberiaApplication.getAppliation().getCurrentUser().getReferralCode())
                        .replace("{{first_name}}", GalberiaApplication.getAppliation().getCurrentUser().getFirstName())
                        .replace("{{last_name}}", GalberiaApplication.getAppliation().getCurrentUser().getLastName())));

            }
            // The code is padded with one space on each side for display; the copy handler trims
            // that padding off again.
            inviteCodeText2.setText(" " + GalberiaApplication.getAppliation().getCurrentUser().getReferralCode() + " ");
        }

        inviteCodeText2.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Copies whatever text the view currently shows, so with no current user it copies
                // the layout's default text.
                String copiedString = inviteCodeText2.getText().toString().trim();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clip gets an empty label. After copying, the tap-to-copy label switches to
                // the copied-to-clipboard string.
                ClipData clip = ClipData.newPlainText("", copiedString);
                clipboard.setPrimaryClip(clip);
                ((TextView) findViewById(R.id.InviteFrndTapToCopy)).setText(getString(R.string.str_copied_clipboard));
            }
        });

        shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is handed to the inherited popup method.
                callInviteFrndPopup();
            }
        });
    }
}
