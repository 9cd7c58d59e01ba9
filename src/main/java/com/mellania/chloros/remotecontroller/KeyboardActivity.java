/*
 * Turns the phone into a remote keyboard. Key presses become comma-separated text messages, and
 * power and mouse actions become one-byte messages, all sent through MenuActivity.ws. onCreate
 * fills the button arrays from layout ids, attaches one touch listener per key group, then loads
 * the pointer sensitivity. Keys that auto-repeat start a KeyThread that resends the same message
 * while the view stays pressed; removingThread stops it on release, matching threads by view id
 * through their names in appThreads. Letter case, the shift look and the symbol page live only in
 * button labels, pressed flags and setOfShowedCharacters. Failures in the key listeners call
 * ending, which isAlreadyEnding limits to one call.
 */
package com.mellania.chloros.remotecontroller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Every key listener sends on the UI thread when a touch goes down, while KeyThread instances
 * resend from background threads. Both sides read the same view pressed flags to decide whether a
 * key is still held.
 */
public class KeyboardActivity extends AppCompatActivity {
    /**
     * Index of the symbol page shown on the seven symbol buttons, kept in the range 1 to 5 by the
     * next and prev handlers. Page 1 is the set that prev restores when going from 2, and page 5
     * shows only four symbols.
     */
    int setOfShowedCharacters = 1;
    private Button power_keyboard;
    private Button buttonM;
    private Button buttonO;
    /**
     * Last Y position seen on the scroll strip in the shortcuts dialog. It is compared with each
     * move event to choose the scroll direction.
     */
    private float scrollHelpingVar;
    /**
     * Last touch position on the embedded touchpad, stored as whole pixels. Each move sends its
     * offset from this point and then overwrites it.
     */
    private int touchHelpingVarX;
    private int touchHelpingVarY = 0;
    private TextView warn;
    private Button home_b;
    private EditText texter;
    private Button buttonSend;
    private Button moreButton;
    private Button helpB;
    /**
     * Filled by initializeButtons from ids n0 to n9; symbolButtons is filled the same way from s0
     * to s6.
     */
    private Button[] numberButtons;
    private Button[] symbolButtons;
    private String TAG_WIN = "IS_ON_WINDOWS";
    /**
     * Set by ending and never cleared in this class, so a second failure does not start the menu
     * screen again.
     */
    boolean isAlreadyEnding = false;
    /**
     * Live repeat threads for held keys, each named with the decimal text of its key view id so
     * removingThread can find it. Only the touch listeners on the UI thread add to or remove from
     * it.
     */
    final List<Thread> appThreads = new ArrayList<Thread>();
    /**
     * Read from the Options preferences by loadSensitivity and appended unchanged to each touchpad
     * move message. It stays null if that load fails.
     */
    private Double mouseSensitivity ;
    /**
     * Filled by initializeButtons from ids L0 to L25. capslock treats index 5 as the sample that
     * decides the case of all 26 labels.
     */
    final Button[] letterButtonsArray = new Button[26];
    final Button[] fButtonsArray = new Button[7];
    /**
     * Only indexes 0 to 4 are assigned in initLayout, and addListeners registers listeners on
     * exactly those five.
     */
    final Button[] specialCharacterButtonArray = new Button[6];
    /**
     * Index 3 is the shift key; the letter listener and onRestart read its pressed state and image
     * to tell whether a one-shot shift is active.
     */
    final ImageButton[] specialCharacterImageButtonArray = new ImageButton[8];



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation and the no-title feature are requested before setContentView, because
        // Android rejects window features requested after content is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_keboard);
        // initLayout must run before addListeners, which attaches listeners to the views it finds;
        // the sensitivity is only needed once the touchpad dialog is opened.
        initLayout();
        addListeners();
        loadSensitivity();
    }

    /**
     * Looks up every view of the keyboard layout and stores it in the fields and arrays that
     * addListeners and the key handlers later index.
     */
    private void initLayout() {
        power_keyboard = findViewById(R.id.power_keyboard);
        buttonM = findViewById(R.id.mouse_keyboard);
        buttonO = findViewById(R.id.options_keyboard);
        home_b = findViewById(R.id.home_keyboard);
        helpB = findViewById(R.id.helpButton);
        moreButton = findViewById(R.id.moreButton);
        buttonSend = findViewById(R.id.buttonSend);
        warn = findViewById(R.id.warning);
        // The warning starts hidden and is shown only while the text field holds unsent text.
        warn.setVisibility(View.INVISIBLE);
        texter = findViewById(R.id.texter);

        numberButtons = new Button[10];
        symbolButtons = new Button[7];

        // Each call resolves ids by prefix plus index, for example F0 to F6 for the seven function
        // buttons, so the array lengths must match the ids in the layout.
        initializeButtons(fButtonsArray, "F");
        initializeButtons(symbolButtons, "s");
        initializeButtons(letterButtonsArray, "L");
        initializeButtons(numberButtons, "n");


        // Text buttons and image buttons share the special key listener but sit in separate arrays
        // because of their different view types.
        specialCharacterButtonArray[0] = findViewById(R.id.alt);
        specialCharacterImageButtonArray[0] = findViewById(R.id.enter);
        specialCharacterImageButtonArray[1] = findViewById(R.id.win);
        specialCharacterImageButtonArray[2] = findViewById(R.id.backspace);
        specialCharacterImageButtonArray[3] = findViewById(R.id.shift);
        specialCharacterImageButtonArray[4] = findViewById(R.id.caps);
        specialCharacterButtonArray[1] = findViewById(R.id.ctrl);
        specialCharacterImageButtonArray[5] = findViewById(R.id.next);
        specialCharacterImageButtonArray[6] = findViewById(R.id.prev);
        specialCharacterButtonArray[2] = findViewById(R.id.space);
        specialCharacterButtonArray[3] = findViewById(R.id.Esc);
        specialCharacterButtonArray[4] = findViewById(R.id.Del);
        specialCharacterImageButtonArray[7] = findViewById(R.id.lang_switch);



    }

    /**
     * Attaches every listener of the screen: the free-text field and send button, the dialog and
     * navigation buttons, then one shared touch listener per key group, registered by looping over
     * the arrays from initLayout.
     */
    private void addListeners() {
        texter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Any edit of the field, even one that empties it, shows the warning first;
                // afterTextChanged then hides it again when the field ends up empty.
                warn.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Hides the warning only when the field is empty after the change, so the warning
                // marks text that has been typed but not yet sent.
                if (texter.getText().toString().equals("")) {
                    warn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }
        });

        // Sends the whole field as one message, for example typing hi sends plaintext,hi. An empty
        // field sends nothing, and after a successful send the field and warning are cleared.
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!texter.getText().toString().equals("")) {
                        MenuActivity.ws.send("plaintext," + texter.getText().toString());
                        texter.setText("");
                        warn.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed send leaves the text in the field and returns to the menu screen
                    // through ending, unless ending has already run.
                    if (!isAlreadyEnding) {
                        ending();
                    }
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showMore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        helpB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showHelp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



        // listener for power button
        View.OnClickListener powerListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShowPower();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        power_keyboard.setOnClickListener(powerListener);


        //Listener for Main menu
        home_b.setOnClickListener(new View.OnClickListener() {
            // Opens the menu screen without finishing this one; any exception is swallowed.
            @Override
            public void onClick(View v) {
                try {

                    Intent i = new Intent(KeyboardActivity.this, MenuActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                }

            }
        });

        //Listener for Option button
        View.OnClickListener optionsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent a = new Intent(KeyboardActivity.this, OptionsActivity.class);
                    startActivity(a);
                } catch (Exception e) {

                }
            }
        };
        buttonO.setOnClickListener(optionsListener);

        // Opens the mouse screen. A failure here is handled as a lost connection, unlike the
        // options and home buttons, which swallow theirs.
        View.OnClickListener mouseListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent a = new Intent(KeyboardActivity.this, MainActivity.class);
                    startActivity(a);
                } catch (Exception e) {
                    if (!isAlreadyEnding) {
                        ending();
                    }
                }
            }
        };
        buttonM.setOnClickListener(mouseListener);

        //listeners for button ontouchevent
        View.OnTouchListener functionKeyListener = new View.OnTouchListener() {

            // Handles all seven function buttons. F6 only pages the labels of the first six and
            // sends nothing; the others send m,F, followed by their current label, for example
            // m,F,F7. No repeat thread is started for function keys.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Button b1 = (Button) view;
                            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                            if (view.getId() == R.id.F6) {
                                // The F6 label shows which page is not active. From F- it switches
                                // the six labels back to F1 to F6 and becomes F+; otherwise index
                                // i gets F(i+7), so index 0 shows F7 and index 5 shows F12, and F6
                                // becomes F-.
                                if (((Button) view).getText().toString().equals("F-")) {
                                    for (int i = 0; i < 6; i++) {
                                        fButtonsArray[i].setText("F" + (i + 1));
                                    }
                                    ((Button) view).setText("F+");

                                } else {
                                    for (int i = 0; i < 6; i++) {
                                        fButtonsArray[i].setText("F" + (i + 7));
                                    }
                                    ((Button) view).setText("F-");

                                }

                            } else {
                                MenuActivity.ws.send("m,F," + b1.getText().toString());
                            }
                            return true;

                        case MotionEvent.ACTION_UP:
                            // On release the highlight is replaced by the plain dark color; the
                            // return value true keeps the rest of the gesture on this view.
                            view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            return true;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!isAlreadyEnding) {
                        ending();
                    }
                    return false;
                }
            }
        };
        // Sends the current label of a symbol button as m,S,label and starts a repeat thread that
        // resends it while the button stays pressed.
        View.OnTouchListener symbolKeyListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                try {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            String command = "";
                            Button b = (Button) view;
                            view.setPressed(true);
                            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                            // A comma label is sent as the word Comma, since a literal comma would
                            // add a field to the comma-separated message.
                            if (b.getText().toString().equals(",")) {
                                command = "m,S,Comma";
                                MenuActivity.ws.send("m,S,Comma");
                            } else {
                                command = "m,S," + b.getText().toString();
                                MenuActivity.ws.send("m,S," + b.getText().toString());
                            }

                            // The view is marked pressed before the thread starts, because
                            // KeyThread keeps resending only while that flag stays set.
                            addThread(command, view.getId());

                            return true;

                        case MotionEvent.ACTION_UP:
                            // Interrupting the thread and clearing the pressed flag both stop the
                            // repeat; the background is removed entirely rather than reset to a
                            // color.
                            removingThread(view.getId());
                            view.setPressed(false);
                            view.setBackgroundDrawable(null);

                            return true;
                    }
                    return true;

                } catch (Exception e) {
                    if (!isAlreadyEnding) {
                        ending();
                    }
                    return false;
                }
            }
        };
        // Sends one letter as m,L,letter,case,English. The case flag is c when the label equals
        // its upper-case form and l otherwise, so A sends m,L,A,c,English and a sends
        // m,L,a,l,English.
        View.OnTouchListener letterKeyListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            String command = "";
                            Button b = (Button) v;
                            v.setPressed(true);
                            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                            if (b.getText().toString().equals(b.getText().toString().toUpperCase())) {
                                command = "m,L," + b.getText().toString() + "," + "c,English";
                            } else {
                                command = "m,L," + b.getText().toString() + "," + "l,English";
                            }
                            // The command is also printed to standard output before it is sent.
                            System.out.println(command);
                            MenuActivity.ws.send(command);
                            addThread(command, v.getId());
                            // A pressed shift key means a one-shot shift. After one letter,
                            // restoreshift returns shift to its normal look and capslock flips the
                            // labels back to their earlier case.
                            if (specialCharacterImageButtonArray[3].isPressed()) {
                                restoreshift();
                                capslock();
                            }
                            // falls through to the release handling
                        case MotionEvent.ACTION_UP:
                            // Because the down case falls through, a press also clears the
                            // highlight, interrupts the repeat thread just started and unpresses
                            // the key at once, unless the label is an apostrophe.
                            if (!((Button) v).getText().toString().equals("'")) {
                                v.setBackgroundDrawable(null);
                                removingThread(v.getId());
                                v.setPressed(false);
                            }
                            return true;
                    }
                    return true;
                } catch (Exception e) {
                    if (!isAlreadyEnding) {
                        ending();
                    }
                    return false;
                }
            }
        };
        // Sends m,N, plus the digit label on press and repeats it while held. On release it stops
        // the repeat and restores the dark background color.
        View.OnTouchListener numberKeyListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                try {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Button b1 = (Button) view;
                            view.setPressed(true);
                            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                            MenuActivity.ws.send("m,N," + b1.getText().toString());
                            addThread("m,N," + b1.getText().toString(), view.getId());

                            return true;

                        case MotionEvent.ACTION_UP:
                            removingThread(view.getId());
                            view.setPressed(false);
                            view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            return true;
                    }
                    return true;
                } catch (Exception e) {
                    if (!isAlreadyEnding) {
                        ending();
                    }
                    return false;
                }
            }
        };
        // Serves both text and image special keys. The first part of the down handling changes
        // local state (caps case, symbol page); the switch on the view id then sends the key's
        // message and sets its highlight.
        View.OnTouchListener specialKeyListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            //caps lock behaviour
                            if (v.getId() == R.id.caps) {
                                // Caps first cancels any one-shot shift look and then flips the
                                // case of every letter label; the m,SP,caps message is sent
                                // further down in the id switch.
                                restoreshift();
                                capslock();
                            } else if (v.getId() == R.id.next) {  //browse through keyboard characters
                                // Case n loads page n+1 into the buttons, then the counter is
                                // raised. For example, at page 4 this shows < > | ~, hides buttons
                                // 4 to 6 and moves to page 5. At page 5 nothing matches and the
                                // counter stays 5.
                                switch (setOfShowedCharacters) {
                                    case 1:
                                        String[] array1 = {"-", "=", "+", "\\", "/", "(", ")"};
                                        for (int i = 0; i < 7; i++) {
                                            symbolButtons[i].setText(array1[i]);
                                        }
                                        break;
                                    case 2:
                                        String[] array2 = {"{", "}", ";", ":", "'", "\"", "&"};
                                        for (int i = 0; i < 7; i++) {
                                            symbolButtons[i].setText(array2[i]);
                                        }
                                        break;
                                    case 3:
                                        String[] array3 = {"#", "$", "%", "[", "]", "_", "*"};
                                        for (int i = 0; i < 7; i++) {
                                            symbolButtons[i].setText(array3[i]);
                                        }
                                        break;
                                    case 4:
                                        String[] array4 = {"<", ">", "|", "~"};
                                        for (int i = 0; i < 4; i++) {
                                            symbolButtons[i].setText(array4[i]);
                                        }
                                        for (int i = 4; i < 7; i++) {
                                            symbolButtons[i].setVisibility(View.INVISIBLE);
                                        }
                                        break;
                                }
                                // The counter stops at 5, so pressing next again on the last page
                                // changes nothing.
                                if (setOfShowedCharacters != 5) {
                                    setOfShowedCharacters++;
                                }
                            } else if (v.getId() == R.id.prev) {
                                // Case n loads page n-1. For example, at page 5 this restores # $
                                // % [ ] _ * and makes buttons 4 to 6 visible again before the
                                // counter drops to 4. At page 1 nothing matches and the counter
                                // stays 1.
                                switch (setOfShowedCharacters) {
                                    case 4:
                                        String[] array4 = {"{", "}", ";", ":", "'", "\"", "&"};
                                        for (int i = 0; i < 7; i++) {
                                            symbolButtons[i].setText(array4[i]);
                                        }
                                        break;
                                    case 3:
                                        String[] array3 = {"-", "=", "+", "\\", "/", "(", ")"};
                                        for (int i = 0; i < 7; i++) {
                                            symbolButtons[i].setText(array3[i]);
                                        }
                                        break;
                                    case 2:
                                        String[] array2 = {"`", "!", "@", "^", ",", ".", "?"};
                                        for (int i = 0; i < 7; i++) {
                                            symbolButtons[i].setText(array2[i]);
                                        }
                                        break;
                                    case 5:
                                        String[] array1 = {"#", "$", "%", "[", "]", "_", "*"};
                                        for (int i = 0; i < 7; i++) {
                                            symbolButtons[i].setText(array1[i]);
                                        }
                                        for (int i = 4; i < 7; i++) {
                                            symbolButtons[i].setVisibility(View.VISIBLE);
                                        }
                                        break;
                                }
                                // The counter stops at 1, so pressing prev on the first page
                                // changes nothing.
                                if (setOfShowedCharacters != 1) {
                                    setOfShowedCharacters--;
                                }
                            }
                            // Only backspace, enter and space are set pressed and get a repeat
                            // thread; the modifier and navigation keys send a single message per
                            // press.
                            switch (v.getId()) {
                                case R.id.next:
                                case R.id.prev:
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;
                                case R.id.backspace:
                                    v.setPressed(true);
                                    MenuActivity.ws.send("m,SP,bs");
                                    addThread("m,SP,bs", R.id.backspace);
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;
                                case R.id.enter:
                                    v.setPressed(true);
                                    MenuActivity.ws.send("m,SP,En");
                                    addThread("m,SP,En", R.id.enter);
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;
                                case R.id.space:
                                    v.setPressed(true);
                                    MenuActivity.ws.send("m,SP,space");
                                    addThread("m,SP,space", R.id.space);
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;
                                case R.id.ctrl:
                                    MenuActivity.ws.send("m,SP,ctl");
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;
                                case R.id.caps:
                                    MenuActivity.ws.send("m,SP,caps");
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;
                                case R.id.shift:
                                    // Shift toggles its own pressed flag as a one-shot state.
                                    // Either branch flips the letter labels through capslock and
                                    // swaps the shift image, and the letter listener clears the
                                    // state after the next letter.
                                    if (v.isPressed()) {
                                        v.setPressed(false);
                                            specialCharacterImageButtonArray[3].setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                            specialCharacterImageButtonArray[3].setImageDrawable(getResources().getDrawable(R.drawable.shift));
                                            capslock();
                                    } else {
                                        v.setPressed(true);
                                            specialCharacterImageButtonArray[3].setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                            specialCharacterImageButtonArray[3].setImageDrawable(getResources().getDrawable(R.drawable.shift_p));
                                            capslock();
                                    }
                                    // m,SP,sh is sent on both the press and the release of the
                                    // shift state, not only when shift turns on.
                                    MenuActivity.ws.send("m,SP,sh");
                                    break;
                                case R.id.alt:
                                    MenuActivity.ws.send("m,SP,alt");
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;

                                case R.id.win:
                                    MenuActivity.ws.send("m,SP,wi");
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;

                                // The language key shows a toast but sets no highlight, so the
                                // release switch below has nothing to restore for it.
                                case R.id.lang_switch:
                                    MenuActivity.ws.send("m,SP,lang_switch");
                                    Toast.makeText(KeyboardActivity.this, getResources().getText(R.string.lang), Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.Esc:
                                    MenuActivity.ws.send("m,SP,esc");
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;
                                case R.id.Del:
                                    MenuActivity.ws.send("m,SP,del");
                                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_mouse_p));
                                    break;
                            }
                            return true;
                        // Repeating keys stop their thread and clear pressed before the color
                        // reset; the others only reset the color. Shift is left out so its pressed
                        // state and image last until the next letter.
                        case MotionEvent.ACTION_UP:
                            switch (v.getId()) {
                                case R.id.backspace:
                                    removingThread(R.id.backspace);
                                    v.setPressed(false);
                                    v.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                    break;
                                case R.id.enter:
                                    removingThread(R.id.enter);
                                    v.setPressed(false);
                                    v.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                    break;
                                case R.id.space:
                                    removingThread(R.id.space);
                                    v.setPressed(false);
                                    v.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                    break;
                                case R.id.ctrl:
                                case R.id.win:
                                case R.id.alt:
                                case R.id.next:
                                case R.id.prev:
                                case R.id.Esc:
                                case R.id.Del:
                                case R.id.caps:
                                    v.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                    break;
                            }
                            return true;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!isAlreadyEnding) {
                        ending();
                    }
                    return false;
                }
            }
        };
        // The loop bounds match the array lengths set in initLayout; any entry left null there
        // would make setOnTouchListener throw here.
        for (int i = 0; i < 7; i++) {
            fButtonsArray[i].setOnTouchListener(functionKeyListener);

        }
        for (int i = 0; i < 7; i++) {
            symbolButtons[i].setOnTouchListener(symbolKeyListener);
        }
        for (int i = 0; i < 26; i++) {
            letterButtonsArray[i].setOnTouchListener(letterKeyListener);
        } for (int i = 0; i < 10; i++) {
            numberButtons[i].setOnTouchListener(numberKeyListener);
        }
        // Only the five assigned text special keys get the listener; all eight image special keys
        // follow.
        for (int i = 0; i < 5; i++) {
            specialCharacterButtonArray[i].setOnTouchListener(specialKeyListener);
        }
        for (int i = 0; i < 8; i++) {
            specialCharacterImageButtonArray[i].setOnTouchListener(specialKeyListener);
        }
    }




        /**
         * Reads sensitivity as a string from the Options preferences, defaulting to 1.0. If
         * parsing fails the exception is swallowed and the field keeps its old value, null on
         * first load.
         */
        private void loadSensitivity() {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences("Options", MODE_PRIVATE);
                String sen = sharedPreferences.getString("sen","1.0");
                Objects.requireNonNull(sen);
                mouseSensitivity = Double.valueOf(sen);
            } catch (Exception a) {
            }
        }

        @Override
        public void onRestart() {
            super.onRestart();
            // Coming back to this screen clears the shift look and pressed state, so no stale
            // one-shot shift applies to the next letter. Losing window focus has already cleared
            // the pressed state, so the shift image tells whether shift left the labels flipped;
            // they are flipped back.
            if (specialCharacterImageButtonArray[3].getDrawable().getConstantState()
                    == getResources().getDrawable(R.drawable.shift_p).getConstantState())
                capslock();
            restoreshift();
            // The language key is unpressed as well, since it is never unpressed by the release
            // handling.
            findViewById(R.id.lang_switch).setPressed(false);

        }
        /**
         * Flips the case of all 26 letter labels using the label at index 5 as the sample: if it
         * is already upper case every label is lowered, otherwise every label is raised. Called
         * twice, it returns the labels to where they started.
         */
        public void capslock(){
            if(letterButtonsArray[5].getText().toString().equals(letterButtonsArray[5].getText().toString().toUpperCase())) {
                for (int i = 0; i < 26; i++)
                    letterButtonsArray[i].setText(letterButtonsArray[i].getText().toString().toLowerCase());
            }
            else {
                for (int i = 0; i < 26; i++)
                    letterButtonsArray[i].setText(letterButtonsArray[i].getText().toString().toUpperCase());
            }
        }
        /**
         * Returns the shift key to its normal image and background and clears its pressed flag,
         * without touching the letter labels; callers call capslock themselves when the labels
         * must flip back.
         */
        public void restoreshift(){
            findViewById(R.id.shift).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            ((ImageButton)findViewById(R.id.shift)).setImageDrawable(getResources().getDrawable(R.drawable.shift));
            findViewById(R.id.shift).setPressed(false);

        }

        /**
         * Fills each slot i with the view whose id name is the prefix followed by i, for example
         * prefix s and index 3 gives s3. getIdentifier returns 0 when no such id exists.
         */
        void initializeButtons(Button[] buttons, String name){
        String buttonId;
        for(int i = 0; i < buttons.length; i++){

            buttonId = name + i;
            int resId = getResources().getIdentifier(buttonId,
                    "id", getPackageName());
            buttons[i] = findViewById(resId);
        }
    }


    /**
     * Starts a repeat thread for one key, first stopping any earlier one for the same view id, so
     * each key has at most one live repeater in the list.
     */
    public void addThread(String s, int id) {
        try {
            removingThread(id);
            KeyThread keyThread = new KeyThread(s, id);
            keyThread.start();
            // The join waits at most 10 ms on the UI thread; the new thread is still in its
            // first-second sleep, so this returns on the timeout.
            keyThread.join(10);
            // The name is set after start, but removingThread only reads it later on the UI
            // thread, after this method has finished.
            keyThread.setName(String.valueOf(id));
            appThreads.add(keyThread);
        } catch (Exception e) {
        }
    }
    /**
     * Resends one message while a key view stays pressed. The listener already sent the message
     * once on press; this thread waits one second and then repeats every 100 ms. Holding a key for
     * 1.5 s gives about seven sends in all.
     */
    class KeyThread extends Thread {
        private String s;
        private Integer id;
        /**
         * Always true when run begins, since each press creates a new thread, so the one-second
         * delay happens once per press.
         */
        private boolean first_time;

        KeyThread(String s, int i) {
            this.s = s;
            id = i;
            first_time = true;
        }

        @Override
        public void run() {
            try {

                // The state is checked again after the delay, so a key released within the first
                // second sends nothing more from this thread.
                if (first_time) {
                    sleep(1000);
                    if(findViewById(id).isPressed())
                        MenuActivity.ws.send(s);
                }
                // The loop ends when the view is unpressed. An interrupt during sleep throws
                // InterruptedException, which the catch below swallows, ending the thread.
                while (findViewById(id).isPressed()) {
                    MenuActivity.ws.send(s);
                    sleep(100);
                }
                if (first_time) {
                    first_time = false;
                } else interrupt();

            } catch (Exception ignored) {

            }
        }
    }


    // Stops and forgets the repeat threads of the given key
    public void removingThread(int id) {
        // Threads are found by name, which addThread sets to the decimal text of the view id; a
        // match is interrupted and removed from the list.
        for (int i = 0; i < appThreads.size(); i++) {
            if (appThreads.get(i).getName().equals(String.valueOf(id))) {
                appThreads.get(i).interrupt();
                appThreads.remove(i);
            }
        }
    }



        /**
         * Shows a dialog with four power actions. Each action sends one single-byte message and
         * leaves the dialog open; only the OK button dismisses it.
         */
        private void ShowPower() {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper
                    (KeyboardActivity.this, R.style.AlertDialogCustom));

            mBuilder.setTitle(R.string.dialog_power);
            mBuilder.setMessage("");
            // The dialog layout is inflated with no parent and then handed to the builder through
            // setView.
            final View powerDialogView = getLayoutInflater().inflate(R.layout.power_dialog, null);
            ImageButton poweroff_b = powerDialogView.findViewById(R.id.poweroff);
            ImageButton restart_b = powerDialogView.findViewById(R.id.restart);
            ImageButton sleep_b = powerDialogView.findViewById(R.id.sleep);
            ImageButton logout_b = powerDialogView.findViewById(R.id.logout);

            View.OnClickListener onClick_pwoff = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        MenuActivity.ws.send(new byte[]{9});

                    } catch (Exception e) {

                    }
                }
            };
            poweroff_b.setOnClickListener(onClick_pwoff);


            View.OnClickListener onClick_restart = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        MenuActivity.ws.send(new byte[]{10});

                    } catch (Exception e) {

                    }
                }
            };
            restart_b.setOnClickListener(onClick_restart);
            View.OnClickListener onClick_sleep = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        MenuActivity.ws.send(new byte[]{11});

                    } catch (Exception e) {

                    }
                }
            };
            sleep_b.setOnClickListener(onClick_sleep);
            View.OnClickListener onClick_logout = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        MenuActivity.ws.send(new byte[]{12});

                    } catch (Exception e) {

                    }
                }
            };
            logout_b.setOnClickListener(onClick_logout);

            // The inflated view with its listeners already attached becomes the dialog body, so
            // the listeners must be set before create.
            mBuilder.setView(powerDialogView);

            mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = mBuilder.create();
            dialog.show();
        }


        /**
         * Shows a shortcuts dialog with copy, paste and cut keys, a small touchpad with left and
         * right buttons, and a scroll strip. All of them send through MenuActivity.ws and use the
         * touch fields of this activity.
         */
        private void showMore() {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper
                    (KeyboardActivity.this, R.style.AlertDialogCustom));

            mBuilder.setTitle(R.string.shortcut_dialog);
            mBuilder.setMessage("");
            final View moreDialogView = getLayoutInflater().inflate(R.layout.shortcuts_dialog, null);
            ConstraintLayout embedded_touch = moreDialogView.findViewById(R.id.embedded_touch);
            Button rightClick_button = moreDialogView.findViewById(R.id.rightC);
            Button leftClick_button = moreDialogView.findViewById(R.id.leftC);
            RelativeLayout scroll2 = moreDialogView.findViewById(R.id.scroll2);
            Button p_button = moreDialogView.findViewById(R.id.p_keyboard);
            Button cp_button = moreDialogView.findViewById(R.id.cp_keyboard);
            Button c_button = moreDialogView.findViewById(R.id.c_keyboard);

            // Copy, paste and cut each send one m,SP message and confirm it with a short toast;
            // failures are printed only.
            View.OnClickListener pasteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        MenuActivity.ws.send("m,SP,paste");
                        Toast.makeText(KeyboardActivity.this, getResources().getString(R.string.paste), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            p_button.setOnClickListener(pasteListener);

            View.OnClickListener copyListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        MenuActivity.ws.send("m,SP,copy");
                        Toast.makeText(KeyboardActivity.this, getResources().getString(R.string.copy), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            cp_button.setOnClickListener(copyListener);


            View.OnClickListener cutListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        MenuActivity.ws.send("m,SP,cut");
                        Toast.makeText(KeyboardActivity.this, getResources().getString(R.string.cut), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            c_button.setOnClickListener(cutListener);

            // Touchpad: a down event only records the position. Each move sends dx,dy,sensitivity
            // with values truncated to int, then stores the new position. For example, a down at
            // (100,200) then a move to (112.7,195) sends 12,-5,1.0.
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchHelpingVarX = (int) event.getX();
                            touchHelpingVarY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            MenuActivity.ws.send(((int) event.getX() - touchHelpingVarX ) + "," + ((int) event.getY() - touchHelpingVarY)
                            + "," + mouseSensitivity);
                            touchHelpingVarX = (int) event.getX();
                            touchHelpingVarY = (int) event.getY();
                            break;}
                    return true;
                }
                catch (Exception e) {
                    if (!isAlreadyEnding) {
                        ending();
                    }
                    return false;
                }
            }
            };
            embedded_touch.setOnTouchListener(onTouchListener);



            // Right button: sends a one-byte message on press and a different one on release. It
            // returns true even on failure, so the release still arrives here.
            View.OnTouchListener onTouchListenerRight = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v,  MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.mouse_button_pressed));
                                MenuActivity.ws.send(new byte[]{3});
                                break;

                            case MotionEvent.ACTION_UP:
                                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.mouse_button));
                                MenuActivity.ws.send(new byte[]{4});
                                break;
                        }
                    } catch (Exception e) {
                        if (!isAlreadyEnding) {
                            ending();
                        }
                    }
                    return true;
                }
            };
            rightClick_button.setOnTouchListener(onTouchListenerRight);

            // Left button: works the same way as the right button but with its own pair of byte
            // values.
            View.OnTouchListener onTouchListenerLeft = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.mouse_button_pressed));
                                MenuActivity.ws.send(new byte[]{1});
                                break;

                            case MotionEvent.ACTION_UP:
                                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.mouse_button));
                                MenuActivity.ws.send(new byte[]{2});
                                break;
                        }
                    } catch (Exception e) {
                        if (!isAlreadyEnding) {
                            ending();
                        }
                    }
                    return true;
                }
            };
            leftClick_button.setOnTouchListener(onTouchListenerLeft);

            // Scroll strip: each move event sends one byte picked only by direction, 6 when Y
            // decreases and 5 when it increases, whatever the distance. An unchanged Y sends
            // nothing and keeps the reference.
            View.OnTouchListener onTouchScroll = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                scrollHelpingVar = event.getY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (event.getY() < scrollHelpingVar) {

                                    MenuActivity.ws.send(new byte[]{6});
                                    scrollHelpingVar = event.getY();

                                } else if (event.getY() > scrollHelpingVar) {
                                    MenuActivity.ws.send(new byte[]{5});
                                    scrollHelpingVar = event.getY();

                                }
                                break;
                        }
                        return true;
                    } catch (Exception e) {
                        if (!isAlreadyEnding) {
                            ending();
                        }
                        return false;
                    }
                }
            };
            scroll2.setOnTouchListener(onTouchScroll);


            mBuilder.setView(moreDialogView);

            mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = mBuilder.create();
            dialog.show();
        }
        /**
         * Shows the help text from resources under a fixed Notice title, with a single OK button
         * that dismisses it.
         */
        private void showHelp(){
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper
                    (KeyboardActivity.this, R.style.AlertDialogCustom));

            mBuilder.setTitle("Notice");
            mBuilder.setMessage(getResources().getText(R.string.helptext));

            mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = mBuilder.create();
            dialog.show();
        }



    /**
     * Handles a lost connection. It sets the flag first so other listeners stop calling it, lets
     * MenuActivity react through onConnectionInterrupt with the application context, and then
     * opens the menu screen.
     */
    public void ending() {
        isAlreadyEnding = true;
        MenuActivity.onConnectionInterrupt(getApplicationContext());
        Intent i = new Intent(KeyboardActivity.this, MenuActivity.class);
        startActivity(i);
    }


}
