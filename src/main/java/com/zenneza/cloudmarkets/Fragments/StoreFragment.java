/*
 * Builds the store tab: a horizontal row of categories read from "Products Category", and a
 * two-column grid of products from Products/<country> for the signed-in user. ShowProducts binds
 * the grid to a query and swaps in a new adapter on each call. onCreateView first calls it with
 * the whole country node, and tapping a category calls it again with only that category's
 * products. Each product row looks up its seller in Users to fill the seller line and checks the
 * user's Tag node for its wish-list icon. Confirming the tag dialog writes the product's fields to
 * that node.
 */
package com.zenneza.cloudmarkets.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.zenneza.cloudmarkets.AddProductActivity;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.zenneza.cloudmarkets.R;
import com.zenneza.cloudmarkets.SpotlightActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class StoreFragment extends Fragment {

    /**
     * Set in onCreateView before ShowProducts first runs; ShowProducts replaces its adapter on
     * each call.
     */
    private RecyclerView recyclerView;
    /**
     * ProductsRef is the current country's product node. UsersRef is the Users root, looked up by
     * each product's sender.
     */
    private DatabaseReference ProductsRef, UsersRef;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_store, container, false);

        // Requires a signed-in user; products of other countries are never read.
        ProductsRef = FirebaseDatabase.getInstance().getReference().child("Products").child(Prevalent.currentOnlineUser.getCountry());
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        recyclerView = (RecyclerView) view.findViewById(R.id.store_fragment_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));

        FloatingActionButton AddProduct = (FloatingActionButton) view.findViewById(R.id.fab_store_fragment);
        AddProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddProductActivity.class);
                startActivity(intent);
            }
        });

        // Categories come from one node that is not split by country.
        FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>()
                .setQuery(FirebaseDatabase.getInstance().getReference().child("Products Category"), Posts.class).build();

        FirebaseRecyclerAdapter<Posts, CategoryViewHolder> adapter_category = new FirebaseRecyclerAdapter<Posts, CategoryViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull CategoryViewHolder holder, int position, @NonNull final Posts model) {
                holder.Name.setText(model.getName());
                // Every category gets the same basket icon; the model's image is not used here.
                holder.Image.setImageResource(R.drawable.ic_basket_blue);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // orderByChild with equalTo keeps only products whose "category" child
                        // exactly equals the tapped name. For example, tapping "Shoes" shows
                        // products whose category is "Shoes" but not those whose category is
                        // "shoes".
                        ShowProducts(ProductsRef.orderByChild("category").equalTo(model.getName()));
                    }
                });
            }

            @NonNull
            @Override
            public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_layout, viewGroup, false);
                return new CategoryViewHolder(view);
            }
        };

        RecyclerView categoryView = (RecyclerView) view.findViewById(R.id.store_fragment_category_recycler_view);
        categoryView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Attach the category listener before the view is given the adapter, as ShowProducts does
        // for products.
        adapter_category.startListening();
        categoryView.setAdapter(adapter_category);

        // First fill of the grid: every product in the country, unfiltered.
        ShowProducts(ProductsRef);

        return view;
    }

    /**
     * Shows the products of the query in the grid, bound as the search screen binds its product
     * results: picture, name and price, the seller's picture, name and city, and the wish-list tag.
     */
    private void ShowProducts(Query query) {

        FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(query, Posts.class).build();

        // A new adapter is built for each query; setAdapter at the end replaces the previous one,
        // so rows of the old query disappear.
        FirebaseRecyclerAdapter<Posts, ProductsViewHolder> adapter = new FirebaseRecyclerAdapter<Posts, ProductsViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final ProductsViewHolder holder, int position, @NonNull final Posts model) {

                Picasso.get().load(model.getImage()).into(holder.Image);
                // For example, a product named "Lamp" priced 20 shows "Lamp - $20".
                holder.Name.setText(model.getName() + " - $" + model.getPrice());

                // Reads the seller's user node by the product's sender key. The listener stays
                // live, so the row follows later changes to the seller's picture, name or city; a
                // new listener is attached on each bind.
                UsersRef.child(model.getSender()).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Callbacks can arrive after the fragment has left its activity, when
                        // getActivity() is null and Glide.with could not be given a context.
                        if (dataSnapshot.exists() && getActivity() != null) {
                            String city = dataSnapshot.child("city").getValue(String.class);
                            String image = dataSnapshot.child("image").getValue(String.class);
                            String name = dataSnapshot.child("name").getValue(String.class);

                            if (!TextUtils.isEmpty(image)) {
                                Glide.with(getActivity()).asBitmap().load(image).into(holder.ProfileImage);
                            } else {
                                holder.ProfileImage.setImageResource(R.drawable.profile);
                            }
                            holder.Description.setText(name + " \u2022 " + city);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(getActivity(), "" + databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SpotlightActivity receives the product's pid and category.
                        Intent intent = new Intent(getActivity(), SpotlightActivity.class);
                        intent.putExtra("pid", model.getPid());
                        intent.putExtra("category", model.getCategory());
                        startActivity(intent);
                    }
                });

                // The icon is set by a separate listener in the holder, so it changes as soon as
                // the wish list changes.
                holder.setTag(model.getPid());

                holder.Tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("Add " + model.getName() + " to my wish list");
                        dialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Entries are keyed by pid under Tag/<phone>, so tagging the same
                                // product twice rewrites one entry rather than adding another.
                                // updateChildren sets only these six keys on that entry.
                                HashMap<String, Object> Map = new HashMap<>();
                                Map.put("pid", model.getPid());
                                Map.put("image", model.getImage());
                                Map.put("name", model.getName());
                                Map.put("category", model.getCategory());
                                Map.put("sender", model.getSender());
                                Map.put("price", model.getPrice());

                                FirebaseDatabase.getInstance().getReference().child("Tag").child(Prevalent.currentOnlineUser.getPhone())
                                        .child(model.getPid()).updateChildren(Map)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // A toast appears only on success and while the
                                                // fragment is still attached; failures show nothing.
                                                if (task.isSuccessful() && getActivity() != null) {
                                                    Toast.makeText(getActivity(), model.getName() + " saved successfully to your wishlist...", Toast.LENGTH_SHORT).show();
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
                    }
                });
            }

            @NonNull
            @Override
            public ProductsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.products_layout, viewGroup, false);
                return new ProductsViewHolder(view);
            }
        };

        // Start listening before attaching so the new adapter begins filling at once.
        adapter.startListening();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Row holder for a product card, also used by RoomsFragment, which hides ProfileImage and Tag.
     */
    public static class ProductsViewHolder extends RecyclerView.ViewHolder {

        public ImageView Image;
        public TextView Name, Description;
        public CircleImageView ProfileImage;
        public ImageButton Tag;

        public ProductsViewHolder(@NonNull View itemView) {
            super(itemView);

            Image = itemView.findViewById(R.id.product_image);
            Name = itemView.findViewById(R.id.product_name);
            ProfileImage = itemView.findViewById(R.id.product_profile_image);
            Description = itemView.findViewById(R.id.product_description);
            Tag = itemView.findViewById(R.id.product_tag);
        }

        /**
         * Shows whether the product is on the signed-in user's wish list, Tag/<phone>/<pid>.
         */
        public void setTag(final String pid) {
            // Listens on the user's whole wish-list node, so adding or removing any entry re-runs
            // the check for this pid.
            FirebaseDatabase.getInstance().getReference().child("Tag").child(Prevalent.currentOnlineUser.getPhone())
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The tagged icon shows when an entry keyed by pid exists and the
                            // plain icon otherwise, so it flips to tagged after the dialog's write
                            // succeeds.
                            if (dataSnapshot.hasChild(pid)) {
                                Tag.setImageResource(R.drawable.ic_tagged_30);
                            } else {
                                Tag.setImageResource(R.drawable.ic_tag_30);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            databaseError.toException().printStackTrace();
                        }
                    });
        }
    }

    /**
     * Row holder for a category: a round image and its name.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView Image;
        public TextView Name;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            Image = itemView.findViewById(R.id.category_image);
            Name = itemView.findViewById(R.id.category_name);
        }
    }
}
