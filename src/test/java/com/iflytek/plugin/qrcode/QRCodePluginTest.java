/*
 * Tests QRCodePlugin through a MainWebActivity page: generate is checked by decoding the image
 * file it writes with ZXing's reader, and scanCode is driven through HydraProxyActivity and
 * ZbarActivity using synthetic camera frames. TEXT mixes non-ASCII characters into a URL, so both
 * directions must treat the content as UTF-8.
 */
package com.iflytek.plugin.qrcode;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iflytek.croods.qrcode.activity.ZbarActivity;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodePluginTest {

    private static final String TEXT = "https://localhost/课程?id=42";

    private ActivityController<MainWebActivity> controller;
    private MainWebActivity activity;
    private Page page;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainWebActivity.class).setup();
        activity = controller.get();
        page = new Page(activity);
    }

    // The result broadcasts reach every engine still alive
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void generateWritesAnImageThatDecodesToTheContent() throws Exception {
        JSONObject reply = page.reply(page.exec("QRCodePlugin", "generate", "{\"size\":300,\"content\":\"" + TEXT + "\"}"));
        assertEquals(10000, reply.getInt("code"));
        String url = new JSONObject(reply.getString("data")).getString("QRCodePath");
        // The first argument makes the failure message show the URL that did not match.
        assertTrue(url, url.startsWith("file://" + QRCodePlugin.DEFAULT_QRCODE_DIR));

        // Strips the scheme to get a plain file path that BitmapFactory can read.
        Bitmap image = BitmapFactory.decodeFile(url.substring("file://".length()));
        assertEquals(300, image.getWidth());
        int[] pixels = new int[300 * 300];
        // The ARGB pixels feed ZXing's luminance source, so the decoded text proves the written
        // image is a readable code and not merely a file of the right size.
        image.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        assertEquals(TEXT, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(300, 300, pixels)))).getText());
    }

    @Test
    public void generateRepliesToAMissingAnEmptyAndAnUnencodableContent() throws Exception {
        // The whole reply is compared as a string, so its key order and status value are part of
        // what is checked; a missing size is reported by naming the key.
        assertEquals("{\"code\":20004,\"data\":\"size\",\"status\":0}",
                page.reply(page.exec("QRCodePlugin", "generate", "{\"content\":\"x\"}")).toString());
        // An empty content string is reported the same way as a missing one.
        assertEquals("{\"code\":20004,\"data\":\"content\",\"status\":0}",
                page.reply(page.exec("QRCodePlugin", "generate", "{\"size\":100,\"content\":\"\"}")).toString());
        // 8000 characters are more than a single QR code can hold, so encoding fails and the reply
        // names content as invalid.
        char[] tooLong = new char[8000];
        Arrays.fill(tooLong, 'a');
        assertEquals("参数content的值无效", page.reply(page.exec("QRCodePlugin", "generate",
                "{\"size\":100,\"content\":\"" + new String(tooLong) + "\"}")).getString("data"));
    }

    @Test
    public void scanCodeRepliesWithTheTextOfTheCodeInTheCameraFrame() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String id = page.exec("QRCodePlugin", "scanCode", "{}");
        HydraProxyActivity proxy = Robolectric.buildActivity(HydraProxyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent start = shadowOf(proxy).getNextStartedActivityForResult().intent;
        ActivityController<ZbarActivity> screen = Robolectric.buildActivity(ZbarActivity.class, start).setup();
        Camera camera = ReflectionHelpers.getField(screen.get(), "mCamera");
        // The frames are sized from the preview size the camera actually reports, so their layout
        // matches what the screen expects.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // an empty frame, then one with the code in its luma plane
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // An all-white frame contains no code, so the screen must stay open after it.
        Arrays.fill(frame, (byte) 255);
        // A copy is sent so that writing the code into frame afterwards cannot change the buffer
        // that was already delivered.
        shadowOf(camera).invokePreviewCallback(frame.clone());
        assertTrue(!screen.get().isFinishing());
        // The code is height by height pixels, so it fits in the top-left of the luma plane; the
        // UTF-8 hint keeps the non-ASCII characters intact.
        BitMatrix code = new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, size.height, size.height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Each row of the luma plane is width bytes long, so module (x, y) lands at
                // y*width+x; dark modules become 0 and light ones 255.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The decode happens during the callback itself, so the screen is already finishing when
        // the callback returns.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        shadowOf(proxy).receiveResult(start, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        Page.idle();
        JSONObject reply = page.reply(id);
        assertEquals(10000, reply.getInt("code"));
        assertEquals(TEXT, new JSONObject(reply.getString("data")).getString("result"));
    }
}
