/*
 * Runs the main menu screen and keeps the app's connection state in static fields that other
 * classes also read and change. WifiReceiver, OptionsActivity and the static methods here use
 * these fields. The connect button runs scanner.AutoConnect, or opens MainActivity when a manual
 * connection is already switched on. The manual switch triggers scanner.manual_check_code.
 * ResetAutoC and ResetManC return each mode to idle. The flags backPressed and errorFlag are
 * raised around these resets, because the reset unchecks the switch and so re-enters its listener.
 * Every static method touches views assigned in initLayout, so onCreate must have run first.
 */
package com.mellania.chloros.remotecontroller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MenuActivity extends AppCompatActivity {
    /**
     * These are static so that WifiReceiver, OptionsActivity and the static reset methods can
     * reach them without a reference to this activity; the views are assigned only in initLayout.
     */
    public static TextView Mtext, text;
    public static Button connect_button;
    public static Switch manual_connect;
    public static Boolean isConnected = false, isManuallyConnected = false;
    /**
     * isSwitched is cleared only by ResetManC here; while it is true, the connect, mouse and
     * keyboard buttons open their screens without starting an automatic search.
     */
    public static boolean isSearching = false, isSwitched = false;
    public static EditText[] Con_code = new EditText[4];
    public static int PORT;
    public static internetScanner scanner;
    public static String ip[] = {null, null, null, null};
    /**
     * This guard is read by the switch listener: while it is true, the uncheck caused by a reset
     * does not start scanner.manual_check_code. Callers set it, call the resets, then clear it.
     */
    public static boolean backPressed = false;
    public static webSocketClient ws = null;
    /**
     * While this is true the switch listener returns at once; onConnectionInterrupt sets it around
     * its reset so that no Wi-Fi check or scanner call follows.
     */
    private static boolean errorFlag = false;
    WifiReceiver wificheck;
    private ImageButton options_button, mouse_b, keyb_b, support_btn;

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of finishing the activity right away.
        exitQuestion();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_menu);
        // The port is loaded before any view is touched; initLayout must run before addListeners
        // and adjustLayout, because both use the fields it fills.
        loadport();
        initLayout();
        addListeners();
        adjustLayout();
    }

    private void initLayout() {
        wificheck = new WifiReceiver();
        scanner = new internetScanner();
        mouse_b = findViewById(R.id.mouse_menu);
        keyb_b = findViewById(R.id.keyboard_menu);
        support_btn = findViewById(R.id.support_btn);
        options_button = findViewById(R.id.b1);
        connect_button = findViewById(R.id.b0);
        manual_connect = findViewById(R.id.switch1);
        Mtext = findViewById(R.id.Mtext);
        text = findViewById(R.id.text);

        Con_code[0] = findViewById(R.id.field1);
        Con_code[1] = findViewById(R.id.field2);
        Con_code[2] = findViewById(R.id.field3);
        Con_code[3] = findViewById(R.id.field4);

        // Each of the four fields accepts at most three characters, one dotted part of the address
        // that is later held in ip.
        for (int i = 0; i < 4; i++) {
            Con_code[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        }
    }

    private void addListeners() {
        support_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showSupport();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // This fires both on user taps and on setChecked(false) from ResetManC. With Wi-Fi, the
        // automatic state is reset first; then an already switched connection is dropped, or else
        // a manual code check runs. Without Wi-Fi, both modes are reset and the not-Wi-Fi message
        // is shown.
        manual_connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (errorFlag)
                        return;

                    if (wificheck.isConn(getApplicationContext())) {
                        ResetAutoC();
                        if (isSwitched) {
                            ResetManC(false);
                        } else {
                            if (!backPressed)
                                scanner.manual_check_code();
                        }
                    } else {
                        // backPressed is raised so that a listener call caused by ResetManC
                        // unchecking the switch does not start a manual check.
                        backPressed = true;
                        ResetAutoC();
                        ResetManC(false);
                        backPressed = false;
                        text.setTextColor(Color.BLACK);
                        text.setText(R.string.notwifi);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // All the work runs on ACTION_DOWN. Returning true consumes the gesture, so ACTION_UP
        // still reaches this listener to restore the normal background; an exception returns false
        // instead.
        connect_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                try {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_btn_p));
                            if (wificheck.isConn(getApplicationContext())) {
                                if (isSwitched) {
                                    startActivity(new Intent(MenuActivity.this, MainActivity.class));
                                } else {
                                    // backPressed keeps the unchecked switch from starting a
                                    // manual check alongside the search.
                                    backPressed = true;
                                    ResetManC(false);
                                    backPressed = false;
                                    // The button keeps its pressed look unless AutoConnect returns
                                    // true; in that case the normal background is restored before
                                    // MainActivity opens.
                                    if (scanner.AutoConnect(getApplicationContext(), MenuActivity.this)) {
                                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_btn));
                                        startActivity(new Intent(MenuActivity.this, MainActivity.class));
                                    }
                                }
                            } else {
                                backPressed = true;
                                ResetAutoC();
                                ResetManC(false);
                                backPressed = false;
                                text.setTextColor(Color.BLACK);
                                text.setText(R.string.notwifi);
                            }
                        }
                        break;
                        // This case falls through to default, which only breaks.
                        case MotionEvent.ACTION_UP: {

                            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_btn));
                        }
                        default:
                            break;
                    }
                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;

                }
            }
        });

        options_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An open socket is kept when the user moves to the options screen; without
                    // one, any running search is stopped and the labels return to idle.
                    if (ws == null) {
                        ResetAutoC();
                    }
                    startActivity(new Intent(MenuActivity.this, OptionsActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mouse_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A switched manual connection counts as connected here, just like an
                    // automatic one.
                    if (isConnected || isSwitched)
                        startActivity(new Intent(MenuActivity.this, MainActivity.class));
                    else
                        Toast.makeText(MenuActivity.this, "You need to connect first", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        keyb_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (isConnected || isSwitched)
                        startActivity(new Intent(MenuActivity.this, KeyboardActivity.class));
                    else
                        Toast.makeText(MenuActivity.this, "You need to connect first", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void adjustLayout() {
        // Static flags outlive a recreated activity, so a new instance shows the connected text
        // when a connection is still marked.
        if (isConnected || isSwitched) {
            text.setTextColor(Color.YELLOW);
            text.setText(R.string.Connected);
            connect_button.setText(R.string.Start);
        } else {
            text.setTextColor(Color.WHITE);
            text.setText(R.string.Welcome);
        }
    }

    private void loadport() {
        SharedPreferences prefs = getSharedPreferences("Options", MODE_PRIVATE);
        // This reads the same Options file and port key that OptionsActivity writes, and falls
        // back to 12345 when nothing is stored.
        internetScanner.PORT = prefs.getInt("port", 12345);
    }

    /**
     * This is the static entry point for a dropped connection: it closes and clears ws, clears
     * every connection flag, then resets the manual panel with the interrupt message.
     */
    public static void onConnectionInterrupt(Context context) {
        try {
            Toast.makeText(context, R.string.Conn_interrupt, Toast.LENGTH_LONG).show();
            if (ws != null) {
                ws.close();
                ws = null;
            }
            connect_button.setText(R.string.Connect);
            isConnected = false;
            isManuallyConnected=false;
            isSearching = false;
            // errorFlag makes the switch listener ignore the uncheck that ResetManC causes.
            errorFlag = true;
            ResetManC(true);
            errorFlag = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the manual connection: its flags, the switch, the stored ip parts and the four
     * fields. When toggle is true, the status text is replaced with the interrupt message; when
     * false, the status text is left as it is.
     */
    public static void ResetManC(Boolean toggle) {
        isSwitched = false;
        isManuallyConnected=false;

        // This can call the switch listener, which is why callers set backPressed or errorFlag
        // beforehand.
        manual_connect.setChecked(false);
        for (int i = 0; i < 4; i++) {
            ip[i] = null;
        }
        if (toggle)
            text.setText(R.string.Conn_interrupt);
        Mtext.setText(R.string.Manuall_text);
        Mtext.setTextColor(Color.WHITE);
        for (int i = 0; i < 4; i++) {
            Con_code[i].setText("");
        }
    }

    /**
     * Stops the scanner, closes any socket, and returns the connect button and status text to
     * their idle state; it relies on scanner and the views set in initLayout.
     */
    public static void ResetAutoC() {
        scanner.stop();
        if (ws != null) {
            ws.close();
            ws = null;
        }
        isConnected = false;
        isSearching = false;
        connect_button.setText(R.string.Connect);
        text.setText(R.string.Welcome);
        text.setTextColor(Color.WHITE);
    }

    private void showSupport() {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        alertDialogBuilder.setTitle("Rate App");
        alertDialogBuilder.setMessage(R.string.support_tittle);
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.give_5_star_rating, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    try {
                        // The store app's market URI is tried first; FLAG_ACTIVITY_NEW_TASK is
                        // required because the activity is started from the application context,
                        // not from an activity.
                        getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException anfe) {
                        // This is reached when no app handles market URIs, and opens the web store
                        // page instead.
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

    private void exitQuestion() {
        final AlertDialog.Builder popDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        popDialog.setTitle("Are you sure you want to exit?");
        popDialog.setMessage("");
        popDialog.setNegativeButton(android.R.string.no, null);
        popDialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // This sends the user to the home screen rather than finishing this
                        // activity.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                });
        popDialog.create();
        popDialog.show();
    }
}
