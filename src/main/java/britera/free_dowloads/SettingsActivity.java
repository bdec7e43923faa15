/*
 * Settings screen that stores user choices. The push switch writes the pushes property and cancels
 * the reminder alarms when turned off, and the ads switch passes the consent choice to AdHelper.
 * One button opens the LngsDialogController dialog, and another picks a download folder saved as
 * download_dir.
 */
package britera.free_dowloads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import britera.free_dowloads.receivers.AlertReceiver;
import britera.free_dowloads.utils.AdHelper;
import britera.free_dowloads.utils.DirectoryChooserDialog;
import britera.free_dowloads.utils.LngsDialogController;
import britera.free_dowloads.utils.PersistantStorage;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Folder the chooser opens at; empty until a stored or newly picked path replaces it.
     */
    String m_chosenDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.setLocale(this);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);
        Switch pushSwitch = findViewById(R.id.switch1);

        pushSwitch.setChecked(PersistantStorage.getProperty("pushes"));
        pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PersistantStorage.addProperty("pushes", isChecked);
            if (!isChecked) {
                cancelAlarm();
            }
        });

        Switch adsSwitch = findViewById(R.id.switch2);

        adsSwitch.setChecked(AdHelper.getInstance().isPaStatus());
        adsSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            AdHelper.getInstance().updateConsentStatus(SettingsActivity.this, isChecked);
        }));

        Button changeSourcesButton = findViewById(R.id.changeSourcesBtn);
        changeSourcesButton.setOnClickListener((view -> {
            LngsDialogController.get(SettingsActivity.this).show();
        }));

        Button changeDownloadButton = findViewById(R.id.changeDownloadBtn);
        String dirPath = PersistantStorage.getPropertyString("download_dir");
        if (dirPath != null) {
            m_chosenDir = dirPath;
        }
        changeDownloadButton.setOnClickListener(new View.OnClickListener() {
            // Stays false, so the chooser is always opened with folder creation off.
            private boolean m_newFolderEnabled = false;

            @Override
            public void onClick(View v) {
                // The callback saves the chosen path and updates m_chosenDir, so the next open
                // starts there.
                DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(SettingsActivity.this, chosenDir -> {
                    m_chosenDir = chosenDir;
                    PersistantStorage.addProperty("download_dir", m_chosenDir);
                    Toast.makeText(SettingsActivity.this, chosenDir, Toast.LENGTH_LONG).show();
                });

                directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);
                directoryChooserDialog.chooseDirectory(m_chosenDir);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Base request code; cancelAlarm targets the five codes from this value to this value plus 4.
     */
    private int notifyRequestCode = 36908352;

    private void cancelAlarm() {
        // A PendingIntent matches an earlier one when the request code and intent match, so
        // cancelling removes any alarm set with the same code and AlertReceiver intent; a code
        // with no alarm is simply a no-op.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 5; i++) {
            Intent intent = new Intent(this, AlertReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this,
                    notifyRequestCode + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(alarmIntent);
        }
    }
}
