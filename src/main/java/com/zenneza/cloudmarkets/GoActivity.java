/*
 * Lets the signed-in user request a ride or a parcel delivery within their city, prices it from
 * per-location rates in the Firebase Realtime Database, and manages the user's saved home
 * location. Two floating buttons open the same dialog layout in a passenger mode and a package
 * mode. Each dialog fills its pickup and drop spinners from the city's CBD location list, reads
 * the saved home and the most recent destination under Go/Locations/<phone>, and computes a price.
 * On send it writes the order to Orders/Recent and Go/Orders, then records the destination and
 * points Recent at it. At start the screen also asks for a missing home location and loads the
 * city map into a web view. Activity fields such as the_location, the_destination, lastAddress and
 * go_price carry values between the nested listeners, so the price step must run before the send
 * step.
 */
package com.zenneza.cloudmarkets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class GoActivity extends AppCompatActivity {
    /**
     * Dashboard is shown only for the "Go Driver" profile, Back goes through onBackPressed so web
     * history is walked first, and Location opens the dialog that edits the saved home location.
     */
    private ImageButton Dashboard,Back,Location;
    /**
     * Root of the Go subtree: Go/Locations/<phone> holds Home, Recent and one entry per past
     * destination keyed by order pid, and Go/Orders mirrors every order written here.
     */
    private DatabaseReference GoRef;
    private DatabaseReference CountryRef;
    /**
     * Points at Locations/<city>. Its CBD child acts both as the list of selectable places and as
     * the price table, because pricing looks up child(<location name>)/price.
     */
    private DatabaseReference LocationsRef;
    /**
     * Orders/Recent/<pid> is the first place an order is written; the Go/Orders copy and the
     * location history are only written after this write succeeds.
     */
    private DatabaseReference OrdersRef;
    /**
     * Strings shared by the dialog listeners. lastAddress and lastLocation come from the Recent
     * listener and feed both the price and send steps; location_address is the pickup address and
     * destination_address the drop address; my_home_address and my_home_location are the saved
     * home values that the edit dialog compares against; maplink keeps the web view URL from
     * onPause to onResume.
     */
    private String my_location_price,my_destination_price,destination_address,my_home_address,my_home_location,the_location,
            the_destination,location_address,final_address,lastLocation,lastAddress,maplink;
    /**
     * Sum of the pickup and drop prices from the last price calculation; it is also what the send
     * step writes as the order price, so a stale value would be sent if the calculation were
     * skipped.
     */
    private Double go_price=0.00;
    private WebView webView;
    /**
     * One progress dialog shared by all flows. It is shown before each read or write and dismissed
     * on the paths that finish, so a path that stops early leaves it on screen.
     */
    private ProgressDialog loadingBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go);
        Dashboard= findViewById(R.id.go_dashboard);
        Back = findViewById(R.id.go_back);
        Location = findViewById(R.id.go_location);
        webView = findViewById(R.id.go_web);
        loadingBar = new ProgressDialog(this);
        GoRef = FirebaseDatabase.getInstance().getReference().child("Go");
        // The city is fixed when the activity is created; a later change to the user's city only
        // takes effect after the activity is recreated.
        LocationsRef = FirebaseDatabase.getInstance().getReference().child("Locations").child(Prevalent.currentOnlineUser.getCity());
        CountryRef = FirebaseDatabase.getInstance().getReference().child("Country");
        OrdersRef = FirebaseDatabase.getInstance().getReference().child("Orders");

        FloatingActionButton Ego = findViewById(R.id.fab_go);
        FloatingActionButton ParcelGo = findViewById(R.id.fab_parcel);

        // Ride mode: builds the dialog, wires the shortcut boxes, then sets up the price and send
        // handlers inside the listener that reads the user's saved locations.
        Ego.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GoActivity.this);
                // Each click inflates a fresh view, so check boxes, spinners and listeners start
                // clean for every dialog; only the activity fields carry over between dialogs.
                View mView = getLayoutInflater().inflate(R.layout.dialog_go,null);
                TextView Home = (TextView)mView.findViewById(R.id.dialog_go_my_home);
                TextView PriceHeader = (TextView)mView.findViewById(R.id.dialog_go_price_header);
                TextView CurrentLocHeader = (TextView)mView.findViewById(R.id.current_lin_loc_header);
                TextView DestinationLocHeader = (TextView)mView.findViewById(R.id.destination_loc_header);
                TextView GoPrice = (TextView)mView.findViewById(R.id.dialog_go_price);
                TextView LastDestination = (TextView)mView.findViewById(R.id.dialog_go_last_destination);
                Spinner locationSelect = (Spinner)mView.findViewById(R.id.dialog_go_my_location_select);
                Spinner destinationSelect = (Spinner)mView.findViewById(R.id.dialog_go_destination_select);
                EditText MyLocationMap = (EditText)mView.findViewById(R.id.dialog_go_my_location);
                EditText MyDestinationMap = (EditText)mView.findViewById(R.id.dialog_go_my_destination);
                EditText Passengers = (EditText)mView.findViewById(R.id.dialog_go_passengers);
                RadioButton Agree = (RadioButton)mView.findViewById(R.id.dialog_go_agree);
                CheckBox Home_pick = (CheckBox)mView.findViewById(R.id.dialog_go_home_pick);
                CheckBox Home_destination = (CheckBox)mView.findViewById(R.id.dialog_go_home_drop);
                CheckBox Last_pick = (CheckBox)mView.findViewById(R.id.dialog_go_last_pick);
                CheckBox Last_destination = (CheckBox)mView.findViewById(R.id.dialog_go_last_drop);
                Button CalcPrice= (Button)mView.findViewById(R.id.dialog_go_calculate);
                Button SendOffer= (Button)mView.findViewById(R.id.dialog_go_send);
                LinearLayout CurrentLin = (LinearLayout)mView.findViewById(R.id.current_lin);
                LinearLayout LastDestinationLin = (LinearLayout)mView.findViewById(R.id.last_lin);
                builder.setView(mView);

                // Fires on both checking and unchecking Last_pick. It clears Last_destination so
                // the last place is not used as both ends, clears Home_pick so only one pickup
                // shortcut stays active, and hides the manual pickup row.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Last_destination.setChecked(false);
                        Home_pick.setChecked(false);
                        CurrentLin.setVisibility(View.GONE);
                    }
                };
                // Only Last_pick gets this shared listener; Last_destination gets its own mirror
                // listener below.
                Last_pick.setOnCheckedChangeListener(listener);

               // Mirror of the Last_pick rule for the drop end: clears the other last-place box
               // and the home drop box, and hides the manual destination row.
               Last_destination.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                   @Override
                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                       Last_pick.setChecked(false);
                       Home_destination.setChecked(false);
                       LastDestinationLin.setVisibility(View.GONE);
                   }
               });

                // Tapping the pickup header brings the manual pickup row back and unchecks both
                // pickup shortcuts, so CalcPrice then falls through to the spinner value.
                CurrentLocHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CurrentLin.setVisibility(View.VISIBLE);
                        Last_pick.setChecked(false);
                        Home_pick.setChecked(false);
                    }

                });

                // Same reset for the drop end: shows the manual destination row and unchecks both
                // drop shortcuts so the destination spinner is used.
                DestinationLocHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LastDestinationLin.setVisibility(View.VISIBLE);
                        Home_destination.setChecked(false);
                        Last_destination.setChecked(false);

                    }
                });
                // Index 0 is the placeholder "Select Location"; CalcPrice compares against this
                // exact string to detect that no place was chosen.
                final List<String> location = new ArrayList<>();
                location.add("Select Location");
                // The same path as LocationsRef; it is rebuilt here from the current user's city.
                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Locations")
                        .child(Prevalent.currentOnlineUser.getCity());
                final ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(
                        GoActivity.this, android.R.layout.simple_spinner_item, location);
                locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                locationSelect.setAdapter(locationAdapter);
                // Both spinners share one adapter and one backing list, so pickup and drop offer
                // the same places and both update together when the list grows.
                destinationSelect.setAdapter(locationAdapter);
                // addValueEventListener stays registered after the first read and runs again on
                // every change under CBD; each run appends the location field of every child after
                // the entries already in the list.
                ref.child("CBD").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot item: dataSnapshot.getChildren()){
                            location.add(item.child("location").getValue(String.class));
                        }
                        // The list was changed in place after being handed to the adapter, so the
                        // adapter has to be told or the spinners keep showing the old items.
                        locationAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        String message = databaseError.toException().getMessage();
                        Toast.makeText(GoActivity.this,message,Toast.LENGTH_SHORT).show();
                    }
                });

                // Reads the user's own node under Go/Locations. It exists once a home or any past
                // order has been saved; the price and send handlers are only attached inside this
                // callback, so with no node the calculate button does nothing.
                GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone())
                        .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            // Declared final so the CalcPrice and SendOffer listeners created
                            // below can capture them; they keep the values from the snapshot in
                            // which those listeners were made.
                            final String home_address = dataSnapshot.child("Home").child("address").getValue(String.class);
                            final String home_location = dataSnapshot.child("Home").child("location").getValue(String.class);
                            final String destination = dataSnapshot.child("Recent").child("destination").getValue(String.class);
                            // If Home is absent but other entries exist, getValue returns null and
                            // the label shows the text "null" for the missing part.
                            Home.setText(home_address + ", "+ home_location);

                            // A second listener on the same node resolves the last destination:
                            // Recent/destination holds the pid of the last order, and the address
                            // and location are read from the child with that pid.
                            GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone())
                                    .addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if(dataSnapshot.child("Recent").exists()){
                                                String destination = dataSnapshot.child("Recent").child("destination").getValue(String.class);
                                                // For example, if Recent/destination is "<pid>",
                                                // lastAddress comes from <pid>/address and
                                                // lastLocation from <pid>/location, the entry
                                                // written after a successful send.
                                                lastAddress = dataSnapshot.child(destination).child("address").getValue(String.class);
                                                lastLocation = dataSnapshot.child(destination).child("location").getValue(String.class);
                                                // Addresses starting with "https" are treated as map
                                                // links; the label shows the fixed "G Maps" prefix
                                                // with the location instead of the raw link.
                                                if(lastAddress.startsWith("https")){
                                                        LastDestination.setText("G Maps, " + lastLocation);
                                                }else{
                                                    LastDestination.setText(lastAddress + ", " + lastLocation);
                                                }

                                            }else{
                                                // With no Recent entry yet, the last-place shortcuts
                                                // are hidden so neither can be checked and
                                                // lastLocation and lastAddress are never chosen.
                                                LastDestination.setText("experience first ride");
                                                Last_pick.setVisibility(View.GONE);
                                                Last_destination.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            Toast.makeText(GoActivity.this,
                                                        ""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                                        }
                                    });

                            // The home shortcuts get their listeners only when the node exists;
                            // otherwise the else branch below hides them. Checking or unchecking
                            // Home_pick clears the home drop box and the last pickup box and hides
                            // the manual pickup row.
                            Home_pick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    Home_destination.setChecked(false);
                                    Last_pick.setChecked(false);
                                    CurrentLin.setVisibility(View.GONE);
                                }
                            });

                           // Drop-side mirror: clears the home pickup box and the last drop box
                           // and hides the manual destination row.
                           Home_destination.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                               @Override
                               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                   Home_pick.setChecked(false);
                                   Last_destination.setChecked(false);
                                   LastDestinationLin.setVisibility(View.GONE);
                               }
                           });

                            // Resolves the pickup and drop place names in priority order: home
                            // first, then last place, then spinner. For example, with Home_pick
                            // and Last_destination checked, the_location becomes home_location and
                            // the_destination becomes lastLocation.
                            CalcPrice.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if(Home_pick.isChecked()){
                                        the_location = home_location;
                                    }else{
                                        if(Last_pick.isChecked()){
                                            the_location = lastLocation;
                                        }else{
                                            the_location = locationSelect.getSelectedItem().toString();
                                        }

                                    }
                                    if(Home_destination.isChecked()){
                                        the_destination = home_location;
                                    }else{
                                        if(!Home_destination.isChecked() && Last_destination.isChecked()){
                                            the_destination = lastLocation;
                                        }else{
                                            the_destination = destinationSelect.getSelectedItem().toString();
                                        }
                                    }

                                    // Only the spinner path can yield the placeholder, because the
                                    // home and last values come from stored entries; one
                                    // placeholder on either end stops the calculation.
                                    if(the_location.equals("Select Location") || the_destination.equals("Select Location")){
                                        Toast.makeText(GoActivity.this,"oops, some location missing, please check...",Toast.LENGTH_SHORT).show();
                                    }else{
                                        // An empty or whitespace-only passenger field stops here
                                        // before any parsing.
                                        if(TextUtils.isEmpty(Passengers.getText().toString().trim())){
                                            Toast.makeText(GoActivity.this,"how many passengers?", Toast.LENGTH_SHORT).show();
                                        }else{
                                            int passengers = Integer.valueOf(Passengers.getText().toString());
                                            // The upper limit is 4: an entry of 4 goes on to
                                            // pricing, while 5 shows the limit message and prices
                                            // nothing.
                                            if(passengers>4){
                                                Toast.makeText(GoActivity.this,"you have exceeded limit of passengers",Toast.LENGTH_SHORT).show();
                                            }else{
                                                loadingBar.setMessage("calculating price for distance ...");
                                                loadingBar.setCanceledOnTouchOutside(false);
                                                loadingBar.show();
                                                // This listener also stays registered, so a later
                                                // change under CBD recomputes the price and binds
                                                // the send button again with whatever the_location
                                                // and the_destination hold at that moment.
                                                LocationsRef.child("CBD").addValueEventListener(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                        // If CBD is empty, nothing below runs and the
                                                        // progress dialog opened above stays on screen.
                                                        if(dataSnapshot.exists()){
                                                            // Prices are stored as strings under <place
                                                            // name>/price, keyed by the same text the spinner
                                                            // shows.
                                                            String location_price = dataSnapshot.child(the_location).child("price").getValue(String.class);
                                                            String destination_price = dataSnapshot.child(the_destination).child("price").getValue(String.class);

                                                            // The CBD itself costs nothing at either end: a trip
                                                            // from CBD to a place priced "3.50" gives 0.00 +
                                                            // 3.50 = 3.5.
                                                            if(!the_location.equals("CBD")){
                                                                my_location_price = location_price;
                                                            }else{
                                                                my_location_price = "0.00";
                                                            }

                                                            if(!the_destination.equals("CBD")){
                                                                my_destination_price = destination_price;
                                                            }else{
                                                                my_destination_price = "0.00";
                                                            }

                                                            // The fare is the pickup price plus the drop price.
                                                            // For example, "2.00" and "3.50" give 5.5.
                                                            go_price = Double.valueOf(my_location_price) + Double.valueOf(my_destination_price);

                                                            PriceHeader.setVisibility(View.VISIBLE);
                                                            GoPrice.setVisibility(View.VISIBLE);
                                                            Agree.setVisibility(View.VISIBLE);

                                                            // The string form of the double gets a literal "0"
                                                            // appended, so 5.5 is shown as "US$5.50".
                                                            GoPrice.setText("US$" + String.valueOf(go_price) + "0");
                                                            loadingBar.dismiss();

                                                            if(!TextUtils.isEmpty(GoPrice.getText().toString())){
                                                                // Once a price is shown, the calculate button is
                                                                // swapped for the send button; the send handler uses
                                                                // the values of the calculation it was bound in.
                                                                CalcPrice.setVisibility(View.GONE);
                                                                SendOffer.setVisibility(View.VISIBLE);

                                                                // Resolves the addresses with the same priority as
                                                                // the places: home address, then last address, then
                                                                // the text typed into the map fields. The pickup
                                                                // address goes to "map" and the drop address to
                                                                // "address".
                                                                SendOffer.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        if(Home_pick.isChecked()){
                                                                            location_address = home_address;
                                                                        }else{
                                                                            if(Last_pick.isChecked()){
                                                                                location_address = lastAddress;
                                                                            }else{
                                                                                location_address = MyLocationMap.getText().toString();
                                                                            }

                                                                        }
                                                                        if(Home_destination.isChecked()){
                                                                            destination_address = home_address;
                                                                        }else{
                                                                            if(Last_destination.isChecked()){
                                                                                destination_address = lastAddress;
                                                                            }else{
                                                                                destination_address = MyDestinationMap.getText().toString();
                                                                            }

                                                                        }

                                                                        // TextUtils.isEmpty is true for null as well as "",
                                                                        // so a missing stored address is caught here along
                                                                        // with an empty text field.
                                                                        if(TextUtils.isEmpty(destination_address) || TextUtils.isEmpty(location_address)){
                                                                            Toast.makeText(GoActivity.this,"oops, some address details missing, please check",Toast.LENGTH_SHORT).show();
                                                                        }else{

                                                                            // The Agree radio button is only made visible by the
                                                                            // price step, so it can only be checked after a
                                                                            // price has been shown.
                                                                            if(!Agree.isChecked()){
                                                                                Toast.makeText(GoActivity.this,"please agree the above is correct to continue...",Toast.LENGTH_SHORT).show();
                                                                            }else{
                                                                                loadingBar.setMessage("sending offer for a ride ...");
                                                                                loadingBar.setCanceledOnTouchOutside(false);
                                                                                loadingBar.show();

                                                                                Calendar calendar = Calendar.getInstance();
                                                                                // The order id is the two-digit year, month and day
                                                                                // followed by the hours, minutes and seconds of the
                                                                                // 24-hour clock, 12 digits in all, such as six date
                                                                                // digits followed by 093005.
                                                                                SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                                                                String saveCurrentDate = currentDate.format(calendar.getTime());

                                                                                SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                                                                String saveCurrentTime = currentTime.format(calendar.getTime());

                                                                                // The pid has one-second resolution; two orders sent
                                                                                // in the same second share a pid, and updateChildren
                                                                                // merges the second order into the first under the
                                                                                // same keys.
                                                                                final String pid = saveCurrentDate + saveCurrentTime;
                                                                                // A 9-character code drawn from 26 letters and 10
                                                                                // digits, stored as the order's reference.
                                                                                String reference = getRandom(9);

                                                                                // Order record: address is the drop address, map is
                                                                                // the pickup address, location and destination are
                                                                                // the place names, description holds the passenger
                                                                                // count, price keeps the same formatted text as the
                                                                                // label, and tag is "go".
                                                                                final HashMap<String,Object> orderMap = new HashMap<>();
                                                                                orderMap.put("address", destination_address);
                                                                                orderMap.put("pid", pid);
                                                                                orderMap.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                                                orderMap.put("price", String.valueOf(go_price) + "0");
                                                                                orderMap.put("destination", the_destination);
                                                                                orderMap.put("description", Passengers.getText().toString() + " passengers");
                                                                                orderMap.put("location", the_location);
                                                                                orderMap.put("map", location_address);
                                                                                orderMap.put("status","Awaiting Driver");
                                                                                orderMap.put("reference",reference);
                                                                                orderMap.put("tag", "go");

                                                                                try{
                                                                                    // Writes run as a chain, each starting only after
                                                                                    // the previous one reports success:
                                                                                    // Orders/Recent/<pid>, then Go/Orders/<pid>, then
                                                                                    // after a delay the history entry, then the Recent
                                                                                    // pointer.
                                                                                    OrdersRef.child("Recent").child(pid).updateChildren(orderMap)
                                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                    if(task.isSuccessful()){
                                                                                                        GoRef.child("Orders").child(pid).updateChildren(orderMap)
                                                                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                    @Override
                                                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                                                        if(task.isSuccessful()){
                                                                                                                            // A Handler created on the main thread posts to the
                                                                                                                            // main looper, so the delayed block and its
                                                                                                                            // callbacks run on the UI thread, 800 milliseconds
                                                                                                                            // later.
                                                                                                                            Handler handler = new Handler();
                                                                                                                            handler.postDelayed(new Runnable() {
                                                                                                                                @Override
                                                                                                                                public void run() {
                                                                                                                                    // The destination is stored under its pid in the
                                                                                                                                    // user's node; this is the entry that the Recent
                                                                                                                                    // listener reads back as the last destination in the
                                                                                                                                    // next dialog.
                                                                                                                                    HashMap<String,Object> newLocationMap = new HashMap<>();
                                                                                                                                    newLocationMap.put("location",the_destination);
                                                                                                                                    newLocationMap.put("city", Prevalent.currentOnlineUser.getCity());
                                                                                                                                    newLocationMap.put("address",destination_address);
                                                                                                                                    newLocationMap.put("pid",pid);

                                                                                                                                    GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).child(pid).updateChildren(newLocationMap)
                                                                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                                                @Override
                                                                                                                                                public void onSuccess(Void aVoid) {

                                                                                                                                                    HashMap<String,Object> RecentMap = new HashMap<>();
                                                                                                                                                    // Recent/destination is set to the new pid, which
                                                                                                                                                    // moves the last-destination shortcut to this order;
                                                                                                                                                    // Recent/location is always written as "Home".
                                                                                                                                                    RecentMap.put("location","Home");
                                                                                                                                                    RecentMap.put("destination",pid);

                                                                                                                                                    GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).child("Recent").updateChildren(RecentMap)
                                                                                                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                                                                @Override
                                                                                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                                                                                    if(task.isSuccessful()){

                                                                                                                                                                        loadingBar.dismiss();
                                                                                                                                                                        // Starting the same intent and then finishing closes
                                                                                                                                                                        // the dialog and builds the screen again, so the
                                                                                                                                                                        // next dialog reads the updated history.
                                                                                                                                                                        Intent intent = getIntent();
                                                                                                                                                                        startActivity(intent);
                                                                                                                                                                        finish();
                                                                                                                                                                        Toast.makeText(GoActivity.this,"offer sent, hold tight...",Toast.LENGTH_SHORT).show();
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            });

                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                }
                                                                                                                            }, 800);
                                                                                                                        }
                                                                                                                    }
                                                                                                                });
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                }catch (DatabaseException de){
                                                                                    // These catch blocks only cover exceptions thrown
                                                                                    // while the first write is being started; failures
                                                                                    // reported later through the task callbacks do not
                                                                                    // reach them.
                                                                                    Toast.makeText(GoActivity.this, ""+de.getCause(),Toast.LENGTH_SHORT).show();
                                                                                }catch (ExceptionInInitializerError eiie){
                                                                                    Toast.makeText(GoActivity.this, ""+eiie.getCause(),Toast.LENGTH_SHORT).show();
                                                                                }catch (Exception e){
                                                                                    Toast.makeText(GoActivity.this, ""+e.getCause(),Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }else{
                                                                CalcPrice.setVisibility(View.VISIBLE);
                                                                SendOffer.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        Toast.makeText(GoActivity.this, ""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                            }
                                        }
                                    }

                                }
                            });

                        }else{
                            Home.setText("no address, " + Prevalent.currentOnlineUser.getCity());
                            Home_pick.setVisibility(View.GONE);
                            Home_destination.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(GoActivity.this,
                                        ""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Parcel mode: the same dialog layout and flow as ride mode, with the passenger field
        // swapped for a package-type spinner and a different order description.
        ParcelGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GoActivity.this);
                View mView = getLayoutInflater().inflate(R.layout.dialog_go,null);
                TextView Home = (TextView)mView.findViewById(R.id.dialog_go_my_home);
                TextView PriceHeader = (TextView)mView.findViewById(R.id.dialog_go_price_header);
                TextView CurrentLocHeader = (TextView)mView.findViewById(R.id.current_lin_loc_header);
                TextView DestinationLocHeader = (TextView)mView.findViewById(R.id.destination_loc_header);
                TextView GoPrice = (TextView)mView.findViewById(R.id.dialog_go_price);
                TextView PassParcelHeader =(TextView)mView.findViewById(R.id.dialog_go_pass_header);
                TextView LastDestination = (TextView)mView.findViewById(R.id.dialog_go_last_destination);
               final Spinner locationSelect = (Spinner)mView.findViewById(R.id.dialog_go_my_location_select);
               final Spinner parcelSelect = (Spinner)mView.findViewById(R.id.dialog_go_package);
                final Spinner destinationSelect = (Spinner)mView.findViewById(R.id.dialog_go_destination_select);
                EditText MyLocationMap = (EditText)mView.findViewById(R.id.dialog_go_my_location);
                EditText MyDestinationMap = (EditText)mView.findViewById(R.id.dialog_go_my_destination);
                EditText Passengers = (EditText)mView.findViewById(R.id.dialog_go_passengers);
                RadioButton Agree = (RadioButton)mView.findViewById(R.id.dialog_go_agree);
                CheckBox Home_pick = (CheckBox)mView.findViewById(R.id.dialog_go_home_pick);
                CheckBox Home_destination = (CheckBox)mView.findViewById(R.id.dialog_go_home_drop);
                CheckBox Last_pick = (CheckBox)mView.findViewById(R.id.dialog_go_last_pick);
                CheckBox Last_destination = (CheckBox)mView.findViewById(R.id.dialog_go_last_drop);
                Button CalcPrice= (Button)mView.findViewById(R.id.dialog_go_calculate);
                Button SendOffer= (Button)mView.findViewById(R.id.dialog_go_send);
                LinearLayout CurrentLin = (LinearLayout)mView.findViewById(R.id.current_lin);
                LinearLayout LastDestinationLin = (LinearLayout)mView.findViewById(R.id.last_lin);
                builder.setView(mView);

                // The passenger field is hidden and never read in this mode; the package spinner
                // takes its place under a renamed header.
                Passengers.setVisibility(View.GONE);
                parcelSelect.setVisibility(View.VISIBLE);
                PassParcelHeader.setText("Package Type");

                // The same rules for the last-place shortcut as in ride mode: changing Last_pick
                // clears Last_destination and Home_pick and hides the manual pickup row.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Last_destination.setChecked(false);
                        Home_pick.setChecked(false);
                        CurrentLin.setVisibility(View.GONE);
                    }
                };
                Last_pick.setOnCheckedChangeListener(listener);

                // Mirror for the drop end: clears Last_pick and Home_destination and hides the
                // manual destination row.
                Last_destination.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Last_pick.setChecked(false);
                        Home_destination.setChecked(false);
                        LastDestinationLin.setVisibility(View.GONE);
                    }
                });

                // Tapping the pickup header shows the manual row and unchecks the pickup
                // shortcuts, as in ride mode.
                CurrentLocHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CurrentLin.setVisibility(View.VISIBLE);
                        Last_pick.setChecked(false);
                        Home_pick.setChecked(false);
                    }

                });

                // Tapping the destination header shows the manual drop row and unchecks the drop
                // shortcuts.
                DestinationLocHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LastDestinationLin.setVisibility(View.VISIBLE);
                        Home_destination.setChecked(false);
                        Last_destination.setChecked(false);

                    }
                });
                // The placeholder at index 0 again marks that no place was picked; both spinners
                // share this list and its adapter.
                final List<String> location = new ArrayList<>();
                location.add("Select Location");
                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Locations")
                        .child(Prevalent.currentOnlineUser.getCity());
                final ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(
                        GoActivity.this, android.R.layout.simple_spinner_item, location);
                locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                locationSelect.setAdapter(locationAdapter);
                destinationSelect.setAdapter(locationAdapter);
                // Stays registered like the ride list, appending each child's location value on
                // every change under CBD.
                ref.child("CBD").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot item: dataSnapshot.getChildren()){
                            location.add(item.child("location").getValue(String.class));
                        }
                        locationAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        String message = databaseError.toException().getMessage();
                        Toast.makeText(GoActivity.this,message,Toast.LENGTH_SHORT).show();
                    }
                });

                // Fixed package types; the "Select Type" placeholder at index 0 is rejected by the
                // calculate handler.
                List<String> parcel = new ArrayList<>();
                parcel.add("Select Type");
                parcel.add("Bag");
                parcel.add("Box");
                parcel.add("Envelope");
                parcel.add("Groceries");
                parcel.add("50kgs sack");

                ArrayAdapter<String> Adapter = new ArrayAdapter<String>
                        (GoActivity.this, android.R.layout.simple_spinner_item, parcel);
                Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                parcelSelect.setAdapter(Adapter);

                // Same two-level read as ride mode: saved home first, then the Recent pointer for
                // the last destination; the price and send handlers are attached only when the
                // node exists.
                GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone())
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists()){
                                    final String home_address = dataSnapshot.child("Home").child("address").getValue(String.class);
                                    final String home_location = dataSnapshot.child("Home").child("location").getValue(String.class);
                                    final String destination = dataSnapshot.child("Recent").child("destination").getValue(String.class);
                                    Home.setText(home_address + ", "+ home_location);

                                    GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone())
                                            .addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    // Resolves the pid in Recent/destination to that
                                                    // entry's address and location, the same lookup as
                                                    // in ride mode.
                                                    if(dataSnapshot.child("Recent").exists()){
                                                        String destination = dataSnapshot.child("Recent").child("destination").getValue(String.class);
                                                        lastAddress = dataSnapshot.child(destination).child("address").getValue(String.class);
                                                        lastLocation = dataSnapshot.child(destination).child("location").getValue(String.class);
                                                        if(lastAddress.startsWith("https")){
                                                            LastDestination.setText("G Maps, " + lastLocation);
                                                        }else{
                                                            LastDestination.setText(lastAddress + ", " + lastLocation);
                                                        }

                                                    }else{
                                                        // Only the empty-history message differs from ride
                                                        // mode; the last-place shortcuts are hidden the same
                                                        // way.
                                                        LastDestination.setText("send your first parcel");
                                                        Last_pick.setVisibility(View.GONE);
                                                        Last_destination.setVisibility(View.GONE);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                    Toast.makeText(GoActivity.this,
                                                            ""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                    // Home shortcut listeners are attached only when a saved node
                                    // exists, with the same clearing rules as in ride mode.
                                    Home_pick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            Home_destination.setChecked(false);
                                            Last_pick.setChecked(false);
                                            CurrentLin.setVisibility(View.GONE);
                                        }
                                    });

                                    Home_destination.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            Home_pick.setChecked(false);
                                            Last_destination.setChecked(false);
                                            LastDestinationLin.setVisibility(View.GONE);
                                        }
                                    });

                                    // Same priority as ride mode: home, then last place, then
                                    // spinner, for each end.
                                    CalcPrice.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if(Home_pick.isChecked()){
                                                the_location = home_location;
                                            }else{
                                                if(!Home_pick.isChecked() && Last_pick.isChecked()){
                                                    the_location = lastLocation;
                                                }else{
                                                    the_location = locationSelect.getSelectedItem().toString();
                                                }

                                            }
                                            if(Home_destination.isChecked()){
                                                the_destination = home_location;
                                            }else{
                                                if(!Home_destination.isChecked() && Last_destination.isChecked()){
                                                    the_destination = lastLocation;
                                                }else{
                                                    the_destination = destinationSelect.getSelectedItem().toString();
                                                }
                                            }

                                            if(the_location.equals("Select Location") || the_destination.equals("Select Location")){
                                                Toast.makeText(GoActivity.this,"oops, some location missing, please check...",Toast.LENGTH_SHORT).show();
                                            }else{
                                                // The package-type check takes the place of the
                                                // passenger check; no count limit applies in this
                                                // mode.
                                                if(parcelSelect.getSelectedItem().toString().equals("Select Type")){
                                                    Toast.makeText(GoActivity.this,"please select package type...", Toast.LENGTH_SHORT).show();
                                                }else{

                                                        loadingBar.setMessage("calculating price for distance ...");
                                                        loadingBar.setCanceledOnTouchOutside(false);
                                                        loadingBar.show();
                                                        // Same pricing as ride mode: CBD ends cost zero, and
                                                        // the other ends are read from CBD/<place>/price and
                                                        // added together.
                                                        LocationsRef.child("CBD").addValueEventListener(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                if(dataSnapshot.exists()){
                                                                    String location_price = dataSnapshot.child(the_location).child("price").getValue(String.class);
                                                                    String destination_price = dataSnapshot.child(the_destination).child("price").getValue(String.class);

                                                                    if(!the_location.equals("CBD")){
                                                                        my_location_price = location_price;
                                                                    }else{
                                                                        my_location_price = "0.00";
                                                                    }

                                                                    if(!the_destination.equals("CBD")){
                                                                        my_destination_price = destination_price;
                                                                    }else{
                                                                        my_destination_price = "0.00";
                                                                    }

                                                                    // For example, pickup "1.50" and drop "2.00" give
                                                                    // 3.5, shown as "US$3.50".
                                                                    go_price = Double.valueOf(my_location_price) + Double.valueOf(my_destination_price);

                                                                    PriceHeader.setVisibility(View.VISIBLE);
                                                                    GoPrice.setVisibility(View.VISIBLE);
                                                                    Agree.setVisibility(View.VISIBLE);

                                                                    GoPrice.setText("US$" + String.valueOf(go_price) + "0");
                                                                    loadingBar.dismiss();

                                                                    if(!TextUtils.isEmpty(GoPrice.getText().toString())){
                                                                        CalcPrice.setVisibility(View.GONE);
                                                                        SendOffer.setVisibility(View.VISIBLE);

                                                                        // Address resolution matches ride mode: home, then
                                                                        // last, then the typed map fields.
                                                                        SendOffer.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                if(Home_pick.isChecked()){
                                                                                    location_address = home_address;
                                                                                }else{
                                                                                    if(Last_pick.isChecked()){
                                                                                        location_address = lastAddress;
                                                                                    }else{
                                                                                        location_address = MyLocationMap.getText().toString();
                                                                                    }

                                                                                }
                                                                                if(Home_destination.isChecked()){
                                                                                    destination_address = home_address;
                                                                                }else{
                                                                                    if(Last_destination.isChecked()){
                                                                                        destination_address = lastAddress;
                                                                                    }else{
                                                                                        destination_address = MyDestinationMap.getText().toString();
                                                                                    }

                                                                                }

                                                                                if(TextUtils.isEmpty(destination_address) || TextUtils.isEmpty(location_address)){
                                                                                    Toast.makeText(GoActivity.this,"oops, some address details missing, please check",Toast.LENGTH_SHORT).show();
                                                                                }else{

                                                                                    if(!Agree.isChecked()){
                                                                                        Toast.makeText(GoActivity.this,"please agree the above is correct to continue...",Toast.LENGTH_SHORT).show();
                                                                                    }else{
                                                                                        loadingBar.setMessage("sending offer for a ride ...");
                                                                                        loadingBar.setCanceledOnTouchOutside(false);
                                                                                        loadingBar.show();

                                                                                        Calendar calendar = Calendar.getInstance();
                                                                                        SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                                                                                        String saveCurrentDate = currentDate.format(calendar.getTime());

                                                                                        SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                                                                                        String saveCurrentTime = currentTime.format(calendar.getTime());

                                                                                        // The pid is the 12-digit date and time stamp, with
                                                                                        // the same one-second collision rule as in ride
                                                                                        // mode.
                                                                                        final String pid = saveCurrentDate + saveCurrentTime;
                                                                                        String reference = getRandom(9);

                                                                                        final HashMap<String,Object> orderMap = new HashMap<>();
                                                                                        orderMap.put("address", destination_address);
                                                                                        orderMap.put("destination", the_destination);
                                                                                        // The description carries the chosen package type
                                                                                        // instead of a passenger count; the other order
                                                                                        // fields match ride mode.
                                                                                        orderMap.put("description", parcelSelect.getSelectedItem().toString());
                                                                                        orderMap.put("location", the_location);
                                                                                        orderMap.put("map", location_address);
                                                                                        orderMap.put("pid", pid);
                                                                                        orderMap.put("price", String.valueOf(go_price) + "0");
                                                                                        orderMap.put("reference",reference);
                                                                                        orderMap.put("sender", Prevalent.currentOnlineUser.getPhone());
                                                                                        orderMap.put("status","Awaiting Driver");
                                                                                        orderMap.put("tag", "go");

                                                                                        try{
                                                                                            // Same success-gated chain: Orders/Recent, then
                                                                                            // Go/Orders, then after 800 milliseconds the history
                                                                                            // entry and the Recent pointer.
                                                                                            OrdersRef.child("Recent").child(pid).updateChildren(orderMap)
                                                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                        @Override
                                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                                            if(task.isSuccessful()){
                                                                                                                GoRef.child("Orders").child(pid).updateChildren(orderMap)
                                                                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                            @Override
                                                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                                                if(task.isSuccessful()){
                                                                                                                                    Handler handler = new Handler();
                                                                                                                                    handler.postDelayed(new Runnable() {
                                                                                                                                        @Override
                                                                                                                                        public void run() {
                                                                                                                                            HashMap<String,Object> newLocationMap = new HashMap<>();
                                                                                                                                            newLocationMap.put("address", destination_address);
                                                                                                                                            newLocationMap.put("location",the_destination);
                                                                                                                                            newLocationMap.put("city", Prevalent.currentOnlineUser.getCity());
                                                                                                                                            // Parcel history entries also get a "name" field
                                                                                                                                            // joining the drop address and place, for example
                                                                                                                                            // "<address>, <place>".
                                                                                                                                            newLocationMap.put("name",destination_address + ", "+ the_destination);
                                                                                                                                            newLocationMap.put("pid",pid);

                                                                                                                                            GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).child(pid).updateChildren(newLocationMap)
                                                                                                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                                                        @Override
                                                                                                                                                        public void onSuccess(Void aVoid) {

                                                                                                                                                            HashMap<String,Object> RecentMap = new HashMap<>();
                                                                                                                                                            RecentMap.put("location","Home");
                                                                                                                                                            RecentMap.put("destination",pid);

                                                                                                                                                            GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).child("Recent").updateChildren(RecentMap)
                                                                                                                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                                                                        @Override
                                                                                                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                                                                                                            if(task.isSuccessful()){
                                                                                                                                                                                loadingBar.dismiss();
                                                                                                                                                                                // Recreates the screen so the dialog closes and the
                                                                                                                                                                                // next one reads the new Recent entry.
                                                                                                                                                                                Intent intent = getIntent();
                                                                                                                                                                                startActivity(intent);
                                                                                                                                                                                finish();
                                                                                                                                                                                Toast.makeText(GoActivity.this,"offer sent, hold tight...",Toast.LENGTH_SHORT).show();
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    });

                                                                                                                                                        }
                                                                                                                                                    });
                                                                                                                                        }
                                                                                                                                    }, 800);
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                        }catch (DatabaseException de){
                                                                                            Toast.makeText(GoActivity.this, ""+de.getCause(),Toast.LENGTH_SHORT).show();
                                                                                        }catch (ExceptionInInitializerError eiie){
                                                                                            Toast.makeText(GoActivity.this, ""+eiie.getCause(),Toast.LENGTH_SHORT).show();
                                                                                        }catch (Exception e){
                                                                                            Toast.makeText(GoActivity.this, ""+e.getCause(),Toast.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                                    }else{
                                                                        CalcPrice.setVisibility(View.VISIBLE);
                                                                        SendOffer.setVisibility(View.GONE);
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                Toast.makeText(GoActivity.this, ""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                                                            }
                                                        });

                                                }
                                            }

                                        }
                                    });

                                }else{
                                    Home.setText("no address, " + Prevalent.currentOnlineUser.getCity());
                                    Home_pick.setVisibility(View.GONE);
                                    Home_destination.setVisibility(View.GONE);
                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(GoActivity.this,
                                        ""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // ask for a home location if the user has none under Go Locations
        GoRef.child("Locations").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The listener covers the whole Go/Locations node, so a change under any phone
                // reruns it; each run for a user without Home builds and shows a new setup dialog.
                if(!(dataSnapshot.child(Prevalent.currentOnlineUser.getPhone()).child("Home").exists())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GoActivity.this);
                    View mView = getLayoutInflater().inflate(R.layout.dialog_location, null);

                    TextView Location = (TextView) mView.findViewById(R.id.dialog_location_current);
                    TextView map_text = (TextView) mView.findViewById(R.id.dialog_location_map_header);
                    TextView LocationShow = (TextView) mView.findViewById(R.id.dialog_location_show_location);
                    TextView CityShow = (TextView) mView.findViewById(R.id.dialog_location_city_txt);
                    ImageButton Home = (ImageButton) mView.findViewById(R.id.dialog_home);
                    ImageButton EditMap = (ImageButton) mView.findViewById(R.id.dialog_location_map_btn);
                    Spinner LocationSpinner = (Spinner) mView.findViewById(R.id.dialog_location_select_location);
                    EditText LocationMap = (EditText) mView.findViewById(R.id.dialog_location_map_link);
                    RadioButton Accept = (RadioButton) mView.findViewById(R.id.dialog_location_agree);
                    Button Continue = (Button) mView.findViewById(R.id.dialog_location_btn);

                    Location.setText(Prevalent.currentOnlineUser.getCity());
                    CityShow.setText(Prevalent.currentOnlineUser.getCity());
                    LocationShow.setVisibility(View.GONE);
                    EditMap.setVisibility(View.GONE);
                    // The map-link field of the shared location layout is reused as a free-text
                    // home label; it may be left empty.
                    LocationMap.setHint("enter home tag (optional)");
                    map_text.setText("address/street name/landmark:");
                    Home.setImageResource(R.drawable.ic_home);
                    Accept.setVisibility(View.VISIBLE);
                    // The placeholder "Select Location" is at index 0 and blocks saving until a
                    // real place is chosen.
                    final List<String> location = new ArrayList<>();
                    location.add("Select Location");
                    final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Locations")
                            .child(Prevalent.currentOnlineUser.getCity());
                    final ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(
                            GoActivity.this, android.R.layout.simple_spinner_item, location);
                    locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    LocationSpinner.setAdapter(locationAdapter);
                    // Fills the home spinner from the same CBD list that the order dialogs use.
                    ref.child("CBD").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            for (DataSnapshot item : dataSnapshot.getChildren()) {
                                location.add(item.child("location").getValue().toString());
                            }
                            locationAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            String message = databaseError.toException().getMessage();
                            Toast.makeText(GoActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });

                    Continue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both the accept button and a real place are required; the typed
                            // address is optional and saved as typed, even when empty.
                            if (Accept.isChecked()) {
                                String homeLocation = LocationSpinner.getSelectedItem().toString();
                                if (homeLocation.equals("Select Location")) {
                                    Toast.makeText(GoActivity.this, "please select your current residential location", Toast.LENGTH_SHORT).show();
                                } else {
                                    loadingBar.setMessage("Processing ...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();
                                    // The home entry's pid is the fixed key "Home", which keeps it
                                    // apart from order entries keyed by time-stamp pids.
                                    final HashMap<String, Object> locationMap = new HashMap<>();
                                    locationMap.put("city", Prevalent.currentOnlineUser.getCity());
                                    locationMap.put("address", LocationMap.getText().toString());
                                    locationMap.put("location", homeLocation);
                                    locationMap.put("pid", "Home");

                                    final Handler handler = new Handler();
                                    // Waits 800 milliseconds before writing
                                    // Go/Locations/<phone>/Home; on success the screen is
                                    // recreated, and on failure the progress dialog is closed with
                                    // a network message.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).child("Home")
                                                    .updateChildren(locationMap)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {

                                                                Toast.makeText(GoActivity.this, "your home location updated...", Toast.LENGTH_SHORT).show();
                                                                loadingBar.dismiss();
                                                                Intent intent = getIntent();
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                loadingBar.dismiss();
                                                                Toast.makeText(GoActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });

                                        }
                                    }, 800);
                                }
                            } else {
                                Toast.makeText(GoActivity.this, "please accept your home location to start", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    builder.setView(mView);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(GoActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
            }
        });

        // load the map of the user's city into the web view
        CountryRef.child(Prevalent.currentOnlineUser.getCountry()).child(Prevalent.currentOnlineUser.getCity())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // With no map entry for the user's country and city, the web view is never
                        // given a URL and stays blank.
                        if(dataSnapshot.exists()){
                            final String map = dataSnapshot.child("map").getValue(String.class);
                            WebViewClient webViewClient = new WebViewClient();
                            webView.setWebViewClient(webViewClient);

                            // WebViewClient is set before loading so links followed inside the
                            // page stay in this web view.
                            webView.loadUrl(map);
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setDisplayZoomControls(true);

                            // Writes one preference entry whose key is the map URL itself and
                            // whose value is the web view's URL at the moment of the call.
                            SharedPreferences preferences = getSharedPreferences("map_url",Context.MODE_PRIVATE);
                            preferences.edit().putString(map, webView.getUrl()).apply();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(GoActivity.this,""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                    }
                });

        // Opens the home-location editor; a change is saved only after the user taps the edit
        // button or the location label, because those are what reveal the accept button.
        Location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GoActivity.this,"viewing home location...",Toast.LENGTH_SHORT).show();
                AlertDialog.Builder builder = new AlertDialog.Builder(GoActivity.this);
                View mView = getLayoutInflater().inflate(R.layout.dialog_location,null);

                final TextView Location = (TextView)mView.findViewById(R.id.dialog_location_current);
                final TextView LocationShow = (TextView)mView.findViewById(R.id.dialog_location_show_location);
                final TextView CityShow = (TextView)mView.findViewById(R.id.dialog_location_city_txt);
                ImageButton Home = (ImageButton) mView.findViewById(R.id.dialog_home);
                ImageButton Work = (ImageButton)mView.findViewById(R.id.dialog_work);
                final ImageButton EditAddressBtn= (ImageButton)mView.findViewById(R.id.dialog_location_map_btn);
                final Spinner LocationSpinner = (Spinner)mView.findViewById(R.id.dialog_location_select_location);
                final EditText AddressEdit = (EditText)mView.findViewById(R.id.dialog_location_map_link);
                final RadioButton Accept = (RadioButton) mView.findViewById(R.id.dialog_location_agree);
                Button Continue = (Button) mView.findViewById(R.id.dialog_location_btn);

                // Fills the editor from the saved Home entry and copies the address and location
                // into my_home_address and my_home_location, the baseline that Continue compares
                // against to detect changes.
                GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone())
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists()){
                                    String city = dataSnapshot.child("Home").child("city").getValue(String.class);
                                    my_home_address = dataSnapshot.child("Home").child("address").getValue(String.class);
                                    my_home_location = dataSnapshot.child("Home").child("location").getValue(String.class);

                                    // When there is no stored address, the edit field shows the
                                    // text "no address" in place of an empty value.
                                    if(!TextUtils.isEmpty(my_home_address)) {
                                        Location.setText(my_home_address + ", " + my_home_location + ", " + city);
                                        LocationShow.setText(my_home_location);
                                        AddressEdit.setText(my_home_address);
                                        CloseKeyboard();
                                    }else{
                                        Location.setText(my_home_location + ", " + city);
                                        LocationShow.setText(my_home_location);
                                        CloseKeyboard();
                                        AddressEdit.setText("no address");
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Toast.makeText(GoActivity.this,""+databaseError.toException(),Toast.LENGTH_SHORT).show();
                            }
                        });

                CityShow.setText(Prevalent.currentOnlineUser.getCity());
                Home.setImageResource(R.drawable.ic_home);
                // The work button only shows a message; no work location is read or written.
                Work.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(GoActivity.this,"Coming soon to Cloud Go",Toast.LENGTH_SHORT).show();
                    }
                });

                // Clearing the address and showing the accept button lets the user save a new
                // address; dismissing the dialog leaves the stored one as it was.
                EditAddressBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddressEdit.setText("");
                        AddressEdit.setHint("to undo erase dismiss dialog");
                        EditAddressBtn.setVisibility(View.GONE);
                        Accept.setVisibility(View.VISIBLE);
                    }
                });

               // Hiding the location label and showing accept lets the user choose a new place
               // from the spinner.
               LocationShow.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       LocationShow.setVisibility(View.GONE);
                       Accept.setVisibility(View.VISIBLE);
                   }
               });

                CityShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(GoActivity.this,"you can not change city in this version, sorry",Toast.LENGTH_LONG).show();
                    }
                });

                // Same placeholder rule: leaving the spinner on "Select Location" means the place
                // is not being changed.
                final List<String> location = new ArrayList<>();
                location.add("Select Location");
                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Locations")
                        .child(Prevalent.currentOnlineUser.getCity());
                final ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(
                        GoActivity.this, android.R.layout.simple_spinner_item, location);
                locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                LocationSpinner.setAdapter(locationAdapter);
                ref.child("CBD").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot item: dataSnapshot.getChildren()){
                            location.add(item.child("location").getValue(String.class));
                        }
                        locationAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        String message = databaseError.toException().getMessage();
                        Toast.makeText(GoActivity.this,message,Toast.LENGTH_SHORT).show();
                    }
                });

                 // A change counts when a real place other than the saved one is picked, or when
                 // the trimmed address differs from the saved one. For example, an unchanged place
                 // with a new address writes only the address.
                 Continue.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         if(Accept.isChecked()){
                             String homeLocation = LocationSpinner.getSelectedItem().toString();
                            String address = AddressEdit.getText().toString().trim();
                            if( (!homeLocation.equals("Select Location") && !homeLocation.equals(my_home_location))
                             || !address.equals(my_home_address)
                            ){
                                // The address-only branch runs when the place spinner is left on
                                // the placeholder; only the address key of Home is overwritten.
                                if(!address.equals(my_home_address) && homeLocation.equals("Select Location")){
                                    loadingBar.setMessage("updating address ...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();
                                    final HashMap<String,Object> locationMap = new HashMap<>();
                                    locationMap.put("address",address);

                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).child("Home")
                                                    .updateChildren(locationMap)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if(task.isSuccessful()){

                                                                Toast.makeText(GoActivity.this,"your home location updated...", Toast.LENGTH_SHORT).show();
                                                                loadingBar.dismiss();
                                                                Intent intent = getIntent();
                                                                startActivity(intent);
                                                                finish();
                                                            }else{
                                                                loadingBar.dismiss();
                                                                Toast.makeText(GoActivity.this,"Network Error", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });

                                        }
                                    }, 800);

                                }else{
                                    // This branch is reached only with a real place picked: a
                                    // placeholder here would mean the address changed, which the
                                    // branch above already handles. Both location and address are
                                    // written, so an unchanged address is rewritten with the same
                                    // value.
                                    loadingBar.setMessage("updating  home location ...");
                                    loadingBar.setCanceledOnTouchOutside(false);
                                    loadingBar.show();
                                    final HashMap<String,Object> locationMap = new HashMap<>();
                                    locationMap.put("location",homeLocation);
                                    locationMap.put("address",address);

                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            GoRef.child("Locations").child(Prevalent.currentOnlineUser.getPhone()).child("Home")
                                                    .updateChildren(locationMap)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if(task.isSuccessful()){

                                                                Toast.makeText(GoActivity.this,"your home location updated...", Toast.LENGTH_SHORT).show();
                                                                loadingBar.dismiss();
                                                                Intent intent = getIntent();
                                                                startActivity(intent);
                                                                finish();
                                                            }else{
                                                                loadingBar.dismiss();
                                                                Toast.makeText(GoActivity.this,"Network Error", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });

                                        }
                                    }, 800);
                                }

                            }else{
                                // With nothing changed, the screen is recreated anyway so the
                                // dialog closes.
                                Toast.makeText(GoActivity.this,"no changes made...",Toast.LENGTH_SHORT).show();
                                Intent intent = getIntent();
                                startActivity(intent);
                                finish();

                            }
                         }else{
                             Toast.makeText(GoActivity.this,"please accept your home location to start",Toast.LENGTH_SHORT).show();
                         }
                     }
                 });

                builder.setView(mView);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // The literal is compared against the profile, so a null profile hides the dashboard
        // without throwing.
        if(!("Go Driver".equals(Prevalent.currentOnlineUser.getProfile()))){
            Dashboard.setVisibility(View.GONE);
        }else{
            Dashboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the order list with the "Orders" and "Offers" extras for the driver
                    // dashboard.
                    Intent intent = new  Intent(GoActivity.this, OrderActivity.class);
                    intent.putExtra("orders","Orders");
                    intent.putExtra("category","Offers");
                    startActivity(intent);
                }
            });
        }

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    /**
     * Hides the soft keyboard for whichever view has focus in the activity window; when nothing
     * has focus it does nothing.
     */
    private void CloseKeyboard() {
        View view = this.getCurrentFocus();
        if(view!=null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    /**
     * Back first walks the web view's history, so the user leaves the activity only after the map
     * page has no earlier page.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a code of the given length, each character picked uniformly from 36 letters and
     * digits with a new Random per character. Length 9 gives 36^9, about 1.0 × 10^14, possible
     * codes; zero or a negative length gives an empty string.
     */
    public String getRandom(int length) {
        char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(ALPHANUMERIC[new Random().nextInt(ALPHANUMERIC.length)]);
        }
        return result.toString();
    }

    /**
     * Saves the web view URL when the activity pauses, so the same page can be reloaded on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        maplink = webView.getUrl();
    }

    /**
     * maplink stays null until the first pause, so the first resume after creation reloads nothing
     * and the map from the database listener stands.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(maplink != null){
            webView.loadUrl(maplink);
        }
    }

    /**
     * maplink is a plain field and is not saved in the bundle, so after the activity is recreated
     * it is null here and nothing is reloaded.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(maplink != null){
            webView.loadUrl(maplink);
        }
    }
}
