/*
 * Adds nothing to CardGalberiaUtility beyond a constructor that passes the context on to it.
 */
package com.selnonex.piefivepizza.utilities;

import android.content.Context;

import com.galberia.models.CheckinDetails;
import com.galberia.utilities.CardGalberiaUtility;

public class CustomCardGalberiaUtility extends CardGalberiaUtility {
	private CheckinDetails mCheckinDetails  = null;
	public CustomCardGalberiaUtility(Context context) {
		super(context);
	}

}
