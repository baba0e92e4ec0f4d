/*
 * Checks the link guard at two levels. The static helpers norm and mailOk are tested on parsed
 * URIs. The full path is tested through the bridge's WebViewClient, where each URL is either
 * loaded in the WebView, handed to an outside app through an intent, or dropped. The shadow
 * activity records any intent that gets started, so a null next activity proves that nothing left
 * the app.
 */
package org.landavel.steuertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinkGuardPluginTest {

  /**
   * Wraps the package-private static helper so the tests can pass plain strings.
   */
  private static String norm(String url) {
    return LinkGuardPlugin.norm(Uri.parse(url));
  }

  private static boolean mailOk(String url) {
    return LinkGuardPlugin.mailOk(Uri.parse(url));
  }

  @Test
  public void normKeepsCaseAndEncoding() {
    assertEquals("https://tool.example/", norm("https://tool.example"));
    assertEquals("https://Tool.example/en/", norm("https://Tool.example/en/"));
    // Host case and the percent-escape stay as written and are not decoded; only an empty path
    // gains a trailing slash.
    assertEquals("https://tool.example/%73penden.html", norm("https://tool.example/%73penden.html"));
  }

  @Test
  public void mailOkOnlyForTheAddressWithSubjectAndBody() {
    assertTrue(mailOk("mailto:kontakt@tool.example"));
    // An encoded and differently cased address is accepted, and so are empty query parts from "&&"
    // and a trailing "&".
    assertTrue(mailOk("mailto:KONTAKT%40Tool.Example?subject=a&&body=b&"));
    assertFalse(mailOk("mailto:other@tool.example?subject=a"));
    // A percent-encoded parameter name is rejected, just like a plain cc.
    assertFalse(mailOk("mailto:kontakt@tool.example?%62cc=x@y.example"));
    assertFalse(mailOk("mailto:kontakt@tool.example#x"));
    // A body of 8000 characters is rejected even though the address and parameter are allowed.
    assertFalse(mailOk("mailto:kontakt@tool.example?body=" + "a".repeat(8000)));
  }

  @Test
  public void webViewNavigationGoesThroughTheGuard() throws Exception {
    MainActivity app = MainActivityTest.app();
    BridgeWebViewClient client = app.getBridge().getWebViewClient();
    WebView webView = app.getBridge().getWebView();
    ShadowActivity device = shadowOf(app);
    // The app's own localhost page returns false, so the WebView loads it itself and no intent is
    // started.
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/index.html"));
    assertNull(device.getNextStartedActivity());

    String link = "https://tool.example/en/spenden.html";
    assertTrue(client.shouldOverrideUrlLoading(webView, link));
    // Intent has no value equality, so the expected and actual intents are compared through their
    // toUri(0) strings, including the BROWSABLE category and the NEW_TASK flag.
    assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).toUri(0), device.getNextStartedActivity().toUri(0));
    String mail = "mailto:kontakt@tool.example?subject=Hallo&body=Text";
    assertTrue(client.shouldOverrideUrlLoading(webView, mail));
    assertEquals(new Intent(Intent.ACTION_SENDTO, Uri.parse(mail)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .toUri(0), device.getNextStartedActivity().toUri(0));

    // Other hosts, plain http, a path that differs only in case and a mail with cc are all
    // consumed (true) but start nothing.
    for (String blocked : new String[]{"https://other.example/", "http://tool.example/",
        "https://tool.example/en/Spenden.html", "mailto:kontakt@tool.example?cc=x@y.example"}) {
      assertTrue(client.shouldOverrideUrlLoading(webView, blocked));
      assertNull(device.getNextStartedActivity());
    }

    // With checkActivities(true), starting an intent that nothing resolves throws; the guard still
    // consumes the link and records nothing.
    shadowOf(app.getApplication()).checkActivities(true); // no browser or mail app on the device
    assertTrue(client.shouldOverrideUrlLoading(webView, link));
    assertNull(device.getNextStartedActivity());
  }
}
