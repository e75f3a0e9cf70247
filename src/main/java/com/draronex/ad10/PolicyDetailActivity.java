/*
 * Opens the web page passed in the "url" extra with JavaScript on, shows the "title" extra as the
 * header, and closes on the back button.
 */
package com.draronex.ad10;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.draronex.ad10.databinding.ActivityPolicyDetailBinding;

/**
 * Shows a web page (extras "title" and "url"), opened by CommonMessage.WCB_OnlineInquireTroubleCode.
 */
public class PolicyDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityPolicyDetailBinding binding = ActivityPolicyDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // A missing title extra gives null, which the text view shows as empty.
        binding.labTitle.setText(getIntent().getStringExtra("title"));
        binding.idWeb.getSettings().setJavaScriptEnabled(true);
        binding.idWeb.loadUrl(getIntent().getStringExtra("url"));
        binding.ivBack.setOnClickListener(v -> finish());
    }
}
