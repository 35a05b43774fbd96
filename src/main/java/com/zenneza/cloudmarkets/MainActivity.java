/*
 * Splash screen that animates three views one after another and then routes the user based on
 * login details saved with Paper. If the phone or password is missing it opens RegisterActivity.
 * Otherwise it reads Users/<phone> once from Firebase Realtime Database and compares the stored
 * phone and password with the saved ones. On a match it stores the record in
 * Prevalent.currentOnlineUser, opens HomeActivity and shows a greeting for the time of day; on any
 * mismatch or a missing record it opens LoginActivity. Paper must be initialised before the saved
 * keys are read.
 */
package com.zenneza.cloudmarkets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Models.Users;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import io.paperdb.Paper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity
{
    /**
     * Delay in milliseconds, used for the first and third steps of the splash sequence; the middle
     * step uses a fixed 1000 ms.
     */
    private static int SPLASH_TIME_OUT = 2000;
    /**
     * Cloud, Code and Compass are revealed in that order by the nested handlers in onCreate.
     */
    private TextView Cloud ;
    private ImageButton Code;
    private TextView Compass;
    /**
     * Dismissed in each navigating branch of AllowAccessToAccount.
     */
    private ProgressDialog loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Cloud = (TextView)findViewById(R.id.cloud_text);
        Code = (ImageButton)findViewById(R.id.code);
        Compass=(TextView)findViewById(R.id.markets);
        // Must run before any Paper.book() call, or the reads below cannot use storage.
        Paper.init(this);
        loadingBar = new ProgressDialog(this);

        // read returns null when nothing was saved, and TextUtils.isEmpty treats null as empty, so
        // a first launch takes the register path.
        String UserPhoneKey = Paper.book().read("UserPhone");
        String UserPasswordKey = Paper.book().read("UserPassword");

        // Timeline: Cloud animates at 0 ms, Code appears at 2000 ms, Compass at 3000 ms, and the
        // register screen opens at 5000 ms.
        if(TextUtils.isEmpty(UserPhoneKey) || TextUtils.isEmpty(UserPasswordKey)) {

            Animation appear = AnimationUtils.loadAnimation(this, R.anim.appear);
            Cloud.startAnimation(appear);
            // Each Handler posts to the main thread, so nesting the posts chains the delays
            // instead of starting them all at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Code.setVisibility(View.VISIBLE);
                    Animation forward= AnimationUtils.loadAnimation(MainActivity.this,R.anim.fade_transition_forward);
                    Code.startAnimation(forward);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Compass.setVisibility(View.VISIBLE);
                            Animation appear = AnimationUtils.loadAnimation(MainActivity.this, R.anim.appear);
                            Compass.startAnimation(appear);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // finish() is not called on this path, so the splash stays on
                                    // the back stack.
                                    Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                                    startActivity(intent);
                                }
                            }, SPLASH_TIME_OUT);

                        }
                    }, 1000);

                }
            }, SPLASH_TIME_OUT);

        }
        else {

            if (!TextUtils.isEmpty(UserPhoneKey) && !TextUtils.isEmpty(UserPasswordKey)) {

                // Same 2000/1000/2000 ms sequence as the register path, but it ends in a
                // credential check instead.
                Animation appear = AnimationUtils.loadAnimation(this, R.anim.appear);
                Cloud.startAnimation(appear);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Code.setVisibility(View.VISIBLE);
                        Animation forward= AnimationUtils.loadAnimation(MainActivity.this,R.anim.fade_transition_forward);
                        Code.startAnimation(forward);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Compass.setVisibility(View.VISIBLE);
                                Animation appear = AnimationUtils.loadAnimation(MainActivity.this, R.anim.appear);
                                Compass.startAnimation(appear);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (!TextUtils.isEmpty(UserPhoneKey) && !TextUtils.isEmpty(UserPasswordKey)) {
                                            // Runs about 5 seconds after onCreate, once the last
                                            // view has appeared.
                                            AllowAccessToAccount(UserPhoneKey, UserPasswordKey);
                                        }
                                    }
                                    }, SPLASH_TIME_OUT);

                            }
                        }, 1000);

                    }
                }, SPLASH_TIME_OUT);

        }

    }

}

    /**
     * Checks the saved phone and password against the Users record keyed by that phone and sends
     * the user to HomeActivity or LoginActivity; the result arrives asynchronously on the listener
     * below.
     */
    private void AllowAccessToAccount(String phone, String password)

    {

        final DatabaseReference RootRef;

        // The phone number is the child key under Users, so one lookup fetches the whole account
        // record.
        RootRef = FirebaseDatabase.getInstance().getReference().child("Users").child(phone);

        // Keeps this node mirrored in the local cache, so later reads of it can be answered from
        // local data.
        RootRef.keepSynced(true);
        // A single-value listener fires once with the current data and is then removed.
        RootRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists())
                {
                    // Maps the snapshot's fields onto a Users object.
                    Users usersData = dataSnapshot.getValue(Users.class);

                    if (usersData.getPhone().equals(phone))

                    {

                        // Plain string equality with the stored password field.
                        if (usersData.getPassword().equals(password))
                        {
                            loadingBar.dismiss();
                            Intent intent=new Intent(MainActivity.this,HomeActivity.class);
                           intent.putExtra("index","1");
                            // Set before the greeting below, which reads the user's name from it.
                            Prevalent.currentOnlineUser = usersData;
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            // finish() does not stop this method, so the greeting toast still
                            // shows after HomeActivity starts.
                            finish();

                            Calendar calendar = Calendar.getInstance();
                            // "HH" yields 00 to 23. For example 09 gives 9 and "Good Morning", 14
                            // gives "Good Afternoon", 20 gives "Good Evening"; 23 matches none of
                            // the branches, so no toast is shown.
                            SimpleDateFormat currentTime=new SimpleDateFormat("HH");
                            String CurrentTime=currentTime.format(calendar.getTime());
                            if(Integer.valueOf(CurrentTime)<12){
                                Toast.makeText(MainActivity.this,"Good Morning "+Prevalent.currentOnlineUser.getName(),Toast.LENGTH_SHORT).show();
                            }
                            else if(Integer.valueOf(CurrentTime)<18){
                                Toast.makeText(MainActivity.this,"Good Afternoon "+Prevalent.currentOnlineUser.getName(),Toast.LENGTH_SHORT).show();
                            }
                            else if(Integer.valueOf(CurrentTime)<23){
                                Toast.makeText(MainActivity.this,"Good Evening "+Prevalent.currentOnlineUser.getName(),Toast.LENGTH_SHORT).show();
                            }

                        }

                        else

                        {

                            // The record exists and the phone matches, but the password differs.
                            Toast.makeText(MainActivity.this, "One or more fields do not match...", Toast.LENGTH_SHORT).show();
                            loadingBar.dismiss();
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);

                        }

                    }

                    else

                    {

                        // The record exists but its own phone field differs from the key used for
                        // the lookup.
                        Toast.makeText(MainActivity.this, "Account with number " + phone + " not found", Toast.LENGTH_SHORT).show();

                        loadingBar.dismiss();

                        Intent intent=new Intent(MainActivity.this,LoginActivity.class);
                        startActivity(intent);

                    }

                }

                else if(!dataSnapshot.child(phone).exists()){

                    loadingBar.dismiss();

                    Toast.makeText(MainActivity.this, "Account with number " + phone + " not found", Toast.LENGTH_SHORT).show();

                    Intent intent=new Intent(MainActivity.this,LoginActivity.class);

                    startActivity(intent);

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

                // Only a toast is shown and nothing navigates, so the splash screen remains open.
                Toast.makeText(MainActivity.this,databaseError.getMessage(),Toast.LENGTH_SHORT).show();


            }
        });
    }

}
