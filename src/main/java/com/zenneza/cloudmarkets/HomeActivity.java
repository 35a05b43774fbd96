/*
 * Hosts the main tabbed screen: a bottom navigation bar swaps Play, Store, Rooms and You fragments
 * into one container, the heading text follows the shown tab, and the "index" intent extra picks
 * the starting tab. A top bar opens search, a location screen, the account screen and a
 * collapsible options panel with settings, account, about and support entries. Two persistent
 * Realtime Database listeners, keyed by the current user's phone, keep the avatar current and
 * drive first-use onboarding. A missing assets record shows the keys dialog that creates starter
 * assets, while an existing one leads to a one-time profile confirmation. Both listeners are
 * detached in onDestroy, and the back key returns to Play before leaving.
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
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Fragments.PlayFragment;
import com.zenneza.cloudmarkets.Fragments.RoomsFragment;
import com.zenneza.cloudmarkets.Fragments.StoreFragment;
import com.zenneza.cloudmarkets.Fragments.YouFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import io.paperdb.Paper;

import java.util.HashMap;

import static com.zenneza.cloudmarkets.Prevalent.Prevalent.currentOnlineUser;

public class HomeActivity extends AppCompatActivity {

    /**
     * One progress dialog is reused by the update flow and both onboarding dialogs; each flow sets
     * its own message before showing it.
     */
    private ProgressDialog loadingBar;
    private BottomNavigationView bottomView;
    /**
     * Flag shared by the options-panel click handlers; each handler sets it to true, acts on it
     * and resets it to false, so it is false between clicks.
     */
    private Boolean mControl = false;
    /**
     * Heading text above the fragment container. Besides labelling the tab, onBackPressed reads it
     * to tell whether Play is the shown tab.
     */
    private TextView CloudText;
    /**
     * Starting tab code from the launching intent: "1" Play, "2" Store, "3" Rooms, "4" You.
     */
    private String index;
    private ImageButton Go;
    /**
     * Users/<phone> holds profile data such as the avatar URL and the "profile" marker;
     * Assets/Accounts/<phone> holds the user's counters and balances.
     */
    private DatabaseReference UsersRef,AssetsRef;
    /**
     * Handles to the two persistent listeners, kept so onDestroy can remove exactly these
     * instances.
     */
    private ValueEventListener ProfileListener,AssetsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        bottomView = findViewById(R.id.bottom_nav);
        bottomView.setOnNavigationItemSelectedListener(navListener);

        loadingBar = new ProgressDialog(this);
        CloudText = findViewById(R.id.cloud_text);
        Go = findViewById(R.id.home_go_location);

        // Drives the branch below; a value other than "1" to "4" leaves the container empty and
        // the heading as laid out.
        index = getIntent().getStringExtra("index");


        // Each branch keeps three things in step: the heading text, the highlighted bottom-bar
        // item and the fragment placed in the container.
        if (index.equals("1")){////Play
            CloudText.setText("Play");
            bottomView.setSelectedItemId(R.id.nav_strings);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new PlayFragment()).commit();
        }else if (index.equals("2")){///Store
            CloudText.setText("Store");
            bottomView.setSelectedItemId(R.id.nav_store);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new StoreFragment()).commit();
        }else if (index.equals("3")){////Rooms
            CloudText.setText("Rooms");
            bottomView.setSelectedItemId(R.id.nav_rooms);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new RoomsFragment()).commit();
        }else if (index.equals("4")){//////You
            // The You tab is titled with the user's name instead of a fixed word, so onBackPressed
            // sees it as "not Play".
            CloudText.setText(currentOnlineUser.getName());
            bottomView.setSelectedItemId(R.id.nav_you);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new YouFragment()).commit();
        }

        Go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, GoActivity.class);
                startActivity(intent);
            }
        });

        // Initialises the Paper key-value store with this context so later Paper calls in the app
        // can read and write.
        Paper.init(this);

        final ImageButton OptionsBtn = findViewById(R.id.home_options_btn);
        final ImageButton Search = findViewById(R.id.home_search_btn);
        final CircleImageView Profile_Img = findViewById(R.id.home_user_image);
        final TextView Setting = findViewById(R.id.settings_btn);
        final TextView Account = findViewById(R.id.account_btn);
        final TextView About = findViewById(R.id.about_app_btn);
        final TextView Support = findViewById(R.id.customer_btn);
        final ImageButton OptionsBtn2 = findViewById(R.id.home_options_btn_2);
        final LinearLayout OptionsLayoutBtn = findViewById(R.id.options_layout);
        // The two base references are built here; the persistent listeners and the onboarding
        // writes all add the current user's phone as the child key.
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        AssetsRef = FirebaseDatabase.getInstance().getReference().child("Assets").child("Accounts");

        // Fires once with the current value and again on every change under Users/<phone>. When
        // the node is missing nothing happens; when the "image" child is null or empty the
        // placeholder icon is shown in place of a Glide load.
        ProfileListener = UsersRef.child(currentOnlineUser.getPhone()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    String image = dataSnapshot.child("image").getValue(String.class);

                    if (!TextUtils.isEmpty(image)){
                        Glide.with(HomeActivity.this).asBitmap().load(image).into(Profile_Img);
                    }else {
                        Profile_Img.setImageResource(R.drawable.ic_link);
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Concatenating with an empty string turns the numeric error code into the toast
                // text.
                Toast.makeText(HomeActivity.this, ""+databaseError.getCode(), Toast.LENGTH_SHORT).show();
            }
        });

        Profile_Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, AccountActivity.class);
                // The account screen receives the user's phone under "sender", the same key the
                // Account menu entry uses.
                intent.putExtra("sender", currentOnlineUser.getPhone());
                startActivity(intent);
            }
        });

        Account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The panel is collapsed back to the single options button before the account
                // screen opens, so it is closed on return.
                mControl = true;
                if (mControl.equals(true)) {

                    OptionsLayoutBtn.setVisibility(View.GONE);
                    OptionsBtn2.setVisibility(View.GONE);
                    OptionsBtn.setVisibility(View.VISIBLE);

                    mControl = false;
                }

                Intent intent = new Intent(HomeActivity.this, AccountActivity.class);
                intent.putExtra("sender", currentOnlineUser.getPhone());
                startActivity(intent);
            }
        });

        Setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Collapses the options panel the same way before showing the not-available toast.
                mControl = true;
                if (mControl.equals(true)) {

                    OptionsLayoutBtn.setVisibility(View.GONE);
                    OptionsBtn2.setVisibility(View.GONE);
                    OptionsBtn.setVisibility(View.VISIBLE);

                    mControl = false;
                }

                Toast.makeText(HomeActivity.this, "Sorry, function currently not available...", Toast.LENGTH_SHORT).show();
            }
        });

        Search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        Support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirmation dialog before leaving the app; a plain TextView serves as the whole
                // dialog body.
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                final TextView text = new TextView(HomeActivity.this);
                text.setText("Please note you are about to leave app and connect to our service provider on Whatsapp.");
                // Text size is given in dip, while setPadding takes raw pixels, so the padding
                // scales differently from the text across screen densities.
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                text.setPadding(40,40,10,10);
                builder.setView(text);

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // ACTION_VIEW on the wa.me link lets the system hand the chat link to
                        // WhatsApp or a browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://wa.me/10000000000"));
                        startActivity(intent);

                    }
                });

                builder.show();
            }
        });

        About.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Collapses the options panel before building the About dialog.
                mControl = true;
                if (mControl.equals(true)) {

                    OptionsLayoutBtn.setVisibility(View.GONE);
                    OptionsBtn2.setVisibility(View.GONE);
                    OptionsBtn.setVisibility(View.VISIBLE);

                    mControl = false;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("About");

                final TextView text = new TextView(HomeActivity.this);
                text.setText("Cloud Compass 4.2.5\n\nFind your taste\n\n" +
                        "           anytime, anywhere...\n\n                   Simplify Life...");
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                text.setPadding(50,2,30,2);
                builder.setView(text);

                // The positive button opens the vendor website; the neutral button runs the update
                // check; the negative button only dismisses.
                builder.setPositiveButton("vendor.example", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                        websiteIntent.setData(Uri.parse("https://www.vendor.example"));
                        startActivity(websiteIntent);
                    }
                });

                builder.setNeutralButton("app update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A single read of Stores/Apps/Compass. If the node exists, its "app"
                        // child is read as a URL and opened after a two-second loading message. If
                        // it is missing, the user is told they already have the latest version.
                        DatabaseReference AppRef = FirebaseDatabase.getInstance().getReference()
                                .child("Stores").child("Apps").child("Compass");
                        AppRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()){
                                    final String cloud_compass = dataSnapshot.child("app").getValue(String.class);

                                    loadingBar.setMessage("loading ...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();

                                    // A Handler made with no argument binds to the calling
                                    // thread's looper. Firebase delivers callbacks on the main
                                    // thread, so the delayed launch also runs there and can touch
                                    // the dialog and start activities.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingBar.dismiss();
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(cloud_compass));
                                            startActivity(intent);
                                        }
                                    },2000);
                                }else {
                                    Toast.makeText(HomeActivity.this, "you currently, have the latest version", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(HomeActivity.this, ""+ databaseError.toException(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // This launch runs straight after the read is queued, without waiting for
                        // its callback, so the fixed download link opens before the database
                        // answer arrives.
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                        websiteIntent.setData(Uri.parse("https://www.vendor.example/apps/cloud_app.apk"));
                        startActivity(websiteIntent);

                    }
                });

                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        OptionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expands the panel: it shows the options layout, swaps the open button for the
                // close button and plays the fast appear animation.
                mControl = true;
                if (mControl.equals(true)) {

                    OptionsLayoutBtn.setVisibility(View.VISIBLE);
                    OptionsBtn.setVisibility(View.GONE);
                    OptionsBtn2.setVisibility(View.VISIBLE);

                    Animation appear = AnimationUtils.loadAnimation(HomeActivity.this,R.anim.appear_fast);
                    OptionsBtn.startAnimation(appear);
                    OptionsLayoutBtn.startAnimation(appear);


                    mControl = false;
                }

            }
        });
        OptionsBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reverses the expand step: it hides the layout and close button, brings back the
                // open button and plays the disappear animation on the layout.
                mControl = true;
                if (mControl.equals(true)) {

                    OptionsLayoutBtn.setVisibility(View.GONE);
                    OptionsBtn2.setVisibility(View.GONE);
                    OptionsBtn.setVisibility(View.VISIBLE);

                    Animation disappear = AnimationUtils.loadAnimation(HomeActivity.this,R.anim.disappear);
                    OptionsLayoutBtn.startAnimation(disappear);

                    mControl = false;
                }

            }
        });

        // Persistent listener that drives onboarding. With no assets record, the keys dialog
        // appears after two seconds. Once a record exists, Users/<phone> is read once to decide
        // whether the profile confirmation popup is still needed. Because it stays attached,
        // writing the starter assets makes it fire again with exists() true.
        AssetsListener = AssetsRef.child(currentOnlineUser.getPhone()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (!dataSnapshot.exists()){

                    // No assets record yet: show the keys dialog and create the starter assets
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                            // Inflating with a null parent is how the custom dialog body is built;
                            // the builder attaches it through setView below.
                            View mView = getLayoutInflater().inflate(R.layout.dialog_keys,null);
                            final ImageButton Key = mView.findViewById(R.id.big_key);
                            final RadioButton Accept = mView.findViewById(R.id.dialog_key_agree);
                            final Button Continue = mView.findViewById(R.id.dialog_key_btn);

                            Animation forward = AnimationUtils.loadAnimation(HomeActivity.this,R.anim.fade_transition_forward);
                            Key.startAnimation(forward);

                            // The loading bar is shown before the agreement check, so the
                            // unchecked branch must dismiss it again.
                            Continue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    loadingBar.setMessage("updating assets...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();

                                    // Starter assets are written only when the agreement button is
                                    // checked; otherwise the user gets a reminder and the dialog
                                    // stays open.
                                    if (Accept.isChecked()){
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Every starter value is stored as a string: 15 keys
                                                // and 15 awards, "0" for the counters and "0.00" for
                                                // the money fields. updateChildren merges these
                                                // fields into Assets/Accounts/<phone> and leaves any
                                                // other children there untouched.
                                                HashMap<String,Object> Map = new HashMap<>();
                                                Map.put("keys","15");
                                                Map.put("awards","15");
                                                Map.put("bid","0");
                                                Map.put("phone",currentOnlineUser.getPhone());
                                                Map.put("posts","0");
                                                Map.put("amount","0.00");
                                                Map.put("income","0.00");
                                                Map.put("payments","0.00");
                                                Map.put("go","0");
                                                Map.put("rooms","0");
                                                Map.put("store","0");
                                                Map.put("used","0");

                                                // Creating the node here also triggers the
                                                // persistent AssetsListener, which then takes the
                                                // exists() branch and checks the profile marker.
                                                AssetsRef.child(currentOnlineUser.getPhone()).updateChildren(Map)
                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()){
                                                                    loadingBar.dismiss();

                                                                    // Reuses this activity's own intent with index "1"
                                                                    // to open a new instance on the Play tab. This
                                                                    // instance is not finished here.
                                                                    Intent intent = getIntent();
                                                                    intent.putExtra("index","1");
                                                                    startActivity(intent);

                                                                    Toast.makeText(HomeActivity.this, "Hie "+currentOnlineUser.getName()+", Welcome To Cloud Compass...let's start", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                            }
                                        },2000);

                                    }else {
                                        loadingBar.dismiss();
                                        Toast.makeText(HomeActivity.this, "Do you understand how keys work now? Accept to Continue", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                            builder.setView(mView);
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    },2000);

                }else {
                    //////both profile and assets...................

                    UsersRef.child(currentOnlineUser.getPhone()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The "profile" child acts as a one-time marker: while it is absent
                            // the confirmation popup is scheduled, and once present this callback
                            // does nothing.
                            if (!dataSnapshot.child("profile").exists()){

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                                        View mView = getLayoutInflater().inflate(R.layout.dialog_popup_notification,null);
                                        final TextView Name = mView.findViewById(R.id.dialog_pop_name);
                                        final RadioButton Accept = mView.findViewById(R.id.dialog_pop_agree);
                                        final Button Continue = mView.findViewById(R.id.dialog_pop_btn);

                                        Animation forward = AnimationUtils.loadAnimation(HomeActivity.this,R.anim.fade_transition_forward);
                                        Name.startAnimation(forward);

                                        // Greets the user by name inside the popup; the fade
                                        // animation is started on the same view just above.
                                        Name.setText("Hie "+currentOnlineUser.getName()+"...");

                                        Continue.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                loadingBar.setMessage("confirming...");
                                                loadingBar.setCanceledOnTouchOutside(false);
                                                loadingBar.show();

                                                // As with the keys dialog, the marker is written
                                                // only after the agreement button is checked, after
                                                // a one-second delay.
                                                if (Accept.isChecked()){
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            HashMap<String,Object> Map = new HashMap<>();
                                                            // Writing this value sets the marker checked at the
                                                            // profile test above, so later launches skip the
                                                            // popup.
                                                            Map.put("profile","cloud surfer");

                                                            // updateChildren can throw a DatabaseException
                                                            // synchronously, for example for a path or value the
                                                            // database rejects. Asynchronous failures arrive in
                                                            // the Task instead.
                                                            try{
                                                                UsersRef.child(currentOnlineUser.getPhone()).updateChildren(Map)
                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<Void> task) {

                                                                                if (task.isSuccessful()) {
                                                                                    loadingBar.dismiss();

                                                                                    // Relaunches with index "1" and then finishes this
                                                                                    // instance, so only the fresh Play-tab screen
                                                                                    // remains.
                                                                                    Intent intent = getIntent();
                                                                                    intent.putExtra("index","1");
                                                                                    startActivity(intent);
                                                                                    finish();

                                                                                    Toast.makeText(HomeActivity.this, "Hie " + currentOnlineUser.getName() + ", Let's start pressing things...", Toast.LENGTH_SHORT).show();

                                                                                }

                                                                            }
                                                                        });
                                                            }catch (DatabaseException de){
                                                                Toast.makeText(HomeActivity.this, ""+de.getCause(), Toast.LENGTH_SHORT).show();
                                                            }catch (Exception e){
                                                                Toast.makeText(HomeActivity.this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
                                                            }

                                                        }
                                                    },1000);

                                                }else {
                                                    loadingBar.dismiss();
                                                    Toast.makeText(HomeActivity.this, "Do you understand how things work now? Accept to Continue", Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        });

                                        builder.setView(mView);
                                        final AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                },2000);

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Toast.makeText(HomeActivity.this, ""+databaseError.getCode(), Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(HomeActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Field initialisers run during construction, so this listener exists before onCreate attaches
     * it to the bottom bar.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener(){

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem Item) {

            Fragment selected = null;
            // Each of the four menu ids sets the heading and creates a fresh fragment, which the
            // single replace call below swaps into the container.
            switch (Item.getItemId()){
                case R.id.nav_rooms:
                    CloudText.setText("Rooms");
                    selected = new RoomsFragment();
                    break;
                case R.id.nav_store:
                    CloudText.setText("Store");
                    selected = new StoreFragment();
                    break;
                case R.id.nav_strings:
                    CloudText.setText("Play");
                    selected = new PlayFragment();
                    break;
                case R.id.nav_you:
                    CloudText.setText(currentOnlineUser.getName());
                    selected = new YouFragment();
                    break;
            }


            getSupportFragmentManager().beginTransaction().replace(
                    R.id.fragment_container,selected).commit();
            // Returning true tells the bottom bar to show the tapped item as selected.
            return true;
        }
    };

    @Override
    public void onBackPressed(){

        // The heading text identifies the shown tab. From any tab other than Play, back returns to
        // Play and selects its item; from Play it leaves.
        if(!CloudText.getText().toString().equals("Play")) {
            bottomView.setSelectedItemId(R.id.nav_strings);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new PlayFragment()).commit();
        }else {
            Toast.makeText(this, "Let's do it again soon...", Toast.LENGTH_SHORT).show();
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity, rather than only this screen.
            finishAffinity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed by matching query path and listener instance, so the rebuilt
        // references must point at the same Users/<phone> and Assets/Accounts/<phone> paths used
        // when adding them.
        UsersRef.child(currentOnlineUser.getPhone()).removeEventListener(ProfileListener);
        AssetsRef.child(currentOnlineUser.getPhone()).removeEventListener(AssetsListener);
    }
}
