/*
 * Exposes three plugin calls that hand content from the web layer to other apps or to the device
 * gallery. shareText and shareFile each build an ACTION_SEND intent, wrap it in a system chooser
 * and resolve the call once the chooser has been launched, not when the user picks a target.
 * shareFile first decodes the base64 payload into a file under the cache directory and passes it
 * on as a FileProvider content URI. saveImage decodes the same kind of payload straight into a new
 * MediaStore image entry. Any exception is turned into a rejection with a short prefixed message.
 */
package com.alrerex.adhkar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * مشاركة أصلية عبر Intent.ACTION_SEND.
 * - shareText: نص فقط.
 * - shareFile: يكتب base64 إلى cacheDir/share ويمرّره عبر FileProvider
 *   (content://) مع صلاحية قراءة مؤقتة.
 * - saveImage: يحفظ PNG في مجلد Pictures/Alrerex عبر MediaStore (للصورة فقط).
 */
@CapacitorPlugin(name = "AlrerexShare")
public class AlrerexSharePlugin extends Plugin {

    @PluginMethod
    public void shareText(PluginCall call) {
        try {
            String text = call.getString("text", "");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser makes the system show its app picker instead of passing the text
            // straight to a remembered default app.
            Intent chooser = Intent.createChooser(send, "مشاركة");
            getActivity().startActivity(chooser);
            // Resolving here reports only that the chooser opened; whether the user actually
            // shared anything is never known.
            call.resolve();
        } catch (Exception e) {
            call.reject("share failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void shareFile(PluginCall call) {
        try {
            String b64 = call.getString("base64");
            String name = call.getString("name", "alrerex.png");
            String mime = call.getString("mime", "image/png");
            // Only the payload is required; name and mime fall back to a PNG default.
            if (b64 == null) { call.reject("no data"); return; }

            // اسم ملف آمن: حروف لاتينية وأرقام و . _ - فقط
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
            // The sanitised name keeps the file inside the share folder because path separators
            // are replaced; for example "my photo!.png" becomes "my_photo_.png".
            Context ctx = getContext();

            File dir = new File(ctx.getCacheDir(), "share");
            // The mkdirs result is ignored because the folder usually exists already; a later
            // share with the same name overwrites the earlier file.
            dir.mkdirs();
            File out = new File(dir, name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(Base64.decode(b64, Base64.DEFAULT));
            }

            // The authority must match the FileProvider declared for this package; getUriForFile
            // throws if the file lies outside its configured paths, and the catch below turns that
            // into a rejection.
            Uri uri = FileProvider.getUriForFile(
                ctx, ctx.getPackageName() + ".fileprovider", out);

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this flag the receiving app could not open the content URI; the grant is
            // temporary and tied to the intent.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String text = call.getString("text", "");
            // The caption is optional and is attached only when non-empty.
            if (text != null && !text.isEmpty()) {
                send.putExtra(Intent.EXTRA_TEXT, text);
            }

            Intent chooser = Intent.createChooser(send, "مشاركة");
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("share failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void saveImage(PluginCall call) {
        try {
            String b64 = call.getString("base64");
            String name = call.getString("name", "alrerex.png")
                .replaceAll("[^A-Za-z0-9._-]", "_");
            if (b64 == null) { call.reject("no data"); return; }
            // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices are rejected
            // with "legacy" instead of saving.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // تحت 29: غير مدعوم هنا
                call.reject("legacy");
                return;
            }
            ContentResolver cr = getContext().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Alrerex");
            // While pending, the new entry stays hidden from other apps until its bytes have been
            // written.
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri item = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // insert returns null when the provider cannot create the row.
            if (item == null) { call.reject("insert failed"); return; }
            try (OutputStream os = cr.openOutputStream(item)) {
                os.write(Base64.decode(b64, Base64.DEFAULT));
            }
            // Clearing first means the update below changes only the pending flag and leaves the
            // name and path as inserted.
            cv.clear();
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(item, cv, null, null);
            call.resolve();
        } catch (Exception e) {
            call.reject("save failed: " + e.getMessage());
        }
    }
}
