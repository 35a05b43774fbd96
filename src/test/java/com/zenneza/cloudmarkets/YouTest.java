/*
 * Robolectric tests that sign a user in, seed database paths with put, build the activities and
 * check their views, the intents they start, toasts and stored values. Each action is followed by
 * idle before its result is checked, so the work it queued can run first. The first test follows a
 * post's logo to its sender's account, then changes the user's own picture through a pick result.
 * The other tests cover the You tab buttons, the assets figures and stats, the notification list
 * and MyService's system notifications, and the listener count each screen leaves behind after its
 * lifecycle ends.
 */
package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenneza.cloudmarkets.Class.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The account, the You tab, the assets and the notifications. */
public class YouTest extends AppTest {

    /**
     * Casts the view to TextView and reads its text as a String, so an id that names another kind
     * of view fails with ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPostersAccountFromPlayAndOnesOwnPictureChangedFromHome() throws Exception {
        signIn("0773000001", "Tendai", "Harare");
        File picture = File.createTempFile("picture", ".png");
        Files.copy(new File("src/main/res/drawable/ic_cloud.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The post below names this phone as its sender, so the poster's account screen is
        // expected to show this user's name, city and profile.
        put("Users/0773000002", "name", "Rudo", "phone", "0773000002", "city", "Bulawayo", "profile", "cloud surfer", "status", "unverified");
        put("Play/Zimbabwe/p1", "pid", "p1", "name", "Bike", "sender", "0773000002", "category", "Share a link", "time", "240101120000", "url", "http://example.com",
                "image", Uri.fromFile(picture).toString(), "status", "Live");
        HomeActivity home = home();

        // Tapping the first row's logo must start AccountActivity, and the captured intent is used
        // to build that activity so its extras reach it.
        row(home.findViewById(R.id.play_fragment_recycler_view), 0).itemView.findViewById(R.id.market_layout_logo).performClick();
        Intent toPoster = started(home);
        assertEquals(AccountActivity.class.getName(), toPoster.getComponent().getClassName());
        Activity poster = Robolectric.buildActivity(AccountActivity.class, toPoster).setup().get();
        idle();
        assertEquals("Rudo", text(poster, R.id.account_name));
        assertEquals("Bulawayo", text(poster, R.id.account_city));
        assertEquals("cloud surfer", text(poster, R.id.account_profile));
        // On another user's account, tapping the picture starts nothing, unlike one's own account
        // further down, where it starts ACTION_PICK.
        click(poster, R.id.account_profile_image);
        assertNull(started(poster));

        // Before any picture is stored, the header shows the ic_link resource; getCreatedFromResId
        // reports which resource id a drawable was made from.
        assertEquals(R.drawable.ic_link, shadowOf(((ImageView) home.findViewById(R.id.home_user_image)).getDrawable()).getCreatedFromResId());
        click(home, R.id.home_user_image);
        Activity mine = Robolectric.buildActivity(AccountActivity.class, started(home)).setup().get();
        idle();
        assertEquals("Tendai", text(mine, R.id.account_name));
        click(mine, R.id.account_profile_image);
        Intent pick = started(mine);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeds the pick request a RESULT_OK answer carrying the temp file's Uri, as a gallery
        // would.
        shadowOf(mine).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        assertEquals("picture updated...", toast());
        String image = (String) read("Users/0773000001/image");
        assertTrue(image.startsWith("file://"));
        assertEquals(picture.length(), new File(Uri.parse(image).getPath()).length());
        ImageView header = home.findViewById(R.id.home_user_image);
        // Polls up to 100 times, 50 ms apart (about 5 s in all), sleeping and running idle in
        // turn, until the header holds a drawable not made from a resource (id -1), because the
        // new picture may arrive only after background work.
        for (int i = 0; i < 100 && (header.getDrawable() == null || shadowOf(header.getDrawable()).getCreatedFromResId() != -1); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(-1, shadowOf(header.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theYouTabOpensBasketOrdersAssetsAndNotifications() {
        signIn("0773000003", "Tendai", "Harare");
        HomeActivity home = home();
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_you);
        idle();
        // Each pair is a button id and the activity that tapping it must start.
        Object[][] buttons = {{R.id.you_basket_btn, BasketActivity.class}, {R.id.you_orders_btn, OrderActivity.class},
                {R.id.you_assets_btn, AssetsActivity.class}, {R.id.you_notifications_btn, NotificationActivity.class}};
        for (Object[] button : buttons) {
            click(home, (Integer) button[0]);
            Intent intent = started(home);
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            // Only the orders button carries extras: "Compass" under orders and an empty category.
            if (button[1] == OrderActivity.class) {
                assertEquals("Compass", intent.getStringExtra("orders"));
                assertEquals("", intent.getStringExtra("category"));
            }
        }
    }

    @Test
    public void assetsShowKeysAmountAndCountsAndTheStatsOnlyToAVerifiedUser() {
        signIn("0773000004", "Tendai", "Harare");
        // Keys 13 and amount "2.50", then the four counts store 1, bid 2, posts 3 and rooms 4.
        put("Assets/Accounts/0773000004", "keys", "13", "amount", "2.50", "store", "1", "bid", "2", "posts", "3", "rooms", "4");
        Activity assets = Robolectric.buildActivity(AssetsActivity.class).setup().get();
        idle();
        assertEquals("Tendai", text(assets, R.id.assets_name));
        // Keys, a blank line, then the amount prefixed with US$.
        assertEquals("13\n\nUS$2.50", text(assets, R.id.assets_balances));
        // The four counts, one per line, in the order store, bid, posts, rooms.
        assertEquals("1\n2\n3\n4", text(assets, R.id.assets_posts_count));
        // The stats layout stays hidden for a user whose status is not set to verified.
        assertEquals(View.GONE, assets.findViewById(R.id.app_stats_lay).getVisibility());

        // A second user is signed in with status set to verified, which is the case where the
        // stats must show.
        signIn("0773000005", "Rudo", "Bulawayo").setStatus("verified");
        // Two Play posts in different categories and one Products entry are seeded; the expected
        // nine-line stats text below depends on them.
        put("Play/Zimbabwe/p1", "pid", "p1", "category", "Quick Sell");
        put("Play/Zimbabwe/p2", "pid", "p2", "category", "Share a link");
        put("Products/Zimbabwe/x1", "pid", "x1");
        assets = Robolectric.buildActivity(AssetsActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, assets.findViewById(R.id.app_stats_lay).getVisibility());
        assertEquals(View.VISIBLE, assets.findViewById(R.id.app_stats_txt).getVisibility());
        assertEquals("2\n1\n0\n0\n1\n1\n2\n1\n0", text(assets, R.id.assets_count));
    }

    @Test
    public void notificationsListOrPromptAndOneSystemNotificationPerNewEntry() {
        signIn("0773000006", "Tendai", "Harare");
        Activity memo = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        idle();
        // With no notifications yet the empty prompt is visible, and opening the screen must also
        // start MyService.
        assertEquals(View.VISIBLE, memo.findViewById(R.id.memo_show).getVisibility());
        assertEquals(MyService.class.getName(), shadowOf(memo).getNextStartedService().getComponent().getClassName());

        put("Users/0773000007", "name", "Rudo", "phone", "0773000007", "city", "Harare");
        // Added while the screen is open, so the list must fill from its live listener and the
        // empty prompt must hide.
        put("Notifications/0773000006/n1", "description", "You have made a sell.", "sender", "0773000007", "tag", "store",
                "time", "240101120000");
        assertEquals(View.GONE, memo.findViewById(R.id.memo_show).getVisibility());
        View row = row(memo.findViewById(R.id.memo_recycler_view), 0).itemView;
        assertEquals("Rudo", ((TextView) row.findViewById(R.id.notification_name)).getText().toString());
        assertEquals("You have made a sell.", ((TextView) row.findViewById(R.id.notification_description)).getText().toString());
        assertEquals("store", ((TextView) row.findViewById(R.id.notification_tag)).getText().toString());
        // The time text is only required to be non-empty; its format is not asserted.
        assertTrue(((TextView) row.findViewById(R.id.notification_time)).getText().length() > 0);

        // MyService is built directly so that onStartCommand can be called repeatedly and its
        // posts counted on the NotificationManager shadow.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        service.startCommand(0, 1);
        idle();
        // A second start with no new entry must not post again, so the count stays at one per
        // entry.
        service.startCommand(0, 2);
        idle();
        assertEquals(1, shadowOf(manager).size());
        // A new entry, n2, makes the next start post a second notification.
        put("Notifications/0773000006/n2", "description", "Your order arrived.", "sender", "0773000007", "tag", "store", "time", "240102120000");
        service.startCommand(0, 3);
        idle();
        assertEquals(2, shadowOf(manager).size());
        // The first notification's PendingIntent must open NotificationActivity when tapped.
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void assetsAndNotificationsLeaveNoListenersBehind() {
        signIn("0773000008", "Tendai", "Harare").setStatus("verified");
        // The listener count before any screen opens is the baseline each later check returns to.
        int before = listeners();
        // A full lifecycle through destroy must give back every listener that AssetsActivity
        // added.
        Robolectric.buildActivity(AssetsActivity.class).setup().pause().stop().destroy();
        idle();
        assertEquals(before, listeners());

        put("Users/0773000007", "name", "Rudo", "phone", "0773000007", "city", "Harare");
        put("Notifications/0773000008/n1", "description", "You have made a sell.", "sender", "0773000007", "tag", "store",
                "time", "240101120000");
        ActivityController<NotificationActivity> memo = Robolectric.buildActivity(NotificationActivity.class).setup();
        RecyclerView list = memo.get().findViewById(R.id.memo_recycler_view);
        // Fetching the first row makes sure one is bound before rebindAddsNoListeners measures the
        // count while the screen is listening.
        row(list, 0);
        int open = rebindAddsNoListeners(list);

        // Pausing and stopping must remove every listener the screen added; the adapter's
        // stopListening also empties its rows.
        memo.pause().stop();
        assertEquals(before, listeners());
        // After restart and resume, the list must fill again and the listener count must match the
        // count taken while the screen was open.
        memo.restart().resume();
        assertEquals("Rudo", ((TextView) row(list, 0).itemView.findViewById(R.id.notification_name)).getText().toString());
        assertEquals(open, listeners());
        // Removing the user's whole notification node must bring the empty prompt back.
        db("Notifications/0773000008").removeValue();
        idle();
        assertEquals(View.VISIBLE, memo.get().findViewById(R.id.memo_show).getVisibility());
    }
}
