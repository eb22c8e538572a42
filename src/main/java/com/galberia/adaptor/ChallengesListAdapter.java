/*
 * Shows challenges as badge tiles: each row gets a network icon, a background chosen by whether
 * the challenge is completed, and a "+N points" label. Icons load through Volley's ImageLoader.
 * The request queue is a single static instance created lazily from the application context and
 * shared by every adapter, while each adapter has its own small in-memory bitmap cache. Rows are
 * recycled through a ViewHolder kept in the view's tag. setArray swaps the backing list reference
 * without notifying observers.
 */
package com.galberia.adaptor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.collection.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.Challenge;

import java.util.ArrayList;

public class ChallengesListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<Challenge> arrChallenge;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;
    /**
     * Static, so it outlives any single adapter. Building it from the application context keeps
     * the static field from pinning an Activity.
     */
    private static RequestQueue sRequestQueue;
    private Activity activity;

    public ChallengesListAdapter(ArrayList<Challenge> arrChallenge, Activity activity) {
        setArray(arrChallenge);
        mInflater = LayoutInflater.from(activity);
        // All adapter instances share one Volley request queue bound to the application context.
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        mRequestQueue = sRequestQueue;
        this.activity = activity;
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {

            // This LruCache counts entries, not bytes, so it holds at most 10 bitmaps whatever
            // their size. Each adapter instance gets its own cache.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);


            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }


            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
    }

    private interface ItemPictureData{
        String getUrl();
    }

    private interface ItemPicture{

        ItemPictureData getData();
    }

    @Override
    public int getCount() {
        // Throws if setArray was given null.
        return arrChallenge.size();
    }

    @Override
    public Challenge getItem(int position) {
        return arrChallenge.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id, so ids are stable only while the list order is
        // unchanged.
        return position;
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Drawable mDrawable;
        try {
            ViewHolder holder;
            if (convertView != null) {
                /* There is a view, reuse it */
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.item_challenge, null);
                holder = new ViewHolder(convertView);
            }
            String sUrl = null;
            if (arrChallenge.get(position).isCompleted()) {
                sUrl = arrChallenge.get(position).getIconCompletedUrl();
                // Both branches load the same drawable; only the setter differs, because
                // setBackground exists only from API 16 and older devices need
                // setBackgroundDrawable.
                if(Build.VERSION.SDK_INT >= 16){
                    mDrawable=  activity.getResources().getDrawable(R.drawable.badges_completed);
                    holder.background.setBackground(mDrawable);
                }else{
                    mDrawable=  activity.getResources().getDrawable(R.drawable.badges_completed);
                    holder.background.setBackgroundDrawable(mDrawable);
                }
            } else {
                sUrl = arrChallenge.get(position).getIconUrl();
                if(Build.VERSION.SDK_INT >= 16){
                    mDrawable=  activity.getResources().getDrawable(R.drawable.badges_uncompleted);
                    holder.background.setBackground(mDrawable);
                }else{
                    mDrawable=  activity.getResources().getDrawable(R.drawable.badges_uncompleted);
                    holder.background.setBackgroundDrawable(mDrawable);
                }
            }

            holder.thumbnail.setImageUrl(sUrl, mImageLoader);
            // A gift count of 5 shows "+5 points"; the suffix is fixed text, not a string
            // resource.
            holder.points.setText("+" + arrChallenge.get(position).getGiftCount() + " points");

        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * Caches the three row views so getView avoids repeated lookups.
     */
    class ViewHolder {

        private TextView points;
        private NetworkImageView thumbnail;
        private RelativeLayout background;

        public ViewHolder(View base) {

            points = (TextView) base.findViewById(R.id.iv_challenge_points);
            thumbnail = (NetworkImageView) base.findViewById(R.id.iv_challenge_icon);
            // The launcher icon is shown while the image loads and when loading fails.
            thumbnail.setDefaultImageResId(R.drawable.launcher);
            thumbnail.setErrorImageResId(R.drawable.launcher);
            background = base.findViewById(R.id.rl_badges_bg);
            // Stores itself in the tag so getView can retrieve it when the row view is recycled.
            base.setTag(this);
        }
    }

    /**
     * Replaces the list reference only; the caller must trigger a refresh for the ListView to show
     * the new data.
     */
    public void setArray(ArrayList<Challenge> mArrayData) {

        arrChallenge = mArrayData;

    }

}
