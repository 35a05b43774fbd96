package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Jobs 11 to 14 and 16: the Store tab, adding a product, a product, a seller's store, search. */
public class StoreTest extends AppTest {

    /** The picked picture: one of the app's own drawables (a file:// pick trips JDK 17's closed java.io in ImageView). */
    static final Uri PICTURE = Uri.parse("android.resource://com.zenneza.cloudmarkets/" + R.drawable.ic_cloud);

    /** Adds a product through Add a product as the signed-in user; answers the started Spotlight intent. */
    static Intent addProduct(String name, String price, int category) throws Exception {
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        idle();
        if (read("Go/Locations/" + Prevalent.currentOnlineUser.getPhone() + "/Store") == null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((Spinner) dialog.findViewById(R.id.dialog_location_select_location)).setSelection(1);
            ((RadioButton) dialog.findViewById(R.id.dialog_location_agree)).setChecked(true);
            dialog.findViewById(R.id.dialog_location_btn).performClick();
            idleFor(1000);
            assertEquals("your store account has been updated...", toast());
            add = Robolectric.buildActivity(AddProductActivity.class, started(add)).setup().get();
            idle();
        }
        click(add, R.id.add_product_img_btn);
        shadowOf(add).receiveResult(started(add), Activity.RESULT_OK, new Intent().setData(PICTURE));
        type(add, R.id.add_product_name, name);
        click(add, R.id.add_product_next);
        type(add, R.id.add_product_price, price);
        click(add, R.id.add_product_next_2);
        ((Spinner) add.findViewById(R.id.add_category_spinner)).setSelection(category);
        click(add, R.id.add_product_send_cloud);
        idleFor(1500);
        return started(add);
    }

    /** The list laid out on a phone-sized screen. */
    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addAProduct() throws Exception {
        signIn("0773000001", "Tariro", "Harare");
        Intent spotlight = addProduct("Radio", "25", 1);
        System.out.println("TOAST " + toast());
        assertEquals(SpotlightActivity.class.getName(), spotlight.getComponent().getClassName());
        String pid = spotlight.getStringExtra("pid");
        Map<String, Object> product = (Map<String, Object>) read("Products/Zimbabwe/" + pid);
        System.out.println(product);
        System.out.println(read("Assets/Accounts/0773000001"));
        System.out.println(read("Go/Locations/0773000001"));
        System.out.println(read("Stores/Zimbabwe/0773000001"));
    }

    @Test
    public void storeTab() throws Exception {
        signIn("0773000002", "Farai", "Bulawayo");
        String shirt = addProduct("Shirt", "12", 2).getStringExtra("pid");
        signIn("0773000001", "Tariro", "Harare");
        String radio = addProduct("Radio", "25", 1).getStringExtra("pid");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "1")).setup().get();
        idle();
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_store);
        idle();
        RecyclerView grid = list(home, R.id.store_fragment_recycler_view);
        System.out.println("ROWS " + grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) System.out.println(text(grid.getChildAt(i), R.id.product_name) + " | " + text(grid.getChildAt(i), R.id.product_description));
        RecyclerView cats = list(home, R.id.store_fragment_category_recycler_view);
        System.out.println("CATS " + cats.getChildCount());
        cats.getChildAt(1).performClick();
        idle();
        grid = list(home, R.id.store_fragment_recycler_view);
        System.out.println("ROWS " + grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) System.out.println(text(grid.getChildAt(i), R.id.product_name));
        grid.getChildAt(0).findViewById(R.id.product_tag).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("TOAST " + toast() + " " + read("Tag/0773000001"));
        grid.getChildAt(0).performClick();
        Intent i = started(home);
        System.out.println(i + " " + i.getExtras());
        click(home, R.id.fab_store_fragment);
        System.out.println(started(home));
    }

    @Test
    public void spotlightAndStore() throws Exception {
        signIn("0773000002", "Farai", "Bulawayo");
        String shirt = addProduct("Shirt", "12", 2).getStringExtra("pid");
        String jacket = addProduct("Jacket", "30", 2).getStringExtra("pid");
        signIn("0773000001", "Tariro", "Harare");
        Activity spot = Robolectric.buildActivity(SpotlightActivity.class,
                new Intent().putExtra("pid", shirt).putExtra("category", "Clothing")).setup().get();
        idleFor(600);
        System.out.println("NAME " + ((TextView) spot.findViewById(R.id.spotlight_activity_name)).getText() + " | " + ((TextView) spot.findViewById(R.id.spotlight_activity_details)).getText());
        click(spot, R.id.spotlight_activity_like);
        System.out.println("LIKES " + read("Likes"));
        click(spot, R.id.spotlight_activity_hype);
        Intent share = started(spot);
        System.out.println("SHARE " + share + " " + share.getExtras() + " " + read("Shares"));
        click(spot, R.id.spotlight_basket_btn);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.more_button).performClick();
        ((android.widget.EditText) d.findViewById(R.id.dialog_basket_notes)).setText("size M");
        d.findViewById(R.id.dialog_basket_btn).performClick();
        idle();
        System.out.println("TOAST " + toast() + " " + read("Basket") + " " + read("My Shops"));
        RecyclerView strip = list(spot, R.id.view_spotlight_recycler_view);
        System.out.println("STRIP " + strip.getChildCount());
        for (int i = 0; i < strip.getChildCount(); i++) System.out.println(text(strip.getChildAt(i), R.id.view_spotlight_name) + " | " + text(strip.getChildAt(i), R.id.view_spotlight_details));
        strip.getChildAt(1).performClick();
        Intent i = started(spot);
        System.out.println(i + " " + i.getExtras());
        click(spot, R.id.spotlight_activity_profile_image);
        Intent toStore = started(spot);
        System.out.println(toStore + " " + toStore.getExtras());
        Activity store = Robolectric.buildActivity(StoreActivity.class, toStore).setup().get();
        idleFor(400);
        RecyclerView rows = list(store, R.id.store_activity_products_recycler_view);
        System.out.println("STORE " + rows.getChildCount());
        for (int k = 0; k < rows.getChildCount(); k++) System.out.println(text(rows.getChildAt(k), R.id.store_product_name) + " | " + text(rows.getChildAt(k), R.id.store_product_description) + " | " + text(rows.getChildAt(k), R.id.store_product_basket_count));
        rows.getChildAt(0).findViewById(R.id.store_product_basket).performClick();
        idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Q " + ((TextView) d.findViewById(R.id.dialog_basket_quantity)).getText());
        d.findViewById(R.id.dialog_basket_btn).performClick();
        idle();
        rows = list(store, R.id.store_activity_products_recycler_view);
        for (int k = 0; k < rows.getChildCount(); k++) System.out.println(text(rows.getChildAt(k), R.id.store_product_name) + " | " + text(rows.getChildAt(k), R.id.store_product_basket_count));
        System.out.println("TOAST " + toast() + " " + read("Basket"));
        click(store, R.id.fab_store);
        Intent b = started(store);
        System.out.println(b + " " + b.getExtras());
    }
}
