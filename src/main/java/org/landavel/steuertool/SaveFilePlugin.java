package org.landavel.steuertool;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

  // Harte Obergrenze für die dekodierte Datei
  private static final int MAX = 50 * 1024 * 1024;
  // Nur ein Stamm + Punkt + erlaubte Endung — kein Pfad-Müll
  private static final Pattern NAME = Pattern.compile("^[\\w.-]{1,120}\\.(txt|csv|zip)$");

  // Dekodierte Datei, bis der Nutzer im System-Dialog ein Ziel gewählt hat
  private byte[] pending = null;

  @PluginMethod
  public void save(PluginCall call) {
    // Only one save runs at a time. The pending field holds the bytes until onPicked clears it.
    if (pending != null) { call.reject("Es ist bereits ein Speichern-Dialog offen"); return; }
    String name = call.getString("name", "");
    String b64 = call.getString("data");
    if (name == null || !NAME.matcher(name).matches()) { call.reject("Ungültiger Dateiname"); return; }
    // Höchstens die Base64-Länge der größten erlaubten Datei
    if (b64 == null || b64.isEmpty() || b64.length() > (MAX + 2) / 3 * 4) {
      call.reject("Datei zu groß oder leer");
      return;
    }
    final byte[] bytes;
    try { bytes = Base64.decode(b64, Base64.DEFAULT); }
    catch (IllegalArgumentException e) { call.reject("Daten unlesbar"); return; }
    if (bytes.length == 0 || bytes.length > MAX) {
      call.reject("Datei zu groß oder leer");
      return;
    }
    // Drops the Base64 string from the call data, so it is not kept alongside pending while the
    // call waits for the dialog result.
    call.getData().remove("data");
    pending = bytes;
    // MIME richtet sich nach der geprüften Endung
    String mime = name.endsWith(".zip") ? "application/zip"
        : (name.endsWith(".csv") ? "text/csv" : "text/plain");
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType(mime);
    i.putExtra(Intent.EXTRA_TITLE, name);
    // "onPicked" must match the name of the @ActivityCallback method.
    startActivityForResult(call, i, "onPicked");
  }

  // Entfernt ein von CREATE_DOCUMENT angelegtes Dokument, das leer geblieben ist.
  private void dropDocument(Uri uri) {
    boolean empty;
    try (Cursor c = getContext().getContentResolver()
        .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
      // Unbekannte Größe → überspringen (niemals unsicher löschen).
      empty = c != null && c.moveToFirst() && !c.isNull(0) && c.getLong(0) == 0;
    } catch (Exception ignored) {
      return;
    }
    if (!empty) return;
    try {
      DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
    } catch (Exception ignored) {
      // best-effort
    }
  }

  @ActivityCallback
  private void onPicked(PluginCall call, ActivityResult result) {
    byte[] data = pending;
    // Cleared before any return, so a later save is never blocked.
    pending = null;
    Uri uri = (result.getResultCode() == Activity.RESULT_OK
        && result.getData() != null) ? result.getData().getData() : null;
    if (call == null || data == null) {
      // Kein offener Aufruf oder keine Daten: angelegtes Dokument verwerfen
      if (uri != null) dropDocument(uri);
      if (call != null) {
        call.reject("Speichern abgebrochen — bitte erneut speichern");
        getBridge().releaseCall(call);
      }
      return;
    }
    try {
      JSObject ret = new JSObject();
      if (uri == null) { // Abbruch: Nutzer hat kein Ziel gewählt
        ret.put("saved", false);
        call.resolve(ret);
        return;
      }
      // "wt" truncates, so overwriting a longer existing file leaves none of its old bytes behind.
      try (OutputStream os = getContext().getContentResolver().openOutputStream(uri, "wt")) {
        if (os == null) throw new IOException("kein Ziel");
        os.write(data);
      } catch (Exception e) {
        dropDocument(uri); // angelegte Leer-Datei nicht verwaist zurücklassen
        call.reject("Speichern fehlgeschlagen: " + e.getMessage());
        return;
      }
      // Der tatsächliche Dateiname, wie ihn der Anbieter hinter dem Document-URI
      // führt; der Nutzer kann ihn im Dialog geändert haben. Best-effort, nie fatal.
      String saved = call.getString("name");
      try (Cursor c = getContext().getContentResolver()
          .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (c != null && c.moveToFirst() && c.getString(0) != null) saved = c.getString(0);
      } catch (Exception ignored) {
        // Namensabruf best-effort — fällt auf den angefragten Namen zurück
      }
      ret.put("saved", true);
      ret.put("name", saved);
      call.resolve(ret);
    } finally {
      // Releases the call on every path below, including cancel and write failure.
      getBridge().releaseCall(call);
    }
  }

  // Kein Plugin-Zustand wird gesichert.
  @Override
  protected Bundle saveInstanceState() { return null; }
}
