/*
 * Drives the home screen through Robolectric: its tabs and header buttons, the options panel, the
 * first-visit dialogs, and how many database listeners it holds. Each test signs a user in first,
 * then builds the screen. The two private readers report the header text and the class of the
 * fragment in the container after each step. Waits such as idleFor(2500) let delayed dialogs
 * appear before the test looks for them.
 */
package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenneza.cloudmarkets.Fragments.PlayFragment;
import com.zenneza.cloudmarkets.Fragments.RoomsFragment;
import com.zenneza.cloudmarkets.Fragments.StoreFragment;
import com.zenneza.cloudmarkets.Fragments.YouFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The home screen, and the first visit's keys and welcome dialogs. */
public class HomeTest extends AppTest {

    /**
     * Reads the header text, which each tab changes to its own title.
     */
    private String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.cloud_text)).getText().toString();
    }

    /**
     * Answers the class of the fragment now in the container. If the container is empty,
     * findFragmentById gives null and getClass throws, so the test fails there.
     */
    private Class<?> shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass();
    }

    @Test
    public void tabsHeaderButtonsOptionsAndBack() {
        signIn("0772000001", "Tendai", "Harare");
        HomeActivity home = home();
        assertEquals("Play", title(home));
        assertEquals(PlayFragment.class, shown(home));

        BottomNavigationView tabs = home.findViewById(R.id.bottom_nav);
        // Each row holds a tab id, the header it should show and the fragment class it should
        // load. The You tab's header is the signed-in user's name, not a fixed word.
        Object[][] expected = {{R.id.nav_store, "Store", StoreFragment.class}, {R.id.nav_rooms, "Rooms", RoomsFragment.class},
                {R.id.nav_you, "Tendai", YouFragment.class}};
        for (Object[] tab : expected) {
            tabs.setSelectedItemId((Integer) tab[0]);
            idle();
            assertEquals(tab[1], title(home));
            assertEquals(tab[2], shown(home));
        }
        // Back from a tab other than Play goes back to the Play fragment instead of closing the
        // screen.
        home.onBackPressed();
        idle();
        assertEquals(PlayFragment.class, shown(home));

        click(home, R.id.home_go_location);
        assertEquals(GoActivity.class.getName(), started(home).getComponent().getClassName());
        click(home, R.id.home_search_btn);
        assertEquals(SearchActivity.class.getName(), started(home).getComponent().getClassName());
        click(home, R.id.home_user_image);
        Intent account = started(home);
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        // The account screen gets the signed-in phone number as its "sender" extra.
        assertEquals("0772000001", account.getStringExtra("sender"));

        click(home, R.id.home_options_btn);
        assertEquals(View.VISIBLE, home.findViewById(R.id.options_layout).getVisibility());
        click(home, R.id.settings_btn);
        assertEquals("Sorry, function currently not available...", toast());
        assertEquals(View.GONE, home.findViewById(R.id.options_layout).getVisibility());
        click(home, R.id.about_app_btn);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void firstVisitAsksToAcceptKeysThenTheWelcome() {
        signIn("0772000002", "Rudo", "Harare");
        // Removing the assets branch and the user's profile makes the visit count as a first
        // visit, which is what brings up the keys dialog.
        db("Assets").removeValue();
        db("Users/0772000002/profile").removeValue();
        idle();
        HomeActivity home = home();
        idleFor(2500);

        AlertDialog keys = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing before the agree radio is checked must only toast, so no account record gets
        // written.
        keys.findViewById(R.id.dialog_key_btn).performClick();
        idleFor(2500);
        assertEquals("Do you understand how keys work now? Accept to Continue", toast());
        assertNull(read("Assets/Accounts/0772000002"));

        ((RadioButton) keys.findViewById(R.id.dialog_key_agree)).setChecked(true);
        keys.findViewById(R.id.dialog_key_btn).performClick();
        idleFor(2500);
        // The stored key count is the string "15", not a number.
        assertEquals("15", ((Map<String, Object>) read("Assets/Accounts/0772000002")).get("keys"));

        // The welcome dialog appears only after a second delay, so the test waits again before
        // reading the latest dialog.
        idleFor(2500);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) welcome.findViewById(R.id.dialog_pop_agree)).setChecked(true);
        welcome.findViewById(R.id.dialog_pop_btn).performClick();
        idleFor(1500);
        assertEquals("cloud surfer", read("Users/0772000002/profile"));
        assertEquals("Hie Rudo, Let's start pressing things...", toast());
    }

    @Test
    public void homeHoldsItsTwoListenersWhileOpenAndNoneOnceDestroyed() {
        signIn("0772000003", "Farai", "Harare");
        // Baseline listener count taken before the screen opens, so the home screen's own
        // listeners can be counted on their own.
        int before = listeners();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "4")).setup();
        idle();
        HomeActivity home = controller.get();
        assertEquals(before + 2, listeners());

        // Two key updates, then two about-dialog taps. After them the count must still be the
        // baseline plus two, so neither a data change nor a dialog adds a listener.
        put("Assets/Accounts/0772000003", "keys", "14");
        put("Assets/Accounts/0772000003", "keys", "13");
        for (int tap = 0; tap < 2; tap++) {
            click(home, R.id.about_app_btn);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
        }
        assertEquals("you currently, have the latest version", toast());
        assertEquals(before + 2, listeners());

        controller.pause().stop().destroy();
        assertEquals(before, listeners());
    }
}
