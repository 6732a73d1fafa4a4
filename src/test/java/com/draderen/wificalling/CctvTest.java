/*
 * Drives the CCTV feature end to end inside one Robolectric process. A server screen and a camera
 * screen are opened through the launcher with AppHost, and the camera's preview callback is fed a
 * synthetic NV21 frame. The camera is then stepped through discovery, picking and connecting by
 * repeated discoverAndConnect calls, with the main looper idled between them. Results are read
 * back from views, from fields that worker threads fill and from the emulated Wi-Fi Direct group.
 * The rule closes every screen still open after each test.
 */
package com.draderen.wificalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 9 and 10: a camera streams its preview's middle to the server, in one process on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CctvTest {
    /**
     * These reference colours are shared by the frame and the pixel checks; the middle block is
     * red, so a correct middle crop reads red at each sampled pixel.
     */
    private static final int RED = Color.rgb(255, 0, 0);
    private static final int BLUE = Color.rgb(0, 0, 255);
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void phoneWithoutNetworkHelpSeen() {
        // The "cctvhelp" flag keeps the CCTV help dialog away, and no network is connected, so no
        // network prompt appears in place of the next screen.
        AppHost.helpSeen("cctvhelp");
    }

    private cctvcamera camera() {
        // Opens a CCTV home from the launcher and taps the first camera slot; that home stays
        // paused beneath the camera.
        return host.open(host.home(R.id.cctv, cctvhome.class), R.id.cama, cctvcamera.class);
    }

    /** An NV21 frame, red in a middle block and blue around it. */
    private static byte[] frame(int width, int height) {
        // NV21 is a full-size luma plane followed by interleaved V/U bytes at half resolution in
        // both directions, hence width * height * 3 / 2 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The red block spans three-eighths to five-eighths of each side; for a width of
                // 640 that is x = 240 to 399.
                boolean middle = x >= width * 3 / 8 && x < width * 5 / 8 && y >= height * 3 / 8 && y < height * 5 / 8;
                int rgb = middle ? RED : BLUE;
                int r = Color.red(rgb), g = Color.green(rgb), b = Color.blue(rgb);
                // Luma from the usual RGB-to-YUV weights: red gives round(0.299 * 255) = 76 and
                // blue gives round(0.114 * 255) = 29.
                nv21[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                // Each 2x2 block of pixels shares one V/U pair: y / 2 picks the chroma row and x &
                // ~1 rounds x down to even, so all four pixels write the same two bytes.
                int pair = width * height + (y / 2) * width + (x & ~1);
                // V comes first, as NV21 orders it; red gives round(128 + 127.5) = 256, which the
                // min clamps to 255 because casting 256 to byte would wrap it to 0.
                nv21[pair] = (byte) Math.min(255, Math.round(128 + 0.5 * r - 0.4187 * g - 0.0813 * b));
                // U follows; blue reaches 256 and is clamped the same way, while red gives
                // round(84.98) = 85.
                nv21[pair + 1] = (byte) Math.min(255, Math.round(128 - 0.1687 * r - 0.3313 * g + 0.5 * b));
            }
        }
        return nv21;
    }

    private static void assertNear(int expected, int actual) {
        // Sums the absolute channel differences, so a colour passes when the three gaps together
        // stay at 89 or below.
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // The message prints the actual colour as six hex digits, with the alpha byte masked off.
        assertTrue(String.format("colour %06x", actual & 0xffffff), distance < 90);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraStreamsTheMiddleOfItsPreviewToTheServersFirstScreen() {
        cctvserver server = host.open(host.home(R.id.cctv, cctvhome.class), R.id.create, cctvserver.class);
        assertEquals(server.getString(R.string.waitforcon), AppHost.text(server, R.id.txtinfo));
        // Waits until each of the server's four socket fields is non-null before any camera is
        // opened.
        for (String socket : new String[] {"socketA", "socketB", "socketC", "socketD"}) AppHost.made(server, socket);

        cctvcamera camera = camera();
        Camera.Size preview = cctvcamera.camera.getParameters().getPreviewSize();
        // Passes one synthetic frame through the shadow camera's preview callback, sized to the
        // preview that the camera screen configured.
        shadowOf(cctvcamera.camera).invokePreviewCallback(frame(preview.width, preview.height));
        // Each call advances one step: the first sets the searching status, the second shows the
        // server list once the looper has run, and the third, after a pick, connects.
        camera.discoverAndConnect();
        AppHost.idle();
        camera.discoverAndConnect();
        AppHost.idle();
        AlertDialog servers = AppHost.list();
        assertEquals("Phone 1", AppHost.item(servers, 0));
        shadowOf(servers).clickOnItem(0);
        camera.discoverAndConnect();
        AppHost.idle();
        assertEquals(camera.getString(R.string.connected) + "Phone 1",
                AppHost.text(camera, R.id.txtinfo));

        ImageView screen = server.findViewById(R.id.screena);
        // The picture comes from a worker thread, so the test keeps idling the looper until the
        // ImageView holds a bitmap.
        AppHost.await("a picture on the first screen", () -> screen.getDrawable() instanceof BitmapDrawable);
        Bitmap picture = ((BitmapDrawable) screen.getDrawable()).getBitmap();
        // The crop runs from width / 2.6 to width - width / 2.6, each end rounded; for 640 that is
        // 394 - 246 = 148 pixels, inside the red block at 240 to 399, so every corner should read
        // red.
        assertEquals(Math.round(preview.width - preview.width / 2.6f) - Math.round(preview.width / 2.6f), picture.getWidth());
        assertEquals(Math.round(preview.height - preview.height / 2.6f) - Math.round(preview.height / 2.6f), picture.getHeight());
        assertNear(RED, picture.getPixel(0, 0));
        assertNear(RED, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        assertNear(RED, picture.getPixel(picture.getWidth() - 1, picture.getHeight() - 1));
        // Only the first screen gets a picture, because the camera was opened from the first slot.
        for (int id : new int[] {R.id.screenb, R.id.screenc, R.id.screend}) {
            assertEquals(null, ((ImageView) server.findViewById(id)).getDrawable());
        }
        // The connected camera sits in a group; after its screen closes, the group read through
        // its channel field must be gone.
        assertNotNull(AppHost.group(camera));
        host.close(camera);
        assertNull("the camera left the server's group", AppHost.group(camera));
    }

    @Test
    public void refreshSearchesAgainAfterAFailedDiscoveryAndAFailedConnect() {
        cctvserver server = host.open(host.home(R.id.cctv, cctvhome.class), R.id.create, cctvserver.class);
        cctvcamera camera = camera();
        // Wi-Fi off makes discovery fail, and closing the server removes the listed group before
        // it is picked; after each failure, Refresh must still start a new search.
        host.failuresLeaveRefreshWorking(camera, camera::discoverAndConnect, R.id.txtinfo, R.string.seacfoser, server);
    }

    @Test
    public void discoveryWithNoServerListsNoServerAndRefreshSearchesAgain() {
        // No server screen is opened here, so discovery can find nothing.
        cctvcamera camera = camera();
        TextView status = camera.findViewById(R.id.txtinfo);
        camera.discoverAndConnect();
        AppHost.idle();
        assertEquals(camera.getString(R.string.seacfoser), status.getText().toString());
        camera.discoverAndConnect();
        AppHost.idle();
        AlertDialog servers = AppHost.list();
        // With no server the list still holds one entry, the noserfoun text, which the status
        // shows as well.
        assertEquals(camera.getString(R.string.noserfoun), AppHost.item(servers, 0));
        assertEquals(camera.getString(R.string.noserfoun), status.getText().toString());
        shadowOf(servers).clickOnItem(0);
        camera.discoverAndConnect();
        AppHost.idle();
        // Picking that placeholder entry must leave connectionState at 0.
        assertEquals("picking it connects nothing", 0, camera.connectionState.get());

        // After Refresh, the next steps search again and list the same placeholder.
        AppHost.refreshSearches(camera, camera::discoverAndConnect, R.id.txtinfo, R.string.seacfoser);
        camera.discoverAndConnect();
        AppHost.idle();
        assertEquals(camera.getString(R.string.noserfoun), AppHost.item(AppHost.list(), 0));
    }
}
