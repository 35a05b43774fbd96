/*
 * Drives the room features end to end under Robolectric: a host adds a room through
 * AddRoomActivity's form, the Rooms tab of HomeActivity lists it, and a guest books, tags, shares
 * or browses a host's rooms in PostActivity's Rooms mode. Each test signs in, seeds or reads the
 * database through the AppTest helpers, clicks views by id, and lets queued work run with idle or
 * idleFor. It then checks the toast, snackbar, written records or the next started Intent. Local
 * helpers build the form with a picked picture and write room records in stored form, so booking
 * tests can open PostActivity directly without going through the form.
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/** The Rooms tab, adding a room, and booking one from PostActivity's Rooms mode. */
public class RoomsTest extends AppTest {

    /**
     * Reads a TextView's text inside a given row or dialog, since rows and dialogs are not
     * reachable through the activity's own findViewById.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Picks a spinner entry by index; the tests treat position 0 as nothing chosen, so any choice
     * they want is 1 or more.
     */
    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
    }

    /** AddRoomActivity as the Rooms tab's button opens it, with a picture picked from the gallery it opens. */
    private static Activity addRoomWithAPicture() {
        // The "index" extra "3" opens HomeActivity on the Rooms tab, whose floating button is then
        // clicked to reach the add form.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "3")).setup().get();
        idle();
        click(home, R.id.fab_rooms);
        // The add screen is built from the Intent the home screen started, so it gets the same
        // extras the app passes.
        Activity add = Robolectric.buildActivity(AddRoomActivity.class, started(home)).setup().get();
        idle();
        click(add, R.id.add_room_img_btn);
        Uri picture = Uri.parse("content://gallery/room.png");
        // Any read of this content URI gets a freshly encoded 4 by 4 PNG, so the activity can
        // decode a real image without a device gallery.
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(picture, () -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            return new ByteArrayInputStream(png.toByteArray());
        });
        // Answers the gallery request that the image button started with RESULT_OK and the
        // picture's URI, as a picker would.
        shadowOf(add).receiveResult(started(add), Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        return add;
    }

    @Test
    public void addARoomTakesFiveKeysAndTheRoomsTabListsIt() {
        // The form is walked step by step, each Next button revealing the next field, and the send
        // button writes the room after the delayed work finishes.
        signIn("0772000071", "Chipo", "Harare");
        Activity add = addRoomWithAPicture();
        type(add, R.id.add_room_name, "Msasa Cottage");
        click(add, R.id.add_room_next);
        type(add, R.id.add_room_description, "wifi and parking");
        click(add, R.id.add_room_next_2);
        type(add, R.id.add_room_price, "20");
        select(add, R.id.add_room_duration_spinner, 2);
        click(add, R.id.add_room_next_3);
        select(add, R.id.add_room_location, 1);
        click(add, R.id.add_room_send_cloud);
        // The save is not immediate; 2000 ms lets the posted upload and database writes complete
        // before anything is read.
        idleFor(2000);

        assertEquals("room added", toast());
        Map<String, Object> rooms = (Map<String, Object>) read("Rooms/Zimbabwe");
        assertEquals(1, rooms.size());
        Map<String, Object> room = (Map<String, Object>) rooms.values().iterator().next();
        assertEquals("Msasa Cottage, Guest House", room.get("name"));
        assertEquals("Avondale", room.get("location"));
        assertEquals("20", room.get("price"));
        assertEquals("0772000071", room.get("sender"));
        // The picked content URI ends up stored as a local file URI rather than the gallery URI.
        assertTrue(((String) room.get("image")).startsWith("file:"));
        Map<String, Object> assets = (Map<String, Object>) read("Assets/Accounts/0772000071");
        // Keys stay at 10 while used rises to 5, so adding a room spends five keys from the
        // allowance rather than lowering the total.
        assertEquals("10", assets.get("keys"));
        assertEquals("5", assets.get("used"));
        assertEquals("1", assets.get("rooms"));

        // Finishing the form starts HomeActivity again on index "3", returning the user to the
        // Rooms tab.
        Intent back = started(add);
        assertEquals("3", back.getStringExtra("index"));
        HomeActivity tab = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
        idle();
        View first = row(tab.findViewById(R.id.rooms_fragment_recycler_view), 0).itemView;
        assertEquals("Msasa Cottage, Guest House", text(first, R.id.product_name));
        // The row joins the price with the duration picked at spinner position 2, giving
        // "US$20/Night".
        assertEquals("US$20/Night", text(first, R.id.product_description));
        // Tapping a listed room opens PostActivity in Rooms mode for that room's pid.
        first.performClick();
        Intent open = started(tab);
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(room.get("pid"), open.getStringExtra("pid"));
        assertEquals("Rooms", open.getStringExtra("fragment"));
    }

    @Test
    public void addARoomRefusesTooFewKeysAndEachMissingField() {
        // Four keys is below the five a room needs, which the first tap with a name in place
        // refuses.
        signIn("0772000072", "Chipo", "Harare");
        put("Assets/Accounts/0772000072", "keys", "4");
        Activity add = addRoomWithAPicture();
        // The name is checked before the keys, so an empty name gives its own toast first.
        click(add, R.id.add_room_next);
        assertEquals("what is the name of home", toast());
        type(add, R.id.add_room_name, "Msasa Cottage");
        click(add, R.id.add_room_next);
        assertEquals("Ooops you do not have enough keys...", toast());
        // A refused tap leaves the description step hidden.
        assertEquals(View.GONE, add.findViewById(R.id.add_room_description).getVisibility());

        put("Assets/Accounts/0772000072", "keys", "15"); // the keys are read once a tap: the form waits for the next
        assertEquals(View.GONE, add.findViewById(R.id.add_room_description).getVisibility());
        click(add, R.id.add_room_next);
        click(add, R.id.add_room_next_2);
        assertEquals("please add description", toast());
        type(add, R.id.add_room_description, "wifi and parking");
        click(add, R.id.add_room_next_2);
        click(add, R.id.add_room_next_3);
        click(add, R.id.add_room_send_cloud);
        assertEquals("prices are charged per night, please add yours...", snackbar(add));
        type(add, R.id.add_room_price, "20");
        click(add, R.id.add_room_send_cloud);
        assertEquals("Please select duration of stay to proceed...", snackbar(add));
        select(add, R.id.add_room_duration_spinner, 1);
        click(add, R.id.add_room_send_cloud);
        assertEquals("Please select location to proceed...", snackbar(add));
        // With location still at position 0 nothing is sent; waiting 2000 ms proves no delayed
        // write slipped through, as no Rooms node exists and the keys are untouched at 15.
        idleFor(2000);
        assertNull(read("Rooms"));
        assertEquals("15", read("Assets/Accounts/0772000072/keys"));
    }

    /** A room as AddRoomActivity writes it. */
    private static void room(String pid, String sender, String name, String booked) {
        // Writes every field a stored room has; "offers" starts at "0" so a booking can be seen to
        // raise it, and "name" carries the category suffix the app appends.
        put("Rooms/Zimbabwe/" + pid, "address", name, "category", "Lodge", "city", "Harare", "description", "wifi",
                "duration", "Night", "image", "", "location", "Avondale", "name", name + ", Lodge", "offers", "0",
                "pid", pid, "price", "20", "sender", sender, "status", "Live", "time", "250101120000");
        // A non-null booked value marks the room as taken; null leaves the field absent, so the
        // room is free.
        if (booked != null) put("Rooms/Zimbabwe/" + pid, "booked", booked);
    }

    /**
     * Opens PostActivity with the given extras and idles so the rows are loaded from the database
     * before the test reads them.
     */
    private static Activity roomsMode(Intent intent) {
        Activity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        idle();
        return post;
    }

    @Test
    public void bookARoomShowsThePriceAndSendsTheOrder() {
        // The host signs in first so the room's sender is a real account, then the guest signs in,
        // so the order's sender is the guest.
        signIn("0772000073", "Tatenda", "Harare");
        room("ROOM1", "0772000073", "Msasa Cottage", null);
        signIn("0772000074", "Rudo", "Bulawayo");
        Activity post = roomsMode(new Intent().putExtra("pid", "ROOM1").putExtra("fragment", "Rooms"));
        View row = row(post.findViewById(R.id.posts_recycler_view), 0).itemView;
        assertEquals("Tatenda", text(row, R.id.post_name));
        row.findViewById(R.id.post_continue).performClick();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View getPrice = dialog.findViewById(R.id.dialog_rooms_price_btn);
        // The price button checks check-in date, then nights, then occupants, one toast per tap,
        // so each field is filled in that order.
        getPrice.performClick();
        assertEquals("check in date not selected...", toast());
        ((Spinner) dialog.findViewById(R.id.dialog_rooms_check)).setSelection(2);
        getPrice.performClick();
        assertEquals("how many nights do you intend to stay", toast());
        ((Spinner) dialog.findViewById(R.id.dialog_rooms_nights)).setSelection(2);
        getPrice.performClick();
        assertEquals("how many people will be there...", toast());
        ((EditText) dialog.findViewById(R.id.dialog_rooms_occupants)).setText("2");
        getPrice.performClick();
        // Nights at position 2 means 2 nights; at US$20 a night that is 2 × 20 = US$40.00, and the
        // 2 occupants do not change the price.
        assertEquals("US$40.00", text(dialog.findViewById(android.R.id.content), R.id.dialog_rooms_price));

        dialog.findViewById(R.id.dialog_rooms_btn).performClick();
        idle();
        // Booking also needs a purpose of visit; without a checked radio button nothing is sent.
        assertEquals("please share purpose of visit...", toast());
        ((RadioButton) dialog.findViewById(R.id.dialog_rooms_work)).setChecked(true);
        dialog.findViewById(R.id.dialog_rooms_btn).performClick();
        idleFor(2500);

        assertEquals("offer sent for booking...", toast());
        Map<String, Object> recent = (Map<String, Object>) read("Orders/Recent");
        assertEquals(1, recent.size());
        Map<String, Object> order = (Map<String, Object>) recent.values().iterator().next();
        // The description is built from nights, occupants and the purpose's label, and the
        // check-in choice at position 2 is stored as "Tomorrow".
        assertEquals("2 Nights for 2 (Work)", order.get("description"));
        assertEquals("40.00", order.get("price"));
        assertEquals("Tomorrow", order.get("time"));
        assertEquals("ROOM1", order.get("room"));
        assertEquals("0772000074", order.get("sender"));
        assertEquals("0772000073", order.get("seller"));
        assertEquals("Msasa Cottage, Avondale", order.get("location"));
        // The same order is written twice: once under Orders/Recent and once under the guest's own
        // room orders, keyed by its pid.
        assertEquals(order, read("Rooms/Orders/0772000074/" + order.get("pid")));
        // The room's offer count went from "0" to "1".
        assertEquals("1", read("Rooms/Zimbabwe/ROOM1/offers"));
    }

    @Test
    public void bookARoomWithNoOffersYetCountsTheFirst() {
        signIn("0772000078", "Tatenda", "Harare");
        room("ROOM1", "0772000078", "Msasa Cottage", null);
        // Removing the offers field shows that a missing count is taken as zero, so the first
        // booking stores "1".
        db("Rooms/Zimbabwe/ROOM1/offers").removeValue();
        signIn("0772000079", "Rudo", "Bulawayo");
        Activity post = roomsMode(new Intent().putExtra("pid", "ROOM1").putExtra("fragment", "Rooms"));
        row(post.findViewById(R.id.posts_recycler_view), 0).itemView.findViewById(R.id.post_continue).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.dialog_rooms_check)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.dialog_rooms_nights)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.dialog_rooms_occupants)).setText("1");
        dialog.findViewById(R.id.dialog_rooms_price_btn).performClick();
        ((RadioButton) dialog.findViewById(R.id.dialog_rooms_rest)).setChecked(true);
        dialog.findViewById(R.id.dialog_rooms_btn).performClick();
        idleFor(2500);

        assertEquals("offer sent for booking...", toast());
        assertEquals("1", read("Rooms/Zimbabwe/ROOM1/offers"));
    }

    /** PostActivity in both modes: rebinding a row adds no listeners, and the lists stop with the screen and start again. */
    @Test
    public void postsAndRoomsKeepTheirListenersToWhatTheyShow() {
        signIn("0772000080", "Tatenda", "Harare");
        room("ROOM1", "0772000080", "Msasa Cottage", null);
        put("Play/Zimbabwe/P1", "pid", "P1", "name", "Shop online", "sender", "0772000080", "category", "Share a link",
                "time", "250101120000", "url", "http://example.com", "image", "");
        // The same listener checks run for both modes of PostActivity, Play with a shared link
        // post and Rooms with a room.
        for (String mode : new String[] {"Play", "Rooms"}) {
            ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class,
                    new Intent().putExtra("pid", mode.equals("Play") ? "P1" : "ROOM1").putExtra("fragment", mode)).setup();
            RecyclerView list = screen.get().findViewById(R.id.posts_recycler_view);
            row(list, 0);
            // The count returned is the number of listeners open after rows have bound and
            // rebound, used as the baseline below.
            int open = rebindAddsNoListeners(list);

            screen.pause().stop();
            idle();
            assertEquals(mode, open - 2, listeners()); // the rows' own stay with their holders till they bind again
            // Restarting must load the one item again and bring the listener count back to the
            // baseline, with no duplicates.
            screen.start().resume();
            row(list, 0);
            assertEquals(mode, 1, list.getAdapter().getItemCount());
            assertEquals(mode, open, listeners());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void tagShareAndMoreRoomsByTheHost() {
        signIn("0772000075", "Tatenda", "Harare");
        room("ROOM1", "0772000075", "Msasa Cottage", null);
        // Only ROOM2 is booked, and ROOM3 belongs to another host, so a listing by this host holds
        // ROOM1 and ROOM2.
        room("ROOM2", "0772000075", "Jacaranda Flat", "0772000099");
        room("ROOM3", "0772000077", "Other Lodge", null);
        signIn("0772000076", "Rudo", "Harare");
        Activity post = roomsMode(new Intent().putExtra("pid", "ROOM1").putExtra("fragment", "Rooms"));
        View row = row(post.findViewById(R.id.posts_recycler_view), 0).itemView;

        row.findViewById(R.id.post_like).performClick();
        idle();
        // The tag button asks first; only the positive button saves the room to the guest's Tag
        // list and relabels the count as "tagged".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Msasa Cottage, Lodge saved successfully to your wish list...", toast());
        assertEquals("ROOM1", read("Tag/0772000076/ROOM1/pid"));
        assertEquals("tagged", text(row, R.id.post_like_count));

        // Sharing opens a chooser, records the guest under Shares for this room, and the row's
        // share count shows 1.
        row.findViewById(R.id.post_tag_share).performClick();
        idle();
        Intent chooser = started(post);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Boolean.TRUE, read("Shares/ROOM1/0772000076"));
        assertEquals("1", text(row, R.id.post_share_count));

        row.findViewById(R.id.post_comments).performClick();
        idle();
        Intent more = started(post);
        // The comments button starts PostActivity again filtered by the room's sender rather than
        // by one pid.
        assertEquals("sender", more.getStringExtra("category"));
        Activity hosts = roomsMode(more);
        RecyclerView list = hosts.findViewById(R.id.posts_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // The test expects the second row to be ROOM2; its booked field makes continuing give a
        // toast instead of the booking dialog.
        row(hosts.findViewById(R.id.posts_recycler_view), 1).itemView.findViewById(R.id.post_continue).performClick();
        assertEquals("room is currently booked", toast());
    }
}
