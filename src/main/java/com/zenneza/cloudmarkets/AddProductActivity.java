/*
 * Runs a step-by-step form for posting a product to Firebase, and charges the user's key balance
 * for each post. On start it checks whether the user's store location exists under Go/Locations.
 * If it does not, a dialog records it and the activity restarts. The form then goes picture, name
 * (which also checks the key balance), price, and category. SendToCloud uploads the picture to
 * Firebase Storage and writes the product record under Products/<country>/<pid>. It then takes 3
 * keys from the Assets account and opens SpotlightActivity. Each stage begins in an asynchronous
 * listener or a delayed Handler callback started by the stage before it.
 */
package com.zenneza.cloudmarkets;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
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

/**
 * All database paths are built from Prevalent.currentOnlineUser, so it must hold a user with
 * country, city and phone set before this activity is created; onCreate reads it straight away.
 */
public class AddProductActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult by the three picker triggers; onActivityResult
     * only handles results carrying this code.
     */
    private static final int GalleryPick = 1;
    /**
     * MyProductRef and StoresRef are scoped to the user's country, AssetsRef holds per-phone key
     * counters, and GoRef holds per-phone location records; all four are set once in onCreate.
     */
    private DatabaseReference MyProductRef, AssetsRef, GoRef, StoresRef;
    private ImageView Image;
    private ImageButton ImageBtn, Back, Next, Next2, SendBtn;
    private EditText Name, Price;
    private TextView DropFile, CloudProduct;
    private RelativeLayout TextHolder;
    /**
     * Gate read by the persistent Assets listener in SendToCloud; it is true only between the
     * moment that listener is registered and the moment the deduction write is issued.
     */
    private Boolean process_keys = false;
    private ProgressDialog loadingBar;
    private RelativeLayout CategoryLayout, txtLay;
    private Spinner Category;
    /**
     * Stays null until a picture is picked; SendToCloud refuses to upload while it is null.
     */
    private Uri ImageUri;
    private StorageReference ProductImagePath;
    /**
     * Filled while the upload chain runs, and finally set to the download URL string that is saved
     * as the product's "image" field.
     */
    private String downloadUrl;

    /**
     * Wires up every view and starts two independent reads: the store-location check and the
     * category list. The form buttons are live straight away, before either read returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);

        Image = (ImageView) findViewById(R.id.add_product_image);
        Back = (ImageButton) findViewById(R.id.add_product_back);
        Next = (ImageButton) findViewById(R.id.add_product_next);
        Next2 = (ImageButton) findViewById(R.id.add_product_next_2);
        SendBtn = (ImageButton) findViewById(R.id.add_product_send_cloud);
        ImageBtn = (ImageButton) findViewById(R.id.add_product_img_btn);
        Name = (EditText) findViewById(R.id.add_product_name);
        Price = (EditText) findViewById(R.id.add_product_price);
        CloudProduct = (TextView) findViewById(R.id.add_product_type_text);
        DropFile = (TextView) findViewById(R.id.add_product_drop_file);
        TextHolder = (RelativeLayout) findViewById(R.id.add_product_text_layout);
        txtLay = (RelativeLayout) findViewById(R.id.add_product_txt_lay);
        CategoryLayout = (RelativeLayout) findViewById(R.id.add_product_category_lay);
        Category = (Spinner) findViewById(R.id.add_category_spinner);
        loadingBar = new ProgressDialog(this);
        // Products and Stores are split by the user's country, so a product is written only under
        // the poster's own country branch.
        MyProductRef = FirebaseDatabase.getInstance().getReference().child("Products").child(Prevalent.currentOnlineUser.getCountry());
        AssetsRef = FirebaseDatabase.getInstance().getReference().child("Assets").child("Accounts");
        GoRef = FirebaseDatabase.getInstance().getReference().child("Go");
        StoresRef = FirebaseDatabase.getInstance().getReference().child("Stores").child(Prevalent.currentOnlineUser.getCountry());

        // One-shot read; the location dialog appears only when this user has no "Store" child
        // under Go/Locations/<phone>.
        GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.child("Store").exists()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddProductActivity.this);
                    // The shared dialog_location layout is reused here. The map link button and
                    // the location preview are hidden, and the map link field becomes an optional
                    // address or home tag.
                    View mView = getLayoutInflater().inflate(R.layout.dialog_location,null);
                    final TextView Location = (TextView) mView.findViewById(R.id.dialog_location_current);
                    final TextView map_text = (TextView) mView.findViewById(R.id.dialog_location_map_header);
                    final TextView LocationShow = (TextView) mView.findViewById(R.id.dialog_location_show_location);
                    final TextView CityShow = (TextView) mView.findViewById(R.id.dialog_location_city_txt);
                    final ImageButton Home = (ImageButton) mView.findViewById(R.id.dialog_home);
                    final ImageButton EditMap = (ImageButton) mView.findViewById(R.id.dialog_location_map_btn);
                    final Spinner LocationSpinner = (Spinner) mView.findViewById(R.id.dialog_location_select_location);
                    final EditText LocationMap = (EditText) mView.findViewById(R.id.dialog_location_map_link);
                    final RadioButton Accept = (RadioButton) mView.findViewById(R.id.dialog_location_agree);
                    Button Continue = (Button) mView.findViewById(R.id.dialog_location_btn);

                    Location.setText(Prevalent.currentOnlineUser.getCity());
                    CityShow.setText(Prevalent.currentOnlineUser.getCity());
                    LocationShow.setVisibility(View.GONE);
                    EditMap.setVisibility(View.GONE);
                    LocationMap.setHint("enter home tag (optional)");
                    map_text.setText("address/street name/landmark:");
                    Home.setImageResource(R.drawable.ic_home);

                    // Index 0 is a placeholder; Continue compares the selected text against it to
                    // detect that nothing was chosen.
                    final List<String> location = new ArrayList<String>();
                    location.add("Select Location");
                    final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Locations").child(Prevalent.currentOnlineUser.getCity());
                    final ArrayAdapter<String> locationAdapter =new ArrayAdapter<String>(AddProductActivity.this, android.R.layout.simple_spinner_item,location);
                    locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    LocationSpinner.setAdapter(locationAdapter);
                    // Loads the "location" value of every child under Locations/<city>/CBD into
                    // the spinner. Until this returns, the spinner offers only the placeholder.
                    ref.child("CBD").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            for (DataSnapshot item : dataSnapshot.getChildren()){
                                location.add(item.child("location").getValue().toString());
                            }
                            locationAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            String message = databaseError.toException().getMessage();
                            Toast.makeText(AddProductActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });

                    Continue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Two checks run in order: the agree radio button must be checked,
                            // then a real location must be selected. Each failure shows its own
                            // toast and writes nothing.
                            if (Accept.isChecked()){
                                final String homeLocation = LocationSpinner.getSelectedItem().toString();
                                if (homeLocation.equals("Select Location")){
                                    Toast.makeText(AddProductActivity.this,"please select your current residential location",Toast.LENGTH_SHORT).show();
                                }else {
                                    loadingBar.setMessage("Processing ...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();
                                    // The same map is written to two places, with pid fixed to
                                    // "Store". Go/Locations/<phone>/Store is written first, then
                                    // Stores/<country>/<phone>.
                                    final HashMap<String, Object> locationMap = new HashMap<>();
                                    locationMap.put("city", Prevalent.currentOnlineUser.getCity());
                                    locationMap.put("address", LocationMap.getText().toString());
                                    locationMap.put("location", homeLocation);
                                    locationMap.put("phone", Prevalent.currentOnlineUser.getPhone());
                                    locationMap.put("pid", "Store");

                                    // The write starts 800 ms after the click, with the
                                    // non-cancellable progress dialog already showing.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).child("Store")
                                                    .updateChildren(locationMap)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // Stores is only updated after the Go write
                                                            // succeeds, so a failed first write leaves both
                                                            // branches untouched and shows "Network Error".
                                                            if (task.isSuccessful()) {
                                                                StoresRef.child(Prevalent.currentOnlineUser.getPhone())
                                                                        .updateChildren(locationMap)
                                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                            @Override
                                                                            public void onSuccess(Void aVoid) {
                                                                                Toast.makeText(AddProductActivity.this, "your store account has been updated...", Toast.LENGTH_SHORT).show();
                                                                                loadingBar.dismiss();
                                                                                // Restarting with the same intent runs onCreate
                                                                                // again; the Store child now exists, so the dialog
                                                                                // is skipped and the form is usable.
                                                                                Intent intent = getIntent();
                                                                                startActivity(intent);
                                                                                finish();
                                                                            }
                                                                        });
                                                            }else {
                                                                loadingBar.dismiss();
                                                                Toast.makeText(AddProductActivity.this,"Network Error",Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                        }
                                    },800);
                                }
                            }else {
                                Toast.makeText(AddProductActivity.this,"please accept your home location to start",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    builder.setView(mView);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(AddProductActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
            }
        });

        // Returns to HomeActivity with the "index" extra set to the string "2" rather than an int,
        // and closes this screen.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddProductActivity.this, HomeActivity.class);
                intent.putExtra("index", "2");
                startActivity(intent);
                finish();
            }
        });

        // Opens the gallery picker; the picked image arrives in onActivityResult. The Image and
        // DropFile listeners below start the same request.
        ImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                gallery.setType("image/*");
                startActivityForResult(gallery, GalleryPick);
            }
        });

        Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                gallery.setType("image/*");
                startActivityForResult(gallery, GalleryPick);
            }
        });

        DropFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                gallery.setType("image/*");
                startActivityForResult(gallery, GalleryPick);
            }
        });

        // First step of the form. An empty or whitespace-only name stops here; otherwise the key
        // balance decides whether the price step is shown.
        Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(Name.getText().toString().trim())){
                    Toast.makeText(AddProductActivity.this,"what is the name of product?",Toast.LENGTH_SHORT).show();
                }
                else {
                    // This listener stays registered, so any later change to the account's node
                    // runs the check again. If no Assets record exists for the phone, nothing
                    // happens at all.
                    AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()){
                                String keys = dataSnapshot.child("keys").getValue(String.class);
                                // Posting costs 3 keys, matching the deduction in SendToCloud. For
                                // example, a "keys" value of "2" shows the toast and the form
                                // stays on the name step, while "3" moves on.
                                if (Integer.valueOf(keys) < 3){
                                    Toast.makeText(AddProductActivity.this,"Ooops you do not have enough keys...",Toast.LENGTH_SHORT).show();
                                }else {
                                    // Hides the name field and the Next button, and shows the
                                    // price field and Next2; the name text is kept for
                                    // SendToCloud.
                                    Next.setVisibility(View.GONE);
                                    txtLay.setVisibility(View.VISIBLE);
                                    Name.setVisibility(View.GONE);
                                    Price.setVisibility(View.VISIBLE);
                                    Next2.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Toast.makeText(AddProductActivity.this,""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // Second step: swaps the price section for the category spinner and the send button. The
        // price is not checked until SendToCloud.
        Next2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtLay.setVisibility(View.GONE);
                Next2.setVisibility(View.GONE);
                CategoryLayout.setVisibility(View.VISIBLE);
                SendBtn.setVisibility(View.VISIBLE);

            }
        });

        // The progress dialog is shown before validation; every rejecting branch in SendToCloud
        // dismisses it again.
        SendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingBar.setMessage("Adding Product...");
                loadingBar.setCanceledOnTouchOutside(false);
                loadingBar.show();
                SendToCloud(v);
            }
        });

        // Index 0 is the placeholder that SendToCloud rejects. The list is filled with the "name"
        // of each child of "Products Category" when the one-shot read returns.
        final List<String> category = new ArrayList<String>();
        category.add("Select Category");
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Products Category");
        final ArrayAdapter<String> Adapter =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,category);
        Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Category.setAdapter(Adapter);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot item : dataSnapshot.getChildren()){
                    category.add(item.child("name").getValue().toString());
                }
                Adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    /**
     * Builds a string of the requested length from 36 uppercase letters and digits, for example 16
     * characters for a product id. That gives 36^16 possible ids, and nothing checks for
     * collisions.
     */
    public String getRandom(int length) {
        char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // A new Random is created for every character and indexes the 36-character array with
            // a value from 0 to 35.
            result.append(ALPHANUMERIC[new Random()
                    .nextInt(ALPHANUMERIC.length)]);
        }
        return result.toString();
    }

    /**
     * Accepts only the gallery request with RESULT_OK. A cancelled pick changes nothing, and an OK
     * result without data shows "no attachment".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GalleryPick && resultCode == RESULT_OK){
            if(data != null) {
                // Storing the URI here is what lets SendToCloud pass its photo check. The picture
                // then replaces the upload prompts and the text section is revealed.
                ImageUri = data.getData();
                Image.setImageURI(ImageUri);
                ImageBtn.setVisibility(View.GONE);
                CloudProduct.setVisibility(View.GONE);
                DropFile.setVisibility(View.GONE);
                TextHolder.setVisibility(View.VISIBLE);
            }
            else {
                Toast.makeText(this,"no attachment",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Leaves through the default back handling and also finishes, so this screen is not kept in
     * the back stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    /**
     * Validates the form, uploads the picture, saves the product record and charges 3 keys, each
     * stage starting in the callback of the one before. The view is used only as the anchor for
     * error Snackbars.
     */
    private void SendToCloud(final View v) {
        // The name is checked and used in the storage file name as typed, but it is saved trimmed
        // in the product record.
        final String name = Name.getText().toString();
        final String price = Price.getText().toString();
        final String category = Category.getSelectedItem().toString();

        // Checks run in order: title, price, category, then photo. The first failure dismisses the
        // progress dialog and shows one Snackbar, and nothing is uploaded.
        if(TextUtils.isEmpty(name)){
            loadingBar.dismiss();
            Snackbar.make(v, "Please add title...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if(TextUtils.isEmpty(price)){
            loadingBar.dismiss();
            Snackbar.make(v, "Please add price...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if (category.equals("Select Category")){
            loadingBar.dismiss();
            Snackbar.make(v, "Please select product category to proceed...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if (ImageUri == null){
            loadingBar.dismiss();
            Snackbar.make(v, "Please add a photo...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else{
            // Every remote step starts 300 ms after validation passes.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();

                    // Date (yyMMdd) and time (HHmmss) are joined into a 12-digit value. It is
                    // saved as "time" and also prefixes the file name, so uploads of the same name
                    // in different seconds get different files.
                    SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                    String saveCurrentDate = currentDate.format(calendar.getTime());

                    SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                    String saveCurrentTime = currentTime.format(calendar.getTime());

                    final String time = saveCurrentDate + saveCurrentTime;

                    // Files are grouped by category and then by day. For example, category "Shoes"
                    // and name "Red Sneakers" give Products/Shoes/<yyMMdd>/<12 digits>_Red
                    // Sneakers.jpg.
                    ProductImagePath = FirebaseStorage.getInstance().getReference().child("Products").child(category).child(saveCurrentDate).child(time + "_" + name + ".jpg");

                    // Upload failure shows the exception text and dismisses the progress dialog;
                    // success moves on to fetching the download URL.
                    final UploadTask uploadTask = ProductImagePath.putFile(ImageUri);
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            String message = e.toString();
                            Toast.makeText(AddProductActivity.this, "Error:" + message, Toast.LENGTH_SHORT).show();
                            loadingBar.dismiss();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Chains onto the already finished upload task. The continuation
                            // rethrows any upload error, otherwise it returns the task that
                            // resolves the file's download URL.
                            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (!task.isSuccessful()) {
                                        throw task.getException();
                                    }
                                    downloadUrl = ProductImagePath.getDownloadUrl().toString();
                                    return ProductImagePath.getDownloadUrl();
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    if (task.isSuccessful()) {
                                        // This overwrites whatever was stored earlier in the
                                        // chain, so the record gets the URL resolved by the
                                        // completed task.
                                        downloadUrl = task.getResult().toString();
                                        // The 16-character random id is both the database key
                                        // under Products/<country> and the "pid" field inside the
                                        // record.
                                        final String pid = getRandom(16);
                                        // Price is stored as the raw string typed by the user, and
                                        // status always starts as "Live".
                                        HashMap<String, Object> Map = new HashMap<>();
                                        Map.put("category", category);
                                        Map.put("city", Prevalent.currentOnlineUser.getCity());
                                        Map.put("name", name.trim());
                                        Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                        Map.put("status", "Live");
                                        Map.put("pid", pid);
                                        Map.put("price", price);
                                        Map.put("time", time);
                                        Map.put("image", downloadUrl);

                                        try {
                                            // updateChildren merges these fields into
                                            // Products/<country>/<pid>. Only a successful write
                                            // leads on to the key deduction.
                                            MyProductRef.child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {

                                                        // The deduction starts one second after the product
                                                        // record is confirmed.
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // the flag makes the persistent listener deduct keys only once
                                                                process_keys = true;
                                                                // Registered as a persistent listener, so it can
                                                                // fire again whenever the account changes;
                                                                // process_keys makes only the first delivery apply
                                                                // the deduction.
                                                                AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).addValueEventListener(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                        if(dataSnapshot.exists()){
                                                                            // The counters are stored as numeric strings and
                                                                            // parsed here, so a non-numeric or missing value
                                                                            // makes Integer.parseInt throw.
                                                                            String keys = dataSnapshot.child("keys").getValue(String.class);
                                                                            String store = dataSnapshot.child("store").getValue(String.class);
                                                                            String used = dataSnapshot.child("used").getValue(String.class);

                                                                            if(process_keys.equals(true)){
                                                                                // Each post takes 3 keys, adds 3 to "used" and adds
                                                                                // 1 to "store". For example, keys "10", used "2",
                                                                                // store "4" become keys "7", used "5", store "5".
                                                                                int key_no = 3;
                                                                                int x = 1;
                                                                                int keys_db = Integer.parseInt(keys);
                                                                                int keys_used_db = Integer.parseInt(used);
                                                                                int products_posted = Integer.parseInt(store);
                                                                                int keys_left = keys_db - key_no;
                                                                                int keys_used =keys_used_db + key_no;
                                                                                int store_count = products_posted + x;
                                                                                String keys_no = String.valueOf(keys_left);
                                                                                String key_use = String.valueOf(keys_used);
                                                                                String products_no = String.valueOf(store_count);

                                                                                HashMap<String, Object> Map = new HashMap<>();
                                                                                Map.put("keys", keys_no);
                                                                                Map.put("used", key_use);
                                                                                Map.put("store", products_no);

                                                                                // Only a successful counter write dismisses the
                                                                                // progress dialog and opens SpotlightActivity with
                                                                                // the new pid and category; on failure the dialog
                                                                                // stays up.
                                                                                AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                        if(task.isSuccessful()) {
                                                                                            loadingBar.dismiss();
                                                                                            Toast.makeText(AddProductActivity.this, "successfully added...3 keys used", Toast.LENGTH_SHORT).show();
                                                                                            Intent intent = new Intent(AddProductActivity.this, SpotlightActivity.class);
                                                                                            intent.putExtra("pid", pid);
                                                                                            intent.putExtra("category", category);
                                                                                            startActivity(intent);
                                                                                            finish();
                                                                                        }
                                                                                    }
                                                                                });

                                                                                // Cleared straight after the write is issued, so
                                                                                // later deliveries to this still-registered listener
                                                                                // leave the counters alone.
                                                                                process_keys = false;
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                        Toast.makeText(AddProductActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });

                                                            }
                                                        }, 1000);

                                                    }
                                                }
                                            });


                                        } catch (DatabaseException dbe) {
                                                // Both catch blocks show only the exception's cause
                                                // in a toast, and they do not dismiss the progress
                                                // dialog.
                                                Toast.makeText(AddProductActivity.this, "" + dbe.getCause(), Toast.LENGTH_SHORT).show();
                                        }catch (Exception e){
                                                Toast.makeText(AddProductActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            });
                        }
                    });

                }
            }, 300);
        }
    }

}
