/*
 * Runs a name-prefix search over the current user's country's products and posts in the Firebase
 * Realtime Database and shows matches in two lists. A search click first reads products once to
 * decide what to show, then after a delay reads posts the same way. The rows themselves come from
 * FirebaseRecyclerAdapters built in SearchForProducts and SearchForPosts over the same prefix
 * query. Product rows can be saved to a wish list, and post rows add like, share, bid and
 * link-visit actions that write per-user markers. One ProgressDialog and two Boolean flags are
 * shared by these row actions.
 */
package com.zenneza.cloudmarkets;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.zenneza.cloudmarkets.Fragments.PlayFragment;
import com.zenneza.cloudmarkets.Fragments.StoreFragment;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class SearchActivity extends AppCompatActivity {

    /**
     * Nothing is the empty-result message, shown only when neither products nor posts match. The
     * two headers are shown or hidden separately, each by its own result.
     */
    private TextView Nothing,ProductHeader,resultsTxt,PostsHeader,Cloud;
    private ImageButton SearchBtn,Back;
    private EditText SearchText;
    /**
     * Products and Play are fixed to the user's country in onCreate, so results only come from
     * that country's node. Users is read per row to fill in the sender's details.
     */
    private DatabaseReference ProductsRef,PostsRef,UsersRef;
    /**
     * One progress dialog reused by the wish-list, share and visit actions. Each action sets its
     * own message before show(), and the share and visit paths dismiss it after starting the
     * outside activity.
     */
    private ProgressDialog loadingBar;
    /**
     * Set on a Share or Visit click and cleared by the one-off read that click adds, so each click
     * records one share or visit. The Share and Visit flows both use this one flag.
     */
    private Boolean processShare= false;

    /**
     * Same one-shot guard for the Like toggle.
     */
    private Boolean processLike= false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        SearchText = (EditText) findViewById(R.id.search_activity_input);
        SearchBtn = (ImageButton) findViewById(R.id.search_activity_btn);
        ProductHeader = (TextView) findViewById(R.id.search_products_text);
        PostsHeader = (TextView) findViewById(R.id.search_posts_text);
        resultsTxt = (TextView) findViewById(R.id.search_results_txt);
        Nothing = (TextView) findViewById(R.id.search_nothings);
        Back = (ImageButton) findViewById(R.id.search_back);
        Cloud = (TextView) findViewById(R.id.search_cloud);

        // Tapping the cloud label posts a fixed notification titled Cloud Compass on the channel
        // whose id is CHANNEL_ID.
        Cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SearchActivity.this, "CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_cloud)
                        .setContentTitle("Cloud Compass")
                        .setContentText("Notifications test")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                // From Android O a notification is only shown if its channel exists, so the
                // channel is created before notify. Calling this again on later taps with the same
                // id does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel("CHANNEL_ID", "Background service", importance);
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(channel);
                }

                // notify uses the fixed id 0, so each tap replaces the earlier notification rather
                // than stacking a new one.
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SearchActivity.this);
                // notificationId is a unique int for each notification that you must define
                notificationManager.notify(0, mBuilder.build());
            }
        });

        loadingBar = new ProgressDialog(this);

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Prevalent.currentOnlineUser must not be null when the activity is created, because these
        // paths call getCountry() on it. The country is read once here, so every search on this
        // screen uses the node chosen at creation.
        ProductsRef= FirebaseDatabase.getInstance().getReference()
                .child("Products").child(Prevalent.currentOnlineUser.getCountry());

        PostsRef= FirebaseDatabase.getInstance().getReference()
                .child("Play").child(Prevalent.currentOnlineUser.getCountry());

        UsersRef= FirebaseDatabase.getInstance().getReference().child("Users");

        // A search click keeps its own query text, so a later click starts fresh reads and
        // replaces the adapters without affecting callbacks that are already queued.
        SearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The text is used exactly as typed, with no trimming or case folding. So 'Cam'
                // and 'cam' query different ranges, and a trailing space becomes part of the
                // prefix. The anonymous callbacks below can capture this local because it is never
                // reassigned.
                String search = SearchText.getText().toString();
                CloseKeyboard();
                // The results line is shown before any read returns, so it names the query even
                // while the lists are still empty or still show the previous results.
                resultsTxt.setVisibility(View.VISIBLE);
                resultsTxt.setText("Search Results For \"" + search + "\"");

                ProductsRef.orderByChild("name").startAt(search).endAt(search + "\uf8ff")

                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                // exists() is true when at least one product name falls inside the
                                // range.
                                if (dataSnapshot.exists()) {

                                    ProductHeader.setVisibility(View.VISIBLE);
                                    Nothing.setVisibility(View.GONE);

                                            // The products grid is attached only when products
                                            // matched; a search that finds none empties it below.
                                            SearchForProducts(search);

                                            // Posts are checked 1200 ms after this point, while
                                            // SearchForProducts attaches its grid after 500 ms.
                                            // Both are queued on the same main-thread Handler, so
                                            // the products grid is set up before the posts read
                                            // starts.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // This is the same name-prefix range as above,
                                                    // applied to the Play node for this country.
                                                    PostsRef.orderByChild("name").startAt(search).endAt(search + "\uf8ff")

                                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                                    // In this branch products were found, so Nothing
                                                                    // stays hidden whatever the posts result is.
                                                                    if (dataSnapshot.exists()) {

                                                                        PostsHeader.setVisibility(View.VISIBLE);

                                                                        SearchForPosts(search);

                                                                    } else {

                                                                        // Clearing the adapter removes rows left from an
                                                                        // earlier search. Without it, the old posts would
                                                                        // still show beneath the new products.
                                                                        PostsHeader.setVisibility(View.GONE);
                                                                        ((RecyclerView) findViewById(R.id.search_posts_recycler_view)).setAdapter(null);

                                                                        Toast.makeText(SearchActivity.this, "No posts found for search", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancelled(@NonNull DatabaseError databaseError) {


                                                                }
                                                            });
                                                }
                                            },1200);

                                        }
                                else {

                                    // No product name starts with the query. The header is hidden
                                    // and the grid adapter is cleared, so rows from a previous
                                    // search do not remain.
                                    ProductHeader.setVisibility(View.GONE);
                                    ((RecyclerView) findViewById(R.id.search_products_recycler_view)).setAdapter(null);

                                    Toast.makeText(SearchActivity.this, "No products found for search", Toast.LENGTH_SHORT).show();

                                    // This is the same delayed posts check as above. Here a miss
                                    // on posts means nothing matched at all, so this branch is the
                                    // only place the Nothing message appears.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            PostsRef.orderByChild("name").startAt(search).endAt(search + "\uf8ff")

                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                            if (dataSnapshot.exists()) {

                                                                PostsHeader.setVisibility(View.VISIBLE);
                                                                // Nothing is hidden again because an earlier empty
                                                                // search may have left it visible.
                                                                Nothing.setVisibility(View.GONE);

                                                                SearchForPosts(search);

                                                            } else {

                                                                // The appear animation plays every time an empty
                                                                // search reaches here, even if Nothing was already
                                                                // showing.
                                                                Animation appear = AnimationUtils.loadAnimation(SearchActivity.this, R.anim.appear);
                                                                Nothing.startAnimation(appear);
                                                                Nothing.setVisibility(View.VISIBLE);
                                                                PostsHeader.setVisibility(View.GONE);
                                                                ((RecyclerView) findViewById(R.id.search_posts_recycler_view)).setAdapter(null);

                                                                Toast.makeText(SearchActivity.this, "No posts found for search", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                            // The toast shows the text of the DatabaseException
                                                            // built from the error, including its message.
                                                            Toast.makeText(SearchActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                                                        }
                                                    });
                                        }
                                    },1200);

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                // The toast shows the text of the exception built from the failed
                                // products read. When this read fails, no posts read is scheduled.
                                Toast.makeText(SearchActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                            }
                        });
            }

        });
    }

    /**
     * Hides the soft keyboard using the window token of whichever view has focus. If no view has
     * focus, there is no token, and nothing happens. The search click calls it before filling the
     * results.
     */
    private void CloseKeyboard()    {//works for Activity

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }


    /**
     * Attaches, 500 ms after being called, a live adapter over this country's products whose name
     * starts with search, shown in a two-column grid. Because startListening is called, the grid
     * follows later changes to matching products. Each call makes a new adapter, and setAdapter
     * replaces the one from the previous search.
     */
    private void SearchForProducts(final String search)    {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Posts model class is reused for products: each child under the country node
                // is mapped onto it by Firebase's class mapping.
                FirebaseRecyclerOptions<Posts> options =
                        new FirebaseRecyclerOptions.Builder<Posts>()
                                .setQuery(ProductsRef.orderByChild("name").startAt(search).endAt(search + "\uf8ff"), Posts.class)
                                .build();

                FirebaseRecyclerAdapter<Posts, StoreFragment.ProductsViewHolder> adapter =
                        new FirebaseRecyclerAdapter<Posts, StoreFragment.ProductsViewHolder>(options) {
                            @Override
                            protected void onBindViewHolder(@NonNull StoreFragment.ProductsViewHolder holder, int position, @NonNull final Posts model) {

                                // Picasso is first told to use its cache only
                                // (NetworkPolicy.OFFLINE). If the image is not cached, onError
                                // loads it again from the network, so cached images appear without
                                // a download.
                                Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.Image, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(Exception e) {

                                        Picasso.get().load(model.getImage()).into(holder.Image);

                                    }
                                });
                                // For example, a product named Lamp with a price of 20 shows as
                                // 'Lamp - $20'.
                                holder.Name.setText(model.getName() + " - $" + model.getPrice());

                                // Each bind reads the sender's user node once, keyed by
                                // model.getSender(). Nothing is cached, so scrolling back to a row
                                // reads it again.
                                UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // When the sender has no user record, neither the profile
                                        // image nor the description is set on this bind.
                                        if (dataSnapshot.exists()) {

                                            String city = dataSnapshot.child("city").getValue(String.class);
                                            String image = dataSnapshot.child("image").getValue(String.class);
                                            String name = dataSnapshot.child("name").getValue(String.class);

                                            // An empty or missing image URL falls back to the
                                            // bundled profile drawable.
                                            if (!TextUtils.isEmpty(image)) {

                                                Glide.with(SearchActivity.this)
                                                        .asBitmap()
                                                        .load(image)
                                                        .into(holder.ProfileImage);

                                            } else {
                                                holder.ProfileImage.setImageResource(R.drawable.profile);
                                            }


                                            // The description reads 'name • city'. A missing field
                                            // appears as the text null, because Java string
                                            // concatenation turns null into "null".
                                            holder.Description.setText(name+" \u2022 "+city);
                                        }

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                        Toast.makeText(SearchActivity.this, "" + databaseError.getDetails(), Toast.LENGTH_SHORT).show();

                                    }
                                });

                                // Tapping a product opens SpotlightActivity with the pid and
                                // category extras.
                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(SearchActivity.this, SpotlightActivity.class);
                                        intent.putExtra("pid", model.getPid());
                                        intent.putExtra("category",model.getCategory());
                                        startActivity(intent);

                                    }
                                });

                                final String post_key = model.getPid();

                                holder.setTag(post_key);

                                // The tag button asks for confirmation, then copies the product's
                                // fields into the current user's wish list under
                                // Tag/<phone>/<pid>.
                                holder.Tag.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        DatabaseReference TagRef = FirebaseDatabase.getInstance().getReference().child("Tag");

                                        // The try covers only building and showing the dialog. The
                                        // database write runs later from the button callback,
                                        // outside it.
                                        try {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this);
                                            dialog.setTitle("Add " + model.getName() + " to my wish list");

                                            dialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // The progress dialog cannot be dismissed by an
                                                    // outside touch. It is closed in the completion
                                                    // callback below.
                                                    loadingBar.setMessage("adding to wish list...");
                                                    loadingBar.setCanceledOnTouchOutside(false);
                                                    loadingBar.show();

                                                    // Copies six fields from the model. The entry is
                                                    // keyed by pid, so saving the same product twice
                                                    // rewrites one entry instead of adding a second.
                                                    final HashMap<String, Object> Map = new HashMap<>();
                                                    Map.put("pid", model.getPid());
                                                    Map.put("image", model.getImage());
                                                    Map.put("name", model.getName());
                                                    Map.put("category", model.getCategory());
                                                    Map.put("sender", model.getSender());
                                                    Map.put("price", model.getPrice());

                                                    // updateChildren merges these six keys into the node
                                                    // and leaves any other keys already stored under it
                                                    // untouched.
                                                    TagRef.child(Prevalent.currentOnlineUser.getPhone())
                                                            .child(model.getPid())
                                                            .updateChildren(Map)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                    // On success, the toast is shown and both dialogs
                                                                    // close. The dialog here is the DialogInterface
                                                                    // passed to onClick, not the outer builder.
                                                                    if (task.isSuccessful()) {

                                                                        Toast.makeText(SearchActivity.this, model.getName()+ " saved successfully to your wishlist...", Toast.LENGTH_SHORT).show();

                                                                        dialog.dismiss();
                                                                        loadingBar.dismiss();
                                                                    }
                                                                }
                                                            });

                                                }
                                            });

                                            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.dismiss();

                                                }
                                            });

                                            dialog.show();

                                        } catch (DatabaseException ex) {

                                            Toast.makeText(SearchActivity.this, "" + ex.getCause(), Toast.LENGTH_SHORT).show();

                                        } catch (Exception ex) {

                                            Toast.makeText(SearchActivity.this, "" + ex.getCause(), Toast.LENGTH_SHORT).show();

                                        }

                                    }
                                });
                            }

                            @NonNull
                            @Override
                            public StoreFragment.ProductsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

                                // Rows inflate products_layout into StoreFragment's
                                // ProductsViewHolder. That holder must expose Image, Name,
                                // ProfileImage, Description and Tag for the binding above.
                                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.products_layout, viewGroup, false);
                                StoreFragment.ProductsViewHolder holder = new StoreFragment.ProductsViewHolder(view);
                                return holder;
                            }
                        };

                // Products use a vertical grid with two columns.
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_products_recycler_view);
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(SearchActivity.this, 2, GridLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);

                // startListening starts the query listener that feeds rows, and setAdapter puts
                // them on screen. notifyDataSetChanged then redraws whatever has loaded so far.
                adapter.startListening();
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        },500);
    }



    /**
     * Attaches a live list of this country's posts whose name starts with search, with no delay.
     * Each bound row loads its image and sender details and wires like and share. It also wires
     * either bid actions with an offer count, or a link action with a live visit count, depending
     * on the category.
     */
    private void SearchForPosts(final String search) {

        try {

            // This is the same prefix range used by the posts existence check, so the list shows
            // the posts that check found, plus later changes.
            FirebaseRecyclerOptions<Posts> options =
                    new FirebaseRecyclerOptions.Builder<Posts>()
                            .setQuery(PostsRef.orderByChild("name").startAt(search).endAt(search + "\uf8ff"), Posts.class)
                            .build();

            FirebaseRecyclerAdapter<Posts, PlayFragment.MarketViewHolder> adapter =
                    new FirebaseRecyclerAdapter<Posts, PlayFragment.MarketViewHolder>(options) {
                        // The visit-count listener each row holds, removed when the row is bound again.
                        final HashMap<PlayFragment.MarketViewHolder, DatabaseReference> CountRefs = new HashMap<>();
                        // Runs in parallel with CountRefs and holds the listener object returned
                        // by addValueEventListener. removeEventListener needs both the reference
                        // and that exact listener.
                        final HashMap<PlayFragment.MarketViewHolder, ValueEventListener> CountListeners = new HashMap<>();

                        @Override
                        protected void onBindViewHolder(@NonNull PlayFragment.MarketViewHolder holder, int position, @NonNull final Posts model) {

                            // This runs first on every bind. A recycled holder may still have a
                            // live visit listener from the post it showed before, and removing it
                            // stops that post's count from overwriting this row. Both map entries
                            // are removed together, so the maps stay in step. Quick Sell rows
                            // register nothing, so after this they hold no listener.
                            if (CountListeners.containsKey(holder)) CountRefs.remove(holder).removeEventListener(CountListeners.remove(holder));

                            // As with products, the cached copy is tried first and the network is
                            // used only when the cache misses.
                            Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.Image, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {

                                    Picasso.get().load(model.getImage()).into(holder.Image);

                                }
                            });

                            holder.Name.setText(model.getName());

                            // The time text is computed before the user read so the callback below
                            // can use it. An unparsable time gives an empty string, which leaves
                            // an empty slot between the bullets.
                            String timeAgo = CalculateTimeAgo(model.getTime());


                            // Each bind reads the sender's user node once. The details line is
                            // only set when that record exists.
                            UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    if (dataSnapshot.exists()) {

                                        String city = dataSnapshot.child("city").getValue(String.class);
                                        String image = dataSnapshot.child("image").getValue(String.class);
                                        String name = dataSnapshot.child("name").getValue(String.class);
                                        String profile = dataSnapshot.child("profile").getValue(String.class);
                                        String status = dataSnapshot.child("status").getValue(String.class);

                                        // An empty or missing image URL falls back to the bundled
                                        // profile drawable.
                                        if (!TextUtils.isEmpty(image)) {

                                            Glide.with(SearchActivity.this)
                                                    .asBitmap()
                                                    .load(image)
                                                    .into(holder.ProfileImage);
                                        } else {

                                            holder.ProfileImage.setImageResource(R.drawable.profile);
                                        }

                                        // For example, an empty profile with status Available
                                        // gives 'name • city • 5 minutes ago • Available'. When
                                        // profile is non-empty, it takes the place of status.
                                        if(!TextUtils.isEmpty(profile)) {

                                            holder.ProfileDetails.setText(name + " \u2022 " + city + " \u2022 " + timeAgo + " \u2022 " + profile);

                                        }
                                        else {

                                            holder.ProfileDetails.setText(name + " \u2022 " + city + " \u2022 " + timeAgo + " \u2022 " + status);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                    Toast.makeText(SearchActivity.this, "" + databaseError.getDetails(), Toast.LENGTH_SHORT).show();

                                }
                            });


                            final String post_key = model.getPid();

                            holder.setLikeBtn(post_key);
                            holder.setShareBtn(post_key);

                            // Toggles the like. It reads Likes/<pid> once, then writes a true
                            // marker under the user's phone if it is absent, or removes it if
                            // present. So two taps return the post to not liked.
                            holder.Like.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    final DatabaseReference LikesRef = FirebaseDatabase.getInstance().getReference().child("Likes").child(post_key);

                                    // The flag is set before the read so the callback runs its
                                    // branch, and the callback clears it. The flag is a field, so
                                    // all rows share it.
                                    processLike= true;

                                    LikesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            if(processLike.equals(true))    {

                                                // Only whether the phone key is present decides the
                                                // toggle, not the value stored under it.
                                                if(!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone()))    {

                                                    LikesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                    processLike= false;

                                                }
                                                else    {

                                                    LikesRef.child(Prevalent.currentOnlineUser.getPhone()).removeValue();
                                                    processLike= false;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                            Toast.makeText(SearchActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }


                            });


                            // Every tap opens the share chooser. The Shares/<pid>/<phone> marker
                            // is written only on this user's first share, so the children of
                            // Shares/<pid> count distinct sharers.
                            holder.Share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    loadingBar.setMessage("loading share...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();

                                    final DatabaseReference SharesRef = FirebaseDatabase.getInstance().getReference().child("Shares").child(post_key);

                                    processShare= true;

                                    SharesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            if(processShare.equals(true))    {

                                                if(!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone()))    {

                                                    SharesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                    processShare= false;

                                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                                    // The shared text is 'Check out the ' + name + ' @ '
                                                    // + url. A null url appears as null.
                                                    String shareBody = "Check out the "+model.getName()+" @ "+model.getUrl();
                                                    sharingIntent.setType("text/plain");
                                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                                    startActivity(Intent.createChooser(sharingIntent, "Share via"));

                                                    // The progress dialog closes right after the chooser
                                                    // is started.
                                                    loadingBar.dismiss();

                                                }
                                                else    {

                                                    // The user already shared this post, so no marker is
                                                    // written. The chooser still opens with the same
                                                    // text.
                                                    processShare= false;

                                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                                    String shareBody = "Check out the "+model.getName()+" @ "+model.getUrl();
                                                    sharingIntent.setType("text/plain");
                                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                                    startActivity(Intent.createChooser(sharingIntent, "Share via"));

                                                    loadingBar.dismiss();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                            Toast.makeText(SearchActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }
                            });


                            // The category decides the row type. 'Quick Sell' posts get bid
                            // actions and an offer count, and every other category gets a link
                            // action and a live visit count. The comparison is exact and
                            // case-sensitive.
                            if(model.getCategory().equals("Quick Sell"))    {

                                // The gavel icon marks the bid action. BidUrlCount shows offers in
                                // this branch.
                                holder.BidUrl.setImageResource(R.drawable.ic_gavel);

                                holder.BidUrl.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent= new Intent(SearchActivity.this, BidActivity.class);
                                        intent.putExtra("pid",model.getPid());
                                        startActivity(intent);

                                    }
                                });

                                // Both the gavel and the whole row open BidActivity for this pid.
                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent= new Intent(SearchActivity.this, BidActivity.class);
                                        intent.putExtra("pid",model.getPid());
                                        startActivity(intent);

                                    }
                                });


                                // Reads the whole Bid/Offers node once per bind and counts only this
                                // post's children.
                                DatabaseReference BidRef = FirebaseDatabase.getInstance().getReference().child("Bid").child("Offers");

                                // The read happens once, so the offer count does not change while
                                // the row stays on screen.
                                BidRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // For example, three children under Bid/Offers/<pid> show
                                        // 3, and a missing node shows 0. A bidstatus of Sold shows
                                        // Sold in both cases, whatever the count.
                                        if (dataSnapshot.child(model.getPid()).exists()) {
                                            int bcount = (int) dataSnapshot.child(model.getPid()).getChildrenCount();

                                            if(model.getBidstatus().equals("Sold")) {
                                                holder.BidUrlCount.setText("Sold");
                                            }
                                            else    {
                                                holder.BidUrlCount.setText(String.valueOf(bcount));
                                            }
                                        }
                                        else   {
                                            if(model.getBidstatus().equals("Sold")) {
                                                holder.BidUrlCount.setText("Sold");
                                            }
                                            else    {
                                                holder.BidUrlCount.setText("0");
                                            }
                                        }

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                        Toast.makeText(SearchActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();


                                    }
                                });

                            }
                            else   {

                                // The link icon marks the visit action. BidUrlCount shows visits
                                // in this branch.
                                holder.BidUrl.setImageResource(R.drawable.ic_link_white_24);

                                // Tapping the row opens PostActivity with the pid and fragment set
                                // to Play.
                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(SearchActivity.this, PostActivity.class);
                                        intent.putExtra("pid", model.getPid());
                                        intent.putExtra("fragment", "Play");
                                        startActivity(intent);
                                    }
                                });


                                // The link button first shows a confirmation dialog. The URL opens
                                // only after Continue is pressed.
                                holder.BidUrl.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                                        // The layout is inflated with a null parent, so the dialog
                                        // supplies the layout parameters for its content.
                                        View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description, null);

                                        // These locals shadow the activity's Cloud field inside
                                        // this listener. The Cloud set below is the dialog's text
                                        // view.
                                        TextView Topic, Description, Cloud;
                                        Button Book;

                                        Topic = (TextView) mView.findViewById(R.id.dialog_room_topic);
                                        Cloud = (TextView) mView.findViewById(R.id.dialog_description_room_text);
                                        Description = (TextView) mView.findViewById(R.id.dialog_room_description);
                                        Book = (Button) mView.findViewById(R.id.dialog_room_book);

                                        Cloud.setText("Play");
                                        Topic.setText("Visit " + model.getName() + "?");
                                        Description.setText("Press CONTINUE to go to network");
                                        Book.setText("Continue");

                                        Book.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                loadingBar.setMessage("loading url...");
                                                loadingBar.setCanceledOnTouchOutside(false);
                                                loadingBar.show();

                                                final DatabaseReference VisitsRef = FirebaseDatabase.getInstance().getReference().
                                                        child("Visits").child(model.getPid());

                                                // This is the same processShare flag the Share
                                                // button uses. One flag guards both flows.
                                                processShare= true;

                                                VisitsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                        if(processShare.equals(true))    {

                                                            // As with sharing, the visit marker is written only
                                                            // on this phone's first visit, while the URL opens
                                                            // every time.
                                                            if(!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone()))    {

                                                                VisitsRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);
                                                                processShare= false;

                                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                // The post's url string is parsed and handed to
                                                                // ACTION_VIEW. Which app opens it depends on the
                                                                // URI's scheme.
                                                                intent.setData(Uri.parse(model.getUrl()));
                                                                startActivity(intent);

                                                                loadingBar.dismiss();
                                                            }
                                                            else    {
                                                                processShare= false;

                                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                intent.setData(Uri.parse(model.getUrl()));
                                                                startActivity(intent);

                                                                loadingBar.dismiss();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                        Toast.makeText(SearchActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                                    }
                                                });

                                            }
                                        });

                                        // The custom view is set before create(). The dialog stays
                                        // open after Continue, because nothing here dismisses it.
                                        builder.setView(mView);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                });

                                // Unlike the offer count, the visit count uses a persistent
                                // listener. It updates on screen as other users visit, and right
                                // after this user's own first visit.
                                DatabaseReference VisitRef = FirebaseDatabase.getInstance().getReference().child("Visits");

                                // Registered here and removed on this holder's next bind by the
                                // check at the top of onBindViewHolder.
                                CountRefs.put(holder, VisitRef.child(model.getPid()));
                                CountListeners.put(holder, VisitRef.child(model.getPid()).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        if (dataSnapshot.exists()) {

                                            // The count is the number of distinct visitor keys.
                                            // For example, markers from two users show 2, and
                                            // after a third user presses Continue the listener
                                            // fires again and shows 3.
                                            int vcount = (int) dataSnapshot.getChildrenCount();

                                            holder.BidUrlCount.setText(String.valueOf(vcount));

                                        } else {

                                            holder.BidUrlCount.setText("0");

                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                        Toast.makeText(SearchActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                                    }
                                }));

                            }
                        }
                        @NonNull
                        @Override
                        public PlayFragment.MarketViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

                            // Rows inflate market_layout into PlayFragment's MarketViewHolder.
                            // That holder must expose the fields used in the binding above.
                            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.market_layout, viewGroup, false);
                            PlayFragment.MarketViewHolder holder = new PlayFragment.MarketViewHolder(view);
                            return holder;
                        }
                    };

            // Posts use a vertical single-column list.
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_posts_recycler_view);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // The listener starts before the adapter is attached, as in the products grid.
            adapter.startListening();
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } catch (NullPointerException ex) {

            // Only exceptions thrown while building or attaching the adapter reach these handlers.
            // The row callbacks run later, outside this try.
            Toast.makeText(SearchActivity.this, "" + ex.getCause(), Toast.LENGTH_SHORT).show();
        } catch (Exception r) {

            Toast.makeText(SearchActivity.this, "" + r.getCause(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses a twelve-digit timestamp made of two-digit year, month, day, hour, minute and second,
     * read in the device's default time zone. It returns the span from then to now as text such as
     * '3 hours ago'. An unparsable string returns an empty string.
     */
    private String CalculateTimeAgo(String uploadtime) {

        String timeago;

        // A new SimpleDateFormat is made on each call, so no instance of this non-thread-safe
        // class is shared between calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

        try {

            // SimpleDateFormat's default rule places a two-digit year within about 80 years before
            // and 20 years after the current date.
            long time = sdf.parse(uploadtime).getTime();

            long now = System.currentTimeMillis();

            // MINUTE_IN_MILLIS is the minimum resolution, so spans shorter than a minute are never
            // expressed in seconds.
            CharSequence ago = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS);

            timeago = ago + "";

            return timeago;

        } catch (ParseException e) {

            // The stack trace only goes to the log. Callers get the empty string below.
            e.printStackTrace();

        }

        return "";
    }
}
