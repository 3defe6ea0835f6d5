/*
 * Stand-in for the TV's window focus: Robolectric's Activity.getCurrentFocus answers only what a
 * test set, where Android answers the view that holds focus in the activity's window. This one
 * answers as Android does. Registered as a shadow in src/test/resources/robolectric.properties.
 */
package dev.mivaria.stubs;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class DeviceFocus extends ShadowActivity {
  @RealObject private Activity activity;

  @Implementation
  @Override protected View getCurrentFocus() {
    Window window = activity.getWindow();
    return window == null ? null : window.getCurrentFocus();
  }
}
