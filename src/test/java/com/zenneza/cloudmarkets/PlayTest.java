package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** Jobs 6 to 10: the Play feed, adding a post, a post, its comments, and bids. */
public class PlayTest extends AppTest {

    /** AddPostActivity as the Play tab's button opens it, with a picture picked from the gallery. */
    private Activity addPost(String description) throws Exception {
        Activity add = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        click(add, R.id.add_post_img_btn);
        // The gallery answers a content Uri; its bytes are a small PNG.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image:" + description.length());
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(add).receiveResult(started(add), Activity.RESULT_OK, new Intent().setData(picture));
        type(add, R.id.add_post_name, description);
        click(add, R.id.add_post_next);
        return add;
    }

    private void category(Activity add, int position) {
        ((Spinner) add.findViewById(R.id.add_post_category)).setSelection(position);
        click(add, R.id.add_post_next_2);
    }

    /** Makes a post through AddPostActivity and answers its pid. */
    private String post(String description, String category, String priceOrUrl) throws Exception {
        Activity add = addPost(description);
        if (category.equals("Quick Sell")) {
            category(add, 1);
            type(add, R.id.add_post_price, priceOrUrl);
            click(add, R.id.add_post_send_cloud);
            AlertDialog condition = ShadowAlertDialog.getLatestAlertDialog();
            ((Spinner) condition.findViewById(R.id.dialog_bid_condition)).setSelection(1);
            ((RadioButton) condition.findViewById(R.id.condition_dialog_agree)).setChecked(true);
            condition.findViewById(R.id.condition_dialog_btn).performClick();
        } else {
            category(add, 2);
            type(add, R.id.add_post_link, priceOrUrl);
            click(add, R.id.add_post_send_cloud);
        }
        idleFor(3000);
        for (Map.Entry<String, Map<String, Object>> post : ((Map<String, Map<String, Object>>) read("Play/Zimbabwe")).entrySet()) {
            if (description.equals(post.getValue().get("name"))) return post.getKey();
        }
        throw new AssertionError("no post " + description);
    }

    @Test
    public void addPostTakesTwoKeysForQuickSellAndOneForALink() throws Exception {
        signIn("0773000001", "Tendai", "Harare");
        String bid = post("Blue bicycle", "Quick Sell", "40");
        assertEquals("post updated, 2 keys used...", toast());
        Map<String, Object> play = (Map<String, Object>) read("Play/Zimbabwe/" + bid);
        assertEquals("Quick Sell", play.get("category"));
        assertEquals("New", play.get("condition"));
        assertEquals("Taking Offers", play.get("bidstatus"));
        assertEquals("40", ((Map<String, Object>) read("Bid/Posts/" + bid)).get("price"));
        assertEquals("13", read("Assets/Accounts/0773000001/keys"));

        String link = post("Market news", "Share a link", "https://news.example/market");
        assertEquals("post updated, 1 key used...", toast());
        assertEquals("https://news.example/market", read("Play/Zimbabwe/" + link + "/url"));
        assertEquals("12", read("Assets/Accounts/0773000001/keys"));
    }

    /** The holder at an adapter position, the list laid out tall enough for every row and bound. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 20000);
            idle();
        }
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private static void tap(RecyclerView.ViewHolder row, int id) {
        row.itemView.findViewById(id).performClick();
        idle();
    }

    private static String hoursAgo(int hours) {
        return new SimpleDateFormat("yyMMddHHmm").format(new Date(System.currentTimeMillis() - hours * 3600000L)) + "00";
    }

    @Test
    public void feedShowsNewestFirstWithLikesSharesVisitsAndOpensPostsBidsAndAccounts() throws Exception {
        signIn("0773000011", "Rudo", "Bulawayo");
        String link = post("Market news", "Share a link", "https://news.example/market");
        db("Play/Zimbabwe/" + link + "/time").setValue(hoursAgo(2));
        signIn("0773000012", "Tendai", "Harare");
        String bid = post("Blue bicycle", "Quick Sell", "40");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "1")).setup().get();
        idle();
        RecyclerView feed = home.findViewById(R.id.play_fragment_recycler_view);
        assertTrue(row(feed, 1).itemView.getTop() < row(feed, 0).itemView.getTop());
        assertEquals("Blue bicycle", text(row(feed, 1), R.id.market_layout_name));
        assertEquals("Rudo \u2022 Bulawayo \u2022 2 hours ago \u2022 cloud surfer", text(row(feed, 0), R.id.market_layout_details));

        tap(row(feed, 0), R.id.market_layout_like);
        assertEquals(true, read("Likes/" + link + "/0773000012"));
        assertEquals("1", text(row(feed, 0), R.id.market_layout_like_count));
        tap(row(feed, 0), R.id.market_layout_like);
        assertNull(read("Likes/" + link + "/0773000012"));
        assertEquals("0", text(row(feed, 0), R.id.market_layout_like_count));

        tap(row(feed, 0), R.id.market_layout_share);
        Intent chooser = started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Check out the Market news @ https://news.example/market",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(true, read("Shares/" + link + "/0773000012"));
        assertEquals("1", text(row(feed, 0), R.id.market_layout_share_count));

        tap(row(feed, 0), R.id.market_layout_bid_url);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_room_book).performClick();
        idle();
        Intent visit = started(home);
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("https://news.example/market", visit.getDataString());
        assertEquals(true, read("Visits/" + link + "/0773000012"));
        assertEquals("1", text(row(feed, 0), R.id.market_layout_bid_url_count));

        row(feed, 0).itemView.performClick();
        Intent toPost = started(home);
        assertEquals(PostActivity.class.getName(), toPost.getComponent().getClassName());
        assertEquals(link, toPost.getStringExtra("pid"));
        assertEquals("Play", toPost.getStringExtra("fragment"));
        row(feed, 1).itemView.performClick();
        Intent toBid = started(home);
        assertEquals(BidActivity.class.getName(), toBid.getComponent().getClassName());
        assertEquals(bid, toBid.getStringExtra("pid"));
        tap(row(feed, 0), R.id.market_layout_logo);
        assertEquals("0773000011", started(home).getStringExtra("sender"));

        click(home, R.id.play_view_more_btn);
        assertEquals("loading more posts", toast());
        idleFor(1200);
        RecyclerView more = home.findViewById(R.id.play_fragment_recycler_view_2);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(2, more.getAdapter().getItemCount());
    }
}
