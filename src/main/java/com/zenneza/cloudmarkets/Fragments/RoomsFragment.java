/*
 * Lists the rooms for the signed-in user's country in a two-column grid, read live from
 * Rooms/<country> through a FirebaseUI adapter, and offers a button that opens AddRoomActivity.
 * Rows reuse StoreFragment's product holder and layout but hide its seller picture and wish-list
 * tag, so only the picture, name and nightly price show. Tapping a row opens PostActivity with the
 * room's pid and "Rooms" as the fragment extra.
 */
package com.zenneza.cloudmarkets.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;
import com.zenneza.cloudmarkets.AddRoomActivity;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.PostActivity;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.zenneza.cloudmarkets.R;

public class RoomsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rooms, container, false);

        FloatingActionButton AddRoom = (FloatingActionButton) view.findViewById(R.id.fab_rooms);
        AddRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddRoomActivity.class);
                startActivity(intent);
            }
        });

        // Needs Prevalent.currentOnlineUser, which the login sets, because its country chooses the
        // subtree. Each child of that node is mapped to a Posts model.
        FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>()
                .setQuery(FirebaseDatabase.getInstance().getReference().child("Rooms").child(Prevalent.currentOnlineUser.getCountry()), Posts.class)
                .build();

        // Each room shows on a product row: its picture, its name and its price a night.
        FirebaseRecyclerAdapter<Posts, StoreFragment.ProductsViewHolder> adapter = new FirebaseRecyclerAdapter<Posts, StoreFragment.ProductsViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull StoreFragment.ProductsViewHolder holder, int position, @NonNull final Posts model) {

                Picasso.get().load(model.getImage()).into(holder.Image);
                holder.Name.setText(model.getName());
                // For example, a price of 45 shows as "US$45/Night".
                holder.Description.setText("US$" + model.getPrice() + "/Night");
                // These two views belong to the product layout and are unused for rooms.
                holder.ProfileImage.setVisibility(View.GONE);
                holder.Tag.setVisibility(View.GONE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PostActivity.class);
                        intent.putExtra("pid", model.getPid());
                        intent.putExtra("fragment", "Rooms");
                        startActivity(intent);
                    }
                });
            }

            @NonNull
            @Override
            public StoreFragment.ProductsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // Same row layout that StoreFragment inflates for products.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.products_layout, viewGroup, false);
                return new StoreFragment.ProductsViewHolder(view);
            }
        };

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rooms_fragment_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        // startListening attaches the adapter's database listener; until it runs the grid receives
        // no rows.
        adapter.startListening();
        recyclerView.setAdapter(adapter);

        return view;
    }
}
