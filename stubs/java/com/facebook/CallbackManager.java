// Stand-in for the Facebook SDK's CallbackManager, part of the Facebook sign-in service stand-in: the stand-in's login and share answer their callbacks directly, so no activity result is theirs.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** True when the result belonged to a Facebook login or share; never, with the stand-in. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
