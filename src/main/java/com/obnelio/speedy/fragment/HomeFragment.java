/*
 * Inflates the home layout and makes this fragment the click listener of its four buttons. A click
 * then maps the button's id to one explicit Intent, which is started from the host activity.
 */
package com.obnelio.speedy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.obnelio.speedy.R;
import com.obnelio.speedy.activity.ChooseFileActivity;
import com.obnelio.speedy.activity.FileReceivingActivity;
import com.obnelio.speedy.activity.QRCodeActivity;
import com.obnelio.speedy.activity.WifiShareActivity;

/**
 * The home tab: four buttons that open sending, receiving, wifi sharing and the QR code.
 */
public class HomeFragment extends BaseFragment implements OnClickListener {

    /**
     * Passing false to inflate leaves adding the view to the container to the fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        view.findViewById(R.id.send_file).setOnClickListener(this);
        view.findViewById(R.id.receive_file).setOnClickListener(this);
        view.findViewById(R.id.wifi_share).setOnClickListener(this);
        view.findViewById(R.id.qr_code).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // A single Intent is built, and the switch only picks the activity class it targets.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.send_file:
                intent.setClass(getActivity(), ChooseFileActivity.class);
                break;
            case R.id.receive_file:
                intent.setClass(getActivity(), FileReceivingActivity.class);
                break;
            case R.id.wifi_share:
                intent.setClass(getActivity(), WifiShareActivity.class);
                break;
            case R.id.qr_code:
                intent.setClass(getActivity(), QRCodeActivity.class);
                break;
            // Any id other than the four registered ones returns here, so startActivity never gets
            // an Intent without a target class.
            default:
                return;
        }
        startActivity(intent);
    }
}
