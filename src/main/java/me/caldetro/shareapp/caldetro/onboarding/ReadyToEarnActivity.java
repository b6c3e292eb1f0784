/*
 * Shows the ready-to-earn onboarding screen. Tapping the participating container starts
 * MainActivity and finishes this activity. The back button keeps the default AppCompatActivity
 * behavior.
 */
package me.caldetro.shareapp.caldetro.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import me.caldetro.shareapp.caldetro.MainActivity;
import me.caldetro.shareapp.caldetro.R;

public class ReadyToEarnActivity extends AppCompatActivity {

    private ViewGroup participatingContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_to_earn);

        participatingContainer = findViewById(R.id.view_participating_container);
        participatingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMainActivity();
                // Finishing here keeps this screen off the back stack, so pressing back from
                // MainActivity does not return to it.
                finish();
            }
        });
    }

    private void startMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared instead of
        // stacking a second copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
