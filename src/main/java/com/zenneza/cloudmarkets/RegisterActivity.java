/*
 * Registers a new account. The button reads five inputs and rejects the form if any is empty, then
 * reads the Users node once and writes a new child keyed by the phone number unless that child
 * already exists. A progress dialog is shown before the read and dismissed on each outcome. A
 * successful write opens the login screen and finishes this one, while the login link opens that
 * screen without finishing.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class RegisterActivity extends AppCompatActivity
{
    private EditText InputName, InputPhone, InputPassword, InputCountry, InputCity;
    private ProgressDialog loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        InputName = (EditText) findViewById(R.id.register_name);
        InputPhone = (EditText) findViewById(R.id.register_phone);
        InputPassword = (EditText) findViewById(R.id.register_password);
        InputCountry = (EditText) findViewById(R.id.register_country);
        InputCity = (EditText) findViewById(R.id.register_city);
        Button CreateAccount = (Button) findViewById(R.id.register_btn);
        TextView LoginLink = (TextView) findViewById(R.id.register_login_link);
        loadingBar = new ProgressDialog(this);

        CreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateAccount();
            }
        });

        LoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            }
        });
    }

    private void CreateAccount()
    {
        final String name = InputName.getText().toString().trim();
        final String phone = InputPhone.getText().toString().trim();
        // Unlike the other fields, the password is not trimmed, so spaces typed around it become
        // part of it; the trimmed fields count as empty when they hold only spaces.
        final String password = InputPassword.getText().toString();
        final String country = InputCountry.getText().toString().trim();
        final String city = InputCity.getText().toString().trim();

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(country) || TextUtils.isEmpty(city))
        {
            Toast.makeText(this, "Please fill in your name, phone, password, country and city...", Toast.LENGTH_SHORT).show();
            return;
        }

        loadingBar.setMessage("creating account...");
        loadingBar.setCanceledOnTouchOutside(false);
        loadingBar.show();

        final DatabaseReference UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        // A single-value read fetches the whole Users node to test one child, and the listener is
        // dropped after firing once, so each tap starts its own read.
        UsersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // An existing child under the same phone stops registration, because
                // updateChildren would otherwise merge the new fields into the old record.
                if (dataSnapshot.child(phone).exists())
                {
                    loadingBar.dismiss();
                    Toast.makeText(RegisterActivity.this, "Account with number " + phone + " already exists, please log in...", Toast.LENGTH_SHORT).show();
                    return;
                }

                HashMap<String, Object> Map = new HashMap<>();
                Map.put("name", name);
                Map.put("phone", phone);
                Map.put("password", password);
                Map.put("country", country);
                Map.put("city", city);
                // Each new account starts with status unverified.
                Map.put("status", "unverified");

                UsersRef.child(phone).updateChildren(Map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        loadingBar.dismiss();
                        if (task.isSuccessful())
                        {
                            Toast.makeText(RegisterActivity.this, "Account created, please log in...", Toast.LENGTH_SHORT).show();
                            // The login screen is started before finish(), so Back from it does
                            // not return to this form.
                            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read, such as one refused by database rules, dismisses the dialog
                // and shows the database's own message.
                loadingBar.dismiss();
                Toast.makeText(RegisterActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
