/*
 * Shows auction-style listings from the Bid branch of a Firebase Realtime Database and lets the
 * signed-in user make offers, buy at the listed price, or, as the poster, accept one offer.
 * onCreate reads pid, category and name from the launching intent, fills a horizontal category
 * strip from Bid/Category, and fills a vertical post list from a Bid/Posts query chosen from those
 * extras. Each bound row keeps live listeners on its post's offers and buyer fields, and its
 * dialogs chain writes to Orders/Recent, Orders/Payments, Play and Bid/Posts. Filtering works by
 * relaunching this same activity with new extras.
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
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Interface.ItemClicklistener;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Activity whose whole screen is assembled inside onCreate, including every row callback. The
 * other members are two helpers (relative time text and random references), two view holder
 * classes, and lifecycle hooks that restart the post adapter's listening.
 */
public class BidActivity extends AppCompatActivity {
    /**
     * BidRef points at the Bid root and UsersRef at Users. User records are looked up with the
     * value stored in a post's or offer's sender field, and that is the same value as
     * currentOnlineUser.getPhone().
     */
    private DatabaseReference BidRef, UsersRef;
    /**
     * A single progress dialog is shared by every purchase and offer flow, so each flow changes
     * its message and shows it again rather than creating its own.
     */
    private ProgressDialog loadingBar;
    private RecyclerView recyclerView;
    /**
     * The post adapter is kept in a field so that onStart and onResume can call startListening on
     * it. It stays null until the try block in onCreate has built it.
     */
    private FirebaseRecyclerAdapter<Posts, BidViewHolder> adapter;
    private ImageButton Back, Compass;
    /**
     * category and name are the filter extras and pid is an optional post id. all_offers is the
     * text buffer that the open offers dialog shows, and offer_sender is the sender picked in the
     * poster's spinner. Both buffers are shared across all rows and dialogs.
     */
    private String category, name, all_offers = "", offer_sender, pid;
    private Query query;
    /**
     * Starts false and is only ever set to true, when a user who is not the poster opens an offers
     * dialog. Offer lines are appended to that read-only dialog only while it is true.
     */
    private Boolean process_offers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid);

        Back = (ImageButton) findViewById(R.id.bid_back);
        Compass = (ImageButton) findViewById(R.id.bid_compass_btn);
        // Created once here and reused by every flow below. Each flow sets the message and
        // setCanceledOnTouchOutside(false) before calling show.
        loadingBar = new ProgressDialog(this);

        BidRef = FirebaseDatabase.getInstance().getReference().child("Bid");
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        // getStringExtra returns null when an extra is absent. TextUtils.isEmpty treats null like
        // "", so a plain launch with no extras falls through to the unfiltered list below.
        pid = getIntent().getStringExtra("pid");
        category = getIntent().getStringExtra("category");
        name = getIntent().getStringExtra("name");

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delegating to onBackPressed makes the toolbar arrow behave exactly like the
                // system back key, including returning to an earlier filtered instance of this
                // activity.
                onBackPressed();

            }
        });


        Compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getIntent returns the intent that launched this activity, so this edits its
                // extras and starts a fresh BidActivity filtered on the posts' "city" child,
                // matched against the user's city. This instance is not finished, so back returns
                // to the previous list.
                Intent trans = getIntent();
                trans.putExtra("name", Prevalent.currentOnlineUser.getCity());
                trans.putExtra("category", "city");
                startActivity(trans);

            }
        });

        // Exceptions from building the category strip are caught, so a failure there still lets
        // the post list below be set up.
        try {

            DatabaseReference CategoryRef = BidRef.child("Category");

            // Category entries are deserialized into Posts because the strip only needs the name
            // and category getters that the model already has.
            FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>()
                    .setQuery(CategoryRef, Posts.class).build();

            FirebaseRecyclerAdapter<Posts, CategoryViewHolder> adapter_category = new FirebaseRecyclerAdapter<Posts, CategoryViewHolder>(options) {
                @Override
                protected void onBindViewHolder(@NonNull CategoryViewHolder holder, int position, @NonNull final Posts model) {
                    // Only the label is bound. The click listener below captures this row's model,
                    // so a click always acts on the entry the row currently shows.
                    holder.Name.setText(model.getName());



                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Relaunches this activity with the chosen entry: name becomes the
                            // value to match and category becomes the child key to order by.
                            // finish() removes the current instance, so going back from the new
                            // list skips this one.
                            Intent trans = getIntent();
                            trans.putExtra("name",model.getName());
                            trans.putExtra("category",model.getCategory());
                            startActivity(trans);
                            finish();

                        }
                    });



                }

                @NonNull
                @Override
                public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

                    // attachToRoot is false because the RecyclerView attaches the row itself.
                    // Inflating into the parent here would add the view twice.
                    View view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.selection_layout, viewGroup, false);

                    CategoryViewHolder holder = new CategoryViewHolder(view);
                    return holder;

                }
            };


            RecyclerView recyclerView = findViewById(R.id.bid_category_recycler_view);
            // A horizontal layout turns the category list into a scrolling strip of selection
            // chips.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // The category adapter exists only in this local variable. onStart and onResume
            // therefore never restart it, and this call is its only startListening.
            adapter_category.startListening();
            recyclerView.setAdapter(adapter_category);

        } catch (NullPointerException e) {

            // Catching keeps onCreate from crashing. The toast shows only the exception's cause,
            // which may itself be null.
            Toast.makeText(this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

            Toast.makeText(this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

        }

        // Picks the post query. With no filter extras, a non-empty pid shows that single post and
        // anything else shows every post. When either filter extra is non-empty, the filter branch
        // is used.
        if (TextUtils.isEmpty(category) && TextUtils.isEmpty(name)) {

            if (!TextUtils.isEmpty(pid)) {

                // Equality on the post's own "pid" child. At most the posts whose pid matches are
                // listed, usually one.
                query = BidRef.child("Posts").orderByChild("pid").equalTo(pid);

            } else {

                // No ordering or filter, so every child of Bid/Posts is listed in key order.
                query = BidRef.child("Posts");

            }

        } else {

            // category names the child key and name the value to match. From the compass button
            // this is orderByChild("city").equalTo(user's city). From a category chip it is the
            // chip's category key and name.
            query = BidRef.child("Posts").orderByChild(category).equalTo(name);

        }

        try {

            // The options bind the chosen query to Posts deserialization. The adapter keeps the
            // list in sync with live changes under that query.
            FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>()
                    .setQuery(query, Posts.class).build();

            adapter = new FirebaseRecyclerAdapter<Posts, BidViewHolder>(options) {
                @Override
                protected void onBindViewHolder(@NonNull final BidViewHolder holder, int position, @NonNull final Posts model) {

                    // The time ago text is computed once per bind and captured by the asynchronous
                    // city lookup below. It therefore reflects the moment of binding, not the
                    // moment the lookup returns.
                    final String timeago = CalculateTimeAgo(model.getTime());

                    // Name shows the condition in parentheses, Price gets a US$ prefix, and Status
                    // ends with a bullet separator. Location receives the matching "city • time"
                    // text once the sender lookup returns.
                    holder.Name.setText(model.getName() + " (" + model.getCondition() + ")");
                    holder.Price.setText("US$" + model.getPrice());
                    holder.Status.setText(model.getBidstatus() + " • ");


                    // One-shot read of the poster's user record. If the record does not exist,
                    // Location is left with whatever text it already had.
                    UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            if (dataSnapshot.exists()) {


                                // The city comes from the poster's user record, not from the post,
                                // so the displayed city changes if the poster updates their
                                // profile.
                                String city = dataSnapshot.child("city").getValue(String.class);
                                holder.Location.setText(city + " • " + timeago);


                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });




                    // Root for view tracking. Each post gets a child under its pid, holding one
                    // true flag per viewing user.
                    final DatabaseReference viewsRef = FirebaseDatabase.getInstance().getReference().child("Views");

                    // Rows without an image URL skip both the image load and the view recording,
                    // so views are only recorded for posts that have an image.
                    if (!TextUtils.isEmpty(model.getImage())) {



                        // NetworkPolicy.OFFLINE limits this load to Picasso's cache. A cached
                        // image leads to onSuccess, which records a view. A cache miss leads to
                        // onError, which loads from the network with no callback, so no view is
                        // recorded for that bind.
                        Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.Image, new Callback() {
                            @Override
                            public void onSuccess() {


                                // record that the current user has viewed this post
                                viewsRef.child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // The flag is keyed by the viewer's phone, so each user
                                        // counts once per post. The number of children under
                                        // Views/pid gives the number of distinct viewers.
                                        if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())) {


                                            viewsRef.child(model.getPid()).child(Prevalent.currentOnlineUser.getPhone()).setValue(true);


                                        }



                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                        // A failed or denied read of the view flags is only
                                        // reported and the view is not recorded.
                                        Toast.makeText(BidActivity.this, "" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();

                                    }
                                });


                            }

                            @Override
                            public void onError(Exception e) {

                                // A plain reload without a network policy or callback. It fills
                                // the image when it was not cached, and leaves view tracking to a
                                // later bind that hits the cache.
                                Picasso.get().load(model.getImage()).into(holder.Image);
                            }
                        });


                    }




                    // This local shadows the BidRef field but points at the same Bid root. The
                    // nested callbacks in this bind use it.
                    final DatabaseReference BidRef = FirebaseDatabase.getInstance().getReference().child("Bid");

                    // Holders are recycled across positions, so the listener from the post this
                    // holder showed before is detached first. Without this, updates for the old
                    // post would keep rewriting this row's icon and click handler.
                    if (holder.offersListener != null) holder.offersRef.removeEventListener(holder.offersListener);
                    // The ref and listener are stored as a pair on the holder so that the next
                    // bind can remove the listener from the exact ref it was added to.
                    holder.offersRef = BidRef.child("Offers").child(model.getPid());
                    // A persistent listener fires once with the current offers and again on every
                    // change under Bid/Offers/pid, so the icon flips to orange as soon as the
                    // first offer is written.
                    holder.offersListener = holder.offersRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // No child under Offers/pid means no offers yet. The white icon and
                            // toast make the button inert.
                            if (!dataSnapshot.exists()) {


                                holder.Offers.setImageResource(R.drawable.ic_money_white);


                                holder.Offers.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Toast.makeText(BidActivity.this, "no offers...", Toast.LENGTH_SHORT).show();

                                    }
                                });


                            } else {

                                // At least one offer exists. The orange icon marks the row, and a
                                // tap opens a dialog whose content depends on whether the viewer
                                // is the poster.
                                holder.Offers.setImageResource(R.drawable.ic_money_orange);


                                holder.Offers.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // A new builder and view are created on every tap, so the
                                        // views inside each dialog belong to that dialog only. The
                                        // shared field all_offers is the exception.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(BidActivity.this);
                                        View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description, null);

                                        final TextView Topic, Cloud, Description;
                                        final Button Book;
                                        final Spinner Offer_Select;
                                        final RadioButton Accept;
                                        final  RelativeLayout Lay;


                                        Topic = (TextView) mView.findViewById(R.id.dialog_room_topic);
                                        Cloud = (TextView) mView.findViewById(R.id.dialog_description_room_text);
                                        Description = (TextView) mView.findViewById(R.id.dialog_room_description);
                                        Offer_Select = (Spinner) mView.findViewById(R.id.dialog_rooms_description_spinner);
                                        Accept = (RadioButton) mView.findViewById(R.id.dialog_room_agree);
                                        Lay = (RelativeLayout) mView.findViewById(R.id.spinner_offer_lay);
                                        Book = (Button) mView.findViewById(R.id.dialog_room_book);

                                        Cloud.setText("Offers");
                                        Topic.setText(model.getName() + " offers :");
                                        // Clears the shared buffer before any offer lookup starts,
                                        // because each resolved offer is prepended to whatever is
                                        // already there.
                                        all_offers = "";


                                        // The poster of the listing gets the accept mode with a
                                        // spinner and a Take Offer button. Everyone else gets a
                                        // read-only list with a Dismiss button.
                                        if (model.getSender().equals(Prevalent.currentOnlineUser.getPhone()))
                                        {

                                            // In accept mode the spinner layout is shown and the
                                            // agree radio is hidden, because the poster accepts an
                                            // offer rather than agreeing to bid terms.
                                            Book.setText("Take Offer");

                                            Lay.setVisibility(View.VISIBLE);
                                            Accept.setVisibility(View.GONE);

                                            // These two lists stay index-aligned. Position 0 is
                                            // the placeholder paired with "no sender". Example: if
                                            // offers of 50 from X and then 40 from Y resolve,
                                            // offer is [placeholder, 50, 40] and offer_senders is
                                            // [no sender, X, Y], so position 2 means 40 from Y.
                                            final List<String> offer = new ArrayList<String>();
                                            offer.add("Select Offer (US$)");
                                            final List<String> offer_senders = new ArrayList<String>();
                                            offer_senders.add("no sender");

                                            // The adapter wraps the offer list itself, so prices
                                            // appended later by the lookups become spinner items.
                                            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(BidActivity.this, android.R.layout.simple_spinner_item, offer);
                                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            Offer_Select.setAdapter(adapter);


                                            // One-shot read of every offer on this post. Each
                                            // offer still needs a user lookup for the sender's
                                            // name before it can be shown or selected.
                                            BidRef.child("Offers").child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    for (DataSnapshot item : dataSnapshot.getChildren()) {

                                                        final String price = item.child("price").getValue(String.class);
                                                        final String sender = item.child("sender").getValue(String.class);
                                                        final String time = item.child("time").getValue(String.class);
                                                        // The offer's stored time uses the same 12-digit
                                                        // yyMMddHHmmss text as order ids, which is what
                                                        // CalculateTimeAgo parses.
                                                        final String offer_time = CalculateTimeAgo(time);

                                                        // The name lookups run in parallel, and their
                                                        // callbacks may arrive in any order. That order
                                                        // decides both the text order and the spinner
                                                        // positions.
                                                        UsersRef.child(sender).addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                                if (dataSnapshot.exists()) {

                                                                    String name = dataSnapshot.child("name").getValue(String.class);
                                                                    // Each entry reads "*Name - US$price", then the
                                                                    // relative time on the next line, followed by a line
                                                                    // break.
                                                                    String one_offer = "*" + name + " - " + "US$" + price + "\n " + offer_time + "\n ";
                                                                    // Prepending puts the most recently resolved offer
                                                                    // at the top of the dialog text.
                                                                    all_offers = one_offer + all_offers;
                                                                    Description.setText(all_offers);

                                                                    // Price and sender are appended together and only
                                                                    // when the user record exists, which keeps both
                                                                    // lists aligned. Offers from senders without a user
                                                                    // record never become selectable.
                                                                    offer.add(price);
                                                                    offer_senders.add(sender);



                                                                    // The click handler is replaced each time an offer
                                                                    // resolves. All versions read the same lists and
                                                                    // spinner, so the last one set behaves the same as
                                                                    // the others. Until one offer resolves, the button
                                                                    // has no handler.
                                                                    Book.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {

                                                                            // The selected item's text is the offer price
                                                                            // string, or the placeholder text when nothing has
                                                                            // been chosen.
                                                                            final String selected_offer = Offer_Select.getSelectedItem().toString();

                                                                            try {


                                                                                // Maps the spinner position to the matching sender
                                                                                // through the aligned list. Position 0 gives "no
                                                                                // sender".
                                                                                offer_sender = offer_senders.get(Offer_Select.getSelectedItemPosition());


                                                                            } catch (NullPointerException npe) {

                                                                                offer_sender = "no sender";
                                                                                Toast.makeText(BidActivity.this, "" + npe.getCause(), Toast.LENGTH_SHORT).show();

                                                                            } catch (Exception e) {

                                                                                Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                                            }



                                                                            // Rejects the placeholder, so an order is only
                                                                            // created for a real offer price.
                                                                            if (selected_offer.equals("Select Offer (US$)")) {



                                                                                Toast.makeText(BidActivity.this, "no offer selected", Toast.LENGTH_SHORT).show();


                                                                            } else {


                                                                                loadingBar.setMessage("loading offer...");
                                                                                loadingBar.setCanceledOnTouchOutside(false);
                                                                                loadingBar.show();

                                                                                final DatabaseReference OrdersRef,GoRef, PlayRef;
                                                                                OrdersRef = FirebaseDatabase.getInstance().getReference().child("Orders");
                                                                                GoRef = FirebaseDatabase.getInstance().getReference().child("Go").child("Locations");
                                                                                // The Play branch is keyed by the current user's
                                                                                // country, and the post's entry under it is marked
                                                                                // sold later in this chain.
                                                                                PlayRef = FirebaseDatabase.getInstance().getReference().child("Play").child(Prevalent.currentOnlineUser.getCountry());

                                                                                Calendar calendar = Calendar.getInstance();
                                                                                // Date and time are formatted separately and
                                                                                // concatenated. The result is 12 digits: two each
                                                                                // for year, month, day, hour, minute and second.
                                                                                SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                                                                String saveCurrentDate = currentDate.format(calendar.getTime());
                                                                                SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                                                                String saveCurrentTime = currentTime.format(calendar.getTime());



                                                                                // Used as the order and payment key and as the order
                                                                                // time. Two orders created in the same second get
                                                                                // the same key, and the later write merges into the
                                                                                // earlier record.
                                                                                final String pid = saveCurrentDate + saveCurrentTime;
                                                                                // A 6-character reference from getRandom. Nothing
                                                                                // here checks it against existing references.
                                                                                final String reference = getRandom(6);

                                                                                // Looks up the current user's saved Home location.
                                                                                // Whether it exists decides which of the two
                                                                                // order-writing branches runs.
                                                                                GoRef.child(Prevalent.currentOnlineUser.getPhone()).child("Home").addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                                                        if (dataSnapshot.exists()) {

                                                                                            final String address = dataSnapshot.child("address").getValue(String.class);
                                                                                            final String location = dataSnapshot.child("location").getValue(String.class);

                                                                                            // In accept mode the buyer is the chosen offer's
                                                                                            // sender and the seller is the current user, who is
                                                                                            // the poster.
                                                                                            final HashMap<String, Object> Map = new HashMap<>();
                                                                                            Map.put("pid", pid);
                                                                                            Map.put("sender", offer_sender);
                                                                                            Map.put("price", selected_offer);
                                                                                            Map.put("description", "bid purchase for " + model.getName());
                                                                                            Map.put("order", model.getName());
                                                                                            // The stored location joins the two Home fields with
                                                                                            // a comma. A missing field shows up as "null" in the
                                                                                            // text.
                                                                                            Map.put("location", address + ", " + location);
                                                                                            Map.put("status", "Awaiting Payment");
                                                                                            Map.put("time", pid);
                                                                                            Map.put("seller", Prevalent.currentOnlineUser.getPhone());
                                                                                            Map.put("reference", reference);
                                                                                            Map.put("tag", "bid");


                                                                                            try {


                                                                                                // Write order: the order record, then the payment
                                                                                                // record, then a pause, then the sold flag under
                                                                                                // Play, then the sold flag under Bid/Posts. Each
                                                                                                // step starts only after the previous one completes.
                                                                                                OrdersRef.child("Recent").child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<Void> task) {

                                                                                                        if (task.isSuccessful()) {

                                                                                                            // The payment record repeats the pid, price and
                                                                                                            // buyer of the order and adds the fixed account
                                                                                                            // value written by every flow in this activity.
                                                                                                            final HashMap<String, Object> PayMap = new HashMap<>();
                                                                                                            PayMap.put("account", "0700000000");
                                                                                                            PayMap.put("pid", pid);
                                                                                                            PayMap.put("price", selected_offer);
                                                                                                            PayMap.put("sender", offer_sender);
                                                                                                            PayMap.put("status", "Awaiting Payment");

                                                                                                            OrdersRef.child("Payments").child(pid).updateChildren(PayMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                                                                    if (task.isSuccessful()) {

                                                                                                                        // The bar is dismissed and shown again so that its
                                                                                                                        // message changes for the second phase.
                                                                                                                        loadingBar.dismiss();

                                                                                                                        loadingBar.setMessage("stopping all other bids... ");
                                                                                                                        loadingBar.setCanceledOnTouchOutside(false);
                                                                                                                        loadingBar.show();

                                                                                                                        // A 2000 ms pause before the sold flags are written.
                                                                                                                        // Together with the later 800 ms pause, the bar
                                                                                                                        // stays up for at least 2.8 seconds plus the write
                                                                                                                        // times.
                                                                                                                        new Handler().postDelayed(new Runnable() {
                                                                                                                            @Override
                                                                                                                            public void run() {

                                                                                                                                // The same two fields are written to both paths, so
                                                                                                                                // the Play entry and the Bid post agree on buyer and
                                                                                                                                // status.
                                                                                                                                final HashMap<String, Object> BidMap = new HashMap<>();
                                                                                                                                BidMap.put("buyer", offer_sender);
                                                                                                                                BidMap.put("bidstatus", "Sold");


                                                                                                                                // The Play entry is updated first. The Bid post is
                                                                                                                                // updated only after that succeeds, and only that
                                                                                                                                // second write triggers the buyer listener on every
                                                                                                                                // bound row.
                                                                                                                                PlayRef.child(model.getPid()).updateChildren(BidMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                                    @Override
                                                                                                                                    public void onSuccess(Void aVoid) {

                                                                                                                                        // Writing "buyer" under Bid/Posts/pid fires each
                                                                                                                                        // row's buyer listener for this post. That hides the
                                                                                                                                        // offer and buy buttons for everyone except the
                                                                                                                                        // buyer.
                                                                                                                                        BidRef.child("Posts").child(model.getPid()).updateChildren(BidMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                                            @Override
                                                                                                                                            public void onComplete(@NonNull Task<Void> task) {

                                                                                                                                                if (task.isSuccessful()) {

                                                                                                                                                    // A short 800 ms pause before dismissing, so the
                                                                                                                                                    // message stays readable after the final write
                                                                                                                                                    // returns.
                                                                                                                                                    new Handler().postDelayed(new Runnable() {
                                                                                                                                                        @Override
                                                                                                                                                        public void run() {

                                                                                                                                                            loadingBar.dismiss();

                                                                                                                                                            Toast.makeText(BidActivity.this, "You have accepted an offer for " + model.getName(), Toast.LENGTH_SHORT).show();


                                                                                                                                                        }
                                                                                                                                                    }, 800);

                                                                                                                                                }

                                                                                                                                            }
                                                                                                                                        });


                                                                                                                                    }
                                                                                                                                });
                                                                                                                            }
                                                                                                                        }, 2000);


                                                                                                                    }

                                                                                                                }
                                                                                                            });
                                                                                                        } else {
                                                                                                            // Reached when the order record fails to save. The
                                                                                                            // payment and sold writes are never attempted.
                                                                                                            loadingBar.dismiss();
                                                                                                            Toast.makeText(BidActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                                                                                                        }

                                                                                                    }
                                                                                                });


                                                                                            } catch (DatabaseException e) {


                                                                                                // These catches only see exceptions thrown while
                                                                                                // starting the write. Failures reported later arrive
                                                                                                // through the completion task instead.
                                                                                                Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                                                            } catch (Exception e) {

                                                                                                Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                                                            }

                                                                                        } else {


                                                                                            // Without a saved Home location, the code first
                                                                                            // checks that an offer with exactly the selected
                                                                                            // price string exists, and only then writes the
                                                                                            // order.
                                                                                            BidRef.child("Offers").child(model.getPid()).orderByChild("price").equalTo(selected_offer).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                @Override
                                                                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                                                                    if (dataSnapshot.exists()) {


                                                                                                        final String value = dataSnapshot.child("sender").getValue(String.class);
                                                                                                        final HashMap<String, Object> Map = new HashMap<>();
                                                                                                        Map.put("pid", pid);
                                                                                                        Map.put("sender", offer_sender);
                                                                                                        Map.put("price", selected_offer);
                                                                                                        Map.put("description", "bid purchase for " + model.getName());
                                                                                                        Map.put("order", model.getName());
                                                                                                        // The branch without a Home location stores a fixed
                                                                                                        // placeholder instead of an address.
                                                                                                        Map.put("location", "no location details");
                                                                                                        Map.put("status", "Awaiting Payment");
                                                                                                        Map.put("time", pid);
                                                                                                        // The poster check above guarantees that
                                                                                                        // model.getSender() equals the current user here, so
                                                                                                        // the seller field matches the one written in the
                                                                                                        // branch with a Home location.
                                                                                                        Map.put("seller", model.getSender());
                                                                                                        Map.put("reference", reference);
                                                                                                        Map.put("tag", "bid");


                                                                                                        try {

                                                                                                            OrdersRef.child("Recent").child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                                                                    if (task.isSuccessful()) {

                                                                                                                        final HashMap<String, Object> PayMap = new HashMap<>();
                                                                                                                        PayMap.put("account", "0700000000");
                                                                                                                        PayMap.put("pid", pid);
                                                                                                                        PayMap.put("price", selected_offer);
                                                                                                                        PayMap.put("sender", offer_sender);
                                                                                                                        PayMap.put("status", "Awaiting Payment");

                                                                                                                        OrdersRef.child("Payments").child(pid).updateChildren(PayMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                            @Override
                                                                                                                            public void onComplete(@NonNull Task<Void> task) {

                                                                                                                                if (task.isSuccessful()) {

                                                                                                                                    loadingBar.dismiss();

                                                                                                                                    loadingBar.setMessage("stopping all other bids... ");
                                                                                                                                    loadingBar.setCanceledOnTouchOutside(false);
                                                                                                                                    loadingBar.show();

                                                                                                                                    new Handler().postDelayed(new Runnable() {
                                                                                                                                        @Override
                                                                                                                                        public void run() {

                                                                                                                                            final HashMap<String, Object> BidMap = new HashMap<>();
                                                                                                                                            BidMap.put("buyer", offer_sender);
                                                                                                                                            BidMap.put("bidstatus", "Sold");


                                                                                                                                            PlayRef.child(model.getPid()).updateChildren(BidMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                                                @Override
                                                                                                                                                public void onSuccess(Void aVoid) {

                                                                                                                                                    BidRef.child("Posts").child(model.getPid()).updateChildren(BidMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                                                        @Override
                                                                                                                                                        public void onComplete(@NonNull Task<Void> task) {

                                                                                                                                                            if (task.isSuccessful()) {

                                                                                                                                                                new Handler().postDelayed(new Runnable() {
                                                                                                                                                                    @Override
                                                                                                                                                                    public void run() {

                                                                                                                                                                        loadingBar.dismiss();

                                                                                                                                                                        Toast.makeText(BidActivity.this, "You have accepted an offer for " + model.getName(), Toast.LENGTH_SHORT).show();


                                                                                                                                                                    }
                                                                                                                                                                }, 800);

                                                                                                                                                            }

                                                                                                                                                        }
                                                                                                                                                    });


                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                        }
                                                                                                                                    }, 2000);


                                                                                                                                }

                                                                                                                            }
                                                                                                                        });
                                                                                                                    } else {
                                                                                                                        loadingBar.dismiss();
                                                                                                                        Toast.makeText(BidActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                                                                                                                    }

                                                                                                                }
                                                                                                            });



                                                                                                        } catch (DatabaseException e) {


                                                                                                            Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                                                                        } catch (Exception e) {

                                                                                                            Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                                                                        }


                                                                                                    }

                                                                                                }

                                                                                                @Override
                                                                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                                }
                                                                                            });





                                                                                        }


                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                        // A failed Home lookup ends the flow after this
                                                                                        // toast. Nothing in this callback dismisses the
                                                                                        // loading bar.
                                                                                        Toast.makeText(BidActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();


                                                                                    }
                                                                                });


                                                                            }


                                                                        }
                                                                    });


                                                                }

                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                Toast.makeText(BidActivity.this, "" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();


                                                            }
                                                        });


                                                    }

                                                    // Notifies the spinner adapter once the loop has
                                                    // started every user lookup.
                                                    adapter.notifyDataSetChanged();

                                                }



                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    // A failed read of the offers list leaves the dialog
                                                    // with its empty description and only the
                                                    // placeholder in the spinner.
                                                    String message = databaseError.toException().getMessage();
                                                    Toast.makeText(BidActivity.this, message, Toast.LENGTH_SHORT).show();

                                                }
                                            });


                                        } else {

                                            // Read-only mode for users who did not post the
                                            // listing. They see all offers but cannot select one.
                                            Book.setText("Dismiss");
                                            // Turns on the gate checked below, so the lookups in
                                            // this branch are allowed to append to the shared
                                            // buffer.
                                            process_offers = true;
                                            BidRef.child("Offers").child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                    // The loop is the same as in accept mode, without
                                                    // the spinner lists. It only builds the description
                                                    // text.
                                                    for (DataSnapshot item : dataSnapshot.getChildren()) {

                                                        final String price = item.child("price").getValue(String.class);
                                                        final String sender = item.child("sender").getValue(String.class);
                                                        final String time = item.child("time").getValue(String.class);
                                                        final String offer_time = CalculateTimeAgo(time);

                                                        UsersRef.child(sender).addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                                if (dataSnapshot.exists()) {

                                                                    String name = dataSnapshot.child("name").getValue(String.class);
                                                                    // Uses the same entry format as accept mode, so both
                                                                    // dialogs list offers identically.
                                                                    String one_offer = "*" + name + " - " + "US$" + price + "\n " + offer_time + "\n ";

                                                                    if (process_offers.equals(true)) {

                                                                        // Prepending shows the most recently resolved offer
                                                                        // first, as in accept mode.
                                                                        all_offers = one_offer + all_offers;
                                                                        Description.setText(all_offers);

                                                                    }


                                                                }

                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                Toast.makeText(BidActivity.this, "" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();


                                                            }
                                                        });


                                                    }

                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    String message = databaseError.toException().getMessage();
                                                    Toast.makeText(BidActivity.this, message, Toast.LENGTH_SHORT).show();

                                                }
                                            });

                                            Book.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {

                                                            dialog.dismiss();

                                                        }
                                                    });


                                                }
                                            });

                                        }




                                        // The dialog is shown right away. Its description fills in
                                        // as the user lookups return.
                                        builder.setView(mView);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                });


                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                            // A failed offers listener leaves the icon and click handler from the
                            // previous state.
                            Toast.makeText(BidActivity.this, "" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();

                        }
                    });


                    // Same recycling rule as for offers. The listener from this holder's previous
                    // post is removed before a new one is attached.
                    if (holder.buyerListener != null) holder.buyerRef.removeEventListener(holder.buyerListener);
                    holder.buyerRef = BidRef.child("Posts").child(model.getPid());
                    holder.buyerListener = holder.buyerRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // Three outcomes: the current user is the buyer, someone else is the
                            // buyer, or there is no buyer yet.
                            if (dataSnapshot.child("buyer").exists()) {

                                final String buyer = dataSnapshot.child("buyer").getValue(String.class);

                                // The buyer is compared with the current user's phone, the same
                                // value the purchase flows write into "buyer".
                                if (buyer.equals(Prevalent.currentOnlineUser.getPhone())) {


                                    // The winner sees a blue basket with the offer button hidden.
                                    // A tap only shows a toast instead of starting another
                                    // purchase.
                                    holder.Buy.setImageResource(R.drawable.ic_basket_blue);

                                    holder.SendOffer.setVisibility(View.GONE);

                                    // This callback arrives after the current bind has returned,
                                    // so for the winner it replaces the purchase handler that the
                                    // bind sets below.
                                    holder.Buy.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Toast.makeText(BidActivity.this, "You are winner of bid for " + model.getName(), Toast.LENGTH_SHORT).show();


                                        }
                                    });


                                } else {

                                    // Sold to someone else: both actions are hidden, so other
                                    // users can no longer buy or make offers.
                                    holder.Buy.setVisibility(View.GONE);
                                    holder.SendOffer.setVisibility(View.GONE);

                                }

                            } else {


                                // Unsold: both actions are made visible again, which undoes any
                                // hiding left by a sold post this recycled holder showed earlier.
                                holder.Buy.setVisibility(View.VISIBLE);
                                holder.SendOffer.setVisibility(View.VISIBLE);

                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                            Toast.makeText(BidActivity.this, "" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();

                        }
                    });


                    // Set on every bind. It opens a confirmation dialog that buys at the listed
                    // price rather than through an offer.
                    holder.Buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(BidActivity.this);
                            View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description, null);

                            final TextView Topic, Cloud, Description;
                            final Button Buy;


                            Topic = (TextView) mView.findViewById(R.id.dialog_room_topic);
                            Cloud = (TextView) mView.findViewById(R.id.dialog_description_room_text);
                            Description = (TextView) mView.findViewById(R.id.dialog_room_description);
                            Buy = (Button) mView.findViewById(R.id.dialog_room_book);

                            Cloud.setText("Bid");
                            // Shows name, condition and listed price on separate lines, so the
                            // user sees what Continue will commit to.
                            Topic.setText("Product: " + model.getName() + "\nCondition: " + model.getCondition() + "\nPrice: US$" + model.getPrice());
                            Description.setText("Pressing CONTINUE will stop all other bids ");
                            Buy.setText("Continue");


                            // Continue starts the purchase at the listed price. The dialog is not
                            // dismissed here, so it stays open behind the loading bar.
                            Buy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    loadingBar.setMessage("making purchase of " + model.getName());
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();

                                    final DatabaseReference OrdersRef,GoRef, PlayRef;
                                    OrdersRef = FirebaseDatabase.getInstance().getReference().child("Orders");
                                    GoRef = FirebaseDatabase.getInstance().getReference().child("Go").child("Locations");
                                    // As in accept mode, the Play entry that gets marked sold is
                                    // keyed by the current user's country.
                                    PlayRef = FirebaseDatabase.getInstance().getReference().child("Play").child(Prevalent.currentOnlineUser.getCountry());

                                    Calendar calendar = Calendar.getInstance();
                                    SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                    String saveCurrentDate = currentDate.format(calendar.getTime());
                                    SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                    String saveCurrentTime = currentTime.format(calendar.getTime());



                                    // Same 12-digit second-resolution key as in accept mode. The
                                    // order key, payment key and order time are identical.
                                    final String pid = saveCurrentDate + saveCurrentTime;
                                    final String reference = getRandom(6);

                                    // Here the Home location is the buyer's, because the buyer is
                                    // the current user in this flow.
                                    GoRef.child(Prevalent.currentOnlineUser.getPhone()).child("Home").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            if (dataSnapshot.exists()) {


                                                final String address = dataSnapshot.child("address").getValue(String.class);
                                                final String location = dataSnapshot.child("location").getValue(String.class);

                                                final HashMap<String, Object> Map = new HashMap<>();
                                                Map.put("pid", pid);
                                                // In a direct purchase the buyer is the current
                                                // user, the price is the post's own price, and the
                                                // seller is the poster.
                                                Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                Map.put("price", model.getPrice());
                                                Map.put("description", "bid purchase for " + model.getName());
                                                Map.put("order", model.getName());
                                                Map.put("location", address + ", " + location);
                                                Map.put("status", "Awaiting Payment");
                                                Map.put("time", pid);
                                                Map.put("seller", model.getSender());
                                                Map.put("reference", reference);
                                                Map.put("tag", "bid");


                                                try {


                                                    // The same five-step chain as accept mode. The order
                                                    // write runs first, then the payment write, then the
                                                    // sold flags after the pause.
                                                    OrdersRef.child("Recent").child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {

                                                            if (task.isSuccessful()) {

                                                                final HashMap<String, Object> PayMap = new HashMap<>();
                                                                PayMap.put("account", "0700000000");
                                                                PayMap.put("pid", pid);
                                                                PayMap.put("price", model.getPrice());
                                                                PayMap.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                                PayMap.put("status", "Awaiting Payment");

                                                                OrdersRef.child("Payments").child(pid).updateChildren(PayMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {

                                                                        if (task.isSuccessful()) {

                                                                            loadingBar.dismiss();

                                                                            loadingBar.setMessage("stopping all other bids... ");
                                                                            loadingBar.setCanceledOnTouchOutside(false);
                                                                            loadingBar.show();

                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {

                                                                                    final HashMap<String, Object> BidMap = new HashMap<>();
                                                                                    // Recording the current user as buyer makes the
                                                                                    // buyer listener switch this row to the winner state
                                                                                    // once the Bid post write lands.
                                                                                    BidMap.put("buyer", Prevalent.currentOnlineUser.getPhone());
                                                                                    BidMap.put("bidstatus", "Sold");


                                                                                    PlayRef.child(model.getPid()).updateChildren(BidMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                        @Override
                                                                                        public void onSuccess(Void aVoid) {

                                                                                            BidRef.child("Posts").child(model.getPid()).updateChildren(BidMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                                                    if (task.isSuccessful()) {

                                                                                                        new Handler().postDelayed(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {

                                                                                                                loadingBar.dismiss();

                                                                                                                // The wording differs from the accept flow because
                                                                                                                // here the current user is the buyer.
                                                                                                                Toast.makeText(BidActivity.this, "You have won bid for " + model.getName(), Toast.LENGTH_SHORT).show();


                                                                                                            }
                                                                                                        }, 800);

                                                                                                    }

                                                                                                }
                                                                                            });


                                                                                        }
                                                                                    });
                                                                                }
                                                                            }, 2000);


                                                                        }

                                                                    }
                                                                });
                                                            } else {
                                                                // If the order write fails, the bar is dismissed and
                                                                // the raw exception is shown. No payment or sold
                                                                // flag is written.
                                                                loadingBar.dismiss();
                                                                Toast.makeText(BidActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                                                            }

                                                        }
                                                    });


                                                } catch (DatabaseException e) {


                                                    Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                } catch (Exception e) {

                                                    Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                }

                                            } else {


                                                // Without a Home location, a direct purchase writes
                                                // at once with placeholder location text. Unlike the
                                                // accept path, it makes no extra query.
                                                final HashMap<String, Object> Map = new HashMap<>();
                                                Map.put("pid", pid);
                                                Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                Map.put("price", model.getPrice());
                                                Map.put("description", "bid purchase for " + model.getName());
                                                Map.put("order", model.getName());
                                                Map.put("location", "no location details");
                                                Map.put("status", "Awaiting Payment");
                                                Map.put("time", pid);
                                                Map.put("seller", model.getSender());
                                                Map.put("reference", reference);
                                                Map.put("tag", "bid");


                                                try {


                                                    OrdersRef.child("Recent").child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {

                                                            if (task.isSuccessful()) {

                                                                final HashMap<String, Object> PayMap = new HashMap<>();
                                                                PayMap.put("account", "0700000000");
                                                                PayMap.put("pid", pid);
                                                                PayMap.put("price", model.getPrice());
                                                                PayMap.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                                PayMap.put("status", "Awaiting Payment");

                                                                OrdersRef.child("Payments").child(pid).updateChildren(PayMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {

                                                                        if (task.isSuccessful()) {

                                                                            loadingBar.dismiss();

                                                                            loadingBar.setMessage("stopping all other bids... ");
                                                                            loadingBar.setCanceledOnTouchOutside(false);
                                                                            loadingBar.show();

                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {

                                                                                    final HashMap<String, Object> BidMap = new HashMap<>();
                                                                                    BidMap.put("buyer", Prevalent.currentOnlineUser.getPhone());
                                                                                    BidMap.put("bidstatus", "Sold");


                                                                                    PlayRef.child(model.getPid()).updateChildren(BidMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                        @Override
                                                                                        public void onSuccess(Void aVoid) {

                                                                                            BidRef.child("Posts").child(model.getPid()).updateChildren(BidMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                                                    if (task.isSuccessful()) {

                                                                                                        new Handler().postDelayed(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {

                                                                                                                loadingBar.dismiss();

                                                                                                                Toast.makeText(BidActivity.this, "You have won bid for " + model.getName(), Toast.LENGTH_SHORT).show();


                                                                                                            }
                                                                                                        }, 800);

                                                                                                    }

                                                                                                }
                                                                                            });


                                                                                        }
                                                                                    });
                                                                                }
                                                                            }, 2000);


                                                                        }

                                                                    }
                                                                });
                                                            } else {
                                                                loadingBar.dismiss();
                                                                Toast.makeText(BidActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                                                            }

                                                        }
                                                    });


                                                } catch (DatabaseException e) {


                                                    Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                } catch (Exception e) {

                                                    Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                                }


                                            }

                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                            // A failed Home lookup stops the purchase after this
                                            // toast. The loading bar shown above is not dismissed
                                            // in this callback.
                                            Toast.makeText(BidActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                                        }
                                    });


                                }
                            });

                            builder.setView(mView);
                            AlertDialog dialog = builder.create();
                            dialog.show();


                        }
                    });


                    // Opens the make-offer form for this row's post. Any user who can see the
                    // button can send an offer, the poster included.
                    holder.SendOffer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                           AlertDialog.Builder builder = new AlertDialog.Builder(BidActivity.this);
                            View mView = getLayoutInflater().inflate(R.layout.dialog_make_offer, null);


                            final TextView Name, Price, Condition;
                            final EditText Amount;
                            final RadioButton Agree;
                            final ImageButton button;
                            final Button Continue;

                            Name = (TextView) mView.findViewById(R.id.make_offer_name);
                            Price = (TextView) mView.findViewById(R.id.make_offer_price);
                            Condition = (TextView) mView.findViewById(R.id.make_offer_condition);
                            Amount = (EditText) mView.findViewById(R.id.make_offer_amount);
                            Agree = (RadioButton) mView.findViewById(R.id.make_offer_agree);
                            button = (ImageButton) mView.findViewById(R.id.dialog_make_offer_back);
                            Continue = (Button) mView.findViewById(R.id.make_offer_btn);


                            Name.setText(model.getName());

                            // The listed price is shown for reference. The amount field is not
                            // compared against it.
                            Price.setText("Selling Price : US$" + model.getPrice());

                            // The condition is lower-cased only for display here. The row title
                            // uses the stored casing.
                            Condition.setText("condition: " + model.getCondition().toLowerCase());

                            Continue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Validation runs in order: an empty amount is rejected first,
                                    // then an unchecked agreement. Only when both pass is anything
                                    // written.
                                    if (TextUtils.isEmpty(Amount.getText().toString())) {

                                        Toast.makeText(BidActivity.this, "no offer placed!", Toast.LENGTH_SHORT).show();

                                    } else if (!Agree.isChecked()) {

                                        Toast.makeText(BidActivity.this, "to join bid please accept the terms of the bid", Toast.LENGTH_SHORT).show();

                                    } else {


                                        loadingBar.setMessage("loading offer...");
                                        loadingBar.setCanceledOnTouchOutside(false);
                                        loadingBar.show();

                                        // A direct ref to Bid/Offers, the same path that the rows'
                                        // offers listeners watch.
                                        final DatabaseReference OffersRef = FirebaseDatabase.getInstance().getReference().child("Bid").child("Offers");


                                        Calendar calendar = Calendar.getInstance();
                                        SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                        String saveCurrentDate = currentDate.format(calendar.getTime());
                                        SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                        String saveCurrentTime = currentTime.format(calendar.getTime());


                                        // The offer time uses the same 12-digit format as order
                                        // ids, and CalculateTimeAgo turns it into the relative
                                        // time shown in the offers dialogs.
                                        final String pid = saveCurrentDate + saveCurrentTime;
                                        // A reference is generated for the offer in the same way
                                        // as for orders.
                                        final String reference = getRandom(6);

                                        final HashMap<String, Object> Map = new HashMap<>();
                                        // The stored price is the raw typed text. Accept mode
                                        // later matches offers by comparing this exact string.
                                        Map.put("offer", "1");
                                        Map.put("price", Amount.getText().toString());
                                        Map.put("reference", reference);
                                        Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                        Map.put("status", "Active");
                                        Map.put("time", pid);


                                        try {


                                            // The offer is keyed by the sender's phone under the
                                            // post, so each user has at most one offer per post. A
                                            // second offer merges over the first, replacing its
                                            // price and time.
                                            OffersRef.child(model.getPid()).child(Prevalent.currentOnlineUser.getPhone()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                    // On success, the row's offers listener sees the new
                                                    // child and switches the icon to orange without any
                                                    // explicit refresh.
                                                    if (task.isSuccessful()) {

                                                        loadingBar.dismiss();


                                                        Toast.makeText(BidActivity.this, "offer has been sent...", Toast.LENGTH_SHORT).show();

                                                    } else {
                                                        loadingBar.dismiss();
                                                        Toast.makeText(BidActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                                                    }

                                                }
                                            });


                                        } catch (DatabaseException e) {


                                            Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                        } catch (Exception e) {

                                            Toast.makeText(BidActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

                                        }


                                    }

                                }
                            });

                            // The form dialog stays open after a successful send, so the same user
                            // can submit again and overwrite their offer.
                            builder.setView(mView);
                            AlertDialog dialog = builder.create();
                            dialog.show();







                        }
                    });


                }

                @NonNull
                @Override
                public BidViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

                    // Each row is inflated from the bid layout. The holder constructor looks up
                    // every child view once, so bind does no view lookups.
                    View view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.bid_layout, viewGroup, false);

                    BidViewHolder holder = new BidViewHolder(view);
                    return holder;

                }
            };


            // This assigns the recyclerView field, unlike the local variable of the same name used
            // for the category strip above.
            recyclerView = findViewById(R.id.bid_recycler_view);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

            recyclerView.setLayoutManager(layoutManager);
            // Listening starts before the adapter is attached, so the query's first results reach
            // the list as soon as they arrive.
            adapter.startListening();
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);


        } catch (NullPointerException e) {

            Toast.makeText(this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

            // A failure while building the post list leaves adapter null or unstarted, and the
            // lifecycle hooks below skip a null adapter.
            Toast.makeText(this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Turns a stored 12-digit yyMMddHHmmss time into relative text such as "5 minutes ago". It
     * returns "" when the text cannot be parsed.
     */
    private String CalculateTimeAgo(String timestamp) {


        // The pattern must match the date plus time concatenation used when writing order and
        // offer times, or parsing fails.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

        try {

            // The text is parsed in the device's default time zone and compared with the current
            // clock, so devices in different zones show different ages for the same time.
            final long time = sdf.parse(timestamp).getTime();
            final long now = System.currentTimeMillis();


            // MINUTE_IN_MILLIS sets the finest unit to minutes. For example, a time 150 seconds
            // old is reported as 2 minutes ago.
            final CharSequence ago = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS);

            // Concatenating with "" converts the CharSequence to a String.
            return ago + "";


        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a ParseException, so unreadable times show as empty text rather than
        // failing the bind.
        return "";

    }

    /**
     * Builds a string of length characters, each drawn from 26 capital letters and 10 digits. A
     * length of 6 gives 36^6 = 2,176,782,336 possible values, and a length of 0 or less returns
     * "".
     */
    public String getRandom(int length) {
        final char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();

        final StringBuilder result = new StringBuilder();


        for (int i = 0; i < length; i++) {
            // A new Random is created for every character, and nextInt(36) picks an index from 0
            // to 35 into the symbol array.
            result.append(ALPHANUMERIC[new Random().nextInt(ALPHANUMERIC.length)]);
        }


        return result.toString();
    }


    // View Holders

    public static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * CategoryViewHolder, a static holder, keeps the label of one category chip, bound by the
         * category adapter.
         */
        public TextView Name;
        /**
         * Set through setListener. onClick forwards to it with the holder's adapter position.
         */
        public ItemClicklistener listener;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            // The label is looked up once per holder, so the category adapter's bind only sets its
            // text.
            Name = itemView.findViewById(R.id.selection_name);



        }

        public void setListener(ItemClicklistener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {

            // Forwards the click with the current adapter position and false as the third
            // argument.
            listener.onClick(v, getAdapterPosition(), false);

        }
    }

    /**
     * An inner class, so a holder keeps a reference to this activity. Besides its views, it
     * carries the Firebase refs and listeners that bind replaces when the holder is recycled.
     */
    public class BidViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        /**
         * Text views for the row. Name, Price, Status and Location are written by bind.
         */
        public TextView Price, Name, Location, Status, show;
        /**
         * Action buttons: Offers opens the offers dialog, SendOffer opens the make-offer form, and
         * Buy starts a purchase or shows the winner toast.
         */
        public ImageButton Offers, SendOffer, Buy;
        public ImageView Image;
        /**
         * Each ref is paired with the listener in the next line. Bind removes a listener from its
         * own stored ref before attaching a new one.
         */
        DatabaseReference offersRef, buyerRef;
        ValueEventListener offersListener, buyerListener;

        public ItemClicklistener listener;

        public BidViewHolder(@NonNull View itemView) {
            super(itemView);


            // All views are resolved once when the holder is created and reused for every post the
            // holder shows.
            Offers = itemView.findViewById(R.id.bid_offers_button);
            SendOffer = itemView.findViewById(R.id.bid_send_offer_btn);
            Buy = itemView.findViewById(R.id.bid_buy_btn);
            Image = itemView.findViewById(R.id.bid_image);
            Price = itemView.findViewById(R.id.bid_price);
            Name = itemView.findViewById(R.id.bid_name);
            Location = itemView.findViewById(R.id.bid_location);
            Status = itemView.findViewById(R.id.bid_status);
            show = itemView.findViewById(R.id.bid_text);


        }

        public void setListener(ItemClicklistener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {

            // Forwards the click to the listener set by setListener with the holder's current
            // adapter position.
            listener.onClick(v, getAdapterPosition(), false);
        }
    }

    /**
     * Runs after onCreate at launch and again whenever the activity becomes visible. The null
     * check covers the case where building the adapter failed.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {

            adapter.startListening();

        }

    }

    /**
     * Calls startListening again on resume. Like onStart, it skips a null adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.startListening();
        }

    }


}
