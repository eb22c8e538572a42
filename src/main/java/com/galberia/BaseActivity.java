package com.galberia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.Card;
import com.galberia.models.BottomBarTab;
import com.galberia.models.User;
import com.galberia.recreated.util.HelperBottomBar;
import com.galberia.services.CacheOnApp;
import com.galberia.services.Dialogs;
import com.galberia.utilities.BadgeUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * The base of the app's main screens. A screen built with setContentView(layout, hasDrawer)
 * gets the drawer (BaseDrawerActivity) and the bottom bar of tabs (addBottomBar) with their
 * badge counts, which are refreshed on resume and whenever a push notification arrives. The
 * layout is built again when the configuration (e.g. the locale) changes while the screen runs.
 */
public class BaseActivity extends BaseAuthenticationActivity {

    /**
     * What a store location is picked for (startLocationSelectorActivity); each has its own
     * request code, so the result reaches the matching onActivityResult case.
     */
    public enum CardAction {
        /**
         * A check-in at the location: request code 7006.
         */
        CHECKIN,
        /**
         * A redemption at the location: request code 7007.
         */
        REDEEM
    }

    /**
     * The application, set in onCreate.
     */
    protected GalberiaApplication mAppState;

    /**
     * Dialog helper of this screen, created in onCreate.
     */
    protected Dialogs mDialog;

    /**
     * The bottom bar built by addBottomBar; null on screens without one.
     */
    protected HelperBottomBar helperBottomBar;

    /**
     * The layout given to setContentView(int, boolean) and its drawer flag, kept to build the
     * screen again (reinitializeScreen). 0 when the screen set its content otherwise.
     */
    private int contentLayoutId;

    /**
     * The receipt picture asked of the camera app (takeReceiptPicture).
     */
    private File receiptPicture;
    private boolean hasDrawer;

    /**
     * Registered while the screen is resumed: each push notification goes to
     * onReceiveNotification.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveNotification(context, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppState = (GalberiaApplication) getApplicationContext();
        mDialog = new Dialogs(this);
        if (savedInstanceState != null && savedInstanceState.getString("receiptPicture") != null) {
            receiptPicture = new File(savedInstanceState.getString("receiptPicture"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (receiptPicture != null) {
            outState.putString("receiptPicture", receiptPicture.getAbsolutePath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter(Constants.RECEIVER_PUSH_NOTIFICATION_INTENT_FILTER);
            // The app's own broadcasts only; from API 33 the receiver must say so.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, filter);
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        setBadgeCounter();
        checkLogin(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            // Not registered, when registering failed in onResume.
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (contentLayoutId != 0) {
            reinitialize();
        }
    }

    /**
     * Sets the layout and builds the screen around it: the drawer when hasDrawer is true (the
     * layout's root is then the DrawerLayout), the bottom bar and fonts. The badges follow in
     * onResume, once the subclass has found its own views.
     */
    public void setContentView(int layoutResID, boolean hasDrawer) {
        this.contentLayoutId = layoutResID;
        this.hasDrawer = hasDrawer;
        setContentView(layoutResID);
        initializeViews();
    }

    /**
     * Builds what setContentView(int, boolean) adds to the layout. Runs again with the layout in
     * reinitializeScreen.
     */
    protected void initializeViews() {
        if (hasDrawer) {
            setDrawer();
        }
        View bottomBar = addBottomBar();
        ViewGroup footer = findViewById(R.id.llParentFooter);
        if (footer != null) {
            if (bottomBar == null) {
                footer.setVisibility(View.GONE);
            } else {
                // HelperBottomBar normally draws into the footer itself.
                if (bottomBar.getParent() == null) {
                    footer.addView(bottomBar);
                }
                footer.setVisibility(View.VISIBLE);
            }
        }
        setFontFamily();
    }

    /**
     * Sets up the drawer; only drawer screens (BaseDrawerActivity) have one.
     */
    protected void setDrawer() {
    }

    /**
     * Applies the screen's own fonts; none here.
     */
    protected void setFontFamily() {
    }

    /**
     * Refreshes what the screen shows of the current card; nothing here.
     */
    protected void updateCardView() {
    }

    /**
     * Builds the screen again from its layout (after a configuration change).
     */
    protected void reinitializeScreen() {
        setContentView(contentLayoutId, hasDrawer);
    }

    /**
     * Builds the screen again and redraws the card.
     */
    protected void reinitialize() {
        reinitializeScreen();
        setBadgeCounter();
        updateCardView();
    }

    /**
     * Builds the bottom bar: rewards, store locator, news and offers.
     *
     * @return the bar, or null for a screen without one
     */
    protected View addBottomBar() {
        helperBottomBar = new HelperBottomBar(this);
        helperBottomBar.addTab(bottomBarRecordRewards());
        helperBottomBar.addTab(bottomBarRecordStoreLocator());
        helperBottomBar.addTab(bottomBarRecordNewsAndOffers());
        return helperBottomBar.drawBottomBar(getBarType());
    }

    protected HelperBottomBar.BarType getBarType() {
        return HelperBottomBar.BarType.Images_WithText;
    }

    /**
     * The rewards tab: back to the rewards (home) screen.
     */
    protected BottomBarTab bottomBarRecordRewards() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                Intent intent = new Intent(launcherOnAuthFail());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        BottomBarTab tab = new BottomBarTab(R.drawable.rewards_icon, R.drawable.rewards_icon,
                ContextCompat.getColor(this, R.color.color_tab_nonsel), ContextCompat.getColor(this, R.color.color_tab_unselected),
                getString(R.string.str_bottombar_rewards), ContextCompat.getColor(this, R.color.theme_button_yellow), listener, false);
        tab.setRewardTab(true);
        return tab;
    }

    /**
     * The store locator tab.
     */
    protected BottomBarTab bottomBarRecordStoreLocator() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getString(R.string.INTENT_STORE_LOCATOR));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };
        return new BottomBarTab(R.drawable.location_icon, R.drawable.location_icon,
                ContextCompat.getColor(this, R.color.color_tab_nonsel), ContextCompat.getColor(this, R.color.color_tab_unselected),
                getString(R.string.str_locations), ContextCompat.getColor(this, R.color.theme_button_yellow), listener, false);
    }

    /**
     * The news and offers tab.
     */
    protected BottomBarTab bottomBarRecordNewsAndOffers() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getString(R.string.INTENT_NEWS_OFFERS));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };
        BottomBarTab tab = new BottomBarTab(R.drawable.news_icon, R.drawable.news_icon,
                ContextCompat.getColor(this, R.color.color_tab_nonsel), ContextCompat.getColor(this, R.color.color_tab_unselected),
                getString(R.string.news_and_offers), ContextCompat.getColor(this, R.color.theme_button_yellow), listener, false);
        tab.setNewsTab(true);
        return tab;
    }

    /**
     * Shows the badge counts on the bottom bar: separate reward and news counts when the app
     * badges other tabs, otherwise the user's total count.
     */
    protected void setBadgeCounter() {
        if (helperBottomBar == null) {
            return;
        }
        if (getResources().getBoolean(R.bool.allowBadgeforOtherTab)) {
            helperBottomBar.setBadgeCountOnRewardTab(BadgeUtils.getUserRewardBadgeCount(this));
            helperBottomBar.setBadgeCount(BadgeUtils.getUserNewsBadgeCount(this));
        } else {
            helperBottomBar.setBadgeCount(User.fetchBadgeCount(this));
        }
    }

    /**
     * A push notification arrived while the screen is on show.
     */
    protected void onReceiveNotification(Context context, Intent intent) {
        setBadgeCounter();
        updateCardView();
    }

    /**
     * Checks the session when the screen shows: a screen that needs a signed-in user
     * (finishOnAuthFail) is left when nobody is signed in.
     *
     * @param isCurrentScreen true when the check runs for the screen on show
     */
    protected void checkLogin(boolean isCurrentScreen) {
        if (isCurrentScreen && finishOnAuthFail() && GalberiaApplication.getAppliation().getCurrentUser() == null) {
            performLaunchOnAuthFail();
        }
    }

    /**
     * Opens the store list to pick the location of a check-in or a redemption. The list saves
     * the choice in the "current_user" preferences (location id, name, validation type) and
     * answers RESULT_OK under 7006 (CHECKIN) or 7007 (REDEEM).
     */
    protected void startLocationSelectorActivity(CardAction action) {
        Intent intent = new Intent(getString(R.string.INTENT_STORE_LIST));
        startActivityForResult(intent, action == CardAction.REDEEM ? 7007 : 7006);
    }

    /**
     * A store picked for a check-in (7006, saved by the store list in the "current_user"
     * preferences) that validates check-ins by image asks for a picture of the receipt (7005); the
     * picture's path is saved there under "image" and the check-in animation starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("current_user", MODE_PRIVATE);
        if (requestCode == 7006
                && getString(R.string.validation_image).equals(prefs.getString(getString(R.string.validation_type), null))) {
            if (checkForMultiplePunchhes()) {
                takeReceiptPicture();
            } else {
                showAlertDialog(this, getString(R.string.str_rewards), getString(R.string.galberia_message_MultilpeCheckin), null);
            }
        } else if (requestCode == 7005 && receiptPicture != null) {
            prefs.edit().putString(getString(R.string.image), receiptPicture.getAbsolutePath()).commit();
            mAppState.setValidationType(Card.ValidationType.IMAGE);
            startActivity(new Intent(getString(R.string.INTENT_GALBERIA_ANIMATION)));
        }
    }

    /**
     * Asks the camera app for a picture of the receipt, written to the app's temp folder.
     */
    protected void takeReceiptPicture() {
        File dir = getExternalFilesDir(getString(R.string.app_dir_temp));
        receiptPicture = new File(dir != null ? dir : getFilesDir(), "receipt.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getString(R.string.app_provider_authority), receiptPicture));
        startActivityForResult(intent, 7005);
    }

    /**
     * Whether the user may check in again now: no check-in is recorded yet, or the card's visit
     * period has passed since the last one.
     */
    protected boolean checkForMultiplePunchhes() {
        long checkinTime = CacheOnApp.getInstance().fetchCheckinTime();
        return checkinTime < 0
                || System.currentTimeMillis() - checkinTime > GalberiaApplication.getAppliation().getCurrentCard().getVisitPeriod();
    }

    /**
     * The message of a server error body: the first entry when the body is a JSON array, else
     * the body as it is.
     */
    protected String getErrorMsg(String errorMessage) {
        try {
            JSONArray errorArray = new JSONArray(errorMessage);
            if (errorArray.length() > 0) {
                errorMessage = errorArray.get(0).toString();
            }
        } catch (JSONException e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Shows a message; confirming it closes the screen unless the title reports an error.
     */
    protected void showInfoDialog(final String title, String message) {
        mDialog.showDialog(title, message, false, new Dialogs.DialogListner() {
            @Override
            public void onOkListner(String data) {
                if (title == null || !title.toLowerCase().contains("error")) {
                    finish();
                }
            }

            @Override
            public void onCancelListner() {
            }
        });
    }

    /**
     * Draws contents as a QR code of width x height pixels with the highest error correction
     * (black on white).
     *
     * @return the bitmap, or null for empty contents
     */
    protected Bitmap encodeAsBitmapWithErrorCorrection(String contents, int width, int height) throws WriterException {
        if (contents == null || contents.length() == 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
