/*
 * Extends the rewards base screen as an abstract home screen for a points card: it loads the
 * user's check-ins, totals their available points and offers earn and redeem actions. Check-ins
 * are cached in checkinDetails2, and refreshContent reuses them unless the app state marks them
 * dirty. A pull-to-refresh marks them dirty and fetches again, and the refresh, success and error
 * paths share isPullRefreshing to stop the spinner. Earning asks for camera permission and
 * requires login. It then scans with request 7002 and stores the barcode in mAppState before the
 * animation. Redeeming opens a reusable popup once points reach REDEEM_LIMIT.
 */
package com.galberia;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.models.RedeemableItem;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.Alert;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;
import com.galberia.views.PointBaseCardView;
import com.galberia.views.ReddemPopUp;

import java.util.ArrayList;
import java.util.List;

public abstract class HomePointBasedActivity extends BaseRewardsActivity {

    /**
     * redeemDialog and redeemPopUp are built together on the first showRedeemPopup call and reused
     * afterwards.
     */
    protected Dialog redeemDialog;
    protected PointBaseCardView cardView = null;
    /**
     * Holds the last fetched check-ins; it is null until the first response, which forces
     * refreshContent to fetch.
     */
    protected ArrayList<CheckinDetails> checkinDetails2 = null;
    protected GalberiaLogin galberiaLogin;
    /**
     * Sum of getPointsAvailable over the applied check-ins. applyCheckins rebuilds it from zero,
     * and confirmRedeem compares it against REDEEM_LIMIT.
     */
    protected int pointsAvailable = 0;
    protected SwipeRefreshLayout pullRefreshLayout;
    protected ArrayList<RedeemableItem> redeemables;
    protected ReddemPopUp redeemPopUp = null;
    /**
     * True only between a pull-to-refresh gesture and the end of its fetch; applyCheckins and the
     * error listener clear it.
     */
    protected Boolean isPullRefreshing = Boolean.FALSE;

    @Override
    protected void updateScreen(boolean showDialog) {
        if (Util.hasInternetAccess(HomePointBasedActivity.this)) {
            if (showDialog) {
                // Pull-to-refresh calls this with false, so no progress dialog covers the spinner.
                showProgressDialog("", getString(R.string.fetching_details), false);
            }

            Response.Listener<ArrayList<CheckinDetails>> checkinsListener = new Response.Listener<ArrayList<CheckinDetails>>() {
                @Override
                public void onResponse(ArrayList<CheckinDetails> checkinDetails) {
                    dismissProgressDialog();
                    if (checkinDetails != null) {
                        checkinDetails2 = checkinDetails;
                        applyCheckins(checkinDetails);
                    }
                }
            };

            // When the user is logged out, no request is sent. An empty list goes through the
            // success listener, which dismisses the progress dialog and resets pointsAvailable to
            // 0.
            if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
                ArrayList<CheckinDetails> emptyCheckins = new ArrayList<>();
                cardView.setCheckinsArray(emptyCheckins);
                checkinsListener.onResponse(emptyCheckins);
                return;
            }

            Response.ErrorListener checkinsErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    // Errors stop the spinner and clear the flag but leave checkinDetails2 and
                    // pointsAvailable as they were. No dialog appears when isAuthorizationFailure
                    // returns true.
                    if (isPullRefreshing) {
                        pullRefreshLayout.setRefreshing(false);
                    }
                    isPullRefreshing = Boolean.FALSE;
                    if (!isAuthorizationFailure(error, true)) {
                        showAlertDialog(HomePointBasedActivity.this, null, new CustomVolleyError(error).getErrorMessage(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                    }
                }
            };
            CheckinDetails.getCheckins(HomePointBasedActivity.this, checkinsListener, checkinsErrorListener);

        } else {
            // When offline, no request is made; the alert is shown and any pull spinner is
            // stopped.
            Alert.showAlertView(HomePointBasedActivity.this);
            if (isPullRefreshing) {
                pullRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    protected void refreshContent() {
        // The redeem button is re-enabled on every refresh and must exist in the layout, since btn
        // is used without a null check.
        Button btn = (Button) findViewById(R.id.HomeScreen_B_GalberiaRedeem);
        btn.setEnabled(true);
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            // Check-ins are fetched again only when the app marks them dirty or none were fetched
            // yet. Otherwise the last fetched list is reused.
            boolean dirty = GalberiaApplication.getAppliation().isCheckinDirty();
            if (dirty || checkinDetails2 == null) {
                updateScreen(true);
            } else {
                applyCheckins(checkinDetails2);
            }
        } else {
            // When the user is logged out, nothing is fetched here.
            handleLoggedOut();
        }
    }

    @Override
    protected void setFontFamily() {
        
    }

    @Override
    protected void initializeViews() {
        super.initializeViews();
        defaultObjectsInitialization();
    }

    /**
     * Stops the spinner, stores the list in the application state and the card view, then recounts
     * points from zero. Check-ins with 30 and 45 available give 75, and an empty list gives 0.
     */
    protected void applyCheckins(ArrayList<CheckinDetails> checkinDetails) {
        if (isPullRefreshing) {
            pullRefreshLayout.setRefreshing(false);
        }

        isPullRefreshing = Boolean.FALSE;

        GalberiaApplication.getAppliation().setCheckinDetails(checkinDetails);

        cardView.setCheckinsArray(checkinDetails);

        pointsAvailable = 0;

        for (int i = 0; i < checkinDetails.size(); i++) {
            CheckinDetails checkin = checkinDetails.get(i);
            pointsAvailable += checkin.getPointsAvailable();
        }

    }

    protected void showRedeemPopup(int rewardPoints) {

        // Returns without showing anything when the current card has no redeemables.
        redeemables = GalberiaApplication.getAppliation().getCurrentCard().getRedeemables();
        if (redeemables == null || redeemables.size() == 0) {
            return;
        }
        if (redeemDialog == null) {
            redeemDialog = new Dialog(HomePointBasedActivity.this, R.style.dialog_transparent_bg);
            redeemPopUp = new ReddemPopUp(HomePointBasedActivity.this, 400, redeemables);
            redeemPopUp.setRedeemListener(new ReddemPopUp.OnRedeemListener() {

                @Override
                public void redeemPoints(int rewardId, int rewardPoints, String rewardName, int rewardValue) {
                    processsRedeem(rewardId, rewardPoints, rewardName, rewardValue);
                }

                private void processsRedeem(int rewardId, int rewardPoints, String rewardName, int rewardValue) {
                    // hide keeps the dialog for reuse on the next showRedeemPopup call, and the
                    // redeem animation then starts.
                    redeemDialog.hide();
                    startRedeemAnimationWithValue(rewardId, rewardPoints, rewardName, rewardValue);
                }
            });
            redeemDialog.setContentView(redeemPopUp.getRedeemItemView());
        }
        // Points are pushed to the popup on every call, so a reused popup sees the latest total.
        redeemPopUp.setRedeemablePoints(pointsAvailable);
        redeemDialog.show();

    }

    public void clickHandler(View view) {
        int id = view.getId();

        // Earn goes through the camera permission flow; redeem goes through confirmRedeem's point
        // check.
        if (id == R.id.HomeScreen_B_GalberiaEarn) {
            startPunchFlow();

        } else if (id == R.id.HomeScreen_B_GalberiaRedeem) {
            confirmRedeem();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when no drawer is open.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen, true);
        defaultObjectsInitialization();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            // 124 is the camera request code used by startPunchFlow.
            case 124:
                doPunch();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Alert.clearAlertView(HomePointBasedActivity.this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Connectivity is checked before super.onResume runs.
        if (!Util.hasInternetAccess(HomePointBasedActivity.this)) {
            Alert.showAlertView(HomePointBasedActivity.this);
            if (isPullRefreshing) {
                pullRefreshLayout.setRefreshing(false);
            }
        }

        super.onResume();
    }

    /**
     * With camera permission, goes straight to doPunch. Otherwise the stored
     * CAMERA_PERMISSION_DENIED flag decides between two paths. One is the system request with code
     * 124, answered in onPermissionsGranted. The other is a dialog pointing to settings.
     */
    protected void startPunchFlow() {
        if (GalberiaPermissions.hasPermissions(HomePointBasedActivity.this, Manifest.permission.CAMERA)) {
            doPunch();
        } else {
            boolean neverAskPermissionCamera = DeviceResourceHandler.getInstance(HomePointBasedActivity.this).getBooleanFromSharedPref(Constants.CAMERA_PERMISSION_DENIED, false);
            if (!neverAskPermissionCamera) {
                int REQUEST_CAMERA = 124;

                requestPermission(REQUEST_CAMERA, Manifest.permission.CAMERA);
            } else {
                int REQUEST_CAMERA = 124;
                showNeverAskCameraPermissionSettingDialog(REQUEST_CAMERA);
            }
        }
    }

    /**
     * Needs the content view set first, since every view is looked up by id and pullRefreshLayout
     * is used without a null check.
     */
    public void defaultObjectsInitialization() {
        cardView = (PointBaseCardView) findViewById(R.id.cardView);
        galberiaLogin = new GalberiaLogin(HomePointBasedActivity.this);
        pullRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.HomeScreen_SV_pull_refresh);
        pullRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_spinner_color);
        // A pull sets isPullRefreshing, marks check-ins dirty in mAppState and fetches without a
        // progress dialog.
        pullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                isPullRefreshing = Boolean.TRUE;
                mAppState.setCheckinDirty(true);
                updateScreen(false);
            }
        });
        pullRefreshLayout.getRootView();

    }

    protected void doPunch() {

        // Logged-out users are sent to login; onActivityResult starts the scan when request 7001
        // returns RESULT_OK.
        if (mAppState.getCurrentUser() == null) {
            startLogin();
        } else {
            startScan(Card.ValidationType.BAR_CODE, 7002);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 7001:
                // The invite code screen opens instead of the scan when three things hold: the
                // doShowInviteCode resource is on, the result is OK, and the data is flagged as
                // coming from the invite code screen.
                if (getResources().getBoolean(R.bool.doShowInviteCode) && data != null && data.getBooleanExtra("EXTRA_Intent_From_Invite_Code", false) && resultCode == RESULT_OK) {
                    Intent settingsIntent = new Intent(getString(R.string.INTENT_INVITE_CODE));
                    startActivity(settingsIntent);
                    return;
                }
                if (resultCode != RESULT_OK) {
                    return;
                }
                startScan(Card.ValidationType.BAR_CODE, 7002);
                break;
            case 7002:
                if (resultCode == RESULT_OK) {
                    // A store-list choice made in the scanner is handed to the base class as
                    // request 7006 instead of being treated as a barcode.
                    boolean isFromLocationList = data.getBooleanExtra("EXTRA_Intent_From_Location_List", false);
                    if (isFromLocationList) {
                        super.onActivityResult(7006, resultCode, data);
                        return;
                    }
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    mAppState.setValidationType(Card.ValidationType.BAR_CODE);
                    mAppState.setBarCode(scanResult);
                    if (cardView != null) {
                        // The animation starts 500 ms later when cardView exists, otherwise at
                        // once.
                        cardView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startGalberiaAnimation();
                            }
                        }, 500);
                    } else {
                        startGalberiaAnimation();
                    }
                } else if (resultCode == 9134) {
                    // Scanner asked for a rescan
                    startScan(Card.ValidationType.BAR_CODE, 7002);
                }
                // Other result codes, such as a cancel, do nothing.
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    protected void confirmRedeem() {
        // REDEEM_LIMIT is a string resource parsed as an int, so it must hold digits. With a limit
        // of 100, 75 points show the warning toast, and 100 or more open the popup.
        int redeemLimit = Integer.parseInt(getString(R.string.REDEEM_LIMIT));
        if (pointsAvailable >= redeemLimit) {
            showRedeemPopup(pointsAvailable);
        } else {
            Toast.makeText(HomePointBasedActivity.this, getString(R.string.str_redeem_warning), Toast.LENGTH_SHORT).show();
        }
    }
}
