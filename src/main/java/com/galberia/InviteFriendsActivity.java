/*
 * Shows the signed-in user's referral code with promotional text, copies the code to the clipboard
 * on tap, and offers sharing through a popup or a Facebook share dialog. onCreate binds views,
 * then creates callbackManager before setupFacebookShare registers the share callback on it.
 * onActivityResult forwards results to callbackManager so that callback fires. shareOnFacebook and
 * getInviteFrinedType override base-class hooks.
 */
package com.galberia;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galberia.application.GalberiaApplication;

public class InviteFriendsActivity extends BaseAuthenticationActivity {

	protected TextView discountText, inviteCodeText;
	protected View shareButton;
	protected CallbackManager callbackManager;
	protected ShareDialog shareDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		bindViews();
		callbackManager = CallbackManager.Factory.create();
		setupFacebookShare();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void bindViews() {
		discountText = (TextView) findViewById(R.id.InviteFrndDiscText);
		inviteCodeText = (TextView) findViewById(R.id.InviteFrndInviteCode);
		shareButton = (Button) findViewById(R.id.InviteFrndShare);
		// Without a current user, the code and promo text keep the layout's content, while the
		// copy and share listeners are still attached.
		if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
			String promoCode = GalberiaApplication.getAppliation().getCurrentCard().getSharePromoCodeTitle();
			final String shareInviteCodeDescription = GalberiaApplication.getAppliation().getCurrentCard()
					.getShareInviteCodeDescription();
			// A non-empty invite description takes priority over the promo title; if both are
			// empty, the promo text is left as in the layout.
			if(shareInviteCodeDescription != null && shareInviteCodeDescription.length() > 0) {
				showPromoText(shareInviteCodeDescription);
			} else {
				if (promoCode != null && promoCode.length() > 0) {
					showPromoText(promoCode);
				}	
			}
			inviteCodeText.setText(GalberiaApplication.getAppliation().getCurrentUser().getReferralCode());
		}
		inviteCodeText.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				String copyTextcode = inviteCodeText.getText().toString().trim();
				final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip gets an empty label and holds the trimmed visible text, so a signed-out
				// user copies whatever the layout shows.
				ClipData clip = ClipData.newPlainText("", copyTextcode);
				if (clip != null) {
					clipboard.setPrimaryClip(clip);
				}
				showCopiedToast();
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callInviteFrndPopup();
			}
		});
	}

	protected void setupFacebookShare() {
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

			@Override
			public void onSuccess(Sharer.Result result) {
				Toast.makeText(InviteFriendsActivity.this, getString(R.string.fb_share_success), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {
				String errMsg = null;
				// A null error, an empty message or the literal text null all fall back to the
				// generic error string.
				if (error == null || TextUtils.isEmpty(error.getMessage()) || error.getMessage().equalsIgnoreCase("null")) {
					errMsg = getString(R.string.generic_error);
				} else {
					errMsg = error.getMessage();
				}
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				showErrorAlertDialog(InviteFriendsActivity.this, getString(R.string.str_Error), errMsg, onClickListener);
			}
		});
	}

	/**
	 * Fills the referral code, first name and last name placeholders from the current user, then
	 * renders the result as HTML; for example, Use {{referral_code}} with code AB12 becomes Use
	 * AB12. Callers must ensure there is a current user, and String.replace throws if any of those
	 * fields is null.
	 */
	protected void showPromoText(String promoCode) {
		promoCode = promoCode.replace("{{referral_code}}", GalberiaApplication.getAppliation().getCurrentUser().getReferralCode());
		promoCode = promoCode.replace("{{first_name}}", GalberiaApplication.getAppliation().getCurrentUser().getFirstName());
		promoCode = promoCode.replace("{{last_name}}", GalberiaApplication.getAppliation().getCurrentUser().getLastName());
		discountText.setText(Html.fromHtml(promoCode));
	}

	protected void showCopiedToast() {
		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.str_copied_clipboard), Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected InviteType getInviteFrinedType(InviteType inviteFrinedType) {
		return InviteType.SHARE_POPUP;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This forwarding is what delivers the Facebook share result to the callback registered in
		// setupFacebookShare.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void shareOnFacebook(String fbShareMsg){
		// When the dialog cannot show link content, nothing happens and no message appears.
		// Otherwise the card's marketing link is shared with the message as its quote, and
		// AUTOMATIC lets the SDK choose the share UI.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(GalberiaApplication.getAppliation().getCurrentCard().getMarketingLink()))
				.setQuote(fbShareMsg)
				.build();
			shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
		}
	}
}
