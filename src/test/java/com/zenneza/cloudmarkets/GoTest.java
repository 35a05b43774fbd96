/*
 * Exercises the Go screen under Robolectric. Helpers build the activity, fetch the latest alert
 * dialog, fill its checkboxes, text fields and spinners, press its buttons and run the looper.
 * Tests sign a user in and seed a home location, then check the validation toasts, the computed
 * prices, and the order records written both under Orders/Recent and under Go/Orders. Each record
 * is keyed by a pid that the screen also saves as the user's Recent destination. The last test
 * checks the map URL and that the dashboard shows only for a Go Driver profile.
 */
package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Go, from Home's Go button: the home location, ride and parcel requests, the city map, the driver dashboard. */
public class GoTest extends AppTest {

    static GoActivity go() {
        // The intent is empty, as Home opens Go; the idle call runs whatever the screen has posted
        // to the main looper.
        GoActivity go = Robolectric.buildActivity(GoActivity.class, new Intent()).setup().get();
        idle();
        return go;
    }

    /**
     * Each new dialog becomes the latest one, so callers must fetch it right after the action that
     * opens it.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Idling after the change lets work posted by any checked-change handler run before the next
     * step.
     */
    static void check(AlertDialog dialog, int id) {
        ((CompoundButton) dialog.findViewById(id)).setChecked(true);
        idle();
    }

    static void enter(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Selects by item text rather than position; the assert fails if no entry matched, since the
     * selection then stays where it was.
     */
    static void pick(AlertDialog dialog, int id, String item) {
        Spinner spinner = dialog.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        assertEquals(item, spinner.getSelectedItem());
    }

    static void putHome(String phone) {
        // Seeds the home node that the first-location dialog would write, so Go opens without
        // asking for a home.
        put("Go/Locations/" + phone + "/Home", "city", "Harare", "address", "12 King Rd", "location", "Avondale", "pid", "Home");
    }

    /** Requests a ride from home (Avondale) to Borrowdale for two through the ride dialog; answers the order's pid. */
    static String requestRide(String phone) {
        GoActivity go = go();
        go.findViewById(R.id.fab_go).performClick();
        idle();
        AlertDialog ride = dialog();
        check(ride, R.id.dialog_go_home_pick);
        pick(ride, R.id.dialog_go_destination_select, "Borrowdale");
        enter(ride, R.id.dialog_go_passengers, "2");
        press(ride, R.id.dialog_go_calculate);
        enter(ride, R.id.dialog_go_my_destination, "Sam Levy Village");
        check(ride, R.id.dialog_go_agree);
        press(ride, R.id.dialog_go_send);
        idleFor(800);
        // The screen saves the new order's pid as Recent/destination, so reading that value back
        // gives the order key.
        return (String) read("Go/Locations/" + phone + "/Recent/destination");
    }

    @Test
    public void firstHomeLocationDialogThenViewAndEditHome() {
        signIn("0773000001", "Tariro", "Harare");
        // a store location, as Add a product writes it, is no home
        put("Go/Locations/0773000001/Store", "city", "Harare", "location", "Avondale", "pid", "Store");
        GoActivity go = go();
        // With no Home node, the first-location dialog opens at once; its button checks agreement,
        // then area, and only then writes.
        AlertDialog first = dialog();
        press(first, R.id.dialog_location_btn);
        assertEquals("please accept your home location to start", toast());
        check(first, R.id.dialog_location_agree);
        press(first, R.id.dialog_location_btn);
        assertEquals("please select your current residential location", toast());
        pick(first, R.id.dialog_location_select_location, "Avondale");
        enter(first, R.id.dialog_location_map_link, "12 King Rd");
        press(first, R.id.dialog_location_btn);
        idleFor(800);
        assertEquals("your home location updated...", toast());
        Map<String, Object> home = (Map<String, Object>) read("Go/Locations/0773000001/Home");
        assertEquals("Avondale", home.get("location"));
        assertEquals("12 King Rd", home.get("address"));
        assertEquals("Harare", home.get("city"));
        // Saving the first home restarts Go.
        assertEquals(GoActivity.class.getName(), started(go).getComponent().getClassName());

        go = go();
        click(go, R.id.go_location);
        assertEquals("viewing home location...", toast());
        AlertDialog view = dialog();
        // The view dialog joins address, area and city with commas.
        assertEquals("12 King Rd, Avondale, Harare", ((TextView) view.findViewById(R.id.dialog_location_current)).getText().toString());
        press(view, R.id.dialog_location_map_btn);
        enter(view, R.id.dialog_location_map_link, "5 Park Lane");
        check(view, R.id.dialog_location_agree);
        press(view, R.id.dialog_location_btn);
        idleFor(800);
        assertEquals("your home location updated...", toast());
        assertEquals("5 Park Lane", read("Go/Locations/0773000001/Home/address"));
        // Only the address changes; the stored area is kept.
        assertEquals("Avondale", read("Go/Locations/0773000001/Home/location"));
    }

    @Test
    public void rideAndParcelRequestsArePricedFromTheCityPlacesAndWrittenAsOrders() {
        signIn("0773000002", "Farai", "Harare");
        putHome("0773000002");
        GoActivity go = go();
        click(go, R.id.fab_go);
        AlertDialog ride = dialog();
        // Calculating with no pickup or destination reports a missing location before anything
        // else.
        press(ride, R.id.dialog_go_calculate);
        assertEquals("oops, some location missing, please check...", toast());
        check(ride, R.id.dialog_go_home_pick);
        pick(ride, R.id.dialog_go_destination_select, "Borrowdale");
        enter(ride, R.id.dialog_go_passengers, "5");
        press(ride, R.id.dialog_go_calculate);
        // Five passengers are refused and two are accepted, so the limit lies between them.
        assertEquals("you have exceeded limit of passengers", toast());
        enter(ride, R.id.dialog_go_passengers, "2");
        press(ride, R.id.dialog_go_calculate);
        assertEquals("US$5.50", ((TextView) ride.findViewById(R.id.dialog_go_price)).getText().toString());
        enter(ride, R.id.dialog_go_my_destination, "Sam Levy Village");
        press(ride, R.id.dialog_go_send);
        // The agree box is checked only at send time, after price and destination are set.
        assertEquals("please agree the above is correct to continue...", toast());
        check(ride, R.id.dialog_go_agree);
        press(ride, R.id.dialog_go_send);
        idleFor(800);
        assertEquals("offer sent, hold tight...", toast());
        String pid = (String) read("Go/Locations/0773000002/Recent/destination");
        // The order stores the pickup area as location, the home address as map, the chosen area
        // as destination and the typed place as address, tagged go.
        Map<String, Object> order = (Map<String, Object>) read("Orders/Recent/" + pid);
        assertEquals("5.50", order.get("price"));
        assertEquals("Avondale", order.get("location"));
        assertEquals("12 King Rd", order.get("map"));
        assertEquals("Borrowdale", order.get("destination"));
        assertEquals("Sam Levy Village", order.get("address"));
        assertEquals("2 passengers", order.get("description"));
        assertEquals("Awaiting Driver", order.get("status"));
        assertEquals("go", order.get("tag"));
        // The same record is written under Go/Orders, and both copies must match exactly.
        assertEquals(order, read("Go/Orders/" + pid));

        go = go();
        click(go, R.id.fab_parcel);
        AlertDialog parcel = dialog();
        // The parcel dialog shows the last ride's place and area, and the last-pick box reuses
        // them as the pickup.
        assertEquals("Sam Levy Village, Borrowdale", ((TextView) parcel.findViewById(R.id.dialog_go_last_destination)).getText().toString());
        check(parcel, R.id.dialog_go_last_pick);
        pick(parcel, R.id.dialog_go_destination_select, "CBD");
        press(parcel, R.id.dialog_go_calculate);
        assertEquals("please select package type...", toast());
        pick(parcel, R.id.dialog_go_package, "Box");
        press(parcel, R.id.dialog_go_calculate);
        assertEquals("US$3.50", ((TextView) parcel.findViewById(R.id.dialog_go_price)).getText().toString());
        enter(parcel, R.id.dialog_go_my_destination, "First Street");
        check(parcel, R.id.dialog_go_agree);
        press(parcel, R.id.dialog_go_send);
        idleFor(800);
        assertEquals("offer sent, hold tight...", toast());
        String parcelPid = (String) read("Go/Locations/0773000002/Recent/destination");
        Map<String, Object> sent = (Map<String, Object>) read("Go/Orders/" + parcelPid);
        assertEquals("Box", sent.get("description"));
        assertEquals("3.50", sent.get("price"));
        // With the last destination as pickup, map holds that place and description holds the
        // package type instead of a passenger count.
        assertEquals("Sam Levy Village", sent.get("map"));
        assertEquals("First Street", sent.get("address"));
        assertEquals(sent, read("Orders/Recent/" + parcelPid));
    }

    @Test
    public void cityMapAndTheDashboardOnlyForAGoDriver() {
        signIn("0773000003", "Nyasha", "Harare");
        putHome("0773000003");
        GoActivity go = go();
        // The map is checked by the exact URL the web view last loaded.
        assertEquals("https://www.openstreetmap.org/#map=13/-17.8292/31.0522",
                shadowOf((WebView) go.findViewById(R.id.go_web)).getLastLoadedUrl());
        assertEquals(View.GONE, go.findViewById(R.id.go_dashboard).getVisibility());

        // The profile is read when the screen is created, so a new Go screen is built after
        // changing it.
        Prevalent.currentOnlineUser.setProfile("Go Driver");
        go = go();
        assertEquals(View.VISIBLE, go.findViewById(R.id.go_dashboard).getVisibility());
        click(go, R.id.go_dashboard);
        Intent dashboard = started(go);
        assertEquals(OrderActivity.class.getName(), dashboard.getComponent().getClassName());
        // The dashboard opens the order screen with orders set to Orders and category set to
        // Offers, unlike the basket, which passes Compass.
        assertEquals("Orders", dashboard.getStringExtra("orders"));
        assertEquals("Offers", dashboard.getStringExtra("category"));
    }
}
