/*
 * Boots the real app under Robolectric and checks that both plugins are registered and that every
 * generated R field names its own resource. app() is shared by the other tests, so they all start
 * from the manifest's launcher activity in the same way.
 */
package org.landavel.steuertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// starts() is also the app's start (README): it prints what came up.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  // Launches the manifest's launcher activity as Android does, on a device with a WebView package.
  static MainActivity app() throws Exception {
    // Gives Robolectric a current WebView package so that code which reads the device's WebView
    // package finds one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context c = RuntimeEnvironment.getApplication();
    // The class comes from the manifest's launcher intent, so the cast fails if the launcher
    // activity is not MainActivity.
    Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    Class<?> main = Class.forName(launch.getComponent().getClassName());
    // setup() runs create, start and resume, so the bridge and its plugins exist when this
    // returns.
    return (MainActivity) Robolectric.buildActivity(main.asSubclass(Activity.class), launch)
        .setup().get();
  }

  @Test
  public void starts() throws Exception {
    Bridge bridge = app().getBridge();
    // Plugins are looked up by the names the bridge registered them under.
    Object guard = bridge.getPlugin("LinkGuard").getInstance(), save = bridge.getPlugin("SaveFile").getInstance();
    System.out.println("plugins: " + guard.getClass().getName() + ", " + save.getClass().getName()
        + "\napp URL: " + bridge.getAppUrl());
    assertTrue(guard instanceof LinkGuardPlugin && save instanceof SaveFilePlugin);
    Resources res = RuntimeEnvironment.getApplication().getResources();
    // For each nested R class and field, the resource behind the id must have that type and entry
    // name, with dots mapped to underscores as in the field names.
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field f : type.getFields()) {
        int id = f.getInt(null);
        assertEquals(type.getSimpleName() + "/" + f.getName(),
            res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'));
      }
    }
  }
}
