/*
 * Shows one seller's products from the current user's country and lets the user add any of them to
 * their basket with a chosen quantity and notes. onCreate wires the basket and back buttons, then
 * after a 300 ms delay builds a FirebaseRecyclerAdapter. The query selects Products/<country>
 * entries whose sender matches the "sender" extra. For each row, onBindViewHolder fills in the
 * name, price, image, basket state and the seller's profile, and attaches two click handlers that
 * open the same quantity dialog. The dialog writes Basket/<phone>/<pid> first and My
 * Shops/<phone>/<sender> only after that succeeds. The lifecycle methods start and stop the
 * adapter once it exists, and each ProductsViewHolder keeps one live basket listener, which it
 * swaps when the row is bound to another product.
 */
package com.zenneza.cloudmarkets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Interface.ItemClicklistener;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class StoreActivity extends AppCompatActivity
{
    private ImageButton Back;

    /**
     * Seller id taken from the launching intent. It filters the product query, keys the Users
     * profile lookup and the My Shops entry, is stored in each basket item and is forwarded to
     * BasketActivity.
     */
    private String sender;

    private RecyclerView recyclerView;

    /**
     * Null until the delayed runnable in onCreate runs, which is why onStart, onResume and onStop
     * all check it before use.
     */
    private FirebaseRecyclerAdapter<Posts, StoreActivity.ProductsViewHolder> adapter;

    /**
     * One progress dialog shared by every quantity dialog's Add button. It is shown before the
     * basket write and dismissed in each of the three completion branches.
     */
    private ProgressDialog loadingBar;

    /**
     * ProductsRef is Products/<current user's country>. BasketRef and UsersRef are the Basket and
     * Users roots, which the code keys below by the user's phone and by sender.
     */
    private DatabaseReference ProductsRef, UsersRef, BasketRef;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        Back = findViewById(R.id.store_back);
        // getStringExtra returns null when the intent has no "sender" extra; every later use of
        // sender takes whatever value arrives here.
        sender = getIntent().getStringExtra("sender");

        recyclerView = findViewById(R.id.store_activity_products_recycler_view);

        loadingBar = new ProgressDialog(this);

        // Prevalent.currentOnlineUser must already be set when this screen opens. Its country
        // picks the product branch here, and its phone keys every basket and shop path below.
        ProductsRef = FirebaseDatabase.getInstance().getReference().child("Products").child(Prevalent.currentOnlineUser.getCountry());
        BasketRef = FirebaseDatabase.getInstance().getReference().child("Basket");
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        FloatingActionButton Basket = findViewById(R.id.fab_store);
        Basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The same sender extra is passed on, so BasketActivity receives the seller id
                // this screen was opened with.
                Intent intent = new Intent(StoreActivity.this, BasketActivity.class);
                intent.putExtra("sender",sender);
                startActivity(intent);
            }
        });

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Goes to HomeActivity with the string extra index "2" and finishes this screen,
                // so Back does not leave it on the task's back stack.
                Intent intent = new Intent(StoreActivity.this, HomeActivity.class);
                intent.putExtra("index", "2");
                startActivity(intent);
                finish();
            }
        });

        try
        {

            // The product list for this seller is set up after a short delay
            new Handler().postDelayed(new Runnable() {
                // The Handler was created on the main thread, so this runs there after onCreate
                // has returned. By then onStart and onResume may already have run and found
                // adapter null, which is why startListening is called at the end of this method.
                @Override
                public void run() {

                    // Matches children of Products/<country> whose "sender" field equals sender
                    // and maps each to Posts. For example, with sender "S1", only posts with
                    // sender "S1" become rows, in the order the query returns them.
                    FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(ProductsRef.orderByChild("sender").equalTo(sender), Posts.class).build();
                    adapter = new FirebaseRecyclerAdapter<Posts, ProductsViewHolder>(options)
                    {

                        @Override
                        protected void onBindViewHolder(@NonNull final ProductsViewHolder holder, int position, @NonNull final Posts model)
                        {

                            // The title joins name and price, so name "Rice" with price "5" shows
                            // "Rice - US$5".
                            holder.Name.setText(model.getName() +" - US$"+model.getPrice());

                            // Tries Picasso's offline cache first. onSuccess needs nothing more,
                            // and onError loads the same image again with the default network
                            // policy.
                            Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.Image, new com.squareup.picasso.Callback()
                            {
                                @Override
                                public void onSuccess()
                                {

                                }

                                @Override
                                public void onError(Exception e)
                                {
                                    Picasso.get().load(model.getImage()).into(holder.Image);
                                }
                            });

                            // This one-off read and setBasket below both write Basket and
                            // BasketCount for the same product, with the same icon and count;
                            // setBasket keeps them current.
                            BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot)
                                {
                                    // A missing node means the product isn't in the basket. The
                                    // row is reset to the plain icon and "0" because holders are
                                    // recycled and might still show another product's state.
                                    if(snapshot.exists())
                                    {
                                        String quantity = snapshot.child("quantity").getValue(String.class);

                                        holder.Basket.setImageResource(R.drawable.ic_basket_orange);
                                        holder.BasketCount.setText(quantity);
                                    }else
                                        {
                                            holder.Basket.setImageResource(R.drawable.ic_basket);
                                            holder.BasketCount.setText("0");
                                        }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error)
                                {
                                    Toast.makeText(StoreActivity.this, ""+error.toException(), Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The product id keys both this row's live basket listener and the
                            // basket entry the dialogs write.
                            final String post_key = model.getPid();

                            // Drops the listener from whatever product this holder showed before
                            // and watches this product instead, so the icon and count follow later
                            // basket changes.
                            holder.setBasket(post_key);

                            // Root of My Shops. The Add handlers write My Shops/<phone>/<sender>
                            // under it after a successful basket write.
                            final DatabaseReference ShopRef = FirebaseDatabase.getInstance().getReference().child("My Shops");

                            // Tapping the basket icon opens the quantity dialog for this row's
                            // product. A row tap further down opens an identical dialog.
                            holder.Basket.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    final Animation appear = AnimationUtils.loadAnimation(StoreActivity.this, R.anim.appear_fast);
                                    holder.Basket.startAnimation(appear);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(StoreActivity.this);
                                    // A fresh view is inflated on every click, so the views
                                    // captured by the handlers below belong only to this dialog
                                    // instance.
                                    final View mView = getLayoutInflater().inflate(R.layout.dialog_basket, null);

                                    final EditText Notes = mView.findViewById(R.id.dialog_basket_notes);

                                    final TextView Name = mView.findViewById(R.id.dialog_basket_name);
                                    final TextView Price = mView.findViewById(R.id.dialog_basket_price);
                                    final TextView Quantity = mView.findViewById(R.id.dialog_basket_quantity);

                                    final ImageButton Less = mView.findViewById(R.id.less_button);
                                    final ImageButton More = mView.findViewById(R.id.more_button);
                                    final Button Add = mView.findViewById(R.id.dialog_basket_btn);

                                    // A one-time read that prefills Quantity and Notes with the
                                    // stored values.
                                    BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot)
                                        {
                                            // If the product is already in the basket, the stored
                                            // quantity and notes prefill the dialog, so Add
                                            // overwrites them. Otherwise the quantity starts at
                                            // "1" and the notes stay empty.
                                            if(snapshot.exists())
                                            {
                                                String quantity = snapshot.child("quantity").getValue(String.class);
                                                String description = snapshot.child("description").getValue(String.class);

                                                Quantity.setText(quantity);
                                                Notes.setText(description);
                                            }
                                            else
                                                {
                                                    Quantity.setText("1");
                                                }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error)
                                        {
                                            Toast.makeText(StoreActivity.this, ""+error.toException(), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // Price label, for example "Price : US$5" for price "5".
                                    Price.setText("Price : US$"+model.getPrice());
                                    Name.setText(model.getName());

                                    // The quantity floor is 1. At "1" the button is disabled and a
                                    // toast is shown. Above 1 it decrements, so "3" becomes "2".
                                    // More re-enables the button.
                                    Less.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            if(Quantity.getText().toString().equals("1"))
                                            {
                                                Less.setEnabled(false);
                                                Toast.makeText(StoreActivity.this, "you can not get zero(0) items", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(Integer.valueOf(Quantity.getText().toString()) > 1)
                                            {
                                                Less.setEnabled(true);
                                                int getValue = Integer.valueOf(Quantity.getText().toString()) -1;

                                                Quantity.setText(String.valueOf(getValue));
                                            }
                                        }
                                    });

                                    More.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // Parses the displayed text, so Quantity must hold
                                            // digits; Integer.valueOf throws NumberFormatException
                                            // otherwise. For example, "2" becomes "3".
                                            int setValue = Integer.valueOf(Quantity.getText().toString()) +1;

                                            Quantity.setText(String.valueOf(setValue));
                                            Less.setEnabled(true);
                                        }
                                    });

                                    Add.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // The progress dialog ignores touches outside it, so
                                            // it stays up until one of the completion branches
                                            // dismisses it.
                                            loadingBar.setMessage("adding product to basket...");
                                            loadingBar.setCanceledOnTouchOutside(false);
                                            loadingBar.show();

                                            // The entry copies the product's fields plus the
                                            // user's notes and chosen quantity. Quantity is stored
                                            // as the displayed string, which matches how it is
                                            // read back with getValue(String.class).
                                            HashMap<String, Object> Map = new HashMap<>();
                                            Map.put("category", model.getCategory());
                                            Map.put("image", model.getImage());
                                            Map.put("name", model.getName());
                                            Map.put("description", Notes.getText().toString());
                                            Map.put("pid", model.getPid());
                                            Map.put("price", model.getPrice());
                                            Map.put("quantity", Quantity.getText().toString());
                                            Map.put("sender", sender);

                                            // updateChildren merges these keys into
                                            // Basket/<phone>/<pid>, creating the node if needed.
                                            // Adding the same product again replaces its quantity
                                            // and notes rather than adding to them.
                                            BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task)
                                                {
                                                    // The shop entry is written only after the basket
                                                    // update succeeded.
                                                    if (task.isSuccessful())
                                                    {
                                                        // The My Shops entry is keyed by sender, so adding
                                                        // several products from this seller keeps updating
                                                        // one node with the same value.
                                                        HashMap<String, Object> StoreMap = new HashMap<>();
                                                        StoreMap.put("sender", sender);

                                                        ShopRef.child(Prevalent.currentOnlineUser.getPhone()).child(sender).updateChildren(StoreMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task)
                                                            {
                                                                // The progress dialog cannot be closed by touching
                                                                // outside it, so both outcomes dismiss it.
                                                                if(task.isSuccessful())
                                                                {
                                                                    loadingBar.dismiss();
                                                                    Toast.makeText(StoreActivity.this, "product added to basket...", Toast.LENGTH_SHORT).show();
                                                                }
                                                                else
                                                                {
                                                                    loadingBar.dismiss();
                                                                    Toast.makeText(StoreActivity.this, ""+task.getException(), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                    else
                                                    {
                                                        // The basket write failed, so the shop write is
                                                        // skipped, the progress dialog is closed and the
                                                        // exception text is toasted.
                                                        loadingBar.dismiss();
                                                        Toast.makeText(StoreActivity.this, ""+task.getException(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    // The dialog has no buttons of its own; Less, More and Add all
                                    // live in the inflated view and act on it directly.
                                    builder.setView(mView);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });


                            // A tap anywhere on the row opens the same dialog as the basket icon,
                            // with the same prefill read, quantity floor and two-step write. A
                            // change to one handler needs the same change in the other.
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {

                                    final Animation appear = AnimationUtils.loadAnimation(StoreActivity.this, R.anim.appear_fast);
                                    holder.itemView.startAnimation(appear);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(StoreActivity.this);
                                    // A new view per tap here as well, so concurrent dialogs never
                                    // share fields.
                                    final View mView = getLayoutInflater().inflate(R.layout.dialog_basket, null);

                                    final EditText Notes = mView.findViewById(R.id.dialog_basket_notes);

                                    final TextView Name = mView.findViewById(R.id.dialog_basket_name);
                                    final TextView Price = mView.findViewById(R.id.dialog_basket_price);
                                    final TextView Quantity = mView.findViewById(R.id.dialog_basket_quantity);

                                    final ImageButton Less = mView.findViewById(R.id.less_button);
                                    final ImageButton More = mView.findViewById(R.id.more_button);
                                    final Button Add = mView.findViewById(R.id.dialog_basket_btn);

                                    // A one-time read like the one above.
                                    BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot)
                                        {
                                            // An existing basket entry prefills quantity and
                                            // notes; otherwise the quantity starts at "1".
                                            if(snapshot.exists())
                                            {
                                                String quantity = snapshot.child("quantity").getValue(String.class);
                                                String description = snapshot.child("description").getValue(String.class);

                                                Quantity.setText(quantity);
                                                Notes.setText(description);
                                            }
                                            else
                                            {
                                                Quantity.setText("1");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error)
                                        {
                                            Toast.makeText(StoreActivity.this, ""+error.toException(), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // Same price and name labels as the basket-icon dialog.
                                    Price.setText("Price : US$"+model.getPrice());
                                    Name.setText(model.getName());

                                    Less.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // At "1" the button is disabled and a toast explains
                                            // why. A higher value is decremented by one.
                                            if(Quantity.getText().toString().equals("1"))
                                            {
                                                Less.setEnabled(false);
                                                Toast.makeText(StoreActivity.this, "you can not get zero(0) items", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(Integer.valueOf(Quantity.getText().toString()) > 1)
                                            {
                                                Less.setEnabled(true);
                                                int getValue = Integer.valueOf(Quantity.getText().toString()) -1;

                                                Quantity.setText(String.valueOf(getValue));
                                            }
                                        }
                                    });

                                    More.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // Increments the parsed quantity, so "1" becomes "2",
                                            // and re-enables Less, which may have been disabled at
                                            // 1.
                                            int setValue = Integer.valueOf(Quantity.getText().toString()) +1;

                                            Quantity.setText(String.valueOf(setValue));
                                            Less.setEnabled(true);
                                        }
                                    });

                                    Add.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // Blocks outside touches until one of the completion
                                            // branches dismisses the progress dialog.
                                            loadingBar.setMessage("adding product to basket...");
                                            loadingBar.setCanceledOnTouchOutside(false);
                                            loadingBar.show();

                                            // The same fields as the basket-icon dialog, so either
                                            // path leaves an identical basket entry.
                                            HashMap<String, Object> Map = new HashMap<>();
                                            Map.put("category", model.getCategory());
                                            Map.put("image", model.getImage());
                                            Map.put("name", model.getName());
                                            Map.put("description", Notes.getText().toString());
                                            Map.put("pid", model.getPid());
                                            Map.put("price", model.getPrice());
                                            Map.put("quantity", Quantity.getText().toString());
                                            Map.put("sender", sender);

                                            // Merges into Basket/<phone>/<pid>; a product that is
                                            // already present has its quantity and notes replaced.
                                            BasketRef.child(Prevalent.currentOnlineUser.getPhone()).child(model.getPid()).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task)
                                                {
                                                    // The My Shops write follows only a basket write
                                                    // that succeeded.
                                                    if (task.isSuccessful())
                                                    {
                                                        HashMap<String, Object> StoreMap = new HashMap<>();
                                                        StoreMap.put("sender", sender);

                                                        ShopRef.child(Prevalent.currentOnlineUser.getPhone()).child(sender).updateChildren(StoreMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task)
                                                            {
                                                                // Each outcome dismisses the progress dialog, then
                                                                // shows either the success message or the exception
                                                                // text.
                                                                if(task.isSuccessful())
                                                                {
                                                                    loadingBar.dismiss();
                                                                    Toast.makeText(StoreActivity.this, "product added to basket...", Toast.LENGTH_SHORT).show();
                                                                }
                                                                else
                                                                {
                                                                    loadingBar.dismiss();
                                                                    Toast.makeText(StoreActivity.this, ""+task.getException(), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                    else
                                                    {
                                                        // No shop entry is written when the basket update
                                                        // fails; only the error is shown.
                                                        loadingBar.dismiss();
                                                        Toast.makeText(StoreActivity.this, ""+task.getException(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    builder.setView(mView);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });

                            // Every row shows the same seller's profile, since all listed products
                            // share this sender. It is read once each time a row is bound.
                            UsersRef.child(sender).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot)
                                {
                                    // When Users/<sender> does not exist, the profile image and
                                    // description are left unchanged.
                                    if(snapshot.exists())
                                    {
                                        String profImage = snapshot.child("image").getValue(String.class);
                                        String profName = snapshot.child("name").getValue(String.class);
                                        String profLocation = snapshot.child("location").getValue(String.class);
                                        String profCity = snapshot.child("city").getValue(String.class);

                                        // A null or empty image URL falls back to the bundled
                                        // profile drawable. Otherwise Glide loads the URL as a
                                        // bitmap.
                                        if (!TextUtils.isEmpty(profImage))
                                        {
                                            Glide.with(StoreActivity.this).asBitmap().load(profImage).into(holder.ProfileImg);
                                        }
                                        else
                                        {
                                            holder.ProfileImg.setImageResource(R.drawable.profile);
                                        }

                                        // The result reads as "name • location, city", or
                                        // "name • city" when the seller has no location.
                                        if (!TextUtils.isEmpty(profLocation))
                                        {
                                            // For example, name "Ada", location "Stall 4" and city
                                            // "Riverton" show "Ada • Stall 4, Riverton".
                                            holder.Description.setText(profName+" \u2022 "+profLocation+", "+profCity);
                                        }
                                        else
                                        {
                                            // The no-location form; TextUtils checks only the
                                            // location, and the city is appended as it comes.
                                            holder.Description.setText(profName+" \u2022 "+profCity);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error)
                                {
                                    Toast.makeText(StoreActivity.this, ""+error.toException(), Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                        @NonNull
                        @Override
                        public ProductsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
                        {
                            View view = LayoutInflater.from(viewGroup.getContext())
                                    .inflate(R.layout.store_products_layout, viewGroup, false);
                            return new ProductsViewHolder(view);
                        }
                    };
                    // Vertical list, not reversed, so the query's first match is at the top.
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(StoreActivity.this, LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    // Starts the query listener now, since the lifecycle callbacks may have run
                    // while adapter was still null.
                    adapter.startListening();
                    recyclerView.setAdapter(adapter);
                    // Asks the RecyclerView to rebind all rows right after the adapter is
                    // attached.
                    adapter.notifyDataSetChanged();
                }
            }, 300);

        }catch (NullPointerException nullEx)
        {
            Toast.makeText(this, ""+nullEx.getCause(), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            Toast.makeText(this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restarts the query listener that onStop stopped, once the delayed setup has created the
     * adapter.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if(adapter != null)
        {
            adapter.startListening();
        }
    }

    /**
     * Uses the same null guard as onStart: nothing happens until the delayed setup has built the
     * adapter.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if(adapter != null)
        {
            adapter.startListening();
        }
    }

    /**
     * Stops the adapter when the screen is left; onStart starts it again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(adapter != null)
        {
            adapter.stopListening();
        }
    }

    /**
     * Holds one row's views plus a live listener on the current user's whole basket node.
     * Rebinding through setBasket replaces that listener.
     */
    public static class ProductsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView Image;

        public ImageButton Basket;

        public TextView BasketCount, Name, Description;

        public CircleImageView ProfileImg;

        public ItemClicklistener listener;

        /**
         * Points at Basket/<phone> for the user who was logged in when the holder was created.
         */
        public DatabaseReference BasketRef;

        /**
         * The listener from the last setBasket call, kept so the next call can remove it before
         * registering a new one.
         */
        public ValueEventListener BasketListener;

        public ProductsViewHolder(@NonNull View itemView)
        {
            super(itemView);

            Image = itemView.findViewById(R.id.store_product_image);
            Basket = itemView.findViewById(R.id.store_product_basket);
            BasketCount = itemView.findViewById(R.id.store_product_basket_count);
            ProfileImg = itemView.findViewById(R.id.store_product_profile_img);
            Name = itemView.findViewById(R.id.store_product_name);
            Description = itemView.findViewById(R.id.store_product_description);

            // Needs Prevalent.currentOnlineUser to be set, because the phone is read as soon as a
            // row view is created.
            BasketRef = FirebaseDatabase.getInstance().getReference().child("Basket").child(Prevalent.currentOnlineUser.getPhone());
        }

        /**
         * Watches the whole basket and marks this row orange, with its stored quantity, when
         * post_key is present. Otherwise it shows the plain icon with "0". The listener of the
         * row's previous product is removed first.
         */
        public void setBasket(final String post_key)
        {
            // Without this removal, a recycled holder would keep listeners for every product it
            // had shown, and an old one could overwrite the icon with another product's state.
            if(BasketListener != null)
            {
                BasketRef.removeEventListener(BasketListener);
            }
            // addValueEventListener fires once with the current data and again on any change
            // anywhere in this user's basket, not only under post_key.
            BasketListener = BasketRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot)
                {
                    // post_key is used as a child key of the basket node. When it is present, its
                    // quantity is read as a string and shown, for example "3".
                    if(snapshot.hasChild(post_key))
                    {
                        Basket.setImageResource(R.drawable.ic_basket_orange);
                        String quantity = snapshot.child(post_key).child("quantity").getValue(String.class);
                        BasketCount.setText(quantity);
                    }else
                    {
                        Basket.setImageResource(R.drawable.ic_basket);
                        BasketCount.setText("0");
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error)
                {
                    // Errors are only printed, and the row keeps its current icon and count.
                    error.toException().printStackTrace();
                }
            });
        }

        public void setListener(ItemClicklistener listener)
        {
            this.listener = listener;
        }

        /**
         * Forwards the click with the adapter position and false to listener, which must have been
         * set through setListener beforehand.
         */
        @Override
        public void onClick(View v)
        {
            listener.onClick(v, getAdapterPosition(), false);
        }
    }
}
