/*
 * Provides the settings screen for pointer sensitivity and port, both stored in the Options
 * preferences file that MenuActivity.loadport also reads. Seek bar steps 0 to 4 map to
 * sensitivities 1.0 to 3.0 and are saved as a string. The port is saved as an int each time its
 * text changes. loadprefs fills the views and MenuActivity.PORT on create and again on restart.
 * The mouse and keyboard buttons open their screens only while MenuActivity.ws is set.
 */
package com.mellania.chloros.remotecontroller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Objects;

public class OptionsActivity extends AppCompatActivity {
    private ImageButton home_b, mouse_b, keyb_b, heart;
    private SeekBar seekBar;
    /**
     * These are the keys in the Options file; the port key matches the one MenuActivity.loadport
     * reads.
     */
    private String TAG_SEN = "sen", TAG_PORT = "port";
    /**
     * This stays null until loadprefs or the seek bar sets it, and saveprefs skips it while it is
     * null.
     */
    private Double sens;
    private EditText port_text;
    private Button helpButton;
    /**
     * This is the highest port number, written back into the field when a larger value is typed.
     */
    private static String PORT_LIMIT = "65535";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_options);
        initLayout();
        loadprefs();
    }

    private void initLayout() {
        seekBar = findViewById(R.id.Bar);
        seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // setMin exists only from API 26, so the 0 to 4 range is set only there; the seek bar
        // switch and loadprefs both expect steps 0 to 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.setMin(0);
            seekBar.setMax(4);
        }
        mouse_b = findViewById(R.id.mouse_options);
        keyb_b = findViewById(R.id.keyboard_options);
        home_b = findViewById(R.id.home_options);
        port_text = findViewById(R.id.port_text);
        helpButton = findViewById(R.id.porthelp);
        heart=findViewById(R.id.heart);
        addListeners();
    }


    private void addListeners() {

        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSupport();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });

        // Only the final position is used: when the touch ends, step n becomes sensitivity 1.0
        // plus 0.5 times n (step 3 gives 2.5), and both settings are then saved.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                System.out.println(bar.getProgress());
                switch (bar.getProgress()) {
                    case 0:
                        sens = 1.0;
                        break;
                    case 1:
                        sens = 1.5;
                        break;
                    case 2:
                        sens = 2.0;
                        break;
                    case 3:
                        sens = 2.5;
                        break;
                    case 4:
                        sens = 3.0;
                        break;
                }
                saveprefs();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            }
        });

        // Only five-character input is clamped, because no shorter number can exceed 65535; for
        // example, 70000 becomes 65535. The setText fires this watcher again with 65535, which is
        // then saved.
        port_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                if (port_text.getText().toString().length() == 5) {
                    if (Integer.parseInt(port_text.getText().toString()) > 65535) {
                        port_text.setText(PORT_LIMIT);
                    }
                }
                saveprefs();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
        });

        home_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OptionsActivity.this, MenuActivity.class));
            }
        });
        keyb_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null socket in MenuActivity is taken as the sign of a connection.
                if (MenuActivity.ws == null)
                    Toast.makeText(OptionsActivity.this, "You need to connect first", Toast.LENGTH_SHORT).show();
                else
                    startActivity(new Intent(OptionsActivity.this, KeyboardActivity.class));
            }
        });
        mouse_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MenuActivity.ws == null)
                    Toast.makeText(OptionsActivity.this, "You need to connect first", Toast.LENGTH_SHORT).show();
                else
                    startActivity(new Intent(OptionsActivity.this, MainActivity.class));
            }
        });
    }

    private void showSupport() {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        alertDialogBuilder.setTitle("Rate App");
        alertDialogBuilder.setMessage(R.string.support_tittle);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.give_5_star_rating, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    try {
                        getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException anfe) {
                        getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    private void showHelp() {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        alertDialogBuilder.setTitle("About port number");
        alertDialogBuilder.setMessage(R.string.porthelp);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Writes both settings. The sensitivity is applied first, so an empty or non-numeric port,
     * which makes parseInt throw, does not keep it from being stored.
     */
    private void saveprefs() {
        try {
            SharedPreferences prefs = this.getSharedPreferences(
                    "Options", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (sens != null)
                prefsEditor.putString(TAG_SEN, String.valueOf(sens)).apply();
            prefsEditor.putInt(TAG_PORT, Integer.parseInt(port_text.getText().toString()));
            prefsEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        // Preferences are read again each time the activity comes back, so the views match what is
        // stored.
        super.onRestart();
        loadprefs();
    }

    private void loadprefs() {
        try {
            SharedPreferences prefs = this.getSharedPreferences(
                    "Options", Context.MODE_PRIVATE);
            // The stored port is also copied into MenuActivity.PORT.
            MenuActivity.PORT = prefs.getInt(TAG_PORT, 12345);
            // setText fires the port watcher, so saveprefs runs here; on the first create, sens is
            // still null and only the port is written.
            port_text.setText(String.valueOf(MenuActivity.PORT));
            try {
                // A missing key yields 1.0, and a stored value that cannot be parsed also falls
                // back to 1.0 in the catch.
                sens = Double.valueOf(Objects.requireNonNull(prefs.getString(TAG_SEN, "1.0")));

            } catch (Exception e) {
                sens = 1.0;
            }

            // Exact comparisons work because the stored values come from String.valueOf of these
            // same literals; any other value leaves the bar where it is.
            if (sens == 1.0)
                seekBar.setProgress(0);
            else if (sens == 1.5)
                seekBar.setProgress(1);
            else if (sens == 2.0)
                seekBar.setProgress(2);
            else if (sens == 2.5)
                seekBar.setProgress(3);
            else if (sens == 3.0)
                seekBar.setProgress(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
