/*
 * Walks orders through the screen that lists them, for a customer (the "Compass" view) and for a
 * driver or room agent (the "Orders" view). Each step is a dialog press followed by checks on the
 * database paths it wrote. The helpers switch the acting user through the static
 * Prevalent.currentOnlineUser before each screen is built, so the order of the calls decides who
 * is acting. Rides, basket orders, bid parcels and room bookings each move from an awaiting status
 * through payment and confirmation to history. Other tests cover hidden rows, category strips and
 * driver registration.
 */
package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenneza.cloudmarkets.Models.Users;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Map;

/** Orders, for the customer (orders "Compass") and for the driver or room agent (orders "Orders"). */
public class OrdersTest extends AppTest {

    /**
     * Setting the static current user before building the activity decides whose orders the screen
     * lists. The 600 ms wait lets the list fill before a test looks at it.
     */
    private static OrderActivity orders(Users user, String orders, String category) {
        Prevalent.currentOnlineUser = user;
        Intent intent = new Intent().putExtra("orders", orders).putExtra("category", category);
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        idleFor(600);
        return activity;
    }

    /** The visible view with this id and text in a row of the given list, laid out first. */
    private static View find(Activity activity, int list, int id, String text) {
        // Measuring at an exact 1000 by 4000 size and laying out makes the list create its child
        // rows. Without that, the list has no children to search. The search goes over the
        // children on screen only, not over every adapter position.
        RecyclerView rows = activity.findViewById(list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 4000);
        idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView view = rows.getChildAt(i).findViewById(id);
            if (view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString())) return view;
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Presses the button in the row whose label matches exactly, so the label alone picks which
     * order action runs.
     */
    private static void tap(Activity activity, String button) {
        find(activity, R.id.orders_history_recycler_view, R.id.receipt_layout_payment_btn, button).performClick();
        idle();
    }

    /** The customer pays through the app's payment dialog: Ecocash (positive) or Innbucks (neutral); answers the dial. */
    private static Uri pay(Users customer, int button) {
        // The phone permission is granted so the dial can start. The answer is the data Uri of the
        // intent that the payment button started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        OrderActivity mine = orders(customer, "Compass", "");
        tap(mine, "Make Payment");
        GoTest.dialog().getButton(button).performClick();
        idleFor(1200);
        return started(mine).getData();
    }

    /** The customer confirms the payment with a payer name and reference; answers the dialog. */
    private static AlertDialog confirmPayment(Users customer, String reference) {
        // Fills the payer name and the reference, then checks the agree box. The dialog is
        // returned still open, so a test can change the stored reference and confirm again in the
        // same dialog.
        OrderActivity mine = orders(customer, "Compass", "");
        tap(mine, "Confirm Payment");
        AlertDialog payment = GoTest.dialog();
        GoTest.enter(payment, R.id.dialog_payment_sender, "Chipo Moyo");
        GoTest.enter(payment, R.id.dialog_payment_ref_code, reference);
        GoTest.check(payment, R.id.payment_dialog_agree);
        confirm(payment);
        return payment;
    }

    /** Presses Confirm, then runs the screen's next 3 s task by task, as a screen that never settles fails. */
    private static void confirm(AlertDialog payment) {
        payment.findViewById(R.id.payment_dialog_btn).performClick();
        // Runs main-looper tasks one by one until none is scheduled (a next time of 0) or the next
        // one falls after the 3 s window. The 1000-task cap turns a screen that keeps scheduling
        // work into a failed assertion instead of an endless loop.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 3000;
        for (int tasks = 0; looper.getNextScheduledTaskTime().toMillis() != 0 && looper.getNextScheduledTaskTime().toMillis() <= end; tasks++) {
            assertTrue("the screen never settles", tasks < 1000);
            looper.runOneTask();
        }
    }

    private static Intent confirmArrival(Users customer) {
        // Opens the customer's "Awaiting Arrival" list and answers the intent the arrival press
        // started.
        OrderActivity mine = orders(customer, "Compass", "Awaiting Arrival");
        tap(mine, "Confirm Arrival");
        GoTest.press(GoTest.dialog(), R.id.dialog_room_book);
        return started(mine);
    }

    private static void takeOffer(Users driver) {
        // The first press, with the agree box unchecked, must only toast. The second press, once
        // it is checked, takes the offer, and after the wait the driver is sent on to "My Orders".
        OrderActivity offers = orders(driver, "Orders", "Offers");
        tap(offers, "Take offer");
        AlertDialog offer = GoTest.dialog();
        GoTest.press(offer, R.id.dialog_room_book);
        assertEquals("please accept terms to the safety of Cloud Surfers", toast());
        GoTest.check(offer, R.id.dialog_room_agree);
        GoTest.press(offer, R.id.dialog_room_book);
        idleFor(3000);
        assertTrue(ShadowToast.showedToast("you are now the driver to this offer..."));
        assertEquals("My Orders", started(offers).getStringExtra("category"));
    }

    @Test
    public void rideTakenByADriverPaidByEcocashConfirmedWithTheReferenceThenArrival() {
        Users driver = signIn("0774000002", "Tawanda", "Harare");
        // The driver profile is set so that the driver's views list go offers.
        driver.setProfile("Go Driver");
        Users customer = signIn("0774000001", "Chipo", "Harare");
        GoTest.putHome("0774000001");
        // requestRide answers the new order's pid, which names every path checked below.
        String pid = GoTest.requestRide("0774000001");

        takeOffer(driver);
        assertEquals("0774000002", read("Orders/Recent/" + pid + "/driver"));
        assertEquals("Awaiting Payment", read("Go/Orders/" + pid + "/status"));
        find(orders(driver, "Orders", "My Orders"), R.id.orders_history_recycler_view, R.id.receipt_status, "Order Status : Awaiting Payment");

        // The positive payment button dials this code and records its provider.
        assertEquals("tel:*151*1*1*0770000000#", pay(customer, AlertDialog.BUTTON_POSITIVE).toString());
        assertEquals("Ecocash", read("Orders/Payments/" + pid + "/provider"));
        assertTrue(ShadowToast.showedToast("2 passengers now awaiting confirmation"));
        assertEquals("Awaiting Payment Confirmation", read("Orders/Recent/" + pid + "/status"));

        // The first confirm fails because no reference is stored under Payments yet. The test then
        // writes the matching reference and presses Confirm again in the same dialog.
        AlertDialog payment = confirmPayment(customer, "MP1234567");
        assertEquals("payment reference code not syncing....", toast());
        put("Orders/Payments/" + pid, "reference", "MP1234567");
        confirm(payment);
        assertEquals("payment confirmed, enjoy your ride....", toast());
        assertEquals("Paid", read("Orders/Payments/" + pid + "/status"));
        assertEquals("Awaiting Arrival", read("Orders/Recent/" + pid + "/status"));

        // Arrival moves the order from Recent into History and gives each party a history entry
        // with the payer and the driver.
        Intent history = confirmArrival(customer);
        assertEquals("Arrival confirmed...", toast());
        assertEquals("My History", history.getStringExtra("category"));
        assertNull(read("Orders/Recent/" + pid));
        assertEquals("Completed", read("Orders/History/" + pid + "/status"));
        assertEquals("Chipo Moyo", read("History/0774000001/" + pid + "/payer"));
        assertEquals("0774000002", read("History/0774000002/" + pid + "/driver"));

        find(orders(customer, "Compass", "My History"), R.id.orders_history_recycler_view, R.id.receipt_status, "Order Status : Completed");
        find(orders(driver, "Orders", "Task History"), R.id.orders_history_recycler_view, R.id.receipt_status, "Order Status : Completed");
    }

    @Test
    public void basketOrderViewedPaidByInnbucksDeliveredAndABidParcelReceived() {
        Users driver = signIn("0774000012", "Tawanda", "Harare");
        signIn("0774000013", "Bread Shop", "Harare");
        Users customer = signIn("0774000011", "Chipo", "Harare");
        // as BasketActivity's checkout writes it
        put("Orders/Recent/2401011200100", "pid", "2401011200100", "sender", "0774000011", "price", "12.00", "order", "2 x Bread",
                "description", "Products & Delivery", "location", "12 King Rd, Avondale", "status", "Awaiting Payment",
                "time", "Today", "seller", "0774000013", "reference", "R7K2M9QZ", "tag", "store");

        OrderActivity mine = orders(customer, "Compass", "");
        find(mine, R.id.orders_history_recycler_view, R.id.receipt_order, "View Order").performClick();
        idle();
        assertEquals("2 x Bread", ((TextView) GoTest.dialog().findViewById(R.id.dialog_room_description)).getText().toString());

        // The neutral payment button dials its own code and records its own provider.
        assertEquals("tel:*569#", pay(customer, AlertDialog.BUTTON_NEUTRAL).toString());
        assertEquals("Innbucks", read("Orders/Payments/2401011200100/provider"));
        assertTrue(ShadowToast.showedToast("Products & Delivery now awaiting confirmation"));
        put("Orders/Payments/2401011200100", "reference", "IB1234567");
        AlertDialog payment = confirmPayment(customer, "IB1234567");
        // The reference matches, but the dialog's provider radio still differs from the stored
        // provider. Only after checking the matching radio does the confirm go through.
        assertEquals("your payment provider does not match code", toast());
        GoTest.check(payment, R.id.dialog_payment_innbucks);
        confirm(payment);
        assertEquals("payment confirmed, transaction paid....", toast());
        // For a store order, payment sends it to the go queue as "Awaiting Driver" instead of
        // straight to arrival.
        assertEquals("Awaiting Driver", read("Go/Orders/2401011200100/status"));
        assertEquals("Paid", read("Orders/Payments/2401011200100/status"));

        takeOffer(driver);
        assertEquals("Awaiting Arrival", read("Orders/Recent/2401011200100/status"));
        confirmArrival(customer);
        assertEquals("Order received...", toast());
        assertNull(read("Orders/Recent/2401011200100"));
        // Each of the customer, the driver and the seller gets the order in history.
        for (String who : new String[]{"0774000011", "0774000012", "0774000013"}) {
            assertEquals("2 x Bread", read("History/" + who + "/2401011200100/order"));
        }

        // a bid purchase, paid and taken by the driver, as BidActivity and the screens above leave it
        put("Orders/Recent/2401011300200", "pid", "2401011300200", "sender", "0774000011", "price", "40.00", "order", "Radio",
                "description", "bid purchase for Radio", "location", "no location details", "status", "Awaiting Arrival",
                "time", "2401011300200", "seller", "0774000013", "reference", "Q8W3E5", "tag", "bid", "driver", "0774000012",
                "payer", "Chipo Moyo");
        // This parcel is already paid and has a driver, so a single arrival press completes it.
        // The test expects the "My History" category and a parcel-specific toast.
        assertEquals("My History", confirmArrival(customer).getStringExtra("category"));
        assertEquals("Parcel received...", toast());
        assertNull(read("Orders/Recent/2401011300200"));
        assertEquals("Completed", read("Orders/History/2401011300200/status"));
        assertEquals("Radio", read("History/0774000013/2401011300200/order"));
    }

    @Test
    public void roomBookingConfirmedByTheAgentPaidThenCheckInAndCheckout() {
        Users agent = signIn("0774000022", "Rumbi", "Harare");
        Users guest = signIn("0774000021", "Chipo", "Harare");
        put("Rooms/Zimbabwe/2401010900000", "pid", "2401010900000", "name", "Sunset Lodge, Single", "price", "30", "sender", "0774000022",
                "location", "Avondale", "address", "Sunset Lodge", "offers", "1", "status", "Live");
        // as PostActivity's booking writes it
        put("Orders/Recent/2401011400300", "description", "2 Nights for 1 (Rest)", "pid", "2401011400300", "price", "60.00",
                "location", "Sunset Lodge, Avondale", "reference", "ROOM12345", "room", "2401010900000", "sender", "0774000021",
                "seller", "0774000022", "status", "Awaiting Confirmation", "time", "Monday", "tag", "rooms");

        // The agent's Confirmations list shows bookings whose seller is the agent. Confirming one
        // moves it to "Awaiting Payment".
        OrderActivity confirmations = orders(agent, "Orders", "Confirmations");
        tap(confirmations, "Confirm Booking");
        AlertDialog booking = GoTest.dialog();
        GoTest.check(booking, R.id.dialog_room_agree);
        GoTest.press(booking, R.id.dialog_room_book);
        idleFor(3000);
        assertEquals("room has been confirmed for booking...", toast());
        assertEquals("Awaiting Payment", read("Orders/Recent/2401011400300/status"));

        pay(guest, AlertDialog.BUTTON_POSITIVE);
        put("Orders/Payments/2401011400300", "reference", "MP7654321");
        confirmPayment(guest, "MP7654321");
        assertEquals("payment confirmed, room reserved....", toast());
        assertEquals("Awaiting Arrival", read("Orders/Recent/2401011400300/status"));

        // Check in writes the guest's number into the room's "booked" field and moves the order to
        // "Awaiting Checkout".
        tap(orders(guest, "Compass", ""), "Check in");
        GoTest.press(GoTest.dialog(), R.id.dialog_room_book);
        assertEquals("check in confirmed", toast());
        assertEquals("0774000021", read("Rooms/Zimbabwe/2401010900000/booked"));
        assertEquals("Awaiting Checkout", read("Orders/Recent/2401011400300/status"));

        OrderActivity mine = orders(guest, "Compass", "");
        tap(mine, "Confirm Checkout");
        // Checkout clears "booked" and moves the order to history, keeping its "rooms" tag.
        GoTest.press(GoTest.dialog(), R.id.dialog_room_book);
        assertEquals("Checkout successful, thank you for choosing us...", toast());
        assertEquals("My History", started(mine).getStringExtra("category"));
        assertNull(read("Orders/Recent/2401011400300"));
        assertNull(read("Rooms/Zimbabwe/2401010900000/booked"));
        assertEquals("Completed", read("History/0774000022/2401011400300/status"));
        assertEquals("rooms", read("Orders/History/2401011400300/tag"));
    }

    @Test
    public void aConfirmationRowHiddenForAnotherAgentShowsAgainWhenBoundToTheAgentsOwn() {
        Users agent = signIn("0774000052", "Rumbi", "Harare");
        signIn("0774000051", "Chipo", "Harare");
        // Two confirmations for the same room. The first names another agent as seller and the
        // second names the signed-in agent.
        for (String[] order : new String[][]{{"2401011400301", "0774000053"}, {"2401011400302", "0774000052"}}) {
            put("Orders/Recent/" + order[0], "description", "1 Night for 1 (Rest)", "pid", order[0], "price", "30.00", "location", "Sunset Lodge, Avondale",
                    "reference", "ROOM12345", "room", "2401010900000", "sender", "0774000051", "seller", order[1], "status", "Awaiting Confirmation", "time", "Monday", "tag", "rooms");
        }
        RecyclerView rows = orders(agent, "Orders", "Confirmations").findViewById(R.id.orders_history_recycler_view);
        // Binding the hidden holder to the agent's own order must make it visible again. That only
        // works if binding sets visibility both ways, instead of leaving GONE from the earlier
        // bind.
        RecyclerView.ViewHolder recycled = row(rows, 0);
        assertEquals(View.GONE, recycled.itemView.getVisibility());
        rows.getAdapter().bindViewHolder(recycled, 1);
        idle();
        assertEquals(View.VISIBLE, recycled.itemView.getVisibility());
    }

    @Test
    public void categoryStripsListsAndTheEmptyListNotification() {
        Users driver = signIn("0774000031", "Tawanda", "Harare");
        driver.setProfile("Go Driver");
        OrderActivity mine = orders(driver, "Compass", "");
        // With no orders, the list's text view shows the "No Orders..." notice.
        assertEquals("No Orders...", ((TextView) mine.findViewById(R.id.orders_show)).getText().toString());
        find(mine, R.id.orders_category_recycler_view, R.id.selection_name, "My History").performClick();
        assertEquals("My History", started(mine).getStringExtra("category"));
        click(mine, R.id.orders_function_btn);
        // The function button switches from the customer view to the "Orders" view.
        assertEquals("Orders", started(mine).getStringExtra("orders"));

        OrderActivity tasks = orders(driver, "Orders", "Task History");
        TextView show = tasks.findViewById(R.id.orders_show);
        assertEquals("No Task History", show.getText().toString());
        // Tapping the empty notice posts exactly one notification.
        show.performClick();
        NotificationManager manager = (NotificationManager) tasks.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // A strip entry started from the "Orders" view keeps "Orders" in the next intent.
        find(tasks, R.id.orders_category_recycler_view, R.id.selection_name, "Confirmations").performClick();
        Intent confirmations = started(tasks);
        assertEquals("Confirmations", confirmations.getStringExtra("category"));
        assertEquals("Orders", confirmations.getStringExtra("orders"));
    }

    @Test
    public void registerAsAGoDriverWithPictureAndVehicleAwardsTenKeys() {
        Users user = signIn("0774000041", "Kuda", "Harare");
        OrderActivity mine = orders(user, "Compass", "");
        click(mine, R.id.orders_profile_image);
        // The first dialog leads to the driver profile dialog. Pressing there before a picture is
        // attached only toasts.
        GoTest.press(GoTest.dialog(), R.id.dialog_room_book);
        AlertDialog profile = GoTest.dialog();
        GoTest.press(profile, R.id.dialog_go_profile_btn);
        assertEquals("please attach image of you with your vehicle", toast());

        profile.findViewById(R.id.dialog_go_profile_img).performClick();
        // a gallery answers a content:// picture (a file:// one would reach ImageDecoder's descriptor path, closed by reflection JDK 17 refuses)
        Uri picture = Uri.parse("content://gallery/pictures/41");
        shadowOf(mine.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // Hands the picture Uri back as the answer to the picker intent that the image click
        // started.
        shadowOf(mine).receiveResult(started(mine), Activity.RESULT_OK, new Intent().setData(picture));
        GoTest.enter(profile, R.id.dialog_go_profile_name_edit, "Kuda Moyo");
        GoTest.enter(profile, R.id.dialog_go_profile_model_edit, "Fit");
        GoTest.enter(profile, R.id.dialog_go_profile_brand_edit, "Honda");
        GoTest.enter(profile, R.id.dialog_go_profile_color, "Silver");
        GoTest.enter(profile, R.id.dialog_go_profile_plate, "AEZ 1234");
        GoTest.press(profile, R.id.dialog_go_profile_btn);
        assertEquals("please agree to continue...", toast());
        GoTest.check(profile, R.id.dialog_go_profile_agree);
        GoTest.press(profile, R.id.dialog_go_profile_btn);
        // Checks the account: keys and awards both go from 15 to 25, the 10 keys the toast names.
        // The stored image has a "file" scheme even though the picture came in as content.
        idleFor(1000);

        Map<String, Object> car = (Map<String, Object>) read("Go/Drivers/0774000041");
        assertEquals("Honda", car.get("brand"));
        assertEquals("AEZ 1234", car.get("plate"));
        assertEquals("Active", car.get("status"));
        assertEquals("file", Uri.parse((String) car.get("image")).getScheme());
        assertEquals("25", read("Assets/Accounts/0774000041/keys"));
        assertEquals("25", read("Assets/Accounts/0774000041/awards"));
        assertEquals("Go Driver", read("Users/0774000041/profile"));
        assertEquals("vehicle registered, 10 keys awarded to your assets...", toast());
    }
}
