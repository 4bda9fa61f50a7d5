package com.solmetia.view;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity, so each gets the support action bar, fragment
 * manager and loader manager.
 */
public class BaseAdActivity extends AppCompatActivity {
}
