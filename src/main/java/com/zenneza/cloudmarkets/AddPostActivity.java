/*
 * Lets a signed-in user create a market post in three steps: pick an image, enter a description,
 * then choose a category and fill in either a price or a link. The pick step stores the chosen
 * image in ImageUri. The next button reads the user's key balance under Assets/Accounts/<phone>
 * and only advances if at least 2 keys remain. The send step calls AddProductToCloud or
 * SendLinkToCloud. Each uploads the image to Firebase Storage, writes the post record under
 * Play/<country>, then deducts keys from the account and returns to HomeActivity.
 */
package com.zenneza.cloudmarkets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AddPostActivity extends AppCompatActivity {
    /**
     * Request code passed to every gallery pick; onActivityResult accepts a result only when the
     * code matches this value.
     */
    private static final int GalleryPick = 1;

    private Spinner Category;
    private EditText Name,Price,Link;
    /**
     * Set only in onActivityResult and read by both upload methods as the file passed to putFile.
     */
    private Uri ImageUri;
    /**
     * Parent of the per-user account nodes, keyed by phone number, that hold the "keys", "used",
     * "bid" and "posts" counters as strings.
     */
    private DatabaseReference AssetsRef;
    // true only while the key deduction for a new post is pending
    private Boolean process_keys = false;

    private ImageView Image;
    private TextView CloudPost,DropFile;
    private ImageButton ImageBtn,SendBtn,NextBtn,NextBtn2,Back;
    private RelativeLayout TextHolder,categoryLay,txt_lay;

    /**
     * One dialog shared by the send paths: shown just before an upload starts, dismissed when the
     * upload fails or when the key update finishes.
     */
    private ProgressDialog loadingBar;

    /**
     * Reassigned by each upload method before putFile, and read again inside the continuation to
     * request the download URL, so it must still point at the same object when the upload
     * completes.
     */
    private StorageReference ImageStoreRef;

    /**
     * Written twice per upload: first from the pending task, then overwritten with the resolved
     * Uri string before it goes into the post map.
     */
    private String downloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or they would all return
        // null.
        setContentView(R.layout.activity_add_post);

        Image = (ImageView) findViewById(R.id.add_post_image);
        ImageBtn = (ImageButton) findViewById(R.id.add_post_img_btn);
        SendBtn = (ImageButton) findViewById(R.id.add_post_send_cloud);
        NextBtn = (ImageButton) findViewById(R.id.add_post_next);
        NextBtn2 = (ImageButton) findViewById(R.id.add_post_next_2);
        Back = (ImageButton) findViewById(R.id.add_post_back);

        Category = (Spinner) findViewById(R.id.add_post_category);

        Name = (EditText) findViewById(R.id.add_post_name);
        Price = (EditText) findViewById(R.id.add_post_price);
        Link = (EditText) findViewById(R.id.add_post_link);

        CloudPost = (TextView) findViewById(R.id.add_post_type_text);
        DropFile = (TextView) findViewById(R.id.add_post_drop_file);

        categoryLay = (RelativeLayout) findViewById(R.id.add_post_category_lay);
        TextHolder = (RelativeLayout) findViewById(R.id.add_post_text_layout);
        txt_lay = (RelativeLayout) findViewById(R.id.txt_lay);

        // Returns to HomeActivity with the extra "index" set to "1", the same extra used after a
        // successful post, and finishes this screen so it is not left on the back stack.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent mainIntent = new Intent(AddPostActivity.this,HomeActivity.class);
                mainIntent.putExtra("index","1");
                startActivity(mainIntent);
                finish();
            }
        });

        // Created once here and reused for every send, so its message and cancel settings are set
        // again each time it is shown.
        loadingBar = new ProgressDialog(this);

        // Only the reference is built here; nothing is read until a listener is attached to a
        // user's child node.
        AssetsRef = FirebaseDatabase.getInstance().getReference().child("Assets").child("Accounts");

        // The image button, the preview image and the drop-file label all start the same
        // ACTION_PICK gallery intent with the same request code. The result therefore always lands
        // in the GalleryPick branch of onActivityResult.
        ImageBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, GalleryPick);

            }
        });

        // Tapping the preview lets the user replace an image already chosen; onActivityResult
        // overwrites ImageUri with the new pick.
        Image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, GalleryPick);

            }
        });

        DropFile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, GalleryPick);

            }
        });

        // Step two, run before the category screen: the key balance is checked first, and the
        // description is checked only inside SelectCategory after the read returns.
        NextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // A single read of the current user's account node; the listener is removed after
                // it fires once, so later balance changes do not re-run this check.
                AssetsRef.child(Prevalent.currentOnlineUser.getPhone()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // If the account node is missing, nothing happens: no message is shown and
                        // the screen does not advance.
                        if (dataSnapshot.exists())
                        {
                            String keys = dataSnapshot.child("keys").getValue(String.class);
                            // Keys are stored as a string and parsed here. For example, "3" passes
                            // the check below and "1" shows the not-enough-keys toast.
                            int keys_db =Integer.valueOf(keys);

                            // The threshold of 2 is applied to both categories, even though the
                            // link path later deducts only 1 key.
                            if (keys_db < 2)
                            {
                                Toast.makeText(AddPostActivity.this, "Ooops you do not have enough keys...", Toast.LENGTH_SHORT).show();
                            }else
                                {
                                    SelectCategory(view);
                                }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A read that is denied or cancelled only shows the error text; the user
                        // stays on the current step.
                        Toast.makeText(AddPostActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

        // Step three: the category has been chosen on the spinner, and AddLastDetail decides which
        // input field and send action to show.
        NextBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddLastDetail(view);
            }
        });

        // The spinner's first entry is a placeholder; AddLastDetail compares the selected text
        // against these exact strings, so renaming an entry here also requires changing those
        // comparisons.
        List<String> category = new ArrayList<String>();
        category.add("Select Category");
        category.add("Quick Sell");
        category.add("Share a link");

        // Uses the platform's stock spinner item and dropdown layouts instead of a custom row
        // layout.
        ArrayAdapter<String> Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,category);
        Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Category.setAdapter(Adapter);
    }

    /**
     * Chooses the final form from the selected category text. Both real categories hide the
     * category row, show the text area and wire SendBtn for that category. The placeholder only
     * shows a snackbar and leaves the screen unchanged.
     */
    private void AddLastDetail(View view){

        // Read once when this method runs; the send listeners below capture this value, so it
        // stays fixed even if the spinner changes later.
        String category = Category.getSelectedItem().toString();

        if (category.equals("Select Category"))
        {
            Snackbar.make(view, "please select post category...", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
        else if (category.equals("Quick Sell"))
        {
            // Quick Sell shows only the price field. The description entered in step two stays in
            // Name and is read again when the post map is built.
            NextBtn2.setVisibility(View.GONE);
            categoryLay.setVisibility(View.GONE);
            txt_lay.setVisibility(View.VISIBLE);
            Name.setVisibility(View.GONE);
            Link.setVisibility(View.GONE);
            Price.setVisibility(View.VISIBLE);
            SendBtn.setVisibility(View.VISIBLE);

            // Calling setOnClickListener replaces any listener set earlier on SendBtn, so only the
            // branch that ran last decides what sending does.
            SendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String price = Price.getText().toString();

                    // An empty price stops here with a toast. Any non-empty text is accepted and
                    // stored as typed, because the field is not parsed.
                    if (TextUtils.isEmpty(price))
                    {
                        Toast.makeText(AddPostActivity.this, "price is missing...", Toast.LENGTH_SHORT).show();
                    }
                    else
                        {
                            // Before uploading, the user must pick a product condition and tick
                            // the agreement radio button in a dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddPostActivity.this);
                            View mView = getLayoutInflater().inflate(R.layout.dialog_condition,null);
                            final RadioButton Agree = (RadioButton)mView.findViewById(R.id.condition_dialog_agree);
                            final Button Continue = (Button)mView.findViewById(R.id.condition_dialog_btn);
                            final Spinner Condition = (Spinner)mView.findViewById(R.id.dialog_bid_condition);

                            // Index 0 is again a placeholder; the Continue handler rejects it by
                            // exact string match.
                            List<String> condition = new ArrayList<String>();
                            condition.add("What's The Product Condition");
                            condition.add("New");
                            condition.add("Good Condition");
                            condition.add("Pre-owned");

                            ArrayAdapter<String> Adapter = new ArrayAdapter<String>(AddPostActivity.this, android.R.layout.simple_spinner_item,condition);
                            Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            Condition.setAdapter(Adapter);

                            Continue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Shadows the list named condition above. This is the chosen
                                    // label, such as "New", and it is stored as the post's
                                    // condition field.
                                    final String condition = Condition.getSelectedItem().toString();

                                    // The condition is checked before the agreement, so a user who
                                    // did neither sees only the condition toast.
                                    if (condition.equals("What's The Product Condition"))
                                    {
                                        Toast.makeText(AddPostActivity.this, "please select product condition to proceed...", Toast.LENGTH_SHORT).show();
                                    }
                                    else if (Agree.isChecked())
                                    {
                                        // The progress dialog cannot be dismissed by touching
                                        // outside it, which blocks a second tap while the upload
                                        // is in flight. The condition dialog itself stays open
                                        // behind it.
                                        loadingBar.setMessage("adding post...");
                                        loadingBar.setCanceledOnTouchOutside(false);
                                        loadingBar.show();

                                        // The category value is "Quick Sell" here, so the image is
                                        // stored under Posts/Quick Sell/.
                                        AddProductToCloud(category,condition);
                                    }
                                    else
                                        {
                                            Toast.makeText(AddPostActivity.this, "Please Accept the terms of the policy to continue",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                }
                            });

                            builder.setView(mView);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                }
            });
        }
        else if (category.equals("Share a link"))
        {
            // Share a link shows the link field. The price field's visibility is not changed here.
            NextBtn2.setVisibility(View.GONE);
            categoryLay.setVisibility(View.GONE);
            txt_lay.setVisibility(View.VISIBLE);
            Name.setVisibility(View.GONE);
            Link.setVisibility(View.VISIBLE);
            SendBtn.setVisibility(View.VISIBLE);

            // Only checks that the link is non-empty; the text is stored as typed, with no format
            // check.
            SendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String url = Link.getText().toString();

                    if (TextUtils.isEmpty(url))
                    {
                        Toast.makeText(AddPostActivity.this, "url is missing...", Toast.LENGTH_SHORT).show();
                    }
                    else
                        {
                            // The link path has no condition dialog, so the upload starts straight
                            // after the empty check.
                            loadingBar.setMessage("adding post...");
                            loadingBar.setCanceledOnTouchOutside(false);
                            loadingBar.show();

                            // Passes the link text, but SendLinkToCloud reads Link again when it
                            // builds the map and does not use this argument.
                            SendLinkToCloud(category,url);
                        }
                }
            });
        }

    }

    /**
     * Runs only after the key check passed. It needs a non-empty description before swapping the
     * text area for the category row and replacing NextBtn with NextBtn2.
     */
    private void SelectCategory(View view)
    {
        final String name = Name.getText().toString();

        if (TextUtils.isEmpty(name))
        {
            // Dismissing the dialog here is harmless when it is not showing, which is the case on
            // this path because nothing shows it before step three.
            loadingBar.dismiss();
            Snackbar.make(view, "please add description...", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
        else
        {
            // Hiding NextBtn here means the key check cannot be run again from this screen once
            // the user reaches the category step.
            txt_lay.setVisibility(View.GONE);
            NextBtn.setVisibility(View.GONE);
            NextBtn2.setVisibility(View.VISIBLE);
            categoryLay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a post id from 36 symbols, upper-case letters and digits, picking each one
     * independently. A length of 16 gives 36^16 possible ids, and a length of 0 returns an empty
     * string.
     */
    public String getRandom(int length) {
        final char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // A new Random is created for every character instead of being shared across the loop;
            // each one picks an index from 0 to 35.
            result.append(ALPHANUMERIC[new Random().nextInt(ALPHANUMERIC.length)]);
        }
        return result.toString();
    }

    /**
     * Quick Sell post pipeline, run as a chain of callbacks: upload the image, resolve its
     * download URL, write the post to Play/<country>/<pid> and then to Bid/Posts/<pid>, and after
     * 1 second take 2 keys from the account. Each step starts only inside the previous step's
     * success branch.
     */
    private void AddProductToCloud(final String category, final String condition)
    {

        // The handler is bound to the main thread's looper because it is created from a click
        // callback, so the whole chain starts on the UI thread 300 ms after the tap.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                // The same pid is used as the storage file suffix, as the child key under both
                // Play and Bid, and as the "pid" field. All of these copies therefore refer to one
                // post.
                final String pid = getRandom(16);
                final Calendar calendar = Calendar.getInstance();

                // Both formats read the same Calendar instant, so the date and time halves cannot
                // straddle midnight.
                final SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                final String saveCurrentDate = currentDate.format(calendar.getTime());

                final SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                final String saveCurrentTime = currentTime.format(calendar.getTime());

                // Twelve digits: yyMMdd followed by HHmmss. Fixed width means string order matches
                // time order within a century.
                final String time = saveCurrentDate + saveCurrentTime;

                // The storage path is Posts/<category>/<yyMMdd>/<time>_<pid>.jpg, so each day's
                // images share one folder per category.
                ImageStoreRef = FirebaseStorage.getInstance().getReference().child("Posts").child(category)
                        .child(saveCurrentDate).child(time + "_" + pid + ".jpg");

                // Uploads whatever content ImageUri points to, using the file name built above.
                final UploadTask uploadTask = ImageStoreRef.putFile(ImageUri);

                // On an upload failure the dialog is dismissed and the error text is shown, and
                // nothing is written to the database.
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        String message = e.toString();
                        Toast.makeText(AddPostActivity.this, "Error:" + message, Toast.LENGTH_SHORT).show();
                        loadingBar.dismiss();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    // Runs only after the upload succeeded; the URL lookup and the database writes
                    // all hang off this callback.
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // Chains the download-URL request onto the finished upload. Because the
                        // upload is already complete here, the continuation runs right away.
                        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                // Rethrowing passes the upload's own exception into the resulting
                                // task, so the completion listener sees it as unsuccessful.
                                if (!task.isSuccessful()) {
                                    throw task.getException();
                                }

                                // This assigns the text of a pending Task object rather than a
                                // URL. It is overwritten in the completion listener before the map
                                // is built.
                                downloadUrl = ImageStoreRef.getDownloadUrl().toString();
                                return ImageStoreRef.getDownloadUrl();

                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            // Receives the resolved download Uri; if the lookup failed, the
                            // listener does nothing and the progress dialog stays up.
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    downloadUrl = task.getResult().toString();

                                    // Posts are grouped by the poster's country, so the post is
                                    // visible under that country node.
                                    final DatabaseReference PlayRef = FirebaseDatabase.getInstance().getReference().child("Play")
                                            .child(Prevalent.currentOnlineUser.getCountry());

                                    // Quick Sell posts are also written to a country-independent
                                    // Bid/Posts list, using the same pid.
                                    final DatabaseReference BidRef = FirebaseDatabase.getInstance().getReference().child("Bid").child("Posts");

                                    // Keys in this map are the post's field names. updateChildren
                                    // merges them into the node, so any field not listed here is
                                    // left untouched.
                                    HashMap<String,Object> Map = new HashMap<>();
                                    Map.put("bidstatus","Taking Offers");
                                    Map.put("category",category);
                                    Map.put("city",Prevalent.currentOnlineUser.getCity());
                                    Map.put("condition",condition);
                                    Map.put("name",Name.getText().toString().trim());
                                    Map.put("sender",Prevalent.currentOnlineUser.getPhone());
                                    Map.put("status","Live");
                                    Map.put("pid", pid);
                                    Map.put("time", time);
                                    Map.put("price", Price.getText().toString());
                                    Map.put("image", downloadUrl);

                                    // These catches only cover exceptions thrown while starting
                                    // the write. Failures reported later through the task go to
                                    // the completion listener instead, which ignores them.
                                    try
                                    {
                                        // The Bid copy is written only after the Play write
                                        // succeeds, so a failed first write never leaves a Bid
                                        // entry without a Play entry.
                                        PlayRef.child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task)
                                            {
                                                if (task.isSuccessful())
                                                {
                                                    // The same map object is written again. It holds
                                                    // identical fields under both paths.
                                                    BidRef.child(pid).updateChildren(Map)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                    if (task.isSuccessful())
                                                                    {
                                                                        // Waits 1000 ms after both writes before reading the
                                                                        // account balance, then runs the read on the main
                                                                        // thread.
                                                                        new Handler().postDelayed(new Runnable() {
                                                                            public void run() {
                                                                                // Set just before the single-value read so that the
                                                                                // deduction inside its callback runs.
                                                                                process_keys = true;
                                                                                AssetsRef.child(Prevalent.currentOnlineUser.getPhone())
                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                            @Override
                                                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                                // If the account node has vanished, no deduction
                                                                                                // happens and the dialog stays open.
                                                                                                if (dataSnapshot.exists()) {
                                                                                                    String keys = dataSnapshot.child("keys").getValue(String.class);
                                                                                                    String bid = dataSnapshot.child("bid").getValue(String.class);
                                                                                                    String used = dataSnapshot.child("used").getValue(String.class);

                                                                                                    // The flag is checked inside the callback, so the
                                                                                                    // deduction is skipped if the flag was cleared
                                                                                                    // before the read returned.
                                                                                                    if (process_keys.equals(true))
                                                                                                    {
                                                                                                        // A Quick Sell costs 2 keys and adds 1 to the bid
                                                                                                        // counter. For example, keys "5", used "3" and bid
                                                                                                        // "0" become "3", "5" and "1".
                                                                                                        int key_no = 2;
                                                                                                        int one = 1;
                                                                                                        // All three counters must be present and numeric
                                                                                                        // strings; parseInt throws on null or on non-digit
                                                                                                        // text.
                                                                                                        int keys_db =Integer.parseInt(keys);
                                                                                                        int keys_used_db =Integer.parseInt(used);
                                                                                                        int bids_posted =Integer.parseInt(bid);
                                                                                                        int keys_left = keys_db - key_no;
                                                                                                        int keys_used = keys_used_db + key_no;
                                                                                                        int bid_count = bids_posted + one;

                                                                                                        String keys_no = String.valueOf(keys_left);
                                                                                                        String key_use = String.valueOf(keys_used);
                                                                                                        String bids_no = String.valueOf(bid_count);

                                                                                                        // A new local map shadows the post map; only these
                                                                                                        // three counters are merged into the account node.
                                                                                                        HashMap<String,Object> Map = new HashMap<>();
                                                                                                        Map.put("keys",keys_no);
                                                                                                        Map.put("used",key_use);
                                                                                                        Map.put("bid",bids_no);

                                                                                                        // Writes the new balance computed from the value
                                                                                                        // just read, so a change made between the read and
                                                                                                        // this write would be overwritten.
                                                                                                        AssetsRef.child(Prevalent.currentOnlineUser.getPhone())
                                                                                                                .updateChildren(Map)
                                                                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                    @Override
                                                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                                                    if (task.isSuccessful())
                                                                                                                    {
                                                                                                                        // On success the flag is cleared again, the dialog
                                                                                                                        // is closed, and the user is sent to HomeActivity
                                                                                                                        // with the same "index" extra as the back button.
                                                                                                                        process_keys = false;
                                                                                                                        loadingBar.dismiss();
                                                                                                                        Toast.makeText(AddPostActivity.this, "post updated, 2 keys used...", Toast.LENGTH_SHORT).show();
                                                                                                                        final Intent mainIntent = new Intent(AddPostActivity.this,HomeActivity.class);
                                                                                                                        mainIntent.putExtra("index","1");
                                                                                                                        startActivity(mainIntent);
                                                                                                                        finish();
                                                                                                                    }
                                                                                                                    }
                                                                                                                });
                                                                                                        // Clears the flag right after the update is started,
                                                                                                        // without waiting for its completion.
                                                                                                        process_keys = false;
                                                                                                    }

                                                                                                }
                                                                                            }

                                                                                            // A denied read only shows the error; the dialog
                                                                                            // stays open and no keys are deducted.
                                                                                            @Override
                                                                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                                                Toast.makeText(AddPostActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                                                            }
                                                                                        });
                                                                            }
                                                                        }, 1000);
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        });
                                    }
                                    catch (DatabaseException e)
                                    {
                                        // Both handlers show the exception's cause as text, and
                                        // the dialog is not dismissed.
                                        Toast.makeText(AddPostActivity.this, "" +e.getCause(), Toast.LENGTH_SHORT).show();
                                    }
                                    catch (Exception e)
                                    {
                                        Toast.makeText(AddPostActivity.this, "" +e.getCause(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        });
                    }
                });
            }
        }, 300);


    }

    /**
     * Share-a-link pipeline, the same as AddProductToCloud except that it writes only to
     * Play/<country>/<pid>, stores a "url" field in place of price, condition and bid status, and
     * charges 1 key while adding 1 to the "posts" counter.
     */
    private void SendLinkToCloud(final String category, final String url)
    {

        // The same 300 ms delayed start on the main looper as the Quick Sell path.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                final String pid = getRandom(16);
                final Calendar calendar = Calendar.getInstance();

                final SimpleDateFormat currentDate = new SimpleDateFormat("yyMMdd");
                final String saveCurrentDate = currentDate.format(calendar.getTime());

                final SimpleDateFormat currentTime = new SimpleDateFormat("HHmmss");
                final String saveCurrentTime = currentTime.format(calendar.getTime());

                final String time = saveCurrentDate + saveCurrentTime;

                // The category is "Share a link" here, so link images are stored under Posts/Share
                // a link/<yyMMdd>/.
                ImageStoreRef = FirebaseStorage.getInstance().getReference().child("Posts").child(category)
                        .child(saveCurrentDate).child(time + "_" + pid + ".jpg");

                final UploadTask uploadTask = ImageStoreRef.putFile(ImageUri);

                // An upload failure dismisses the dialog and shows the error; no post or key
                // change follows.
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        String message = e.toString();
                        Toast.makeText(AddPostActivity.this, "Error:" + message, Toast.LENGTH_SHORT).show();
                        loadingBar.dismiss();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // Same continuation as the Quick Sell path: rethrow on upload failure,
                        // otherwise request the download URL.
                        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    throw task.getException();
                                }

                                downloadUrl = ImageStoreRef.getDownloadUrl().toString();
                                return ImageStoreRef.getDownloadUrl();

                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    downloadUrl = task.getResult().toString();

                                    // Link posts go only to the country node; there is no Bid copy
                                    // on this path.
                                    final DatabaseReference PlayRef = FirebaseDatabase.getInstance().getReference().child("Play")
                                            .child(Prevalent.currentOnlineUser.getCountry());

                                    // Carries no bidstatus, condition or price fields, which is
                                    // how link posts differ from Quick Sell entries under Play.
                                    HashMap<String, Object> Map = new HashMap<>();
                                    Map.put("category", category);
                                    Map.put("city", Prevalent.currentOnlineUser.getCity());
                                    Map.put("name", Name.getText().toString().trim());
                                    Map.put("sender", Prevalent.currentOnlineUser.getPhone());
                                    Map.put("status", "Live");
                                    Map.put("pid", pid);
                                    Map.put("time", time);
                                    // Reads the link field again rather than the url parameter;
                                    // both hold the same text, because the field is not changed in
                                    // between.
                                    Map.put("url", Link.getText().toString());
                                    Map.put("image", downloadUrl);

                                    try {
                                        // The key deduction waits on this single write; if the
                                        // write fails, the listener does nothing and the dialog
                                        // stays open.
                                        PlayRef.child(pid).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    // The same 1000 ms pause before reading the account
                                                    // node as the Quick Sell path.
                                                    new Handler().postDelayed(new Runnable() {
                                                        public void run() {
                                                            process_keys = true;
                                                            AssetsRef.child(Prevalent.currentOnlineUser.getPhone())
                                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                            // Reads "posts" here instead of "bid"; a missing
                                                                            // node skips the deduction entirely.
                                                                            if (dataSnapshot.exists()) {
                                                                                String keys = dataSnapshot.child("keys").getValue(String.class);
                                                                                String posts = dataSnapshot.child("posts").getValue(String.class);
                                                                                String used = dataSnapshot.child("used").getValue(String.class);

                                                                                if (process_keys.equals(true))
                                                                                {
                                                                                    // key_no serves both as the key cost and as the
                                                                                    // posts increment. For example, keys "4", used "2"
                                                                                    // and posts "6" become "3", "3" and "7".
                                                                                    int key_no = 1;
                                                                                    int keys_db =Integer.parseInt(keys);
                                                                                    int keys_used_db =Integer.parseInt(used);
                                                                                    int posts_posted =Integer.parseInt(posts);
                                                                                    int keys_left = keys_db - key_no;
                                                                                    int keys_used = keys_used_db + key_no;
                                                                                    int posts_count = posts_posted + key_no;

                                                                                    String keys_no = String.valueOf(keys_left);
                                                                                    String key_use = String.valueOf(keys_used);
                                                                                    String posts_no = String.valueOf(posts_count);

                                                                                    // Only keys, used and posts are merged; the bid
                                                                                    // counter is left untouched on this path.
                                                                                    HashMap<String,Object> Map = new HashMap<>();
                                                                                    Map.put("keys",keys_no);
                                                                                    Map.put("used",key_use);
                                                                                    Map.put("posts",posts_no);

                                                                                    AssetsRef.child(Prevalent.currentOnlineUser.getPhone())
                                                                                            .updateChildren(Map)
                                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                    // Unlike the Quick Sell path, the flag is not
                                                                                                    // cleared inside this callback; it is reset only by
                                                                                                    // the assignment after the update call.
                                                                                                    if (task.isSuccessful())
                                                                                                    {
                                                                                                        loadingBar.dismiss();
                                                                                                        Toast.makeText(AddPostActivity.this, "post updated, 1 key used...", Toast.LENGTH_SHORT).show();
                                                                                                        final Intent mainIntent = new Intent(AddPostActivity.this,HomeActivity.class);
                                                                                                        mainIntent.putExtra("index","1");
                                                                                                        startActivity(mainIntent);
                                                                                                        finish();
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                    // Runs right after the update is started, before its
                                                                                    // completion callback.
                                                                                    process_keys = false;
                                                                                }
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                            Toast.makeText(AddPostActivity.this, "" + databaseError.toException(), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                        }
                                                    }, 1000);
                                                }
                                            }
                                        });
                                    } catch (DatabaseException e) {
                                        // As in AddProductToCloud, only exceptions thrown while
                                        // starting the write reach these handlers.
                                        Toast.makeText(AddPostActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Toast.makeText(AddPostActivity.this, "" + e.getCause(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        });
                    }
                });
            }
        }, 300);


    }

    /**
     * Handles the gallery result. A valid pick shows the image, hides all three pick prompts, and
     * reveals the description area that holds NextBtn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick fails the result check and is ignored silently, leaving any earlier
        // image and layout state as it was.
        if (requestCode==GalleryPick && resultCode==RESULT_OK){

            // A successful result with no data shows the "no attachment" toast instead of changing
            // the layout.
            if (data!=null){
                ImageUri=data.getData();
                Image.setImageURI(ImageUri);
                // The preview image stays clickable after the prompts are hidden, so it remains
                // the only way to choose a different picture.
                ImageBtn.setVisibility(View.GONE);
                CloudPost.setVisibility(View.GONE);
                DropFile.setVisibility(View.GONE);
                TextHolder.setVisibility(View.VISIBLE);
            }
            else {
                Toast.makeText(this, "no attachment", Toast.LENGTH_SHORT).show();

            }
        }

    }

    @Override
    public void onBackPressed()
    {
        // After the default back handling, finish is also called; unlike the back button, this
        // does not start HomeActivity.
        super.onBackPressed();
        finish();
    }
}
