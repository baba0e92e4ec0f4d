/*
 * Drives SaveFilePlugin through the bridge as the page would. A JSON message is posted to the
 * androidBridge interface. The loopers then run until the plugin launches the create-document
 * dialog, and the dialog's result is fed back to the activity. The Documents provider under
 * authority "docs" stands in for the chosen file. Each answer is read back from the last
 * JavaScript the bridge evaluated in the WebView.
 */
package org.landavel.steuertool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SaveFilePluginTest {

  // The device's documents behind the save dialog: files in the cache folder; "full" fails to write.
  public static class Documents extends ContentProvider {
    File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(columns);
      // Fills only the first requested column: SIZE gets the file length, and any other column
      // gets the file name.
      c.addRow(new Object[]{columns[0].equals(OpenableColumns.SIZE) ? file(uri).length() : file(uri).getName()});
      return c;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Opening "full" always throws, which simulates a disk that refuses the write.
      if (uri.getLastPathSegment().equals("full")) throw new FileNotFoundException("voll");
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public Bundle call(String method, String arg, Bundle extras) {
      // Every call is treated as deleteDocument and deletes the file named by EXTRA_URI; the
      // method name is not checked.
      file(extras.getParcelable(DocumentsContract.EXTRA_URI)).delete(); // deleteDocument
      return null;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private MainActivity app;
  /**
   * Increases with every save, so it is always the id of the latest call; rejectsAndCancels uses
   * it to check that the call was released.
   */
  private int callbackId;

  @Before
  public void start() throws Exception {
    app = MainActivityTest.app();
    Robolectric.setupContentProvider(Documents.class, "docs");
  }

  // The page's save call, run on the bridge's thread; returns the answer the page received.
  private String save(String name, String data) throws Exception {
    // The message has the same shape as a page call: type, callbackId, pluginId, methodName and
    // options.
    JSObject options = new JSObject().put("name", name).put("data", data);
    ((MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage(new JSObject().put("type", "message").put("callbackId", "" + ++callbackId)
            .put("pluginId", "SaveFile").put("methodName", "save").put("options", options).toString());
    return answer();
  }

  // The save dialog's answer, delivered back to the activity.
  private String pick(int resultCode, String document) {
    // Takes the intent the plugin started for a result and returns the chosen document as the
    // dialog's result data.
    Intent dialog = shadowOf(app).getNextStartedActivityForResult().intent;
    shadowOf(app).receiveResult(dialog, resultCode, new Intent().setData(Uri.parse("content://docs/" + document)));
    return answer();
  }

  private String answer() {
    // Plugin work runs on the bridge's own looper, so every looper is drained before the main one
    // delivers the answer.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    ShadowLooper.idleMainLooper();
    return shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  private File document(String name, String content) throws Exception {
    return Files.writeString(new File(app.getCacheDir(), name).toPath(), content).toFile();
  }

  @Test
  public void savesThroughTheDialog() throws Exception {
    // The old content is longer than the new, so the exact byte check below also proves that the
    // file was truncated.
    File doc = document("umsatz-1.csv", "alter, laengerer Inhalt");
    save("umsatz.csv", Base64.encodeToString("a;b\n".getBytes(), Base64.NO_WRAP));
    // The .csv name is expected to produce a text/csv create-document intent, with the requested
    // name as its title.
    assertEquals(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
        .putExtra(Intent.EXTRA_TITLE, "umsatz.csv").toUri(0), shadowOf(app).peekNextStartedActivity().toUri(0));
    // The reported name is the document actually chosen, umsatz-1.csv, and not the requested
    // umsatz.csv.
    assertTrue(pick(Activity.RESULT_OK, doc.getName()).contains("{\"saved\":true,\"name\":\"umsatz-1.csv\"}"));
    assertArrayEquals("a;b\n".getBytes(), Files.readAllBytes(doc.toPath()));
  }

  @Test
  public void rejectsAndCancels() throws Exception {
    String data = Base64.encodeToString(new byte[]{1}, Base64.NO_WRAP);
    // A name containing a path and an extension that is not accepted are both rejected before any
    // dialog opens.
    assertTrue(save("../a.txt", data).contains("Ungültiger Dateiname"));
    assertTrue(save("a.pdf", data).contains("Ungültiger Dateiname"));
    assertTrue(save("a.txt", "").contains("Datei zu groß oder leer"));
    // "A" is not a complete Base64 group, so decoding fails.
    assertTrue(save("a.txt", "A").contains("Daten unlesbar"));
    save("a.zip", data);
    // While the a.zip dialog is still pending, a second save is refused.
    assertTrue(save("b.zip", data).contains("bereits ein Speichern-Dialog offen"));
    // Cancelling resolves the pending call with saved false, which frees the dialog for the next
    // save.
    assertTrue(pick(Activity.RESULT_CANCELED, "a.zip").contains("{\"saved\":false}"));
    File full = document("full", "");
    save("a.zip", data);
    assertTrue(pick(Activity.RESULT_OK, "full").contains("Speichern fehlgeschlagen: voll"));
    // After a failed write the error is reported and the created document is deleted through the
    // provider's call.
    assertFalse(full.exists());
    // Whether it succeeds or fails, the saved call is not kept on the bridge afterwards.
    assertNull(app.getBridge().getSavedCall("" + callbackId));
  }
}
