/*
 * Drives MainActivity under Robolectric against the local HTTP server held by ServerTestBase, and
 * checks the product grid and the ad slider. Each test stores a login first, then starts the
 * activity. It then waits, with the base class's waitFor, until the grid or the slider reflects
 * the server's answer. The screen also writes each answer as a text file under
 * Common.getDialImageDirPath, and later starts are checked against those files when the server is
 * stopped or replaced. Taps are checked through the intents Robolectric records, and adapter
 * binding and a late answer are driven by hand.
 */
package com.evmelin.wclm1013.UI.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.evmelin.wclm1013.MainActivity;
import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.ServerTestBase;
import com.evmelin.wclm1013.UI.activity.OpenUrlActivity;
import com.evmelin.wclm1013.adapter.GridViewAdapter;
import com.evmelin.wclm1013.mode.GridItemInfo;
import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import stubs.ServiceStub;

public class FindFragmentTest extends ServerTestBase {
    /**
     * Reads back the product and ad lists that the screen saves, so tests can check what reached
     * the disk.
     */
    private final FileUtils files = new FileUtils();

    @Before
    public void logIn() {
        // Runs before every test, so each MainActivity is started after a login has been stored.
        saveLogin("13600000001", "pw");
    }

    private static Activity startMain() {
        // setup() takes the activity through create, start and resume, so it has already sent its
        // requests when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static GridView grid(Activity main) {
        return main.findViewById(R.id.gv_product_list);
    }

    private static int products(Activity main) {
        // An unset adapter counts as zero products, so a wait for a count can start before the
        // first answer arrives.
        return grid(main).getAdapter() == null ? 0 : grid(main).getAdapter().getCount();
    }

    private static boolean productShown(Activity main, int position, String title) {
        // Measuring and laying out the grid makes it create its rows. Child index equals adapter
        // position here because the grid is never scrolled.
        grid(main).measure(480, 800);
        grid(main).layout(0, 0, 480, 800);
        // A row counts as shown only when its title matches and its image view has a background
        // set.
        return grid(main).getChildCount() > position
                && text(grid(main).getChildAt(position), R.id.tv_g_item).equals(title)
                && grid(main).getChildAt(position).findViewById(R.id.iv_g_item).getBackground() != null;
    }

    @Test
    public void pageShowsProductsSlidesAdsAndSavesLists() throws Exception {
        Activity main = startMain();
        assertTrue(waitFor(() -> productShown(main, 0, "50元充值卡") && productShown(main, 1, "100元充值卡")
                && productShown(main, 2, "包月套餐")));
        ViewPager ads = main.findViewById(R.id.ads_commend_vp);
        // The current item can only pass zero if the slider advanced by itself, because nothing in
        // the test swipes it.
        assertTrue(waitFor(() -> ads.getCurrentItem() >= 1));
        assertTrue(files.readTxt(Common.getDialImageDirPath(), Common.mProductTxtFileName).contains("包月套餐"));
        assertTrue(files.readTxt(Common.getDialImageDirPath(), Common.mCommendTxtFileName).contains("ad_friend"));
    }

    @Test
    public void savedListsShowWhenTheServerIsDown() throws Exception {
        Activity first = startMain();
        assertTrue(waitFor(() -> products(first) == 3));
        server.stop();
        Activity again = startMain();
        // This is asserted right after setup with no wait. With the server stopped, the three
        // products can only have come from the file the first start saved.
        assertEquals(3, products(again));
        assertTrue(((ViewPager) again.findViewById(R.id.ads_commend_vp)).getAdapter().getCount() > 0);
    }

    @Test
    public void statusZeroEmptiesTheGridAndDeletesItsFile() throws Exception {
        // A temporary copy lets the test rewrite the data without touching stubs/pics.tsv. The
        // server rereads its file on each request.
        File data = File.createTempFile("pics", ".tsv");
        Files.copy(Paths.get("stubs/pics.tsv"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server.stop();
        // Port 0 lets the system pick a free port, and mServerUrl is repointed so the app calls
        // the new server.
        server = new ServiceStub(0, data.toPath());
        Common.mServerUrl = "http://127.0.0.1:" + server.getPort();
        Activity first = startMain();
        assertTrue(waitFor(() -> products(first) == 3));

        // Only one row is left, with commentation_pic in its first column. A pic.php request for
        // any other type therefore matches nothing and gets {"status":0,"data":[]}.
        Files.write(data.toPath(), "commentation_pic\tad\t#E53935\t广告\n".getBytes("utf-8"));
        Activity again = startMain(); // shows the saved three, then the answer empties the grid
        assertTrue(waitFor(() -> products(again) == 0));
        // readTxt is expected to give null once the product file has been deleted.
        assertNull(files.readTxt(Common.getDialImageDirPath(), Common.mProductTxtFileName));
        data.delete();
    }

    @Test
    public void productAndAdTapsOpenTheirPages() throws Exception {
        Activity main = startMain();
        assertTrue(waitFor(() -> productShown(main, 2, "包月套餐")));
        // The row at position 2 must exist first, since performItemClick is handed that child
        // view.
        grid(main).performItemClick(grid(main).getChildAt(2), 2, 2);
        // Robolectric records the intent instead of starting the activity, so the page is built
        // from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenUrlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("包月套餐", intent.getStringExtra("title"));
        // The server builds each page URL from the request's Host header plus /page/, the row name
        // and .html. That header matches mServerUrl.
        assertEquals(Common.mServerUrl + "/page/month_pack.html", intent.getStringExtra("url"));

        Activity page = Robolectric.buildActivity(OpenUrlActivity.class, intent).setup().get();
        assertEquals("包月套餐", text(page.getWindow().getDecorView(), R.id.tv_title));
        WebView webView = page.findViewById(R.id.wv_content);
        // The shadow records the last loadUrl argument, so the page must load exactly the url
        // extra.
        assertEquals(intent.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
        page.findViewById(R.id.iv_title_left).performClick();
        assertTrue(page.isFinishing());

        ViewPager ads = main.findViewById(R.id.ads_commend_vp);
        // The pager has children only after its adapter has made pages, so the test waits before
        // clicking one.
        assertTrue(waitFor(() -> ads.getChildCount() > 0));
        ads.getChildAt(0).performClick();
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertNotNull(ad);
        // Ads are expected to carry a url extra pointing at an ad_ page, with no title extra,
        // unlike products.
        assertTrue(ad.getStringExtra("url").startsWith(Common.mServerUrl + "/page/ad_"));
        assertFalse(ad.hasExtra("title"));
    }

    @Test
    public void recycledRowShowsOnlyItsOwnImage() throws Exception {
        Activity main = startMain();
        assertTrue(waitFor(() -> productShown(main, 0, "50元充值卡")));
        GridItemInfo cached = new GridItemInfo(), loading = new GridItemInfo();
        cached.setImageUrl(Common.mServerUrl + "/img/card_50.png");
        // The query string makes this URL differ from the one the screen loaded. The server
        // matches on the path only, so it still sends the card_100 image.
        loading.setImageUrl(Common.mServerUrl + "/img/card_100.png?not_loaded_yet");
        GridViewAdapter adapter = new GridViewAdapter(main, Arrays.asList(cached, loading));
        // A one-element array lets the anonymous observer set a flag that the test then reads.
        boolean[] loaded = {false};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loaded[0] = true;
            }
        });
        // A null convertView makes the adapter inflate a new row. Item 0's image was loaded by the
        // screen already, so its background is read at once.
        View row = adapter.getView(0, null, grid(main));
        ImageView image = row.findViewById(R.id.iv_g_item);
        BitmapDrawable own = (BitmapDrawable) image.getBackground();
        adapter.getView(1, row, grid(main));
        // Rebinding the row to item 1, whose image is not yet loaded, must clear item 0's image
        // rather than leave it.
        assertNull(image.getBackground());
        adapter.getView(0, row, grid(main)); // the row is bound again before the download ends
        assertTrue(waitFor(() -> loaded[0]));
        // After item 1's download reports a change, the row, now bound to item 0 again, must keep
        // item 0's bitmap, not the late one.
        assertSame(own.getBitmap(), ((BitmapDrawable) image.getBackground()).getBitmap());
    }

    @Test
    public void adsAnswerAfterThePageClosedStartsNoSlides() throws Exception {
        File saved = new File(Common.getDialImageDirPath(), Common.mCommendTxtFileName);
        // A saved list gives the slider something to show before any answer.
        files.saveTxtFile(saved.getParent(), saved.getName(), "[{\"img\":\"" + Common.mServerUrl + "/img/ad_free.png\",\"url\":\"\"}]");
        // A later length above this is the sign that the late answer was written.
        long oldLength = saved.length();
        String json = "{\"status\":1,\"data\":[{\"img\":\"" + Common.mServerUrl + "/img/ad_spring.png\",\"url\":\"\"}]}";
        // A bare socket accepts the request but answers only when the test writes by hand.
        try (ServerSocket slowServer = new ServerSocket(0)) {
            Common.mServerUrl = "http://127.0.0.1:" + slowServer.getLocalPort();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ViewPager ads = controller.get().findViewById(R.id.ads_commend_vp);
            int shown = ads.getCurrentItem();
            // The activity is destroyed before the request is accepted, so the answer can only
            // arrive after the page has closed.
            controller.pause().stop().destroy();
            try (Socket request = slowServer.accept()) {
                InputStream in = request.getInputStream();
                StringBuilder read = new StringBuilder();
                // Reading stops at the end of the request body. A further read would block, since
                // the client sends nothing more.
                while (!read.toString().endsWith("</data>")) {
                    read.append((char) in.read());
                }
                // The JSON is all ASCII, so its char count equals its UTF-8 byte count and the
                // Content-Length is right.
                request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + json.length()
                        + "\r\nConnection: close\r\n\r\n" + json).getBytes("utf-8"));
            }
            assertTrue(waitFor(() -> saved.length() > oldLength));
            // The pause gives any timer started by the late answer time to post. idle() then runs
            // whatever was posted to the main looper before the slider position is compared.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, ads.getCurrentItem());
        }
    }
}
