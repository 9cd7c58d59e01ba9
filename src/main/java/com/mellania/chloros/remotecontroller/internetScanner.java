/*
 * Finds a remote device on the local network and opens a websocket to it, either from a four-part
 * code typed by the user or by probing host addresses of the phone's Wi-Fi subnet. Both paths end
 * in isReachable, which sets the shared connection flags and replaces the shared ws client. Status
 * goes to views and flags that come in through the static import of MenuActivity.
 */
package com.mellania.chloros.remotecontroller;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.text.format.Formatter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static android.graphics.Color.BLACK;
import static android.graphics.Color.WHITE;
import static android.graphics.Color.YELLOW;
import static com.mellania.chloros.remotecontroller.MenuActivity.*;

class internetScanner {


	/**
	 * Set by stop() and cleared at the start of each scan; while true, check() launches no new
	 * probe, but the loop in start() still runs to its end.
	 */
	private boolean stopit = false;
	/**
	 * Used both for the TCP probe and for the websocket URI; it is not assigned in this class.
	 */
	static int PORT;

	//This method process manual connection input
	void manual_check_code(){
		try {
			// Lets the blocking socket connect in isReachable run on whatever thread calls this
			// method.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			//Checks given code length
			int length = 0;
			for(int i = 0;i<4;i++){
				length +=Con_code[i].getText().length();
			}
			// Only the total is checked, so four 3-digit fields pass, but so would 4+4+2+2; a
			// non-numeric field then throws in parseInt and is only printed below.
			if(length != 12){
				Mtext.setText(R.string.Conn_code_lenght_small);
				Mtext.setTextColor(BLACK);
				for (int i = 0; i < 4; i++) Con_code[i].setText("");
				manual_connect.setChecked(false);
				isManuallyConnected = false;
				isSwitched = false;

			} else {
				//If code was correct, decodes it and runs ip check
				System.out.println(Con_code[0].getText().toString() + "." + Con_code[1].getText().toString() + "." + Con_code[2].getText().toString() + "." + Con_code[3].getText().toString());
				for (int i = 0; i < 4; i++)
				{
					// Each field holds its octet plus 115 plus its index: "307","284","118","123"
					// give 307-115=192, 284-116=168, 118-117=1, 123-118=5, so 192.168.1.5.
					ip[i] = String.valueOf((Integer.parseInt(Con_code[i].getText().toString())-115-i));
				}
				System.out.println(ip[0] + "." + ip[1] + "." + ip[2] + "." + ip[3]);

				if(isReachable(ip[0]+ "." + ip[1] + "."+ ip[2] + "."+ ip[3],true)){
					//If the device was reached
					Mtext.setText(R.string.Manual_code_isRight);
					Mtext.setTextColor(YELLOW);
					text.setText(R.string.Connected);
					text.setTextColor(YELLOW);
					connect_button.setText(R.string.Start);
					manual_connect.setChecked(true);
				} else {
					//If the device was not reached
					for (int i = 0; i < 4; i++)
					{
						ip[i] = null;
					}
					Mtext.setText(R.string.Manual_code_isWrong);
					Mtext.setTextColor(BLACK);
					text.setText(R.string.Welcome);
					text.setTextColor(BLACK);
					manual_connect.setChecked(false);
					isSwitched = false;
					isManuallyConnected = false;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	//This method process automatic ip search
	boolean AutoConnect(Context context,Activity activity){
		if(!isSearching) {
			// Returns true only if already connected; otherwise the outcome arrives later through
			// the UI updates, and this call returns false.
			if (isConnected) return true;
			text.setText(R.string.Searching);
			text.setTextColor(WHITE);
			connect_button.setText(R.string.Stop);
			isSearching = true;

			// The search runs on a separate thread
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (start(context)) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									text.setText(R.string.Connected);
									text.setTextColor(YELLOW);
									connect_button.setText(R.string.Start);
									isSearching = false;
									isConnected = true;
								}
							});


						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									connect_button.setText(R.string.Connect);
									text.setText(R.string.Device_not_found);
									text.setTextColor(BLACK);
									isConnected = false;
									isSearching = false;
								}
							});
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}});
			thread.start();
		} else {
			// A second call while searching acts as cancel: no new probes start, but the running
			// thread still finishes and posts its result.
			stop();
			isSearching = false;
		}
		return false;
	}

	//Gives a range of ip and initializes execution thread
	private boolean start(Context context) {
		//Not good practice, actually, but it works.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		String ipAddress;
		String[] parts;
		try {
			WifiManager wm = (WifiManager) Objects.requireNonNull(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
			// The phone's own Wi-Fi address, split into parts, is handed to each probe; any
			// failure here ends the search as not found.
			ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
			parts = ipAddress.split("\\.");
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
		boolean[] a = new boolean[1];
		a[0] = true;
		stopit = false;
		List<MyThread> probes = new ArrayList<>();
		// Tries host numbers 1 to 254, skipping 0 and 255, and stops early once isConnected is
		// set.
		for (int i = 1; i <= 254 && !isConnected; i++) {
			check(parts, i, a, probes);
		}
		// Probes still in flight may answer late, so the search ends only once they are done.
		try {
			for (int i = 0; i < probes.size() && !isConnected; i++) {
				probes.get(i).join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isConnected;
	}

	//Executes thread
	private void check(String[] parts, int i, boolean[] a, List<MyThread> probes) {
		try {
			if(!stopit) {
				MyThread t = new MyThread(parts, i,a);
				t.start();
				probes.add(t);
				// Waiting at most 10 ms per probe paces the launches, so a full sweep takes up to
				// about 2.5 s to start while probes may run longer.
				t.join(10);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	//Tries a TCP connection to the address and, if it succeeds, opens the websocket to it.
	static boolean isReachable(String ip, boolean isManually) {
		try {
			try (Socket socket = new Socket()) {
				// The 1500 ms timeout bounds each attempt; refusal or timeout throws and yields
				// false.
				socket.connect(new InetSocketAddress(ip, PORT), 1500);
				if (socket.isConnected()) {
					if(isManually) {
						isManuallyConnected = true;
						isSwitched = true;
					} else {
						isConnected = true;
					}
					// The previous websocket is closed first, so ws holds one client at a time.
					if(ws != null){
						ws.close();
						ws = null;
					}
					ws = new webSocketClient(new URI("ws://"+ip+":"+PORT+"/"));
					System.out.println("Connecting ws to :" + ip);
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	void stop(){
		stopit = true;
	}
}
