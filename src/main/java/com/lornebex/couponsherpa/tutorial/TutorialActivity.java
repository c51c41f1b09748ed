package com.lornebex.couponsherpa.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.main.MainActivity;

/**
 * Shows how the app is used. On the first launch the splash opens it and "done" goes on to
 * MainActivity; opened from the drawer with extra "c" true, "done" closes it and returns there.
 */
public class TutorialActivity extends AppCompatActivity {
    private boolean closeOnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cs__tutorial__tutorial_activity);
        closeOnDone = getIntent().getBooleanExtra("c", false);

        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeOnDone) {
                    startActivity(new Intent(TutorialActivity.this, MainActivity.class));
                }
                finish();
            }
        });
    }
}
