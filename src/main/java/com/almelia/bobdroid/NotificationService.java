/*
 * Accessibility service that turns accepted accessibility events into light pulses sent over a TCP
 * text protocol. onAccessibilityEvent reads the default preferences and current Wi-Fi info, drops
 * events from two packages, events when a network name is set and the SSID differs, and all events
 * while forwarding is off, then starts one thread per accepted event. That thread reads address,
 * port, priority, colour and pulse count, sends hello, get lights and set priority, then for each
 * pulse fades the value up, holds the full colour, fades down and switches every light off. The
 * ip, port and priority fields on the service are written by each thread before it connects.
 */
package com.almelia.bobdroid;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Accessibility service which listens to incoming events
 * and pulses your lights for each of them
 */
public class NotificationService
        extends AccessibilityService {

    /**
     * Reassigned on each event and again inside each pulse thread; a field of the service, not of
     * the thread.
     */
    private SharedPreferences settings;

    public NotificationService() {
    }

    /**
     * Filled from preferences by each pulse thread just before connecting; they hold the values of
     * the latest thread that ran.
     */
    public String ip;
    public String port;
    public String priority;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // An exception in these checks is printed, and no pulse is started.
            settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // Skip events from this app and from Yatse, and events while not on the configured Wi-Fi network
            if (event.getPackageName().equals("com.almelia.bobdroid")
                    || event.getPackageName().equals("org.leetzone.android.yatsewidgetfree")
                    || (!settings.getString("wifi_networks", "").equals("") && !(wifiInfo.getSSID().equals("\"" + settings.getString("wifi_networks", "") + "\"")))) {
                // Ignore this event
                return;
            }

            // The default is false, so no event is forwarded until this preference has been stored
            // as true.
            if (!settings.getBoolean("forward_notification", false)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Each event gets its own thread and connection, keeping network I/O off the thread that
        // delivers the event. The connection and the pulse state are the thread's own, so two
        // events close together do not mix them.
        Thread t = new Thread() {
            private Socket socket;
            private BufferedReader in;
            private PrintWriter out;

            private String[] leds;
            // Only a starting value; it is replaced by the count the server reports before setLEDs
            // is first called.
            private int ledcount = 50;

            // One tenth of the colour's full HSV value, the size of each fade step.
            private float value_step;
            private float[] hsv = new float[3];
            private float[] hsv_tmp = new float[3];
            private int color;
            private int pulse_amount;

            // Needs out and leds to be set, so it may only run after the get lights reply has been
            // read. Channels are scaled from 0–255 to 0–1, e.g. r=255 gives 1.0 and r=128 gives
            // 0.5019608, and a sync line follows every light line, so one call sends 2 × ledcount
            // lines.
            public void setLEDs(int r, int g, int b) {
                for (int i = 0; i < ledcount; i++) {
                    out.println("set light " + leds[i] + " rgb " + ((float) r / 255) + " " + ((float) g / 255) + " " + ((float) b / 255));
                    out.println("sync");
                }
            }

            public void run() {
                try {
                    settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    ip = settings.getString("ip", "").toString();
                    port = settings.getString("port", "").toString();
                    priority = settings.getString("notification_priority", "100").toString();
                    // Color.colorToHSV fills hsv with hue in degrees 0–360 and saturation and
                    // value in 0–1.
                    color = settings.getInt("notification_color", 12345);
                    Color.colorToHSV(color, hsv);
                    // A pulse amount that is not a number makes parseInt throw, which ends the
                    // thread in the catch below.
                    pulse_amount = Integer.parseInt(settings.getString("notification_pulse_amount", "2"));


                    socket = new Socket();
                    // The connect timeout is 1500 ms; an empty or non-numeric port throws before
                    // any connection is tried.
                    socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 1500);

                    // Auto-flush is on, so each println reaches the server at once.
                    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    out.println("hello");
                    // If the server closes without replying, readLine returns null and toString
                    // throws, ending the thread.
                    Log.w("BobDroid", in.readLine().toString());

                    out.println("get lights");
                    // The reply is read as a count after its first 7 characters, e.g. "lights 3"
                    // gives 3. Each of the following count lines is split on spaces and its second
                    // word kept as the light name.
                    ledcount = Integer.parseInt(in.readLine().substring(7));
                    leds = new String[ledcount];
                    String[] led;
                    for (int i = 0; i < ledcount; i++) {
                        led = in.readLine().split(" ");
                        leds[i] = led[1];
                    }

                    // The priority is sent before any colour command.
                    out.println("set priority " + priority);
                    // A copy, so fading hsv_tmp leaves hsv at the full colour for the hold.
                    hsv_tmp = hsv.clone();
                    // Example with value 1.0: step 0.1; the up loop sends 0.0 to 0.8, the hold
                    // sends 1.0, the down loop sends 0.9 to 0.1.
                    value_step = hsv[2] / 10;
                    hsv_tmp[2] = 0;

                    sleep(300);
                    // A pulse amount of 0 or less sends no colour at all. Each pulse takes about
                    // 9×40 + 800 + 9×40 + 300 = 1820 ms plus send time, so 2 pulses take about
                    // 4240 ms with the 300 ms waits on either side.
                    for (int pulse = 0; pulse < pulse_amount; pulse++) {
                        for (int i = 0; i < 9; i++) {
                            color = Color.HSVToColor(hsv_tmp);
                            setLEDs(Color.red(color), Color.green(color), Color.blue(color));
                            hsv_tmp[2] += value_step;
                            sleep(40);
                        }

                        color = Color.HSVToColor(hsv);
                        setLEDs(Color.red(color), Color.green(color), Color.blue(color));

                        sleep(800);

                        for (int i = 0; i < 9; i++) {
                            color = Color.HSVToColor(hsv_tmp);
                            setLEDs(Color.red(color), Color.green(color), Color.blue(color));
                            hsv_tmp[2] -= value_step;
                            sleep(40);
                        }
                        // After nine steps down hsv_tmp is back near zero, ready for the next
                        // pulse's fade up.
                        setLEDs(0, 0, 0);
                        sleep(300);
                    }

                    sleep(300);
                    in.close();
                    out.close();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Closing the socket also closes the streams the exception left open.
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    @Override
    public void onInterrupt() {
    }
}
