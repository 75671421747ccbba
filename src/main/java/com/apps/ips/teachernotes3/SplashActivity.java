/*
 * Starts TeacherNotes at once and finishes itself, so pressing back from TeacherNotes never
 * returns to this screen.
 */
package com.apps.ips.teachernotes3;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(SplashActivity.this, TeacherNotes.class);
        startActivity(intent);
        finish();
    }
}
