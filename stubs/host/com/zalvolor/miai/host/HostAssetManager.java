package com.zalvolor.miai.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Android's resource lookup accepts a name written as a reference ("@drawable/name"), as
 * AboutFragment's image getter passes it; Robolectric's port of that lookup does not skip the
 * '@'. This host shadow does, and leaves everything else to Robolectric.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class HostAssetManager extends ShadowArscAssetManager14 {
    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr,
                name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}
