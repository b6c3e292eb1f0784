/*
 * Declares an activity that adds no behavior beyond AppCompatActivity.
 */
package me.caldetro.shareapp.caldetro.onboarding;

import androidx.appcompat.app.AppCompatActivity;

public class OnboardingVideoActivity extends AppCompatActivity {

}
