/*
 * Shows the signed-in user's account summary and, for verified users, app-wide counts read from
 * the Firebase Realtime Database. onCreate binds the views and attaches a persistent listener on
 * the user's node under Assets/Accounts, which fills the balance and activity texts. If the user's
 * status is "verified", onCreate also attaches a persistent listener on Users. Its callback runs a
 * chain of one-shot queries for city, product, post, bid and room counts, and ends in one text
 * update. The two listener fields and their references are shared between onCreate, which
 * registers the listeners, and onDestroy, which detaches them.
 */
package com.zenneza.cloudmarkets;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

/**
 * The screen keeps no data of its own beyond view handles and listener registrations. Every value
 * shown comes from database callbacks, which Firebase delivers on the main thread, so the views
 * can be set directly.
 */
public class AssetsActivity extends AppCompatActivity
{
    private ImageButton Back;
    private TextView Name, Number, Balance, Posts_No, Manage,StatsTxt;
    private RelativeLayout AppStatsLay;
    /**
     * AssetsRef points at this user's account node and UsersRef at the whole Users collection.
     * Both are kept as fields so onDestroy can detach the listeners added to them.
     */
    private DatabaseReference AssetsRef,UsersRef;
    /**
     * These are the registration objects returned by addValueEventListener, and
     * removeEventListener needs the same instances to detach.
     */
    private ValueEventListener AssetsListener,UsersListener;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets);
        Back = findViewById(R.id.assets_back);
        Name = findViewById(R.id.assets_name);
        Number = findViewById(R.id.assets_count);
        Balance = findViewById(R.id.assets_balances);
        Posts_No = findViewById(R.id.assets_posts_count);
        Manage = findViewById(R.id.assets_manage_btn);
        StatsTxt = findViewById(R.id.app_stats_txt);
        AppStatsLay = findViewById(R.id.app_stats_lay);
        Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        // Prevalent.currentOnlineUser must be set before this screen opens. A null value throws
        // here, before any listener is attached.
        Name.setText(Prevalent.currentOnlineUser.getName());
        // The account node is keyed by the user's phone value, so two accounts with the same phone
        // string would share one node.
        AssetsRef = FirebaseDatabase.getInstance().getReference().child("Assets").child("Accounts").child(Prevalent.currentOnlineUser.getPhone());
        UsersRef  = FirebaseDatabase.getInstance().getReference().child("Users");
        // This is a persistent listener keyed by the user's phone, so the balance text is redrawn
        // every time this account node changes, until onDestroy removes it. If the node is absent,
        // both views keep their layout text.
        AssetsListener = AssetsRef.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if(dataSnapshot.exists())
                {
                    // All six fields are read as strings. A missing child gives null, which the
                    // concatenations below print as the text "null".
                    String keys = dataSnapshot.child("keys").getValue(String.class);
                    String amount = dataSnapshot.child("amount").getValue(String.class);
                    String bid = dataSnapshot.child("bid").getValue(String.class);
                    String posts = dataSnapshot.child("posts").getValue(String.class);
                    String rooms = dataSnapshot.child("rooms").getValue(String.class);
                    String store = dataSnapshot.child("store").getValue(String.class);
                    // Example: keys "3" and amount "12.50" render as "3", a blank line, then
                    // "US$12.50".
                    Balance.setText(keys + "\n\n" + "US$" + amount);
                    // The concatenation fixes the display order as store, bid, posts, rooms, which
                    // differs from the order the fields are read above.
                    Posts_No.setText(store + "\n" + bid + "\n" + posts + "\n" + rooms);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {
                // Read failures, such as a denied permission, show the exception text in a toast
                // and leave the views with their previous content.
                Toast.makeText(AssetsActivity.this, ""+databaseError.toException(), Toast.LENGTH_SHORT).show();
            }
        });
        Manage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
        // getStatus() must be non-null. Only the exact, case-sensitive string "verified" shows the
        // stats section and registers UsersListener.
        if(Prevalent.currentOnlineUser.getStatus().equals("verified"))
        {
            //bulawayo,gweru,kwekwe,harare,zimbabwe
            AppStatsLay.setVisibility(View.VISIBLE);
            StatsTxt.setVisibility(View.VISIBLE);
// The try covers only the registration of the outer listener. Exceptions thrown later inside the
// callbacks run outside this block and are not caught by it.
try{
    // The outer listener is persistent until onDestroy, so any change under Users reruns the whole chain of
    // single-value queries below. Each query starts only after the previous one returns, so its
    // count stays in scope for the final setText.
    UsersListener = UsersRef.addValueEventListener(new ValueEventListener()
    {
          @Override
          public void onDataChange(@NonNull final DataSnapshot dataSnapshot)
          {
               // If the Users node is missing, no queries run and Number keeps whatever text it
               // had.
               if(dataSnapshot.exists())
               {
                     // This is the total number of direct children of Users, one per user record.
                     // The cast to int is exact for counts below 2^31.
                     final int users = (int) dataSnapshot.getChildrenCount();
                     // Each city count is an equality query on the "city" child, so matching is
                     // exact and case-sensitive: a user stored with "gweru" is not counted here.
                     UsersRef.orderByChild("city").equalTo("Gweru").addListenerForSingleValueEvent(new ValueEventListener()
                     {
                         @Override
                         public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                         {
                             final int users_gweru = (int) dataSnapshot.getChildrenCount();
                             UsersRef.orderByChild("city").equalTo("Kwekwe").addListenerForSingleValueEvent(new ValueEventListener()
                             {
                                 @Override
                                 public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                 {
                                     final int users_kwekwe = (int) dataSnapshot.getChildrenCount();
                                     UsersRef.orderByChild("city").equalTo("Bulawayo").addListenerForSingleValueEvent(new ValueEventListener()
                                     {
                                         @Override
                                         public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                         {
                                             final int users_bulawayo = (int) dataSnapshot.getChildrenCount();
                                             UsersRef.orderByChild("city").equalTo("Harare").addListenerForSingleValueEvent(new ValueEventListener()
                                             {
                                                 @Override
                                                 public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                                 {
                                                     final int users_harare = (int) dataSnapshot.getChildrenCount();
                                                     // Products, Play and Rooms are read only under their
                                                     // Zimbabwe child, so entries under any other country
                                                     // node are not counted.
                                                     DatabaseReference ProductsRef = FirebaseDatabase.getInstance().getReference().child("Products").child("Zimbabwe");
                                                     ProductsRef.addListenerForSingleValueEvent(new ValueEventListener()
                                                     {
                                                         @Override
                                                         public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                                         {
                                                             // This is the number of product entries directly
                                                             // under Products/Zimbabwe.
                                                             final int products = (int) dataSnapshot.getChildrenCount();
                                                             final DatabaseReference PlayRef = FirebaseDatabase.getInstance().getReference().child("Play").child("Zimbabwe");
                                                             PlayRef.addListenerForSingleValueEvent(new ValueEventListener()
                                                             {
                                                                 @Override
                                                                 public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                                                 {
                                                                     // posts counts every direct child of Play/Zimbabwe,
                                                                     // whatever its category.
                                                                     final int posts = (int) dataSnapshot.getChildrenCount();
                                                                     // This is a filtered count over the same node read
                                                                     // just above: only entries whose category is exactly
                                                                     // "Quick Sell".
                                                                     PlayRef.orderByChild("category").equalTo("Quick Sell").addListenerForSingleValueEvent(new ValueEventListener()
                                                                     {
                                                                         @Override
                                                                         public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                                                         {
                                                                             int bids = (int) dataSnapshot.getChildrenCount();
                                                                             // This is the last query in the chain. Its callback
                                                                             // is the only place where all nine counts are in
                                                                             // scope together.
                                                                             DatabaseReference RoomsRef = FirebaseDatabase.getInstance().getReference().child("Rooms").child("Zimbabwe");
                                                                             RoomsRef.addListenerForSingleValueEvent(new ValueEventListener()
                                                                             {
                                                                                 @Override
                                                                                 public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                                                                                 {
                                                                                     int rooms = (int) dataSnapshot.getChildrenCount();
                                                                                     // The nine lines are total, Bulawayo, Gweru, Kwekwe,
                                                                                     // Harare, products, posts, bids, rooms, so the city
                                                                                     // lines are reordered relative to the query order.
                                                                                     // Example: total 40, Gweru 5, Kwekwe 3, Bulawayo 12,
                                                                                     // Harare 20 display as 40, 12, 5, 3, 20.
                                                                                     Number.setText(users + "\n" + users_bulawayo + "\n" + users_gweru + "\n" + users_kwekwe + "\n" + users_harare + "\n" + products + "\n" + posts + "\n" + bids + "\n" + rooms);
                                                                                 }
                                                                                 @Override
                                                                                 public void onCancelled(@NonNull DatabaseError databaseError)
                                                                                 {
                                                                                     // A failure at any step ends the chain at that step,
                                                                                     // so Number is not updated for that round. The next
                                                                                     // change under Users starts a fresh round.
                                                                                     Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                                                 }
                                                                             });
                                                                         }
                                                                         @Override
                                                                         public void onCancelled(@NonNull DatabaseError databaseError)
                                                                         {
                                                                             Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                                         }
                                                                     });
                                                                 }
                                                                 @Override
                                                                 public void onCancelled(@NonNull DatabaseError databaseError)
                                                                 {
                                                                     Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                                 }
                                                             });
                                                         }
                                                         @Override
                                                         public void onCancelled(@NonNull DatabaseError databaseError)
                                                         {
                                                             Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                         }
                                                     });
                                                 }
                                                 @Override
                                                 public void onCancelled(@NonNull DatabaseError databaseError)
                                                 {
                                                     Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                 }
                                             });
                                         }
                                         @Override
                                         public void onCancelled(@NonNull DatabaseError databaseError)
                                         {
                                             Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                         }
                                     });
                                 }
                                 @Override
                                 public void onCancelled(@NonNull DatabaseError databaseError)
                                 {
                                     Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                 }
                             });
                         }
                         @Override
                         public void onCancelled(@NonNull DatabaseError databaseError)
                         {
                             Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                         }
                     });
               }
          }
          @Override
          public void onCancelled(@NonNull DatabaseError databaseError)
          {
             // This fires only for the outer persistent listener. Once it fires, that listener
             // receives no further updates.
             Toast.makeText(AssetsActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
          }
    });
  }
  catch (NullPointerException npe)
  {
      // If the exception has no cause, getCause() returns null and the toast text is "null".
      Toast.makeText(this, ""+npe.getCause(), Toast.LENGTH_SHORT).show();
  }
  catch (Exception e)
  {
      Toast.makeText(this, ""+e.getCause(), Toast.LENGTH_SHORT).show();
  }
 }
 }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // onCreate always assigns AssetsListener, so it is removed without a check. Removing it
        // stops balance callbacks after the activity is gone.
        AssetsRef.removeEventListener(AssetsListener);
        // The null check is needed because the verified branch in onCreate is the only place
        // UsersListener is assigned.
        if (UsersListener != null) UsersRef.removeEventListener(UsersListener);
    }
}
