/*
 * Replaces getParent for every Activity with a reflective read of the real activity's mParent
 * field, so the answer is whatever the framework set when the activity was attached.
 */
package com.fenlara.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix (Robolectric, not the app): getParent() answers the framework's mParent, so activities
 * embedded by MainActivity's LocalActivityManager see their group as on a device.
 */
@Implements(Activity.class)
public class ParentShadow extends ShadowActivity {
    @RealObject
    Activity real;

    @Implementation
    protected Activity getParent() {
        return ReflectionHelpers.getField(real, "mParent");
    }
}
