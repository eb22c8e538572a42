/*
 * Dialogs callback that finishes the held activity when OK is confirmed and does nothing on
 * cancel.
 */
package com.galberia;

import com.galberia.services.Dialogs;

class NewsOffersV2Activity$6
  implements Dialogs.DialogListner
{
  NewsOffersV2Activity activity;

  NewsOffersV2Activity$6(NewsOffersV2Activity paramNewsOffersV2Activity)
  {
    this.activity = paramNewsOffersV2Activity;
  }
  
  /**
   * Cancelling keeps the screen open.
   */
  @Override
  public void onCancelListner() {}
  
  /**
   * The entered string is ignored.
   */
  @Override
  public void onOkListner(String paramString)
  {
    activity.finish();
  }
}
