/*
 * Drives the store screens the way a user would, under Robolectric, and checks what each step
 * writes to the stored data, which toasts and snackbars it shows, which intents it starts and
 * which icons its rows end up with. addProduct runs the real Add a product screen. list lays a
 * RecyclerView out at phone size so it has child rows, and row finds a row by its text. The tests
 * share state through Prevalent.currentOnlineUser and the stored paths, so the order of signIn,
 * addProduct and building screens matters. faraisProducts leaves the buyer signed in after the
 * seller's two products are stored.
 */
package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The Store tab, adding a product, a product, a seller's store, search. */
public class StoreTest extends AppTest {

    /** The picked picture: one of the app's own drawables (a file:// pick trips JDK 17's closed java.io in ImageView). */
    static final Uri PICTURE = Uri.parse("android.resource://com.zenneza.cloudmarkets/" + R.drawable.ic_cloud);

    /** Adds a product through Add a product as the signed-in user; answers the started Spotlight intent. */
    static Intent addProduct(String name, String price, int category) throws Exception {
        // setup creates, starts and resumes the screen, and idle then lets the pending reads
        // answer before the location check below.
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        idle();
        // Only a user with no store location stored gets the location dialog, so each user's first
        // product goes through it and later products skip it.
        if (read("Go/Locations/" + Prevalent.currentOnlineUser.getPhone() + "/Store") == null) {
            // The dialog opens on its own when the screen starts, so it is fetched as the latest
            // dialog shown rather than through a click.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((Spinner) dialog.findViewById(R.id.dialog_location_select_location)).setSelection(1);
            ((RadioButton) dialog.findViewById(R.id.dialog_location_agree)).setChecked(true);
            // Both a spinner choice other than item 0 and the agreement are needed;
            // addAProductMessages shows the toast each one gives when it is missing. With item 1
            // chosen, the store location is stored as "Avondale".
            dialog.findViewById(R.id.dialog_location_btn).performClick();
            // The wait lets the location writes finish before the toast is read.
            idleFor(1000);
            assertEquals("your store account has been updated...", toast());
            // After the location is saved the screen starts a fresh Add a product screen. It is
            // rebuilt from that started intent, and with the location now stored it does not ask
            // again.
            add = Robolectric.buildActivity(AddProductActivity.class, started(add)).setup().get();
            idle();
        }
        // The picture button starts a pick; receiveResult answers that started intent with
        // RESULT_OK and PICTURE as the chosen picture.
        click(add, R.id.add_product_img_btn);
        shadowOf(add).receiveResult(started(add), Activity.RESULT_OK, new Intent().setData(PICTURE));
        type(add, R.id.add_product_name, name);
        // Each Next reveals the following step. The price field stays GONE until the name step is
        // passed and the user has enough keys.
        click(add, R.id.add_product_next);
        type(add, R.id.add_product_price, price);
        click(add, R.id.add_product_next_2);
        ((Spinner) add.findViewById(R.id.add_category_spinner)).setSelection(category);
        click(add, R.id.add_product_send_cloud);
        // The wait lets the product and key writes finish. Only then has the screen started the
        // Spotlight intent that started(add) returns.
        idleFor(1500);
        return started(add);
    }

    /** The list laid out on a phone-sized screen, its rows' own listeners answered. */
    static RecyclerView list(Activity activity, int id) {
        // A RecyclerView creates no child rows until it is measured and laid out, so without this
        // pass getChildCount stays 0.
        RecyclerView list = activity.findViewById(id);
        // A 1080 by 5000 exact size is tall enough for every row these tests store to become a
        // child. Rows past the bottom would not be counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        // The idle after layout lets each bound row's own data listeners answer, so its texts and
        // icons are final when read.
        idle();
        return list;
    }

    /**
     * The row must hold a TextView with that id; a null from findViewById throws here.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of the list whose text view starts with the text. */
    static View row(Activity activity, int list, int id, String start) {
        // The list is laid out again on every call, so a lookup sees rows rebound after a click or
        // a data change.
        RecyclerView rows = list(activity, list);
        // It returns the first matching row, so a prefix such as "Shirt" picks the shirt even when
        // the price text follows. It returns null when no row matches, which the tests pass to
        // assertNull to prove a row is absent.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), id).startsWith(start)) return rows.getChildAt(i);
        }
        return null;
    }

    /** Farai of Bulawayo puts a shirt and a jacket in the store; Tariro of Harare signs in. Answers the shirt's pid. */
    static String faraisProducts() throws Exception {
        // The seller signs in first so both products carry the seller as sender and Bulawayo as
        // city. Only the shirt's pid is kept, taken from the Spotlight intent addProduct returns.
        signIn("0773000002", "Farai", "Bulawayo");
        String shirt = addProduct("Shirt", "12", 2).getStringExtra("pid");
        addProduct("Jacket", "30", 2);
        // The buyer signs in last, so every test that calls this acts as the buyer looking at
        // another user's products.
        signIn("0773000001", "Tariro", "Harare");
        return shirt;
    }

    /** Searches the text on the search screen and lets both lists answer. */
    private static void search(Activity search, String text) {
        // Typing into the input and clicking the button both happen before the wait. The 2000 ms
        // wait covers the answers for both the product list and the post list.
        type(search, R.id.search_activity_input, text);
        click(search, R.id.search_activity_btn);
        idleFor(2000);
    }

    /**
     * This works only for a drawable set from a resource id, and it returns that id so it can be
     * compared with R.drawable values.
     */
    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void storeTabListsTheCountrysProductsNarrowsByCategoryTagsAndOpens() throws Exception {
        // After this the list holds 3 products: the seller's shirt and jacket and the buyer's
        // radio. The buyer also goes through the location dialog while adding the radio.
        String shirt = faraisProducts();
        addProduct("Radio", "25", 1);
        // HomeActivity is started with the same "index" extra of "1" that a login passes.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "1")).setup().get();
        idle();
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_store);
        idle();
        // The row text joins name and price as "Shirt - $12", and the description joins seller
        // name and city with a bullet.
        assertEquals(3, list(home, R.id.store_fragment_recycler_view).getChildCount());
        View row = row(home, R.id.store_fragment_recycler_view, R.id.product_name, "Shirt - $12");
        assertEquals("Farai \u2022 Bulawayo", text(row, R.id.product_description));

        // Picking the Clothing category narrows the product list from 3 rows to 2 and drops the
        // Electronics radio.
        row(home, R.id.store_fragment_category_recycler_view, R.id.category_name, "Clothing").performClick();
        idle();
        assertEquals(2, list(home, R.id.store_fragment_recycler_view).getChildCount());
        assertNull(row(home, R.id.store_fragment_recycler_view, R.id.product_name, "Radio"));

        row = row(home, R.id.store_fragment_recycler_view, R.id.product_name, "Shirt");
        row.findViewById(R.id.product_tag).performClick();
        // Tagging asks for confirmation first. Only the positive button stores the product under
        // Tag for the buyer, and after that the toast and the tagged icon appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Shirt saved successfully to your wishlist...", toast());
        assertEquals("Shirt", read("Tag/0773000001/" + shirt + "/name"));
        // The row is looked up again after the click, so the icon checked is the one the rebound
        // row shows.
        assertEquals(R.drawable.ic_tagged_30, icon(row(home, R.id.store_fragment_recycler_view, R.id.product_name, "Shirt").findViewById(R.id.product_tag)));

        row(home, R.id.store_fragment_recycler_view, R.id.product_name, "Shirt").performClick();
        Intent spotlight = started(home);
        assertEquals(SpotlightActivity.class.getName(), spotlight.getComponent().getClassName());
        // The Spotlight intent carries both the pid and the category; the same-category list on
        // that screen needs the category.
        assertEquals(shirt, spotlight.getStringExtra("pid"));
        assertEquals("Clothing", spotlight.getStringExtra("category"));
        click(home, R.id.fab_store_fragment);
        assertEquals(AddProductActivity.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void addAProductAsksTheStoreLocationFirstThenTakesThreeKeysAndOpensIt() throws Exception {
        signIn("0773000001", "Tariro", "Harare");
        // The buyer has no store location yet, so this add goes through the location dialog before
        // the product is sent.
        Intent spotlight = addProduct("Radio", "25", 1);
        // After the toast reports 3 keys used, the account's key count reads "12".
        assertEquals("successfully added...3 keys used", toast());
        assertEquals(SpotlightActivity.class.getName(), spotlight.getComponent().getClassName());
        assertEquals("Electronics", spotlight.getStringExtra("category"));
        Map<String, Object> product = (Map<String, Object>) read("Products/Zimbabwe/" + spotlight.getStringExtra("pid"));
        assertEquals("Radio", product.get("name"));
        assertEquals("25", product.get("price"));
        assertEquals("0773000001", product.get("sender"));
        // The picked android.resource picture is stored as an image value that starts with
        // "file:".
        assertTrue(((String) product.get("image")).startsWith("file:"));
        assertEquals("12", read("Assets/Accounts/0773000001/keys"));
        assertEquals("1", read("Assets/Accounts/0773000001/store"));
        // The chosen location is stored under two paths: the user's Go/Locations store entry and
        // the country's Stores entry.
        assertEquals("Avondale", read("Go/Locations/0773000001/Store/location"));
        assertEquals("Avondale", read("Stores/Zimbabwe/0773000001/location"));
    }

    @Test
    public void addAProductMessages() throws Exception {
        signIn("0773000001", "Tariro", "Harare");
        // Setting the keys to "2" makes the key check fail later in this test.
        put("Assets/Accounts/0773000001", "keys", "2");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Sending with neither agreement nor a spinner choice gives the agreement toast. With the
        // agreement but spinner item 0 still selected, it gives the location toast instead.
        dialog.findViewById(R.id.dialog_location_btn).performClick();
        assertEquals("please accept your home location to start", toast());
        ((RadioButton) dialog.findViewById(R.id.dialog_location_agree)).setChecked(true);
        dialog.findViewById(R.id.dialog_location_btn).performClick();
        assertEquals("please select your current residential location", toast());
        // Neither refusal stores anything under the user's Go/Locations path.
        assertNull(read("Go/Locations/0773000001"));

        // Storing a store location directly lets the next screen skip the dialog.
        put("Go/Locations/0773000001/Store", "location", "CBD");
        add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        idle();
        click(add, R.id.add_product_img_btn);
        shadowOf(add).receiveResult(started(add), Activity.RESULT_OK, new Intent().setData(PICTURE));
        // Next with an empty name is refused before the keys are checked.
        click(add, R.id.add_product_next);
        assertEquals("what is the name of product?", toast());
        type(add, R.id.add_product_name, "Radio");
        click(add, R.id.add_product_next);
        // With only 2 keys the price step stays hidden.
        assertEquals("Ooops you do not have enough keys...", toast());
        assertEquals(View.GONE, add.findViewById(R.id.add_product_price).getVisibility());

        // Raising the keys lets the same screen pass Next on its second click, because the name
        // typed earlier is still in its field.
        put("Assets/Accounts/0773000001", "keys", "15");
        click(add, R.id.add_product_next);
        click(add, R.id.add_product_next_2);
        click(add, R.id.add_product_send_cloud);
        // Sending checks the price before the category, so each missing field gets its own
        // snackbar in that order.
        assertEquals("Please add price...", snackbar(add));
        type(add, R.id.add_product_price, "25");
        click(add, R.id.add_product_send_cloud);
        assertEquals("Please select product category to proceed...", snackbar(add));
        idleFor(1500);
        // After the wait nothing is stored under Products and the keys stay at "15", so keys are
        // taken only when a send goes through.
        assertNull(read("Products"));
        assertEquals("15", read("Assets/Accounts/0773000001/keys"));

        // A fresh screen has no picture picked. Everything else filled in still ends in the photo
        // snackbar, and no product is stored.
        add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        idle();
        type(add, R.id.add_product_name, "Radio");
        click(add, R.id.add_product_next);
        type(add, R.id.add_product_price, "25");
        click(add, R.id.add_product_next_2);
        ((Spinner) add.findViewById(R.id.add_category_spinner)).setSelection(1);
        click(add, R.id.add_product_send_cloud);
        idleFor(1500);
        assertEquals("Please add a photo...", snackbar(add));
        assertNull(read("Products"));
    }

    @Test
    public void aProductIsLikedSharedPutInTheBasketAndLeadsToSameCategoryAndTheSellersStore() throws Exception {
        String shirt = faraisProducts();
        Activity spot = Robolectric.buildActivity(SpotlightActivity.class,
                new Intent().putExtra("pid", shirt).putExtra("category", "Clothing")).setup().get();
        // The wait lets the product and the seller's details load before the name and details
        // texts are read.
        idleFor(600);
        assertEquals("Shirt", ((TextView) spot.findViewById(R.id.spotlight_activity_name)).getText().toString());
        // The details line joins "@" and the seller name, "US$" and the price, and the city.
        assertEquals("@Farai \u2022 US$12 \u2022 Bulawayo", ((TextView) spot.findViewById(R.id.spotlight_activity_details)).getText().toString());

        // Liking stores true under Likes at the product's pid and the buyer's phone, and swaps in
        // the liked icon.
        click(spot, R.id.spotlight_activity_like);
        assertEquals(true, read("Likes/" + shirt + "/0773000001"));
        assertEquals(R.drawable.ic_liked_24, icon(spot.findViewById(R.id.spotlight_activity_like)));
        // Sharing starts an ACTION_CHOOSER intent around a text intent, and also stores true under
        // Shares for the buyer.
        click(spot, R.id.spotlight_activity_hype);
        Intent chooser = started(spot);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out the Shirt"));
        assertEquals(true, read("Shares/" + shirt + "/0773000001"));

        click(spot, R.id.spotlight_basket_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The basket dialog starts at 1, so Less is refused with the zero toast and More raises
        // the quantity to 2.
        dialog.findViewById(R.id.less_button).performClick();
        assertEquals("you can not get zero(0) items", toast());
        dialog.findViewById(R.id.more_button).performClick();
        ((EditText) dialog.findViewById(R.id.dialog_basket_notes)).setText("size M");
        dialog.findViewById(R.id.dialog_basket_btn).performClick();
        idle();
        assertEquals("product added to basket...", toast());
        Map<String, Object> item = (Map<String, Object>) read("Basket/0773000001/" + shirt);
        // The basket entry stores the quantity and notes as strings along with the seller as
        // sender. The seller is also added under the buyer's My Shops.
        assertEquals("2", item.get("quantity"));
        assertEquals("size M", item.get("description"));
        assertEquals("0773000002", item.get("sender"));
        assertEquals("0773000002", read("My Shops/0773000001/0773000002/sender"));

        // The same-category list holds the shirt and the jacket, because both were added as
        // Clothing.
        assertEquals(2, list(spot, R.id.view_spotlight_recycler_view).getChildCount());
        View jacket = row(spot, R.id.view_spotlight_recycler_view, R.id.view_spotlight_name, "Jacket");
        // Rows in this list show "US$" and the price, then the city, without the name.
        assertEquals("US$30 \u2022 Bulawayo", text(jacket, R.id.view_spotlight_details));
        jacket.performClick();
        Intent next = started(spot);
        assertEquals(SpotlightActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Clothing", next.getStringExtra("category"));
        assertEquals("Jacket", read("Products/Zimbabwe/" + next.getStringExtra("pid") + "/name"));

        // The seller's picture opens the seller's store, passing the seller's phone as "sender".
        click(spot, R.id.spotlight_activity_profile_image);
        Intent store = started(spot);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("0773000002", store.getStringExtra("sender"));
    }

    @Test
    public void aProductKeepsNoListenersFromRebindsLikesOrStartsAndReleasesThemWhenLeft() throws Exception {
        String shirt = faraisProducts();
        // listeners() is counted before the screen is built, and again once it is open, so each
        // later count can be compared with one of the two.
        int before = listeners();
        ActivityController<SpotlightActivity> spot = Robolectric.buildActivity(SpotlightActivity.class,
                new Intent().putExtra("pid", shirt).putExtra("category", "Clothing")).setup();
        idleFor(600);
        RecyclerView list = list(spot.get(), R.id.view_spotlight_recycler_view);
        int open = listeners();
        // A full rebind, a second row lookup and two like clicks must leave the count at its open
        // value. Binding again must not stack new listeners.
        list.getAdapter().notifyDataSetChanged();
        row(list, 0);
        click(spot.get(), R.id.spotlight_activity_like);
        click(spot.get(), R.id.spotlight_activity_like);
        assertEquals(open, listeners());
        // Stopping the screen has to bring the count back to what it was before the screen opened.
        spot.pause().stop();
        assertEquals(before, listeners());
        // Coming back to the front registers the listeners again, and the list still shows both
        // Clothing rows.
        spot.restart().resume();
        idle();
        assertEquals(open, listeners());
        assertEquals(2, list(spot.get(), R.id.view_spotlight_recycler_view).getChildCount());
    }

    @Test
    public void aSellersStoreShowsBasketCountsAddsToTheBasketAndOpensIt() throws Exception {
        String shirt = faraisProducts();
        Activity store = Robolectric.buildActivity(StoreActivity.class, new Intent().putExtra("sender", "0773000002")).setup().get();
        // The wait lets the seller's products and details load before the list is laid out.
        idleFor(400);
        RecyclerView rows = list(store, R.id.store_activity_products_recycler_view);
        assertEquals(2, rows.getChildCount());
        rebindAddsNoListeners(rows);
        // Here the row text uses "US$" where the Store tab uses "$", and the basket count starts
        // at "0".
        View row = row(store, R.id.store_activity_products_recycler_view, R.id.store_product_name, "Shirt - US$12");
        assertEquals("0", text(row, R.id.store_product_basket_count));
        assertEquals("Farai \u2022 Bulawayo", text(row, R.id.store_product_description));
        // A location stored on the seller's user record is put before the city in the description.
        // The screen is rebuilt to show "Suburbs, Bulawayo".
        put("Users/0773000002", "location", "Suburbs");
        store = Robolectric.buildActivity(StoreActivity.class, new Intent().putExtra("sender", "0773000002")).setup().get();
        idleFor(400);
        row = row(store, R.id.store_activity_products_recycler_view, R.id.store_product_name, "Shirt - US$12");
        assertEquals("Farai \u2022 Suburbs, Bulawayo", text(row, R.id.store_product_description));

        row.findViewById(R.id.store_product_basket).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The store's basket dialog starts at quantity 1, and adding it unchanged stores "1".
        assertEquals("1", ((TextView) dialog.findViewById(R.id.dialog_basket_quantity)).getText().toString());
        dialog.findViewById(R.id.dialog_basket_btn).performClick();
        idle();
        assertEquals("product added to basket...", toast());
        assertEquals("1", read("Basket/0773000001/" + shirt + "/quantity"));
        row = row(store, R.id.store_activity_products_recycler_view, R.id.store_product_name, "Shirt");
        // Once the product is in the basket, the looked-up row shows a count of 1 and the orange
        // basket icon.
        assertEquals("1", text(row, R.id.store_product_basket_count));
        assertEquals(R.drawable.ic_basket_orange, icon(row.findViewById(R.id.store_product_basket)));

        // The FAB opens the basket filtered to this seller through the "sender" extra.
        click(store, R.id.fab_store);
        Intent basket = started(store);
        assertEquals(BasketActivity.class.getName(), basket.getComponent().getClassName());
        assertEquals("0773000002", basket.getStringExtra("sender"));
    }

    @Test
    public void searchFindsProductsAndPostsByNameTagsAndOpensThemOrSaysNothingFound() throws Exception {
        String shirt = faraisProducts();
        // P1 is a "Quick Sell" post and P2 a "Share a link" post, both by the seller. They give
        // the search two post rows that open different screens.
        put("Play/Zimbabwe/P1", "bidstatus", "Taking Offers", "category", "Quick Sell", "city", "Bulawayo", "condition", "New",
                "name", "Shoe rack", "sender", "0773000002", "status", "Live", "pid", "P1", "time", "2501011200000", "price", "15",
                "image", "file:///post.jpg");
        put("Play/Zimbabwe/P2", "category", "Share a link", "city", "Bulawayo", "name", "Shop online", "sender", "0773000002",
                "status", "Live", "pid", "P2", "time", "2501011200000", "url", "https://shop.example", "image", "file:///post.jpg");
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
        // "Sh" matches one product, the shirt, and both posts. The jacket and the radio-free store
        // leave no other product row.
        search(search, "Sh");
        assertEquals(1, list(search, R.id.search_products_recycler_view).getChildCount());
        assertEquals(2, list(search, R.id.search_posts_recycler_view).getChildCount());
        View product = row(search, R.id.search_products_recycler_view, R.id.product_name, "Shirt - $12");
        product.findViewById(R.id.product_tag).performClick();
        // Tagging from a search row works as it does on the Store tab: confirm, toast, then the
        // product stored under Tag with its price.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Shirt saved successfully to your wishlist...", toast());
        assertEquals("12", read("Tag/0773000001/" + shirt + "/price"));

        row(search, R.id.search_products_recycler_view, R.id.product_name, "Shirt").performClick();
        assertEquals(shirt, started(search).getStringExtra("pid"));
        // A "Quick Sell" post opens BidActivity, while a "Share a link" post opens PostActivity
        // with "Play" as the "fragment" extra.
        row(search, R.id.search_posts_recycler_view, R.id.market_layout_name, "Shoe rack").performClick();
        Intent bid = started(search);
        assertEquals(BidActivity.class.getName(), bid.getComponent().getClassName());
        assertEquals("P1", bid.getStringExtra("pid"));
        row(search, R.id.search_posts_recycler_view, R.id.market_layout_name, "Shop online").performClick();
        Intent post = started(search);
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("P2", post.getStringExtra("pid"));
        assertEquals("Play", post.getStringExtra("fragment"));

        search(search, "Ja");
        // "Ja" finds the jacket, so only the post list reports nothing found.
        assertEquals("No posts found for search", toast());
        assertEquals(0, list(search, R.id.search_posts_recycler_view).getChildCount());
        // The search is typed and clicked without the helper's wait, so the products toast can be
        // read before the posts answer. The posts toast comes only after the 2000 ms wait.
        type(search, R.id.search_activity_input, "Zz");
        click(search, R.id.search_activity_btn);
        assertEquals("No products found for search", toast());
        idleFor(2000);
        assertEquals("No posts found for search", toast());
        assertEquals(0, list(search, R.id.search_products_recycler_view).getChildCount());
        // The nothing-found view shows only when both lists are empty. It hides again as soon as
        // either list has rows, and a later search that finds a product keeps it hidden.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_nothings).getVisibility());
        search(search, "Sho");
        assertEquals(2, list(search, R.id.search_posts_recycler_view).getChildCount());
        assertEquals(View.GONE, search.findViewById(R.id.search_nothings).getVisibility());
        search(search, "Zz");
        search(search, "Ja");
        assertEquals(View.GONE, search.findViewById(R.id.search_nothings).getVisibility());

        // The cloud button posts a notification, and notification 0 carries the text
        // "Notifications test".
        click(search, R.id.search_cloud);
        NotificationManager manager = search.getSystemService(NotificationManager.class);
        assertEquals("Notifications test", shadowOf(manager).getNotification(0).extras.getString("android.text"));
    }

    @Test
    public void searchRowsShowTheirOwnSellerAndVisitsWhenRecycledAndAnEarlierSearchStaysGone() throws Exception {
        String shirt = faraisProducts();
        // X1 and P3 are the buyer's own product and post, so "Sh" gives two rows in each list: the
        // seller's at position 0 and the buyer's at position 1.
        put("Products/Zimbabwe/X1", "category", "Clothing", "image", "file:///x.jpg", "name", "Shoes", "pid", "X1", "price", "5", "sender", "0773000001");
        put("Play/Zimbabwe/P2", "category", "Share a link", "city", "Bulawayo", "name", "Shop online", "sender", "0773000002",
                "status", "Live", "pid", "P2", "time", "2501011200000", "url", "https://shop.example", "image", "file:///post.jpg");
        put("Play/Zimbabwe/P3", "category", "Share a link", "city", "Harare", "name", "Shop sale", "sender", "0773000001",
                "status", "Live", "pid", "P3", "time", "2501011200000", "url", "https://sale.example", "image", "file:///post.jpg");
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
        search(search, "Sh");
        RecyclerView products = list(search, R.id.search_products_recycler_view), posts = list(search, R.id.search_posts_recycler_view);
        // Scrolling binds the rows of Farai's shirt and post again to Tariro's shoes and post.
        RecyclerView.ViewHolder product = products.findViewHolderForAdapterPosition(0), post = posts.findViewHolderForAdapterPosition(0);
        // Binding the position-1 item into the holder of position 0 makes that holder show the
        // buyer's item.
        products.getAdapter().bindViewHolder(product, 1);
        posts.getAdapter().bindViewHolder(post, 1);
        idle();
        // The writes about the seller's city and P2's visits come after the rebind. The rebound
        // rows must keep the buyer's Harare details and a visit count of 0, so nothing from the
        // earlier binding may still update them.
        put("Users/0773000002", "city", "Gweru");
        put("Visits/P2", "0773000003", "true");
        assertEquals("Tariro \u2022 Harare", text(product.itemView, R.id.product_description));
        assertTrue(text(post.itemView, R.id.market_layout_details).startsWith("Tariro \u2022 Harare \u2022 "));
        assertEquals("0", text(post.itemView, R.id.market_layout_bid_url_count));

        search(search, "Ja");
        // The price change to the shirt comes after "Ja" was searched. The earlier "Sh" results
        // must not come back, so the list holds only the jacket.
        put("Products/Zimbabwe/" + shirt, "price", "14");
        idleFor(2000);
        products = list(search, R.id.search_products_recycler_view);
        assertEquals(1, products.getChildCount());
        assertEquals("Jacket - $30", text(products.getChildAt(0), R.id.product_name));
    }
}
