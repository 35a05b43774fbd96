/*
 * Runs as a started service. On its first start while a user is signed in, it creates the
 * notification channel (on Android O and later) and attaches one value listener to
 * Notifications/<phone>. Each time that node changes, every child key is checked against an
 * in-memory set, and only keys not yet in it produce a notification. The set and the flag belong
 * to this instance alone, so a recreated service treats every entry in its first snapshot as new.
 */
package com.zenneza.cloudmarkets.Class;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.NotificationActivity;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;
import com.zenneza.cloudmarkets.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the signed-in user's Notifications/<phone> and posts one system notification for each
 * entry it has not shown yet. NotificationActivity starts it on every resume; it listens once.
 */
public class MyService extends Service {

    /**
     * Used both for the channel and for the builder; on Android O and later the two must match for
     * notifications to be shown.
     */
    private static final String CHANNEL_ID = "CLOUD_COMPASS";
    /**
     * Keys already notified. Set.add returns false for a duplicate, which suppresses a repeat when
     * the node fires again with older entries still present.
     */
    private final Set<String> shown = new HashSet<>();
    /**
     * Prevents a second listener when onStartCommand runs again on each resume.
     */
    private boolean listening = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With no signed-in user nothing is attached and the flag stays false, so a later start
        // can still attach.
        if (!listening && Prevalent.currentOnlineUser != null) {
            listening = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Background Service", NotificationManager.IMPORTANCE_DEFAULT);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }

            FirebaseDatabase.getInstance().getReference().child("Notifications").child(Prevalent.currentOnlineUser.getPhone())
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            for (DataSnapshot item : dataSnapshot.getChildren()) {
                                if (shown.add(item.getKey())) {
                                    // The description is read as a String and may be null if the
                                    // child is absent; it becomes the content text.
                                    SendNotification(item.getKey(), item.child("description").getValue(String.class));
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            databaseError.toException().printStackTrace();
                        }
                    });
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with an empty set.
        return START_STICKY;
    }

    private void SendNotification(String key, String description) {

        Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens NotificationActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_cloud)
                .setContentTitle("cloud compass")
                .setContentText(description)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Using key.hashCode() as the id gives each key its own slot; posting the same key again
        // would replace that notification.
        NotificationManagerCompat.from(getApplicationContext()).notify(key.hashCode(), builder.build());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
