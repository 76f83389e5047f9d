/*
 * These Robolectric shadows let tab activities see MainTab as their parent and run Android's own
 * tab and animator code. The activity shadows form a chain so the getParent override reaches
 * ActivityGroup and TabActivity too. The other shadows are empty, or answer the sandbox check and
 * the geocoder with fixed results. TestGeocoder's addresses list is static and shared.
 */
package com.tencent.groupon;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows named in robolectric.properties. Robolectric's own shadows of ActivityGroup, TabActivity,
 * TabHost, TabSpec and ViewAnimator keep their state in lists of their own and start no tab's
 * activity; the ones here implement nothing, so Android's own code runs, as on a device, and the
 * tabs' activities start in MainTab's LocalActivityManager.
 */
public class TestShadows {
  /** Robolectric's activity, but with the parent that Android gave it: MainTab, for a tab's activity. */
  @Implements(Activity.class)
  public static class ParentedActivity extends ShadowActivity {
    @Implementation
    protected Activity getParent() {
      // Returns the mParent field that Android sets when it attaches the activity; for an activity
      // started on its own, this is null.
      return ReflectionHelpers.getField(realActivity, "mParent");
    }
  }

  /**
   * Extends ParentedActivity so that ActivityGroup and TabActivity, which are Activities, keep the
   * getParent override.
   */
  @Implements(ActivityGroup.class)
  public static class RealActivityGroup extends ParentedActivity {
  }

  @Implements(TabActivity.class)
  public static class RealTabActivity extends RealActivityGroup {
  }

  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {
  }

  @Implements(ViewAnimator.class)
  public static class RealViewAnimator extends ShadowViewGroup {
  }

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {
  }

  /** A local activity is no SDK sandbox activity; the check asks a package manager that can't answer. */
  @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
      isInAndroidSdk = false)
  public static class NoSdkSandbox {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
      return false;
    }
  }

  /** The device's geocoder: it answers every position with the address a test gave. */
  @Implements(Geocoder.class)
  public static class TestGeocoder {
    /**
     * Shared by every geocoder and never cleared here, so a test that fills it has to empty it
     * itself.
     */
    static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
      // Latitude, longitude and maxResults are ignored, so every position gets all the addresses,
      // even more than maxResults. A copy is returned so callers cannot change the shared list.
      return new ArrayList<>(addresses);
    }
  }
}
