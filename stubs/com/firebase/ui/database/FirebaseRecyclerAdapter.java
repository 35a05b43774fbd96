// Stand-in for FirebaseUI's FirebaseRecyclerAdapter (support-library build): holds the query's
// children in order, each read as the model class, and tells the RecyclerView of each row that
// was inserted, removed, moved or changed, as the library does.
package com.firebase.ui.database;

import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private boolean listening;
    private ValueEventListener listener;

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    /** Listens once, however often it is called. */
    public void startListening() {
        if (listening) return;
        listening = true;
        listener = options.query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                final List<DataSnapshot> before = new ArrayList<>(snapshots);
                snapshots.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) snapshots.add(child);
                DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return before.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return snapshots.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldPosition, int newPosition) {
                        return before.get(oldPosition).getKey().equals(snapshots.get(newPosition).getKey());
                    }

                    @Override
                    public boolean areContentsTheSame(int oldPosition, int newPosition) {
                        return Objects.equals(before.get(oldPosition).getValue(), snapshots.get(newPosition).getValue());
                    }
                }).dispatchUpdatesTo(FirebaseRecyclerAdapter.this);
            }

            // A cancelled query is ignored silently in this stub, whereas FirebaseUI passes the
            // error to the adapter's onError, which logs it by default.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /** Stops listening and empties the rows, as the library does; startListening listens again. */
    public void stopListening() {
        if (!listening) return;
        listening = false;
        options.query.removeEventListener(listener);
        snapshots.clear();
        notifyDataSetChanged();
    }

    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, snapshots.get(position).getValue(options.modelClass));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
