package org.landavel.steuertool;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@CapacitorPlugin(name = "LinkGuard")
public class LinkGuardPlugin extends Plugin {

  // Harte Obergrenze für die Länge der gesamten mailto-URI
  private static final int MAIL_MAX = 8000;
  // Einzige erlaubte Mail-Adresse
  private static final String MAIL = "kontakt@tool.example";

  // Exakte, hart kodierte Erlaubnisliste
  private static final Set<String> LINKS = new HashSet<>(Arrays.asList(
      "https://tool.example/",
      "https://tool.example/en/",
      "https://tool.example/steuertool-guide.html",
      "https://tool.example/en/steuertool-guide.html",
      "https://tool.example/steuertool-rechtliches.html#datenschutz",
      "https://tool.example/en/steuertool-rechtliches.html#privacy",
      "https://tool.example/spenden.html",
      "https://tool.example/en/spenden.html",
      "https://github.com/example-user/btc-steuertool"
  ));

  // Normal-Form eines https-Ziels —
  // groß+klein und %XX bleiben erhalten: case-/encoding-trickserie trifft nicht
  static String norm(Uri u) {
    String p = u.getEncodedPath();
    String r = u.getScheme() + "://" + u.getEncodedAuthority()
        + (p == null || p.isEmpty() ? "/" : p);
    if (u.getEncodedQuery() != null) r += "?" + u.getEncodedQuery();
    if (u.getEncodedFragment() != null) r += "#" + u.getEncodedFragment();
    return r;
  }

  // mailto nur: feste Adresse, nur subject/body
  static boolean mailOk(Uri u) {
    // The length limit covers the whole URI and is checked before anything is parsed.
    if (u.toString().length() > MAIL_MAX) return false;
    String sp = u.getEncodedSchemeSpecificPart();
    if (sp == null || u.getEncodedFragment() != null) return false;
    int q = sp.indexOf('?');
    // Empfänger dekodiert vergleichen, damit %XX-kodierte Adressen nicht vorbeirutschen
    String addr = Uri.decode(q < 0 ? sp : sp.substring(0, q));
    // Vergleich ohne Groß-/Kleinschreibung
    if (!MAIL.equals(addr.toLowerCase(Locale.ROOT))) return false;
    if (q >= 0) {
      // Empty pairs from "&&" or a trailing "&" are skipped. Any other field, such as cc or bcc,
      // rejects the whole link.
      for (String pair : sp.substring(q + 1).split("&")) {
        if (pair.isEmpty()) continue;
        String field = Uri.decode(pair.split("=", 2)[0]);
        if (!field.equals("subject") && !field.equals("body")) return false;
      }
    }
    return true;
  }

  @Override
  public Boolean shouldOverrideLoad(Uri url) {
    String scheme = url.getScheme() == null ? "" : url.getScheme();
    // Eigene App-Inhalte (localhost) lädt der WebView selbst
    if (scheme.equals("https") && "localhost".equals(url.getHost()) && url.getPort() == -1) {
      return null; // Standardverhalten des WebViews
    }
    Intent intent = null;
    if (scheme.equals("mailto") && mailOk(url)) {
      intent = new Intent(Intent.ACTION_SENDTO, url);
    } else if (scheme.equals("https") && LINKS.contains(norm(url))) {
      intent = new Intent(Intent.ACTION_VIEW, url);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
    }
    // Alles andere wird blockiert, ohne Nebenwirkung
    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        getContext().startActivity(intent);
      } catch (ActivityNotFoundException ignored) {
        // kein Empfänger (kein Mailer/Browser) — nichts tun, nicht crashen
      }
    }
    // Returns true for every other URL, so the WebView never loads it, even when no intent was
    // started.
    return true;
  }
}
