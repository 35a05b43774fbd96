/*
 * Lets the signed-in user post a room listing through a form that reveals one step at a time:
 * name, then description, then price and category, then location. The Next step reads the user's
 * record under Assets/Accounts and moves on only when it holds at least five keys. SendToCloud
 * checks the inputs and uploads the image picked in onActivityResult to Firebase Storage. It then
 * writes the room under Rooms/<country>/<pid>. After that it subtracts five keys from the same
 * account record and adds one to its room count. The location spinner is filled asynchronously
 * from Locations/<city>/CBD while the form is in use.
 */
package com.zenneza.cloudmarkets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AddRoomActivity extends AppCompatActivity {

    /**
     * Views swapped between GONE and VISIBLE by the Next, Next2 and Next3 handlers to step through
     * the form; the EditTexts and spinners are read again in SendToCloud.
     */
    private ImageView Image;
    private ImageButton Back, Next, Next2, Next3, SendBtn, ImageBtn;
    private RelativeLayout TextHolder, txtLay, priceLay, LocationLayout;
    private EditText Name, Price, Description;
    private TextView CloudRoom, DropFile;
    private Spinner Category, Location;

    /**
     * Guard for the account update: set true just before the account is read after a room is
     * saved, and set false once the update has been issued, so the listener applies the deduction
     * only while it is true.
     */
    private Boolean process_keys = false;
    /**
     * RoomRef holds the room listings for the user's country; AssetsRef holds per-phone account
     * records with string fields keys, used and rooms.
     */
    private DatabaseReference RoomRef, AssetsRef;

    /**
     * Set from the storage download URL in the upload continuation and stored in the room's image
     * field.
     */
    private String downloadUrl;

    //upload post image
    private Uri ImageUri;
    /**
     * Request code shared by all three gallery launches and matched in onActivityResult.
     */
    private static final int GalleryPick = 1;
    /**
     * Kept as a field so the upload continuation can ask the same storage object for its download
     * URL.
     */
    private StorageReference ProductImagePath;

    /**
     * Shown when Send is pressed and dismissed when validation fails, when the upload fails, or
     * when the account update succeeds.
     */
    private ProgressDialog loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_room);

        Image = (ImageView) findViewById(R.id.add_room_image);
        Back = (ImageButton) findViewById(R.id.add_room_back);
        Next = (ImageButton) findViewById(R.id.add_room_next);
        Next2 = (ImageButton) findViewById(R.id.add_room_next_2);
        Next3 = (ImageButton) findViewById(R.id.add_room_next_3);
        SendBtn = (ImageButton) findViewById(R.id.add_room_send_cloud);
        ImageBtn = (ImageButton) findViewById(R.id.add_room_img_btn);
        Name = (EditText) findViewById(R.id.add_room_name);
        Price = (EditText) findViewById(R.id.add_room_price);
        Description = (EditText) findViewById(R.id.add_room_description);
        Category = (Spinner) findViewById(R.id.add_room_duration_spinner);
        CloudRoom = (TextView) findViewById(R.id.add_room_type_text);
        DropFile = (TextView) findViewById(R.id.add_room_drop_file);
        TextHolder = (RelativeLayout) findViewById(R.id.add_room_text_layout);
        txtLay = (RelativeLayout) findViewById(R.id.add_room_txt_lay);
        priceLay = (RelativeLayout) findViewById(R.id.add_room_pr_dr);
        LocationLayout = (RelativeLayout) findViewById(R.id.add_room_location_lay);
        Location = (Spinner) findViewById(R.id.add_room_location);

        loadingBar = new ProgressDialog(this);

        // Prevalent.currentOnlineUser is dereferenced here and in the handlers, so it has to be
        // populated before this activity opens.
        RoomRef = FirebaseDatabase.getInstance().getReference().child("Rooms").child(Prevalent.currentOnlineUser.getCountry());
        AssetsRef = FirebaseDatabase.getInstance().getReference().child("Assets").child("Accounts");

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to HomeActivity with the same index extra "3" used after a successful
                // post, then finishes so this form is not left on the back stack.
                Intent intent = new Intent(AddRoomActivity.this, HomeActivity.class);
                intent.putExtra("index","3");
                startActivity(intent);
                finish();
            }
        });

        ImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The image button, the preview image and the drop-file text all start the same
                // gallery pick, so any of them can replace the chosen image.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent,GalleryPick);
            }
        });

        Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent,GalleryPick);
            }
        });

        DropFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent,GalleryPick);
            }
        });

        Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The name is trimmed before the check, so a name made only of spaces is also
                // rejected.
                if (TextUtils.isEmpty(Name.getText().toString().trim())){
                    Toast.makeText(AddRoomActivity.this,"what is the name of home",Toast.LENGTH_SHORT).show();
                } else {
                    // Reads the account once rather than listening for changes. The keys value is
                    // stored as a string and parsed here. For example, "7" becomes 7 and the form
                    // advances, while "4" shows the not-enough-keys toast. If the account node
                    // does not exist, nothing happens and the form stays on the name step.
                    AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()) {
                                String keys = dataSnapshot.child("keys").getValue(String.class);

                                int keys_in_db = Integer.valueOf(keys);

                                if (keys_in_db < 5) {
                                    Toast.makeText(AddRoomActivity.this, "Ooops you do not have enough keys...", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Hides the name field but keeps its text, which SendToCloud
                                    // later reads for the address and name fields.
                                    Next.setVisibility(View.GONE);
                                    txtLay.setVisibility(View.VISIBLE);
                                    Name.setVisibility(View.GONE);
                                    Description.setVisibility(View.VISIBLE);
                                    Next2.setVisibility(View.VISIBLE);
                                }
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                            Toast.makeText(AddRoomActivity.this, "" + databaseError.toException(),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        Next2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description must have non-space text before the price and category step is
                // revealed.
                if (TextUtils.isEmpty(Description.getText().toString().trim())){
                    Toast.makeText(AddRoomActivity.this,"please add description",Toast.LENGTH_SHORT).show();
                } else {
                    txtLay.setVisibility(View.GONE);
                    Next2.setVisibility(View.GONE);
                    priceLay.setVisibility(View.VISIBLE);
                    Next3.setVisibility(View.VISIBLE);
                }
            }
        });

        Next3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This step does no checks of its own; the price and category are checked in
                // SendToCloud when Send is pressed.
                priceLay.setVisibility(View.GONE);
                Next3.setVisibility(View.GONE);
                Category.setVisibility(View.GONE);
                LocationLayout.setVisibility(View.VISIBLE);
                Location.setVisibility(View.VISIBLE);
                SendBtn.setVisibility(View.VISIBLE);
            }
        });

        SendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog cannot be dismissed by touching outside it, so it stays up until one
                // of the SendToCloud paths dismisses it.
                loadingBar.setMessage("Adding Room...");
                loadingBar.setCanceledOnTouchOutside(false);
                loadingBar.show();
                SendToCloud(v);
            }
        });

        //spinner
        final List<String> category = new ArrayList<>();
        // The first entry is a prompt; SendToCloud rejects it by exact string match, so the text
        // here and the check there must stay identical.
        category.add("Where is the room?");
        category.add("Flat");
        category.add("Guest House");
        category.add("Hotel");
        category.add("My Home");
        category.add("Lodge");

        final ArrayAdapter<String> Adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, category);
        Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Category.setAdapter(Adapter);

        // The list starts with a prompt that SendToCloud rejects by exact match; real names are
        // appended once the database read returns.
        final List<String> location = new ArrayList<>();
        location.add("Select Location");

        //references
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Locations").child(Prevalent.currentOnlineUser.getCity());

        // The adapter wraps the same list the listener appends to, so notifyDataSetChanged is
        // enough to show names loaded later.
        final ArrayAdapter<String> AdapterLocation = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, location);
        AdapterLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Location.setAdapter(AdapterLocation);

        // Each child under CBD adds its location string to the list. When the node is missing,
        // only a placeholder entry is appended.
        ref.child("CBD").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    for (DataSnapshot item : dataSnapshot.getChildren()) {
                        String locationName = item.child("location").getValue(String.class);
                        location.add(locationName);
                    }
                    AdapterLocation.notifyDataSetChanged();
                } else {
                    location.add("no locations");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });

    }

    //generate random key
    public String getRandom(int i) {

        // Builds a string of i characters from a 36-symbol alphabet of uppercase letters and
        // digits; with i = 16 it yields the 16-character pid that keys the room and its image
        // file.
        char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder builder = new StringBuilder();

        for (int x = 0; x < i; x++) {
            builder.append(ALPHANUMERIC[new Random().nextInt(ALPHANUMERIC.length)]);
        }

        return builder.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for the gallery request code is handled, so a cancelled pick
        // leaves any earlier image and layout unchanged.
        if (requestCode == GalleryPick && resultCode == RESULT_OK) {

            if (data != null) {
                // Stores the picked URI for the later upload, shows it as a preview, and swaps the
                // upload prompts for the text layout.
                ImageUri = data.getData();
                Image.setImageURI(ImageUri);
                ImageBtn.setVisibility(View.GONE);
                CloudRoom.setVisibility(View.GONE);
                DropFile.setVisibility(View.GONE);
                TextHolder.setVisibility(View.VISIBLE);
            }
            else {
                Toast.makeText(this, "no attachment", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back behaviour, unlike the Back button, which reopens
        // HomeActivity.
        super.onBackPressed();
    }

    private void SendToCloud(View v) {

        // Captured as final locals so the delayed runnable and the nested listeners use the values
        // as they were when Send was pressed.
        final String description = Description.getText().toString();
        final String price = Price.getText().toString();
        final String category = Category.getSelectedItem().toString();
        final String location = Location.getSelectedItem().toString();

        // The checks run in order. At the first failure the dialog is dismissed, a snackbar is
        // shown and nothing is uploaded, so the user fixes one problem per tap.
        if (TextUtils.isEmpty(description)) {
            loadingBar.dismiss();
            Snackbar.make(v, "Please add a short description of package e.g there is wifi...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }else if (TextUtils.isEmpty(price)) {
            loadingBar.dismiss();
            Snackbar.make(v, "prices are charged per night, please add yours...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else if(category.equals("Where is the room?")) {
            loadingBar.dismiss();
            Snackbar.make(v, "Please select duration of stay to proceed...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else if (location.equals("Select Location")) {
            loadingBar.dismiss();
            Snackbar.make(v, "Please select location to proceed...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }  else {
            // The upload starts 300 ms after Send on the main thread's Handler, after validation
            // has passed.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Calendar calendar = Calendar.getInstance();

                            // yyMMdd gives six digits and HHmmss gives six more, so time is a
                            // 12-digit string. It is stored on the room and also names the image
                            // file.
                            SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                            String saveCurrentDate = currentDate.format(calendar.getTime());

                            SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                            String saveCurrentTime = currentTime.format(calendar.getTime());

                            final String time = saveCurrentDate + saveCurrentTime;
                            final String pid = getRandom(16);

                            // The image goes to Products/<location>/<yyMMdd>/<time>_<pid>.jpg, so
                            // files are grouped by location and day, and the random pid keeps
                            // names from colliding within the same second.
                            ProductImagePath = FirebaseStorage.getInstance().getReference().child("Products").child(location)
                                    .child(saveCurrentDate).child(time + "_" + pid + ".jpg");
                            final UploadTask uploadTask = ProductImagePath.putFile(ImageUri);

                            // On upload failure the error text is shown and the dialog dismissed,
                            // and no database write takes place.
                            uploadTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    String message = e.toString();
                                    Toast.makeText(AddRoomActivity.this,"Error:" + message, Toast.LENGTH_SHORT).show();
                                    loadingBar.dismiss();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                    // Chained on the finished upload. The continuation rethrows
                                    // the upload's exception if it failed, otherwise it requests
                                    // the download URL, and the URI arrives in onComplete.
                                    uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                        @Override
                                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                            if (!task.isSuccessful()) {
                                                throw task.getException();
                                            }

                                            // Continue with the task to get the download URL
                                            downloadUrl = ProductImagePath.getDownloadUrl().toString();
                                            // The returned task resolves to the file's download
                                            // URI, which onComplete reads through
                                            // task.getResult().
                                            return ProductImagePath.getDownloadUrl();
                                        }
                                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Uri> task) {
                                            if (task.isSuccessful()) {
                                                // Overwrites downloadUrl with the resolved URI
                                                // string before it is placed in the map.
                                                downloadUrl = task.getResult().toString();

                                                // Room record fields. The name joins the trimmed
                                                // address and the category, so "Sunrise" with
                                                // "Lodge" becomes "Sunrise, Lodge". Offers starts at
                                                // "0", status is "Live" and duration is always
                                                // "Night".
                                                HashMap<String, Object> Map = new HashMap<>();
                                                Map.put("address", Name.getText().toString().trim());
                                                Map.put("category", category);
                                                Map.put("city", Prevalent.currentOnlineUser.getCity());
                                                Map.put("description", description);
                                                Map.put("duration", "Night");
                                                Map.put("image", downloadUrl);
                                                Map.put("location", location);
                                                Map.put("name", Name.getText().toString().trim() + ", " + category);
                                                Map.put("offers","0");
                                                Map.put("pid", pid);
                                                Map.put("price", price);
                                                Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                Map.put("status", "Live");
                                                Map.put("time",time);

                                                try {

                                                    // updateChildren merges these fields into
                                                    // Rooms/<country>/<pid>. Since pid is freshly
                                                    // generated, this normally creates a new node.
                                                    RoomRef.child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {

                                                                // Waits one second after the room write succeeds
                                                                // before reading the account to charge for it.
                                                                new Handler().postDelayed(
                                                                        new Runnable() {
                                                                            @Override
                                                                            public void run() {

                                                                                // Raised here and checked inside the listener, then
                                                                                // cleared after the update is issued.
                                                                                process_keys = true;

                                                                                //check user keys
                                                                                AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                        if (dataSnapshot.exists()) {
                                                                                            // All three counters are stored as strings and
                                                                                            // parsed to int below.
                                                                                            String keys = dataSnapshot.child("keys").getValue(String.class);
                                                                                            String rooms = dataSnapshot.child("rooms").getValue(String.class);
                                                                                            String used = dataSnapshot.child("used").getValue(String.class);

                                                                                            if (process_keys.equals(true)) {
                                                                                                //convert to int
                                                                                                int key_no = 5;
                                                                                                int x = 1;
                                                                                                // Worked example: keys "12", used "3", rooms "2"
                                                                                                // become keys 7, used 8 and rooms 3. Each post costs
                                                                                                // five keys and counts one room, and the results are
                                                                                                // written back as strings.
                                                                                                int keys_db = Integer.parseInt(keys);
                                                                                                int keys_used_db = Integer.parseInt(used);
                                                                                                int rooms_posted = Integer.parseInt(rooms);

                                                                                                //process keys
                                                                                                int keys_left = keys_db - key_no;
                                                                                                int keys_used = keys_used_db + key_no;
                                                                                                int rooms_count = rooms_posted + x;

                                                                                                //convert back to string
                                                                                                String keys_no = String.valueOf(keys_left);
                                                                                                String key_use = String.valueOf(keys_used);
                                                                                                String rooms_no = String.valueOf(rooms_count);

                                                                                                HashMap<String, Object> Map = new HashMap<>();
                                                                                                Map.put("keys", keys_no);
                                                                                                Map.put("used", key_use);
                                                                                                Map.put("rooms",rooms_no);

                                                                                                // Only keys, used and rooms are updated; any other
                                                                                                // fields on the account are left untouched.
                                                                                                AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).updateChildren(Map)
                                                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                            @Override
                                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                                // Only after the account update succeeds does the
                                                                                                                // dialog close and the user return to HomeActivity
                                                                                                                // with index "3".
                                                                                                                if (task.isSuccessful()) {
                                                                                                                    loadingBar.dismiss();

                                                                                                                    Toast.makeText(AddRoomActivity.this,"room added",Toast.LENGTH_SHORT).show();

                                                                                                                    Intent intent = new Intent(AddRoomActivity.this, HomeActivity.class);
                                                                                                                    intent.putExtra("index","3");
                                                                                                                    startActivity(intent);
                                                                                                                    finish();
                                                                                                                }
                                                                                                            }
                                                                                                        });
                                                                                                // Cleared right after the update is issued, without
                                                                                                // waiting for it to complete.
                                                                                                process_keys = false;
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                                        // A cancelled account read shows the error as a
                                                                                        // toast.
                                                                                        Toast.makeText(AddRoomActivity.this, "" + databaseError.toException(),Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });

                                                                            }
                                                                        }
                                                                        , 1000);
                                                            }
                                                        }
                                                    });

                                                } catch (DatabaseException eb) {
                                                    // These catches cover only exceptions thrown
                                                    // synchronously while starting updateChildren;
                                                    // failures of the write itself are reported through
                                                    // the task result instead, and only the exception's
                                                    // cause is shown.
                                                    Toast.makeText(AddRoomActivity.this, "" + eb.getCause(),Toast.LENGTH_SHORT).show();
                                                } catch (Exception ep) {
                                                    Toast.makeText(AddRoomActivity.this, "" + ep.getCause(),Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                    , 300);
        }
    }
}
