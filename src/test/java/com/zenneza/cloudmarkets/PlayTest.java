/*
 * Drives the Play side through Robolectric: making posts in AddPostActivity, the feed in
 * HomeActivity, single and filtered posts in PostActivity, comments, and bids in BidActivity.
 * Posts are made through the real screens, with a tiny PNG returned as the gallery's answer. The
 * test then finds each post's pid by scanning the stored posts for its description. Tests switch
 * users with signIn between steps, so who owns a post and who likes, comments or bids depends on
 * that order. Several tests compare listener counts before and after binds, dialogs and lifecycle
 * steps to show that screens leave no listeners behind.
 */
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
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenneza.cloudmarkets.Fragments.PlayFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The Play feed, adding a post, a post, its comments, and bids. */
public class PlayTest extends AppTest {

    /** AddPostActivity as the Play tab's button opens it, with a picture picked from the gallery. */
    private Activity addPost(String description) throws Exception {
        // Clicking the image button starts the picker intent that receiveResult answers below.
        Activity add = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        click(add, R.id.add_post_img_btn);
        // The gallery answers a content Uri; its bytes are a small PNG.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Compresses a 4 by 4 bitmap to real PNG bytes, so the screen's decoder gets a valid
        // image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The Uri ends with the description's length, so descriptions of different lengths get
        // different Uris.
        Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image:" + description.length());
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(add).receiveResult(started(add), Activity.RESULT_OK, new Intent().setData(picture));
        type(add, R.id.add_post_name, description);
        // With too few keys, this first next press is where the key check stops the post.
        click(add, R.id.add_post_next);
        return add;
    }

    private void category(Activity add, int position) {
        ((Spinner) add.findViewById(R.id.add_post_category)).setSelection(position);
        click(add, R.id.add_post_next_2);
    }

    /** A Quick Sell post made through AddPostActivity, with the condition at that spinner position; answers its pid. */
    private String sell(String description, String price, int condition) throws Exception {
        Activity add = addPost(description);
        category(add, 1);
        type(add, R.id.add_post_price, price);
        click(add, R.id.add_post_send_cloud);
        // The send press opens a condition dialog. The chosen spinner position sets the condition:
        // 1 gives "New" and 3 gives "Pre-owned" in the tests below. The agree radio must be
        // checked for the post to be sent.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.dialog_bid_condition)).setSelection(condition);
        ((RadioButton) dialog.findViewById(R.id.condition_dialog_agree)).setChecked(true);
        dialog.findViewById(R.id.condition_dialog_btn).performClick();
        return pid(description);
    }

    /** A Share a link post made through AddPostActivity; answers its pid. */
    private String share(String description, String url) throws Exception {
        Activity add = addPost(description);
        category(add, 2);
        type(add, R.id.add_post_link, url);
        click(add, R.id.add_post_send_cloud);
        return pid(description);
    }

    private static String pid(String description) {
        // Waits 3 s for the post to be written, then answers the key of the first stored post
        // whose name matches. A description that appears twice could match either post.
        idleFor(3000);
        for (Map.Entry<String, Map<String, Object>> post : ((Map<String, Map<String, Object>>) read("Play/Zimbabwe")).entrySet()) {
            if (description.equals(post.getValue().get("name"))) return post.getKey();
        }
        throw new AssertionError("no post " + description);
    }

    /** A time as the app writes it, yyMMddHHmmss, of a second from the one at from to now. */
    private static void assertWrittenSince(long from, String time) throws Exception {
        // Parses the time, then requires exactly 12 characters. It must also fall from the start
        // of the second of from up to now. For example, from = 1,700,000,123,456 truncates to
        // 1,700,000,123,000, so a time written in that same second (which has no milliseconds)
        // still passes.
        long at = new SimpleDateFormat("yyMMddHHmmss").parse(time).getTime();
        assertEquals(12, time.length());
        assertTrue(time, at >= from / 1000 * 1000 && at <= System.currentTimeMillis());
    }

    @Test
    public void addPostTakesTwoKeysForQuickSellAndOneForALink() throws Exception {
        signIn("0773000001", "Tendai", "Harare");
        long from = System.currentTimeMillis();
        // Condition position 1 gives a Quick Sell post marked "New".
        String bid = sell("Blue bicycle", "40", 1);
        assertEquals("post updated, 2 keys used...", toast());
        Map<String, Object> play = (Map<String, Object>) read("Play/Zimbabwe/" + bid);
        assertWrittenSince(from, (String) play.get("time"));
        // The stored image path is built from the post's time and pid.
        assertTrue(((String) play.get("image")).contains(play.get("time") + "_" + bid + ".jpg"));
        assertEquals("Quick Sell", play.get("category"));
        assertEquals("New", play.get("condition"));
        assertEquals("Taking Offers", play.get("bidstatus"));
        assertEquals("40", ((Map<String, Object>) read("Bid/Posts/" + bid)).get("price"));
        // A Quick Sell post uses 2 keys and a link post uses 1, so the account goes 15 to 13 to
        // 12.
        assertEquals("13", read("Assets/Accounts/0773000001/keys"));

        from = System.currentTimeMillis();
        String link = share("Market news", "https://news.example/market");
        assertEquals("post updated, 1 key used...", toast());
        assertWrittenSince(from, (String) read("Play/Zimbabwe/" + link + "/time"));
        assertEquals("https://news.example/market", read("Play/Zimbabwe/" + link + "/url"));
        assertEquals("12", read("Assets/Accounts/0773000001/keys"));
    }

    @Test
    public void addPostRefusesTooFewKeysMissingFieldsNoConditionAndUncheckedTerms() throws Exception {
        signIn("0773000002", "Rudo", "Harare");
        // With 1 key the first next press is refused. The keys are then put back to 15, so the
        // remaining refusals test the fields only.
        put("Assets/Accounts/0773000002", "keys", "1");
        addPost("Old radio");
        assertEquals("Ooops you do not have enough keys...", toast());
        put("Assets/Accounts/0773000002", "keys", "15");

        Activity add = addPost("");
        assertEquals("please add description...", snackbar(add));
        type(add, R.id.add_post_name, "Old radio");
        // a second tap on next leaves no listener behind
        int open = listeners();
        click(add, R.id.add_post_next);
        assertEquals(open, listeners());
        click(add, R.id.add_post_next_2);
        assertEquals("please select post category...", snackbar(add));
        category(add, 1);
        click(add, R.id.add_post_send_cloud);
        assertEquals("price is missing...", toast());
        type(add, R.id.add_post_price, "25");
        click(add, R.id.add_post_send_cloud);
        AlertDialog condition = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing with no condition chosen only toasts. Choosing position 3 but leaving the agree
        // radio unchecked gets a different toast.
        condition.findViewById(R.id.condition_dialog_btn).performClick();
        assertEquals("please select product condition to proceed...", toast());
        ((Spinner) condition.findViewById(R.id.dialog_bid_condition)).setSelection(3);
        condition.findViewById(R.id.condition_dialog_btn).performClick();
        assertEquals("Please Accept the terms of the policy to continue", toast());

        Activity link = addPost("Old radio");
        category(link, 2);
        click(link, R.id.add_post_send_cloud);
        assertEquals("url is missing...", toast());
        // After all the refusals and a wait, there is no post under Play and the keys are still
        // 15. No refused step wrote anything or spent keys.
        idleFor(3000);
        assertNull(read("Play/Zimbabwe"));
        assertEquals("15", read("Assets/Accounts/0773000002/keys"));
    }

    /** The holder at an adapter position, the list laid out tall enough for every row and bound. */
    private static String text(RecyclerView.ViewHolder row, int id) {
        // Reads the text of a view inside one row.
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private static void tap(RecyclerView.ViewHolder row, int id) {
        row.itemView.findViewById(id).performClick();
        idle();
    }

    private static String hoursAgo(int hours) {
        // Subtracts whole hours in milliseconds and formats to the minute, then appends "00" as
        // the seconds, giving a 12-character yyMMddHHmmss time. The long literal keeps the product
        // from overflowing an int: for 2 hours it is 7,200,000 ms.
        return new SimpleDateFormat("yyMMddHHmm").format(new Date(System.currentTimeMillis() - hours * 3600000L)) + "00";
    }

    @Test
    public void feedShowsNewestFirstWithLikesSharesVisitsAndOpensPostsBidsAndAccounts() throws Exception {
        signIn("0773000011", "Rudo", "Bulawayo");
        String link = share("Market news", "https://news.example/market");
        // Backdates the link post by 2 hours, so it counts as older than the bid post and its
        // details read "2 hours ago".
        db("Play/Zimbabwe/" + link + "/time").setValue(hoursAgo(2));
        signIn("0773000012", "Tendai", "Harare");
        String bid = sell("Blue bicycle", "40", 1);
        // One stored offer on the bid post is what the row's count shows as "1".
        put("Bid/Offers/" + bid + "/0773000011", "offer", "1", "price", "30", "sender", "0773000011", "status", "Active");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "1")).setup().get();
        idle();
        RecyclerView feed = home.findViewById(R.id.play_fragment_recycler_view);
        // The newer bid post sits at adapter position 1 yet is drawn above position 0. So the list
        // shows its positions in reverse, newest first.
        assertTrue(row(feed, 1).itemView.getTop() < row(feed, 0).itemView.getTop());
        assertEquals("Blue bicycle", text(row(feed, 1), R.id.market_layout_name));
        assertEquals("1", text(row(feed, 1), R.id.market_layout_bid_url_count));
        assertEquals("Rudo \u2022 Bulawayo \u2022 2 hours ago \u2022 cloud surfer", text(row(feed, 0), R.id.market_layout_details));
        // rows bound again add no listeners
        rebindAddsNoListeners(feed);

        // Liking writes true under the user's id and shows 1. A second tap removes the entry and
        // shows 0 again.
        tap(row(feed, 0), R.id.market_layout_like);
        assertEquals(true, read("Likes/" + link + "/0773000012"));
        assertEquals("1", text(row(feed, 0), R.id.market_layout_like_count));
        tap(row(feed, 0), R.id.market_layout_like);
        assertNull(read("Likes/" + link + "/0773000012"));
        assertEquals("0", text(row(feed, 0), R.id.market_layout_like_count));

        // Sharing opens a chooser whose inner intent carries the description and the url, and
        // counts one share.
        tap(row(feed, 0), R.id.market_layout_share);
        Intent chooser = started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Check out the Market news @ https://news.example/market",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(true, read("Shares/" + link + "/0773000012"));
        assertEquals("1", text(row(feed, 0), R.id.market_layout_share_count));

        // Confirming the visit dialog opens the url in a view intent and records a visit for the
        // user.
        tap(row(feed, 0), R.id.market_layout_bid_url);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_room_book).performClick();
        idle();
        Intent visit = started(home);
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("https://news.example/market", visit.getDataString());
        assertEquals(true, read("Visits/" + link + "/0773000012"));
        assertEquals("1", text(row(feed, 0), R.id.market_layout_bid_url_count));

        // A link post opens PostActivity and a Quick Sell post opens BidActivity, each with the
        // post's pid. The logo opens the poster's account by number.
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

        // The view-more button toasts, then after the wait shows a second list holding both posts.
        click(home, R.id.play_view_more_btn);
        assertEquals("loading more posts", toast());
        idleFor(1200);
        RecyclerView more = home.findViewById(R.id.play_fragment_recycler_view_2);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(2, more.getAdapter().getItemCount());
        row(more, 0);
        rebindAddsNoListeners(more);

        // a poster's new picture after one has left the Play tab
        row(more, 0);
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_store);
        idle();
        put("Users/0773000011", "image", "file:///data/picture.png");
        assertEquals(false, home.isFinishing());
    }

    @Test
    public void theFeedStopsListeningWhenPausedAndListensAgainOnResume() {
        signIn("0773000013", "Rudo", "Bulawayo");
        // A plain FragmentActivity hosts the fragment, so only PlayFragment's own listeners change
        // the count.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        int before = listeners();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PlayFragment()).commitNow();
        idle();
        int open = listeners();
        assertTrue(open > before);
        // Pausing drops every listener the fragment added and resuming adds them back. Destroying
        // leaves the count at the starting value.
        host.pause();
        assertEquals(before, listeners());
        host.resume();
        assertEquals(open, listeners());
        host.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    @Test
    public void aLinkThatNoAppOpensToastsAndTheVisitCounts() throws Exception {
        signIn("0773000014", "Rudo", "Bulawayo");
        // The link has no scheme, so no installed activity matches its view intent.
        String link = share("Market news", "news.example/market");
        // With activity checking on, Robolectric throws when no activity matches an intent. The
        // screen must toast instead of crashing, and still record the visit.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HomeActivity home = home();
        RecyclerView feed = home.findViewById(R.id.play_fragment_recycler_view);
        tap(row(feed, 0), R.id.market_layout_bid_url);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_room_book).performClick();
        idle();
        assertEquals("no app can open news.example/market", toast());
        assertEquals(true, read("Visits/" + link + "/0773000014"));
        assertEquals("1", text(row(feed, 0), R.id.market_layout_bid_url_count));
    }

    private static RecyclerView list(Activity activity, int id) {
        // Finds a list by id in the given activity.
        return activity.findViewById(id);
    }

    @Test
    public void aPostByPidCategoryAndCityWithLikeShareContinueAndComments() throws Exception {
        signIn("0773000021", "Tendai", "Harare");
        String link = share("Market news", "https://news.example/market");
        String bid = sell("Blue bicycle", "40", 1);
        signIn("0773000022", "Rudo", "Bulawayo");
        share("Bulawayo news", "https://news.example/byo");

        // Opening by pid lists only that one post, even though other posts exist.
        Intent byPid = new Intent().putExtra("pid", link).putExtra("fragment", "Play");
        Activity page = Robolectric.buildActivity(PostActivity.class, byPid).setup().get();
        RecyclerView posts = list(page, R.id.posts_recycler_view);
        assertEquals(1, posts.getAdapter().getItemCount());
        assertEquals("Market news", text(row(posts, 0), R.id.post_description));
        assertEquals("Tendai", text(row(posts, 0), R.id.post_name));
        assertTrue(text(row(posts, 0), R.id.post_details).startsWith("Harare \u2022 "));

        tap(row(posts, 0), R.id.post_like);
        assertEquals(true, read("Likes/" + link + "/0773000022"));
        assertEquals("1", text(row(posts, 0), R.id.post_like_count));
        tap(row(posts, 0), R.id.post_tag_share);
        // The share text from a post page adds the poster's number after "by +".
        assertEquals("Check out the Market news by +0773000021 @ https://news.example/market",
                ((Intent) started(page).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1", text(row(posts, 0), R.id.post_share_count));
        tap(row(posts, 0), R.id.post_continue);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_room_book).performClick();
        idle();
        assertEquals("https://news.example/market", started(page).getDataString());
        assertEquals(true, read("Visits/" + link + "/0773000022"));
        assertEquals("0", text(row(posts, 0), R.id.post_comments_count));
        tap(row(posts, 0), R.id.post_comments);
        Intent comments = started(page);
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(link, comments.getStringExtra("pid"));

        // The first category strip entry starts a page for "Quick Sell". There, continue on the
        // bid post opens BidActivity rather than a link.
        row(list(page, R.id.posts_category_recycler_view), 0).itemView.performClick();
        Intent quickSell = started(page);
        assertEquals("Quick Sell", quickSell.getStringExtra("name"));
        page = Robolectric.buildActivity(PostActivity.class, quickSell).setup().get();
        posts = list(page, R.id.posts_recycler_view);
        assertEquals(1, posts.getAdapter().getItemCount());
        tap(row(posts, 0), R.id.post_continue);
        Intent toBid = started(page);
        assertEquals(BidActivity.class.getName(), toBid.getComponent().getClassName());
        assertEquals(bid, toBid.getStringExtra("pid"));

        // The compass button starts a page that lists only the Bulawayo post, the signed-in user's
        // city, leaving out the Harare posts.
        click(page, R.id.posts_compass_btn);
        page = Robolectric.buildActivity(PostActivity.class, started(page)).setup().get();
        posts = list(page, R.id.posts_recycler_view);
        assertEquals(1, posts.getAdapter().getItemCount());
        assertEquals("Bulawayo news", text(row(posts, 0), R.id.post_description));
    }

    @Test
    public void commentsListAndSendOneAndAnEmptyOneGetsTheToast() throws Exception {
        signIn("0773000031", "Tendai", "Harare");
        String link = share("Market news", "https://news.example/market");
        Map<String, Object> model = (Map<String, Object>) read("Play/Zimbabwe/" + link);
        signIn("0773000032", "Rudo", "Bulawayo");
        // The extras copy the post's stored image and time, as a screen that opens comments would
        // pass them.
        Intent intent = new Intent().putExtra("image", (String) model.get("image")).putExtra("name", "Market news")
                .putExtra("pid", link).putExtra("sender", "0773000031").putExtra("time", (String) model.get("time"));
        int before = listeners();
        ActivityController<CommentsActivity> screen = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
        Activity comments = screen.get();
        assertTrue(((TextView) comments.findViewById(R.id.comment_activity_details)).getText().toString().startsWith("Tendai \u2022 Harare \u2022 "));
        assertEquals(View.VISIBLE, comments.findViewById(R.id.comment_nothing).getVisibility());

        // An empty comment only toasts and writes nothing.
        click(comments, R.id.comment_send_btn);
        assertEquals("what do you think about the post?", toast());
        assertNull(read("Comments/Zimbabwe/" + link));

        type(comments, R.id.comment_activity_edit, "Great news");
        long from = System.currentTimeMillis();
        click(comments, R.id.comment_send_btn);
        assertEquals("view updated", toast());
        Map<String, Map<String, Object>> sent = (Map<String, Map<String, Object>>) read("Comments/Zimbabwe/" + link);
        Map<String, Object> comment = sent.values().iterator().next();
        // Each comment is stored under its own time, and that same time is its "time" field.
        assertEquals(sent.keySet().iterator().next(), comment.get("time"));
        assertWrittenSince(from, (String) comment.get("time"));
        assertEquals("Great news", comment.get("caption"));
        assertEquals("0773000032", comment.get("sender"));
        assertEquals(View.GONE, comments.findViewById(R.id.comment_nothing).getVisibility());
        RecyclerView list = list(comments, R.id.comment_activity_recycler_view);
        assertEquals("Great news", text(row(list, 0), R.id.comment_msg));
        assertEquals("Rudo", text(row(list, 0), R.id.comment_layout_name));

        // rows bound again add no listeners, and leaving the screen leaves none behind
        rebindAddsNoListeners(list);
        // After the screen is destroyed, the listener count is back to the value taken before it
        // opened.
        screen.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    private Activity bids(String pid) {
        // Opens BidActivity filtered to one post's pid.
        return Robolectric.buildActivity(BidActivity.class, new Intent().putExtra("pid", pid)).setup().get();
    }

    private AlertDialog offerDialog(RecyclerView.ViewHolder row, String amount) {
        // Taps the row's offer button and types the amount into the offer dialog, leaving the
        // dialog open for the caller to press.
        tap(row, R.id.bid_send_offer_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.make_offer_amount)).setText(amount);
        return dialog;
    }

    @Test
    public void bidsSendOffersBuyNowAndTheOwnerTakesAnOfferForItsSender() throws Exception {
        signIn("0773000041", "Tendai", "Harare");
        String bicycle = sell("Blue bicycle", "40", 1);
        String kettle = sell("Red kettle", "10", 3);
        String[][] offers = {{"0773000042", "Rudo", "30"}, {"0773000043", "Farai", "35"}};
        for (String[] by : offers) {
            signIn(by[0], by[1], "Bulawayo");
            RecyclerView list = list(bids(bicycle), R.id.bid_recycler_view);
            assertEquals("Blue bicycle (New)", text(row(list, 0), R.id.bid_name));
            AlertDialog offer = offerDialog(row(list, 0), by[2]);
            ((RadioButton) offer.findViewById(R.id.make_offer_agree)).setChecked(true);
            // The time is taken as a string before and after the send. Fixed-width yyMMddHHmmss
            // strings sort in the same order as the times, so comparing strings checks that the
            // offer was written between them.
            String before = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
            offer.findViewById(R.id.make_offer_btn).performClick();
            idle();
            assertEquals("offer has been sent...", toast());
            assertEquals(by[2], read("Bid/Offers/" + bicycle + "/" + by[0] + "/price"));
            // the offer's time is yyMMddHHmmss, its seconds no milliseconds
            String time = (String) read("Bid/Offers/" + bicycle + "/" + by[0] + "/time");
            assertTrue(time, time.compareTo(before) >= 0 && time.compareTo(new SimpleDateFormat("yyMMddHHmmss").format(new Date())) <= 0);
        }

        // With no pid, BidActivity lists both posts. Strip entry 2 filters to pre-owned, which
        // shows only the kettle.
        Activity all = Robolectric.buildActivity(BidActivity.class).setup().get();
        assertEquals(2, list(all, R.id.bid_recycler_view).getAdapter().getItemCount());
        row(list(all, R.id.bid_category_recycler_view), 2).itemView.performClick();
        Activity preOwned = Robolectric.buildActivity(BidActivity.class, started(all)).setup().get();
        assertEquals("Red kettle (Pre-owned)", text(row(list(preOwned, R.id.bid_recycler_view), 0), R.id.bid_name));
        assertEquals(1, list(preOwned, R.id.bid_recycler_view).getAdapter().getItemCount());
        // The compass filter uses the current bidder's city. That user is in Bulawayo and both
        // posts are in Harare, so it lists nothing.
        click(all, R.id.bid_compass_btn);
        assertEquals(0, list(Robolectric.buildActivity(BidActivity.class, started(all)).setup().get(), R.id.bid_recycler_view).getAdapter().getItemCount());

        Activity bid = bids(kettle);
        // The last bidder buys the kettle at its listed price of 10. That creates an order with
        // the buyer as sender and the poster as seller, plus a payment record, and marks the post
        // sold.
        tap(row(list(bid, R.id.bid_recycler_view), 0), R.id.bid_buy_btn);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_room_book).performClick();
        idleFor(3000);
        assertEquals("You have won bid for Red kettle", toast());
        Map<String, Object> order = ((Map<String, Map<String, Object>>) read("Orders/Recent")).values().iterator().next();
        assertEquals("0773000043", order.get("sender"));
        assertEquals("0773000041", order.get("seller"));
        assertEquals("10", order.get("price"));
        assertEquals("0773000043", read("Orders/Payments/" + order.get("pid") + "/sender"));
        assertEquals("Sold", read("Play/Zimbabwe/" + kettle + "/bidstatus"));
        assertEquals("0773000043", read("Bid/Posts/" + kettle + "/buyer"));
        // A second buy tap by the winner only toasts.
        tap(row(list(bid, R.id.bid_recycler_view), 0), R.id.bid_buy_btn);
        assertEquals("You are winner of bid for Red kettle", toast());
        // once paid, a home set later runs the purchase no more
        put("Orders/Payments/" + order.get("pid"), "status", "Paid");
        put("Go/Locations/0773000043/Home", "address", "3 Hill Rd", "location", "Avondale", "pid", "Home");
        idleFor(3000);
        assertEquals("Paid", read("Orders/Payments/" + order.get("pid") + "/status"));
        assertEquals("no location details", read("Orders/Recent/" + order.get("pid") + "/location"));

        signIn("0773000041", "Tendai", "Harare");
        // The seller's home is set before the offer is taken, and it becomes the order's location.
        put("Go/Locations/0773000041/Home", "address", "12 Main St", "location", "Avondale", "pid", "Home");
        tap(row(list(bids(bicycle), R.id.bid_recycler_view), 0), R.id.bid_offers_button);
        AlertDialog taking = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        ((Spinner) taking.findViewById(R.id.dialog_rooms_description_spinner)).setSelection(1);
        taking.findViewById(R.id.dialog_room_book).performClick();
        idleFor(3000);
        assertEquals("You have accepted an offer for Blue bicycle", toast());
        for (Map<String, Object> taken : ((Map<String, Map<String, Object>>) read("Orders/Recent")).values()) {
            if (taken.get("order").equals("Blue bicycle")) order = taken;
        }
        assertEquals("30", order.get("price"));
        assertEquals("0773000042", order.get("sender"));
        assertEquals("0773000042", read("Orders/Payments/" + order.get("pid") + "/sender"));
        assertEquals("30", read("Orders/Payments/" + order.get("pid") + "/price"));
        assertEquals("Sold", read("Play/Zimbabwe/" + bicycle + "/bidstatus"));
        assertEquals("0773000042", read("Bid/Posts/" + bicycle + "/buyer"));
        // Changing the home afterwards does not change the order: the location stays the one built
        // when the offer was taken.
        put("Go/Locations/0773000041/Home", "address", "7 New Rd");
        idleFor(3000);
        assertEquals("12 Main St, Avondale", read("Orders/Recent/" + order.get("pid") + "/location"));
    }

    /** Opens the offers dialog of the row: it shows both offers, each once, however often it opens. */
    private static void offersShown(RecyclerView list) {
        tap(row(list, 0), R.id.bid_offers_button);
        String shown = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_room_description)).getText().toString();
        assertTrue(shown, shown.contains("*Rudo - US$30") && shown.contains("*Farai - US$35"));
        // Splitting on "US$" gives one more piece than there are prices. For example, two offers
        // give three pieces, so the difference is exactly 2 and an offer listed twice would fail.
        assertEquals(shown, 2, shown.split("US\\$").length - 1);
    }

    @Test
    public void bidsShowEveryOfferOnceToSellerAndOthersAndLeaveNoListenerPerBindOrOpening() throws Exception {
        signIn("0773000061", "Tendai", "Harare");
        String bicycle = sell("Blue bicycle", "40", 1);
        String[][] offers = {{"0773000062", "Rudo", "30"}, {"0773000063", "Farai", "35"}};
        for (String[] by : offers) {
            signIn(by[0], by[1], "Bulawayo");
            // Offers are written directly, each backdated 1 hour, instead of going through the
            // dialog.
            put("Bid/Offers/" + bicycle + "/" + by[0], "offer", "1", "price", by[2], "sender", by[0], "status", "Active", "time", hoursAgo(1));
        }
        signIn("0773000064", "Chipo", "Mutare");
        RecyclerView list = list(bids(bicycle), R.id.bid_recycler_view);
        row(list, 0);
        // A third user, not the seller, opens the offers twice. The listener count must not grow
        // from the rebinds or from either opening.
        int open = rebindAddsNoListeners(list);
        offersShown(list);
        offersShown(list);
        assertEquals(open, listeners());

        // The seller sees the same two offers, each once, on every opening.
        signIn("0773000061", "Tendai", "Harare");
        list = list(bids(bicycle), R.id.bid_recycler_view);
        offersShown(list);
        offersShown(list);
    }

    @Test
    public void bidsRefuseAnEmptyOfferUncheckedTermsAndNoOfferSelected() throws Exception {
        signIn("0773000051", "Tendai", "Harare");
        String bicycle = sell("Blue bicycle", "40", 1);
        signIn("0773000052", "Rudo", "Bulawayo");
        RecyclerView list = list(bids(bicycle), R.id.bid_recycler_view);
        // Before any offer exists, the offers button only toasts.
        tap(row(list, 0), R.id.bid_offers_button);
        assertEquals("no offers...", toast());
        // An empty amount and unchecked terms are each refused. After both refusals no offer is
        // stored.
        offerDialog(row(list, 0), "").findViewById(R.id.make_offer_btn).performClick();
        assertEquals("no offer placed!", toast());
        AlertDialog offer = offerDialog(row(list, 0), "30");
        offer.findViewById(R.id.make_offer_btn).performClick();
        assertEquals("to join bid please accept the terms of the bid", toast());
        assertNull(read("Bid/Offers"));
        ((RadioButton) offer.findViewById(R.id.make_offer_agree)).setChecked(true);
        offer.findViewById(R.id.make_offer_btn).performClick();
        idle();

        signIn("0773000051", "Tendai", "Harare");
        // The seller presses the confirm button without choosing an offer. That only toasts: no
        // order is written and the post keeps taking offers.
        tap(row(list(bids(bicycle), R.id.bid_recycler_view), 0), R.id.bid_offers_button);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_room_book).performClick();
        idleFor(3000);
        assertEquals("no offer selected", toast());
        assertNull(read("Orders/Recent"));
        assertEquals("Taking Offers", read("Bid/Posts/" + bicycle + "/bidstatus"));
    }
}
