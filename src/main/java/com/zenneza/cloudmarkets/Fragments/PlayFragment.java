/*
 * Shows the Play posts for the signed-in user's country in two Firebase-backed lists, with each
 * row bound into a MarketViewHolder by an anonymous FirebaseRecyclerAdapter. onCreateView builds
 * the views, the database references and both adapters. The first list queries the 15 posts with
 * the highest time values, and the second reads the first 15 children under the same node; the
 * view-more handler makes the second list visible after a 1.2 second delay. Each bind reads the
 * sender's profile once and wires like, share, bid and link taps that write per-phone markers
 * under Likes, Shares and Visits. Each bind also keeps live count listeners that the holder
 * tracks, so rebinding a recycled row replaces them, while the lifecycle overrides start and stop
 * both adapters.
 */
package com.zenneza.cloudmarkets.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.zenneza.cloudmarkets.AccountActivity;
import com.zenneza.cloudmarkets.AddPostActivity;
import com.zenneza.cloudmarkets.BidActivity;
import com.zenneza.cloudmarkets.Interface.ItemClicklistener;
import com.zenneza.cloudmarkets.Models.Posts;
import com.zenneza.cloudmarkets.PostActivity;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.zenneza.cloudmarkets.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * All state lives in the fields below and is assigned in onCreateView, so onStart, onResume and
 * onPause act only on whichever adapters that setup actually created.
 */
public class PlayFragment extends Fragment {

    /**
     * This is kept as a field, unlike the first list's RecyclerView, because the view-more
     * handler's delayed runnable must reach it after onCreateView has returned.
     */
    private RecyclerView recyclerView_2;
    /**
     * adapter drives the first list from the time-ordered query, and adapter_2 drives the second
     * from the key-ordered one. Both are fields so the lifecycle overrides can start and stop
     * them.
     */
    private FirebaseRecyclerAdapter<Posts, MarketViewHolder> adapter, adapter_2;
    /**
     * This spinner is visible only during the 1200 ms delay between a view-more tap and the reveal
     * of the second list.
     */
    private ProgressBar Progress;
    private Button ViewMore;
    /**
     * The view-more handler hides this holder before the delayed reveal of recyclerView_2.
     */
    private RelativeLayout ViewMoreHolder;

    /**
     * One dialog is shared by every share tap and link tap in both lists. It is shown before the
     * single database read and dismissed inside that read's onDataChange.
     */
    private ProgressDialog loadingBar;


    /**
     * PlayRef is scoped to one country, UsersRef supplies sender profiles by key, and ShareRef is
     * only used here to keep the Shares node synced.
     */
    private DatabaseReference PlayRef, UsersRef, ShareRef;

    /**
     * Both flags are shared by every row of both lists. Each is set true just before a one-shot
     * read and cleared in that read's callback. processShare also guards the visit flow behind the
     * link dialog. They are boxed Booleans, so the callbacks test them with equals(true).
     */
    private Boolean processLike = false, processShare = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the Fragment attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_play, container, false);
        // This dialog is created once per view with the host activity as its context, and later
        // taps reuse it through show() and dismiss().
        loadingBar = new ProgressDialog(getActivity());

        Progress = (ProgressBar)view.findViewById(R.id.play_progress);

        ViewMore = (Button)view.findViewById(R.id.play_view_more_btn);
        ViewMoreHolder = (RelativeLayout)view.findViewById(R.id.play_view_more_holder);
        recyclerView_2 = (RecyclerView)view.findViewById(R.id.play_fragment_recycler_view_2);

        // The country is read once here, and both list queries are built from this reference, so
        // both lists show only that country's posts until the view is created again.
        PlayRef = FirebaseDatabase.getInstance().getReference().child("Play").child(Prevalent.currentOnlineUser.getCountry());
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        ShareRef = FirebaseDatabase.getInstance().getReference().child("Shares");
        // keepSynced makes Firebase keep a local copy of the whole Shares node current even while
        // no listener is attached, so the share taps' single reads of Shares/<pid> can be answered
        // from that copy.
        ShareRef.keepSynced(true);


        FloatingActionButton AddPost = (FloatingActionButton)view.findViewById(R.id.fab_play);

        // The floating button opens AddPostActivity with a plain startActivity, and no result
        // comes back to this fragment.
        AddPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), AddPostActivity.class);
                startActivity(intent);

            }
        });

        // This handler runs three steps in order: it hides the holder, shows the spinner, then
        // after a fixed delay swaps the spinner for the second list.
        ViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ViewMoreHolder.setVisibility(View.GONE);

                Toast.makeText(getActivity(), "loading more posts", Toast.LENGTH_SHORT).show();
                Progress.setVisibility(View.VISIBLE);

                // The Handler is created on the UI thread inside onClick, so the runnable also
                // runs on the UI thread, where it may touch views. The 1200 ms delay is fixed and
                // does not wait for adapter_2's data.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // adapter_2 started listening back in onCreateView, so the second list may
                        // already hold bound rows when it becomes visible.
                        recyclerView_2.setVisibility(View.VISIBLE);

                        Progress.setVisibility(View.GONE);

                    }
                },1200);

            }
        });


        // If anything in this setup throws, the catches below show a toast. If that happens before
        // the assignment, adapter stays null, which the lifecycle overrides check for.
        try {
            // This selects posts under Play/<country>, sorted by their time value, and limitToLast
            // keeps the 15 with the highest values. When time holds the 12-digit yyMMddHHmmss text
            // that CalculateTimeAgo parses, string order equals time order, because the fields run
            // from year down to the smallest unit.
            FirebaseRecyclerOptions<Posts> options2 = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(PlayRef.orderByChild("time").limitToLast(15), Posts.class).build();

            // Each bind of the first list runs in this order: image, name and time, a one-shot
            // sender lookup, like and share state, then the category-specific bid or link wiring
            // with its live count.
            adapter = new FirebaseRecyclerAdapter<Posts, MarketViewHolder>(options2) {
                @Override
                protected void onBindViewHolder(@NonNull final MarketViewHolder holder, int position, @NonNull final Posts model)
                {

                    // The OFFLINE policy makes Picasso answer only from its caches. On a miss,
                    // onError below retries with a normal network load into the same ImageView.
                    Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.Image, new Callback() { //try the offline cache first
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // This second load uses Picasso's default policy, so it may hit the
                            // network and will refill the cache.
                            Picasso.get().load(model.getImage()).into(holder.Image);//else get the image from the link
                        }
                    });


                    holder.Name.setText(model.getName());
                    // The relative time is computed once at bind time and captured as a final
                    // local. The asynchronous profile callback below then uses this text rather
                    // than recomputing it.
                    final String time = CalculateTimeAgo(model.getTime());

                    //get the sender details and set it to the post layout too.
                    UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                        {
                            // The callback can arrive after the fragment has left its activity,
                            // and Glide.with and the intents below need that activity. If the
                            // check fails, or no user node exists for the sender, nothing in this
                            // block runs. The row then keeps whatever profile image and details
                            // the recycled holder last showed.
                            if (dataSnapshot.exists() && getActivity() != null){

                                // Each missing child comes back as null, and string concatenation
                                // below then prints the word null in its slot.
                                String city = dataSnapshot.child("city").getValue(String.class);
                                String image = dataSnapshot.child("image").getValue(String.class);
                                String name = dataSnapshot.child("name").getValue(String.class);
                                String profile = dataSnapshot.child("profile").getValue(String.class);
                                String status = dataSnapshot.child("status").getValue(String.class);


                                // TextUtils.isEmpty is true for both null and "", so either case
                                // falls back to the bundled profile drawable.
                                if (!TextUtils.isEmpty(image)){

                                    // asBitmap loads the image as a still bitmap into the circular
                                    // profile view.
                                    Glide.with(getActivity()).asBitmap().load(image).into(holder.ProfileImage);

                                }
                                else{
                                    holder.ProfileImage.setImageResource(R.drawable.profile);
                                }

                                // The profile tap is wired only when the sender node was found. It
                                // passes the sender key as the "sender" extra to AccountActivity.
                                holder.ProfileImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                                        intent.putExtra("sender", model.getSender());
                                        startActivity(intent);

                                    }
                                });

                                // A non-empty profile wins over status. For example, with name N,
                                // city C, time "5 minutes ago" and an empty profile, the line
                                // reads "N • C • 5 minutes ago • " followed by the status text.
                                if (!TextUtils.isEmpty(profile)){
                                    holder.ProfileDetails.setText( name + " \u2022 " + city + " \u2022 " + time + " \u2022 " + profile);
                                }
                                else {
                                    holder.ProfileDetails.setText( name + " \u2022 " + city + " \u2022 " + time + " \u2022 " + status);
                                }

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                            // The toast shows getDetails, which may be empty, hence the "" +
                            // prefix for string conversion.
                            Toast.makeText(getActivity(), "" + databaseError.getDetails(), Toast.LENGTH_SHORT).show();

                        }
                    });

                    // The post's pid is the key under Likes and Shares, and it is passed to
                    // BidActivity and PostActivity.
                    final String post_key = model.getPid();

                    // These calls register live listeners on Likes/<pid> and Shares/<pid> that
                    // keep this row's icons and counts current. Each call first removes the
                    // listener from the holder's previous bind.
                    holder.setLikeBtn(post_key);
                    holder.setShareBtn(post_key);

                    holder.Like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // This is a fresh local reference for the tap, separate from the
                            // holder's LikesRef field. It points at the same Likes/<pid> node that
                            // setLikeBtn watches.
                            final DatabaseReference LikesRef = FirebaseDatabase.getInstance().getReference().child("Likes").child(post_key);

                            // The flag is shared across rows, so a tap on another row before this
                            // read returns sets it true again rather than queuing a second toggle.
                            processLike = true;

                            // addListenerForSingleValueEvent calls back once with the current
                            // likes, so each tap toggles the like once. Both branches clear the
                            // flag.
                            LikesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                {

                                    if (processLike.equals(true)){

                                        // Likes/<pid> holds one child per liking user, keyed by
                                        // the current user's phone. Whether that key exists
                                        // decides between adding and removing the like.
                                        if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){ //check if the user already liked

                                            // Writing true adds the marker, and the holder's live
                                            // listener on the same node then redraws the liked
                                            // icon with a count one higher.
                                            LikesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);

                                            processLike = false;

                                        }

                                        else{

                                            // Removing the child drops the count by one, and the
                                            // live listener switches the icon back to not liked.
                                            LikesRef.child(Prevalent.currentOnlineUser.getPhone()).removeValue();

                                            processLike = false;

                                        }

                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                    // getCode is an int, and the "" + prefix turns it into text
                                    // for the toast.
                                    Toast.makeText(getActivity(), "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                    });

                    // A share tap records at most one marker per phone for the post, then always
                    // opens the system share chooser.
                    holder.Share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The dialog is not cancelable by an outside touch, so it stays up
                            // until onDataChange dismisses it.
                            loadingBar.setMessage("loading share...");
                            loadingBar.setCanceledOnTouchOutside(false);
                            loadingBar.show();

                            // This is a fresh reference to Shares/<pid> for this tap. It is the
                            // same node the holder's share listener watches, and the keepSynced
                            // call in onCreateView covers it.
                            final DatabaseReference SharesRef = FirebaseDatabase.getInstance().getReference().child("Shares").child(post_key);

                            processShare = true;

                            SharesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                {

                                    if (processShare.equals(true)){

                                        // Only the first share by a phone writes a marker, so the
                                        // share count counts distinct users rather than share
                                        // actions.
                                        if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){ //check if the user already shared

                                            // The holder's live share listener picks up this write
                                            // and switches to the shared icon with the new count.
                                            SharesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);

                                            processShare = false;

                                            // ACTION_SEND with text/plain carries text like "Check
                                            // out the <name> @ <url>". Wrapping it in
                                            // createChooser asks the user to pick a target app
                                            // each time.
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + model.getName() + " @ " + model.getUrl());
                                            sendIntent.setType("text/plain");
                                            startActivity(Intent.createChooser(sendIntent, "Share via"));

                                            // The dialog is dismissed after startActivity returns,
                                            // meaning once the chooser has been launched.
                                            loadingBar.dismiss();


                                        }

                                        else{

                                            // A repeat share clears the flag and opens the same
                                            // chooser without writing anything.
                                            processShare = false;

                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + model.getName() + " @ " + model.getUrl());
                                            sendIntent.setType("text/plain");
                                            startActivity(Intent.createChooser(sendIntent, "Share via"));

                                            loadingBar.dismiss();

                                        }

                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                    // Cancelling the read leaves the flag set.
                                    Toast.makeText(getActivity(), "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                    });


                    //get the number of bids on each post and populate on the home recycler
                    //check if its a quick sell or regular post
                    if (model.getCategory().equals("Quick Sell")){

                        //use the basket icon if the post is already sold

                        if (model.getBidstatus().equals("Sold")){

                            // A Sold quick-sell post shows the basket icon.
                            holder.BidUrl.setImageResource(R.drawable.ic_basket_blue);

                        }
                        else{

                            // Any bidstatus other than "Sold" gets the gavel.
                            holder.BidUrl.setImageResource(R.drawable.ic_gavel);

                        }

                        // Both the icon and the whole row open BidActivity with the pid as the
                        // "pid" extra. In this branch no dialog sits in front.
                        holder.BidUrl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(getActivity(), BidActivity.class);//send the key of the post so we can pull up the details
                                intent.putExtra("pid", model.getPid());
                                startActivity(intent);


                            }
                        });

                        // itemView is the whole inflated market_layout row, so taps anywhere
                        // outside the child buttons reach this listener.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(getActivity(), BidActivity.class);//send the key of the post so we can pull up the details
                                intent.putExtra("pid", model.getPid());
                                startActivity(intent);

                            }
                        });

                        //bid count
                        DatabaseReference OfferRef = FirebaseDatabase.getInstance().getReference().child("Bid").child("Offers");
                        // CountRef and CountListener hold the previous bind's count registration,
                        // which was either Bid/Offers or Visits/<pid>. Removing it first keeps an
                        // old listener from writing a stale count into this recycled row's
                        // BidUrlCount.
                        if (holder.CountListener != null) holder.CountRef.removeEventListener(holder.CountListener);
                        // Here the watched node is the whole Bid/Offers node, so a change under
                        // any post's offers calls onDataChange. The callback then picks out this
                        // post's child.
                        holder.CountRef = OfferRef;
                        // The value listener fires once with the current data and again on every
                        // change, until a later rebind removes it.
                        holder.CountListener = OfferRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                            {

                                // Bid/Offers/<pid> holds one child per offer. For example, three
                                // children make the count 3, unless the post is sold.
                                if (dataSnapshot.child(model.getPid()).exists()){

                                    int bids = (int) dataSnapshot.child(model.getPid()).getChildrenCount();//populate the count in the bid field

                                    // "Sold" replaces the number whenever bidstatus is Sold,
                                    // whether or not any offers exist.
                                    if (model.getBidstatus().equals("Sold")){

                                        holder.BidUrlCount.setText("Sold");

                                    }
                                    else {

                                        holder.BidUrlCount.setText(String.valueOf(bids));

                                    }

                                }
                                else{

                                    if (model.getBidstatus().equals("Sold")){

                                        holder.BidUrlCount.setText("Sold");

                                    }
                                    else {

                                        // With no offers node for the pid and no sale, the count
                                        // reads "0".
                                        holder.BidUrlCount.setText("0");

                                    }

                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                // toException wraps the error, and its text goes into the toast.
                                Toast.makeText(getActivity(), "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                            }
                        });


                    }
                    else {

                        // Posts outside the Quick Sell category get the link icon. Their count
                        // shows visits instead of offers.
                        holder.BidUrl.setImageResource(R.drawable.ic_link_white_24);

                        // The row opens PostActivity with the pid and "Play" as the "fragment"
                        // extra, while the link icon goes through the dialog below.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(getActivity(), PostActivity.class);//send the key of the post so we can pull up the details
                                intent.putExtra("pid", model.getPid());
                                intent.putExtra("fragment", "Play");
                                startActivity(intent);

                            }
                        });


                        //confirm in a dialog before opening the url

                        holder.BidUrl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                //open the dialog

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The dialog layout is inflated with a null root because the
                                // AlertDialog supplies its own parent when setView attaches it.
                                View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description,null);
                                TextView Topic = (TextView)mView.findViewById(R.id.dialog_room_topic);
                                TextView Cloud = (TextView) mView.findViewById(R.id.dialog_description_room_text);
                                TextView Description = (TextView)mView.findViewById(R.id.dialog_room_description);
                                Button Book = (Button)mView.findViewById(R.id.dialog_room_book);

                                // The dialog's four fields are filled with fixed text, plus the
                                // post name in the topic line, for example "Visit <name>?".
                                Cloud.setText("Play");

                                Topic.setText("Visit " + model.getName() + "?");

                                Description.setText("Press CONTINUE to go to network");

                                Book.setText("Continue");


                                // Continue records the visit, then opens the post's url. The same
                                // loading dialog covers the read.
                                Book.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            loadingBar.setMessage("loading url...");
                                            loadingBar.setCanceledOnTouchOutside(false);
                                            loadingBar.show();

                                            // Visits/<pid> holds one child per visiting phone, and
                                            // it is the same node the live visit count below
                                            // watches.
                                            final DatabaseReference VisitsRef = FirebaseDatabase.getInstance().getReference().child("Visits").child(model.getPid());

                                            // The visit flow reuses the processShare flag instead
                                            // of having a flag of its own.
                                            processShare = true;

                                            VisitsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                                {
                                                    if (processShare.equals(true)){

                                                        // Only a phone's first visit writes a marker, so the
                                                        // visit count counts distinct users.
                                                        if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){ //check if the user already visited

                                                            VisitsRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);

                                                            processShare = false;

                                                            // Uri.parse does not validate the url. If no
                                                            // installed app handles the ACTION_VIEW intent,
                                                            // startActivity throws ActivityNotFoundException,
                                                            // and the catch turns it into a toast.
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl()));
                                                            try {
                                                                startActivity(intent);
                                                            }
                                                            catch (ActivityNotFoundException e){
                                                                Toast.makeText(getActivity(), "no app can open " + model.getUrl(), Toast.LENGTH_SHORT).show();
                                                            }


                                                            // The loading dialog is dismissed whether or not an
                                                            // app opened the url.
                                                            loadingBar.dismiss();


                                                        }

                                                        else{

                                                            // A repeat visitor opens the url without writing a
                                                            // new marker.
                                                            processShare = false;

                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl()));
                                                            try {
                                                                startActivity(intent);
                                                            }
                                                            catch (ActivityNotFoundException e){
                                                                Toast.makeText(getActivity(), "no app can open " + model.getUrl(), Toast.LENGTH_SHORT).show();
                                                            }

                                                            loadingBar.dismiss();

                                                        }

                                                    }

                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    Toast.makeText(getActivity(), "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                                }
                                            });


                                    }
                                });

                                // The custom view replaces the standard dialog body, and create
                                // then show displays it.
                                builder.setView(mView);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });

                        //get the count of clicks from the url using visits
                        DatabaseReference VisitRef = FirebaseDatabase.getInstance().getReference().child("Visits");
                        // This is the same cleanup as in the Quick Sell branch, after which
                        // CountRef points at Visits/<pid>, so the next rebind removes this
                        // listener.
                        if (holder.CountListener != null) holder.CountRef.removeEventListener(holder.CountListener);
                        holder.CountRef = VisitRef.child(model.getPid());
                        // This listener watches only this post's visit node, unlike the offers
                        // listener, which watches the whole Offers node.
                        holder.CountListener = holder.CountRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                            {

                                if (dataSnapshot.exists()){

                                    // Each child is one visiting phone. For example, five markers
                                    // show "5".
                                    int visits = (int) dataSnapshot.getChildrenCount();

                                    holder.BidUrlCount.setText(String.valueOf(visits));

                                }
                                else{

                                    // A post nobody has visited has no node, which shows "0".
                                    holder.BidUrlCount.setText("0");

                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                Toast.makeText(getActivity(), "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                            }
                        });


                    }




                }

                // FirebaseRecyclerAdapter calls this when the list needs a new row, and
                // onBindViewHolder then fills it.
                @NonNull
                @Override
                public MarketViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
                {

                    // The row is inflated against the RecyclerView for layout parameters but not
                    // attached, because RecyclerView adds it itself.
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.market_layout, viewGroup, false);

                    MarketViewHolder holder = new MarketViewHolder(view);

                    return holder;

                }
            };

            // This RecyclerView is local because only the adapter field needs to outlive
            // onCreateView.
            RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.play_fragment_recycler_view);

            // reverseLayout is true, so position 0 sits at the bottom. The query delivers posts in
            // ascending time, so the highest time, at position 14 of 15, is drawn at the top.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
            recyclerView.setLayoutManager(layoutManager);

            ((LinearLayoutManager) layoutManager).setStackFromEnd(true);

            // Listening starts here so rows can load at once. onStart and onResume call
            // startListening again afterwards.
            adapter.startListening();
            recyclerView.setAdapter(adapter);

            // The query's data arrives asynchronously, so at this point the adapter is usually
            // still empty. Its own change events fill the rows as snapshots arrive.
            adapter.notifyDataSetChanged();
        }
        catch (NullPointerException e){
            // getCause is null for an exception without a cause, and the toast then shows the text
            // null.
            Toast.makeText(getActivity(), "" + e.getCause(), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){
            Toast.makeText(getActivity(), "" + e.getCause(), Toast.LENGTH_SHORT).show();
        }


        //second recycler, shown after "view more"
        try {
            // Without an orderBy call, Firebase orders children by key, so this takes the first 15
            // keys under Play/<country>, regardless of their time values.
            FirebaseRecyclerOptions<Posts> options3 = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(PlayRef.limitToFirst(15), Posts.class).build();

            // The second recycler's adapter has its own field, so onStart, onResume and onPause
            // below reach both adapters.
            adapter_2 = new FirebaseRecyclerAdapter<Posts, MarketViewHolder>(options3) {
                // The binding below mirrors the first adapter, except for the Quick Sell icon and
                // the profile-image tap.
                @Override
                protected void onBindViewHolder(@NonNull final MarketViewHolder holder, int position, @NonNull final Posts model)
                {

                    // The same cache-first load is used as in the first list, with a network retry
                    // in onError.
                    Picasso.get().load(model.getImage()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.Image, new Callback() { //try the offline cache first
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(model.getImage()).into(holder.Image);//else get the image from the link
                        }
                    });


                    holder.Name.setText(model.getName());
                    // The relative time is computed once per bind and captured for the profile
                    // callback.
                    final String time = CalculateTimeAgo(model.getTime());

                    //get the sender details and set it to the post layout too.
                    UsersRef.child(model.getSender()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                        {
                            // This is the same guard as in the first list. No profile-image click
                            // listener is set in this list, so a recycled row keeps any listener
                            // its holder already had.
                            if (dataSnapshot.exists() && getActivity() != null){

                                String city = dataSnapshot.child("city").getValue(String.class);
                                String image = dataSnapshot.child("image").getValue(String.class);
                                String name = dataSnapshot.child("name").getValue(String.class);
                                String profile = dataSnapshot.child("profile").getValue(String.class);
                                String status = dataSnapshot.child("status").getValue(String.class);


                                // Null and empty image values both fall back to the bundled
                                // profile drawable.
                                if (!TextUtils.isEmpty(image)){

                                    Glide.with(getActivity()).asBitmap().load(image).into(holder.ProfileImage);

                                }
                                else{
                                    holder.ProfileImage.setImageResource(R.drawable.profile);
                                }

                                // The details line keeps the same order, name • city • time •
                                // profile-or-status, as in the first list.
                                if (!TextUtils.isEmpty(profile)){
                                    holder.ProfileDetails.setText( name + " \u2022 " + city + " \u2022 " + time + " \u2022 " + profile);
                                }
                                else {
                                    holder.ProfileDetails.setText( name + " \u2022 " + city + " \u2022 " + time + " \u2022 " + status);
                                }

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                            // The toast shows the error details from the cancelled profile read.
                            Toast.makeText(getActivity(), "" + databaseError.getDetails(), Toast.LENGTH_SHORT).show();

                        }
                    });

                    // This pid keys the Likes, Shares and Visits nodes for the row.
                    final String post_key = model.getPid();

                    // The holder removes its previous bind's like and share listeners before
                    // registering new ones for this pid.
                    holder.setLikeBtn(post_key);
                    holder.setShareBtn(post_key);

                    holder.Like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // This is a local reference to Likes/<pid> for one tap, alongside the
                            // holder's live listener on the same node.
                            final DatabaseReference LikesRef = FirebaseDatabase.getInstance().getReference().child("Likes").child(post_key);

                            // processLike is one field for both lists, so taps in either list set
                            // and clear the same flag.
                            processLike = true;

                            // This is the same one-shot toggle as in the first recycler.
                            // processLike is cleared in both branches.
                            LikesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                {

                                    if (processLike.equals(true)){

                                        // The current user's phone as a child key means the post
                                        // is already liked.
                                        if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){ //check if the user already liked

                                            // The holder's like listener redraws the icon and
                                            // count after this write.
                                            LikesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);

                                            processLike = false;

                                        }

                                        else{

                                            // Removing the phone's child un-likes the post, and
                                            // the count falls by one.
                                            LikesRef.child(Prevalent.currentOnlineUser.getPhone()).removeValue();

                                            processLike = false;

                                        }

                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                    Toast.makeText(getActivity(), "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                    });

                    // The share flow matches the first list: at most one marker per phone, then
                    // the share chooser.
                    holder.Share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            loadingBar.setMessage("loading share...");
                            loadingBar.setCanceledOnTouchOutside(false);
                            loadingBar.show();

                            // Shares/<pid> is kept in the local copy by the keepSynced call on
                            // Shares in onCreateView.
                            final DatabaseReference SharesRef = FirebaseDatabase.getInstance().getReference().child("Shares").child(post_key);

                            processShare = true;

                            SharesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                {

                                    if (processShare.equals(true)){

                                        // Only the first share by this phone writes a marker.
                                        if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){ //check if the user already shared

                                            SharesRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);

                                            processShare = false;

                                            // The share text is "Check out the <name> @ <url>",
                                            // sent as text/plain through a chooser titled "Share
                                            // via".
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + model.getName() + " @ " + model.getUrl());
                                            sendIntent.setType("text/plain");
                                            startActivity(Intent.createChooser(sendIntent, "Share via"));

                                            loadingBar.dismiss();


                                        }

                                        else{

                                            // A repeat share only opens the chooser.
                                            processShare = false;

                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out the " + model.getName() + " @ " + model.getUrl());
                                            sendIntent.setType("text/plain");
                                            startActivity(Intent.createChooser(sendIntent, "Share via"));

                                            loadingBar.dismiss();

                                        }

                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                    Toast.makeText(getActivity(), "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                    });


                    //get the number of bids on each post and populate on the home recycler
                    //check if its a quick sell or regular post
                    if (model.getCategory().equals("Quick Sell")){

                        // In this list the icon does not depend on bidstatus. Only BidUrlCount
                        // below reflects a Sold post.
                        holder.BidUrl.setImageResource(R.drawable.ic_gavel);

                        // Both the icon and the row open BidActivity for the pid.
                        holder.BidUrl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), BidActivity.class);//send the key of the post so we can pull up the details
                                intent.putExtra("pid", model.getPid());
                                startActivity(intent);


                            }
                        });

                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(getActivity(), BidActivity.class);//send the key of the post so we can pull up the details
                                intent.putExtra("pid", model.getPid());
                                startActivity(intent);

                            }
                        });

                        //bid count
                        DatabaseReference OfferRef = FirebaseDatabase.getInstance().getReference().child("Bid").child("Offers");
                        // The previous bind's count listener is removed through the CountRef it
                        // was registered on, before both fields are replaced.
                        if (holder.CountListener != null) holder.CountRef.removeEventListener(holder.CountListener);
                        holder.CountRef = OfferRef;
                        // This listener is registered on the whole Bid/Offers node, like the first
                        // list's, and reads the child for this pid.
                        holder.CountListener = OfferRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                            {

                                // The offer count is the number of children under Offers/<pid>.
                                if (dataSnapshot.child(model.getPid()).exists()){

                                    int bids = (int) dataSnapshot.child(model.getPid()).getChildrenCount();//populate the count in the bid field

                                    // A Sold status replaces the number with "Sold".
                                    if (model.getBidstatus().equals("Sold")){

                                        holder.BidUrlCount.setText("Sold");

                                    }
                                    else {

                                        holder.BidUrlCount.setText(String.valueOf(bids));

                                    }

                                }
                                else{

                                    if (model.getBidstatus().equals("Sold")){

                                        holder.BidUrlCount.setText("Sold");

                                    }
                                    else {

                                        // With no offers and no sale, the count reads "0".
                                        holder.BidUrlCount.setText("0");

                                    }

                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                Toast.makeText(getActivity(), "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                            }
                        });


                    }
                    else {

                        // Posts outside the Quick Sell category show the link icon and a visit
                        // count.
                        holder.BidUrl.setImageResource(R.drawable.ic_link_white_24);

                        // The row tap opens PostActivity with the pid and "Play" extras.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(getActivity(), PostActivity.class);//send the key of the post so we can pull up the details
                                intent.putExtra("pid", model.getPid());
                                intent.putExtra("fragment", "Play");
                                startActivity(intent);

                            }
                        });


                        //confirm in a dialog before opening the url

                        holder.BidUrl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The dialog is built fresh on each tap from the
                                // dialog_rooms_description layout.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                View mView = getLayoutInflater().inflate(R.layout.dialog_rooms_description,null);
                                TextView Topic = (TextView)mView.findViewById(R.id.dialog_room_topic);
                                TextView Cloud = (TextView) mView.findViewById(R.id.dialog_description_room_text);
                                TextView Description = (TextView)mView.findViewById(R.id.dialog_room_description);
                                Button Book = (Button)mView.findViewById(R.id.dialog_room_book);

                                Cloud.setText("Play");

                                Topic.setText("Visit " + model.getName() + "?");

                                Description.setText("Press CONTINUE to go to network");

                                Book.setText("Continue");


                                // Continue shows the loading dialog, records a first visit and
                                // opens the url.
                                Book.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        loadingBar.setMessage("loading url...");
                                        loadingBar.setCanceledOnTouchOutside(false);
                                        loadingBar.show();

                                        // Visits/<pid> is the node whose children the count
                                        // listener below counts.
                                        final DatabaseReference VisitsRef = FirebaseDatabase.getInstance().getReference().child("Visits").child(model.getPid());

                                        // processShare also guards this visit read.
                                        processShare = true;

                                        VisitsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                            {
                                                if (processShare.equals(true)){

                                                    // Only an unseen phone gets a marker, which keeps
                                                    // visits as distinct users.
                                                    if (!dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){ //check if the user already visited

                                                        VisitsRef.child(Prevalent.currentOnlineUser.getPhone()).setValue(true);

                                                        processShare = false;

                                                        // ACTION_VIEW on the parsed url lets the system pick
                                                        // a handler, and a missing handler becomes a toast.
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl()));
                                                        try {
                                                            startActivity(intent);
                                                        }
                                                        catch (ActivityNotFoundException e){
                                                            Toast.makeText(getActivity(), "no app can open " + model.getUrl(), Toast.LENGTH_SHORT).show();
                                                        }


                                                        // The dialog is dismissed after the launch attempt,
                                                        // whether it succeeded or not.
                                                        loadingBar.dismiss();


                                                    }

                                                    else{

                                                        // A repeat visit opens the url without writing.
                                                        processShare = false;

                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl()));
                                                        try {
                                                            startActivity(intent);
                                                        }
                                                        catch (ActivityNotFoundException e){
                                                            Toast.makeText(getActivity(), "no app can open " + model.getUrl(), Toast.LENGTH_SHORT).show();
                                                        }

                                                        loadingBar.dismiss();

                                                    }

                                                }

                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                                Toast.makeText(getActivity(), "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();

                                            }
                                        });

                                    }
                                });

                                // The dialog is shown without keeping a reference, so nothing here
                                // dismisses it after Continue.
                                builder.setView(mView);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });

                        //get the count of clicks from the url using visits
                        DatabaseReference VisitRef = FirebaseDatabase.getInstance().getReference().child("Visits");
                        // This removes whichever count listener this holder registered last,
                        // before moving CountRef to Visits/<pid>.
                        if (holder.CountListener != null) holder.CountRef.removeEventListener(holder.CountListener);
                        holder.CountRef = VisitRef.child(model.getPid());
                        // The listener fires now with the current visits and again on each change.
                        holder.CountListener = holder.CountRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                            {

                                if (dataSnapshot.exists()){

                                    // getChildrenCount returns a long, and the int cast suits any
                                    // realistic visitor count.
                                    int visits = (int) dataSnapshot.getChildrenCount();

                                    holder.BidUrlCount.setText(String.valueOf(visits));

                                }
                                else{

                                    // No Visits node for the pid shows "0".
                                    holder.BidUrlCount.setText("0");

                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                Toast.makeText(getActivity(), "" + databaseError.toException(), Toast.LENGTH_SHORT).show();

                            }
                        });


                    }




                }

                @NonNull
                @Override
                public MarketViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
                {

                    // Both lists inflate the same market_layout, so MarketViewHolder serves both.
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.market_layout, viewGroup, false);

                    MarketViewHolder holder = new MarketViewHolder(view);

                    return holder;

                }
            };


            // This list uses normal order, so the first key is drawn at the top, unlike the
            // reversed first list.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView_2.setLayoutManager(layoutManager);

            // adapter_2 listens from here on even while recyclerView_2 is not visible.
            adapter_2.startListening();
            recyclerView_2.setAdapter(adapter_2);

            // Rows arrive later through the adapter's own change events.
            adapter_2.notifyDataSetChanged();
        }
        catch (NullPointerException e){
            // As with the first list, the toast shows the cause, or null when there is none.
            Toast.makeText(getActivity(), "" + e.getCause(), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){
            Toast.makeText(getActivity(), "" + e.getCause(), Toast.LENGTH_SHORT).show();
        }



        // The view is returned even if either adapter setup failed, so the fragment still shows
        // its layout and the add button.
        return view;

    }

    /**
     * Turns a post's time string into relative text such as "5 minutes ago". timestamp receives
     * model.getTime(). The pattern reads two digits each for year, month, day, hour (00-23),
     * minute and second. The two-digit year is placed within 80 years before and 20 years after
     * the current date. Parsing uses the device's default time zone.
     */
    private String CalculateTimeAgo(String timestamp) {

        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between binds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

        try {
            // SimpleDateFormat is lenient by default. A null timestamp makes parse throw
            // NullPointerException, which the ParseException catch does not handle.
            long time = sdf.parse(timestamp).getTime();
            long now = System.currentTimeMillis();

            // With MINUTE_IN_MILLIS as the minimum resolution, a time 12 seconds back reads "0
            // minutes ago" and one 5 minutes back reads "5 minutes ago". A time ahead of now reads
            // as "in ...", and spans of a week or more come back as a date.
            CharSequence ago = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS);
            // Appending "" converts the CharSequence result to a String.
            return  ago +"";

        } catch (ParseException e) {
            // After a parse failure, the method falls through to return an empty string.
            e.printStackTrace();
        }

        // An empty return leaves a blank time slot between bullets in the details line, for
        // example "N • C •  • status".
        return "";

    }

    /**
     * Only the adapters' queries stop here. The like, share and count listeners held by each
     * MarketViewHolder are removed only when a later bind replaces them.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.stopListening();
        }
        if (adapter_2 != null) {
            adapter_2.stopListening();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // An adapter is null only if its setup in onCreateView did not reach its assignment.
        if (adapter != null) {
            // startListening also runs in onCreateView and onResume, so during a normal start it
            // is called more than once in a row.
            adapter.startListening();
        }
        if (adapter_2 != null) {
            adapter_2.startListening();
        }
    }

    /**
     * onResume follows onStart, and together with onPause it restarts listening each time the
     * fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        // This call pairs with stopListening in onPause for a return from the paused state.
        if (adapter != null) {
            adapter.startListening();
        }
        if (adapter_2 != null) {
            adapter_2.startListening();
        }
    }

    /**
     * This is the row holder for market_layout. LikesRef, SharesRef and CountRef hold the nodes
     * that the listeners of the most recent bind watch. Each setLikeBtn or setShareBtn call, and
     * each bind's bid or visit count, removes the previous bind's listener before it registers one
     * for the pid it is given.
     */
    public static class MarketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        /**
         * The view fields are public because the adapters' onBindViewHolder code sets them
         * directly.
         */
        public CircleImageView ProfileImage;
        public TextView ProfileDetails, Name;
        public ImageView Image;

        public ImageButton Like, Share, BidUrl;

        public TextView LikeCount, ShareCount, BidUrlCount;

        /**
         * Nothing happens on a click until setListener has set this field.
         */
        public ItemClicklistener listener;

        /**
         * LikeRef and ShareRef are the parent nodes. LikesRef, SharesRef and CountRef are the
         * exact nodes each live listener was registered on, which is what each later removal
         * needs.
         */
        public DatabaseReference LikeRef, ShareRef, LikesRef, SharesRef, CountRef;

        /**
         * Each listener is null until its first registration, and that null is what the remove
         * checks test on a holder's first bind.
         */
        public ValueEventListener LikesListener, SharesListener, CountListener;

        /**
         * All lookups run once per holder, so later binds only update the existing views.
         */
        public MarketViewHolder(@NonNull View itemView) {
            super(itemView);

            ProfileImage = (CircleImageView)itemView.findViewById(R.id.market_layout_logo);
            ProfileDetails = (TextView)itemView.findViewById(R.id.market_layout_details);
            Name = (TextView)itemView.findViewById(R.id.market_layout_name);
            Image = (ImageView)itemView.findViewById(R.id.market_layout_image);

            Like = (ImageButton)itemView.findViewById(R.id.market_layout_like);
            Share = (ImageButton)itemView.findViewById(R.id.market_layout_share);
            LikeCount = (TextView) itemView.findViewById(R.id.market_layout_like_count);
            ShareCount = (TextView)itemView.findViewById(R.id.market_layout_share_count);

            Share = (ImageButton)itemView.findViewById(R.id.market_layout_share);

            BidUrl = (ImageButton)itemView.findViewById(R.id.market_layout_bid_url);
            BidUrlCount = (TextView)itemView.findViewById(R.id.market_layout_bid_url_count);


        }

        /**
         * Each call rebinds the like display to one post. It keeps the Likes node synced, detaches
         * the previous listener, then watches Likes/<post_key> for the current user's marker and
         * the total count.
         */
        public void setLikeBtn(final String post_key){

            LikeRef = FirebaseDatabase.getInstance().getReference().child("Likes");
            // keepSynced is called again on every bind. It keeps the local copy of all of Likes
            // current, which the tap handlers' single reads also use.
            LikeRef.keepSynced(true);
            // The removal must happen before the next line overwrites LikesRef, because the old
            // listener can only be detached from the reference it was added to.
            if (LikesListener != null) LikesRef.removeEventListener(LikesListener);
            LikesRef = LikeRef.child(post_key);
            // The listener fires at once with the current likes and again on each change, until
            // the next setLikeBtn call removes it.
            LikesListener = LikesRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                {

                    // The icon follows whether the current user's phone is a child. The count is
                    // all children in either branch, so four likes including this user give the
                    // liked icon and "4".
                    if (dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){

                        Like.setImageResource(R.drawable.ic_liked_24);

                        // An empty or missing node has no children, so the count shows 0.
                        int likes = (int) dataSnapshot.getChildrenCount();

                        LikeCount.setText(String.valueOf(likes));
                    }
                    else{

                        Like.setImageResource(R.drawable.ic_like_24);

                        int likes = (int) dataSnapshot.getChildrenCount();

                        LikeCount.setText(String.valueOf(likes));

                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                    // A cancelled listener leaves the row's last icon and count in place.
                    databaseError.toException().toString();

                }
            });

        }

        /**
         * This mirrors setLikeBtn for Shares/<post_key>. It detaches the previous share listener
         * first, then shows the shared state and the distinct-sharer count live.
         */
        public void setShareBtn(final String post_key){

            ShareRef = FirebaseDatabase.getInstance().getReference().child("Shares");
            ShareRef.keepSynced(true);
            // As with likes, SharesRef must still hold the old node when the removal runs.
            if (SharesListener != null) SharesRef.removeEventListener(SharesListener);
            SharesRef = ShareRef.child(post_key);
            SharesListener = SharesRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                {

                    // A child keyed by the current user's phone marks this post as shared by them.
                    if (dataSnapshot.hasChild(Prevalent.currentOnlineUser.getPhone())){

                        Share.setImageResource(R.drawable.ic_shared);

                        // Each child is one sharing phone, so the number shown is distinct
                        // sharers.
                        int shares = (int) dataSnapshot.getChildrenCount();

                        ShareCount.setText(String.valueOf(shares));
                    }
                    else{

                        Share.setImageResource(R.drawable.ic_share);

                        int shares = (int) dataSnapshot.getChildrenCount();

                        ShareCount.setText(String.valueOf(shares));

                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                    // The row keeps its previous share display when the listener is cancelled.
                    databaseError.toException().printStackTrace();

                }
            });

        }

        /**
         * This stores the callback that onClick below forwards to.
         */
        public void setListener(ItemClicklistener listener){
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {

            // The click is forwarded with getAdapterPosition() and false as the third argument.
            // listener is dereferenced directly, so setListener must have been called first.
            listener.onClick(view, getAdapterPosition(), false);

        }
    }
}
