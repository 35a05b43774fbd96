/*
 * Signs a user in by phone and password. The trimmed phone is used as the key under Users, that
 * record is read once, and its password is compared with the typed one. On a match the record
 * becomes Prevalent.currentOnlineUser, whose phone and country other screens read. HomeActivity
 * then starts with index "1" and the login screen closes. When Remember me is checked, the phone
 * and password are first written to the Paper store under "UserPhone" and "UserPassword".
 */
package com.zenneza.cloudmarkets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenneza.cloudmarkets.Models.Users;
import com.zenneza.cloudmarkets.Prevalent.Prevalent;

import io.paperdb.Paper;

public class LoginActivity extends AppCompatActivity
{
    private EditText InputPhone, InputPassword;
    private CheckBox RememberMe;
    private ProgressDialog loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        InputPhone = (EditText) findViewById(R.id.login_phone);
        InputPassword = (EditText) findViewById(R.id.login_password);
        RememberMe = (CheckBox) findViewById(R.id.login_remember_me);
        Button Login = (Button) findViewById(R.id.login_btn);
        TextView RegisterLink = (TextView) findViewById(R.id.login_register_link);
        loadingBar = new ProgressDialog(this);
        // Paper.init must run before Paper.book() is used in LoginUser.
        Paper.init(this);

        Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUser();
            }
        });

        RegisterLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    private void LoginUser()
    {
        // Only the phone is trimmed; spaces typed around the password stay part of it.
        final String phone = InputPhone.getText().toString().trim();
        final String password = InputPassword.getText().toString();

        // If either field is empty, a toast is shown and nothing is read from the database.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password))
        {
            Toast.makeText(this, "Please enter your phone and password...", Toast.LENGTH_SHORT).show();
            return;
        }

        loadingBar.setMessage("logging in...");
        loadingBar.setCanceledOnTouchOutside(false);
        loadingBar.show();

        // A single-value read detaches after one result, so later changes to the user node do not
        // re-run the login.
        FirebaseDatabase.getInstance().getReference().child("Users").child(phone).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Dismissed first so the dialog closes on every outcome below.
                loadingBar.dismiss();

                if (!dataSnapshot.exists())
                {
                    Toast.makeText(LoginActivity.this, "Account with number " + phone + " not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The record exists at this point, so the mapped Users object is not null.
                Users usersData = dataSnapshot.getValue(Users.class);
                // Calling equals on the typed password means a record without a password counts as
                // a mismatch.
                if (!password.equals(usersData.getPassword()))
                {
                    Toast.makeText(LoginActivity.this, "One or more fields do not match...", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (RememberMe.isChecked())
                {
                    Paper.book().write("UserPhone", phone);
                    Paper.book().write("UserPassword", password);
                }

                // Set before HomeActivity starts because the following screens read the current
                // user from it.
                Prevalent.currentOnlineUser = usersData;
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                intent.putExtra("index", "1");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Closes the login screen so it is not left under the home screen.
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                loadingBar.dismiss();
                Toast.makeText(LoginActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
