/*
 * Shows the current user's notifications from Notifications/<phone> in a RecyclerView fed by a
 * FirebaseRecyclerAdapter. Each row shows the description, relative time and tag from the
 * notification, plus the sender's name and profile image read separately from Users/<sender>. A
 * separate value listener on the same node shows or hides an empty-state text.
 * Prevalent.currentOnlineUser must be set before this screen opens, since its phone selects the
 * node. The adapter listens from onStart/onResume until onStop, when the empty-state listener is
 * also removed; onResume additionally starts MyService.
 */
package com.zenneza.cloudmarkets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Class.MyService;
import com.zenneza.cloudmarkets.Interface.ItemClicklistener;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Stays null if setup in onCreate throws, which is why the lifecycle methods check it before
     * use.
     */
    private FirebaseRecyclerAdapter<Posts, NotificationViewHolder> adapter;

    private DatabaseReference NotificationRef,BasketRef;
    private DatabaseReference UsersRef;
    /**
     * Kept so that onStop can detach the same listener that onStart attached.
     */
    private ValueEventListener ShowListener;

    private TextView Show;
    private ProgressDialog loadingBar;
    private ImageButton Back;

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Back=(ImageButton)findViewById(R.id.memo_back);
        Show=(TextView)findViewById(R.id.memo_show);
        recyclerView=(RecyclerView)findViewById(R.id.memo_recycler_view);
        loadingBar=new ProgressDialog(this);

        NotificationRef= FirebaseDatabase.getInstance().getReference().child("Notifications");
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // An exception here, for example from a null current user, is caught and its cause is
        // shown as a toast, leaving the adapter null.
        try {

            FirebaseRecyclerOptions<Posts> options =
                    new FirebaseRecyclerOptions.Builder<Posts>().setQuery(NotificationRef.child(Prevalent.currentOnlineUser.getPhone()), Posts.class).build();

            adapter = new FirebaseRecyclerAdapter<Posts, NotificationViewHolder>(options) {
                @Override
                protected void onBindViewHolder(@NonNull NotificationViewHolder holder, int position, @NonNull Posts model)
                {

                    // One database read per bind fetches the sender's profile, keyed by the phone
                    // stored in the notification's sender field.
                    UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            if(dataSnapshot.exists()){

                                String name = dataSnapshot.child("name").getValue(String.class);
                                String image = dataSnapshot.child("image").getValue(String.class);

                                holder.Name.setText(name);
                                // A missing or empty image URL falls back to the ic_link drawable,
                                // so a reused row does not keep an older picture.
                                if(!TextUtils.isEmpty(image)) {
                                    Glide.with(NotificationActivity.this)
                                            .asBitmap()
                                            .load(image)
                                            .into(holder.ProfImage);
                                }
                                else{
                                    holder.ProfImage.setImageResource(R.drawable.ic_link);
                                }

                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                            Toast.makeText(NotificationActivity.this,""+databaseError.toException(),Toast.LENGTH_SHORT).show();

                        }
                    });

                    // These fields are set immediately from the model, before the asynchronous
                    // sender lookup returns.
                    holder.Description.setText(model.getDescription());
                    String time_sent=CalculateTimeAgo(model.getTime());
                    holder.Time.setText(time_sent);
                    holder.Tag.setText(model.getTag());

                }

                @Override
                @NonNull
                public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

                    View view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.notification_layout, viewGroup, false);
                    NotificationViewHolder holder = new NotificationViewHolder(view);
                    return holder;
                }
            };

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // Starts the adapter's database listener right away; onStart and onResume call
            // startListening again.
            adapter.startListening();
            adapter.notifyDataSetChanged();

        }
        catch (Exception e) {
            Toast.makeText(this, "" + e.getCause(), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Parses a "yyMMddHHmmss" timestamp and formats it relative to now at minute resolution; for
     * example, a time five minutes before now yields "5 minutes ago". On a ParseException the
     * stack trace is printed and an empty string is returned.
     */
    private String CalculateTimeAgo(String timestamp){

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        String ago = "";
        try {

            long time = sdf.parse(timestamp).getTime();
            long now = System.currentTimeMillis();
            ago = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS)+ "";

        } catch (ParseException e) {
            e.printStackTrace();
        }


        return ago;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (adapter != null) {
            adapter.startListening();
        }

        // Re-attached on every onStart: an empty or missing node shows the empty-state text with
        // the appear animation, and any data hides it.
        ShowListener = NotificationRef.child(Prevalent.currentOnlineUser.getPhone()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    Show.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(NotificationActivity.this,R.anim.appear);
                    Show.startAnimation(animation);
                }
                else {
                    Show.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(NotificationActivity.this,""+databaseError.toException(),Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.startListening();
        }
        // Starts MyService on every resume of this screen.
        startService(new Intent(this, MyService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (adapter != null) {
            adapter.stopListening();
        }
        // Detaches the listener that onStart registered, using the same path and reference.
        NotificationRef.child(Prevalent.currentOnlineUser.getPhone()).removeEventListener(ShowListener);
    }

    /**
     * Holds the views of one notification row. onClick forwards the click, with the row's adapter
     * position, to the listener given through setListener, so that listener must be set before a
     * click arrives.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        public TextView Description,Time,Name,Tag;
        public CircleImageView ProfImage;

        public ItemClicklistener listener;


        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            Description=(TextView)itemView.findViewById(R.id.notification_description);
            Time=(TextView)itemView.findViewById(R.id.notification_time);
            ProfImage=(CircleImageView)itemView.findViewById(R.id.notification_image);
            Name=(TextView)itemView.findViewById(R.id.notification_name);
            Tag=(TextView)itemView.findViewById(R.id.notification_tag);
        }

        public void setListener(ItemClicklistener listener)

        {

            this.listener=listener;

        }



        @Override
        public void onClick(View v) {

            // Passes false as the third argument, alongside the clicked view and its adapter
            // position.
            listener.onClick(v,getAdapterPosition(),false);

        }

    }
}
