package com.zenneza.cloudmarkets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;
import com.zenneza.cloudmarkets.Models.Users;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** What every test of the app shares: a fresh database tree, the host's part, and small helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshApp() throws Exception {
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Prevalent.currentOnlineUser = null;
        Robolectric.setupContentProvider(PicassoProvider.class, "com.zenneza.cloudmarkets.com.squareup.picasso");
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Writes a map of alternating keys and values at path, and lets the listeners run. */
    static void put(String path, String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        db(path).updateChildren(map);
        idle();
    }

    /** The value at path as the app would read it, or null. */
    static Object read(String path) {
        final Object[] value = {null};
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** Home as the start and the log in open it, on the Play tab. */
    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "1")).setup().get();
        idle();
        return home;
    }

    /** Lays the list out tall enough to bind its rows, and answers the row at position. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 20000);
            idle();
        }
        return list.findViewHolderForAdapterPosition(position);
    }

    /** How many value listeners the database holds now: what a screen leaves behind shows here. */
    static int listeners() {
        try {
            Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
            registrations.setAccessible(true);
            return ((java.util.List<?>) registrations.get(FirebaseDatabase.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Binds the list's rows again and asserts that this adds no listener; answers the count. */
    static int rebindAddsNoListeners(RecyclerView list) {
        int open = listeners();
        list.getAdapter().notifyDataSetChanged();
        row(list, 0);
        org.junit.Assert.assertEquals(open, listeners());
        return open;
    }

    static String snackbar(Activity activity) {
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A registered user with keys, signed in as the login screen signs in. */
    static Users signIn(String phone, String name, String city) {
        put("Users/" + phone, "name", name, "phone", phone, "password", "pw" + phone, "country", "Zimbabwe",
                "city", city, "status", "unverified", "profile", "cloud surfer");
        put("Assets/Accounts/" + phone, "keys", "15", "awards", "15", "bid", "0", "phone", phone, "posts", "0",
                "amount", "0.00", "income", "0.00", "payments", "0.00", "go", "0", "rooms", "0", "store", "0", "used", "0");
        Users user = new Users();
        user.setName(name);
        user.setPhone(phone);
        user.setPassword("pw" + phone);
        user.setCountry("Zimbabwe");
        user.setCity(city);
        user.setStatus("unverified");
        Prevalent.currentOnlineUser = user;
        return user;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
