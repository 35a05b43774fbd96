/*
 * Shows a vertically snapping feed of listings from the realtime database, with a horizontal strip
 * of categories above it. The "fragment" extra chooses between Play posts and Rooms listings, and
 * the "category", "name" and "pid" extras narrow the query inside the current user's country node.
 * Each bound row loads its sender's profile once, records a view when its image is served from
 * cache, and keeps live listeners on likes, shares, comments or tags. Those listeners are stored
 * on PostsViewHolder so a rebind can detach the previous one. Taps write per-user markers keyed by
 * the user's phone, and the Rooms booking dialog prices a stay, writes an order to two places,
 * then raises the room's offer count. Several filters relaunch this same activity by reusing its
 * starting intent with changed extras.
 */
package com.zenneza.cloudmarkets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Activity whose whole setup happens in onCreate. onStart and onStop only toggle listening on
 * whichever adapters were built there. The fields below are shared by every row callback, so a
 * value left by one row's flow can be read by another's.
 */
public class PostActivity extends AppCompatActivity {

    /**
     * Back only delegates to onBackPressed. Compass relaunches this activity filtered to the
     * user's city.
     */
    private ImageButton Compass, Back;
    private RecyclerView recyclerView;
    /**
     * Feed adapter, assigned in the Play branch or the Rooms branch of onCreate. It stays null
     * when fragment matches neither value or when building it throws before assignment, which is
     * why onStart and onStop test it for null.
     */
    private FirebaseRecyclerAdapter<Posts, PostsViewHolder> adapter;
    /**
     * Category strip adapter. It reuses the holder type declared in BidActivity, so the layout
     * inflated for it must contain the view that holder looks up as Name.
     */
    private FirebaseRecyclerAdapter<Posts, BidActivity.CategoryViewHolder> adapter_category;

    /**
     * Query used only in Rooms mode. Play mode builds the separate field query, but both follow
     * the same pid, category and name rules.
     */
    private Query RoomsQuery;
    /**
     * One progress dialog is shared by the visit, share, booking and wish-list flows. Each flow
     * sets its own message and cancel behaviour before showing it.
     */
    private ProgressDialog loadingBar;

    /**
     * pid, category, name and fragment are copied from the launching intent in onCreate. reason is
     * filled only by the booking dialog, just before an order is written.
     */
    private String pid, category, name, reason, fragment;

    private Query query;

    /**
     * Holds the last computed stay price. Both the price button and the book button overwrite it,
     * so the order always stores the value recomputed at booking time rather than the one on
     * screen.
     */
    private Double total = 0.0;

    /**
     * comments is overwritten by every row's comment listener, so it holds the count from
     * whichever row reported last. offers is set only inside the delayed booking step.
     */
    private Integer comments, offers;

    /**
     * Kept as a field after being attached in onCreate. Once attached, it snaps the feed so a
     * fling settles with one post centred.
     */
    private SnapHelper snapHelper;

    // Guards so a listener only acts once per click
    private Boolean processVisit = false;
    /**
     * These flags are shared by every row rather than held per row. A click sets one to true just
     * before a one-shot read, and the read's callback acts only if it is still true, then clears
     * it.
     */
    private Boolean processShare = false;
    private Boolean processLike = false;

    /**
     * CommentRef is reassigned on every Play bind to the Comments node of the user's country. The
     * other three references are fixed in onCreate.
     */
    private DatabaseReference PlayRef, RoomsRef, CommentRef, UsersRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        Compass = (ImageButton) findViewById(R.id.posts_compass_btn);
        Back = (ImageButton) findViewById(R.id.posts_back);
        // Created once, with this activity as its context, and reused for the life of the
        // activity.
        loadingBar = new ProgressDialog(this);

        // fragment must be present: it is compared with equals outside any try block below, so a
        // launch without it fails in onCreate. The other three extras may be null, because only
        // TextUtils.isEmpty is used on them before they reach a query.
        pid = getIntent().getStringExtra("pid");
        category = getIntent().getStringExtra("category");
        name = getIntent().getStringExtra("name");
        fragment = getIntent().getStringExtra("fragment");

        // Root nodes read by both modes. Play posts and Rooms listings are stored per country
        // under their own roots, and Users holds the profile read for each row's sender.
        PlayRef = FirebaseDatabase.getInstance().getReference().child("Play");
        RoomsRef = FirebaseDatabase.getInstance().getReference().child("Rooms");
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Reusing getIntent keeps every extra from this launch, including pid. Because category
        // and name become non-empty, the query chooser below takes its filter branch and ignores
        // pid. Unlike a category tap, this instance is not finished, so Back returns to the
        // previous listing.
        Compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                intent.putExtra("name", Prevalent.currentOnlineUser.getCity());
                intent.putExtra("category", "city");
                intent.putExtra("fragment", fragment);
                startActivity(intent);
            }
        });

        // The strip is built inside its own try block, so a failure here is shown as a toast and
        // onCreate still goes on to build the main feed.
        try {
            FirebaseRecyclerOptions<Posts> options =
                    new FirebaseRecyclerOptions.Builder<Posts>()
                            .setQuery(PlayRef.child("Categories"), Posts.class)
                            .build();

            // Rows are the children of Play/Categories, each mapped to Posts. Only the name is
            // displayed; the category field is carried along as the database field to filter on.
            adapter_category =
                    new FirebaseRecyclerAdapter<Posts, BidActivity.CategoryViewHolder>(options) {
                        @Override
                        protected void onBindViewHolder(@NonNull BidActivity.CategoryViewHolder holder, int position, @NonNull final Posts model) {

                            holder.Name.setText(model.getName());

                            // A tap relaunches this activity with the chosen category as the child
                            // key and its name as the value to match. For example, category "city"
                            // and name "Harare" become orderByChild("city").equalTo("Harare").
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = getIntent();
                                    intent.putExtra("name", model.getName());
                                    intent.putExtra("category", model.getCategory());
                                    intent.putExtra("fragment", fragment);
                                    startActivity(intent);
                                    // This instance is finished after the new one starts, so Back
                                    // skips the earlier unfiltered feed. The compass and
                                    // more-rooms launches do not do this.
                                    finish();
                                }
                            });
                            }

                        @NonNull
                        @Override
                        public BidActivity.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.selection_layout, viewGroup, false);
                            BidActivity.CategoryViewHolder holder = new BidActivity.CategoryViewHolder(view);
                            return holder;
                        }
                    };

            // This local variable shadows the recyclerView field, which later holds only the main
            // feed.
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.posts_category_recycler_view);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager
                    (this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // Listening begins here and is requested again in onStart, which runs right after
            // onCreate. Setting the adapter after startListening lets rows arrive as soon as the
            // first snapshot comes in.
            adapter_category.startListening();
            recyclerView.setAdapter(adapter_category);

        } catch (NullPointerException e){
            Toast.makeText(this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(PostActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
        }

        // Exactly one mode is built. Any fragment value other than "Play" or "Rooms" leaves the
        // feed empty, with adapter still null.
        if(fragment.equals("Play")){

            // The query is chosen in this order: a category and name filter when either extra is
            // non-empty, otherwise a single post by pid, otherwise every post in the user's
            // country. The country and filter values come from the signed-in user held in
            // Prevalent.
            if (TextUtils.isEmpty(category) && TextUtils.isEmpty(name)){
                if(!TextUtils.isEmpty(pid)) {
                    query = PlayRef.child(Prevalent.currentOnlineUser.getCountry()).orderByChild("pid").equalTo(pid);
                } else {
                    query = PlayRef.child(Prevalent.currentOnlineUser.getCountry());
                }
            } else {
                // category is used as the child key to order by and name as the value that must
                // equal it. For example, category "sender" with a sender value lists every post
                // from that sender.
                query = PlayRef.child(Prevalent.currentOnlineUser.getCountry()).orderByChild(category).equalTo(name);
            }

            try {

                FirebaseRecyclerOptions<Posts> options =
                        new FirebaseRecyclerOptions.Builder<Posts>()
                                .setQuery(query, Posts.class)
                                .build();

                // Play feed adapter. Each bind does one-off reads for the profile and the view
                // marker, and replaces three live listeners (likes, shares, comments) stored on
                // the holder.
                adapter = new FirebaseRecyclerAdapter<Posts, PostsViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull final PostsViewHolder holder, int position, @NonNull final Posts model) {

                        // Computed once per bind, so the relative time stays fixed until the row
                        // is bound again. An unparseable timestamp gives an empty string, leaving
                        // a trailing separator in the location line.
                        final String timeago = CalculateTimeAgo(model.getTime());

                        // In Play mode the post's name goes into the Description view, while the
                        // Rooms branch puts the description there.
                        holder.Description.setText(model.getName());

                        // The profile is fetched once per bind and applied when it arrives. If the
                        // user node is missing, the row's name, location and avatar are left as
                        // they were.
                        UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists()){

                                    String name = dataSnapshot.child("name").getValue(String.class);
                                    String image = dataSnapshot.child("image").getValue(String.class);
                                    String city = dataSnapshot.child("city").getValue(String.class);

                                    holder.Name.setText(name);
                                    // Builds text such as "Harare • 5 minutes ago" from the
                                    // profile's city and the time computed above.
                                    holder.Location.setText(city+" • "+timeago);

                                    // An empty or missing image URL falls back to a bundled icon,
                                    // so a recycled row does not keep the previous sender's
                                    // avatar.
                                    if (!TextUtils.isEmpty(image)) {
                                        Glide.with(PostActivity.this).asBitmap()
                                                .load(image).into(holder.ProfImage);
                                    } else {
                                        holder.ProfImage.setImageResource(R.drawable.ic_link);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(PostActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // Views/<pid> holds one child per viewer's phone, so its child count is
                        // the number of distinct viewers.
                        final DatabaseReference viewsRef = FirebaseDatabase.getInstance()
                                .getReference().child("Views");

                        // When the post has no image, no image load is started and no view is
                        // recorded.
                        if(!TextUtils.isEmpty(model.getImage())){
                            // The first attempt reads only from Picasso's cache. A view is
                            // recorded only from onSuccess, so it counts only when the image was
                            // already cached; the network retry in onError has no callback and
                            // records nothing.
                            Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE)
                                    .into(holder.Image, new Callback() {
                                        @Override
                                        public void onSuccess() {

                                            viewsRef.child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    // Checking for the phone child first means each user
                                                    // is written at most once per post, however often
                                                    // the row is rebound.
                                                    if(!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){
                                                        viewsRef.child(model.getPid()).child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                    Toast.makeText(PostActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            // Falls back to a normal load, which may use the
                                            // network, after the cache-only attempt fails.
                                            Picasso.get().load(model.getImage()).into(holder.Image);
                                        }
                                    });
                        }

                        // The Image tap toggles the overlay layouts. Current visibility is tracked
                        // in the hidden TextView "show", whose text is "visible" or "gone".
                        holder.Image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (holder.show.getText().toString().equals("visible")) {

                                    holder.NewLayout.setVisibility(View.GONE);
                                    holder.Description.setVisibility(View.GONE);
                                    holder.ButtonsLayout.setVisibility(View.GONE);

                                    Animation disappear = AnimationUtils.loadAnimation(PostActivity.this, R.anim.disappear);
                                    holder.NewLayout.startAnimation(disappear);
                                    holder.Description.startAnimation(disappear);
                                    holder.ButtonsLayout.startAnimation(disappear);

                                    // The state text changes 300 ms after the visibility and the
                                    // animation start, so the stored state flips after the
                                    // animation has had time to play.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            holder.show.setText("gone");
                                        }
                                    }, 300);
                                } else {
                                    holder.NewLayout.setVisibility(View.VISIBLE);
                                    holder.Description.setVisibility(View.VISIBLE);
                                    holder.ButtonsLayout.setVisibility(View.VISIBLE);

                                    Animation appear = AnimationUtils.loadAnimation(PostActivity.this, R.anim.appear_fast);
                                    holder.NewLayout.startAnimation(appear);
                                    holder.Description.startAnimation(appear);
                                    holder.ButtonsLayout.startAnimation(appear);

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            holder.show.setText("visible");
                                        }
                                    }, 300);
                                }
                            }
                        });

                        // Posts whose category is exactly "Share a link" open a confirmation
                        // dialog that leads to the post's URL. Every other category opens
                        // BidActivity for the post.
                        holder.Continue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // equals is called on the category, so each Play post must have a
                                // category value.
                                if (model.getCategory().equals("Share a link")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
                                    View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description, null);

                                    TextView Topic = mView.findViewById(R.id.dialog_room_topic);
                                    TextView Cloud = mView.findViewById(R.id.dialog_description_room_text);
                                    TextView Description = mView.findViewById(R.id.dialog_room_description);
                                    Button Book = mView.findViewById(R.id.dialog_room_book);

                                    Cloud.setText("Play");
                                    Topic.setText("Visit " + model.getName() + "?");
                                    Description.setText("Press CONTINUE to go to network");
                                    Book.setText("Continue");

                                    // Continue records the user's visit and then hands the URL to
                                    // whatever app handles ACTION_VIEW.
                                    Book.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            loadingBar.setMessage("loading url...");
                                            loadingBar.setCanceledOnTouchOutside(false);
                                            loadingBar.show();

                                            final DatabaseReference VisitsRef = FirebaseDatabase.getInstance().getReference()
                                                    .child("Visits").child(model.getPid());

                                            // Set just before the one-shot read, so the callback
                                            // below acts on this click. It is cleared in both
                                            // branches.
                                            processVisit = true;

                                            // Visits/<pid> has one child per visitor's phone, the
                                            // same shape as Views.
                                            VisitsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                    // Both inner branches open the URL and dismiss the
                                                    // loading bar. The only difference is that the first
                                                    // visit by this phone is also written.
                                                    if (processVisit.equals(true)) {
                                                        // A repeat visitor is not written again, so the
                                                        // child count stays the number of distinct visitors.
                                                        if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())) {
                                                            VisitsRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                            processVisit = false;

                                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                                            intent.setData(Uri.parse(model.getUrl()));
                                                            startActivity(intent);

                                                            loadingBar.dismiss();
                                                        } else {
                                                            processVisit = false;

                                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                                            intent.setData(Uri.parse(model.getUrl()));
                                                            startActivity(intent);

                                                            loadingBar.dismiss();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                    Toast.makeText(PostActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                        }
                                    });

                                    builder.setView(mView);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();

                                } else {
                                    // Only the pid is passed, so BidActivity must load the rest of
                                    // the post itself.
                                    Intent intent = new Intent(PostActivity.this, BidActivity.class);
                                    intent.putExtra("pid", model.getPid());
                                    startActivity(intent);
                                }
                            }
                        });

                        // keepSynced keeps the Likes node mirrored in the local cache, so like
                        // counts can show without a fresh fetch.
                        DatabaseReference LikeRef = FirebaseDatabase.getInstance().getReference().child("Likes");
                        LikeRef.keepSynced(true);
                        // Holders are recycled across posts, so the listener left by the previous
                        // bind is removed first. Without this, one row would keep receiving
                        // updates for several posts and its icon and count would jump between
                        // them. likesRef is always set in the same step as likesListener, so it is
                        // non-null whenever the listener is.
                        if (holder.likesListener != null) holder.likesRef.removeEventListener(holder.likesListener);
                        holder.likesRef = LikeRef.child(model.getPid());
                        // Likes/<pid> has one child per liking user's phone. Example: with three
                        // children including the current user, the icon becomes ic_liked and the
                        // count reads "3". With two children not including them, it shows ic_like
                        // and "2".
                        holder.likesListener = holder.likesRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())) {
                                    holder.LikeTag.setImageResource(R.drawable.ic_liked);

                                    // getChildrenCount returns a long. It is narrowed to int for
                                    // display.
                                    int likes = (int) dataSnapshot.getChildrenCount();
                                    holder.like_count.setText(String.valueOf(likes));

                                } else {
                                    holder.LikeTag.setImageResource(R.drawable.ic_like);

                                    int likes = (int) dataSnapshot.getChildrenCount();
                                    holder.like_count.setText(String.valueOf(likes));
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(PostActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // A tap toggles the user's like by writing true or removing the phone
                        // child. The live listener above then redraws the icon and count, so this
                        // handler does not touch the views.
                        holder.LikeTag.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                final DatabaseReference LikesRef = FirebaseDatabase.getInstance().getReference()
                                        .child("Likes").child(model.getPid());

                                // Shared with every row. It is set here and cleared in both
                                // branches of the callback.
                                processLike = true;

                                LikesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // Reads the node once and inverts membership: absent
                                        // becomes present and present becomes absent. Two quick
                                        // taps whose reads both see the same state can therefore
                                        // collapse into one change.
                                        if (processLike.equals(true)) {
                                            if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())) {
                                                LikesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                processLike = false;
                                            } else {
                                                LikesRef.child(Prevalent.currentOnlineUser.getPhone()).removeValue();
                                                processLike = false;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(PostActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        });

                        // Shares use the same structure as Likes: one child per sharing user's
                        // phone, kept synced, with the holder's previous listener replaced on each
                        // bind.
                        DatabaseReference ShareRef = FirebaseDatabase.getInstance().getReference().child("Shares");
                        ShareRef.keepSynced(true);
                        if (holder.sharesListener != null) holder.sharesRef.removeEventListener(holder.sharesListener);
                        holder.sharesRef = ShareRef.child(model.getPid());
                        // The share icon marks whether this user has ever shared the post, and the
                        // count is the number of distinct sharers.
                        holder.sharesListener = holder.sharesRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())) {

                                    holder.Share.setImageResource(R.drawable.ic_shared_30);

                                    int shares = (int) dataSnapshot.getChildrenCount();
                                    holder.share_count.setText(String.valueOf(shares));

                                } else {
                                    holder.Share.setImageResource(R.drawable.ic_share_30);

                                    int shares = (int) dataSnapshot.getChildrenCount();
                                    holder.share_count.setText(String.valueOf(shares));
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(PostActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // A tap records the share once per user and then opens the system chooser.
                        // The loading bar is dismissed only from inside the read callback.
                        holder.Share.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                loadingBar.setMessage("loading share...");
                                loadingBar.setCanceledOnTouchOutside(false);
                                loadingBar.show();

                                final DatabaseReference SharesRef = FirebaseDatabase.getInstance().getReference()
                                        .child("Shares").child(model.getPid());

                                // Set just before the read so the callback handles this click. A
                                // later click that sets it again before an earlier callback clears
                                // it can leave one of the two reads with nothing to do.
                                processShare = true;

                                SharesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        if (processShare.equals(true)) {
                                            if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())) {
                                                SharesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                processShare = false;

                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                shareIntent.setType("text/plain");
                                                // The shared text joins the post name, the sender
                                                // value after a plus sign and the post URL.
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + model.getName() + " by +"
                                                        + model.getSender() + " @ " + model.getUrl());
                                                startActivity(Intent.createChooser(shareIntent, "Share via"));

                                                loadingBar.dismiss();
                                            } else {
                                                processShare = false;

                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                shareIntent.setType("text/plain");
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + model.getName() + " by +"
                                                        + model.getSender() + " @ " + model.getUrl());
                                                startActivity(Intent.createChooser(shareIntent, "Share via"));

                                                loadingBar.dismiss();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(PostActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        });

                        // Comments are grouped by country and then by post, so a post's thread is
                        // read under the viewer's country.
                        CommentRef = FirebaseDatabase.getInstance()
                                .getReference().child("Comments").child(Prevalent.currentOnlineUser.getCountry());
                        // Same detach-before-reattach rule as for likes and shares, so a recycled
                        // row shows only the current post's comment count.
                        if (holder.commentsListener != null) holder.commentsRef.removeEventListener(holder.commentsListener);
                        holder.commentsRef = CommentRef.child(model.getPid());
                        // Counts the children of Comments/<country>/<pid>. A missing node shows
                        // "0" instead of keeping the previous post's number.
                        holder.commentsListener = holder.commentsRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()) {

                                    // Besides the label, the count is stored in the shared
                                    // comments field, overwriting whatever another row left there.
                                    comments = (int) dataSnapshot.getChildrenCount();
                                    holder.comment_count.setText(String.valueOf(comments));

                                } else {
                                    holder.comment_count.setText("0");
                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(PostActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                            }
                        });

                        // Passes enough of the post for CommentsActivity to show its header
                        // without reading it again: image, name, pid, sender and time.
                        holder.Comment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(PostActivity.this, CommentsActivity.class);
                                intent.putExtra("image", model.getImage());
                                intent.putExtra("name", model.getName());
                                intent.putExtra("pid", model.getPid());
                                intent.putExtra("sender", model.getSender());
                                intent.putExtra("time", model.getTime());
                                startActivity(intent);
                            }
                        });

                        // The count label opens the same screen with the same extras as the
                        // comment button.
                        holder.comment_count.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(PostActivity.this, CommentsActivity.class);
                                intent.putExtra("image", model.getImage());
                                intent.putExtra("name", model.getName());
                                intent.putExtra("pid", model.getPid());
                                intent.putExtra("sender", model.getSender());
                                intent.putExtra("time", model.getTime());
                                startActivity(intent);
                            }
                        });
                    }

                    @NonNull
                    @Override
                    public PostsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                        // Both modes inflate post_layout, so one holder class serves both. Rooms
                        // mode changes some of the same views' text, icons and behaviour.
                        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.post_layout, viewGroup, false);
                        PostsViewHolder holder = new PostsViewHolder(view);
                        return holder;
                    }
                };

                // Stored in the field this time, unlike the category strip's local variable.
                recyclerView = (RecyclerView) findViewById(R.id.posts_recycler_view);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager
                        (this, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                // Listening starts here and again in onStart. notifyDataSetChanged runs before the
                // adapter is attached to the list.
                adapter.startListening();
                adapter.notifyDataSetChanged();
                recyclerView.setAdapter(adapter);

                // The snap helper is created after the adapter is set and then attached to the
                // list.
                snapHelper = new LinearSnapHelper();
                snapHelper.attachToRecyclerView(recyclerView);

            } catch (NullPointerException e){
                Toast.makeText(this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
            }
        } else if(fragment.equals("Rooms")){

            // Same selection order as the Play query, but under the Rooms root.
            if (TextUtils.isEmpty(category) && TextUtils.isEmpty(name)){
                if(!TextUtils.isEmpty(pid)) {
                    RoomsQuery = RoomsRef.child(Prevalent.currentOnlineUser.getCountry()).orderByChild("pid").equalTo(pid);
                } else {
                    RoomsQuery = RoomsRef.child(Prevalent.currentOnlineUser.getCountry());
                }
            } else {
                // Filters such as category "sender" with a sender value, sent from this branch's
                // more-rooms button, land here.
                RoomsQuery = RoomsRef.child(Prevalent.currentOnlineUser.getCountry()).orderByChild(category).equalTo(name);
            }

            try {

                FirebaseRecyclerOptions<Posts> options =
                        new FirebaseRecyclerOptions.Builder<Posts>()
                                .setQuery(RoomsQuery, Posts.class)
                                .build();

                // Rooms adapter. It shares the holder layout with Play but repurposes the buttons:
                // like becomes a wish-list tag, comment becomes more rooms by the same sender, and
                // continue becomes booking.
                adapter = new FirebaseRecyclerAdapter<Posts, PostsViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull final PostsViewHolder holder, int position, @NonNull final Posts model) {

                        final String timeago = CalculateTimeAgo(model.getTime());

                        // Rooms rows show the listing's description rather than its name.
                        holder.Description.setText(model.getDescription());

                        UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists()){

                                    String name = dataSnapshot.child("name").getValue(String.class);
                                    String image = dataSnapshot.child("image").getValue(String.class);
                                    String city = dataSnapshot.child("city").getValue(String.class);

                                    holder.Name.setText(name);
                                    // The price is shown per night next to the city, for example
                                    // "Harare • US$25/Night • 2 hours ago".
                                    holder.Location.setText(city+" • US$"+model.getPrice()+"/Night • "+timeago);

                                    if (!TextUtils.isEmpty(image)) {
                                        Glide.with(PostActivity.this).asBitmap()
                                                .load(image).into(holder.ProfImage);
                                    } else {
                                        holder.ProfImage.setImageResource(R.drawable.ic_link);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(PostActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // Views are recorded exactly as in Play mode: once per phone, and only
                        // when the image came from cache.
                        final DatabaseReference viewsRef = FirebaseDatabase.getInstance()
                                .getReference().child("Views");

                        // Without an image URL, no load is started and no view is recorded.
                        if(!TextUtils.isEmpty(model.getImage())){
                            Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE)
                                    .into(holder.Image, new Callback() {
                                        @Override
                                        public void onSuccess() {

                                            viewsRef.child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    if(!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){
                                                        viewsRef.child(model.getPid()).child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                    Toast.makeText(PostActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Picasso.get().load(model.getImage()).into(holder.Image);
                                        }
                                    });
                        }

                        // Same overlay toggle as Play mode, driven by the hidden "show" text.
                        holder.Image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (holder.show.getText().toString().equals("visible")) {

                                    holder.NewLayout.setVisibility(View.GONE);
                                    holder.Description.setVisibility(View.GONE);
                                    holder.ButtonsLayout.setVisibility(View.GONE);

                                    Animation disappear = AnimationUtils.loadAnimation(PostActivity.this, R.anim.disappear);
                                    holder.NewLayout.startAnimation(disappear);
                                    holder.Description.startAnimation(disappear);
                                    holder.ButtonsLayout.startAnimation(disappear);

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            holder.show.setText("gone");
                                        }
                                    }, 300);
                                } else {
                                    holder.NewLayout.setVisibility(View.VISIBLE);
                                    holder.Description.setVisibility(View.VISIBLE);
                                    holder.ButtonsLayout.setVisibility(View.VISIBLE);

                                    Animation appear = AnimationUtils.loadAnimation(PostActivity.this, R.anim.appear_fast);
                                    holder.NewLayout.startAnimation(appear);
                                    holder.Description.startAnimation(appear);
                                    holder.ButtonsLayout.startAnimation(appear);

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            holder.show.setText("visible");
                                        }
                                    }, 300);
                                }
                            }
                        });

                        // Any non-empty booked value marks the room as taken. Both branches
                        // replace the Continue click listener, so a recycled row never keeps the
                        // other state's handler.
                        if (!TextUtils.isEmpty(model.getBooked())) {

                            holder.Continue.setText("Booked");
                            holder.Continue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(PostActivity.this, "room is currently booked", Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {

                                holder.Continue.setText("Book Room");
                                // The booking dialog is built fresh on each tap, so its spinners,
                                // radio buttons and price reset every time it opens.
                                holder.Continue.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                                // Views are looked up in the inflated dialog layout,
                                                // not in the activity. Fields read later from the
                                                // click listeners are final so the inner classes can
                                                // use them.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
                                                View mView = getLayoutInflater().inflate(R.layout.dialog_rooms, null);

                                                final TextView PriceHeader = mView.findViewById(R.id.dialog_rooms_price_header);
                                                final TextView Price = mView.findViewById(R.id.dialog_rooms_price);
                                                TextView NightPrice = mView.findViewById(R.id.dialog_rooms_night_price);
                                                TextView Location = mView.findViewById(R.id.dialog_rooms_location);
                                                TextView Room = mView.findViewById(R.id.dialog_rooms_room);
                                                TextView Wifi = mView.findViewById(R.id.dialog_rooms_wifi);
                                                TextView Bedding = mView.findViewById(R.id.dialog_rooms_bedding);
                                                TextView Shower = mView.findViewById(R.id.dialog_rooms_bath);
                                                final EditText Occupants = mView.findViewById(R.id.dialog_rooms_occupants);
                                                final Spinner CheckIn = mView.findViewById(R.id.dialog_rooms_check);
                                                final Spinner Nights = mView.findViewById(R.id.dialog_rooms_nights);
                                                final ImageView Image = mView.findViewById(R.id.dialog_rooms_image);
                                                final RadioButton Rest = mView.findViewById(R.id.dialog_rooms_rest);
                                                final RadioButton Pleasure = mView.findViewById(R.id.dialog_rooms_pleasure);
                                                final RadioButton Work = mView.findViewById(R.id.dialog_rooms_work);
                                                final RadioButton Agree = mView.findViewById(R.id.dialog_rooms_agree);
                                                Button PriceBtn = mView.findViewById(R.id.dialog_rooms_price_btn);
                                                final Button Book = mView.findViewById(R.id.dialog_rooms_btn);

                                                // Loads the room's picture into the dialog's header
                                                // image.
                                                Glide.with(PostActivity.this)
                                                        .asBitmap()
                                                        .load(model.getImage())
                                                        .into(Image);

                                                // Shows the room's address and its location joined
                                                // by a comma.
                                                Location.setText(model.getAddress() + ", " + model.getLocation());
                                                NightPrice.setText("US$" + model.getPrice() + "/Night");

                                                // The amenity labels only show fixed toasts and hold
                                                // no state.
                                                Room.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Toast.makeText(PostActivity.this, "A parking space, outdoor braai stand", Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                                Wifi.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Toast.makeText(PostActivity.this, "wifi connection available", Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                                Bedding.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Toast.makeText(PostActivity.this, "room service", Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                                Shower.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Toast.makeText(PostActivity.this, "you have access to a shower and toiletries...", Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                                // Keep the purpose radio buttons mutually exclusive
                                                Rest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // Unchecking the other two fires their own listeners
                                                        // with isChecked false, which do nothing, so the
                                                        // listeners do not trigger one another in a loop.
                                                        if (isChecked && (Pleasure.isChecked() || Work.isChecked())){
                                                            Pleasure.setChecked(false);
                                                            Work.setChecked(false);
                                                        }
                                                    }
                                                });

                                                Pleasure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        if (isChecked && (Rest.isChecked() || Work.isChecked())){
                                                            Rest.setChecked(false);
                                                            Work.setChecked(false);
                                                        }
                                                    }
                                                });

                                                Work.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        if (isChecked && (Pleasure.isChecked() || Rest.isChecked())){
                                                            Pleasure.setChecked(false);
                                                            Rest.setChecked(false);
                                                        }
                                                    }
                                                });

                                                // Index 0 is a prompt, recognised later by its exact
                                                // text. The other entries are plain labels, stored
                                                // unchanged as the order's time.
                                                List<String> arrival = new ArrayList<>();

                                                arrival.add("Check in Date");
                                                arrival.add("Today");
                                                arrival.add("Tomorrow");
                                                arrival.add("This Friday");
                                                arrival.add("This Saturday");

                                                // Uses the platform's simple spinner layouts for the
                                                // closed view and the drop-down.
                                                ArrayAdapter<String> ArrivalAdapter = new ArrayAdapter<>(PostActivity.this, android.R.layout.simple_spinner_item, arrival);

                                                ArrivalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                CheckIn.setAdapter(ArrivalAdapter);

                                                // Index 0 is again a prompt. The numeric entries are
                                                // parsed with Double.valueOf when the price is
                                                // computed.
                                                List<String> nights = new ArrayList<>();

                                                nights.add("Number of nights");
                                                nights.add("1");
                                                nights.add("2");
                                                nights.add("3");
                                                nights.add("4");

                                                ArrayAdapter<String> NightsAdapter = new ArrayAdapter<>(PostActivity.this, android.R.layout.simple_spinner_item, nights);

                                                NightsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                Nights.setAdapter(NightsAdapter);

                                                // Checks check-in date, then nights, then occupants,
                                                // and stops at the first missing one with a toast.
                                                // Only when all three are set is the price shown and
                                                // the Book button revealed.
                                                PriceBtn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        String check_in = CheckIn.getSelectedItem().toString();
                                                        String nights = Nights.getSelectedItem().toString();
                                                        String occupants = Occupants.getText().toString();

                                                        // The prompts are matched by their literal text, so
                                                        // renaming a prompt entry means changing these
                                                        // checks too.
                                                        if (check_in.equals("Check in Date")) {

                                                            Toast.makeText(PostActivity.this, "check in date not selected...", Toast.LENGTH_SHORT).show();
                                                        } else if (nights.equals("Number of nights")) {

                                                            Toast.makeText(PostActivity.this, "how many nights do you intend to stay", Toast.LENGTH_SHORT).show();
                                                        } else if (TextUtils.isEmpty(occupants)) {

                                                            Toast.makeText(PostActivity.this, "how many people will be there...", Toast.LENGTH_SHORT).show();
                                                        } else {

                                                            // The nightly price is parsed from its string, so a
                                                            // non-numeric price throws here. Example: price "25"
                                                            // with "2" nights gives 50.0.
                                                            total = Double.valueOf(model.getPrice()) * Double.valueOf(nights);

                                                            // PriceBtn is hidden and Book is shown together, so
                                                            // Book can only be pressed after a valid price has
                                                            // been computed in this dialog.
                                                            PriceHeader.setVisibility(View.VISIBLE);
                                                            Price.setVisibility(View.VISIBLE);
                                                            Agree.setVisibility(View.VISIBLE);
                                                            PriceBtn.setVisibility(View.GONE);
                                                            Book.setVisibility(View.VISIBLE);

                                                            Animation appear = AnimationUtils.loadAnimation(PostActivity.this, R.anim.appear_fast);
                                                            PriceHeader.startAnimation(appear);
                                                            Price.startAnimation(appear);
                                                            Agree.startAnimation(appear);
                                                            Book.startAnimation(appear);

                                                            // Stays of 3 or 4 nights get 3 off the total
                                                            if(nights.equals("3") || nights.equals("4")){
                                                                Double price = total - 3;
                                                                // A "0" is appended to the Double's string form.
                                                                // With price "25" and 3 nights, 75.0 minus 3 is
                                                                // 72.0, displayed as "US$72.00".
                                                                Price.setText("US$" + price + "0");
                                                            } else {
                                                                Price.setText("US$" + String.valueOf(total) + "0");
                                                            }

                                                        }
                                                    }
                                                });

                                                // Only the purpose of visit is checked here. Dates,
                                                // nights and occupants were already validated by the
                                                // price step that revealed this button.
                                                Book.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // None of the three purpose buttons is checked, so
                                                        // the order is not written.
                                                        if (!Rest.isChecked() && !Pleasure.isChecked() && !Work.isChecked()) {
                                                            Toast.makeText(PostActivity.this, "please share purpose of visit...", Toast.LENGTH_SHORT).show();
                                                        } else {

                                                            loadingBar.setMessage("capturing room order... ");
                                                            loadingBar.setCanceledOnTouchOutside(false);
                                                            loadingBar.show();

                                                            String check_in = CheckIn.getSelectedItem().toString();
                                                            String nights = Nights.getSelectedItem().toString();
                                                            String occupants = Occupants.getText().toString();

                                                            // The order key concatenates the yyMMdd and HHmmss
                                                            // formats of the same instant into 12 digits, so
                                                            // keys sort by creation time at one-second
                                                            // resolution.
                                                            Calendar calendar = Calendar.getInstance();
                                                            SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                                            String saveCurrentDate = currentDate.format(calendar.getTime());

                                                            SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                                            String saveCurrentTime  = currentTime.format(calendar.getTime());

                                                            // This local pid shadows the activity's pid field
                                                            // and identifies the new order, not the room. The
                                                            // room's own pid is stored separately under "room".
                                                            final String pid = saveCurrentDate + saveCurrentTime;

                                                            final DatabaseReference OrdersRef = FirebaseDatabase.getInstance().getReference()
                                                                    .child("Orders");

                                                            // Nine characters drawn from the 36 uppercase
                                                            // letters and digits, stored as the order's
                                                            // reference.
                                                            final String reference = getRandom(9);

                                                            // Recomputes the price with the same rule as the
                                                            // price step, so the stored total matches what was
                                                            // shown. Example: price "25" and "4" nights give
                                                            // 100.0 minus 3, which is 97.0.
                                                            if(nights.equals("3") || nights.equals("4")){
                                                                Double price = Double.valueOf(model.getPrice()) * Double.valueOf(nights);
                                                                total = price - 3;
                                                            } else {
                                                                total = Double.valueOf(model.getPrice()) * Double.valueOf(nights);
                                                            }

                                                            // Exactly one button can be checked, thanks to the
                                                            // listeners above, and the check before this ensures
                                                            // one is, so reason is always set here.
                                                            if (Rest.isChecked()){
                                                                reason = "Rest";
                                                            } else if (Pleasure.isChecked()){
                                                                reason = "Pleasure";
                                                            } else if (Work.isChecked()){
                                                                reason = "Work";
                                                            }

                                                            // The same map is written to both order locations,
                                                            // so the two copies hold identical fields.
                                                            final HashMap<String, Object> Map = new HashMap<>();
                                                            Map.put("description", nights + " Nights for " + occupants + " (" + reason + ")");
                                                            Map.put("pid", pid);
                                                            // Stored with the same appended "0" as the display,
                                                            // for example 97.0 becomes "97.00".
                                                            Map.put("price", String.valueOf(total) + "0");
                                                            Map.put("location", model.getAddress() + ", " + model.getLocation());
                                                            Map.put("reference", reference);
                                                            Map.put("room", model.getPid());
                                                            Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                            Map.put("seller", model.getSender());
                                                            Map.put("status", "Awaiting Confirmation");
                                                            // The check-in label is stored as chosen, such as
                                                            // "Tomorrow", not as a date.
                                                            Map.put("time", check_in);
                                                            Map.put("tag", "rooms");

                                                            try {
                                                            // The order is written to Orders/Recent first. The
                                                            // per-user copy under Rooms/Orders/<phone> is
                                                            // written only after that first write succeeds. If
                                                            // the first write fails, the loading bar is
                                                            // dismissed and the task's exception is shown as a
                                                            // toast.
                                                            OrdersRef.child("Recent").child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                    if (task.isSuccessful()) {

                                                                    // updateChildren merges the given fields, so writing
                                                                    // again under the same key would update the existing
                                                                    // order rather than create a second one.
                                                                    RoomsRef
                                                                            .child("Orders")
                                                                            .child(Prevalent.currentOnlineUser.getPhone())
                                                                            .child(pid).updateChildren(Map).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void aVoid) {

                                                                            Toast.makeText(PostActivity.this, "order information captured...", Toast.LENGTH_SHORT).show();
                                                                            loadingBar.dismiss();
                                                                            // The bar is dismissed and shown again with a new
                                                                            // message to mark the second stage, the offer count
                                                                            // update.
                                                                            loadingBar.setMessage("sending offer for room booking... ");
                                                                            loadingBar.setCanceledOnTouchOutside(false);
                                                                            loadingBar.show();

                                                                            // After a 2000 ms pause, the room's offer count is
                                                                            // raised by one and written back.
                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                            try {
                                                                                // Uses the offers value from the snapshot this row
                                                                                // was bound with, not a fresh read. Example: "4"
                                                                                // becomes 5 and is written as "5". A value that
                                                                                // Integer.valueOf cannot parse falls to the catch
                                                                                // below and restarts the count at 1.
                                                                                offers = Integer.valueOf(model.getOffers()) + 1;

                                                                            } catch (NumberFormatException e){
                                                                                // Covers a missing or non-numeric offers value, so
                                                                                // the first booking of such a room stores "1".
                                                                                offers = 1;

                                                                            } catch (Exception e) {
                                                                                Toast.makeText(PostActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
                                                                            }

                                                                            // Writes to the room's own node under the user's
                                                                            // country. Because the adapter listens to that node,
                                                                            // the change rebinds the row with the new count.
                                                                            RoomsRef.child(Prevalent.currentOnlineUser.getCountry())
                                                                                    .child(model.getPid()).child("offers").setValue(String.valueOf(offers)).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                    // The loading bar is dismissed only on success.
                                                                                    if (task.isSuccessful()) {

                                                                                        loadingBar.dismiss();
                                                                                        Toast.makeText(PostActivity.this, "offer sent for booking...", Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                            });

                                                                                }
                                                                            }, 2000);
                                                                        }
                                                                    });
                                                                    } else {
                                                                        loadingBar.dismiss();
                                                                        Toast.makeText(PostActivity.this, ""+task.getException(), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                            } catch (DatabaseException e){
                                                                Toast.makeText(PostActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                                Toast.makeText(PostActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
                                                            }

                                                        }

                                                    }
                                                });

                                        builder.setView(mView);
                                        builder.create().show();
                                    }
                                });
                        }

                        // In Rooms mode the like button becomes a wish-list tag. The listener
                        // watches the user's whole Tag/<phone> list and checks whether this room's
                        // pid is in it.
                        final DatabaseReference TagRef = FirebaseDatabase.getInstance().getReference().child("Tag");
                        if (holder.tagListener != null) holder.tagRef.removeEventListener(holder.tagListener);
                        // Detached and reattached like the other holder listeners. tagRef depends
                        // only on the user's phone, but each bind still needs a listener that
                        // refers to the current model's pid.
                        holder.tagRef = TagRef.child(Prevalent.currentOnlineUser.getPhone());
                        holder.tagListener = holder.tagRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The like count label is reused for the text "tagged" or "tag".
                                if (dataSnapshot.hasChild(model.getPid())){

                                    holder.LikeTag.setImageResource(R.drawable.ic_tagged_30);
                                    holder.like_count.setText("tagged");
                                } else {

                                    holder.LikeTag.setImageResource(R.drawable.ic_tag_30);
                                    holder.like_count.setText("tag");
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                             Toast.makeText(PostActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // Tapping always asks to add the room. Nothing in this handler removes a
                        // tag, so "tagged" stays once set.
                        holder.LikeTag.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                final DatabaseReference TagRef = FirebaseDatabase.getInstance().getReference().child("Tag");

                                AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
                                builder.setTitle("Add " + model.getName() + " to my wish list");

                                // Confirming copies the room's display fields into the wish list.
                                // The loading bar and the dialog are dismissed only when the write
                                // succeeds.
                                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {

                                        loadingBar.setMessage("adding to wish list...");
                                        loadingBar.setCanceledOnTouchOutside(false);
                                        loadingBar.show();

                                        // The copy carries pid, description, image, name, sender,
                                        // price and category, so a wish-list screen can render the
                                        // room without reading Rooms again.
                                        HashMap<String, Object> Map = new HashMap<>();
                                        Map.put("pid", model.getPid());
                                        Map.put("description", model.getDescription());
                                        Map.put("image", model.getImage());
                                        Map.put("name", model.getName());
                                        Map.put("sender", model.getSender());
                                        Map.put("price", model.getPrice());
                                        Map.put("category", model.getCategory());

                                        // Keyed by the user's phone and then the room pid, so
                                        // tagging the same room again merges into the same entry
                                        // rather than duplicating it.
                                        TagRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map)
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {

                                                        if (task.isSuccessful()) {

                                                            Toast.makeText(PostActivity.this, model.getName() + " saved successfully to your wish list...", Toast.LENGTH_SHORT).show();
                                                            dialog.dismiss();
                                                            loadingBar.dismiss();
                                                        }
                                                    }
                                                });
                                    }
                                });

                                // Cancel only closes the dialog. No data is written.
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        });

                        // Same share tracking as Play mode: one child per sharing user under
                        // Shares/<pid>, with the holder's previous listener replaced on each bind.
                        DatabaseReference ShareRef = FirebaseDatabase.getInstance().getReference().child("Shares");
                        ShareRef.keepSynced(true);
                        if (holder.sharesListener != null) holder.sharesRef.removeEventListener(holder.sharesListener);
                        holder.sharesRef = ShareRef.child(model.getPid());
                        holder.sharesListener = holder.sharesRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())) {

                                    holder.Share.setImageResource(R.drawable.ic_shared_30);

                                    int shares = (int) dataSnapshot.getChildrenCount();
                                    holder.share_count.setText(String.valueOf(shares));

                                } else {
                                    holder.Share.setImageResource(R.drawable.ic_share_30);

                                    int shares = (int) dataSnapshot.getChildrenCount();
                                    holder.share_count.setText(String.valueOf(shares));
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(PostActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        holder.Share.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                loadingBar.setMessage("loading share...");
                                loadingBar.setCanceledOnTouchOutside(false);
                                loadingBar.show();

                                final DatabaseReference SharesRef = FirebaseDatabase.getInstance().getReference()
                                        .child("Shares").child(model.getPid());

                                // Uses the same activity-wide flag as the Play share button.
                                processShare = true;

                                SharesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        if (processShare.equals(true)) {
                                            if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())) {
                                                SharesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                processShare = false;

                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                shareIntent.setType("text/plain");
                                                // Rooms shares send a fixed message naming the
                                                // listing instead of the sender and URL used in Play
                                                // mode.
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + model.getName() + " on Cloud Compass (www.listings.example");
                                                startActivity(Intent.createChooser(shareIntent, "Share via"));

                                                loadingBar.dismiss();
                                            } else {
                                                processShare = false;

                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                shareIntent.setType("text/plain");
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + model.getName() + " on Cloud Compass (www.listings.example");
                                                startActivity(Intent.createChooser(shareIntent, "Share via"));

                                                loadingBar.dismiss();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(PostActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        });

                        // In Rooms mode the comment button becomes a link to more rooms and gets a
                        // different icon.
                        holder.Comment.setImageResource(R.drawable.ic_rooms_white);

                        holder.Comment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Relaunches with category "sender" and the room's sender as name.
                                // The query chooser then lists every room in the country posted by
                                // that sender.
                                Intent intent = getIntent();
                                intent.putExtra("name", model.getSender());
                                intent.putExtra("category", "sender");
                                intent.putExtra("fragment", fragment);
                                startActivity(intent);
                            }
                        });

                        // The comment count label is reused as the caption for the button above.
                        holder.comment_count.setText("more\nrooms");

                    }

                    @NonNull
                    @Override
                    public PostsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.post_layout, viewGroup, false);
                        PostsViewHolder holder = new PostsViewHolder(view);
                        return holder;
                    }
                };

                // List setup matches the Play branch: a vertical layout manager, listening started
                // before the adapter is attached, and a snap helper.
                recyclerView = (RecyclerView) findViewById(R.id.posts_recycler_view);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager
                        (this, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                adapter.startListening();
                adapter.notifyDataSetChanged();
                recyclerView.setAdapter(adapter);

                snapHelper = new LinearSnapHelper();
                snapHelper.attachToRecyclerView(recyclerView);

            } catch (NullPointerException e){
                Toast.makeText(this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resumes listening for whichever adapters onCreate managed to build. The null checks cover a
     * fragment value that builds no feed, or an exception thrown before assignment.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (adapter_category != null) {
            adapter_category.startListening();
        }
        if (adapter != null) {
            adapter.startListening();
        }
    }

    /**
     * Stops both adapters from receiving database updates while the activity is not visible.
     * onStart resumes them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (adapter_category != null) {
            adapter_category.stopListening();
        }
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus. If nothing has focus, it does nothing.
     */
    private void CloseKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Turns a stored yyMMddHHmmss timestamp into relative text such as "3 hours ago". An
     * unparseable string returns an empty string after printing the stack trace.
     */
    private String CalculateTimeAgo(String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        try {
            // Parsed in the device's default time zone. As SimpleDateFormat does for two-digit
            // years, "yy" is placed within the century that surrounds the current date.
            long time = sdf.parse(timestamp).getTime();
            long now = System.currentTimeMillis();
            // The minute resolution means differences under a minute are not reported in seconds.
            CharSequence ago =
                    DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS);
            return "" + ago;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only when parsing throws a ParseException.
        return "";
    }

    /**
     * Builds a string of the requested length, each character drawn independently from 36 symbols.
     * For length 9 that allows 36^9 combinations, and length 0 returns an empty string.
     */
    public String getRandom(int length) {
        char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // A new Random is created for every character rather than reused across the loop.
            result.append(ALPHANUMERIC[new Random().nextInt(ALPHANUMERIC.length)]);
        }
        return result.toString();
    }

    /**
     * Row holder for both feed modes. Besides the views, it stores the database reference and
     * listener for each live subscription, so onBindViewHolder can remove the previous binding's
     * listener before attaching a new one.
     */
    public class PostsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView Image;
        public CircleImageView ProfImage;
        public TextView Name, Description, show, Location, like_count, comment_count, share_count;
        public ImageButton Share, Comment, LikeTag;
        public RelativeLayout NewLayout;
        public LinearLayout ButtonsLayout;
        public Button Continue;

        /**
         * Each reference is null until the first bind that sets it, and it is assigned together
         * with its matching listener. Checking the listener for null is therefore enough before
         * detaching.
         */
        public DatabaseReference likesRef, sharesRef, commentsRef, tagRef;
        public ValueEventListener likesListener, sharesListener, commentsListener, tagListener;

        /**
         * Receives clicks passed to onClick, and must be set through setListener before onClick
         * runs.
         */
        public ItemClicklistener listener;

        /**
         * Looks up every view once so binds reuse them. Both modes rely on post_layout providing
         * all of these ids.
         */
        public PostsViewHolder(@NonNull View itemView) {
            super(itemView);

            Image = (ImageView) itemView.findViewById(R.id.post_image);
            ProfImage = (CircleImageView) itemView.findViewById(R.id.post_profile_image);
            Name = (TextView) itemView.findViewById(R.id.post_name);
            Location = (TextView) itemView.findViewById(R.id.post_details);
            Description = itemView.findViewById(R.id.post_description);
            show = itemView.findViewById(R.id.post_text);
            like_count = itemView.findViewById(R.id.post_like_count);
            comment_count = itemView.findViewById(R.id.post_comments_count);
            share_count = itemView.findViewById(R.id.post_share_count);
            Continue = itemView.findViewById(R.id.post_continue);
            NewLayout = itemView.findViewById(R.id.new_post_layout);
            ButtonsLayout = itemView.findViewById(R.id.post_buttons_layout);

            Share = itemView.findViewById(R.id.post_tag_share);
            LikeTag = itemView.findViewById(R.id.post_like);
            Comment = itemView.findViewById(R.id.post_comments);

        }

        /**
         * Installs the callback that onClick forwards to.
         */
        public void setListener(ItemClicklistener listener){
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // Forwards the view and the holder's current adapter position, with false as the third
            // argument. The position can be RecyclerView.NO_POSITION while the adapter has updates
            // waiting.
            listener.onClick(view, getAdapterPosition(), false);
        }
    }
}
