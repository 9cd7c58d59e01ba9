/*
 * Turns the phone into a remote pointing pad by converting touches into messages on the shared
 * MenuActivity.ws connection. The touch area sends relative-motion strings, the clipboard buttons
 * send text commands, and the mouse, scroll, drag and power controls send single-byte codes. The
 * drag flag is shared: ResetDrag ends an active drag (byte 8) before most other actions.
 * m_sensitivity comes from preferences in onCreate and onRestart, and the dialog can change it.
 * The error flag ensures the first failed send calls finishing only once.
 */
package com.mellania.chloros.remotecontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

public class MainActivity extends AppCompatActivity{

	private Button buttonP;
	private Button buttonR;
	/**
	 * Appended as text to every motion message; set by loadsensitivity and by the sensitivity
	 * dialog's OK button.
	 */
	private Double m_sensitivity;
	private TextView dragging;
	/**
	 * True between sending byte 7 from the drag button and sending byte 8; the dragging label is
	 * visible exactly while it is true.
	 */
	private boolean drag;
	private String TAG_WIN = "IS_ON_WINDOWS";
	/**
	 * Set by finishing so that later failed sends from other listeners do not call it again.
	 */
	private boolean error;
	
	private RelativeLayout touch;
	private RelativeLayout scroll;
	private ImageButton copy_main;
	private ImageButton paste_main;
	private ImageButton cut_main;
	private ImageButton buttonO;
	private ImageButton buttonK;
	private ImageButton buttonD;
	private ImageButton speed,power_main;
	private ImageButton home_b;

	/**
	 * Last touch-area position in whole pixels; updated after each motion message so each delta
	 * covers only the latest movement.
	 */
	private int prex, prey=0;
	/**
	 * Y position of the last press or of the last scroll byte sent on the scroll strip.
	 */
	private float Sprey;

	@Override
	public void onBackPressed(){
		// Sends byte 8, the same code that ends a drag; a failed send is ignored so the activity
		// still finishes.
		try {
			MenuActivity.ws.send(new byte[]{8});
		}catch(Exception ignored){

		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		error=false;
		// initLayout must come first because addListener attaches to the views it finds;
		// loadsensitivity fills m_sensitivity before any motion message can use it.
		initLayout();
		addListener();
		loadsensitivity();
	}

	private void initLayout()
	{
		touch = findViewById(R.id.touch);
		scroll = findViewById(R.id.scroll);
		buttonP = findViewById(R.id.button1);
		speed = findViewById(R.id.speed);
		buttonR = findViewById(R.id.button2);
		paste_main=findViewById(R.id.paste_main);
		copy_main=findViewById(R.id.copy_main);
		buttonK = findViewById(R.id.keyboard_main);
		buttonO = findViewById(R.id.options_main);
		home_b=findViewById(R.id.home_main);
		power_main=findViewById(R.id.power_main);
		cut_main=findViewById(R.id.cut_main);
		buttonD = findViewById(R.id.drag);
		dragging=findViewById(R.id.dragText);
		dragging.setVisibility(View.INVISIBLE);
		drag = false;
	}

	private void addListener()
	{
		// One listener serves the three clipboard buttons, choosing by view id; it acts only on
		// ACTION_DOWN and returns true to consume the rest of the gesture.
		OnTouchListener onTouchListener = new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						switch(v.getId()) {
							case R.id.copy_main:
								MenuActivity.ws.send("m,SP,copy");
								Toast.makeText(MainActivity.this, "Copy", Toast.LENGTH_SHORT).show();
								break;
							case R.id.paste_main:
								MenuActivity.ws.send("m,SP,paste");
								Toast.makeText(MainActivity.this, "Paste", Toast.LENGTH_SHORT).show();
								break;
							case R.id.cut_main:
								MenuActivity.ws.send("m,SP,cut");
								Toast.makeText(MainActivity.this, "Cut", Toast.LENGTH_SHORT).show();
								break;
						}
					}
				}catch(Exception e){
					if(!error){
						finishing();
					}
				}
				return true;
			}
		};
		paste_main.setOnTouchListener(onTouchListener);
		copy_main.setOnTouchListener(onTouchListener);
		cut_main.setOnTouchListener(onTouchListener);

		// Each press toggles: from off it shows the label and sends 7, from on it sends 8 and
		// hides the label.
		buttonD.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						if(drag){
							MenuActivity.ws.send(new byte[]{8});
							dragging.setVisibility(View.INVISIBLE);
							drag = false;
						}
						else {
							dragging.setVisibility(View.VISIBLE);
							drag = true;
							MenuActivity.ws.send(new byte[]{7});
						}
					}
				}catch(Exception e){
					if(!error){
						finishing();
					}
				}
				return true;
			}
		});

		// Failures here are only printed, so this button never triggers finishing.
		speed.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						try {
							ShowDialog();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}catch(Exception ex)
				{ex.printStackTrace();}
				return true;
			}
		});

		// Navigation happens on press; the release then ends any active drag. The options and
		// keyboard buttons follow the same pattern, and all three drop exceptions silently.
		home_b.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try{switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						Intent i = new Intent(MainActivity.this, MenuActivity.class);
						startActivity(i);
						break;
					}
					case MotionEvent.ACTION_UP: {
						ResetDrag();
						break;
					}
				}}catch (Exception e){}
				return true;
			}
		});

		buttonO.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							Intent i = new Intent(MainActivity.this, OptionsActivity.class);
							startActivity(i);
							break;
						}
						case MotionEvent.ACTION_UP: {
							ResetDrag();
							break;
						}
					}
				}catch (Exception e){}
				return true;
			}
		});

		buttonK.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try{switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						Intent i = new Intent(MainActivity.this, KeyboardActivity.class);
						startActivity(i);
						break;
					}
					case MotionEvent.ACTION_UP: {
						ResetDrag();
						break;
					}
				}}catch (Exception e){}
				return true;
			}
		});

		scroll.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Runs on every event, so touching the scroll strip ends a drag before any
					// scroll code is sent.
					ResetDrag();
					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN: {
						Sprey = event.getY();
						break;
					}
					case MotionEvent.ACTION_MOVE: {
                        // Sends one byte per move event regardless of distance: 6 when the finger
                        // moves up (y decreases) and 5 when it moves down. Equal y sends nothing
                        // and leaves Sprey unchanged.
                        if (event.getY() < Sprey) {
							MenuActivity.ws.send(new byte[] { 6 });
							Sprey = event.getY();

						} else if (event.getY() > Sprey) {
							MenuActivity.ws.send(new byte[] { 5 });
							Sprey = event.getY();
						}
						break;
					}
					}
					return true;
				}  catch (Exception e){
					if(!error){
					finishing();}
					// Returning false on failure stops this view from receiving the rest of the
					// gesture.
					return false;}
			}
		});

		// Unlike the buttons, this listener does not call ResetDrag, so moving here keeps an
		// active drag going.
		touch.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN: {
						prex = (int) event.getX();
						prey = (int) event.getY();
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						// Example: previous point (100,200) and new point (112,195) with
						// sensitivity 1.5 send "12,-5,1.5".
						int deltaX = (int) event.getX() - prex;
						int deltaY = (int) event.getY() - prey;
						MenuActivity.ws.send(deltaX + "," + deltaY + ","
								+ String.valueOf(m_sensitivity));
						prex = (int) event.getX();
						prey = (int) event.getY();
						break;
					}
					}
					return true;
				} catch (Exception e) {
					if(!error){
					finishing();}
					return false;
				}
			}
		});
		buttonP.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// The drag is reset before the press code, so a held drag ends first. Press
					// shows the pressed drawable and sends 1; release restores it and sends 2.
					ResetDrag();
					switch (event.getAction()) {
					
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.mouse_button_pressed));
						MenuActivity.ws.send(new byte[] { 1 });
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.mouse_button));
						MenuActivity.ws.send(new byte[] { 2 });
						break;
					}
					}
				} catch (Exception e) {
					if(!error){
					finishing();}
				}
				return true;
			}
		});
		buttonR.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Same as the other mouse button but sends 3 on press and 4 on release.
					ResetDrag();
					switch (event.getAction()) {
					
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.mouse_button_pressed));
						MenuActivity.ws.send(new byte[] { 3 });
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.mouse_button));
						MenuActivity.ws.send(new byte[] { 4 });
						break;
					}
					}
				} catch (Exception e) {
					if(!error){
					finishing();}
				}
				return true;
			}
		});
		power_main.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
				  // Opens the power dialog on press; any error is printed rather than routed to
				  // finishing.
				  if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
					  ShowPower();
					} catch (Exception ex) {
					  ex.printStackTrace();
					}
					}
				  }catch(Exception ex)
				{ex.printStackTrace();}
				return true;
			}
		});
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Rereads the stored value whenever the user returns from another activity, replacing any
		// value picked in the dialog.
		loadsensitivity();
	}

	private void loadsensitivity() {
		// "1.0" is used when the key is missing; Double.valueOf throws NumberFormatException if
		// the stored string is not numeric.
		String s = this.getSharedPreferences("Options",
				Context.MODE_PRIVATE).getString("sen", "1.0");
		m_sensitivity = Double.valueOf(Objects.requireNonNull(s));
	}

	/**
	 * Does nothing when no drag is active; otherwise sends byte 8, hides the label and clears the
	 * flag, the same steps as the drag button's off branch.
	 */
	private void ResetDrag() {
		if (drag) {
			MenuActivity.ws.send(new byte[] { 8 });
			dragging.setVisibility(View.INVISIBLE);
			drag = false;
		}
	}

	public void ShowDialog() {

		// A one-element array gives the anonymous listener a value it can change. It is copied to
		// m_sensitivity only by OK, so Cancel discards the choice.
		final double[] pre_sen = new double[] { m_sensitivity };

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		LayoutInflater inflater = getLayoutInflater();
		@SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.sens_dialog, null);

		SeekBar seekBar = dialogView.findViewById(R.id.seekSens);
		seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		// setMin exists only from API 26, so on older devices both calls are skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			seekBar.setMin(0);
			seekBar.setMax(4);
		}

		// Matches the value by its string form, e.g. 2.0 gives "2.0" and step 2; any other value
		// leaves the bar at its default progress.
		switch (String.valueOf(m_sensitivity)) {
		case "1.0":
			seekBar.setProgress(0);
			break;
		case "1.5":
			seekBar.setProgress(1);
			break;
		case "2.0":
			seekBar.setProgress(2);
			break;
		case "2.5":
			seekBar.setProgress(3);
			break;
		case "3.0":
			seekBar.setProgress(4);
			break;
		}

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Each step adds 0.5 to 1.0, e.g. step 3 gives 2.5. The value is read only when
				// the user releases the thumb.
				switch (seekBar.getProgress()) {
				case 0:
					pre_sen[0] = 1.0;
					break;
				case 1:
					pre_sen[0] = 1.5;
					break;
				case 2:
					pre_sen[0] = 2.0;
					break;
				case 3:
					pre_sen[0] = 2.5;
					break;
				case 4:
					pre_sen[0] = 3.0;
					break;
				}
			}
		});

		dialogBuilder.setView(dialogView);
		dialogBuilder.setTitle(R.string.dialog_sensitivity);
		dialogBuilder.setMessage("");

		dialogBuilder.setNegativeButton(android.R.string.cancel, null);
		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						m_sensitivity = pre_sen[0];
					}
				});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Builds a dialog whose four buttons each send one byte on press, 9 through 12, with no
	 * confirmation; send errors are ignored and OK only dismisses.
	 */
	private void ShowPower() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		dialogBuilder.setTitle(R.string.dialog_power);
		dialogBuilder.setMessage("");

		LayoutInflater inflater = getLayoutInflater();
		@SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.power_dialog, null);

		ImageButton poweroff=dialogView.findViewById(R.id.poweroff);
		ImageButton restart=dialogView.findViewById(R.id.restart);
		ImageButton sleep=dialogView.findViewById(R.id.sleep);
		ImageButton logout=dialogView.findViewById(R.id.logout);

		poweroff.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
				  if (event.getAction() == MotionEvent.ACTION_DOWN) {
					MenuActivity.ws.send(new byte[]{9});
				  }
				  }catch(Exception ignored)
				{}
				return true;
			}
		});

		restart.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
				  if (event.getAction() == MotionEvent.ACTION_DOWN) {
					MenuActivity.ws.send(new byte[]{10});
				  }
				  }catch(Exception ignored)
				{}
				return true;
			}
		});

		sleep.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
				  if (event.getAction() == MotionEvent.ACTION_DOWN) {
					MenuActivity.ws.send(new byte[]{11});
				  }
				  }catch(Exception ignored)
				{}
				return true;
			}
		});

		logout.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				try {
				  if (event.getAction() == MotionEvent.ACTION_DOWN) {
					MenuActivity.ws.send(new byte[]{12});
				  }
				  }catch(Exception ignored)
				{}
				return true;
			}
		});

		dialogBuilder.setView(dialogView);
		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	public void finishing(){
		// Set first so that listeners failing during the handover skip calling this again.
		error = true;
		MenuActivity.onConnectionInterrupt(getApplicationContext());
		// Returns to MenuActivity after MenuActivity.onConnectionInterrupt has been given the
		// application context.
		startActivity(new Intent(this,MenuActivity.class));
	}
}
