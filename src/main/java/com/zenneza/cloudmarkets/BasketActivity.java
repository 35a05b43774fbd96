/*
 * Shows the signed-in user's basket, read live from the Firebase database under Basket/<phone>.
 * When the launching intent carries a "sender" extra, the list is narrowed to that one seller.
 * Above the list sits a horizontal strip of the shops the user has basket items from. As each
 * basket row binds, it records its order line, total and seller in shared maps, and those maps
 * feed the checkout button's label and the checkout dialog. Rows can be removed or edited, and
 * each change restarts the screen. Checkout prices delivery, writes an order under Orders/Recent,
 * deletes that seller's basket items and opens OrderActivity.
 */
package com.zenneza.cloudmarkets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Fragments.StoreFragment;
import com.zenneza.cloudmarkets.Interface.ItemClicklistener;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * Checkout state lives in fields rather than locals because the nested database callbacks of the
 * checkout dialog write values that later callbacks read. A restart starts a new instance, so
 * every field begins again from its initial value.
 */
public class BasketActivity extends AppCompatActivity {
    /**
     * sender is the seller filter taken from the intent, and products is the joined order text
     * built from lines. one_product and past_locations are scratch values for the row or child
     * being handled. home_location, home_address, the_location, my_location_price and
     * my_delivery_location are written by checkout callbacks and read by later ones, so they keep
     * whatever the last checkout step left in them.
     */
    private String sender, products, one_product, home_location, home_address, past_locations, my_location_price, my_delivery_location, the_location;
    /**
     * Root references are set once in onCreate. LocationsRef is already narrowed to the current
     * user's city, and every per-user path below adds the user's phone as the next child key.
     */
    private DatabaseReference BasketRef, LocationsRef, MyLocationRef, GoRef, OrdersRef, UsersRef, ShopRef;
    /**
     * grand_total is the sum of the bound rows' price times quantity. total_price is grand_total
     * plus the delivery price; it is set only once a delivery price lookup succeeds, and then
     * written into the order.
     */
    private double total_price, grand_total = 0;
    //each basket item's order line, total and seller, by pid, so that a row bound again counts once
    private HashMap<String, String> lines = new LinkedHashMap<>();
    /**
     * Each pid maps to that item's price times quantity, for example 2.5 and 3 give 7.5;
     * grand_total is the sum of these values.
     */
    private HashMap<String, Double> totals = new HashMap<>();
    /**
     * Maps each pid to the seller phone; checkout counts the distinct values to refuse a basket
     * that spans more than one seller.
     */
    private HashMap<String, String> sellers = new HashMap<>();
    private Button Checkout;
    private CircleImageView prof_image;
    private TextView prof_location, prof_name;
    /**
     * Set true just before a delivery price lookup and cleared by that lookup's callback, so the
     * fee is added to the dialog total at most once per tap of the delivery button.
     */
    private Boolean process_total = false;
    private ImageButton Back;
    /**
     * adapter lists the basket rows, while adapter_category lists the seller tiles using
     * StoreFragment's tile holder.
     */
    private FirebaseRecyclerAdapter<Posts, BasketViewHolder> adapter;
    private FirebaseRecyclerAdapter<Posts, StoreFragment.CategoryViewHolder> adapter_category;
    private Query query;
    /**
     * Assigned inside the delivery button handler. The recent-location query's callback reads this
     * field when it fires, which happens on the main thread after that handler has returned, so
     * the field is set by then.
     */
    private ValueEventListener price_lookup;
    /**
     * One progress dialog is reused for removing, editing and ordering. Each flow sets its own
     * message and dismisses it on its success path.
     */
    private ProgressDialog loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basket);

        loadingBar = new ProgressDialog(this);
        // Starts empty so the checkout dialog shows no order text if no row has bound yet.
        products = "";

        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        BasketRef = FirebaseDatabase.getInstance().getReference().child("Basket");
        MyLocationRef = FirebaseDatabase.getInstance().getReference().child("My Locations");
        // Needs Prevalent.currentOnlineUser to be set before this screen opens. This line sits
        // outside the try blocks below, so a null user throws out of onCreate here.
        LocationsRef = FirebaseDatabase.getInstance().getReference().child("Locations").child(Prevalent.currentOnlineUser.getCity());
        OrdersRef = FirebaseDatabase.getInstance().getReference().child("Orders");
        GoRef = FirebaseDatabase.getInstance().getReference().child("Go");

        Checkout = findViewById(R.id.basket_check_out_btn);

        prof_image = findViewById(R.id.basket_logo);
        prof_location = findViewById(R.id.basket_store_location);
        prof_name = findViewById(R.id.basket_store_name);
        Back = findViewById(R.id.basket_back);

        // May be null or empty; either case picks the unfiltered basket below.
        sender = getIntent().getStringExtra("sender");

        ShopRef = FirebaseDatabase.getInstance().getReference().child("My Shops");

        // Back opens HomeActivity with index "4" and finishes this activity, so this screen is not
        // left on the back stack.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BasketActivity.this, HomeActivity.class);
                intent.putExtra("index", "4");
                startActivity(intent);
                finish();
            }
        });

        // Both setup blocks catch any exception thrown while building their adapter and show its
        // cause in a toast instead of ending the activity. Errors raised later inside database
        // callbacks do not pass through these catches.
        try{
            // Each child of My Shops/<phone> becomes one tile in the store strip. The tile shows
            // the seller's profile, read from Users by the model's sender.
            FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(ShopRef.child(Prevalent.currentOnlineUser.getPhone()), Posts.class).build();
            adapter_category = new FirebaseRecyclerAdapter<Posts, StoreFragment.CategoryViewHolder>(options) {
                @Override
                protected void onBindViewHolder(@NonNull StoreFragment.CategoryViewHolder holder, int position, @NonNull Posts model) {
                    // One read per bind, so a tile scrolled back into view reads the seller's
                    // profile again.
                    UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // When the profile node is missing, the tile's image and name are left
                            // as the holder last showed them.
                            if(dataSnapshot.exists()){
                                String name = dataSnapshot.child("name").getValue(String.class);
                                String image = dataSnapshot.child("image").getValue(String.class);

                                // An empty or null image URL falls back to the bundled profile
                                // drawable, so a recycled tile does not keep another seller's
                                // picture.
                                if(!TextUtils.isEmpty(image)) {
                                    Glide.with(BasketActivity.this).asBitmap().load(image).into(holder.Image);
                                }else {
                                    holder.Image.setImageResource(R.drawable.profile);
                                }
                                holder.Name.setText(name);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Toast.makeText(BasketActivity.this, ""+databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Reopens this activity with the same intent, now with this seller as sender,
                    // so the new instance filters the basket by that seller. finish drops the
                    // current instance.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = getIntent();
                            intent.putExtra("sender", model.getSender());
                            startActivity(intent);
                            finish();
                        }
                    });
                }

                @Override
                @NonNull
                public StoreFragment.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_layout, viewGroup, false);
                    StoreFragment.CategoryViewHolder holder = new StoreFragment.CategoryViewHolder(view);
                    return holder;
                }
            };
            RecyclerView recyclerView = findViewById(R.id.basket_store_recycler_view);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(BasketActivity.this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // Listening starts here and again in onStart; tiles appear once the query delivers.
            adapter_category.startListening();
            recyclerView.setAdapter(adapter_category);
        }catch (NullPointerException e){
            Toast.makeText(BasketActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Toast.makeText(BasketActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
        }

        try{

        // With a seller, only basket items whose sender field equals it are listed and the header
        // shows that seller. Without one, the whole basket is listed under the user's own profile.
        if(!TextUtils.isEmpty(sender)){

            // orderByChild with equalTo matches the exact sender text, so a sender found in no
            // item gives an empty list rather than an error.
            query = BasketRef.child(Prevalent.currentOnlineUser.getPhone()).orderByChild("sender").equalTo(sender);
            //load header
            UsersRef.child(sender).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if(dataSnapshot.exists()){
                        String name = dataSnapshot.child("name").getValue(String.class);
                        String image = dataSnapshot.child("image").getValue(String.class);
                        String location = dataSnapshot.child("location").getValue(String.class);
                        String city = dataSnapshot.child("city").getValue(String.class);

                        if(!TextUtils.isEmpty(image)) {
                            Glide.with(BasketActivity.this).asBitmap().load(image).into(prof_image);
                        }else {
                            prof_image.setImageResource(R.drawable.profile);
                        }
                        prof_name.setText(name);
                        // With a location the header reads "location, city", so location A and
                        // city B give "A, B". With no location, only the city is shown.
                        if(!TextUtils.isEmpty(location)) {
                            prof_location.setText(location + ", " + city);
                        }else {
                            prof_location.setText(city);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Toast.makeText(BasketActivity.this, ""+databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                }
            });

        }else {

            // Lists every item in the user's basket, possibly from several sellers; checkout
            // refuses such a mix until one store is picked in the strip.
            query = BasketRef.child(Prevalent.currentOnlineUser.getPhone());
            //load header
            UsersRef.child(Prevalent.currentOnlineUser.getPhone()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if(dataSnapshot.exists()){
                        String name = dataSnapshot.child("name").getValue(String.class);
                        String image = dataSnapshot.child("image").getValue(String.class);
                        String location = dataSnapshot.child("location").getValue(String.class);
                        String city = dataSnapshot.child("city").getValue(String.class);

                        if(!TextUtils.isEmpty(image)) {
                            Glide.with(BasketActivity.this).asBitmap().load(image).into(prof_image);
                        }else {
                            prof_image.setImageResource(R.drawable.profile);
                        }
                        prof_name.setText(name);
                        if(!TextUtils.isEmpty(location)) {
                            prof_location.setText(location + ", " + city);
                        }else {
                            prof_location.setText(city);
                        }
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Toast.makeText(BasketActivity.this, ""+databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                }
            });

        }

            // The basket query chosen above is the only source of rows; each row's data is mapped
            // onto Posts.
            FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>()
                    .setQuery(query, Posts.class)
                    .build();

            adapter = new FirebaseRecyclerAdapter<Posts, BasketViewHolder>(options) {
                @Override
                protected void onBindViewHolder(@NonNull final BasketViewHolder holder, int position, @NonNull final Posts model) {
                    //load the basket images
                    Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.Image, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(model.getImage()).into(holder.Image);
                        }
                    });

                    //update basket cart...
                    if(!TextUtils.isEmpty(model.getDescription())) {
                        holder.Name.setText(model.getName()+"("+model.getDescription()+")");
                        one_product = "• "+ model.getName()+" ("+model.getDescription()+") *"+model.getQuantity()+"\n";
                    }else {
                        holder.Name.setText(model.getName());
                        one_product = "• "+ model.getName()+" *"+model.getQuantity()+"\n";
                    }

                    // Keyed by pid, so rebinding a row replaces its line in place, and the
                    // LinkedHashMap keeps the position where that pid was first put.
                    lines.put(model.getPid(), one_product);
                    // Rebuilt from all stored lines on each bind, so MyOrder in checkout shows one
                    // line per bound item, in first-bind order.
                    products = TextUtils.join("", lines.values());

                    holder.Price.setText("US$"+model.getPrice()+" ("+model.getQuantity()+")");
                    // Price and quantity are strings on the model and are parsed here; a value
                    // that is not a number makes Double.valueOf throw NumberFormatException.
                    double total = Double.valueOf(model.getPrice()) * Double.valueOf(model.getQuantity());
                    totals.put(model.getPid(), total);
                    sellers.put(model.getPid(), model.getSender());
                    // Reset and summed again on every bind so the label always equals the sum of
                    // totals; rows of 7.5 and 4.0 give 11.5.
                    grand_total = 0;
                    for(double each : totals.values()) grand_total = grand_total + each;
                    // Appends a literal "0" after the double's text, so 11.5 shows as "CHECK OUT
                    // (US$11.50)".
                    Checkout.setText("CHECK OUT (US$"+grand_total+"0)");

                    // The same appended "0" applies to the row total; 7.5 shows as "Total :
                    // US$7.50".
                    holder.Total.setText("Total : US$"+total+"0");
                    // Remove opens a dialog with three choices: Cancel closes it, Remove deletes
                    // the item, and Edit opens the quantity and notes editor.
                    holder.Remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animation appear = AnimationUtils.loadAnimation(BasketActivity.this, R.anim.appear_fast);
                            holder.Remove.startAnimation(appear);

                            // The dialog's message is a plain TextView set as its whole view,
                            // padded 40 px on the left and top.
                            AlertDialog.Builder builder = new AlertDialog.Builder(BasketActivity.this);
                            TextView textView = new TextView(BasketActivity.this);
                            textView.setText("Are you sure you want to remove "+model.getName()+" from basket?");
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            textView.setPadding(40, 40, 10, 10);
                            builder.setView(textView);

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // The dialog cannot be dismissed by touching outside it, so
                                    // the user waits for the delete chain to finish.
                                    loadingBar.setMessage("removing from basket...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();

                                    // Deletes the item first, then asks whether the same seller
                                    // still has items in the basket; the answer decides whether
                                    // the seller's tile must go too. The completion is handled
                                    // whether or not the delete succeeded.
                                    BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {

                                            // Runs after the delete completes, so the removed item
                                            // is no longer among the results.
                                            BasketRef.child(Prevalent.currentOnlineUser.getPhone()).orderByChild("sender").equalTo(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                    if(dataSnapshot.exists()){//we are simply removing it from basket

                                                        Toast.makeText(BasketActivity.this, model.getName()+" removed from basket....", Toast.LENGTH_SHORT).show();
                                                        dialog.dismiss();
                                                        loadingBar.dismiss();
                                                        restart();

                                                    }else {//nothing from this seller is left in the basket

                                                        // The last item from this seller is gone, so the
                                                        // seller's entry under My Shops/<phone> is removed
                                                        // and its tile is absent after the restart.
                                                        // Dismissal and restart happen only when that
                                                        // removal succeeds.
                                                        ShopRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getSender()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {

                                                                if(task.isSuccessful()){
                                                                    loadingBar.dismiss();
                                                                    Toast.makeText(BasketActivity.this, model.getName()+" removed from basket....", Toast.LENGTH_SHORT).show();
                                                                    dialog.dismiss();
                                                                    restart();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                }
                                            });
                                        }
                                    });
                                }
                            });

                            //*********************************dialog for editing basket **********
                            builder.setNeutralButton("Edit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Builds the editor from dialog_basket and seeds it with the
                                    // item's current price, name, quantity and notes. Picking Edit
                                    // has already closed the outer dialog, as AlertDialog buttons
                                    // do.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(BasketActivity.this);
                                    final View mView = getLayoutInflater().inflate(R.layout.dialog_basket, null);

                                    final EditText Notes = mView.findViewById(R.id.dialog_basket_notes);
                                    final TextView Name = mView.findViewById(R.id.dialog_basket_name);
                                    final TextView Price = mView.findViewById(R.id.dialog_basket_price);
                                    final TextView Quantity = mView.findViewById(R.id.dialog_basket_quantity);
                                    final ImageButton Less = mView.findViewById(R.id.less_button);
                                    final ImageButton More = mView.findViewById(R.id.more_button);
                                    final Button Add = mView.findViewById(R.id.dialog_basket_btn);

                                    Price.setText("Price : US$"+model.getPrice());
                                    Name.setText(model.getName());
                                    // Quantity is shown as the stored text; Less and More parse it
                                    // as an int on each tap.
                                    Quantity.setText(model.getQuantity());

                                    if(!TextUtils.isEmpty(model.getDescription())){
                                        Notes.setText(model.getDescription());
                                    }

                                    Less.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Quantity has a floor of 1. At "1" the Less button is
                                            // disabled and a toast explains why; otherwise the
                                            // count drops by one, so 3 becomes 2.
                                            if(Quantity.getText().toString().equals("1")) {

                                                Less.setEnabled(false);
                                                Toast.makeText(BasketActivity.this, "you can not get zero(0) items", Toast.LENGTH_SHORT).show();

                                            }else {

                                                // A value below 1, such as a stored "0", fails this
                                                // test and leaves the count unchanged.
                                                if(Integer.valueOf(Quantity.getText().toString()) > 1) {
                                                    Less.setEnabled(true);

                                                    int one_less = Integer.valueOf(Quantity.getText().toString())-1;
                                                    Quantity.setText(String.valueOf(one_less));
                                                }

                                            }
                                        }
                                    });

                                    More.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // No upper bound; each tap raises the count by one.
                                            int one_more = Integer.valueOf(Quantity.getText().toString())+1;
                                            Quantity.setText(String.valueOf(one_more));

                                        }
                                    });

                                    Add.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            loadingBar.setMessage("updating basket...");
                                            loadingBar.setCanceledOnTouchOutside(false);
                                            loadingBar.show();

                                            // The write runs 1500 ms after the tap, while the
                                            // progress dialog is already showing.
                                            final Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    //save to the database
                                                    String description = Notes.getText().toString();
                                                    String quantity = Quantity.getText().toString();

                                                    // Four cases are tried in order. This first one
                                                    // needs a changed quantity and writes the notes too
                                                    // whenever they are non-empty or differ from the
                                                    // stored description; for example, 2 to 3 with notes
                                                    // "spicy" writes both fields.
                                                    if(!quantity.equals(model.getQuantity()) && (!TextUtils.isEmpty(description) || !description.equals(model.getDescription()))){

                                                        HashMap<String, Object> Map = new HashMap<>();
                                                        Map.put("description", description);
                                                        Map.put("quantity", quantity);
                                                        BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map)
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        // isComplete is also true for a failed write, so the
                                                                        // toast and restart follow any finished write.
                                                                        if(task.isComplete()){
                                                                            loadingBar.dismiss();
                                                                            Toast.makeText(BasketActivity.this, "basket updated...", Toast.LENGTH_SHORT).show();
                                                                            restart();

                                                                        }
                                                                    }
                                                                });

                                                    }else if(!quantity.equals(model.getQuantity()) && (TextUtils.isEmpty(description) || description.equals(model.getDescription()))){

                                                        // Reached only when the quantity changed and the
                                                        // notes are empty and equal to the stored
                                                        // description, so just the quantity is written.
                                                        HashMap<String, Object> Map = new HashMap<>();
                                                        Map.put("quantity", quantity);
                                                        BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map)
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if(task.isComplete()){
                                                                            loadingBar.dismiss();
                                                                            Toast.makeText(BasketActivity.this, "basket updated...", Toast.LENGTH_SHORT).show();
                                                                            restart();

                                                                        }
                                                                    }
                                                                });

                                                    }else if((TextUtils.isEmpty(description) && description.equals(model.getDescription())) || !quantity.equals(model.getQuantity())){

                                                        // The two earlier cases together cover every changed
                                                        // quantity, so here the quantity is unchanged. This
                                                        // case matches notes that are empty and equal to the
                                                        // stored description. Nothing is written and there
                                                        // is no restart, so the editor stays open.
                                                        loadingBar.dismiss();
                                                        Toast.makeText(BasketActivity.this, "no changes made...", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        // The quantity is unchanged and the notes are not
                                                        // both empty and equal to the stored value, so only
                                                        // the description is written. This happens even when
                                                        // the text matches the stored one, as when "spicy"
                                                        // is kept as "spicy".
                                                        HashMap<String, Object> Map = new HashMap<>();
                                                        Map.put("description", description);
                                                        BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map)
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if(task.isComplete()){
                                                                            loadingBar.dismiss();
                                                                            Toast.makeText(BasketActivity.this, "basket updated...", Toast.LENGTH_SHORT).show();
                                                                            restart();

                                                                        }
                                                                    }
                                                                });

                                                    }

                                                }

                                            }, 1500);

                                        }
                                    });

                                    // The editor is a second dialog built after the first has
                                    // closed; it is not dismissed explicitly, and a restart is
                                    // what removes it after a save.
                                    builder.setView(mView);
                                    AlertDialog dialog1 = builder.create();
                                    dialog1.show();

                                }
                            });

                            builder.show();

                        }
                    });

                    // A long press offers the same editor as the Remove dialog's Edit button,
                    // without the remove option.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Animates the whole row, rather than the Remove button, before the
                            // dialog opens.
                            Animation appear = AnimationUtils.loadAnimation(BasketActivity.this, R.anim.appear_fast);
                            holder.itemView.startAnimation(appear);

                            AlertDialog.Builder builder = new AlertDialog.Builder(BasketActivity.this);

                            TextView textView = new TextView(BasketActivity.this);
                            textView.setText("Edit preferences for "+model.getName()+"?");
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            textView.setPadding(40, 40, 10, 10);
                            builder.setView(textView);

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            //*********************************dialog for editing basket **********
                            builder.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Builds the same editor as the Remove dialog's Edit path,
                                    // from the same layout and with the same seeded values.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(BasketActivity.this);
                                    final View mView = getLayoutInflater().inflate(R.layout.dialog_basket, null);

                                    final EditText Notes = mView.findViewById(R.id.dialog_basket_notes);
                                    final TextView Name = mView.findViewById(R.id.dialog_basket_name);
                                    final TextView Price = mView.findViewById(R.id.dialog_basket_price);
                                    final TextView Quantity = mView.findViewById(R.id.dialog_basket_quantity);
                                    final ImageButton Less = mView.findViewById(R.id.less_button);
                                    final ImageButton More = mView.findViewById(R.id.more_button);
                                    final Button Add = mView.findViewById(R.id.dialog_basket_btn);

                                    Price.setText("Price : US$"+model.getPrice());
                                    Name.setText(model.getName());
                                    Quantity.setText(model.getQuantity());

                                    if(!TextUtils.isEmpty(model.getDescription())){
                                        Notes.setText(model.getDescription());
                                    }

                                    Less.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Same floor of 1 as in the other editor: disabled
                                            // with a toast at "1", otherwise decremented.
                                            if(Quantity.getText().toString().equals("1")) {

                                                Less.setEnabled(false);
                                                Toast.makeText(BasketActivity.this, "you can not get zero(0) items", Toast.LENGTH_SHORT).show();

                                            }else {

                                                if(Integer.valueOf(Quantity.getText().toString()) > 1) {
                                                    Less.setEnabled(true);

                                                    int one_less = Integer.valueOf(Quantity.getText().toString())-1;
                                                    Quantity.setText(String.valueOf(one_less));
                                                }

                                            }
                                        }
                                    });

                                    More.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // No upper bound; each tap raises the count by one.
                                            int one_more = Integer.valueOf(Quantity.getText().toString())+1;
                                            Quantity.setText(String.valueOf(one_more));

                                        }
                                    });

                                    Add.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            loadingBar.setMessage("updating basket...");
                                            loadingBar.setCanceledOnTouchOutside(false);
                                            loadingBar.show();

                                            // Here the save waits 800 ms instead of 1500 ms before
                                            // writing.
                                            final Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    //save to the database
                                                    String description = Notes.getText().toString();
                                                    String quantity = Quantity.getText().toString();

                                                    // The same four-way choice as in the Remove dialog's
                                                    // editor: quantity and notes, quantity only, no
                                                    // change, or notes only, with the same conditions in
                                                    // the same order.
                                                    if(!quantity.equals(model.getQuantity()) && (!TextUtils.isEmpty(description) || !description.equals(model.getDescription()))){

                                                        HashMap<String, Object> Map = new HashMap<>();
                                                        Map.put("description", description);
                                                        Map.put("quantity", quantity);
                                                        BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map)
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if(task.isComplete()){
                                                                            loadingBar.dismiss();
                                                                            Toast.makeText(BasketActivity.this, "basket updated...", Toast.LENGTH_SHORT).show();
                                                                            restart();

                                                                        }
                                                                    }
                                                                });

                                                    }else if(!quantity.equals(model.getQuantity()) && (TextUtils.isEmpty(description) || description.equals(model.getDescription()))){

                                                        HashMap<String, Object> Map = new HashMap<>();
                                                        Map.put("quantity", quantity);
                                                        BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map)
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if(task.isComplete()){
                                                                            loadingBar.dismiss();
                                                                            Toast.makeText(BasketActivity.this, "basket updated...", Toast.LENGTH_SHORT).show();
                                                                            restart();

                                                                        }
                                                                    }
                                                                });

                                                    }else if((TextUtils.isEmpty(description) && description.equals(model.getDescription())) || !quantity.equals(model.getQuantity())){

                                                        loadingBar.dismiss();
                                                        Toast.makeText(BasketActivity.this, "no changes made...", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        HashMap<String, Object> Map = new HashMap<>();
                                                        Map.put("description", description);
                                                        BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map)
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if(task.isComplete()){
                                                                            loadingBar.dismiss();
                                                                            Toast.makeText(BasketActivity.this, "basket updated...", Toast.LENGTH_SHORT).show();
                                                                            restart();

                                                                        }
                                                                    }
                                                                });

                                                    }

                                                }

                                            }, 800);

                                        }
                                    });

                                    builder.setView(mView);
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();

                                }
                            });

                            builder.show();

                            // Returning true consumes the long press, so it does not also count as
                            // a click on the row.
                            return true;
                        }
                    });

                    //making order process
                    Checkout.setOnClickListener(new View.OnClickListener() {
                        // Every bind replaces this listener with one that captures that row's
                        // model, so checkout uses the last bound row's seller. The multi-seller
                        // check below makes that seller the same as the seller of every other
                        // bound row.
                        @Override
                        public void onClick(View v) {
                            //an order goes to one seller: a basket of several stores checks out one store at a time
                            if(new HashSet<>(sellers.values()).size() > 1){
                                Toast.makeText(BasketActivity.this, "please select one store above to check out...", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Runs only for a single-seller basket; from here the dialog leads
                            // from pricing to placing the order.
                            Animation appear = AnimationUtils.loadAnimation(BasketActivity.this, R.anim.appear_fast);
                            Checkout.startAnimation(appear);

                            final AlertDialog.Builder builder = new AlertDialog.Builder(BasketActivity.this);
                            final View mView = getLayoutInflater().inflate(R.layout.dialog_checkout, null);

                            final EditText EnterAddress = mView.findViewById(R.id.dialog_checkout_enter_address);
                            final Spinner SelectPastLocation = mView.findViewById(R.id.dialog_checkout_past_locations);
                            final Spinner SelectLocation = mView.findViewById(R.id.dialog_checkout_my_location_select);
                            final Spinner SelectWindow = mView.findViewById(R.id.checkout_window);

                            final TextView MyHome = mView.findViewById(R.id.dialog_checkout_my_home);
                            final TextView LocationHeader = mView.findViewById(R.id.dialog_checkout_location_header);
                            final TextView OrderHeader = mView.findViewById(R.id.dialog_checkout_order_header);
                            final TextView MyOrder = mView.findViewById(R.id.dialog_checkout_order);
                            final TextView TotalHeader = mView.findViewById(R.id.dialog_checkout_total_header);
                            final TextView Total = mView.findViewById(R.id.dialog_checkout_total);

                            final CheckBox HomeCheck = mView.findViewById(R.id.dialog_checkout_home_check);
                            final CheckBox PastLocationCheck = mView.findViewById(R.id.dialog_checkout_location_check);
                            final RadioButton Accept = mView.findViewById(R.id.dialog_checkout_accept);
                            final Button DeliveryBtn = mView.findViewById(R.id.dialog_checkout_delivery_btn);
                            final Button Finish = mView.findViewById(R.id.dialog_checkout_continue_btn);

                            // The dialog opens with the basket total alone; the delivery fee is
                            // added once a price lookup succeeds.
                            Total.setText("US$"+grand_total+"0");
                            MyOrder.setText(products);
                            // The home location is read from Go/Locations/<phone>/Home. Without an
                            // address, only location and city are shown and the home checkbox is
                            // hidden, so home can be picked only when an address exists.
                            GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone())
                                    .child("Home").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()){
                                        home_address = dataSnapshot.child("address").getValue(String.class);
                                        home_location = dataSnapshot.child("location").getValue(String.class);

                                        if(TextUtils.isEmpty(home_address)){
                                            MyHome.setText(home_location+", "+Prevalent.currentOnlineUser.getCity());
                                            HomeCheck.setVisibility(View.GONE);
                                        }else {
                                            MyHome.setText(home_address+", "+home_location);
                                            HomeCheck.setVisibility(View.VISIBLE);
                                        }
                                    }else
                                    {
                                        MyHome.setText("No Home Location");
                                        HomeCheck.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Toast.makeText(BasketActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The recent-locations spinner is filled 300 ms after the dialog is
                            // built, placeholder first.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    final List<String> recentLocation = new ArrayList<>();
                                    recentLocation.add("Select Recent Location");

                                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(BasketActivity.this, android.R.layout.simple_spinner_item, recentLocation);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    SelectPastLocation.setAdapter(adapter);

                                    // Adds the "name" of each saved location under My
                                    // Locations/<phone>; the delivery step later matches the
                                    // chosen name to find its place.
                                    MyLocationRef.child(Prevalent.currentOnlineUser.getPhone()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            if(dataSnapshot.exists()){

                                                for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                                                    past_locations = snapshot.child("name").getValue(String.class);

                                                    recentLocation.add(past_locations);
                                                }

                                                adapter.notifyDataSetChanged();

                                            }else{
                                                // With no saved locations, the recent-location
                                                // checkbox is hidden, so that path cannot be chosen.
                                                PastLocationCheck.setVisibility(View.GONE);
                                                recentLocation.add("no previous location");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            String error = databaseError.toException().getMessage();
                                            Toast.makeText(BasketActivity.this, error, Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }
                            }, 300);

                            // The place spinner is filled after the same 300 ms delay, starting
                            // with its own placeholder.
                            final Handler handler1 = new Handler();
                            handler1.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    final List<String> locations = new ArrayList<>();
                                    locations.add("Select Location");

                                    final ArrayAdapter<String> adapterLocations = new ArrayAdapter<>(BasketActivity.this, android.R.layout.simple_spinner_item, locations);
                                    adapterLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    SelectLocation.setAdapter(adapterLocations);

                                    // Selectable places come from the "location" field of each
                                    // child under Locations/<city>/CBD; delivery prices are later
                                    // read from this same node by place name.
                                    LocationsRef.child("CBD").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if(dataSnapshot.exists()){

                                                for(DataSnapshot snapshot: dataSnapshot.getChildren()){
                                                    String loc = snapshot.child("location").getValue(String.class);

                                                    locations.add(loc);
                                                }

                                                adapterLocations.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            String error = databaseError.toException().getMessage();
                                            Toast.makeText(BasketActivity.this, error, Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }
                            }, 300);

                            // The first entry is a placeholder that the delivery button rejects.
                            // The chosen text is saved as the order's time.
                            final List<String> series = new ArrayList<>();
                            series.add("Select Delivery Period");
                            series.add("As Soon Possible");
                            series.add("Lunch Hour");
                            series.add("Anytime Today");

                            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(BasketActivity.this, android.R.layout.simple_spinner_item, series);
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            SelectWindow.setAdapter(arrayAdapter);

                            SelectWindow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    parent.getItemAtPosition(position).toString();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Ticking or unticking either box unticks the other and clears the
                            // typed address, so at most one of home or recent location is ticked
                            // at a time.
                            HomeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    PastLocationCheck.setChecked(false);
                                    EnterAddress.setText("");
                                }
                            });


                            PastLocationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    HomeCheck.setChecked(false);
                                    EnterAddress.setText("");
                                }
                            });

                            // Validates in order: a delivery period first, then, when neither box
                            // is ticked, a place from the spinner and a typed address. Only after
                            // that does it pick the_location and start the price lookup.
                            DeliveryBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    String delivery_period = SelectWindow.getSelectedItem().toString();
                                    final String ent_address = EnterAddress.getText().toString();
                                    final String sel_location = SelectLocation.getSelectedItem().toString();
                                    final String past_location_select = SelectPastLocation.getSelectedItem().toString();

                                    if(delivery_period.equals("Select Delivery Period")){
                                        Toast.makeText(BasketActivity.this, "please select delivery period...", Toast.LENGTH_SHORT).show();
                                    }else if(!HomeCheck.isChecked() && !PastLocationCheck.isChecked() && sel_location.equals("Select Location")){
                                        Toast.makeText(BasketActivity.this, "please enter or select a location...", Toast.LENGTH_SHORT).show();
                                    }else if(!HomeCheck.isChecked() && !PastLocationCheck.isChecked() && TextUtils.isEmpty(ent_address)){
                                        Toast.makeText(BasketActivity.this, "delivery address is missing...", Toast.LENGTH_SHORT).show();
                                    }else {
                                        // The progress dialog stays up until the price callback
                                        // dismisses it.
                                        loadingBar.setMessage("calculating delivery distance...");
                                        loadingBar.setCanceledOnTouchOutside(false);
                                        loadingBar.show();

                                        // Home uses the stored home location. A ticked recent
                                        // location with a real selection needs a database read to
                                        // find its place. Anything else, including a ticked box
                                        // left on its placeholder, uses the spinner's place.
                                        if(HomeCheck.isChecked()){
                                            the_location = home_location;
                                        }else if(PastLocationCheck.isChecked() && !past_location_select.equals("Select Recent Location")){

                                            try{

                                                // Saved locations are matched on their name. The
                                                // loop keeps the place of the last child whose name
                                                // equals the selection.
                                                MyLocationRef.child(Prevalent.currentOnlineUser.getPhone()).orderByChild("name").equalTo(past_location_select).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                        if(dataSnapshot.exists()){

                                                            for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                                                                String past_location = snapshot.child("location").getValue(String.class);

                                                                if(past_location_select.equals(snapshot.child("name").getValue(String.class))){
                                                                    the_location = past_location;
                                                                }
                                                            }
                                                        }else {
                                                            // When no saved location has the chosen name,
                                                            // the_location gets this fixed text and the price
                                                            // lookup still runs with it.
                                                            the_location = "Error 301";
                                                        }
                                                        //the recent location is known only now: look up its delivery price
                                                        LocationsRef.child("CBD").child(the_location).addListenerForSingleValueEvent(price_lookup);
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        Toast.makeText(BasketActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                            }catch (Exception e){
                                                Toast.makeText(BasketActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
                                            }

                                        }else {
                                            the_location = sel_location;
                                        }

                                        // Set before either lookup can complete, so the callback
                                        // adds the fee.
                                        process_total = true;

                                        //look up the delivery price of the chosen location (a recent location's once it is read, above)
                                        price_lookup = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

                                                if(dataSnapshot.exists()){

                                                    String location_price = dataSnapshot.child("price").getValue(String.class);

                                                    // The place named "CBD" has a fixed fee of "2.00";
                                                    // any other place uses its stored "price" text.
                                                    if(!the_location.equals("CBD")){
                                                        my_location_price = location_price;
                                                    }else {
                                                        my_location_price = "2.00";
                                                    }

                                                    if(process_total.equals(true)){

                                                        // For example, a basket of 11.5 and a fee of "3.00"
                                                        // give total_price 14.5, shown as "(11.50 + 3.00)"
                                                        // above "US$14.50".
                                                        double price = grand_total;
                                                        total_price = Double.parseDouble(my_location_price) + price ;
                                                        TotalHeader.setText("Total : My Order + Delivery");
                                                        Total.setText("("+price+"0 + "+my_location_price+")"+"\nUS$"+total_price+"0");
                                                        process_total = false;
                                                        // Swaps the delivery button for Accept and Finish,
                                                        // so the pricing step cannot be run again from this
                                                        // dialog.
                                                        Accept.setVisibility(View.VISIBLE);
                                                        DeliveryBtn.setVisibility(View.GONE);
                                                        Finish.setVisibility(View.VISIBLE);
                                                        loadingBar.dismiss();
                                                    }

                                                    Finish.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            loadingBar.setMessage("processing order...");
                                                            loadingBar.setCanceledOnTouchOutside(false);
                                                            loadingBar.show();

                                                            // An empty typed address with the spinner on its
                                                            // placeholder means home or a recent location was
                                                            // chosen. Otherwise the typed address and chosen
                                                            // place are saved as a new location before the order
                                                            // is written.
                                                            if(TextUtils.isEmpty(ent_address)
                                                                    && sel_location.equals("Select Location")){

                                                                if(HomeCheck.isChecked()){
                                                                    // Home is stored as "address, location". A recent
                                                                    // location keeps its saved name, and a name saved by
                                                                    // this screen already has the form "address, place".
                                                                    my_delivery_location = home_address+", "+home_location;
                                                                }else {
                                                                    my_delivery_location = past_location_select;
                                                                }

                                                                Calendar calendar = Calendar.getInstance();

                                                                SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                                                String saveCurrentDate = currentDate.format(calendar.getTime());

                                                                SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                                                String saveCurrentTime = currentTime.format(calendar.getTime());

                                                                // The order key is the date as yyMMdd followed by
                                                                // the time as HHmmss, twelve digits in all; at
                                                                // 14:05:09 the time part is 140509. Two orders
                                                                // placed in the same second get the same key, and
                                                                // updateChildren merges them into one node.
                                                                String pid = saveCurrentDate + saveCurrentTime;
                                                                // An 8-character random reference from getRandom is
                                                                // stored beside the time-based key.
                                                                String reference = getRandom(8);

                                                                //just go to captured orders and remove the corresponding prods from the basket
                                                                final HashMap<String, Object> Map = new HashMap<>();
                                                                // The order records the buyer's phone as sender and
                                                                // the basket row's seller as seller, with status
                                                                // "Awaiting Payment". Its price is total_price with
                                                                // a literal "0" appended.
                                                                Map.put("pid", pid);
                                                                Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                                Map.put("price", total_price+"0");
                                                                Map.put("order", MyOrder.getText().toString());
                                                                Map.put("description", "Products & Delivery");
                                                                Map.put("location", my_delivery_location);
                                                                Map.put("status", "Awaiting Payment");
                                                                Map.put("time", delivery_period);
                                                                Map.put("seller", model.getSender());
                                                                Map.put("reference", reference);
                                                                Map.put("tag", "store");
                                                                OrdersRef.child("Recent").child(pid).updateChildren(Map)
                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                if(task.isSuccessful()){

                                                                                    // Deletion of the basket items starts 1200 ms after
                                                                                    // the order write succeeds.
                                                                                    final Handler handler = new Handler();
                                                                                    handler.postDelayed(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {

                                                                                            // Deletes every basket item of this seller, one
                                                                                            // removeValue per item, using each item's stored pid
                                                                                            // field as the key.
                                                                                            BasketRef.child(Prevalent.currentOnlineUser.getPhone()).orderByChild("sender").equalTo(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                @Override
                                                                                                public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

                                                                                                    if(dataSnapshot.exists()){
                                                                                                        //from each of the datasnapshot, get the pid

                                                                                                        for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                                                                                                            String delete_pid = snapshot.child("pid").getValue(String.class);

                                                                                                            BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(delete_pid).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                                                                    if(task.isComplete() && !isFinishing()){//the order screen opens once, not once for each item removed

                                                                                                                        Intent intent = new Intent(BasketActivity.this, OrderActivity.class);
                                                                                                                        intent.putExtra("orders", "Compass");
                                                                                                                        intent.putExtra("category", "Offers");
                                                                                                                        startActivity(intent);
                                                                                                                        finish();
                                                                                                                        loadingBar.dismiss();
                                                                                                                        Toast.makeText(BasketActivity.this, "Order captured...", Toast.LENGTH_SHORT).show();

                                                                                                                    }

                                                                                                                }
                                                                                                            });

                                                                                                        }
                                                                                                    }

                                                                                                }

                                                                                                @Override
                                                                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                                                    String error = databaseError.toException().getMessage();
                                                                                                    Toast.makeText(BasketActivity.this, error, Toast.LENGTH_SHORT).show();
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    }, 1200);

                                                                                }

                                                                            }
                                                                        });

                                                            }else{

                                                                // Uses the same key scheme as the other branch; here
                                                                // the key also names the saved location.
                                                                Calendar calendar = Calendar.getInstance();

                                                                SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                                                String saveCurrentDate = currentDate.format(calendar.getTime());

                                                                SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                                                String saveCurrentTime = currentTime.format(calendar.getTime());

                                                                String pid = saveCurrentDate + saveCurrentTime;

                                                                // The typed address is saved as a new entry under My
                                                                // Locations/<phone>, so it appears among the recent
                                                                // locations next time. Its name joins address and
                                                                // place as "address, place". The order write below
                                                                // waits until this write completes.
                                                                final HashMap<String, Object> LocationMap = new HashMap<>();
                                                                LocationMap.put("address", ent_address);
                                                                LocationMap.put("city", Prevalent.currentOnlineUser.getCity());
                                                                LocationMap.put("location", sel_location);
                                                                LocationMap.put("pid", pid);
                                                                LocationMap.put("name", ent_address+", "+sel_location);
                                                                MyLocationRef.child(Prevalent.currentOnlineUser.getPhone()).child(pid).updateChildren(LocationMap)
                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                if(task.isComplete()){
                                                                                    Toast.makeText(BasketActivity.this, "location updated...", Toast.LENGTH_SHORT).show();

                                                                                    // The reference is drawn only after the location
                                                                                    // write finishes, just before the order map is
                                                                                    // built.
                                                                                    String reference = getRandom(8);

                                                                                    //just go to captured orders and remove the corresponding prods from the basket
                                                                                    final HashMap<String, Object> Map = new HashMap<>();
                                                                                    Map.put("pid", pid);
                                                                                    Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                                                    Map.put("price", total_price+"0");
                                                                                    Map.put("description", "Products & Delivery");
                                                                                    Map.put("order", MyOrder.getText().toString());
                                                                                    // The order location joins the typed address and
                                                                                    // place in the same way as the saved name.
                                                                                    Map.put("location", ent_address+", "+sel_location);
                                                                                    Map.put("status", "Awaiting Payment");
                                                                                    Map.put("time", delivery_period);
                                                                                    Map.put("seller", model.getSender());
                                                                                    Map.put("reference", reference);
                                                                                    Map.put("tag", "store");
                                                                                    OrdersRef.child("Recent").child(pid).updateChildren(Map)
                                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                    if(task.isSuccessful()){

                                                                                                        final Handler handler = new Handler();
                                                                                                        handler.postDelayed(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {

                                                                                                                // As in the other branch: after 1200 ms, removes
                                                                                                                // each of this seller's basket items by its pid, and
                                                                                                                // the first completed removal opens OrderActivity.
                                                                                                                BasketRef.child(Prevalent.currentOnlineUser.getPhone()).orderByChild("sender").equalTo(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                    @Override
                                                                                                                    public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

                                                                                                                        if(dataSnapshot.exists()){
                                                                                                                            //from each of the datasnapshot, get the pid

                                                                                                                            for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                                                                                                                                String delete_pid = snapshot.child("pid").getValue(String.class);

                                                                                                                                BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(delete_pid).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                                    @Override
                                                                                                                                    public void onComplete(@NonNull Task<Void> task) {

                                                                                                                                        if(task.isComplete() && !isFinishing()){//the order screen opens once, not once for each item removed

                                                                                                                                            Intent intent = new Intent(BasketActivity.this, OrderActivity.class);
                                                                                                                                            intent.putExtra("orders", "Compass");
                                                                                                                                            intent.putExtra("category", "Offers");
                                                                                                                                            startActivity(intent);
                                                                                                                                            finish();
                                                                                                                                            loadingBar.dismiss();
                                                                                                                                            Toast.makeText(BasketActivity.this, "Order captured...", Toast.LENGTH_SHORT).show();

                                                                                                                                        }

                                                                                                                                    }
                                                                                                                                });

                                                                                                                            }
                                                                                                                        }

                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                                                                        String message = databaseError.toException().getMessage();
                                                                                                                        Toast.makeText(BasketActivity.this, message, Toast.LENGTH_SHORT).show();
                                                                                                                    }
                                                                                                                });
                                                                                                            }
                                                                                                        }, 1200);

                                                                                                    }

                                                                                                }
                                                                                            });
                                                                                }

                                                                            }
                                                                        });

                                                            }

                                                        }
                                                    });


                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                Toast.makeText(BasketActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        // For a recent location, its own query callback starts the
                                        // lookup once the place is known. Every other case starts
                                        // it here, now that price_lookup is assigned.
                                        if(!PastLocationCheck.isChecked() || past_location_select.equals("Select Recent Location")){
                                            LocationsRef.child("CBD").child(the_location).addListenerForSingleValueEvent(price_lookup);
                                        }

                                    }

                                }
                            });

                            builder.setView(mView);
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    });

                }

                @Override
                @NonNull
                public BasketViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.basket_layout, viewGroup, false);
                    BasketViewHolder holder = new BasketViewHolder(view);
                    return holder;
                }
            };

            RecyclerView recyclerView = findViewById(R.id.basket_products_recycler_view);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(BasketActivity.this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter.startListening();
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }catch (NullPointerException e){
            Toast.makeText(BasketActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Toast.makeText(BasketActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Waits 1200 ms and writes a notification map under Notifications/Orders. On success it
     * removes a node under the user's basket, then opens OrderActivity and dismisses the progress
     * dialog.
     */
    private void AddNotification() {
        final DatabaseReference NotificationRef = FirebaseDatabase.getInstance().getReference().child("Notifications");

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final HashMap<String, Object> NotificationMap = new HashMap<>();
                NotificationMap.put("description", "You have made a sell. View @ customer order.");
                NotificationMap.put("pid", "");
                NotificationMap.put("sender", Prevalent.currentOnlineUser.getPhone());
                NotificationMap.put("tag", "store");
                NotificationMap.put("time", "");
                NotificationRef.child("Orders").child("").child("").updateChildren(NotificationMap)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if(task.isSuccessful()){

                                    BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child("").removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {

                                            if(task.isSuccessful()){

                                                Intent intent = new Intent(BasketActivity.this, OrderActivity.class);
                                                startActivity(intent);
                                                finish();
                                                loadingBar.dismiss();
                                                Toast.makeText(BasketActivity.this, "Order captured...", Toast.LENGTH_SHORT).show();

                                            }

                                        }
                                    });

                                }
                            }
                        });

            }
        }, 1200);

    }

    /**
     * Returns i characters, each drawn uniformly from 26 capital letters and 10 digits, so
     * getRandom(8) has 36^8, that is 2,821,109,907,456, possible values. An i of 0 or less returns
     * an empty string.
     */
    public String getRandom(int i)
    {
        final char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < i; j++)
        {
            // A new Random is created for each character drawn.
            char c = ALPHANUMERIC[new Random().nextInt(ALPHANUMERIC.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Holds one basket row's image, name, unit price, total and remove button, looked up once when
     * the row view is created. onBindViewHolder fills them for each item.
     */
    public static class BasketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CircleImageView Image;
        public TextView Name, Price, Total;
        public ImageButton Remove;
        public ItemClicklistener listener;

        public BasketViewHolder(@NonNull View itemView) {
            super(itemView);

            Image = (CircleImageView) itemView.findViewById(R.id.basket_img);
            Name = (TextView) itemView.findViewById(R.id.basket_name);
            Price = (TextView) itemView.findViewById(R.id.basket_price);
            Total = (TextView) itemView.findViewById(R.id.basket_total);
            Remove = (ImageButton) itemView.findViewById(R.id.basket_remove);

        }

        public void setListener(ItemClicklistener listener) {
            this.listener = listener;
        }

        /**
         * Forwards a click with the adapter position. The holder is not registered here as its
         * item view's click listener, and listener must be set through setListener before this
         * runs.
         */
        @Override
        public void onClick(View view) {
            listener.onClick(view, getAdapterPosition(), false);
        }
    }

    //start the screen afresh, so that the totals and the order count the basket as it now is
    private void restart() {
        // Relaunches with the same intent, so a seller filter in its extras carries over; finish
        // removes the current instance.
        startActivity(getIntent());
        finish();
    }

    /**
     * Paired with onStop, so the adapters stop receiving database changes while the screen is
     * hidden. The null checks cover a setup that threw before the adapters were built.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(adapter != null) {
            adapter.startListening();
        }
        if(adapter_category != null) {
            adapter_category.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(adapter != null) {
            adapter.stopListening();
        }
        if(adapter_category != null) {
            adapter_category.stopListening();
        }
    }

    /**
     * Restarts only the basket adapter; the store strip depends on onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(adapter !=null) {
            adapter.startListening();
        }
    }
}
