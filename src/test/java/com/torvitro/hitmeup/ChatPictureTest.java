/*
 * Drives the chat's picture flow end to end under Robolectric. A bitmap is written to the file
 * named by the chat's capture intent, the result goes back to the chat, and the confirmation
 * screen the chat starts is built from that same intent and driven to send. takePicture holds
 * those shared steps. The tests then check the uploaded picture's history record and download,
 * that a QR-code image gets no confirmation screen and a toast instead, and that a received
 * picture opens once in a viewer that finishes on its own. Each test calls signUpAnnAndBen first,
 * because ann and ben are empty until then.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.chat.ChatConfirmationImageActivity;
import com.torvitro.hitmeup.chat.ChatShowImageActivity;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatPictureTest extends ChatTestBase {

    /**
     * Writes the bitmap as PNG to the file. PNG is lossless, so the quality value of 100 does not
     * change the output.
     */
    private static void save(Bitmap bitmap, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Takes a picture with the camera as the chat's menu button asks, answering with the given image. */
    private ShadowActivity.IntentForResult takePicture(ChatActivity chat, Bitmap picture) throws Exception {
        // The menu click is expected to start the capture at once. getNextStartedActivityForResult
        // takes that request off the shadow's queue, so each request can be read only once.
        chat.findViewById(R.id.button_menu).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Android refuses this intent to an app that declares CAMERA without holding it.
        assertFalse(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.CAMERA));
        // The chat chooses where the camera should write. The test plays the camera by saving the
        // PNG to that Uri's path itself.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        save(picture, new File(output.getPath()));
        // The result carries no data intent, so the chat has to read the picture from the file it
        // named. The value returned is the next activity the chat started: the confirmation
        // screen, or null if it started none, which the QR test relies on.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    @Test
    public void takenPictureIsConfirmedUploadedAndRecorded() throws Exception {
        signUpAnnAndBen();
        ChatActivity chat = openChat(false);
        // A 64x48 solid blue image, which holds no QR code, so the chat goes on to confirmation.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ShadowActivity.IntentForResult confirm = takePicture(chat, picture);
        assertEquals(ChatConfirmationImageActivity.class.getName(), confirm.intent.getComponent().getClassName());

        // The confirmation screen is built from the exact intent the chat sent, so it sees the
        // same extras.
        ChatConfirmationImageActivity confirmation = Robolectric.buildActivity(ChatConfirmationImageActivity.class,
                confirm.intent).setup().get();
        confirmation.findViewById(R.id.button_send).performClick();
        // The first send asks for agreement in a dialog. The positive button is pressed, then the
        // main looper is idled so that posted work has run before the result code is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        // The confirmation's result intent is handed back to the chat as the answer to its own
        // request, and the upload goes on from there.
        shadowOf(chat).receiveResult(confirm.intent, Activity.RESULT_OK, shadowOf(confirmation).getResultIntent());

        final String sent = app.getString(R.string.chat_cell_message_send_picture, "\uD83D\uDCF7", "\uD83D\uDCF7");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The expected text is the sent-picture string formatted with two arguments. The
                // trailing | comes from contents, which ends every row with one.
                return contents(ben.getInt("i")).equals(sent + "|");
            }
        });
        // The first confirmed send stores send_photo as true. The second run below depends on that
        // flag being set.
        assertTrue(app.getSharedPreferences("hitmeup_prefs", 0).getBoolean("send_photo", false));
        // The history nests messages as m, then one array per conversation, then message objects.
        // This takes the first message of the first conversation.
        JSONObject picture0 = new JSONObject(benHistory()).getJSONArray("m").getJSONArray(0).getJSONObject(0);
        assertEquals("picture", picture0.getString("chat_type"));
        // The picture_url is fetched directly. A 200 response with at least one byte shows that
        // the server holds the image.
        java.net.HttpURLConnection download = (java.net.HttpURLConnection) new java.net.URL(picture0.getString("picture_url")).openConnection();
        assertEquals(200, download.getResponseCode());
        assertTrue(download.getInputStream().read() != -1);

        // the second picture goes without asking again
        ChatConfirmationImageActivity again = Robolectric.buildActivity(ChatConfirmationImageActivity.class,
                confirm.intent).setup().get();
        again.findViewById(R.id.button_send).performClick();
        // The result code is read straight after the click with no dialog and no looper idle, so
        // the result has to be set inside the click itself.
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void pictureWithQrCodeIsRefused() throws Exception {
        signUpAnnAndBen();
        ChatActivity chat = openChat(false);
        // A 200x200 QR code is drawn pixel by pixel, black on white, so the chat's check gets a
        // readable code.
        BitMatrix matrix = new QRCodeWriter().encode("https://example.com", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Null means the chat started no confirmation screen after the camera result.
        assertEquals(null, takePicture(chat, qr));
        // The toast can come after background work, so the test polls for it rather than checking
        // once.
        waitFor(new Condition() {
            public boolean holds() {
                return "Can't send QRCode!!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void receivedPictureOpensOnceAndCountsDown() throws Exception {
        signUpAnnAndBen();
        // Ben uploads a small WebP to Ann directly through the API. The JSON response holds the
        // picture_url that the local row points at.
        JSONObject upload = new JSONObject(ApiClient.postMultipart("/chats/picture", new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("auth_token", ben.getString("a")).addFormDataPart("receiver_id", String.valueOf(ann.getInt("i")))
                .addFormDataPart("picture", "p.webp", RequestBody.create(MediaType.parse("image/webp"), webp())).build(), app));
        // The picture row from Ben to Ann goes straight into the local store, so the chat shows it
        // on open without any sync.
        Message message = new Message();
        message.setSenderId(ben.getInt("i"));
        message.setUserId(ann.getInt("i"));
        message.setType(ChatDao.MessageType.TYPE_PICTURE.toString());
        message.setContent(upload.getString("picture_url"));
        dao().insertMessage(message, app);
        ChatActivity chat = openChat(false);
        final ListView list = (ListView) chat.findViewById(android.R.id.list);
        // A one-element array lets the anonymous Condition hand the found view back out.
        final View[] picture = new View[1];
        waitFor(new Condition() {
            public boolean holds() {
                // the list draws again, as when scrolled: a picture loaded for a cell drawn before is in memory now
                ((android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter())
                        .getWrappedAdapter()).notifyDataSetChanged();
                shadowOf(list).populateItems();
                for (int i = 0; i < list.getChildCount(); i++) {
                    View view = list.getChildAt(i).findViewById(R.id.image_picture);
                    // Only a picture view with a click listener counts. The poll keeps redrawing
                    // until some cell has one.
                    if (view != null && view.hasOnClickListeners()) {
                        picture[0] = view;
                    }
                }
                return picture[0] != null;
            }
        });
        picture[0].performClick();
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatShowImageActivity.class.getName(), show.getComponent().getClassName());
        // Opening the picture should set is_opened to 1 on the row in the local store.
        android.database.Cursor rows = dao().getMessages(ben.getInt("i"), 20);
        rows.moveToFirst();
        assertEquals(1, rows.getInt(rows.getColumnIndex("is_opened")));

        // The viewer is expected to finish by itself, and the poll waits until it does.
        final ChatShowImageActivity viewer = Robolectric.buildActivity(ChatShowImageActivity.class, show).setup().get();
        waitFor(new Condition() {
            public boolean holds() {
                return viewer.isFinishing();
            }
        });

        // a picture row of Ann's own shows as a sent picture
        store(ann.getInt("i"), ben.getInt("i"), "picture", upload.getString("picture_url"), 0, true);
        ChatActivity again = openChat(false);
        // cell throws an AssertionError if no cell shows that text, so this call is the check.
        cell((ListView) again.findViewById(android.R.id.list),
                app.getString(R.string.chat_cell_message_send_picture, "\uD83D\uDCF7", "\uD83D\uDCF7"));
    }

    private static byte[] webp() {
        // A 32x32 solid red bitmap, encoded as WebP at quality 80 by the backport's native
        // encoder.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return android.backport.webp.WebPFactory.nativeEncodeBitmap(bitmap, 80);
    }
}
