/*
 * Shows one post's header and its comment thread, and adds new comments, through the Firebase
 * Realtime Database. The post's image, name, id, sender and time arrive as intent extras, and a
 * one-shot read of the sender's user record completes the header. A FirebaseRecyclerAdapter
 * streams the comments under Comments/<country>/<pid>, and each row fetches its author's name and
 * picture separately. Sending writes a caption, time and sender under a child named by the current
 * "yyMMddHHmmss" time, which CalculateTimeAgo turns back into relative text for the header and the
 * rows.
 */
package com.zenneza.cloudmarkets;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class CommentsActivity extends AppCompatActivity
{
    private ImageButton Back, CloudSend;
    private TextView Show, Name, Details;
    private ImageView Image;
    private EditText CommentEdit;
    private RecyclerView recyclerView;
    /**
     * The adapter is built in onCreate inside a try, so it stays null if building it throws. That
     * is why each lifecycle method checks it before use.
     */
    private FirebaseRecyclerAdapter<Posts, CommentViewHolder> adapter;
    /**
     * CommentRef is scoped to the current user's country, so only comments under the same country
     * node are shown or added.
     */
    private DatabaseReference CommentRef, UsersRef;
    /**
     * This is the post id from the intent. Every read and write of comments goes under this child,
     * so the extra must be present.
     */
    private String pid;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        Back = findViewById(R.id.comment_back);
        Show = findViewById(R.id.comment_nothing);
        Image = findViewById(R.id.comment_activity_img);
        Name = findViewById(R.id.comment_activity_name);
        Details = findViewById(R.id.comment_activity_details);
        CloudSend = findViewById(R.id.comment_send_btn);
        CommentEdit = findViewById(R.id.comment_activity_edit);
        CommentRef = FirebaseDatabase.getInstance().getReference().child("Comments").child(Prevalent.currentOnlineUser.getCountry());
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        String image = getIntent().getStringExtra("image");
        String name = getIntent().getStringExtra("name");
        pid = getIntent().getStringExtra("pid");
        String sender = getIntent().getStringExtra("sender");
        String time = getIntent().getStringExtra("time");
        Name.setText(name);
        // An empty or missing image URL leaves the layout's own drawable in place.
        if(!TextUtils.isEmpty(image))
        {
            Glide.with(CommentsActivity.this).asBitmap().load(image).into(Image);
        }
        // The time extra must be in the same "yyMMddHHmmss" pattern that CalculateTimeAgo parses.
        // Otherwise the header shows an empty age.
        final String timeago = CalculateTimeAgo(time);
        // The sender extra is used as a Users key, so it must be present. If that user node is
        // absent, the details line keeps its layout text.
        UsersRef.child(sender).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if(dataSnapshot.exists())
                {
                    String username = dataSnapshot.child("name").getValue(String.class);
                    String city = dataSnapshot.child("city").getValue(String.class);
                    // Example: a sender in Harare whose post time is five minutes back shows as
                    // "<name> • Harare • 5 minutes ago".
                    Details.setText(username + " • " + city + " • " + timeago);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {
                Toast.makeText(CommentsActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
            }
        });
        Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    try
    {
        // The query is the whole pid child with no explicit ordering, so rows follow key order.
        // Keys are fixed-length "yyMMddHHmmss" strings, so that order is chronological.
        FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(CommentRef.child(pid), Posts.class).build();
        adapter = new FirebaseRecyclerAdapter<Posts, CommentViewHolder>(options)
        {
            @Override
            protected void onBindViewHolder(@NonNull final CommentViewHolder holder, int position, @NonNull final Posts model)
            {
                // Each bind reads the sender's user node once. Name and picture arrive
                // asynchronously, after the message and time are already set.
                UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                    {
                        if(dataSnapshot.exists())
                        {
                            String name = dataSnapshot.child("name").getValue(String.class);
                            String image = dataSnapshot.child("image").getValue(String.class);
                            holder.Name.setText(name);
                            // The else branch resets the picture, so a reused row does not keep
                            // the image from its previous binding when the author has none.
                            if(!TextUtils.isEmpty(image))
                            {
                                Glide.with(CommentsActivity.this).asBitmap().load(image).into(holder.ProfImage);
                            }
                            else
                            {
                                holder.ProfImage.setImageResource(R.drawable.ic_link);
                            }
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError)
                    {
                        Toast.makeText(CommentsActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
                    }
                });
                holder.Message.setText(model.getCaption());
                // model.getTime() must be non-null. A string not in "yyMMddHHmmss" form shows as
                // empty text.
                String time = CalculateTimeAgo(model.getTime());
                holder.Time.setText(time);
            }
            @Override
            @NonNull
            public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
            {
                // attachToRoot is false because the RecyclerView adds the row view itself.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_layout, viewGroup, false);
                return new CommentViewHolder(view);
            }
        };
        recyclerView = findViewById(R.id.comment_activity_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // startListening begins the query stream. onStart and onResume call it again on later
        // lifecycle entries, and onStop pairs it with stopListening.
        adapter.startListening();
        adapter.notifyDataSetChanged();
    }
    catch (Exception e)
    {
        // If building the adapter fails, the screen carries on without a list and adapter stays
        // null.
        Toast.makeText(this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
    }
        // A separate one-shot read decides whether to show the empty-thread hint. Because it runs
        // once, only a successful send hides the hint afterwards.
        CommentRef.child(pid).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if(!dataSnapshot.exists())
                {
                    Show.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(CommentsActivity.this, R.anim.fade_transition_up);
                    Show.startAnimation(animation);
                    Show.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Toast.makeText(CommentsActivity.this, "what do you think about the post?", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {
                Toast.makeText(CommentsActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
            }
        });
        CloudSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String comment = CommentEdit.getText().toString();
                // Whitespace-only text is not empty by this check and is sent as typed.
                if(TextUtils.isEmpty(comment))
                {
                    Toast.makeText(CommentsActivity.this, "what do you think about the post?", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // One Calendar instance feeds both formats, so the date part and the time part
                    // come from the same instant.
                    Calendar calendar = Calendar.getInstance();
                    // Both formats use the device's default time zone, which CalculateTimeAgo also
                    // uses when parsing, so the round trip matches on the same device.
                    SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                    String saveCurrentDate = currentDate.format(calendar.getTime());
                    SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                    String saveCurrentTime = currentTime.format(calendar.getTime());
                    // The two patterns concatenate into a 12-character string in the
                    // "yyMMddHHmmss" form. CalculateTimeAgo must keep using the same pattern to
                    // parse it back.
                    final String time = saveCurrentDate + saveCurrentTime;
                    HashMap<String, Object> CommentMap = new HashMap<>();
                    CommentMap.put("caption", comment);
                    CommentMap.put("time", time);
                    // The sender is the current user's phone, which is the same key
                    // onBindViewHolder uses to look up the author in Users.
                    CommentMap.put("sender", Prevalent.currentOnlineUser.getPhone());
                    // updateChildren merges the three fields into the child named by the time
                    // string. The adapter's live query then picks the comment up as a new row.
                    CommentRef.child(pid).child(time).updateChildren(CommentMap).addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            // On failure nothing is shown, and the typed text stays in the box so
                            // it can be sent again.
                            if(task.isSuccessful())
                            {
                                // The hint is hidden here because the one-shot read that showed it
                                // never runs again.
                                Show.setVisibility(View.GONE);
                                CloseKeyboard();
                                CommentEdit.setText("");
                                Toast.makeText(CommentsActivity.this, "view updated", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        if(adapter != null)
        {
            adapter.startListening();
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        if(adapter != null)
        {
            adapter.startListening();
        }
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        if(adapter != null)
        {
            adapter.stopListening();
        }
    }
    /**
     * Holds the four views of one comment row. Clicks are forwarded to an ItemClicklistener
     * supplied through setListener.
     */
    public static class CommentViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView Message, Time, Name;
        public CircleImageView ProfImage;
        public ItemClicklistener listener;
        public CommentViewHolder(@NonNull View itemView)
        {
            super(itemView);
            Message = itemView.findViewById(R.id.comment_msg);
            Time = itemView.findViewById(R.id.comment_time);
            ProfImage = itemView.findViewById(R.id.comment_layout_profile_image);
            Name = itemView.findViewById(R.id.comment_layout_name);
        }
        public void setListener(ItemClicklistener listener)
        {
            this.listener = listener;
        }
        @Override
        public void onClick(View v)
        {
            // A listener must be set with setListener before a click reaches here. The constructor
            // does not register the holder as any view's click listener.
            listener.onClick(v, getAdapterPosition(), false);
        }
    }
    /**
     * The parameter holds a "yyMMddHHmmss" time string. Only a ParseException is
     * caught, so the string must be non-null. On a parse failure this returns an empty string.
     */
    private String CalculateTimeAgo(String timestamp)
    {
        // Parsing uses the default locale and time zone. SimpleDateFormat maps the two-digit year
        // into the century around the current date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        try
        {
            long time = sdf.parse(timestamp).getTime();
            long now = System.currentTimeMillis();
            // MINUTE_IN_MILLIS sets the smallest unit reported. A time 90 minutes back gives "1
            // hour ago", and 3 minutes back gives "3 minutes ago".
            CharSequence ago = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS);
            return ago + "";
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return "";
    }
    private void CloseKeyboard()
    {
        // The keyboard is hidden through the focused view's window token. If nothing has focus,
        // the keyboard is left as it is.
        View view = this.getCurrentFocus();
        if(view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
