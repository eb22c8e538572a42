/*
 * Wraps AsyncHandler so that the pre- and post-execute steps are passed on to the given listener,
 * which is kept in this class's own field for that purpose. Exceptions thrown by the listener's
 * post step are printed and swallowed, while those from the pre step are not caught.
 */
package com.selnonex.piefivepizza.utilities;

import android.content.Context;

import com.galberia.services.AsyncHandler;

class CustomAsyncHandler extends AsyncHandler {
    private AsyncHandler.AsyncListner bgListner;

    public CustomAsyncHandler(Context context, String loadingMessage, AsyncListner bgListner) {
        super(context, loadingMessage, bgListner);
        this.bgListner = bgListner;

    }

    public CustomAsyncHandler(Context context, String loadingMessage, boolean isCancellable,
                              AsyncListner bgListner) {
        super(context, loadingMessage, isCancellable, bgListner);
        this.bgListner = bgListner;
    }

    @Override
    protected void onPostExecute(Void result) {

        try {
            bgListner.onPostExecute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        bgListner.onPreExecute();

    }


}
