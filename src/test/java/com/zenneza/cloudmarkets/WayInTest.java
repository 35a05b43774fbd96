/*
 * Checks the way into the app, each time from the launcher: the splash leads to Register, Login or
 * Home, depending on what is saved. Registering stores a user under Users by phone, and logging in
 * with Remember me saves the phone and password in the Paper book. Because of that, the next start
 * signs the user in and goes straight to Home with a greeting by hour. Prevalent.currentOnlineUser
 * and the Paper book are the state carried from one step to the next. The tests also cover
 * refusals for empty fields, duplicate or unknown phones and wrong or changed passwords.
 */
package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import io.paperdb.Paper;

/** The start, registering and logging in, each run from the start. */
public class WayInTest extends AppTest {

    /**
     * The 6000 ms idle lets the splash's delayed start fire, so started(main) can then read the
     * screen it opened.
     */
    private Activity startAndSplash() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(6000);
        return main;
    }

    @Test
    public void registerThenLogInWithRememberMeThenTheNextStartGoesStraightIn() {
        Intent toRegister = started(startAndSplash());
        Activity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        type(register, R.id.register_name, "Tendai");
        type(register, R.id.register_phone, "0771000001");
        type(register, R.id.register_password, "secret");
        type(register, R.id.register_country, "Zimbabwe");
        type(register, R.id.register_city, "Harare");
        click(register, R.id.register_btn);

        // A new user is stored under the phone with status "unverified", and registering then
        // opens Login.
        Map<String, Object> user = (Map<String, Object>) read("Users/0771000001");
        assertEquals("Tendai", user.get("name"));
        assertEquals("unverified", user.get("status"));
        Intent toLogin = started(register);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        type(login, R.id.login_phone, "0771000001");
        type(login, R.id.login_password, "secret");
        ((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(true);
        click(login, R.id.login_btn);
        Intent toHome = started(login);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertEquals("1", toHome.getStringExtra("index"));
        assertEquals("Harare", Prevalent.currentOnlineUser.getCity());

        // Clearing the signed-in user means the Home start below can only come from the saved
        // login.
        Prevalent.currentOnlineUser = null;
        // Resetting toasts stops an earlier toast from being read as the greeting.
        ShadowToast.reset(); // after 23:00 the start greets no one
        Intent next = started(startAndSplash());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0771000001", Prevalent.currentOnlineUser.getPhone());
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // The greeting follows the hour: hour 9 gives "Good Morning Tendai", 14 "Good Afternoon
        // Tendai", 20 "Good Evening Tendai", and 23 no toast.
        assertEquals(hour < 12 ? "Good Morning Tendai" : hour < 18 ? "Good Afternoon Tendai" : hour < 23 ? "Good Evening Tendai" : null, toast());
    }

    @Test
    public void registerRefusesAnEmptyFieldAndAPhoneAlreadyRegistered() {
        // The phone is registered first, as the stored name "Rudo" checked at the end shows.
        signIn("0771000002", "Rudo", "Harare");
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_name, "Other");
        // Any one empty field gets the same toast; here only the name is filled.
        click(register, R.id.register_btn);
        assertEquals("Please fill in your name, phone, password, country and city...", toast());

        type(register, R.id.register_phone, "0771000002");
        type(register, R.id.register_password, "x");
        type(register, R.id.register_country, "Zimbabwe");
        type(register, R.id.register_city, "Gweru");
        click(register, R.id.register_btn);
        // A phone already stored is refused, and the stored user keeps its name.
        assertEquals("Account with number 0771000002 already exists, please log in...", toast());
        assertEquals("Rudo", ((Map<String, Object>) read("Users/0771000002")).get("name"));
    }

    @Test
    public void logInRefusesAWrongPasswordAndAnUnknownPhone() {
        signIn("0771000003", "Farai", "Harare");
        // Clearing the signed-in user means only the login screen could set it again.
        Prevalent.currentOnlineUser = null;
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_phone, "0771000003");
        type(login, R.id.login_password, "wrong");
        click(login, R.id.login_btn);
        assertEquals("One or more fields do not match...", toast());

        type(login, R.id.login_phone, "0779999999");
        click(login, R.id.login_btn);
        assertEquals("Account with number 0779999999 not found", toast());
        // Neither refusal starts another screen.
        assertNull(started(login));
    }

    @Test
    public void aSavedLoginThatNoLongerMatchesGoesToLogIn() {
        signIn("0771000004", "Nyasha", "Harare");
        // Paper has to be set up with the application before the book can be written. The saved
        // password differs from the registered one, so the start falls back to Login with the
        // mismatch toast.
        Paper.init(org.robolectric.RuntimeEnvironment.getApplication());
        Paper.book().write("UserPhone", "0771000004");
        Paper.book().write("UserPassword", "changed");

        Intent next = started(startAndSplash());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("One or more fields do not match...", toast());
    }
}
