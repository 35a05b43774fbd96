/*
 * Shows one user's account page (picture, name, city and profile text), read live from
 * Users/<sender>, where sender is the "sender" extra of the starting intent. A value listener
 * keeps the views in step with that node. The picture upload in onActivityResult ends by writing a
 * new URL to the same node, and that write makes the listener redraw the picture. Only when sender
 * equals the signed-in user's phone does tapping the picture open the gallery. The chosen image is
 * uploaded to storage, its download URL is fetched, and that URL is saved under the user's "image"
 * child.
 */
package com.zenneza.cloudmarkets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import de.hdodenhof.circleimageview.CircleImageView;

public class AccountActivity extends AppCompatActivity
{
    /**
     * Request code that ties the gallery result in onActivityResult to the pick started from the
     * picture's click listener.
     */
    private static final int GalleryPick = 1;
    private CircleImageView ProfileImage;
    private TextView Name, City, Profile;
    private ProgressDialog loadingBar;
    private DatabaseReference UserRef;
    private String sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // The extra must be supplied: it is the database key below, the storage file name in
        // onActivityResult, and the value compared with the signed-in phone.
        sender = getIntent().getStringExtra("sender");
        ImageButton Back = (ImageButton) findViewById(R.id.account_back);
        ProfileImage = (CircleImageView) findViewById(R.id.account_profile_image);
        Name = (TextView) findViewById(R.id.account_name);
        City = (TextView) findViewById(R.id.account_city);
        Profile = (TextView) findViewById(R.id.account_profile);
        loadingBar = new ProgressDialog(this);
        UserRef = FirebaseDatabase.getInstance().getReference().child("Users").child(sender);

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // addValueEventListener fires once with the current data and again on every change, so the
        // screen refreshes after an upload. If the node does not exist, the views keep their
        // inflated contents.
        UserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                {
                    String image = dataSnapshot.child("image").getValue(String.class);
                    Name.setText(dataSnapshot.child("name").getValue(String.class));
                    City.setText(dataSnapshot.child("city").getValue(String.class));
                    Profile.setText(dataSnapshot.child("profile").getValue(String.class));

                    // A missing or empty URL falls back to the bundled profile drawable.
                    if (!TextUtils.isEmpty(image)) {
                        Glide.with(AccountActivity.this).asBitmap().load(image).into(ProfileImage);
                    } else {
                        ProfileImage.setImageResource(R.drawable.profile);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Shows only the numeric error code.
                Toast.makeText(AccountActivity.this, "" + databaseError.getCode(), Toast.LENGTH_SHORT).show();
            }
        });

        // Only the signed-in user may change the picture of their own account.
        if (sender.equals(Prevalent.currentOnlineUser.getPhone()))
        {
            ProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, GalleryPick);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from other requests, cancelled picks and results without data are ignored.
        if (requestCode == GalleryPick && resultCode == RESULT_OK && data != null)
        {
            loadingBar.setMessage("updating picture...");
            loadingBar.setCanceledOnTouchOutside(false);
            loadingBar.show();

            // The storage name is fixed per user, so each new upload replaces the previous
            // Users/<sender>.jpg.
            final StorageReference ImageRef = FirebaseStorage.getInstance().getReference().child("Users").child(sender + ".jpg");
            final UploadTask uploadTask = ImageRef.putFile(data.getData());
            // continueWithTask starts the download-URL request only after the upload. Rethrowing
            // the upload's exception fails the chained task, so onComplete handles a failure of
            // either step on one path.
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }
                    return ImageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    // Dismissed before the branch, so the dialog closes on both success and
                    // failure.
                    loadingBar.dismiss();
                    if (task.isSuccessful()) {
                        // This write fires the value listener set in onCreate, which loads the new
                        // picture through Glide.
                        UserRef.child("image").setValue(task.getResult().toString());
                        Toast.makeText(AccountActivity.this, "picture updated...", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AccountActivity.this, "Error: " + task.getException(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
