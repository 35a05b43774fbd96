/*
 * Lists orders for the signed-in user in one of two modes, chosen by the "orders" intent extra.
 * Driver or agent mode ("Orders") shows delivery offers, assigned tasks, room confirmations or
 * task history. Customer mode shows the user's recent orders or archived history. Switching mode
 * or category relaunches this activity with new extras on its own intent and finishes the old
 * instance. Row buttons advance an order's status string in Firebase Realtime Database through
 * chains of writes across the Recent, Payments, Go/Orders and History nodes. The profile image
 * opens either a driver card or a driver registration form backed by Firebase Storage.
 */
package com.zenneza.cloudmarkets;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenneza.cloudmarkets.Interface.ItemClicklistener;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Each row's action depends on the order's status string. Room bookings move from Awaiting
 * Confirmation to Awaiting Payment, Awaiting Payment Confirmation, Awaiting Arrival and Awaiting
 * Checkout, and are then archived as Completed. A "go" ride taken by a driver becomes Awaiting
 * Payment, then follows the same payment steps to Awaiting Arrival and Completed. Paid "bid" and
 * "store" orders become Awaiting Driver and are copied to Go/Orders; a driver taking them moves
 * them to Awaiting Arrival, and the customer's receipt confirmation archives them. Any other
 * status value falls through to branches that only show a toast.
 */
public class OrderActivity extends AppCompatActivity {
    /**
     * Database roots used throughout. OrdersRef holds the Recent, Payments and History children
     * and the two category lists. HistoryRef holds archived orders keyed by user phone. UsersRef
     * holds user profiles keyed by phone and is read for display names. GoRef holds the Orders
     * offered to drivers and the Drivers profiles. Under each of these an order is addressed by
     * its pid, so one pid ties all copies of the same order together.
     */
    private DatabaseReference OrdersRef,HistoryRef,UsersRef,GoRef;
    private RecyclerView recyclerView,recyclerView_history;
    private FirebaseRecyclerAdapter<Posts, OrdersViewHolder> adapter;
    /**
     * Adapter for the order rows. Whichever of ViewOrders or viewHistory onCreate calls assigns
     * it. It stays null until that method's delayed runnable has run, which is why onStart and
     * onResume check for null before starting it.
     */
    private FirebaseRecyclerAdapter<Posts, ReceiptViewHolder> adapter_receipt;
    private ImageButton Back,Compass,OrdersBtn;
    private CircleImageView ProfImage;
    /**
     * category picks the query and row filter, and orders picks the mode. Both come from the
     * launching intent and are overwritten in that intent before each relaunch. name and seller
     * hold the most recently resolved sender and seller display names and are shared by all rows
     * and by the payment dialog. payment_provider is set from the check boxes when a payment is
     * confirmed. downloadUrl is set from the registration photo upload.
     */
    private String category = "",orders,downloadUrl,payment_provider,name,seller;
    /**
     * One progress dialog reused by all long-running chains. A chain sets the message and shows
     * the dialog, then dismisses it from its final success callback or from a failed validation
     * check.
     */
    private ProgressDialog loadingBar;
    /**
     * Empty-state label. The query listeners show it with a message when their query returns
     * nothing and hide it when data arrives.
     */
    private TextView Show;
    /**
     * Held so the empty-state listener and the adapter are attached to the same query object.
     */
    private Query order_query,history_query;
    private StorageReference ImageStoreRef;
    /**
     * Photo chosen in the gallery for driver registration. onActivityResult sets it, and Verify
     * refuses to start the upload while it is null.
     */
    private Uri ImageUri;
    /**
     * Guard for the one-time key award in the registration chain. It is set true just before the
     * assets listener is attached and set false once the first snapshot has queued the award.
     */
    private Boolean process_keys = false;
    /**
     * Image view of the open registration form. It is assigned when the form is built so
     * onActivityResult can preview the picked photo there; the read-only driver card uses its own
     * local view instead.
     */
    private CircleImageView Image;
    /**
     * Both request codes are 1. GalleryPick is matched in onActivityResult, while RequestCall is
     * only passed to requestPermissions, whose results arrive through a different callback, so the
     * shared value does not mix them up.
     */
    private static final int GalleryPick = 1,RequestCall = 1;


    /**
     * Builds the screen from the "orders" and "category" extras. In "Orders" mode it shows the
     * category strip from Orders/Categories and picks one driver-side query; any other value
     * selects customer mode, with the strip from Orders/Category and a customer query. Each branch
     * hands its query to ViewOrders or viewHistory, which build the list after a short delay, and
     * most branches also attach a listener that toggles the empty-state label.
     * Prevalent.currentOnlineUser must already be set, because its phone and profile are read
     * here.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        loadingBar = new ProgressDialog(this);
        Back = (ImageButton)findViewById(R.id.orders_back);
        Compass = (ImageButton)findViewById(R.id.orders_compass_btn);
        OrdersBtn =(ImageButton)findViewById(R.id.orders_function_btn);
        ProfImage = (CircleImageView)findViewById(R.id.orders_profile_image);
        Show = (TextView)findViewById(R.id.orders_show);
        recyclerView = (RecyclerView)findViewById(R.id.orders_recycler_view);
        // Four references into Firebase Realtime Database, kept for the life of the activity.
        // Every query and write below is built from one of them with child paths.
        OrdersRef = FirebaseDatabase.getInstance().getReference().child("Orders");
        HistoryRef= FirebaseDatabase.getInstance().getReference().child("History");
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        GoRef = FirebaseDatabase.getInstance().getReference().child("Go");
        // Both extras come from the launching intent. orders must be present because it is
        // compared with equals below. category may be null or empty in "Orders" mode, where
        // TextUtils.isEmpty tests it first, but customer mode calls equals on it, so there it must
        // be non-null.
        category = getIntent().getStringExtra("category");
        orders = getIntent().getStringExtra("orders");

        // Back simply defers to the system back behaviour.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The mode switch button is shown only when the profile is exactly "Go Driver"; a null
        // profile also hides it. The registration chain further down writes this same value to the
        // user's record.
        if(!"Go Driver".equals(Prevalent.currentOnlineUser.getProfile())){
            OrdersBtn.setVisibility(View.GONE);
        }
        // Driver-side mode. The compass button returns to the offers list, and the function button
        // switches to customer mode.
        if(orders.equals("Orders")){
            OrdersBtn.setImageResource(R.drawable.ic_compass);
            Compass.setImageResource(R.drawable.ic_taxi_24);
            // Relaunch pattern used throughout: take this activity's own intent, overwrite its
            // extras, start it and finish the current instance. onCreate then runs again with the
            // new mode and category, instead of the views being rebuilt in place.
            Compass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getIntent();
                    intent.putExtra("orders","Orders");
                    intent.putExtra("category","Offers");
                    startActivity(intent);
                    finish();
                }
            });

            // Horizontal strip of categories read from Orders/Categories. Each chip shows the
            // record's name. Tapping a chip relaunches in "Orders" mode with that name as the
            // category, which the if-chain below matches against fixed strings; a name matching
            // none of them falls to the final seller query.
            try{
                DatabaseReference CategoryRef = OrdersRef.child("Categories");
                FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(CategoryRef,Posts.class).build();
                // Reuses BidActivity.CategoryViewHolder with the selection_layout row; only its
                // Name view is bound here.
                FirebaseRecyclerAdapter<Posts,BidActivity.CategoryViewHolder> adapter_category = new FirebaseRecyclerAdapter<Posts, BidActivity.CategoryViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull BidActivity.CategoryViewHolder holder, int position, @NonNull final Posts model) {

                        holder.Name.setText(model.getName());

                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = getIntent();
                                intent.putExtra("category",model.getName());
                                intent.putExtra("orders","Orders");
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                    @NonNull
                    @Override
                    public BidActivity.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.selection_layout,viewGroup,false);
                        BidActivity.CategoryViewHolder holder = new BidActivity.CategoryViewHolder(view);
                        return holder;
                    }
                };
                // This local recycler view shadows the field of the same name and holds only the
                // category strip.
                RecyclerView recyclerView = (RecyclerView)findViewById(R.id.orders_category_recycler_view);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
                recyclerView.setLayoutManager(layoutManager);
                // The category adapter lives only in this block, so this is the one place it is
                // started; onStart and onResume restart only the adapters stored in fields.
                adapter_category.startListening();
                recyclerView.setAdapter(adapter_category);
            }
            catch (NullPointerException npe) {Toast.makeText(OrderActivity.this, "" + npe.getCause(), Toast.LENGTH_SHORT).show();}
            catch (Exception e) { Toast.makeText(OrderActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();   }
            // Switches to customer mode with an empty category, which customer mode treats as its
            // default recent-orders list.
            OrdersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getIntent();
                    intent.putExtra("category","");
                    intent.putExtra("orders","Compass");
                    startActivity(intent);
                    finish();
                }
            });
            // A null or empty category is the default for this mode and shows the same list as
            // "Offers": every record under Go/Orders. When that list is empty the label below
            // becomes a tap target that posts a local notification.
            if(TextUtils.isEmpty(category)){
                order_query = GoRef.child("Orders");
                ViewOrders(order_query);
                // Persistent listener on the same query the rows use. It fires once with the
                // current data and again on every change, so the empty-state label follows the
                // list as offers come and go.
                order_query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // exists() is false when the node has no children, that is, when the query
                        // matched nothing.
                        if(!dataSnapshot.exists()){
                            Show.setVisibility(View.VISIBLE);
                            Show.setText("Oops, no offers");
                            // Tapping the empty-state label posts the local notification built in
                            // SendNotification.
                            Show.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SendNotification();
                                }
                            });
                        }

                        else{
                            Show.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A cancelled read, for example one refused by database rules, only shows
                        // the error text; the label keeps its previous state.
                        Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else if(category.equals("Offers")){
                // An explicit "Offers" category behaves like the default branch above: all of
                // Go/Orders, with the same empty-state handling.
                order_query = GoRef.child("Orders");
                ViewOrders(order_query);
                order_query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(!dataSnapshot.exists()){
                            Show.setVisibility(View.VISIBLE);
                            Show.setText("Oops, no offers");
                            Show.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SendNotification();
                                }
                            });
                        }
                        else{
                            Show.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else if(category.equals("My Orders")){
                // Offers assigned to this driver: Go/Orders filtered so the driver child equals
                // the user's phone, which is exactly the value that taking an offer writes.
                order_query = GoRef.child("Orders").orderByChild("driver").equalTo(Prevalent.currentOnlineUser.getPhone());
                ViewOrders(order_query);
                order_query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(!dataSnapshot.exists()){
                            Show.setVisibility(View.VISIBLE);
                            Show.setText("No Current Orders");
                            Show.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SendNotification();
                                }
                            });
                        }
                        else{Show.setVisibility(View.GONE);}
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();

                    }
                });

            }
            else if(category.equals("Confirmations")){
                // Room requests waiting for an agent: Recent filtered by tag "rooms". A query can
                // only filter on one child, so ViewOrders hides rows whose seller is not this
                // user. No empty-state listener is attached in this branch.
                order_query = OrdersRef.child("Recent").orderByChild("tag").equalTo("rooms");
                ViewOrders(order_query);
            }
            else if(category.equals("Task History")){
                // Completed jobs for this driver: the archive under Orders/History, filtered by
                // the driver child that the arrival and receipt confirmations copy there.
                order_query = OrdersRef.child("History").orderByChild("driver").equalTo(Prevalent.currentOnlineUser.getPhone());
                ViewOrders(order_query);
                order_query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(!dataSnapshot.exists()){
                            Show.setVisibility(View.VISIBLE);
                            Show.setText("No Task History");
                            Show.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SendNotification();
                                }
                            });
                        }
                        else{
                            Show.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else{
                // Any other category name shows Recent orders where this user is the seller. This
                // branch attaches no empty-state listener.
                order_query = OrdersRef.child("Recent").orderByChild("seller").equalTo(Prevalent.currentOnlineUser.getPhone());
                ViewOrders(order_query);
            }
        }
        else{
            // Customer mode. The compass button reloads this mode with an empty category. The
            // function button, visible only to drivers, goes to the offers list.
            OrdersBtn.setImageResource(R.drawable.ic_receipt);
            Compass.setImageResource(R.drawable.ic_compass);
            Compass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getIntent();
                    intent.putExtra("orders","Compass");
                    intent.putExtra("category","");
                    startActivity(intent);
                    finish();
                }
            });

            try{
                // Customer mode reads its category strip from Orders/Category, which is a
                // different node from the Orders/Categories list used in driver mode. A chosen
                // name comes back as the category extra, with orders set to "Compass".
                DatabaseReference CategoryRef = OrdersRef.child("Category");
                FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(CategoryRef,Posts.class).build();
                FirebaseRecyclerAdapter<Posts,BidActivity.CategoryViewHolder> adapter_category = new FirebaseRecyclerAdapter<Posts, BidActivity.CategoryViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull BidActivity.CategoryViewHolder holder, int position, @NonNull final Posts model) {
                        holder.Name.setText(model.getName());
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = getIntent();
                                intent.putExtra("category",model.getName());
                                intent.putExtra("orders","Compass");
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                    @NonNull
                    @Override
                    public BidActivity.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.selection_layout,viewGroup,false);
                        BidActivity.CategoryViewHolder holder = new BidActivity.CategoryViewHolder(view);
                        return holder;
                    }
                };
                RecyclerView recyclerView = (RecyclerView)findViewById(R.id.orders_category_recycler_view);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
                recyclerView.setLayoutManager(layoutManager);
                adapter_category.startListening();
                recyclerView.setAdapter(adapter_category);
            }
            catch (NullPointerException npe) {Toast.makeText(OrderActivity.this, "" + npe.getCause(), Toast.LENGTH_SHORT).show();}
            catch (Exception e) { Toast.makeText(OrderActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();   }

            // Any category except "My History", including the empty default, lists Recent orders
            // sent by this user. viewHistory further hides rows whose status differs from the
            // category when the category is "Awaiting Arrival".
            if(!category.equals("My History")){
                history_query = OrdersRef.child("Recent").orderByChild("sender").equalTo(Prevalent.currentOnlineUser.getPhone());
                viewHistory(history_query);
                history_query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(!dataSnapshot.exists()){
                            Show.setVisibility(View.VISIBLE);
                            Show.setText("No Orders...");
                            // The label fades in through the appear animation each time the query
                            // reports no data.
                            Animation appear = AnimationUtils.loadAnimation(OrderActivity.this,R.anim.appear);
                            Show.startAnimation(appear);
                        }
                        else{
                            Show.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else{
                // Archived orders live under History/<phone>. Filtering by sender keeps only the
                // entries where this user was the customer and leaves out the copies written there
                // for the user as driver or seller.
                history_query = HistoryRef.child(Prevalent.currentOnlineUser.getPhone()).orderByChild("sender").equalTo(Prevalent.currentOnlineUser.getPhone());
                viewHistory(history_query);
                history_query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(!dataSnapshot.exists()){
                            Show.setVisibility(View.VISIBLE);
                            Show.setText("No Order History");
                            Animation appear = AnimationUtils.loadAnimation(OrderActivity.this,R.anim.appear);
                            Show.startAnimation(appear);
                        }
                        else{
                            Show.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Switches to driver mode on the Offers list. The button is hidden for non-drivers, so
            // only drivers reach this handler.
            OrdersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getIntent();
                    intent.putExtra("category","Offers");
                    intent.putExtra("orders","Orders");
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
    /**
     * Turns a pid written as a 12-digit yyMMddHHmmss string into a relative phrase. The string is
     * read in the device's default time zone, compared with the current time and rounded to whole
     * minutes, so a pid created five minutes ago gives "5 minutes ago". A pid that cannot be
     * parsed from its start makes parse throw; the exception is caught and an empty string comes
     * back, which leaves the row's time label blank.
     */
    private String CalculateTimeAgo(String timestamp){
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        try {
            long time = sdf.parse(timestamp).getTime();
            long now = System.currentTimeMillis();
            // MINUTE_IN_MILLIS sets the smallest unit reported, so differences below a minute are
            // not shown in seconds.
            CharSequence ago = DateUtils.getRelativeTimeSpanString(time,now,DateUtils.MINUTE_IN_MILLIS);
            return ago+"";
        }catch (ParseException e){e.printStackTrace();}
        return "";
    }

    /**
     * Restarts the row adapter when it exists. On the first start it is usually still null,
     * because onCreate builds it inside a delayed runnable, and that runnable starts listening
     * itself. This method also keeps the toolbar avatar in sync with the user's image URL and
     * wires the avatar tap to the driver profile flow.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(adapter !=null)
        {adapter.startListening();}
        if(adapter_receipt !=null){
            adapter_receipt.startListening();
        }

        // Persistent listener on the user's own record, so a changed image URL reloads into the
        // avatar while the screen is open.
        UsersRef.child(Prevalent.currentOnlineUser.getPhone()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    String image = dataSnapshot.child("image").getValue(String.class);
                    // An empty or missing image URL falls back to a built-in icon instead of
                    // asking Glide to load nothing.
                    if(!TextUtils.isEmpty(image)){
                        Glide.with(OrderActivity.this).asBitmap().load(image).into(ProfImage);
                    }
                    else{ ProfImage.setImageResource(R.drawable.ic_link);}
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(OrderActivity.this, ""+databaseError.getCode(), Toast.LENGTH_SHORT).show();
            }
        });
        // A tap plays a short animation, then reads Go/Drivers/<phone>. An existing record opens a
        // read-only driver card; a missing record opens an invitation that leads to the
        // registration form.
        ProfImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(OrderActivity.this,R.anim.appear_fast);
                ProfImage.startAnimation(animation);
                GoRef.child("Drivers").child(Prevalent.currentOnlineUser.getPhone()).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            // Driver card for an existing registration. The stored name, vehicle
                            // fields and photo fill the form layout.
                            AlertDialog.Builder go_builder = new AlertDialog.Builder(OrderActivity.this);
                            View view = getLayoutInflater().inflate(R.layout.dialog_go_profile,null);
                            CircleImageView Image = (CircleImageView)view.findViewById(R.id.dialog_go_profile_img);
                            TextView Name_Text = (TextView)view.findViewById(R.id.dialog_go_profile_name);
                            EditText Model = (EditText) view.findViewById(R.id.dialog_go_profile_model_edit);
                            EditText Brand = (EditText) view.findViewById(R.id.dialog_go_profile_brand_edit);
                            EditText Color = (EditText) view.findViewById(R.id.dialog_go_profile_color);
                            EditText Plate = (EditText) view.findViewById(R.id.dialog_go_profile_plate);
                            RadioButton Agree = (RadioButton)view.findViewById(R.id.dialog_go_profile_agree);
                            Button Verify = (Button)view.findViewById(R.id.dialog_go_profile_btn);
                            ImageButton Settings = (ImageButton)view.findViewById(R.id.dialog_go_profile_settings);

                            // Each value is read as a string. A missing child gives null, which
                            // the text views show as empty text.
                            String name_id = dataSnapshot.child("name").getValue(String.class);
                            String model = dataSnapshot.child("model").getValue(String.class);
                            String colour = dataSnapshot.child("color").getValue(String.class);
                            String plate = dataSnapshot.child("plate").getValue(String.class);
                            String brand = dataSnapshot.child("brand").getValue(String.class);
                            String image = dataSnapshot.child("image").getValue(String.class);

                            Name_Text.setText(name_id);
                            Model.setText(model);
                            Brand.setText(brand);
                            Color.setText(colour);
                            Plate.setText(plate);

                            // Glide loads the stored download URL into this dialog's own image
                            // view, not into the Image field.
                            Glide.with(OrderActivity.this).asBitmap().load(image).into(Image);
                            // The settings icon only shows a placeholder toast.
                            Settings.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(OrderActivity.this, "function coming soon", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Hiding the consent button and Verify leaves no save action, so
                            // anything typed into the fields of this card is not written anywhere.
                            Agree.setVisibility(View.GONE);
                            Verify.setVisibility(View.GONE);

                            go_builder.setView(view);
                            AlertDialog go_dialog = go_builder.create();
                            go_dialog.show();
                        }
                        else{
                            // Invitation for users without a driver record. It is built from the
                            // generic description dialog layout with its texts replaced. Continue
                            // opens the registration form on top of it, and the invitation itself
                            // is not dismissed here.
                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                            View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description,null);
                            TextView Topic = (TextView)mView.findViewById(R.id.dialog_room_topic);
                            TextView Cloud = (TextView)mView.findViewById(R.id.dialog_description_room_text);
                            TextView Description = (TextView)mView.findViewById(R.id.dialog_room_description);
                            Button Continue = (Button)mView.findViewById(R.id.dialog_room_book);

                            Cloud.setText("Go");
                            Topic.setText("Become part of the league of Cloud Go Drivers & earn extra...");
                            Description.setText("Press CONTINUE to register");
                            Continue.setText("Continue");

                            Continue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    AlertDialog.Builder go_builder = new AlertDialog.Builder(OrderActivity.this);
                                    View view = getLayoutInflater().inflate(R.layout.dialog_go_profile,null);

                                    // Assigned to the field rather than a local, so
                                    // onActivityResult can show the picked photo in this form.
                                    Image = (CircleImageView)view.findViewById(R.id.dialog_go_profile_img);
                                    TextView Name_Text = (TextView)view.findViewById(R.id.dialog_go_profile_name);
                                    EditText Name = (EditText) view.findViewById(R.id.dialog_go_profile_name_edit);
                                    EditText Model = (EditText) view.findViewById(R.id.dialog_go_profile_model_edit);
                                    EditText Brand = (EditText) view.findViewById(R.id.dialog_go_profile_brand_edit);
                                    EditText Color = (EditText) view.findViewById(R.id.dialog_go_profile_color);
                                    EditText Plate = (EditText) view.findViewById(R.id.dialog_go_profile_plate);
                                    RadioButton Agree = (RadioButton)view.findViewById(R.id.dialog_go_profile_agree);
                                    Button Verify = (Button)view.findViewById(R.id.dialog_go_profile_btn);
                                    ImageButton Settings = (ImageButton)view.findViewById(R.id.dialog_go_profile_settings);

                                    // The name label and settings icon are hidden because in
                                    // registration the editable name field takes the label's
                                    // place.
                                    Name_Text.setVisibility(View.GONE);
                                    Settings.setVisibility(View.GONE);
                                    // Tapping the photo opens the system image picker. The result
                                    // returns through onActivityResult with the GalleryPick code.
                                    Image.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            intent.setType("image/*");
                                            startActivityForResult(intent, GalleryPick);
                                        }
                                    });
                                    // Checks run in a fixed order and stop at the first failure
                                    // with a toast. The photo must be attached; then name, model,
                                    // brand, colour and plate must be non-empty; then the consent
                                    // button must be checked. Only when all pass does the chain
                                    // start: photo to Storage, download URL, driver record, and
                                    // one second later the key award and the profile flag.
                                    Verify.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // The form values are read once at tap time and
                                            // captured by the callbacks below, so edits made
                                            // during the upload do not change what is saved.
                                            String name = Name.getText().toString();
                                            String model = Model.getText().toString();
                                            String brand = Brand.getText().toString();
                                            String color = Color.getText().toString();
                                            String plate = Plate.getText().toString();

                                            if(ImageUri==null){
                                                Toast.makeText(OrderActivity.this, "please attach image of you with your vehicle", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(TextUtils.isEmpty(name)){
                                                Toast.makeText(OrderActivity.this, "what is your ID name", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(TextUtils.isEmpty(model)){
                                                Toast.makeText(OrderActivity.this, "what is your vehicle model?", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(TextUtils.isEmpty(brand)){
                                                Toast.makeText(OrderActivity.this, "what is your vehicle brand?", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(TextUtils.isEmpty(color)){
                                                Toast.makeText(OrderActivity.this, "what is the colour of your vehicle?", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(TextUtils.isEmpty(plate)){
                                                Toast.makeText(OrderActivity.this, "what is your plate no?", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(!Agree.isChecked()){
                                                Toast.makeText(OrderActivity.this, "please agree to continue...", Toast.LENGTH_SHORT).show();
                                            }
                                            else {
                                                // The progress dialog cannot be dismissed by
                                                // touching outside it, which keeps the form from
                                                // being submitted twice while the upload runs.
                                                loadingBar.setMessage("uploading details...");
                                                loadingBar.setCanceledOnTouchOutside(false);
                                                loadingBar.show();

                                                // The photo's Storage name is built from the user's
                                                // phone, so a repeat registration by the same user
                                                // writes to the same object.
                                                ImageStoreRef = FirebaseStorage.getInstance().getReference().child("Go").child("Drivers").child(Prevalent.currentOnlineUser.getPhone() + "_go_driver.jpg");
                                                final UploadTask uploadTask = ImageStoreRef.putFile(ImageUri);

                                                // An upload failure shows the exception text and
                                                // dismisses the progress dialog; nothing is written
                                                // to the database in that case.
                                                uploadTask.addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {

                                                        String message = e.toString();
                                                        Toast.makeText(OrderActivity.this, "Error:" + message, Toast.LENGTH_SHORT).show();
                                                        loadingBar.dismiss();
                                                    }
                                                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                    @Override
                                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                                        // Once the upload has succeeded, continueWithTask
                                                        // asks Storage for the object's download URL. A
                                                        // failed upload task is rethrown so the completion
                                                        // listener receives an unsuccessful task.
                                                        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                                            @Override
                                                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {

                                                                if (!task.isSuccessful()) {
                                                                    throw task.getException();
                                                                }
                                                                downloadUrl = ImageStoreRef.getDownloadUrl().toString();
                                                                return ImageStoreRef.getDownloadUrl();
                                                            }
                                                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Uri> task) {

                                                                // With the URL in hand, the driver record under
                                                                // Go/Drivers/<phone> is written with the form
                                                                // values, the owner's phone in "driver", status
                                                                // "Active" and the image URL.
                                                                if (task.isSuccessful()) {
                                                                    downloadUrl = task.getResult().toString();
                                                                    // The asset record is read in a later step; it is
                                                                    // held in a final local because the delayed runnable
                                                                    // and its listeners refer to it.
                                                                    final DatabaseReference AssetsRef = FirebaseDatabase.getInstance().getReference().child("Assets").child("Accounts");
                                                                    HashMap<String, Object> Map = new HashMap<>();
                                                                    Map.put("brand", brand);
                                                                    Map.put("model", model);
                                                                    Map.put("name", name);
                                                                    Map.put("driver", Prevalent.currentOnlineUser.getPhone());
                                                                    Map.put("color", color);
                                                                    Map.put("plate", plate);
                                                                    Map.put("status", "Active");
                                                                    Map.put("image", downloadUrl);
                                                                    try {
                                                                        // updateChildren merges these keys into any existing
                                                                        // driver record instead of replacing the whole node.
                                                                        GoRef.child("Drivers").child(Prevalent.currentOnlineUser.getPhone()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                // After the driver record is saved, the progress
                                                                                // dialog is dismissed and shown again with a new
                                                                                // message, and the key award runs after a one-second
                                                                                // delay.
                                                                                if (task.isSuccessful()) {
                                                                                    loadingBar.dismiss();
                                                                                    loadingBar.setMessage("registering vehicle...");
                                                                                    loadingBar.setCanceledOnTouchOutside(false);
                                                                                    loadingBar.show();
                                                                                    new Handler().postDelayed(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            // award the keys only once, not on every later change of the assets node
                                                                                            process_keys = true;
                                                                                            // Listener on the user's asset record under
                                                                                            // Assets/Accounts/<phone>. If that record does not
                                                                                            // exist, nothing is awarded and the chain stops
                                                                                            // here.
                                                                                            AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).addValueEventListener(new ValueEventListener() {
                                                                                                @Override
                                                                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                                    if (dataSnapshot.exists()) {

                                                                                                        String keys = dataSnapshot.child("keys").getValue(String.class);
                                                                                                        String awards = dataSnapshot.child("awards").getValue(String.class);
                                                                                                        // process_keys limits the award to the first
                                                                                                        // snapshot after registration. Both keys and awards
                                                                                                        // must be stored as decimal-integer strings for
                                                                                                        // parseInt to succeed. Each value is increased by
                                                                                                        // key_no and written back as a string. Example: keys
                                                                                                        // "5" and awards "20" become "15" and "30".
                                                                                                        if (process_keys.equals(true)) {

                                                                                                            int key_no = 10;
                                                                                                            int keys_db = Integer.parseInt(keys);
                                                                                                            int keys_awards_db = Integer.parseInt(awards);
                                                                                                            int keys_left = keys_db + key_no;
                                                                                                            int keys_awards = keys_awards_db + key_no;
                                                                                                            String keys_no = String.valueOf(keys_left);
                                                                                                            String key_awarded = String.valueOf(keys_awards);
                                                                                                            HashMap<String, Object> Map = new HashMap<>();

                                                                                                            Map.put("keys", keys_no);
                                                                                                            Map.put("awards", key_awarded);

                                                                                                            // Only the two counters are merged, and the rest of
                                                                                                            // the asset record is left unchanged.
                                                                                                            AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                                    if (task.isSuccessful()) {

                                                                                                                        // After the asset update succeeds, the user's
                                                                                                                        // profile is set to the same "Go Driver" value that
                                                                                                                        // onCreate compares against to show the mode switch.
                                                                                                                        // The activity then relaunches with its current
                                                                                                                        // extras.
                                                                                                                        UsersRef.child(Prevalent.currentOnlineUser.getPhone()).child("profile").setValue("Go Driver").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                            @Override
                                                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                                                if (task.isComplete()) {
                                                                                                                                    loadingBar.dismiss();
                                                                                                                                    Toast.makeText(OrderActivity.this, "vehicle registered, 10 keys awarded to your assets...", Toast.LENGTH_SHORT).show();
                                                                                                                                    Intent intent = getIntent();
                                                                                                                                    startActivity(intent);
                                                                                                                                    finish();
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }
                                                                                                                }
                                                                                                            });
                                                                                                            // Cleared as soon as the update is queued, before
                                                                                                            // the update completes. The snapshot produced by
                                                                                                            // this very write, and any later change to the asset
                                                                                                            // record, therefore skip the award.
                                                                                                            process_keys = false;

                                                                                                        }
                                                                                                    }
                                                                                                }

                                                                                                @Override
                                                                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                                                    Toast.makeText(OrderActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    }, 1000);
                                                                                }
                                                                            }
                                                                        });
                                                                    } catch (DatabaseException e) {Toast.makeText(OrderActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();
                                                                    } catch (Exception e) { Toast.makeText(OrderActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();}
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }

                                        }
                                    });

                                    // Shows the registration form built above.
                                    go_builder.setView(view);
                                    go_builder.create().show();
                                }
                            });
                            builder.setView(mView);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    /**
     * Builds the driver-side list for the given query. After a 500 ms delay it creates a
     * FirebaseRecyclerAdapter that binds each order to receipt_layout. The sender, place, price
     * and assignee text depend on the tag: "go", "rooms", or anything else. The action button
     * depends on the status: Take offer, Confirm Booking, or none. The adapter is stored in
     * adapter_receipt and attached to the orders_history_recycler_view list.
     */
    private void ViewOrders(final Query orders_query) {
        try{
            // The list is created in a posted runnable. The surrounding try only covers the
            // posting itself, because exceptions thrown inside run happen later, outside this
            // block.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(orders_query,Posts.class).build();
                    adapter_receipt = new FirebaseRecyclerAdapter<Posts, OrderActivity.ReceiptViewHolder>(options) {
                        @Override
                        protected void onBindViewHolder(@NonNull ReceiptViewHolder holder, int position, @NonNull final Posts model) {

                            // Holders are recycled, so visibility is reset here before the filter
                            // below may hide the row again.
                            holder.itemView.setVisibility(View.VISIBLE);
                            try {
                                // In the Confirmations category the query selects all room orders,
                                // so rows belonging to other agents are hidden here. The item
                                // still counts in the adapter; only its view is gone.
                                if(category.equals("Confirmations")){
                                    if(!model.getSeller().equals(Prevalent.currentOnlineUser.getPhone())){
                                        holder.itemView.setVisibility(View.GONE);
                                    }
                                }
                            }
                            catch (ExceptionInInitializerError eiie){eiie.getException();}
                            catch (Exception e){Toast.makeText(OrderActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();}

                            // These three labels come straight from the order record, whatever its
                            // tag.
                            holder.Status.setText("Order Status : " + model.getStatus());
                            holder.Ref.setText("Order Reference : " + model.getReference());
                            holder.Description.setText("Description : " + model.getDescription());

                            // The sender's display name is read from Users/<sender> and also kept
                            // in the shared name field, which the payment dialog reads later.
                            UsersRef.child(model.getSender()).addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        name = dataSnapshot.child("name").getValue(String.class);
                                        holder.Name.setText(name);
                                    } else {
                                        Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Toast.makeText(OrderActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Ride rows put the price in the order slot. The start shows "GMap"
                            // when the stored map value begins with https, and the destination
                            // does the same for the stored address; otherwise the stored place
                            // text is shown.
                            if (model.getTag().equals("go")) {
                                holder.Order.setText("US$" + model.getPrice());
                                if (model.getMap().startsWith("https")) {
                                    holder.Location.setText("My Location : GMap, " + model.getLocation());
                                }
                                else {
                                    holder.Location.setText("My Location : " + model.getMap() + ", " + model.getLocation());
                                }
                                if (model.getAddress().startsWith("https")) {
                                    holder.Total.setText("Destination : GMap, " + model.getDestination());
                                }
                                else {
                                    holder.Total.setText("Destination : " + model.getAddress() + ", " + model.getDestination());
                                }
                                // The driver's display name is looked up only when a driver phone
                                // is stored. An empty value, or a phone with no user record, shows
                                // "No driver yet".
                                if (!TextUtils.isEmpty(model.getDriver())) {
                                    UsersRef.child(model.getDriver()).addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                String driver = dataSnapshot.child("name").getValue(String.class);
                                                holder.Shop.setText("Driver : " + driver);
                                            }
                                            else {
                                                holder.Shop.setText("No driver yet");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            Toast.makeText(OrderActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                else {
                                    holder.Shop.setText("No driver yet");
                                }
                            }
                            else if(model.getTag().equals("rooms")){
                                holder.Location.setText("Location : "+model.getLocation());
                                holder.Total.setText("Check In : "+model.getTime());
                                holder.Order.setText("US$"+model.getPrice());
                                UsersRef.child(model.getSeller()).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if(dataSnapshot.exists()){
                                            String seller = dataSnapshot.child("name").getValue(String.class);
                                            holder.Shop.setText("Rooms Agent : "+seller);
                                        }
                                        else{
                                            Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                            holder.Shop.setText("No room agent");
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(OrderActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else{
                                // Store and bid rows show the total price and a View Order button.
                                // The shop label depends on which of the seller and driver phones
                                // are set.
                                holder.Location.setText("My Location : " + model.getLocation());
                                holder.Total.setText("Total Price : US$" + model.getPrice());
                                holder.Order.setText("View Order");
                                if (!TextUtils.isEmpty(model.getSeller()) && !TextUtils.isEmpty(model.getDriver())) {
                                    // With both phones present, the whole Users node is read on
                                    // each change, so both names come from one snapshot.
                                    UsersRef.addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                String driver = dataSnapshot.child(model.getDriver()).child("name").getValue(String.class);
                                                String seller = dataSnapshot.child(model.getSeller()).child("name").getValue(String.class);
                                                holder.Shop.setText("Shop: " + seller + " - Driver: " + driver);
                                            }
                                            else {
                                                Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                                holder.Shop.setText("No Seller");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            Toast.makeText(OrderActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                else if (!TextUtils.isEmpty(model.getSeller()) && TextUtils.isEmpty(model.getDriver())) {
                                    // With a seller but no driver, one user read gives the shop
                                    // name, and the label notes that no driver is assigned.
                                    UsersRef.child(model.getSeller()).addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                String seller = dataSnapshot.child("name").getValue(String.class);
                                                holder.Shop.setText("Shop: " + seller + " (No driver yet)");
                                            }
                                            else {
                                                Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                                holder.Shop.setText("No Seller");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            Toast.makeText(OrderActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                else {
                                    // With no seller, this fixed label is used whatever the driver
                                    // value is.
                                    holder.Shop.setText("No Seller/Driver");
                                }
                                // View Order opens the description dialog with the order's
                                // reference and its stored order text. The action button is
                                // relabelled Dismiss and closes the dialog.
                                holder.Order.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                                        View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description, null);
                                        TextView Topic = (TextView) mView.findViewById(R.id.dialog_room_topic);
                                        TextView Cloud = (TextView) mView.findViewById(R.id.dialog_description_room_text);
                                        TextView Description = (TextView) mView.findViewById(R.id.dialog_room_description);
                                        RadioButton button = (RadioButton)mView.findViewById(R.id.dialog_room_agree);
                                        Button Book = (Button) mView.findViewById(R.id.dialog_room_book);

                                        Cloud.setText("Orders");
                                        Topic.setText("Reference :" + model.getReference());
                                        String order = model.getOrder();
                                        Description.setText(order);
                                        Book.setText("Dismiss");
                                        builder.setView(mView);
                                        final AlertDialog dialog = builder.create();
                                        Book.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                            }
                            // The pid doubles as a creation timestamp, which is why it feeds the
                            // "time ago" label.
                            String time_ago = CalculateTimeAgo(model.getPid());
                            holder.Time.setText(""+time_ago);
                            // Awaiting Driver rows offer Take offer. Before the confirmation
                            // dialog opens, the offer is checked again in Go/Orders, and no dialog
                            // appears if that record already has a driver child.
                            if(model.getStatus().equals("Awaiting Driver")){
                                holder.Confirm.setVisibility(View.VISIBLE);
                                holder.Confirm.setText("Take offer");
                                holder.Confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GoRef.child("Orders").child(model.getPid()).addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if(!dataSnapshot.child("driver").exists()){

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                                                    View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description, null);
                                                    TextView Topic = (TextView) mView.findViewById(R.id.dialog_room_topic);
                                                    TextView Cloud = (TextView) mView.findViewById(R.id.dialog_description_room_text);
                                                    TextView Description = (TextView) mView.findViewById(R.id.dialog_room_description);
                                                    RadioButton Accept = (RadioButton) mView.findViewById(R.id.dialog_room_agree);
                                                    Button Book = (Button) mView.findViewById(R.id.dialog_room_book);

                                                    Cloud.setText("Orders");
                                                    // Ride offers show the start and the destination;
                                                    // other offers show only the delivery location.
                                                    if(model.getTag().equals("go")){
                                                        Topic.setText("From: "+model.getLocation()+"\nTo: "+model.getDestination());}
                                                    else{
                                                        Topic.setText("Delivery To : " +model.getLocation());
                                                    }
                                                    // The consent radio button is hidden in the layout
                                                    // by default and is shown only for this
                                                    // confirmation.
                                                    Accept.setVisibility(View.VISIBLE);
                                                    Accept.setText("I accept offer");
                                                    Description.setText(model.getDescription());
                                                    Book.setText("Take Offer");

                                                    // Take Offer shows progress, then requires the
                                                    // consent button. A ride moves to Awaiting Payment,
                                                    // because the rider pays after a driver accepts. The
                                                    // bid and store offers that Confirm Payment copies
                                                    // to Go/Orders are already paid, so they move to
                                                    // Awaiting Arrival. In both cases the driver's phone
                                                    // is written to Recent/<pid> and then to
                                                    // Go/Orders/<pid>, after a three-second delay.
                                                    Book.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            loadingBar.setMessage("loading offer...");
                                                            loadingBar.setCanceledOnTouchOutside(false);
                                                            loadingBar.show();

                                                            // Without consent the progress dialog closes at once
                                                            // and nothing is written.
                                                            if(!Accept.isChecked()){
                                                                loadingBar.dismiss();
                                                                Toast.makeText(OrderActivity.this, "please accept terms to the safety of Cloud Surfers", Toast.LENGTH_SHORT).show();
                                                            }
                                                            else if(model.getTag().equals("go")){
                                                                HashMap<String,Object> Map = new HashMap<>();
                                                                Map.put("driver",Prevalent.currentOnlineUser.getPhone());
                                                                Map.put("status","Awaiting Payment");
                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try{
                                                                            // Recent is updated before Go/Orders. The second
                                                                            // write starts only after the first succeeds, and
                                                                            // the relaunch into My Orders happens only after
                                                                            // both.
                                                                            OrdersRef.child("Recent").child(model.getPid()).updateChildren(Map).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                @Override
                                                                                public void onSuccess(Void aVoid) {
                                                                                    GoRef.child("Orders").child(model.getPid()).updateChildren(Map).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                        @Override
                                                                                        public void onSuccess(Void aVoid) {
                                                                                            // Relaunches on the My Orders list, whose driver
                                                                                            // filter now includes this order.
                                                                                            Intent intent = getIntent();
                                                                                            intent.putExtra("category","My Orders");
                                                                                            intent.putExtra("orders","Orders");
                                                                                            startActivity(intent);
                                                                                            finish();
                                                                                            loadingBar.dismiss();
                                                                                            Toast.makeText(OrderActivity.this, "you are now the driver to this offer...", Toast.LENGTH_SHORT).show();
                                                                                        }
                                                                                    });
                                                                                }
                                                                            });
                                                                        }
                                                                        catch (DatabaseException e){
                                                                            // A DatabaseException thrown while starting the
                                                                            // writes still relaunches on My Orders and clears
                                                                            // the progress dialog.
                                                                            Intent intent = getIntent();
                                                                            intent.putExtra("category","My Orders");
                                                                            intent.putExtra("orders","Orders");
                                                                            startActivity(intent);
                                                                            finish();
                                                                            loadingBar.dismiss();
                                                                        }
                                                                        catch (Exception e){Toast.makeText(OrderActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();}
                                                                    }
                                                                },3000);
                                                            }
                                                            else{
                                                                // Non-ride offers get the same two-step write with
                                                                // Awaiting Arrival. Each step checks isSuccessful,
                                                                // so a failed first write leaves Go/Orders
                                                                // untouched.
                                                                HashMap<String,Object> Map = new HashMap<>();
                                                                Map.put("driver",Prevalent.currentOnlineUser.getPhone());
                                                                Map.put("status","Awaiting Arrival");
                                                                try {
                                                                    new Handler().postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            OrdersRef.child("Recent").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if(task.isSuccessful()){
                                                                                        GoRef.child("Orders").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if(task.isSuccessful()){
                                                                                                    Intent intent = getIntent();
                                                                                                    intent.putExtra("category","My Orders");
                                                                                                    intent.putExtra("orders","Orders");
                                                                                                    startActivity(intent);
                                                                                                    finish();
                                                                                                    loadingBar.dismiss();
                                                                                                    Toast.makeText(OrderActivity.this, "you are now the driver to this offer...", Toast.LENGTH_SHORT).show();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    },3000);
                                                                }
                                                                catch (Exception e){
                                                                    loadingBar.dismiss();
                                                                    Toast.makeText(OrderActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                    });
                                                    builder.setView(mView);
                                                    AlertDialog dialog = builder.create();
                                                    dialog.show();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                            }
                            else if(model.getStatus().equals("Awaiting Confirmation")){
                                // Room agents confirm a pending booking here. The dialog lists the
                                // description, check-in time and price.
                                holder.Confirm.setVisibility(View.VISIBLE);
                                holder.Confirm.setText("Confirm Booking");
                                holder.Confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                                        View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description,null);
                                        TextView Topic = (TextView)mView.findViewById(R.id.dialog_room_topic);
                                        TextView Cloud = (TextView)mView.findViewById(R.id.dialog_description_room_text);
                                        TextView Description = (TextView)mView.findViewById(R.id.dialog_room_description);
                                        RadioButton Accept = (RadioButton) mView.findViewById(R.id.dialog_room_agree);
                                        Button Book = (Button)mView.findViewById(R.id.dialog_room_book);

                                        Cloud.setText("Rooms");
                                        Topic.setText("Confirm Booking :");
                                        Accept.setVisibility(View.VISIBLE);
                                        Description.setText("Description : "+model.getDescription()+"\nCheck-in : "+model.getTime()+"\nPaying : "+model.getPrice());
                                        Book.setText("Continue");
                                        Accept.setText("I accept booking");

                                        Book.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                loadingBar.setMessage("accepting room booking...");
                                                loadingBar.setCanceledOnTouchOutside(false);
                                                loadingBar.show();

                                                // Without consent the progress dialog is dismissed
                                                // and nothing is written. With consent, only the
                                                // status of the Recent record changes to Awaiting
                                                // Payment, after three seconds. The list updates
                                                // through the adapter's listener rather than through
                                                // a relaunch.
                                                if(!Accept.isChecked()){
                                                    loadingBar.dismiss();
                                                    Toast.makeText(OrderActivity.this, "please accept terms to the safety of Cloud Surfers", Toast.LENGTH_SHORT).show();
                                                }
                                                else{
                                                    try {
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                OrdersRef.child("Recent").child(model.getPid()).child("status").setValue("Awaiting Payment").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if (task.isSuccessful()) {

                                                                            loadingBar.dismiss();
                                                                            Toast.makeText(OrderActivity.this, "room has been confirmed for booking...", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        },3000);
                                                    }
                                                    catch (Exception e){
                                                        loadingBar.dismiss();
                                                        Toast.makeText(OrderActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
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
                            else if(model.getStatus().equals("Awaiting Arrival")){
                                // A taken order shows no action. Binding such a row also shows a
                                // toast, so one appears each time the row is bound, and tapping
                                // the row names the assigned driver.
                                holder.Confirm.setVisibility(View.GONE);
                                Toast.makeText(OrderActivity.this, "Still "+model.getStatus(), Toast.LENGTH_SHORT).show();
                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The driver phone stored on the order is resolved to a
                                        // name through Users.
                                        UsersRef.child(model.getDriver()).addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if(dataSnapshot.exists()){
                                                    String name = dataSnapshot.child("name").getValue(String.class);
                                                    Toast.makeText(OrderActivity.this, "Offer already taken by @"+name, Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                            }
                            else{
                                // Any other status shows no action button, and tapping the row
                                // repeats the status in a toast.
                                holder.Confirm.setVisibility(View.GONE);
                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toast.makeText(OrderActivity.this, "Still "+model.getStatus(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @NonNull
                        @Override
                        public ReceiptViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                            // Rows inflate receipt_layout; ReceiptViewHolder looks up its views
                            // once per holder.
                            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.receipt_layout,viewGroup,false);
                            ReceiptViewHolder holder = new ReceiptViewHolder(view);
                            return holder;
                        }
                    };
                    // The vertical list uses reverse layout, so the last item in the query's order
                    // is drawn at the top.
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(OrderActivity.this,LinearLayoutManager.VERTICAL,true);
                    recyclerView_history = (RecyclerView)findViewById(R.id.orders_history_recycler_view);
                    recyclerView_history.setLayoutManager(layoutManager);
                    ((LinearLayoutManager) layoutManager).setStackFromEnd(true);
                    // Listening starts here because onStart has usually already run by the time
                    // this delayed code executes.
                    adapter_receipt.startListening();
                    recyclerView_history.setAdapter(adapter_receipt);
                    // Forces any rows already present to be bound again.
                    adapter_receipt.notifyDataSetChanged();
                }
            },500);
        }
        catch (NullPointerException npe) {Toast.makeText(OrderActivity.this, "" + npe.getCause(), Toast.LENGTH_SHORT).show();}
        catch (Exception e) { Toast.makeText(OrderActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();   }
    }
    /**
     * Builds the customer-side list for the given query after 300 ms. Its labels mirror
     * ViewOrders, but the actions follow the customer's side of each status: Make Payment, Confirm
     * Payment, Check in or Confirm Arrival, and Confirm Checkout. Confirm Payment, Confirm Arrival
     * and Confirm Checkout end by relaunching this activity. Make Payment and Check in rely on the
     * list's live listener to refresh.
     */
    private void viewHistory(final Query history_query) {
        try{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(history_query,Posts.class).build();
                    adapter_receipt = new FirebaseRecyclerAdapter<Posts, ReceiptViewHolder>(options) {
                        @Override
                        protected void onBindViewHolder(@NonNull final ReceiptViewHolder holder, int position, @NonNull final Posts model) {

                            // Recycled holders may have been hidden for an earlier item, so each
                            // bind starts visible.
                            holder.itemView.setVisibility(View.VISIBLE);
                            // The "Awaiting Arrival" category narrows the recent list to rows with
                            // exactly that status. The visibility reset above lets the filter work
                            // on recycled holders.
                            if(category.equals("Awaiting Arrival")){
                                if(!model.getStatus().equals(category)){
                                    holder.itemView.setVisibility(View.GONE);
                                }
                            }
                            holder.Status.setText("Order Status : "+model.getStatus());
                            holder.Ref.setText("Order Reference : "+model.getReference());

                            holder.Description.setText("Description : "+model.getDescription());
                            // Same pid-to-relative-time conversion as the driver list. The result
                            // is also captured by the payment dialog below.
                            String time_ago = CalculateTimeAgo(model.getPid());
                            holder.Time.setText(""+time_ago);

                            // The sender name lookup writes the shared name field. A missing user
                            // puts a fixed error label in the row as well as showing a toast.
                            UsersRef.child(model.getSender()).addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()){
                                        name = dataSnapshot.child("name").getValue(String.class);
                                        holder.Name.setText(name);

                                    }
                                    else{
                                        Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                        holder.Name.setText("Error 568");
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Labels follow the same tag rules as the driver list. Rooms show
                            // check-in time and agent; rides show start and destination, with GMap
                            // for https values; everything else shows the total and the seller or
                            // driver.
                            if(model.getTag().equals("rooms")){
                                holder.Location.setText("Location : "+model.getLocation());
                                holder.Total.setText("Check In : "+model.getTime());
                                holder.Order.setText("US$"+model.getPrice());
                                // The agent name resolved here is stored in the shared seller
                                // field as well as shown in the row.
                                UsersRef.child(model.getSeller()).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if(dataSnapshot.exists()){
                                            seller = dataSnapshot.child("name").getValue(String.class);
                                            holder.Shop.setText("Agent : "+seller);
                                        }
                                        else{
                                            Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                            else if (model.getTag().equals("go")){
                                holder.Order.setText("US$"+model.getPrice());
                                if(model.getMap().startsWith("https")){
                                    holder.Location.setText("My Location : GMap, "+model.getLocation());
                                }
                                else{
                                    holder.Location.setText("My Location : "+model.getMap()+", "+model.getLocation());
                                }
                                if(model.getAddress().startsWith("https")){
                                    holder.Total.setText("Destination : GMap, "+model.getDestination());
                                }
                                else {
                                    holder.Total.setText("Destination : "+model.getAddress()+", "+model.getDestination());
                                }
                                if(!TextUtils.isEmpty(model.getDriver())){
                                    UsersRef.child(model.getDriver()).addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if(dataSnapshot.exists()){
                                                String driver = dataSnapshot.child("name").getValue(String.class);
                                                holder.Shop.setText("Driver : "+driver);
                                            }
                                            else{
                                                holder.Shop.setText("No driver yet");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                else{
                                    holder.Shop.setText("No driver yet");
                                }
                            }
                            else{
                                holder.Location.setText("My Location : "+model.getLocation());
                                holder.Total.setText("Total Price : US$"+model.getPrice());
                                holder.Order.setText("View Order");
                                if(!TextUtils.isEmpty(model.getSeller()) && !TextUtils.isEmpty(model.getDriver())){
                                    UsersRef.addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if(dataSnapshot.exists()){

                                                String driver = dataSnapshot.child(model.getDriver()).child("name").getValue(String.class);
                                                String seller = dataSnapshot.child(model.getSeller()).child("name").getValue(String.class);
                                                // Store orders label the seller as Shop; any other
                                                // tag reaching this branch uses Seller.
                                                if(model.getTag().equals("store")){holder.Shop.setText("Shop: "+seller+" - Driver: "+driver);
                                                }
                                                else{
                                                    holder.Shop.setText("Seller: "+seller+" - Driver: "+driver);
                                                }
                                            }
                                            else{
                                                Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                                holder.Shop.setText("No Seller/Driver");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                else if(!TextUtils.isEmpty(model.getSeller()) && TextUtils.isEmpty(model.getDriver())){
                                        UsersRef.child(model.getSeller()).addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if(dataSnapshot.exists()){
                                                    String seller = dataSnapshot.child("name").getValue(String.class);
                                                    if(model.getTag().equals("store")){holder.Shop.setText("Shop: " + seller + " (No driver)");
                                                    }
                                                    else{
                                                        holder.Shop.setText("Seller: "+seller+" (No driver)");
                                                    }
                                                }
                                                else{
                                                    Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                                    holder.Shop.setText("No Seller");
                                                }
                                            }
                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                }
                                else{
                                    holder.Shop.setText("No Seller/Driver");
                                }
                                // Same read-only order-details dialog as in the driver list:
                                // reference, order text, and a Dismiss button.
                                holder.Order.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                                        View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description,null);
                                        TextView Topic = (TextView)mView.findViewById(R.id.dialog_room_topic);
                                        TextView Cloud = (TextView)mView.findViewById(R.id.dialog_description_room_text);
                                        TextView Description = (TextView)mView.findViewById(R.id.dialog_room_description);
                                        RadioButton button = (RadioButton)mView.findViewById(R.id.dialog_room_agree);
                                        Button Book = (Button)mView.findViewById(R.id.dialog_room_book);

                                        Cloud.setText("Orders");
                                        Topic.setText("Reference :"+model.getReference());
                                        String order = model.getOrder();
                                        Description.setText(order);
                                        Book.setText("Dismiss");
                                        builder.setView(mView);
                                        final AlertDialog dialog = builder.create();
                                        Book.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                            }
                            // Awaiting Payment lets the customer start a payment. The dialog asks
                            // which of two providers is used. Either button dials that provider's
                            // short code when the call permission is granted, or asks for the
                            // permission otherwise. In both cases the payment request is recorded
                            // 1.2 seconds later.
                            if(model.getStatus().equals("Awaiting Payment")){
                                holder.Confirm.setVisibility(View.VISIBLE);
                                holder.Confirm.setText("Make Payment");
                                holder.Confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                                        builder.setTitle("About");
                                        // The question is a plain TextView padded inside the
                                        // dialog, showing the order price.
                                        TextView text = new TextView(OrderActivity.this);
                                        text.setText("Which service provider are you using for payment of US$" + model.getPrice() + "?");
                                        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                                        text.setPadding(50, 2, 30, 2);
                                        builder.setView(text);

                                        // Positive button: first provider. The request record
                                        // under Payments/<pid> carries seller, sender, price, pid,
                                        // this provider's name and status Awaiting Payment
                                        // Confirmation. Once it is written, the Recent record gets
                                        // the same status, which makes the row show Confirm
                                        // Payment.
                                        builder.setPositiveButton("Ecocash", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Without CALL_PHONE the system permission prompt
                                                // appears and no call is placed on this tap, but the
                                                // delayed write below still runs.
                                                if (ContextCompat.checkSelfPermission(OrderActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                    ActivityCompat.requestPermissions(OrderActivity.this, new String[]{Manifest.permission.CALL_PHONE}, RequestCall);
                                                } else {

                                                    String dial = "tel:*151*1*1*0770000000#";
                                                    // ACTION_CALL places the call directly instead of
                                                    // opening the dialer, which is why the permission
                                                    // check comes first.
                                                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(dial)));
                                                }
                                                // The 1.2-second delay lets the call screen start
                                                // before the database writes.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        HashMap<String, Object> Map = new HashMap<>();
                                                        Map.put("seller", model.getSeller());
                                                        Map.put("sender", model.getSender());
                                                        Map.put("status", "Awaiting Payment Confirmation");
                                                        Map.put("provider", "Ecocash");
                                                        Map.put("pid", model.getPid());
                                                        Map.put("price", model.getPrice());
                                                        // updateChildren creates Payments/<pid> if it is
                                                        // absent and otherwise merges these keys, so a
                                                        // reference stored there earlier survives.
                                                        OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()) {
                                                                    OrdersRef.child("Recent").child(model.getPid()).child("status").setValue("Awaiting Payment Confirmation").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if (task.isComplete()) {
                                                                                Toast.makeText(OrderActivity.this, "" + model.getDescription() + " now awaiting confirmation", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    });

                                                                }
                                                            }
                                                        });
                                                    }
                                                },1200);

                                            }
                                        });
                                        // Neutral button: second provider. It runs the same
                                        // sequence with its own short code and its own provider
                                        // name in the Payments record.
                                        builder.setNeutralButton("Innbucks", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                if (ContextCompat.checkSelfPermission(OrderActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                    ActivityCompat.requestPermissions(OrderActivity.this, new String[]{Manifest.permission.CALL_PHONE}, RequestCall);
                                                } else {

                                                    String dial = "tel:*569#";
                                                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(dial)));
                                                }
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        HashMap<String, Object> Map = new HashMap<>();

                                                        Map.put("seller", model.getSeller());
                                                        Map.put("sender", model.getSender());
                                                        Map.put("status", "Awaiting Payment Confirmation");
                                                        Map.put("provider", "Innbucks");
                                                        Map.put("pid", model.getPid());
                                                        Map.put("price", model.getPrice());

                                                        OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()) {
                                                                    OrdersRef.child("Recent").child(model.getPid()).child("status").setValue("Awaiting Payment Confirmation").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if (task.isComplete()) {
                                                                                Toast.makeText(OrderActivity.this, "" + model.getDescription() + " now awaiting confirmation", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    });

                                                                }
                                                            }
                                                        });
                                                    }
                                                },1200);
                                            }
                                        });
                                        // Cancel closes the dialog without writing anything.
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                        // AlertDialog.Builder.show creates and shows the dialog in
                                        // one call.
                                        builder.show();
                                    }
                                });
                            }
                            else if(model.getStatus().equals("Awaiting Payment Confirmation")){

                                // Awaiting Payment Confirmation opens the payment dialog. The
                                // payer's name and the transaction code are checked against
                                // Payments/<pid> before the order moves on.
                                holder.Confirm.setVisibility(View.VISIBLE);
                                holder.Confirm.setText("Confirm Payment");
                                holder.Confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

                                        View mView = getLayoutInflater().inflate(R.layout.dialog_payment,null);
                                        TextView Receipt_Name = (TextView)mView.findViewById(R.id.payment_receipt_name);
                                        TextView Status = (TextView)mView.findViewById(R.id.payment_receipt_status);
                                        TextView OrderReference = (TextView)mView.findViewById(R.id.payment_receipt_ref);
                                        TextView Seller = (TextView)mView.findViewById(R.id.payment_receipt_shop);
                                        TextView Location = (TextView)mView.findViewById(R.id.payment_receipt_location);
                                        TextView Description = (TextView)mView.findViewById(R.id.payment_receipt_description);
                                        TextView Price = (TextView)mView.findViewById(R.id.payment_receipt_price);
                                        TextView Order = (TextView)mView.findViewById(R.id.payment_receipt_order);
                                        TextView Time_Ago = (TextView)mView.findViewById(R.id.payment_receipt_time_ago);
                                        TextView Pending_Price = (TextView)mView.findViewById(R.id.dialog_payment_price);

                                        EditText Sender_Name = (EditText)mView.findViewById(R.id.dialog_payment_sender);
                                        EditText Payment_Reference =  (EditText)mView.findViewById(R.id.dialog_payment_ref_code);
                                        CheckBox box = (CheckBox)mView.findViewById(R.id.dialog_payment_remember_check);
                                        CheckBox Innbucks = (CheckBox)mView.findViewById(R.id.dialog_payment_innbucks);
                                        final CheckBox Ecocash = (CheckBox)mView.findViewById(R.id.dialog_payment_ecocash);
                                        RadioButton Accept = (RadioButton)mView.findViewById(R.id.payment_dialog_agree);
                                        Button Confirm = (Button) mView.findViewById(R.id.payment_dialog_btn);

                                        // Header texts come from the shared name and seller fields
                                        // and from this row's time_ago, so the dialog reuses what
                                        // the rows have resolved.
                                        Receipt_Name.setText(name);
                                        Status.setText("Order Status : "+ model.getStatus());
                                        OrderReference.setText("Order Reference : "+model.getReference());

                                        Description.setText("Description : "+model.getDescription());
                                        Time_Ago.setText(time_ago);
                                        // Refreshes the shared seller field from the order's
                                        // seller phone when one is set.
                                        if(!TextUtils.isEmpty(model.getSeller())) UsersRef.child(model.getSeller()).addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if(dataSnapshot.exists()){
                                                    seller = dataSnapshot.child("name").getValue(String.class);
                                                }
                                                else{
                                                    Toast.makeText(OrderActivity.this, "Error 568", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // Summary lines follow the tag. Rooms show check-in time
                                        // and agent; rides show destination and driver phone;
                                        // store and bid orders show the total price.
                                        if(model.getTag().equals("rooms")){
                                            Location.setText("Location : "+model.getLocation());
                                            Price.setText("Check In : "+model.getTime());
                                            Order.setText("US$"+model.getPrice());
                                            Seller.setText("Agent : "+seller);
                                        }
                                        else if (model.getTag().equals("go")){
                                            Location.setText("My Location : "+model.getLocation());
                                            Price.setText("Destination : "+model.getDestination());
                                            Order.setText("US$"+model.getPrice());
                                            Seller.setText("Driver :"+model.getDriver());
                                        }
                                        else{
                                            // Tags other than store and bid leave the seller line
                                            // with its layout default.
                                            if(model.getTag().equals("store")){Seller.setText("Shop : "+seller);
                                            }
                                            else if (model.getTag().equals("bid")){
                                                Seller.setText("Seller : "+seller);
                                            }
                                            Location.setText("My Location : "+model.getLocation());
                                            Price.setText("Total Price : US$"+model.getPrice());
                                            Order.setText("View Order");
                                        }

                                        // The amount being confirmed is repeated as a standalone
                                        // price line.
                                        Pending_Price.setText("US$"+model.getPrice());
                                        // Prefills the payer field with the sender's name from
                                        // Relier Accounts/Customers/<sender> when that record
                                        // exists, 1.2 seconds after the read returns.
                                        FirebaseDatabase.getInstance().getReference().child("Relier Accounts").child("Customers").child(model.getSender()).addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                if(dataSnapshot.exists()){
                                                    final String name = dataSnapshot.child("name").getValue(String.class);
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Sender_Name.setText(name);
                                                        }
                                                    },1200);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        // The two provider boxes clear each other whenever either
                                        // one changes, so at most one of them ends up checked.
                                        Innbucks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                Ecocash.setChecked(false);
                                            }
                                        });

                                        Ecocash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                Innbucks.setChecked(false);
                                            }
                                        });

                                        // Validates in order: a payer name of at least 4
                                        // characters, a code of at least 6 characters, the consent
                                        // button checked, and at least 9 characters when the
                                        // second provider's box is ticked. Example: an 8-character
                                        // code passes the general check but is rejected under the
                                        // second provider.
                                        Confirm.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                final String payer = Sender_Name.getText().toString();
                                                final String payment_ref = Payment_Reference.getText().toString();
                                                final String time;

                                                loadingBar.setMessage("confirming payment...");
                                                loadingBar.setCanceledOnTouchOutside(false);
                                                loadingBar.show();

                                                if(TextUtils.isEmpty(payer) || payer.length()<4){
                                                    loadingBar.dismiss();
                                                    Toast.makeText(OrderActivity.this, "name of payer is missing or too short", Toast.LENGTH_SHORT).show();
                                                }
                                                else if(TextUtils.isEmpty(payment_ref) || payment_ref.length()<6){
                                                    loadingBar.dismiss();
                                                    Toast.makeText(OrderActivity.this, "reference code invalid!", Toast.LENGTH_SHORT).show();
                                                }
                                                else if(!Accept.isChecked()){
                                                    loadingBar.dismiss();
                                                    Toast.makeText(OrderActivity.this, "please agree to continue", Toast.LENGTH_SHORT).show();
                                                }
                                                else if(Innbucks.isChecked() && payment_ref.length()<9){
                                                    loadingBar.dismiss();
                                                    Toast.makeText(OrderActivity.this, "please check your code again", Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    // The confirmation time is built as yyMMdd plus
                                                    // HHmmss, the same 12-digit layout that
                                                    // CalculateTimeAgo reads.
                                                    Calendar calendar = Calendar.getInstance();
                                                    SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                                    final String saveCurrentDate = currentDate.format(calendar.getTime());
                                                    SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                                    final String saveCurrentTime = currentTime.format(calendar.getTime());
                                                    time = saveCurrentDate + saveCurrentTime;


                                                    // If the second provider's box is not ticked, the
                                                    // first provider is recorded, so leaving both boxes
                                                    // empty counts as choosing the first.
                                                    if (Innbucks.isChecked()) {
                                                        payment_provider = "Innbucks";
                                                    }
                                                    else {
                                                        payment_provider = "Ecocash";
                                                    }
                                                    // A single read of Payments/<pid> supplies the
                                                    // stored provider and reference code to compare with
                                                    // the form. A missing record ends the handler with
                                                    // the progress dialog still showing.
                                                    OrdersRef.child("Payments").child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                            if(dataSnapshot.exists()){
                                                                final String reference = dataSnapshot.child("reference").getValue(String.class);
                                                                final String provider = dataSnapshot.child("provider").getValue(String.class);

                                                                // Provider and code both match the stored record, so
                                                                // the order advances according to its tag.
                                                                if(payment_provider.equals(provider) && payment_ref.equals(reference)) {

                                                                    // A paid bid is published to Go/Orders/<pid> with
                                                                    // status Awaiting Driver, so drivers see it as an
                                                                    // offer. Payments is then marked Paid with the payer
                                                                    // and time, Recent then gets Awaiting Driver, and
                                                                    // the activity relaunches.
                                                                    if (model.getTag().equals("bid")) {
                                                                            final HashMap<String, Object> DeliveryMap = new HashMap<>();
                                                                            DeliveryMap.put("description", model.getDescription());
                                                                            DeliveryMap.put("order", model.getOrder());
                                                                            DeliveryMap.put("location", model.getLocation());
                                                                            DeliveryMap.put("pid", model.getPid());
                                                                            DeliveryMap.put("price", model.getPrice());
                                                                            DeliveryMap.put("payer", payer);
                                                                            DeliveryMap.put("reference", model.getReference());
                                                                            DeliveryMap.put("seller", model.getSeller());
                                                                            DeliveryMap.put("sender", model.getSender());
                                                                            DeliveryMap.put("status", "Awaiting Driver");
                                                                            DeliveryMap.put("tag", "bid");
                                                                            DeliveryMap.put("time", model.getTime());

                                                                            // The first write waits 1.2 seconds; the store
                                                                            // branch below runs the same chain without a delay.
                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    GoRef.child("Orders").child(model.getPid()).updateChildren(DeliveryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                            if (task.isSuccessful()) {
                                                                                                HashMap<String, Object> Map = new HashMap<>();
                                                                                                Map.put("payer", payer);
                                                                                                Map.put("status", "Paid");
                                                                                                Map.put("time", time);

                                                                                                OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                                        if (task.isSuccessful()) {
                                                                                                            OrdersRef.child("Recent").child(model.getPid()).child("status").setValue("Awaiting Driver").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                                    if (task.isComplete()) {

                                                                                                                        Intent intent = getIntent();
                                                                                                                        startActivity(intent);
                                                                                                                        finish();
                                                                                                                        loadingBar.dismiss();
                                                                                                                        Toast.makeText(OrderActivity.this, "payment confirmed, transaction paid....", Toast.LENGTH_SHORT).show();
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
                                                                            },1200);
                                                                    }
                                                                    else if (model.getTag().equals("store")){

                                                                            // Store orders are published to Go/Orders the same
                                                                            // way, with tag "store", so the driver list labels
                                                                            // them as shop orders.
                                                                            final HashMap<String, Object> DeliveryMap = new HashMap<>();
                                                                            DeliveryMap.put("description", model.getDescription());
                                                                            DeliveryMap.put("order", model.getOrder());
                                                                            DeliveryMap.put("location", model.getLocation());
                                                                            DeliveryMap.put("pid", model.getPid());
                                                                            DeliveryMap.put("price", model.getPrice());
                                                                            DeliveryMap.put("payer", payer);
                                                                            DeliveryMap.put("reference", model.getReference());
                                                                            DeliveryMap.put("seller", model.getSeller());
                                                                            DeliveryMap.put("sender", model.getSender());
                                                                            DeliveryMap.put("status", "Awaiting Driver");
                                                                            DeliveryMap.put("tag", "store");
                                                                            DeliveryMap.put("time", model.getTime());

                                                                            GoRef.child("Orders").child(model.getPid()).updateChildren(DeliveryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if (task.isSuccessful()) {
                                                                                        HashMap<String, Object> Map = new HashMap<>();
                                                                                        Map.put("payer", payer);
                                                                                        Map.put("status", "Paid");
                                                                                        Map.put("time", time);

                                                                                        OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if (task.isSuccessful()) {
                                                                                                    OrdersRef.child("Recent").child(model.getPid()).child("status").setValue("Awaiting Driver").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                        @Override
                                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                                            if (task.isSuccessful()) {

                                                                                                                Intent intent = getIntent();
                                                                                                                startActivity(intent);
                                                                                                                finish();
                                                                                                                loadingBar.dismiss();
                                                                                                                Toast.makeText(OrderActivity.this, "payment confirmed, transaction paid....", Toast.LENGTH_SHORT).show();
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
                                                                    else if(model.getTag().equals("rooms")){

                                                                        // Rooms skip Go/Orders. After a 1.5-second delay,
                                                                        // Recent gets the payer and Awaiting Arrival, which
                                                                        // enables Check in, and then Payments is marked
                                                                        // Paid.
                                                                        final HashMap<String,Object> RoomsMap = new HashMap<>();
                                                                            RoomsMap.put("payer",payer);
                                                                            RoomsMap.put("status","Awaiting Arrival");

                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {

                                                                                    OrdersRef.child("Recent").child(model.getPid()).updateChildren(RoomsMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                            if(task.isSuccessful()){
                                                                                                HashMap<String, Object> Map = new HashMap<>();
                                                                                                Map.put("payer", payer);
                                                                                                Map.put("status", "Paid");
                                                                                                Map.put("time", time);

                                                                                                OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                                        if (task.isSuccessful()) {

                                                                                                            Intent intent = getIntent();
                                                                                                            startActivity(intent);
                                                                                                            finish();
                                                                                                            loadingBar.dismiss();
                                                                                                            Toast.makeText(OrderActivity.this, "payment confirmed, room reserved....", Toast.LENGTH_SHORT).show();
                                                                                                        }
                                                                                                    }
                                                                                                });

                                                                                            }
                                                                                        }
                                                                                    });
                                                                                }
                                                                            },1500);

                                                                        }
                                                                        else if(model.getTag().equals("go")){

                                                                            // A ride already has its driver, so Recent moves
                                                                            // straight to Awaiting Arrival with the payer, and
                                                                            // then Payments is marked Paid.
                                                                            final HashMap<String,Object> GoMap = new HashMap<>();
                                                                            GoMap.put("payer",payer);
                                                                            GoMap.put("status","Awaiting Arrival");
                                                                            OrdersRef.child("Recent").child(model.getPid()).updateChildren(GoMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if(task.isSuccessful()){

                                                                                        HashMap<String, Object> Map = new HashMap<>();
                                                                                        Map.put("payer", payer);
                                                                                        Map.put("status", "Paid");
                                                                                        Map.put("time", time);

                                                                                        OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if (task.isSuccessful()) {

                                                                                                    Intent intent = getIntent();
                                                                                                    startActivity(intent);
                                                                                                    finish();
                                                                                                    loadingBar.dismiss();
                                                                                                    Toast.makeText(OrderActivity.this, "payment confirmed, enjoy your ride....", Toast.LENGTH_SHORT).show();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                }
                                                                else{
                                                                    // Mismatch handling. The same provider with a
                                                                    // different code stops with a toast. A different
                                                                    // provider with the same code shows a toast. The
                                                                    // empty-reference branch below is reached only when
                                                                    // both differ and the stored code is empty or
                                                                    // missing.
                                                                    if(!payment_ref.equals(reference) && payment_provider.equals(provider)){
                                                                        Toast.makeText(OrderActivity.this, "payment reference code not syncing....", Toast.LENGTH_SHORT).show();
                                                                        return;
                                                                    }
                                                                    if(!payment_provider.equals(provider) && payment_ref.equals(reference)){
                                                                        Toast.makeText(OrderActivity.this, "your payment provider does not match code", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                    else if(TextUtils.isEmpty(reference)){

                                                                        // When no code was stored, the order advances by tag
                                                                        // exactly as in the matching case above, and the
                                                                        // entered code is also saved to Payments so later
                                                                        // checks have a reference to compare.
                                                                        if(model.getTag().equals("bid")){

                                                                            final HashMap<String, Object> DeliveryMap = new HashMap<>();
                                                                            DeliveryMap.put("description", model.getDescription());
                                                                            DeliveryMap.put("order", model.getOrder());
                                                                            DeliveryMap.put("location", model.getLocation());
                                                                            DeliveryMap.put("pid", model.getPid());
                                                                            DeliveryMap.put("price", model.getPrice());
                                                                            DeliveryMap.put("payer", payer);
                                                                            DeliveryMap.put("reference", model.getReference());
                                                                            DeliveryMap.put("seller", model.getSeller());
                                                                            DeliveryMap.put("sender", model.getSender());
                                                                            DeliveryMap.put("status", "Awaiting Driver");
                                                                            DeliveryMap.put("tag", "bid");
                                                                            DeliveryMap.put("time", model.getTime());

                                                                           new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    GoRef.child("Orders").child(model.getPid()).updateChildren(DeliveryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                            if (task.isSuccessful()) {

                                                                                                HashMap<String, Object> Map = new HashMap<>();
                                                                                                Map.put("payer", payer);
                                                                                                // The code typed by the payer becomes the stored
                                                                                                // reference from here on.
                                                                                                Map.put("reference", payment_ref);
                                                                                                Map.put("status", "Paid");
                                                                                                Map.put("time", time);

                                                                                                OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                                        if (task.isSuccessful()) {
                                                                                                            OrdersRef.child("Recent").child(model.getPid()).child("status").setValue("Awaiting Driver").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                                    if (task.isComplete()) {

                                                                                                                        Intent intent = getIntent();
                                                                                                                        startActivity(intent);
                                                                                                                        finish();
                                                                                                                        loadingBar.dismiss();
                                                                                                                        Toast.makeText(OrderActivity.this, "payment confirmed, waiting for approval....", Toast.LENGTH_SHORT).show();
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
                                                                            },1200);
                                                                        }
                                                                        else if (model.getTag().equals("store")){
                                                                            final HashMap<String, Object> DeliveryMap = new HashMap<>();
                                                                            DeliveryMap.put("description", model.getDescription());
                                                                            DeliveryMap.put("order", model.getOrder());
                                                                            DeliveryMap.put("location", model.getLocation());
                                                                            DeliveryMap.put("pid", model.getPid());
                                                                            DeliveryMap.put("price", model.getPrice());
                                                                            DeliveryMap.put("payer", payer);
                                                                            DeliveryMap.put("reference", model.getReference());
                                                                            DeliveryMap.put("seller", model.getSeller());
                                                                            DeliveryMap.put("sender", model.getSender());
                                                                            DeliveryMap.put("status", "Awaiting Driver");
                                                                            DeliveryMap.put("tag", "store");
                                                                            DeliveryMap.put("time", model.getTime());

                                                                            GoRef.child("Orders").child(model.getPid()).updateChildren(DeliveryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if (task.isSuccessful()) {

                                                                                        HashMap<String, Object> Map = new HashMap<>();
                                                                                        Map.put("payer", payer);
                                                                                        Map.put("reference", payment_ref);
                                                                                        Map.put("status", "Paid");
                                                                                        Map.put("time", time);

                                                                                        OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if (task.isSuccessful()) {
                                                                                                    OrdersRef.child("Recent").child(model.getPid()).child("status").setValue("Awaiting Driver").addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                        @Override
                                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                                            if (task.isSuccessful()) {
                                                                                                                Intent intent = getIntent();
                                                                                                                startActivity(intent);
                                                                                                                finish();
                                                                                                                loadingBar.dismiss();
                                                                                                                Toast.makeText(OrderActivity.this, "payment confirmed, awaiting approval....", Toast.LENGTH_SHORT).show();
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
                                                                        else if (model.getTag().equals("rooms")){
                                                                            final HashMap<String,Object> RoomsMap = new HashMap<>();
                                                                            RoomsMap.put("payer",payer);
                                                                            RoomsMap.put("status","Awaiting Arrival");

                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    OrdersRef.child("Recent").child(model.getPid()).updateChildren(RoomsMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                            if(task.isSuccessful()){
                                                                                                HashMap<String, Object> Map = new HashMap<>();
                                                                                                Map.put("payer", payer);
                                                                                                Map.put("reference", payment_ref);
                                                                                                Map.put("status", "Paid");
                                                                                                Map.put("time", time);

                                                                                                OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                                        if (task.isSuccessful()) {

                                                                                                            Intent intent = getIntent();
                                                                                                            startActivity(intent);
                                                                                                            finish();
                                                                                                            loadingBar.dismiss();
                                                                                                            Toast.makeText(OrderActivity.this, "payment confirmed, room reserved....", Toast.LENGTH_SHORT).show();
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                }
                                                                            },1500);
                                                                        }
                                                                        else if (model.getTag().equals("go")){

                                                                            final HashMap<String,Object> GoMap = new HashMap<>();
                                                                            GoMap.put("payer",payer);
                                                                            GoMap.put("status","Awaiting Arrival");
                                                                            OrdersRef.child("Recent").child(model.getPid()).updateChildren(GoMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if(task.isSuccessful()){
                                                                                        HashMap<String, Object> Map = new HashMap<>();
                                                                                        Map.put("payer", payer);
                                                                                        Map.put("reference", payment_ref);
                                                                                        Map.put("status", "Paid");
                                                                                        Map.put("time", time);

                                                                                        OrdersRef.child("Payments").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if (task.isSuccessful()) {

                                                                                                    Intent intent = getIntent();
                                                                                                    startActivity(intent);
                                                                                                    finish();
                                                                                                    loadingBar.dismiss();
                                                                                                    Toast.makeText(OrderActivity.this, "payment confirmed, enjoy your ride....", Toast.LENGTH_SHORT).show();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }

                                                                }

                                                            }

                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                                            Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                }
                                            }
                                        });
                                        builder.setView(mView);
                                        builder.create().show();
                                    }
                                });
                            }
                            else if(model.getStatus().equals("Awaiting Arrival")){
                                // Awaiting Arrival shows Check in for rooms and Confirm Arrival
                                // for every other tag.
                                holder.Confirm.setVisibility(View.VISIBLE);
                                if(model.getTag().equals("rooms")){
                                    holder.Confirm.setText("Check in");
                                    holder.Confirm.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                                            View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description,null);
                                            TextView Topic = (TextView)mView.findViewById(R.id.dialog_room_topic);
                                            TextView Cloud = (TextView)mView.findViewById(R.id.dialog_description_room_text);
                                            TextView Description = (TextView)mView.findViewById(R.id.dialog_room_description);
                                            Button Book = (Button)mView.findViewById(R.id.dialog_room_book);

                                            Cloud.setText("Rooms");
                                            Description.setText("Press CONTINUE to check in");
                                            // Rooms are keyed under the current user's country,
                                            // and the order's room id picks the record.
                                            final DatabaseReference RoomsRef = FirebaseDatabase.getInstance().getReference().child("Rooms").child(Prevalent.currentOnlineUser.getCountry());
                                            // Persistent listener: each snapshot resets the dialog
                                            // text and replaces the Continue handler, so a tap
                                            // acts on the latest snapshot. If the room record is
                                            // missing, Continue gets no handler and no check-in
                                            // can start.
                                            RoomsRef.child(model.getRoom()).addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    if(dataSnapshot.exists()){
                                                        String name = dataSnapshot.child("name").getValue(String.class);
                                                        Topic.setText("Confirm check in to room "+name+"?");

                                                        Book.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                loadingBar.setMessage("checking in...");
                                                                loadingBar.setCanceledOnTouchOutside(false);
                                                                loadingBar.show();
                                                                // A room that already has a booked child refuses the
                                                                // check-in. Otherwise the sender's phone is stored
                                                                // as booked, and once that succeeds Recent moves to
                                                                // Awaiting Checkout, which enables checkout in this
                                                                // list.
                                                                if(!dataSnapshot.hasChild("booked")){
                                                                    RoomsRef.child(model.getRoom()).child("booked").setValue(model.getSender()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if(task.isSuccessful()){
                                                                                OrdersRef.child("Recent").child(model.getPid()).child("status").setValue("Awaiting Checkout");
                                                                                loadingBar.dismiss();
                                                                                Toast.makeText(OrderActivity.this, "check in confirmed", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                                else{
                                                                    Toast.makeText(OrderActivity.this, "room is already booked", Toast.LENGTH_SHORT).show();
                                                                    loadingBar.dismiss();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                    Toast.makeText(OrderActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            builder.setView(mView);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
                                }
                                else{
                                    // Arrival or receipt confirmation. The topic and the Continue
                                    // handler depend on the tag; a tag other than go, store or bid
                                    // leaves Continue without a handler.
                                    holder.Confirm.setText("Confirm Arrival");
                                    holder.Confirm.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                                            View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description,null);
                                            TextView Topic = (TextView)mView.findViewById(R.id.dialog_room_topic);
                                            TextView Cloud = (TextView)mView.findViewById(R.id.dialog_description_room_text);
                                            TextView Description = (TextView)mView.findViewById(R.id.dialog_room_description);
                                            Button Book = (Button)mView.findViewById(R.id.dialog_room_book);

                                            Cloud.setText(model.getTag());
                                            Description.setText("Please rate the service");
                                            Book.setText("Continue");
                                            // Local reference to the same History node as the
                                            // field.
                                            final DatabaseReference HistoryRef = FirebaseDatabase.getInstance().getReference().child("History");
                                            if(model.getTag().equals("go")){ Topic.setText("I have arrived to destination"); Book.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    loadingBar.setMessage("completing order...");
                                                    loadingBar.setCanceledOnTouchOutside(false);
                                                    loadingBar.show();

                                                    // Ride archive record: addresses, driver, payer,
                                                    // price and reference, with status Completed. It is
                                                    // written under History for the sender and for the
                                                    // driver, then under Orders/History. Recent/<pid> is
                                                    // removed only after these succeed, so a failed
                                                    // write stops the chain with the Recent record still
                                                    // in place.
                                                    final HashMap<String,Object> HistoryMap = new HashMap<>();
                                                    HistoryMap.put("address",model.getAddress());
                                                    HistoryMap.put("destination",model.getDestination());
                                                    HistoryMap.put("driver",model.getDriver());
                                                    HistoryMap.put("description",model.getDescription());
                                                    HistoryMap.put("location",model.getLocation());
                                                    HistoryMap.put("map",model.getMap());
                                                    HistoryMap.put("payer",model.getPayer());
                                                    HistoryMap.put("pid",model.getPid());
                                                    HistoryMap.put("price",model.getPrice());
                                                    HistoryMap.put("reference",model.getReference());
                                                    HistoryMap.put("sender",model.getSender());
                                                    HistoryMap.put("status","Completed");
                                                    HistoryMap.put("tag","go");
                                                    try{
                                                        HistoryRef.child(model.getSender()).child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if(task.isSuccessful()){
                                                                    HistoryRef.child(model.getDriver()).child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if(task.isSuccessful()){
                                                                                OrdersRef.child("History").child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                        if(task.isSuccessful()){
                                                                                            OrdersRef.child("Recent").child(model.getPid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                    if(task.isSuccessful()){
                                                                                                        loadingBar.dismiss();
                                                                                                        // Relaunches in customer mode on My History, where
                                                                                                        // the new archive entry appears.
                                                                                                        Intent intent = getIntent();
                                                                                                        intent.putExtra("category","My History");
                                                                                                        intent.putExtra("orders","Compass");
                                                                                                        startActivity(intent);
                                                                                                        finish();
                                                                                                        Toast.makeText(OrderActivity.this, "Arrival confirmed...", Toast.LENGTH_SHORT).show();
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
                                                        });
                                                    }
                                                    catch (Exception e){Toast.makeText(OrderActivity.this, ""+e.getMessage(), Toast.LENGTH_SHORT).show();}
                                                }
                                            });}
                                            else if(model.getTag().equals("store")){ Topic.setText("I have received my order parcel"); Book.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    loadingBar.setMessage("completing order...");
                                                    loadingBar.setCanceledOnTouchOutside(false);
                                                    loadingBar.show();

                                                    // Store receipts are archived for the sender, the
                                                    // driver and the seller, then under Orders/History,
                                                    // before Recent is removed; the chain ends with the
                                                    // same relaunch into My History.
                                                    final HashMap<String,Object> Map = new HashMap<>();
                                                    Map.put("description",model.getDescription());
                                                    Map.put("driver",model.getDriver());
                                                    Map.put("order",model.getOrder());
                                                    Map.put("location",model.getLocation());
                                                    Map.put("pid",model.getPid());
                                                    Map.put("price",model.getPrice());
                                                    Map.put("payer",model.getPayer());
                                                    Map.put("reference",model.getReference());
                                                    Map.put("seller",model.getSeller());
                                                    Map.put("sender",model.getSender());
                                                    Map.put("status","Completed");
                                                    Map.put("tag","store");
                                                    Map.put("time",model.getTime());
                                                    try{
                                                        HistoryRef.child(model.getSender()).child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if(task.isSuccessful()){

                                                                    HistoryRef.child(model.getDriver()).child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if(task.isSuccessful()){

                                                                                HistoryRef.child(model.getSeller()).child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                        if(task.isSuccessful()){
                                                                                            OrdersRef.child("History").child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                    if(task.isSuccessful()){
                                                                                                        OrdersRef.child("Recent").child(model.getPid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                            @Override
                                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                                if(task.isSuccessful()){
                                                                                                                    loadingBar.dismiss();
                                                                                                                    Intent intent = getIntent();
                                                                                                                    intent.putExtra("category","My History");
                                                                                                                    intent.putExtra("orders","Compass");
                                                                                                                    startActivity(intent);
                                                                                                                    finish();
                                                                                                                    Toast.makeText(OrderActivity.this, "Order received...", Toast.LENGTH_SHORT).show();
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
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                    catch (Exception e){Toast.makeText(OrderActivity.this, ""+e.getMessage(), Toast.LENGTH_SHORT).show();}
                                                }
                                            });}
                                            else if(model.getTag().equals("bid")){ Topic.setText("I have received my parcel"); Book.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    loadingBar.setMessage("completing order...");
                                                    loadingBar.setCanceledOnTouchOutside(false);
                                                    loadingBar.show();
                                                    // Bid receipts follow the store chain with the same
                                                    // archive fields, except that the record carries no
                                                    // driver value.
                                                    final HashMap<String,Object> HistoryMap = new HashMap<>();
                                                    HistoryMap.put("description",model.getDescription());
                                                    HistoryMap.put("order",model.getOrder());
                                                    HistoryMap.put("location",model.getLocation());
                                                    HistoryMap.put("pid",model.getPid());
                                                    HistoryMap.put("price",model.getPrice());
                                                    HistoryMap.put("payer",model.getPayer());
                                                    HistoryMap.put("reference",model.getReference());
                                                    HistoryMap.put("seller",model.getSeller());
                                                    HistoryMap.put("sender",model.getSender());
                                                    HistoryMap.put("status","Completed");
                                                    HistoryMap.put("tag","bid");
                                                    HistoryMap.put("time",model.getTime());
                                                    try{
                                                        HistoryRef.child(model.getSender()).child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if(task.isSuccessful()){
                                                                    HistoryRef.child(model.getDriver()).child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if(task.isSuccessful()){
                                                                                HistoryRef.child(model.getSeller()).child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                        if(task.isComplete()){
                                                                                            OrdersRef.child("History").child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                    if(task.isSuccessful()){
                                                                                                        OrdersRef.child("Recent").child(model.getPid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                            @Override
                                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                                if(task.isSuccessful()){
                                                                                                                    loadingBar.dismiss();
                                                                                                                    Intent intent = getIntent();
                                                                                                                    intent.putExtra("category","My History");
                                                                                                                    intent.putExtra("orders","Compass");
                                                                                                                    startActivity(intent);
                                                                                                                    finish();
                                                                                                                    Toast.makeText(OrderActivity.this, "Parcel received...", Toast.LENGTH_SHORT).show();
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
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                    catch (Exception e){Toast.makeText(OrderActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();}
                                                }
                                            });}
                                            builder.setView(mView);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
                                }
                            }
                            else if(model.getStatus().equals("Awaiting Checkout")){
                                // Confirm Checkout for rooms in Awaiting Checkout. The archive
                                // goes to the sender's and seller's history and to Orders/History,
                                // Recent is removed, and finally the room's booked child is
                                // deleted so the room can be checked into again.
                                holder.Confirm.setVisibility(View.VISIBLE);
                                holder.Confirm.setText("Confirm Checkout");
                                holder.Confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                                        View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description,null);
                                        TextView Topic = (TextView)mView.findViewById(R.id.dialog_room_topic);
                                        TextView Cloud = (TextView)mView.findViewById(R.id.dialog_description_room_text);
                                        TextView Description = (TextView)mView.findViewById(R.id.dialog_room_description);
                                        Button Book = (Button)mView.findViewById(R.id.dialog_room_book);

                                        Cloud.setText(model.getTag());
                                        Description.setText("Please rate the service");
                                        Book.setText("Continue");
                                        Topic.setText("Checking out from the room");
                                        final DatabaseReference HistoryRef = FirebaseDatabase.getInstance().getReference().child("History");
                                        // Uses the same country-keyed room path as check-in, so
                                        // the booked flag removed at the end is the one check-in
                                        // set.
                                        final DatabaseReference RoomsRef = FirebaseDatabase.getInstance().getReference().child("Rooms").child(Prevalent.currentOnlineUser.getCountry());
                                        Book.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                loadingBar.setMessage("completing order...");
                                                loadingBar.setCanceledOnTouchOutside(false);
                                                loadingBar.show();

                                                final HashMap<String,Object> HistoryMap = new HashMap<>();
                                                HistoryMap.put("description",model.getDescription());
                                                HistoryMap.put("location",model.getLocation());
                                                HistoryMap.put("pid",model.getPid());
                                                HistoryMap.put("price",model.getPrice());
                                                HistoryMap.put("payer",model.getPayer());
                                                HistoryMap.put("reference",model.getReference());
                                                HistoryMap.put("room",model.getRoom());
                                                HistoryMap.put("seller",model.getSeller());
                                                HistoryMap.put("sender",model.getSender());
                                                HistoryMap.put("status","Completed");
                                                HistoryMap.put("tag","rooms");
                                                HistoryMap.put("time",model.getTime());
                                                try{
                                                    HistoryRef.child(model.getSender()).child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if(task.isSuccessful()){

                                                                HistoryRef.child(model.getSeller()).child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if(task.isSuccessful()){
                                                                            OrdersRef.child("History").child(model.getPid()).updateChildren(HistoryMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    if(task.isSuccessful()){
                                                                                        OrdersRef.child("Recent").child(model.getPid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if(task.isSuccessful()){
                                                                                                    // Deleting booked is the last step. A failure before
                                                                                                    // this point leaves the room marked as occupied and
                                                                                                    // the order still in Recent.
                                                                                                    RoomsRef.child(model.getRoom()).child("booked").removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                        @Override
                                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                                            if(task.isSuccessful()){
                                                                                                                loadingBar.dismiss();
                                                                                                                Intent intent = getIntent();
                                                                                                                intent.putExtra("category","My History");
                                                                                                                intent.putExtra("orders","Compass");
                                                                                                                startActivity(intent);
                                                                                                                finish();
                                                                                                                Toast.makeText(OrderActivity.this, "Checkout successful, thank you for choosing us...", Toast.LENGTH_SHORT).show();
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
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                                catch (Exception e){Toast.makeText(OrderActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();}
                                            }
                                        });

                                        builder.setView(mView);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                });
                            }

                            // Tapping the row explains what the order is waiting for; statuses not
                            // listed here do nothing.
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                   if(model.getStatus().equals("Awaiting Confirmation")){
                                        Toast.makeText(OrderActivity.this, "waiting for room agent's response", Toast.LENGTH_SHORT).show();
                                   }
                                   else if(model.getStatus().equals("Awaiting Payment")){
                                       Toast.makeText(OrderActivity.this, "waiting for payment", Toast.LENGTH_SHORT).show();
                                   }

                                   else if(model.getStatus().equals("Awaiting Payment Confirmation")){
                                       Toast.makeText(OrderActivity.this, "waiting for payment confirmation", Toast.LENGTH_SHORT).show();
                                   }
                                   else if(model.getStatus().equals("Awaiting Arrival")){
                                       Toast.makeText(OrderActivity.this, "waiting for confirmation of arrival", Toast.LENGTH_SHORT).show();
                                   }
                                   else if(model.getStatus().equals("Awaiting Checkout")){
                                       Toast.makeText(OrderActivity.this, "waiting for checkout", Toast.LENGTH_SHORT).show();
                                   }
                                }
                            });
                        }
                        @NonNull
                        @Override
                        public ReceiptViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.receipt_layout,viewGroup,false);
                            OrderActivity.ReceiptViewHolder holder = new OrderActivity.ReceiptViewHolder(view);
                            return holder;
                        }
                    };
                    // Same reversed list setup as the driver list.
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(OrderActivity.this,LinearLayoutManager.VERTICAL,true);
                    recyclerView_history = (RecyclerView)findViewById(R.id.orders_history_recycler_view);
                    recyclerView_history.setLayoutManager(layoutManager);
                    ((LinearLayoutManager) layoutManager).setStackFromEnd(true);
                    adapter_receipt.startListening();
                    recyclerView_history.setAdapter(adapter_receipt);
                    adapter_receipt.notifyDataSetChanged();
                }
            },300);
        }
        catch (NullPointerException npe) {Toast.makeText(OrderActivity.this, "" + npe.getCause(), Toast.LENGTH_SHORT).show();}
        catch (Exception e) { Toast.makeText(OrderActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();   }
    }

    /**
     * Holder for an orders row layout. It looks up its views once and forwards clicks to the
     * ItemClicklistener given through setListener.
     */
    public static class OrdersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView Reference,Price,Time,StoreName,StoreText,GoName,StoreLocation,GoDelivery,CustomerName;
        public Button Order;
        public ImageButton Timer;
        public CircleImageView StoreImg,GoImg;
        public ItemClicklistener listener;

        public OrdersViewHolder(@NonNull View itemView) {
            super(itemView);
            Timer = (ImageButton)itemView.findViewById(R.id.orders_layout_timer);
            StoreImg = (CircleImageView) itemView.findViewById(R.id.order_store_img);
            GoImg = (CircleImageView)itemView.findViewById(R.id.order_go_img);

            Reference = (TextView)itemView.findViewById(R.id.orders_layout_reference);
            Price = (TextView)itemView.findViewById(R.id.orders_layout_price);
            Time = (TextView)itemView.findViewById(R.id.orders_layout_time);
            StoreName = (TextView)itemView.findViewById(R.id.order_store_name);
            StoreText = (TextView) itemView.findViewById(R.id.order_store_text);
            GoName = (TextView) itemView.findViewById(R.id.order_go_name);
            StoreLocation = (TextView)itemView.findViewById(R.id.order_store_location);
            GoDelivery = (TextView) itemView.findViewById(R.id.order_go_location);
            CustomerName = (TextView) itemView.findViewById(R.id.orders_layout_customer);
            Order = (Button)itemView.findViewById(R.id.orders_layout_view_order);
        }
        public void setListener (ItemClicklistener listener){
            this.listener = listener;
        }
        /**
         * Passes the view, the holder's adapter position and false to the listener, so setListener
         * must have been called before a click arrives.
         */
        @Override
        public void onClick(View view) {
            listener.onClick(view,getAdapterPosition(), false);
        }
    }

    /**
     * Holder for receipt_layout rows, used by both list builders. Its fields are the labels and
     * the action button that the bind code fills.
     */
    public static class ReceiptViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView Name,Ref,Status,Location,Order,Description,Total,Shop,Time;
        public Button Confirm;
        public ImageButton Clock;
        public ItemClicklistener listener;

        public ReceiptViewHolder(@NonNull View itemView) {
            super(itemView);
            Clock = (ImageButton)itemView.findViewById(R.id.receipt_clock);
            Name = (TextView)itemView.findViewById(R.id.receipt_name);
            Ref = (TextView)itemView.findViewById(R.id.receipt_ref);
            Order = (TextView)itemView.findViewById(R.id.receipt_order);
            Location = (TextView) itemView.findViewById(R.id.receipt_location);
            Description = (TextView) itemView.findViewById(R.id.receipt_description);
            Status = (TextView) itemView.findViewById(R.id.receipt_status);
            Total = (TextView)itemView.findViewById(R.id.receipt_price);
            Shop = (TextView)itemView.findViewById(R.id.receipt_shop);
            Time = (TextView)itemView.findViewById(R.id.receipt_time_ago);
            Confirm = (Button)itemView.findViewById(R.id.receipt_layout_payment_btn);
        }
        public void setListener (ItemClicklistener listener){
            this.listener = listener;
        }
        /**
         * Same forwarding as OrdersViewHolder: the listener must be set first.
         */
        @Override
        public void onClick(View view) {
            listener.onClick(view,getAdapterPosition(), false);
        }
    }
    /**
     * Posts one local notification that opens NotificationActivity. On Android 8.0 and later a
     * channel has to exist before posting, so one is created on each call; creating the same
     * channel id again does not add a second channel. The notification always uses id 0, so a new
     * one replaces the previous one instead of stacking.
     */
    public void SendNotification(){
        String CHANNEL_ID = "CLOUD_COMPASS";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try{
                NotificationChannel channel =  new NotificationChannel(CHANNEL_ID,"Background Service", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = getSystemService(NotificationManager.class);
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }
            catch (NullPointerException npe){Toast.makeText(this, ""+npe.getCause(), Toast.LENGTH_SHORT).show();}
            catch (Exception e){Toast.makeText(this, ""+e.getMessage(), Toast.LENGTH_SHORT).show();}
        }
        // On versions before 8.0 the channel id is ignored and the priority set here applies
        // instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_cloud)
                .setContentTitle("cloud compass")
                .setContentText("This is a trial run for notifications")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent intent = new Intent(getApplicationContext(),NotificationActivity.class);
        // CLEAR_TOP removes any activities above an existing NotificationActivity in the task when
        // the notification is opened.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(0,builder.build());
    }

    /**
     * Starts the stored adapter again when returning to the screen, under the same null check as
     * onStart, since the adapter may not have been built yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(adapter !=null)
        {adapter.startListening();}
        if(adapter_receipt !=null){ adapter_receipt.startListening();}
    }

    /**
     * Receives the gallery pick for the registration photo. A successful pick stores the URI that
     * Verify checks and previews it in the registration form's image view, which is assigned only
     * once that form has been opened. A cancelled pick leaves ImageUri unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GalleryPick && resultCode == RESULT_OK){
            if (data!=null){
                ImageUri = data.getData();
                Image.setImageURI(ImageUri);
            }
            else{
                Toast.makeText(OrderActivity.this, "no image attached", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
