/*
 * Shows the personal tab as four buttons, each starting one screen: basket, orders, assets or
 * notifications. The orders button alone adds extras: "orders" set to "Compass" and an empty
 * "category". The other three start their activity with no extras. No state is kept in the
 * fragment; each click builds a fresh intent.
 */
package com.zenneza.cloudmarkets.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenneza.cloudmarkets.AssetsActivity;
import com.zenneza.cloudmarkets.BasketActivity;
import com.zenneza.cloudmarkets.NotificationActivity;
import com.zenneza.cloudmarkets.OrderActivity;
import com.zenneza.cloudmarkets.R;

public class YouFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_you, container, false);

        Button Basket = (Button) view.findViewById(R.id.you_basket_btn);
        Button Orders = (Button) view.findViewById(R.id.you_orders_btn);
        Button Assets = (Button) view.findViewById(R.id.you_assets_btn);
        Button Notifications = (Button) view.findViewById(R.id.you_notifications_btn);

        Basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BasketActivity.class));
            }
        });

        Orders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OrderActivity.class);
                // Fixed values; this button always opens the same orders view with no category
                // chosen.
                intent.putExtra("orders", "Compass");
                intent.putExtra("category", "");
                startActivity(intent);
            }
        });

        Assets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AssetsActivity.class));
            }
        });

        Notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NotificationActivity.class));
            }
        });

        return view;
    }
}
