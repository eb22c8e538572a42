/*
 * Dialog button handler that dismisses the dialog and then finishes the activity given to its
 * constructor.
 */
package com.galberia;

import android.content.DialogInterface;

class NewsOffersV2Activity$5
  implements DialogInterface.OnClickListener
{
  NewsOffersV2Activity activity;

  NewsOffersV2Activity$5(NewsOffersV2Activity paramNewsOffersV2Activity)
  {
    this.activity = paramNewsOffersV2Activity;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    // The button index is ignored, so any button wired to this listener closes the screen.
    activity.finish();
  }
}
