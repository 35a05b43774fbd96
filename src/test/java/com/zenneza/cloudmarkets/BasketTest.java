/*
 * Drives the basket end to end under Robolectric. A helper opens a store, adds each product
 * through the product dialog, and follows the store's basket button into the basket screen. The
 * tests then read the rendered rows and checkout label, step through the checkout dialog's
 * validation toasts, and check what the database holds afterwards under Orders/Recent, Basket and
 * My Shops. One test also counts database listeners, to show that a destroyed basket releases the
 * listeners it opened.
 */
package com.zenneza.cloudmarkets;

import static com.zenneza.cloudmarkets.StoreTest.list;
import static com.zenneza.cloudmarkets.StoreTest.text;
import static com.zenneza.cloudmarkets.StoreTest.faraisProducts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The basket, its edits, and its checkout to an order. */
public class BasketTest extends AppTest {

    /** Tariro, in Farai's store, puts each of his products in her basket (the first twice over). */
    private Activity fillBasket(boolean twice) {
        // The sender extra picks whose store opens; advancing the looper clock 400 ms lets
        // anything the store posts with a delay run before its rows are read.
        Activity store = Robolectric.buildActivity(StoreActivity.class, new Intent().putExtra("sender", "0773000002")).setup().get();
        idleFor(400);
        RecyclerView rows = list(store, R.id.store_activity_products_recycler_view);
        // Only rows attached as children are visited, so every seeded product must be laid out;
        // each click opens a product dialog, fetched as the latest alert dialog.
        for (int row = 0; row < rows.getChildCount(); row++) {
            rows.getChildAt(row).performClick();
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // With twice set, the more button raises the Jacket's quantity before it is added,
            // which is why the basket later shows it as US$30 (2).
            if (twice && text(rows.getChildAt(row), R.id.store_product_name).startsWith("Jacket")) {
                dialog.findViewById(R.id.more_button).performClick();
            }
            dialog.findViewById(R.id.dialog_basket_btn).performClick();
            idle();
        }
        click(store, R.id.fab_store);
        // The basket is built from the intent the store's button started, so it receives exactly
        // the extras the store passed.
        Activity basket = Robolectric.buildActivity(BasketActivity.class, started(store)).setup().get();
        idle();
        // The returned list is discarded; the call is made only for what it does to the screen
        // before tests read rows.
        list(basket, R.id.basket_products_recycler_view);
        return basket;
    }

    private Activity basket() throws Exception {
        faraisProducts();
        return fillBasket(true);
    }

    private static View row(Activity basket, String name) {
        return StoreTest.row(basket, R.id.basket_products_recycler_view, R.id.basket_name, name);
    }

    private static String checkoutLabel(Activity basket) {
        return ((TextView) basket.findViewById(R.id.basket_check_out_btn)).getText().toString();
    }

    private static AlertDialog openCheckout(Activity basket) {
        click(basket, R.id.basket_check_out_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        idleFor(400);
        return dialog;
    }

    private static String deliver(AlertDialog dialog) {
        dialog.findViewById(R.id.dialog_checkout_delivery_btn).performClick();
        idle();
        return toast();
    }

    @Test
    public void checkoutWritesTheOrderAtBasketTotalPlusDeliveryAndEmptiesTheBasket() throws Exception {
        Activity basket = basket();
        assertEquals("US$30 (2)", text(row(basket, "Jacket"), R.id.basket_price));
        assertEquals("Total : US$60.00", text(row(basket, "Jacket"), R.id.basket_total));
        // The label sums every row total: Jacket 30 × 2 = 60.00 plus Shirt 12 × 1 = 12.00 gives
        // 72.00.
        assertEquals("CHECK OUT (US$72.00)", checkoutLabel(basket));
        assertEquals("Farai", text(list(basket, R.id.basket_store_recycler_view).getChildAt(0), R.id.category_name));
        assertEquals("Farai", ((TextView) basket.findViewById(R.id.basket_store_name)).getText().toString());

        // Opening and dismissing once first checks that a second opening neither adds the total
        // again nor changes the label.
        openCheckout(basket).dismiss();
        AlertDialog dialog = openCheckout(basket);
        assertEquals("CHECK OUT (US$72.00)", checkoutLabel(basket));
        assertEquals("US$72.00", ((TextView) dialog.findViewById(R.id.dialog_checkout_total)).getText().toString());
        // Delivery checks run in a fixed order (period, then location, then address), and each
        // press reports only the first one missing; spinner position 0 counts as nothing chosen.
        assertEquals("please select delivery period...", deliver(dialog));
        ((Spinner) dialog.findViewById(R.id.checkout_window)).setSelection(1);
        assertEquals("please enter or select a location...", deliver(dialog));
        ((Spinner) dialog.findViewById(R.id.dialog_checkout_my_location_select)).setSelection(1);
        assertEquals("delivery address is missing...", deliver(dialog));
        ((EditText) dialog.findViewById(R.id.dialog_checkout_enter_address)).setText("12 Fife Avenue");
        deliver(dialog);
        // Once delivery is accepted, the dialog shows basket plus fee; here the fee is 2.00, so
        // 72.00 + 2.00 = 74.00.
        assertEquals("(72.00 + 2.00)\nUS$74.00", ((TextView) dialog.findViewById(R.id.dialog_checkout_total)).getText().toString());

        dialog.findViewById(R.id.dialog_checkout_continue_btn).performClick();
        // 1500 ms of looper time lets the order write, the basket removal and the screen start
        // finish before the database is read.
        idleFor(1500);
        Map<String, Object> recent = (Map<String, Object>) read("Orders/Recent");
        // One order is written for the whole basket, priced at the total with delivery, and the
        // basket node is gone afterwards.
        assertEquals(1, recent.size());
        Map<String, Object> order = (Map<String, Object>) recent.values().iterator().next();
        assertEquals("74.00", order.get("price"));
        assertEquals("12 Fife Avenue, Avondale", order.get("location"));
        assertEquals("0773000002", order.get("seller"));
        assertEquals("Awaiting Payment", order.get("status"));
        assertNull(read("Basket/0773000001"));
        Intent orders = started(basket);
        assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals("Compass", orders.getStringExtra("orders"));
        assertNull(started(basket)); // one order screen for the two items
        // The order screen is built from the exact intent the basket started, after the current
        // user is given a profile.
        Prevalent.currentOnlineUser.setProfile("cloud surfer");
        Robolectric.buildActivity(OrderActivity.class, orders).setup();
        idle();

        // the next visit to the same store fills the basket anew
        fillBasket(false);
        // Two entries, one per product, show that the removed basket is not merged into the new
        // one.
        assertEquals(2, ((Map<String, Object>) read("Basket/0773000001")).size());
    }

    /** The basket as it starts afresh after an edit or a removal. */
    private static Activity restarted(Activity basket) {
        Activity again = Robolectric.buildActivity(BasketActivity.class, started(basket)).setup().get();
        idle();
        list(again, R.id.basket_products_recycler_view);
        return again;
    }

    @Test
    public void editAndRemoveItemsCountTheBasketAsItNowIs() throws Exception {
        Activity basket = basket();
        // A long press asks whether to edit; the positive button opens the edit dialog, whose
        // price is the unit price without a quantity.
        row(basket, "Shirt").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Price : US$12", ((TextView) edit.findViewById(R.id.dialog_basket_price)).getText().toString());
        // Saving with nothing changed writes nothing and only reports that.
        edit.findViewById(R.id.dialog_basket_btn).performClick();
        idleFor(1500);
        assertEquals("no changes made...", toast());
        edit.findViewById(R.id.more_button).performClick();
        ((EditText) edit.findViewById(R.id.dialog_basket_notes)).setText("size M");
        // Raising the quantity and adding a note counts as a change; the note then appears in
        // parentheses after the row's name.
        edit.findViewById(R.id.dialog_basket_btn).performClick();
        idleFor(1500);
        assertEquals("basket updated...", toast());
        basket = restarted(basket);
        assertEquals("US$12 (2)", text(row(basket, "Shirt(size M)"), R.id.basket_price));
        // Jacket 60.00 plus Shirt 12 × 2 = 24.00 gives 84.00.
        assertEquals("CHECK OUT (US$84.00)", checkoutLabel(basket));

        for (String name : new String[]{"Jacket", "Shirt"}) {
            row(basket, name).findViewById(R.id.basket_remove).performClick();
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(name + " removed from basket....", toast());
            basket = restarted(basket);
            assertNull(row(basket, name));
            // The My Shops entry lasts while any item remains and goes with the last one, so it is
            // present after Jacket is removed and null after Shirt.
            assertEquals(name.equals("Jacket"), read("My Shops/0773000001") != null);
            if (name.equals("Jacket")) {
                // Between the two removals, checkout counts only the Shirt: 12 × 2 = 24.00, listed
                // as one bullet line with its note and quantity.
                AlertDialog dialog = openCheckout(basket);
                assertEquals("US$24.00", ((TextView) dialog.findViewById(R.id.dialog_checkout_total)).getText().toString());
                assertEquals("• Shirt (size M) *2\n", ((TextView) dialog.findViewById(R.id.dialog_checkout_order)).getText().toString());
                dialog.dismiss();
            }
        }
        assertNull(read("Basket/0773000001"));
    }

    @Test
    public void checkoutToARecentLocationPricesThatLocationAndOpensTheOrdersOnce() throws Exception {
        Activity basket = basket();
        // Both saved locations are written after the basket opens, so the checkout dialog must
        // load them when it opens.
        put("My Locations/0773000001/1", "name", "5 Oak Rd, Borrowdale", "location", "Borrowdale", "address", "5 Oak Rd", "pid", "1");
        put("My Locations/0773000001/2", "name", "12 Fife Avenue, Avondale", "location", "Avondale", "address", "12 Fife Avenue", "pid", "2");
        AlertDialog dialog = openCheckout(basket);
        ((Spinner) dialog.findViewById(R.id.checkout_window)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.dialog_checkout_location_check)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.dialog_checkout_past_locations)).setSelection(1);
        // Ticking the location box switches to the saved-locations spinner; selection 1 is the
        // first saved entry, whose area costs 3.50, so 72.00 + 3.50 = 75.50.
        deliver(dialog);
        assertEquals("(72.00 + 3.50)\nUS$75.50", ((TextView) dialog.findViewById(R.id.dialog_checkout_total)).getText().toString());

        dialog.findViewById(R.id.dialog_checkout_continue_btn).performClick();
        idleFor(1500);
        Map<String, Object> order = (Map<String, Object>) ((Map<String, Object>) read("Orders/Recent")).values().iterator().next();
        assertEquals("75.50", order.get("price"));
        // The order keeps the saved entry's combined name as its location.
        assertEquals("5 Oak Rd, Borrowdale", order.get("location"));
        assertNull(read("Basket/0773000001"));
        assertEquals(OrderActivity.class.getName(), started(basket).getComponent().getClassName());
        assertNull(started(basket));
    }

    @Test
    public void rowsBoundAgainCountOnceACheckoutTakesOneStoreAndAClosedBasketLeavesNoListeners() throws Exception {
        basket();
        // The listener count before the second basket opens; once that basket is destroyed, the
        // count must return to this number.
        int before = listeners();
        ActivityController<BasketActivity> controller = Robolectric.buildActivity(BasketActivity.class, new Intent().putExtra("sender", "0773000002")).setup();
        idle();
        Activity basket = controller.get();
        RecyclerView rows = list(basket, R.id.basket_products_recycler_view);
        // Binding the rows again must not add their totals twice, so the label stays 72.00 and the
        // order still lists two lines.
        rows.getAdapter().notifyDataSetChanged();
        row(rows, 0);
        assertEquals("CHECK OUT (US$72.00)", checkoutLabel(basket));
        AlertDialog dialog = openCheckout(basket);
        assertEquals("US$72.00", ((TextView) dialog.findViewById(R.id.dialog_checkout_total)).getText().toString());
        assertEquals(2, ((TextView) dialog.findViewById(R.id.dialog_checkout_order)).getText().toString().split("\n").length);
        ((Spinner) dialog.findViewById(R.id.checkout_window)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.dialog_checkout_my_location_select)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.dialog_checkout_enter_address)).setText("12 Fife Avenue");
        deliver(dialog);
        dialog.dismiss();
        // The full pause, stop and destroy sequence is what lets the screen release its database
        // listeners.
        controller.pause().stop().destroy();
        idle();
        assertEquals(before, listeners());

        // a basket of two stores, opened from You, checks out one store at a time
        put("Basket/0773000001/9", "pid", "9", "name", "Mango", "price", "1", "quantity", "3", "sender", "0773000009");
        // With no sender extra, no store is preselected, and the Mango row's different sender
        // spreads the basket over two stores, so checkout refuses it.
        Activity mixed = Robolectric.buildActivity(BasketActivity.class).setup().get();
        idle();
        list(mixed, R.id.basket_products_recycler_view);
        click(mixed, R.id.basket_check_out_btn);
        assertEquals("please select one store above to check out...", toast());
    }
}
