/*
 * Sets up the shared ScreenFrame page with an explanation and two buttons. Backup writes a new
 * file named by the current time, making the folder first; restore lists the folder and hands the
 * confirmed file to NotesBackupManager. Both buttons work only inside backupDir.
 */
package com.apps.ips.teachernotes3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Backs up all the data with NotesBackupManager to a file in the "Backup" folder, and restores
 * a file chosen from that folder.
 */
public class SettingsBackup extends AppCompatActivity {
    String deviceType;
    boolean darkMode = false;
    float scale;
    int paddingUnit;
    /**
     * A "Backup" folder in the app's external files directory, set in onCreate before either
     * button can be used.
     */
    File backupDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        paddingUnit = (int) (scale * 5);

        backupDir = new File(getExternalFilesDir(null), "Backup");

        LinearLayout baseLayout = ScreenFrame.create(this, darkMode, deviceType, getString(R.string.BackupRestore));
        int textColor = ScreenFrame.textColor(darkMode);

        TextView backupMessage = new TextView(this);
        backupMessage.setText(getString(R.string.BackupExplained));
        backupMessage.setTextSize(16);
        backupMessage.setTextColor(textColor);
        backupMessage.setPadding(paddingUnit * 2, paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
        baseLayout.addView(backupMessage);

        Button backupButton = new Button(this);
        backupButton.setText(getString(R.string.BackUpNow));
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The folder may not exist before the first backup; mkdirs does nothing when it
                // already does.
                backupDir.mkdirs();
                // Zero-padded fields and Locale.US digits make name order match time order, which
                // the list sort relies on.
                String fileName = "TeacherNotesBackup_"
                        + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + ".txt";
                // The toast appears only when writeBackup returns true.
                if (new NotesBackupManager().writeBackup(SettingsBackup.this, new File(backupDir, fileName).getPath())) {
                    Toast.makeText(SettingsBackup.this, getString(R.string.BackupSaved) + " " + fileName, Toast.LENGTH_LONG).show();
                }
            }
        });
        baseLayout.addView(backupButton);

        Button restoreButton = new Button(this);
        restoreButton.setText(getString(R.string.RestoreBackup));
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackupList();
            }
        });
        baseLayout.addView(restoreButton);

        setContentView(baseLayout);
    }

    /** Lists the backups, newest first; the chosen one is restored after the user confirms. */
    void showBackupList() {
        // list() gives null when the folder is missing or can't be read, as before the first
        // backup.
        final String[] fileNames = backupDir.list();
        if(fileNames == null || fileNames.length == 0){
            Toast.makeText(this, getString(R.string.NoBackupsFound), Toast.LENGTH_LONG).show();
            return;
        }
        // Reverse name order puts the latest timestamp first for names made by the backup button.
        Arrays.sort(fileNames, Collections.reverseOrder());

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.RestoreBackup))
                .setItems(fileNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // A second dialog asks before anything is restored; choosing a file alone
                        // changes nothing.
                        new AlertDialog.Builder(SettingsBackup.this)
                                .setTitle(fileNames[which])
                                .setMessage(getString(R.string.RestoreReplacesData))
                                .setPositiveButton(getString(R.string.RestoreBackup), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        // The path is built from the same folder the names were
                                        // listed from.
                                        new NotesBackupManager().restoreBackup(SettingsBackup.this,
                                                new File(backupDir, fileNames[which]).getPath());
                                    }
                                })
                                .setNegativeButton(getString(R.string.Cancel), null)
                                .show();
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the Toolbar back arrow set up by ScreenFrame.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
