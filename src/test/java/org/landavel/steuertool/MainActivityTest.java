package org.landavel.steuertool;

import static org.junit.Assert.assertEquals;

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

// Also the app's start (README): starts() prints what came up. The other tests start the app with app().
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  // Launches the manifest's launcher activity as Android does, on a device with a WebView package.
  static MainActivity app() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context c = RuntimeEnvironment.getApplication();
    Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    Class<?> main = Class.forName(launch.getComponent().getClassName());
    return (MainActivity) Robolectric.buildActivity(main.asSubclass(Activity.class), launch)
        .setup().get();
  }

  @Test
  public void starts() throws Exception {
    Bridge bridge = app().getBridge();
    for (Class<?> plugin : new Class<?>[]{LinkGuardPlugin.class, SaveFilePlugin.class}) {
      String id = plugin.getSimpleName().replace("Plugin", "");
      System.out.println("plugin " + id + ": " + bridge.getPlugin(id).getInstance().getClass().getName());
      assertEquals(plugin, bridge.getPlugin(id).getInstance().getClass());
    }
    System.out.println("app URL: " + bridge.getAppUrl());
    Resources res = RuntimeEnvironment.getApplication().getResources();
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field f : type.getFields()) {
        int id = f.getInt(null);
        assertEquals(type.getSimpleName() + "/" + f.getName(),
            res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'));
      }
    }
  }
}
