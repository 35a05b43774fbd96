package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/** Jobs 17 and 18: the Rooms tab, adding a room, and booking one from PostActivity's Rooms mode. */
public class RoomsTest extends AppTest {

    private static View row(Activity activity, int recycler, int position) {
        RecyclerView list = activity.findViewById(recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
    }

    private static String snackbar(Activity activity) {
        return text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
    }

    private HomeActivity roomsTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "3")).setup().get();
        idle();
        return home;
    }

    /** AddRoomActivity as the Rooms tab's button opens it, with a picture picked. */
    private Activity addRoom() throws Exception {
        Intent toAdd = started(roomsTab());
        assertEquals(AddRoomActivity.class.getName(), toAdd.getComponent().getClassName());
        Activity add = Robolectric.buildActivity(AddRoomActivity.class, toAdd).setup().get();
        idle();
        return add;
    }

    /** Picks a picture from the gallery the button opens (a content:// picture, as a gallery answers). */
    private static void pickPicture(Activity add) {
        click(add, R.id.add_room_img_btn);
        Uri picture = Uri.parse("content://gallery/room.png");
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(picture, () -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            return new ByteArrayInputStream(png.toByteArray());
        });
        shadowOf(add).receiveResult(started(add), Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    @Test
    public void addARoomTakesFiveKeysAndTheRoomsTabListsIt() throws Exception {
        signIn("0772000071", "Chipo", "Harare");
        HomeActivity home = roomsTab();
        click(home, R.id.fab_rooms);
        Activity add = Robolectric.buildActivity(AddRoomActivity.class, started(home)).setup().get();
        idle();
        pickPicture(add);
        type(add, R.id.add_room_name, "Msasa Cottage");
        click(add, R.id.add_room_next);
        type(add, R.id.add_room_description, "wifi and parking");
        click(add, R.id.add_room_next_2);
        type(add, R.id.add_room_price, "20");
        select(add, R.id.add_room_duration_spinner, 2);
        click(add, R.id.add_room_next_3);
        select(add, R.id.add_room_location, 1);
        click(add, R.id.add_room_send_cloud);
        idleFor(2000);

        assertEquals("room added", toast());
        Map<String, Object> rooms = (Map<String, Object>) read("Rooms/Zimbabwe");
        assertEquals(1, rooms.size());
        Map<String, Object> room = (Map<String, Object>) rooms.values().iterator().next();
        assertEquals("Msasa Cottage, Guest House", room.get("name"));
        assertEquals("Avondale", room.get("location"));
        assertEquals("20", room.get("price"));
        assertEquals("0772000071", room.get("sender"));
        Map<String, Object> assets = (Map<String, Object>) read("Assets/Accounts/0772000071");
        assertEquals("10", assets.get("keys"));
        assertEquals("5", assets.get("used"));
        assertEquals("1", assets.get("rooms"));

        Intent back = started(add);
        assertEquals("3", back.getStringExtra("index"));
        HomeActivity tab = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
        idle();
        View first = row(tab, R.id.rooms_fragment_recycler_view, 0);
        assertEquals("Msasa Cottage, Guest House", text(first, R.id.product_name));
        assertEquals("US$20/Night", text(first, R.id.product_description));
        first.performClick();
        Intent open = started(tab);
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(room.get("pid"), open.getStringExtra("pid"));
        assertEquals("Rooms", open.getStringExtra("fragment"));
    }
}
