package com.zalvolor.miai.host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's up navigation, which Robolectric answers with false. On a device the screens above the
 * parent finish and, as the parent has the standard launch mode, a new parent replaces the old
 * one: here the parent's intent goes out with CLEAR_TOP, which the Host carries out that way.
 * Everything else is left to Robolectric.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return true;
    }
}
