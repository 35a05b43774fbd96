/*
 * Shows one product from the current user's country, with a horizontal strip of products in the
 * same category below it. It lets the user like or share the product, put it in a basket, or open
 * the seller's store. onCreate reads the pid, position and category extras and builds the database
 * references. After a 500 ms delay it also builds and starts the strip's FirebaseRecyclerAdapter.
 * onStart records the visit under Recents and attaches a persistent listener on the product node,
 * which fills the header views, sets every button handler and attaches the like and share icon
 * listeners. onStop removes those listeners and stops the adapter, and the pid field keys every
 * per-product path they use.
 */
package com.zenneza.cloudmarkets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Interface.ItemClicklistener;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class SpotlightActivity extends AppCompatActivity {

    /**
     * References to top-level database nodes. ProductRef is narrowed to Products/<country of the
     * current user>, so both the header and the strip only see products stored under that country.
     */
    private DatabaseReference ProductRef, LikesRef, BasketRef, UsersRef, SharesRef, NotificationsRef;
    /**
     * All three come from intent extras as strings. position is the strip index as text, and it is
     * only parsed with Integer.valueOf when it is non-empty.
     */
    private String pid, category, position;
    private ImageView Image;
    private TextView Name, Details;
    private Button Basket;
    private ImageButton Like , Share , Back, Up;
    private CircleImageView ProfImage;
    /**
     * Flags set in a tap handler just before a one-off read is attached and cleared inside that
     * read's callback. Both are boxed Booleans compared with equals.
     */
    private Boolean processLike = false;
    private Boolean processShare = false;
    /**
     * One progress dialog shared by the share flow and the basket-add flow; each use sets its own
     * message before showing it.
     */
    private ProgressDialog loadingBar ;
    private String name;
    /**
     * Null until the delayed runnable in onCreate creates it, which is why onStart and onStop both
     * check for null before using it.
     */
    private FirebaseRecyclerAdapter<Posts, SpotlightViewHolder> adapter;
    /**
     * Kept so the same listener objects can be detached later. ProductListener is removed in
     * onStop without a null check, while the likes and shares listeners are checked first.
     */
    private ValueEventListener ProductListener, LikesListener, SharesListener;

    /**
     * Assigned only inside the delayed runnable in onCreate; the Image and Up click handlers set
     * in onStart show and hide it.
     */
    private RecyclerView recyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotlight);

        Image = (ImageView)findViewById(R.id.spotlight_activity_img);
        Name = (TextView)findViewById(R.id.spotlight_activity_name);
        Details = (TextView)findViewById(R.id.spotlight_activity_details);
        ProfImage = (CircleImageView) findViewById(R.id.spotlight_activity_profile_image);
        Basket = (Button)findViewById(R.id.spotlight_basket_btn);
        Like = (ImageButton) findViewById(R.id.spotlight_activity_like);
        Share = (ImageButton) findViewById(R.id.spotlight_activity_hype);
        Back = (ImageButton)findViewById(R.id.spotlight_back);
        Up = (ImageButton)findViewById(R.id.spotlight_up);


        // A single dialog instance created once and reused, so showing it again only changes the
        // message and visibility.
        loadingBar = new ProgressDialog(SpotlightActivity.this);


        // Back opens HomeActivity with the extra "index" set to "2", then finishes this screen so
        // it is not left on the back stack.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpotlightActivity.this,HomeActivity.class);
                intent.putExtra("index","2");
                startActivity(intent);
                finish();
            }
        });



        // Products is read under the current user's country, so getCountry must return a non-null
        // value before this screen opens. Notifications is referenced here but no shown method
        // reads or writes it.
        ProductRef = FirebaseDatabase.getInstance().getReference().child("Products").child(Prevalent.currentOnlineUser.getCountry());
        NotificationsRef = FirebaseDatabase.getInstance().getReference().child("Notifications");
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        BasketRef = FirebaseDatabase.getInstance().getReference().child("Basket");
        // keepSynced(true) keeps the whole Likes and Shares nodes cached and updated locally, so
        // the one-off reads done on each tap can be answered from the local copy.
        LikesRef = FirebaseDatabase.getInstance().getReference().child("Likes"); LikesRef.keepSynced(true);
        SharesRef = FirebaseDatabase.getInstance().getReference().child("Shares"); SharesRef.keepSynced(true);



        // Callers set these extras, and so does this screen's own strip click handler, which
        // reopens the activity for the tapped item.
        pid = getIntent().getStringExtra("pid");
        position = getIntent().getStringExtra("position");
        category = getIntent().getStringExtra("category");


        try {

            // The strip is built 500 ms after onCreate, on the main thread through a Handler.
            // Until then adapter and recyclerView are null, so onStart's first startListening call
            // is skipped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The query returns every product under the country whose category child
                    // equals the category extra, so the product shown in the header also appears
                    // in the strip.
                    FirebaseRecyclerOptions<Posts> options =
                            new FirebaseRecyclerOptions.Builder<Posts>()
                                    .setQuery(ProductRef.orderByChild("category").equalTo(category), Posts.class)
                                    .build();

                    adapter = new FirebaseRecyclerAdapter<Posts, SpotlightViewHolder>(options) {
                        @Override
                        protected void onBindViewHolder(@NonNull final SpotlightViewHolder holder, final int position, @NonNull final Posts model) {
                            getRef(position).getKey();

                            //picaso
                            Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.Image, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    // The load above first asks Picasso for a cached copy only
                                    // (NetworkPolicy.OFFLINE). On a cache miss this callback
                                    // retries the same URL with network access allowed.
                                    Picasso.get().load(model.getImage()).into(holder.Image);
                                }
                            });

                            holder.Name.setText(model.getName());

                            // Reads the poster's location and city once per bind. When location is
                            // empty, only the city is shown after the price.
                            UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()){
                                        String prof_location = dataSnapshot.child("location").getValue(String.class);
                                        String prof_city = dataSnapshot.child("city").getValue(String.class);

                                        if(!TextUtils.isEmpty(prof_location)){
                                            // For example, price "20", location "North" and city
                                            // "Rivertown" give "US$20 • North, Rivertown". With an
                                            // empty location the same item shows "US$20 •
                                            // Rivertown".
                                            holder.Details.setText("US$" + model.getPrice() + " " + "\u2022" + " " + prof_location + ", " + prof_city);
                                        }else{
                                            holder.Details.setText("US$" + model.getPrice() + " " + "\u2022" + " " + prof_city);
                                        }

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    // Only the numeric DatabaseError code is shown to the user.
                                    Toast.makeText(SpotlightActivity.this, ""+databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                }
                            });




                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // getIntent returns the Intent that started this screen. The
                                    // tapped item's extras overwrite the old ones on that same
                                    // object, and starting it opens a new SpotlightActivity on top
                                    // of this one.
                                    Intent intent = getIntent();

                                    intent.putExtra("pid", model.getPid());
                                    intent.putExtra("category", model.getCategory());
                                    // The bind position is sent so the new screen can scroll its
                                    // strip back to the tapped item.
                                    intent.putExtra("position", String.valueOf(position));

                                    startActivity(intent);
                                }
                            });


                        }

                        @NonNull
                        @Override
                        public SpotlightViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                            // The item view is inflated with attachToRoot false because the
                            // RecyclerView attaches item views itself.
                            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spotlight_view_layout, viewGroup, false);
                            SpotlightViewHolder holder = new SpotlightViewHolder(view);
                            return holder;
                        }
                    };

                    recyclerView = (RecyclerView) findViewById(R.id.view_spotlight_recycler_view);
                    // A horizontal, non-reversed list, so item 0 sits at the left.
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(SpotlightActivity.this, LinearLayoutManager.HORIZONTAL, false);
                    recyclerView.setLayoutManager(layoutManager);

                    // The adapter begins running its query here; onStart's own startListening call
                    // only takes effect on later starts, once the adapter exists.
                    adapter.startListening();
                    recyclerView.setAdapter(adapter);

                    // A null or empty position skips the scroll. For example, position "3" scrolls
                    // smoothly to item 3 another 500 ms later, which is one second after onCreate.
                    if(!TextUtils.isEmpty(position)){
                        int scroll_position = Integer.valueOf(position);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.smoothScrollToPosition(scroll_position);
                                // The first onScrolled call clears every scroll listener on the
                                // list, including this one, so the listener removes itself after
                                // the first scroll step and has no other effect.
                                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                        recyclerView.clearOnScrollListeners();
                                    }
                                });
                            }
                        },500);

                    }

                }
            }, 500);


        }catch (NullPointerException e){
            Toast.makeText(SpotlightActivity.this, e.getCause()+"Error override", Toast.LENGTH_SHORT).show();
        }catch (DatabaseException d){
            Toast.makeText(SpotlightActivity.this, d.getLocalizedMessage()+"Error override", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Toast.makeText(SpotlightActivity.this, e.getCause().toString(), Toast.LENGTH_SHORT).show();
        }


    }


    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is null on the first start; the delayed runnable in onCreate starts it.
        if(adapter != null){
            adapter.startListening();
        }
        // Each onStart, and not only the first, schedules this write 2 s later. A repeat visit
        // therefore overwrites the time stored under Recents/<phone>/<pid>.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DatabaseReference RecentRef = FirebaseDatabase.getInstance().getReference().child("Recents");
                Calendar callForDate = Calendar.getInstance();
                // The visit time is yyMMdd followed by HHmmss. For example, 14:05:07 gives the
                // time part 140507, so the full value is 12 digits.
                SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                // The date and time parts are formatted from the same Calendar instance, so
                // together they describe one instant.
                final String saveCurrentDate = currentDate.format(callForDate.getTime());


                SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                final String saveCurrentTime = currentTime.format(callForDate.getTime());

                // Every field has a fixed width and runs from year down to second, so comparing
                // two of these strings as text orders them by time within one century.
                final String time = saveCurrentDate + saveCurrentTime ;

                HashMap<String , Object> activityMap = new HashMap<>();
                activityMap.put("pid",pid);
                activityMap.put("time",time);

                // updateChildren merges only the pid and time fields into the node and leaves any
                // other children in place.
                RecentRef.child(Prevalent.currentOnlineUser.getPhone()).child(pid).updateChildren(activityMap);
            }
        },2000);

        // This is a persistent listener, so every change to the product node runs this block
        // again. It re-reads the fields and replaces the click handlers set below. onStop removes
        // it.
        ProductListener = ProductRef.child(pid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When the product node is missing, nothing here runs, so the header views and
                // button handlers keep their previous state.
                if(dataSnapshot.exists()){
                    // All four fields are read as Strings, so price is stored and shown as text
                    // and never used in arithmetic.
                    final String image = dataSnapshot.child("image").getValue(String.class);
                    final String name = dataSnapshot.child("name").getValue(String.class);
                    final String sender = dataSnapshot.child("sender").getValue(String.class);
                    final String price = dataSnapshot.child("price").getValue(String.class);
                    if(!TextUtils.isEmpty(image)){
                        // When the image URL is empty, no load is started and the ImageView keeps
                        // whatever it showed before.
                        Glide.with(SpotlightActivity.this).asBitmap().load(image).into(Image);
                    }
                    Name.setText(name);

                    Like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This local reference to Likes/<pid> shadows the field of the same
                            // name inside this handler.
                            final DatabaseReference LikesRef = FirebaseDatabase.getInstance().getReference().child("Likes").child(pid);

                            processLike = true;
                            LikesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // processLike is set just before the one-off read is added, and
                                    // its callback clears it, so each tap toggles the like once.
                                    if(processLike.equals(true)){
                                        // A like is a child keyed by the user's phone under
                                        // Likes/<pid>. If that child exists it is removed, which
                                        // unlikes; if not, it is written as true. The persistent
                                        // icon listener then updates the icon.
                                        if(dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){
                                            LikesRef.child(Prevalent.currentOnlineUser.getPhone()).removeValue();
                                            processLike = false;
                                        }else{
                                            LikesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                            processLike = false;
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Toast.makeText(SpotlightActivity.this, ""+databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });





                    Share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is shown before the read and dismissed in both
                            // onDataChange branches, just after the chooser is started.
                            loadingBar.setMessage("loading share...");
                            loadingBar.setCanceledOnTouchOutside(false);
                            loadingBar.show();

                            // This local reference to Shares/<pid> shadows the field of the same
                            // name inside this handler.
                            final DatabaseReference SharesRef = FirebaseDatabase.getInstance().getReference().child("Shares").child(pid);

                            processShare = true;
                            SharesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // processShare works like processLike. The share is recorded
                                    // only when the phone key is absent, while the chooser opens
                                    // on every tap.
                                    if(processShare.equals(true)){
                                        if(dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){
                                            processShare = false;

                                            // A plain-text ACTION_SEND intent wrapped in a
                                            // chooser. The message includes the product name read
                                            // from the snapshot, not the unused name field.
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + name + " on the Cloud Compass App. Download today www.market-downloads.example/apps/market");
                                            startActivity(Intent.createChooser(shareIntent,"Share via"));
                                            loadingBar.dismiss();

                                        }else{
                                            // On the first share the user's phone key is written
                                            // as true before the chooser opens. Later taps skip
                                            // the write and only open the chooser.
                                            SharesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                            processShare = false;

                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + name + " on the Cloud Compass App. Download today www.market-downloads.example/apps/market");
                                            startActivity(Intent.createChooser(shareIntent,"Share via"));
                                            loadingBar.dismiss();

                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Toast.makeText(SpotlightActivity.this, ""+databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                }
                            });


                        }
                    });

                    // A one-off read of the seller's user node. It fills the avatar and the
                    // Details line beneath the header image.
                    UsersRef.child(sender).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()){
                                String prof_city = dataSnapshot.child("city").getValue(String.class);
                                String prof_name = dataSnapshot.child("name").getValue(String.class);
                                String prof_image = dataSnapshot.child("image").getValue(String.class);
                                String prof_location  = dataSnapshot.child("location").getValue(String.class);

                                // An empty avatar URL falls back to the bundled profile drawable
                                // instead of leaving the previous image.
                                if(!TextUtils.isEmpty(prof_image)){
                                    Glide.with(SpotlightActivity.this).asBitmap().load(prof_image).into(ProfImage);
                                }else{
                                    ProfImage.setImageResource(R.drawable.profile);
                                }
                                if(!TextUtils.isEmpty(prof_location)){
                                    // For example, the name "seller", price "20", location "North"
                                    // and city "Rivertown" give "@seller • US$20 • North,
                                    // Rivertown".
                                    Details.setText("@" + prof_name + " " + "\u2022" + " US$" + price + " " + "\u2022" + " " + prof_location + ", " + prof_city);
                                }else{
                                    Details.setText("@" + prof_name + " " + "\u2022" + " US$" + price + " " + "\u2022" + " " + prof_city);
                                }

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Toast.makeText(SpotlightActivity.this, ""+databaseError.getDetails(), Toast.LENGTH_SHORT).show();

                        }
                    });


                    Basket.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Animation animationAppear = AnimationUtils.loadAnimation(SpotlightActivity.this,R.anim.appear_fast);
                            Basket.startAnimation(animationAppear);

                            // A new dialog and set of views is inflated on each tap. The local
                            // Name here shadows the header Name field, so it refers to the
                            // dialog's TextView.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SpotlightActivity.this);
                            View mView = getLayoutInflater().inflate(R.layout.dialog_basket, null);
                            final EditText Notes = (EditText)mView.findViewById(R.id.dialog_basket_notes);
                            final TextView Name = (TextView)mView.findViewById(R.id.dialog_basket_name);
                            final TextView Price = (TextView)mView.findViewById(R.id.dialog_basket_price);
                            final TextView Quantity = (TextView)mView.findViewById(R.id.dialog_basket_quantity);
                            final ImageButton Less = (ImageButton)mView.findViewById(R.id.less_button);
                            ImageButton More = (ImageButton)mView.findViewById(R.id.more_button);
                            Button Add = (Button)mView.findViewById(R.id.dialog_basket_btn);


                            // Prefills the dialog from Basket/<phone>/<pid>. A product added
                            // before restores its saved quantity and notes; otherwise the quantity
                            // starts at "1". The read is asynchronous, so the dialog may already
                            // be visible when this fills in.
                            BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(pid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()){
                                        String quantity = dataSnapshot.child("quantity").getValue(String.class);
                                        String description = dataSnapshot.child("description").getValue(String.class);

                                        Quantity.setText(quantity);
                                        Notes.setText(description);
                                    }else{
                                        Quantity.setText("1");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Toast.makeText(SpotlightActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Price and name come from the product snapshot captured when this
                            // block last ran.
                            Price.setText("Price : US$" + price);

                            Name.setText(name);

                            Less.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // At "1" the minus button is disabled and a toast explains
                                    // that zero items are not allowed. The button is only disabled
                                    // on a tap made at "1", so going from "2" to "1" leaves it
                                    // enabled until the next tap.
                                    if(Quantity.getText().toString().equals("1")){
                                        Less.setEnabled(false);
                                        Toast.makeText(SpotlightActivity.this, "you can not get zero(0) items", Toast.LENGTH_SHORT).show();
                                    }else if(Integer.valueOf(Quantity.getText().toString()) > 1){
                                        Less.setEnabled(true);
                                        int less = Integer.valueOf(Quantity.getText().toString()) - 1;
                                        Quantity.setText(String.valueOf(less));
                                    }
                                }
                            });

                            More.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // For example, "1" becomes "2", and the minus button is
                                    // enabled again in case a tap at "1" disabled it.
                                    int more = Integer.valueOf(Quantity.getText().toString()) + 1;
                                    Quantity.setText(String.valueOf(more));
                                    Less.setEnabled(true);

                                }
                            });

                            // Shop records are kept per user under My Shops/<phone>/<sender>, so
                            // each seller the user buys from has one child there.
                            final DatabaseReference ShopRef = FirebaseDatabase.getInstance().getReference().child("My Shops");

                            Add.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadingBar.setMessage("adding product to basket...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();

                                    // category comes from the intent extra, while the other
                                    // product fields come from the product snapshot. Quantity and
                                    // notes are read from the dialog at the moment Add is tapped.
                                    HashMap<String,Object> Map = new HashMap<>();

                                    Map.put("category",category);
                                    Map.put("image", image);
                                    Map.put("name", name);
                                    Map.put("description", Notes.getText().toString());
                                    Map.put("pid",pid);
                                    Map.put("price",price);
                                    Map.put("quantity",Quantity.getText().toString());
                                    Map.put("sender", sender);

                                    // updateChildren merges the fields into Basket/phone/pid, so
                                    // adding the same product again replaces its quantity and
                                    // notes. The shop record under My Shops/phone/sender is
                                    // written only after this write succeeds.
                                    BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if(task.isSuccessful()){
                                                HashMap<String,Object> StoreMap = new HashMap<>();
                                                // This record holds only the sender, so adding more
                                                // products from the same seller rewrites the same
                                                // single field.
                                                StoreMap.put("sender",sender);

                                                ShopRef.child(Prevalent.currentOnlineUser.getPhone()).child(sender).updateChildren(StoreMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if(task.isSuccessful()){
                                                            // The progress dialog is dismissed when the shop
                                                            // write succeeds, and on either write's failure.
                                                            loadingBar.dismiss();
                                                            Toast.makeText(SpotlightActivity.this, "product added to basket...", Toast.LENGTH_SHORT).show();
                                                        }else{
                                                            loadingBar.dismiss();
                                                            Toast.makeText(SpotlightActivity.this, ""+task.getException(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });

                                            }else{
                                                loadingBar.dismiss();
                                                Toast.makeText(SpotlightActivity.this, ""+task.getException(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });


                                }
                            });

                            // The view is set after all its handlers are wired. Each tap on Basket
                            // creates and shows a new dialog.
                            builder.setView(mView);
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    });


                    //likes: each run of this block first removes the icon listener the last run added
                    if(LikesListener != null) LikesRef.child(pid).removeEventListener(LikesListener);
                    // Fires once with the current likes and again on every change to Likes/<pid>.
                    // The icon therefore follows likes made from this screen or anywhere else.
                    LikesListener = LikesRef.child(pid).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){
                                Like.setImageResource(R.drawable.ic_liked_24);

                            }else{
                                Like.setImageResource(R.drawable.ic_like_black_24);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Toast.makeText(SpotlightActivity.this, ""+databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Same pattern as the likes listener: the one the last run attached is
                    // detached before a new one is attached, so only one is active at a time.
                    if(SharesListener != null) SharesRef.child(pid).removeEventListener(SharesListener);
                    SharesListener = SharesRef.child(pid).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){
                                Share.setImageResource(R.drawable.ic_shared);

                            }else{
                                Share.setImageResource(R.drawable.ic_share_black);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Toast.makeText(SpotlightActivity.this, ""+databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                        }
                    });


                    // Opens the seller's store, passing the sender key read from the product node.
                    ProfImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SpotlightActivity.this, StoreActivity.class);
                            intent.putExtra("sender",sender);
                            startActivity(intent);
                        }
                    });


                    // Tapping the header image fades the strip out and removes it from layout. The
                    // Up button appears one second later to bring the strip back.
                    Image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animation animationDisappear = AnimationUtils.loadAnimation(SpotlightActivity.this, R.anim.disappear);
                            recyclerView.startAnimation(animationDisappear);
                            recyclerView.setVisibility(View.GONE);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Up.setVisibility(View.VISIBLE);

                                }
                            }, 1000);
                        }
                    });

                    // Up shows the strip again with the appear animation, then hides itself 1.5 s
                    // later.
                    Up.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerView.setVisibility(View.VISIBLE);

                            Animation animationAppear = AnimationUtils.loadAnimation(SpotlightActivity.this, R.anim.appear);
                            recyclerView.startAnimation(animationAppear);


                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Up.setVisibility(View.GONE);
                                }
                            },1500);
                        }
                    });


                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only the error details are shown, and the header keeps whatever it last
                // displayed.
                Toast.makeText(SpotlightActivity.this, ""+databaseError.getDetails(), Toast.LENGTH_SHORT).show();

            }
        });

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Ends what onStart listens to; the next onStart listens again.
        ProductRef.child(pid).removeEventListener(ProductListener);
        if(LikesListener != null) LikesRef.child(pid).removeEventListener(LikesListener);
        if(SharesListener != null) SharesRef.child(pid).removeEventListener(SharesListener);
        // The adapter is still null if the screen stops within the 500 ms before the delayed
        // runnable builds it.
        if(adapter != null){
            adapter.stopListening();
        }
    }


    /**
     * Holds the image, name and details views of one strip item. Its onClick forwards to listener
     * with the adapter position and false, so listener must be set through setListener before
     * onClick runs.
     */
    public class SpotlightViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView Image;
        public TextView Name, Details;
        public ItemClicklistener listener;

        public SpotlightViewHolder(@NonNull View itemView) {
            super(itemView);

            Image = (ImageView)itemView.findViewById(R.id.view_spotlight_img);
            Name = (TextView)itemView.findViewById(R.id.view_spotlight_name);
            Details = (TextView)itemView.findViewById(R.id.view_spotlight_details);

        }

        public void setListener(ItemClicklistener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onClick(v,getAdapterPosition(),false);

        }

    }




    /**
     * Turns a 12-digit yyMMddHHmmss string, the format written to Recents in onStart, into
     * relative text such as "3 hours ago" in an English locale. A string that cannot be parsed is
     * logged and yields an empty string.
     */
    private String CalculateTimeAgo(String timestamp) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

        try {
            long time = sdf.parse(timestamp).getTime();
            long now = System.currentTimeMillis();
            // The span is measured from now, and minute resolution means differences are reported
            // no finer than whole minutes.
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(time,now,DateUtils.MINUTE_IN_MILLIS);
            return timeAgo + "";

        }catch (ParseException e){
            e.printStackTrace();

        }

        return "";
    }

}
