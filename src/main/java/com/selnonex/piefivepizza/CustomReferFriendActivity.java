/*
 * Customizes the refer-a-friend screen from the base activity. It shows the spin-kit dialog in
 * place of the progress dialog, lets the user pick one friend by tapping a row, and switches the
 * Done and Skip buttons to match. It can also replace the tip text with the card's message and
 * swap the header for a search bar.
 */
package com.selnonex.piefivepizza;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.ReferFriendActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;

import java.util.ArrayList;

public class CustomReferFriendActivity extends ReferFriendActivity {

    private ProgressDialog mProgressDialog;
    private RelativeLayout mSearchLayout;
    private RelativeLayout mHeader;

    @Override
    protected void showFriends(ArrayList<User> userList) {
        super.showFriends(userList);
        // With only one friend listed, Done shows and Skip hides right after the list loads,
        // whether or not that row is checked.
        if (adapter.getCount() == 1) {
            findViewById(R.id.Refer_btn_Done).setVisibility(View.VISIBLE);
            findViewById(R.id.Refer_btn_Skip).setVisibility(View.GONE);

        }
    }

    @Override
    public void dismissProgressDialog() {
        try {
            // Any failure while hiding the dialog is printed and ignored, so callers never see an
            // exception.
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isShowingProgressDialog() {
        try {
            return CustomSpinKitDialogUtility.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed check counts as no dialog showing.
            return false;
        }
    }

    @Override
    public void showProgressDialog(String title, String message, boolean isCancellable) {
        try {
            // Hides any open dialog first so that repeated calls don't stack spinners; the title
            // and message arguments are not used.
            CustomSpinKitDialogUtility.hideSpinKitDialog();
            CustomSpinKitDialogUtility.showSpinKitDialog(this, isCancellable, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        mHeader = (RelativeLayout) findViewById(R.id.header);

        TextView referFriendMessageTip = (TextView) findViewById(R.id.refer_friend_message_tip);
        // Sets the tip only when the card has a non-empty message; otherwise the layout's own text
        // stays.
        if(!TextUtils.isEmpty(GalberiaApplication.getAppliation().getCurrentCard().getReferFriendMessage())){
            referFriendMessageTip.setText(GalberiaApplication.getAppliation().getCurrentCard().getReferFriendMessage());
        }

        // Toggle the selected friend and switch between the Done and Skip buttons
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CheckBox cb = (CheckBox) view.findViewById(R.id.Refer_cb_Select);

                // Tapping a checked row clears the selection and brings Skip back. Tapping an
                // unchecked row stores that user's id and shows Done, replacing any id stored
                // earlier.
                if (cb.isChecked()) {
                    cb.setChecked(false);
                    selectedFriendId = null;
                    findViewById(R.id.Refer_btn_Done).setVisibility(View.GONE);
                    findViewById(R.id.Refer_btn_Skip).setVisibility(View.VISIBLE);

                } else {
                    cb.setChecked(true);
                    selectedFriendId = ((User) parent.getAdapter().getItem(position)).getUserId();
                    findViewById(R.id.Refer_btn_Done).setVisibility(View.VISIBLE);
                    findViewById(R.id.Refer_btn_Skip).setVisibility(View.GONE);
                }

                // Hides the empty-list message and redraws the list so checkbox states match the
                // adapter.
                findViewById(R.id.tv_empty_list_refer).setVisibility(View.GONE);
                friendListView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();

            }
        });

    }

    public void onSearchClick(View view) {
        // INVISIBLE keeps the header's space in the layout while the search bar is shown.
        mHeader.setVisibility(View.INVISIBLE);
        mSearchLayout.setVisibility(View.VISIBLE);
    }

    public void onSearchDoneClick(View view) {
        // GONE removes the search bar entirely once the header is visible again.
        mHeader.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.GONE);
    }

}
