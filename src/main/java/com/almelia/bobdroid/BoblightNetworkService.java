/*
 * Runs an Android bound service that opens a TCP connection to a lighting server at the stored ip
 * and port, reads the server's list of lights, and then keeps repainting them from a daemon thread
 * with text commands of the form set light NAME rgb R G B, each followed by sync. connect starts a
 * Connection runnable on a new thread. resume and disconnect notify that thread's own monitor to
 * wake it from wait(), and disconnect first sets the connection's stop flag. Inside run, the value
 * of mode selects one of six drawing loops: one colour, edge zones, a three-colour fade, flag
 * patterns, a moving rainbow, or microphone-driven flashes. Each loop rereads fields such as mode,
 * color and colorChanged, which this class reads but does not declare. The socket, streams, light
 * lists, wake lock and notification are shared by run, stopThread and setLEDs.
 */
package com.almelia.bobdroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class does do the tcp connection
 *
 */
public class BoblightNetworkService extends NetworkService {


    /* The runnable that holds the socket connection */
    protected Connection connection;

    /* Binder given to clients */
    private final IBinder myBinder = new MyLocalBinder();

    /**
     * Assigned anew at the start of each run, then closed by stopThread on the early returns or by
     * the cleanup after the try, so every path through run ends with a close attempt.
     */
    private Socket socket;
    /**
     * Reader over the socket input, used only during the handshake in run: one line after hello,
     * one count line, then one line per light.
     */
    private BufferedReader in;
    /**
     * Starts as a placeholder from onCreate and is replaced by connect. Its own monitor is the
     * object the mode loops wait on and that resume and disconnect notify.
     */
    protected Thread thread; // TODO: Make this private
    private PrintWriter out;
    private PowerManager pm;
    /**
     * Partial wake lock acquired at the start of every run and released either after the try or by
     * stopThread, so the CPU keeps driving the lights while the screen is off.
     */
    private PowerManager.WakeLock wl;
    /**
     * Notification id 1 is the only id this class posts or cancels.
     */
    private NotificationManager NM;
    private SharedPreferences settings;
    /**
     * Built once in onCreate with the ip:port read at that moment, so addresses reread later in
     * run do not change its text.
     */
    private Notification n;
    /**
     * Starts at 50 but is overwritten by the count the server reports in run. Every per-light loop
     * and the leds and rainbow arrays are sized from it.
     */
    private int ledcount = 50;
    /**
     * Lights as parsed from the server, in the order they were received. The edge lists and the
     * flag patterns are derived from their scan ranges.
     */
    private ArrayList<LEDItem> led_items = new ArrayList<LEDItem>();
    /**
     * Names of the lights sorted into the four edges in run. Zone mode paints each edge list with
     * its own colour, and each light lands in exactly one list.
     */
    private ArrayList<String> leds_top = new ArrayList<String>();
    private ArrayList<String> leds_bottom = new ArrayList<String>();
    private ArrayList<String> leds_left = new ArrayList<String>();
    private ArrayList<String> leds_right = new ArrayList<String>();
    /**
     * One packed colour per light, with hues spread evenly across the lights. Built once per
     * connection and reused by zone rainbow, the slow-device rainbow and the rainbow music
     * background.
     */
    private int[] rainbow_color_array;
    /**
     * Scratch hue, saturation and value array, refilled before each Color.HSVToColor call.
     */
    private float[] hsv = new float[3];
    /**
     * Starts true so the first pass of music mode paints the background before any flash. It is
     * set true again after each flash so that the next poll repaints the background.
     */
    private boolean music_flashed = true;
    /**
     * Source of random flash and background channels in music mode; nextInt(256) yields 0 to 255.
     */
    private Random rnd = new Random();
    /**
     * Light names indexed in the server's order. The index-based painters (setLEDs, the rainbow
     * loops and the music rainbow background) use this array rather than led_items.
     */
    private String[] leds;
    /**
     * Scratch colour chosen per light in flag mode before it is split into channels.
     */
    private int flag_color;

    /**
     * Prepares everything a connection needs except the socket: the broadcast intent, a
     * placeholder thread, the stored address, the wake lock and the notification. connect, resume
     * and disconnect rely on thread being non-null, so this runs first.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        // Broadcast intent reused at the end of run, where switch=false is added before it is
        // sent.
        intent = new Intent("com.almelia.bobdroid.sendtoactivity");

        /* We set up the Thread so we can use it even if it is not running */
        thread = new Thread();

        // Default shared preferences; run reads them again each time a connection starts.
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The empty-string default means an unset port reaches Integer.parseInt in run as "",
        // which throws NumberFormatException and shows the connect error toast.
        ip = settings.getString("ip", "").toString();
        port = settings.getString("port", "").toString();
        priority = settings.getString("priority", "").toString();

        /* Setting up WakeLock */
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU awake while letting the screen turn off. It is only
        // created here; run acquires it.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPU ON");

        /* Notification Service */
        NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        /* Here we set what pending intent we want to do when we click the notification */
        Intent resultIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take the new
        // intent's extras instead of keeping its old ones.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /* Notification is shown once the connection is established */
        Notification.Builder mb = new Notification.Builder(getApplicationContext());
        mb.setSmallIcon(R.drawable.ic_notification);
        mb.setContentIntent(resultPendingIntent);
        mb.setContentTitle("BobDroid (Boblight)");
        // The address is baked into the text at creation time. run rereads ip and port, but this
        // notification keeps the values seen here.
        mb.setContentText(ip + ":" + port);
        // An ongoing notification cannot be swiped away by the user; it stays until NM.cancel(1)
        // is called.
        mb.setOngoing(true);
        // The built notification is kept and posted with id 1 in run after the light list has been
        // read, if the notification setting allows.
        n = mb.getNotification();

        // Clears any notification with id 1 that is already posted, so none shows before a
        // connection has read its lights.
        NM.cancel(1);

    }

    /**
     * Local binder for clients in the same process. getService hands back the service object
     * itself, so callers invoke connect, resume and disconnect directly on it.
     */
    public class MyLocalBinder extends Binder {
        BoblightNetworkService getService() {
            return BoblightNetworkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Every bind returns the same binder instance, which was created with the service.
        return myBinder;
    }

    /**
     * Each call makes a new Connection and a new thread and replaces both fields, so resume and
     * disconnect act on the latest pair. The daemon flag keeps the thread from holding the VM
     * open.
     */
    @Override
    public void connect() {

        connection = new Connection();
        thread = new Thread(connection);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Wakes the connection thread if it is parked in wait(), so the current mode loop rereads
     * mode, colorChanged and the colour fields. The isAlive check skips the notify for the
     * placeholder thread and for a thread that has already ended.
     */
    @Override
    public void resume() {
        if (thread.isAlive()) {
            // notify() must be called while holding the monitor the loop waits on, otherwise it
            // throws IllegalMonitorStateException.
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    @Override
    public void disconnect() {
        // The stop flag is set before the parked loop is woken, so it sees the flag at its next
        // isStopped check.
        connection.isStopped.set(true);

        // A thread that is not alive has nothing to wake, so the notify is only sent to a running
        // loop.
        if (thread.isAlive()) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    /* This method is used to send Toast message from background thread */
    public void showToast(final String toast) {
        // run executes on the background connection thread, so the toast is posted to the main
        // looper, where Toast can be created and shown.
        Handler h = new Handler(getApplicationContext().getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // Callers pass error strings from resources, and LENGTH_LONG keeps each one up for
                // the longer duration.
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }

        });
    }

    /* This class does the connection with the server */
    class Connection implements Runnable {

        /**
         * Stop flag checked between the steps of every mode loop. It is true from construction
         * until the socket connects, is set by disconnect, and is left true when run ends.
         * AtomicBoolean makes a write from the caller's thread visible to the loop thread.
         */
        public AtomicBoolean isStopped;

        public Connection() {

            // Stays true until the socket connect succeeds, so while a connection is being
            // attempted, the mode loops would see it as stopped.
            isStopped = new AtomicBoolean(true);

        }

        /**
         * Handles the whole life of one connection in order: reread the settings, hold the wake
         * lock, connect with a 1500 ms timeout, say hello, read and sort the lights, send the
         * priority, build the rainbow table, then cycle through the mode loops until stopped. The
         * outer while re-enters whichever loop matches mode each time the previous one exits. The
         * code after the try closes the socket, releases the lock, cancels the notification and
         * broadcasts switch=false.
         */
        @Override
        public void run() {

            // The settings are reread here so each connection uses the address and priority saved
            // at connect time rather than those read in onCreate.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            ip = settings.getString("ip", "").toString();
            port = settings.getString("port", "").toString();
            priority = settings.getString("priority", "").toString();

            // Acquired before connecting. It is released after the try, or by stopThread on the
            // early returns inside the mode loops.
            wl.acquire();

            String msg;

            /* We want to be able to connect to ip:port and send requests there and get responces */
            try {

                /* We have to create socket to connect to */
                socket = new Socket();

                /* TODO: timeout value should be changable by the user  */
                socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 1500);

                // Cleared only after connect returns, so the mode loops can run. A failed connect
                // throws before this point and leaves the flag true.
                isStopped.set(false);

                // Auto-flush is on, so every println pushes its command to the socket at once,
                // with no explicit flush needed.
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // The server's reply to hello is read and logged but not checked. If the stream
                // has ended, readLine returns null and msg.toString() throws, which reaches the
                // final catch-all without a toast.
                out.println("hello"); // We send hello to the server
                msg = in.readLine();
                Log.w("BobDroid", msg.toString());

                /* We have to get info about lights  */
                out.println("get lights");

                // The reply to get lights is read as one count line followed by that many light
                // lines, in that order.
                msg = in.readLine();
                // substring(7) drops the first seven characters before parsing, so a reply such as
                // lights 50 yields 50. Anything non-numeric after those characters raises
                // NumberFormatException and shows the connect error toast.
                ledcount = Integer.parseInt(msg.substring(7));

                // A new array for each connection, sized to the reported count.
                leds = new String[ledcount];
                // Lights from an earlier connection of this service are dropped.
                led_items.clear();
                leds_top.clear();
                leds_bottom.clear();
                leds_left.clear();
                leds_right.clear();

                // Reads exactly ledcount light lines, each split on single spaces. Token 1 is the
                // light name, and tokens 5, 6, 3 and 4 are passed to LEDItem in that order. A line
                // with fewer than seven tokens throws an index exception, which ends up in the
                // catch-all.
                for (int i = 0; i <= ledcount - 1; i++) {
                    msg = in.readLine();
                    String[] led = msg.split(" ");
                    led_items.add(new LEDItem(led[1], Double.parseDouble(led[5]), Double.parseDouble(led[6]), Double.parseDouble(led[3]), Double.parseDouble(led[4])));
                    // leds keeps the same order as led_items, so index i names the same light in
                    // both.
                    leds[i] = led[1];
                }

                // Tests run in this order: top when the vertical scan starts below 3, else bottom
                // when it ends above 95, else right when the horizontal scan starts above 3, else
                // left. For example, vertical 50 to 60 with horizontal start 0 fails every test
                // and becomes left.
                for (LEDItem item : led_items) {

                    if (item.getVscanStart() < 3.0) {
                        leds_top.add(item.getName());
                    } else if (item.getVscanEnd() > 95.0) {
                        leds_bottom.add(item.getName());
                    } else if (item.getHscanStart() > 3.0) {
                        leds_right.add(item.getName());
                    } else {
                        leds_left.add(item.getName());
                    }

                }

                // Posted only once the light list has been read, and only if the notification
                // preference is on; it defaults to true.
                if (settings.getBoolean("notification", true)) {
                    NM.notify(1, n);
                }

                /* We send our priority to the server */
                out.println("set priority " + priority);

                /* Rainbow must have ledcount so we init */
                rainbow_color_array = new int[ledcount];

                // Hue i is i times 360/(ledcount-1). With 50 lights the step is 360/49, about 7.35
                // degrees, and light 49 gets hue 360. Value is fixed at 255/255.
                for (int i = 0; i <= ledcount - 1; i++) {

                    float h = i * (360f / (ledcount - 1));

                    hsv[0] = h;
                    hsv[1] = 410f / 255f;
                    hsv[2] = 255f / 255f;

                    // Stored as packed ints; the senders split them again with Color.red,
                    // Color.green and Color.blue.
                    rainbow_color_array[i] = Color.HSVToColor(hsv);
                }


                /* Until we for some reason stop or are disconnected we want to do:
                *  1. Set default color
                *  2. If we change the color we set that that one
                */

                while (!isStopped.get()) {

                    // Set on every pass of the outer loop so whichever mode loop starts next draws
                    // its state once right away instead of waiting for a change.
                    colorChanged = true;

                    // Mode 1 paints every light one colour. When colorChanged is set, it sends
                    // color through setLEDs, clears the flag and parks until resume or disconnect
                    // notifies the thread.
                    while (mode == 1 && !isStopped.get()) {

                        if (colorChanged) {

                            // The colour is split into 0 to 255 channels and setLEDs divides each
                            // by 255, so 0xFF808080 goes out as 0.5019608 for every channel.
                            setLEDs(Color.red(color), Color.green(color), Color.blue(color));

                            // Cleared before waiting, so a notify without a new colour does not
                            // resend the same frame.
                            colorChanged = false;

                            // wait() must hold the monitor of the same object that resume() and
                            // disconnect() notify. A stop set before the monitor was taken is not
                            // waited out.
                            synchronized (thread) {
                                if (!isStopped.get()) {
                                    thread.wait();
                                }
                            }

                        }
                    }

                    // Mode 2 paints the four edge lists with their own zone colours.
                    // Alternatively, when zone_rainbow is requested and no colour change is
                    // pending, it paints the full rainbow table. Either way it then parks until
                    // notified. A colour change wins over a pending zone_rainbow in the same pass.
                    while (mode == 2 && !isStopped.get()) {

                        if (colorChanged) {

                            /* if zones are used and we change color while rainbow is on
                             * then we have to disable zone_rainbow so we can get out from
                             * zone_rainbow_on mode back to default mode
                             */
                            zone_rainbow_on = false;

                            // Each light in an edge list gets that edge's colour, with a sync
                            // after every light. The edges are sent in the order left, top, right,
                            // bottom.
                            for (String item : leds_left) {

                                /* sync is important !  */
                                out.println("set light " + item + " rgb " + (float) Color.red(zone_left_color) / 255f + " " + (float) Color.green(zone_left_color) / 255f + " " + (float) Color.blue(zone_left_color) / 255f);
                                out.println("sync");
                            }

                            for (String item : leds_top) {

                                /* sync is important !  */
                                out.println("set light " + item + " rgb " + (float) Color.red(zone_top_color) / 255f + " " + (float) Color.green(zone_top_color) / 255f + " " + (float) Color.blue(zone_top_color) / 255f);
                                out.println("sync");
                            }

                            for (String item : leds_right) {

                                /* sync is important !  */
                                out.println("set light " + item + " rgb " + (float) Color.red(zone_right_color) / 255f + " " + (float) Color.green(zone_right_color) / 255f + " " + (float) Color.blue(zone_right_color) / 255f);
                                out.println("sync");
                            }

                            for (String item : leds_bottom) {

                                /* sync is important !  */
                                out.println("set light " + item + " rgb " + (float) Color.red(zone_bottom_color) / 255f + " " + (float) Color.green(zone_bottom_color) / 255f + " " + (float) Color.blue(zone_bottom_color) / 255f);
                                out.println("sync");
                            }


                            // Cleared only after all four edges are sent, so the next wake redraws
                            // only on a new change.
                            colorChanged = false;

                        } else if (zone_rainbow) {

                            // Light i gets rainbow_color_array[i], so the hues run in the server's
                            // light order rather than edge by edge.
                            for (int i = 0; i <= ledcount - 1; i++) {

                                out.println("set light " + leds[i] + " rgb " + (float) Color.red(rainbow_color_array[i]) / 255f + " " + (float) Color.green(rainbow_color_array[i]) / 255f + " " + (float) Color.blue(rainbow_color_array[i]) / 255f);
                                out.println("sync");

                            }

                            // zone_rainbow is a one-shot request and is consumed here, while
                            // zone_rainbow_on records that the rainbow is showing. The next colour
                            // change clears zone_rainbow_on again.
                            zone_rainbow_on = true;
                            zone_rainbow = false;

                        }

                        // Parks after either branch, and also when neither ran, until resume or
                        // disconnect notifies the thread.
                        synchronized (thread) {
                            if (!isStopped.get()) {
                                thread.wait();
                            }
                        }
                    }

                    // Mode 3 fades from one colour to the next one channel unit at a time, moving
                    // through color, color2, color3 and back to color, and sends frames as it
                    // goes. It never waits on the monitor, only sleeps, so it keeps running until
                    // mode changes or stop is set.
                    while (mode == 3 && !isStopped.get()) {

                        if (colorChanged) {

                            // A new cycle starts with the current channels taken from color and
                            // the targets from color2.
                            red = Color.red(color);
                            green = Color.green(color);
                            blue = Color.blue(color);

                            red2 = Color.red(color2);
                            green2 = Color.green(color2);
                            blue2 = Color.blue(color2);

                            colorChanged = false;
                        }

                        // Once all three channels match their targets, mood_position picks the
                        // next leg. Position 1 fades color2 to color3, and position 2 fades color3
                        // to color. Position 3 resets to 1 and sets colorChanged, so the next pass
                        // reloads color to color2. Any other position only loops again without a
                        // step.
                        if (red == red2 && green == green2 && blue == blue2) {

                            if (mood_position == 1) {
                                mood_position += 1;
                                red = Color.red(color2);
                                green = Color.green(color2);
                                blue = Color.blue(color2);
                                red2 = Color.red(color3);
                                green2 = Color.green(color3);
                                blue2 = Color.blue(color3);
                                // continue goes back to the while condition, so a mode change or
                                // stop still ends the loop between legs.
                                continue;
                            } else if (mood_position == 2) {
                                mood_position += 1;
                                red = Color.red(color3);
                                green = Color.green(color3);
                                blue = Color.blue(color3);
                                red2 = Color.red(color);
                                green2 = Color.green(color);
                                blue2 = Color.blue(color);
                                continue;
                            } else if (mood_position == 3) {
                                mood_position = 1;
                                colorChanged = true;
                                continue;
                            } else {
                                continue;
                            }
                        }


                        /* RED */

                        if (red2 > red) {

                            // Each pass moves red, then green, then blue by at most one unit
                            // toward its target, sleeping after each. With mood_delay 0 a pass
                            // takes about 750 ms, so a full 0 to 255 change in one channel takes
                            // 255 passes, about 191 seconds.
                            red++;

                        } else if (red2 < red) {

                            red--;
                        }

                        // With slow_device off (the default is on), a frame is sent after every
                        // channel step, three per pass. With it on, only the single frame at the
                        // end of the pass is sent.
                        if (!settings.getBoolean("slow_device", true)) {
                            setLEDs(red, green, blue);
                        }

                        try {
                            // The stop check comes before each sleep. Returning here goes through
                            // stopThread and skips the cleanup and switch=false broadcast after
                            // the try.
                            if (isStopped.get()) {
                                stopThread();
                                return;
                            }
                            // The delay is 250 minus mood_delay milliseconds, so mood_delay 50
                            // gives 200 ms per channel step.
                            Thread.sleep(250 - mood_delay);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed, and the fade carries on with the next
                            // channel.
                            e.printStackTrace();
                        }

                        /* GREEN */

                        if (green2 > green) {

                            green++;

                        } else if (green2 < green) {

                            green--;
                        }

                        if (!settings.getBoolean("slow_device", true)) {
                            setLEDs(red, green, blue);
                        }

                        try {
                            if (isStopped.get()) {
                                stopThread();
                                return;
                            }
                            Thread.sleep(250 - mood_delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        /* BLUE */

                        if (blue2 > blue) {

                            blue++;

                        } else if (blue2 < blue) {

                            blue--;
                        }

                        if (!settings.getBoolean("slow_device", true)) {
                            setLEDs(red, green, blue);
                        }

                        try {
                            if (isStopped.get()) {
                                stopThread();
                                return;
                            }
                            Thread.sleep(250 - mood_delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The once-per-pass frame for slow devices, sent after blue's step with
                        // all three channels updated.
                        if (settings.getBoolean("slow_device", true)) {
                            setLEDs(red, green, blue);
                        }
                    }

                    // Mode 4 paints a fixed pattern chosen by the flag string. Each light's colour
                    // is picked by comparing its scan ranges with thresholds between 0 and 100,
                    // then sent with a sync. It draws only when colorChanged is set, then parks.
                    // An unmatched flag string sends nothing but still parks.
                    while (mode == 4 && !isStopped.get()) {

                        if (colorChanged) {

                            // Cleared first, so a notify that does not set it again leaves the
                            // current pattern in place.
                            colorChanged = false;

                            if (flag.equals("algeria")) {
                                for (LEDItem item : led_items) {

                                    // Split on where the horizontal scan starts: below 50 takes
                                    // the first colour, everything else the second.
                                    if (item.getHscanStart() < 50) {
                                        flag_color = 0xFF006600;
                                    } else {
                                        flag_color = 0xFFFFFFFF;
                                    }

                                    // Each channel is divided by 255 as a float, so 0xFF006600
                                    // goes out as 0.0 0.4 0.0.
                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("argentina")) {
                                for (LEDItem item : led_items) {

                                    // Three bands by vertical start: below 25, 25 to under 75, and
                                    // 75 or more. The two outer bands share a colour.
                                    if (item.getVscanStart() < 25) {
                                        flag_color = 0xFF00EAFF;
                                    } else if (item.getVscanStart() < 75) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFF00EAFF;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("australia")) {
                                for (LEDItem item : led_items) {

                                    // A light gets the first colour if any of five region tests
                                    // matches, each a band or corner defined by scan-start ranges;
                                    // all other lights get the second colour. For example,
                                    // horizontal start 25 with vertical start 10 matches the first
                                    // test.
                                    if ((item.getHscanStart() > 20 && item.getHscanStart() < 30 && item.getVscanStart() < 50) || (item.getVscanStart() > 20 && item.getVscanStart() < 30 && item.getHscanStart() < 50) || (item.getHscanStart() < 5 && item.getVscanStart() < 5) || (item.getHscanStart() < 5 && item.getVscanStart() < 50 && item.getVscanStart() > 45) || (item.getHscanStart() > 42 && (item.getVscanStart() < 5) && (item.getHscanStart() < 50))) {
                                        flag_color = 0xFFFF0000;
                                    } else {
                                        flag_color = 0xFF020B8B;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("belgium")) {
                                for (LEDItem item : led_items) {

                                    // Three bands: horizontal start below 33, else horizontal end
                                    // below 66, else the last band. The middle test uses the scan
                                    // end, not the start.
                                    if (item.getHscanStart() < 33) {
                                        // Only red, green and blue are sent, so the zero alpha
                                        // here is ignored and the light goes out as 0.0 0.0 0.0.
                                        flag_color = 0x00000000;
                                    } else if (item.getHscanEnd() < 66) {
                                        flag_color = 0xFFFFD800;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("bosnia")) {
                                for (LEDItem item : led_items) {

                                    // First colour for lights with horizontal start between 22 and
                                    // 78 and vertical start below 10, or with horizontal start
                                    // between 70 and 78 and vertical start above 10. A vertical
                                    // start of exactly 10 meets neither test.
                                    if ((item.getHscanStart() > 22 && item.getHscanStart() < 78 && item.getVscanStart() < 10) || (item.getHscanStart() > 70 && item.getHscanStart() < 78 && item.getVscanStart() > 10)) {
                                        flag_color = 0xFFFFD800;
                                    } else {
                                        flag_color = 0xFF020B8B;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");

                                }


                            } else if (flag.equals("brazil")) {
                                for (LEDItem item : led_items) {

                                    // Lights whose horizontal or vertical start lies strictly
                                    // between 45 and 55, which is the middle of each edge, take
                                    // the first colour; the rest take the second.
                                    if ((item.getHscanStart() > 45 && item.getHscanStart() < 55) || (item.getVscanStart() > 45 && item.getVscanStart() < 55)) {
                                        // Sent as 1.0, about 0.847, and 0.0, since green 216
                                        // divided by 255 is about 0.847.
                                        flag_color = 0xFFFFD800;
                                    } else {
                                        flag_color = 0xFF006600;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");

                                }


                            } else if (flag.equals("cameroon")) {
                                for (LEDItem item : led_items) {

                                    // Three bands split at horizontal starts 31 and 69.
                                    if (item.getHscanStart() < 31) {
                                        flag_color = 0xFF006600;
                                    } else if (item.getHscanStart() < 69) {
                                        flag_color = 0xFFFF0000;
                                    } else {
                                        flag_color = 0xFFFFD800;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("chile")) {
                                for (LEDItem item : led_items) {

                                    // Vertical start above 50 takes the first colour. The
                                    // remaining lights split at horizontal start 25 into two more
                                    // colours.
                                    if (item.getVscanStart() > 50) {
                                        flag_color = 0xFFFF0000;
                                    } else {
                                        if (item.getHscanStart() < 25) {
                                            flag_color = 0xFF0009B5;
                                        } else {
                                            flag_color = 0xFFFFFFFF;
                                        }
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("colombia")) {
                                for (LEDItem item : led_items) {

                                    // Bands at vertical start below 50, below 75, and the rest, so
                                    // the first band spans half the height; ecuador uses the same
                                    // split.
                                    if (item.getVscanStart() < 50) {
                                        flag_color = 0xFFFFD800;
                                    } else if (item.getVscanStart() < 75) {
                                        flag_color = 0xFF0009B5;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("costarica")) {
                                for (LEDItem item : led_items) {

                                    // Five cases in order: vertical start below 17, below 33,
                                    // below 66; then lights whose vertical scan ends above 95;
                                    // then the rest, split at vertical start 80. Order matters: a
                                    // light starting at 70 and ending at 98 takes the fourth case,
                                    // not the fifth.
                                    if (item.getVscanStart() < 17) {
                                        flag_color = 0xFF0009B5;
                                    } else if (item.getVscanStart() < 33) {
                                        flag_color = 0xFFFFFFFF;
                                    } else if (item.getVscanStart() < 66) {
                                        flag_color = 0xFFFF0000;
                                    } else if (item.getVscanEnd() > 95) {
                                        flag_color = 0xFF0009B5;
                                    } else {
                                        if (item.getVscanStart() < 80) {
                                            flag_color = 0xFFFFFFFF;
                                        } else {
                                            flag_color = 0xFF0009B5;
                                        }
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("cotedivoire")) {
                                for (LEDItem item : led_items) {

                                    // Three bands split at horizontal starts 31 and 69, as for
                                    // cameroon but with other colours.
                                    if (item.getHscanStart() < 31) {
                                        flag_color = 0xFFED6A00;
                                    } else if (item.getHscanStart() < 69) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFF006600;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("croatia")) {
                                for (LEDItem item : led_items) {

                                    // Bands split at vertical starts 32 and 67. The germany, ghana
                                    // and netherlands branches use the same split with other
                                    // colours.
                                    if (item.getVscanStart() < 32) {
                                        flag_color = 0xFFFF0000;
                                    } else if (item.getVscanStart() < 67) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFF0009B5;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("ecuador")) {
                                for (LEDItem item : led_items) {

                                    if (item.getVscanStart() < 50) {
                                        flag_color = 0xFFFFD800;
                                    } else if (item.getVscanStart() < 75) {
                                        flag_color = 0xFF0009B5;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("england")) {
                                for (LEDItem item : led_items) {

                                    // The first colour goes to lights where either scan starts
                                    // strictly between 40 and 60. switzerland uses the same test
                                    // with the colours swapped.
                                    if ((item.getHscanStart() > 40 && item.getHscanStart() < 60) || (item.getVscanStart() > 40 && item.getVscanStart() < 60)) {
                                        flag_color = 0xFFFF0000;
                                    } else {
                                        flag_color = 0xFFFFFFFF;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("france")) {
                                for (LEDItem item : led_items) {

                                    // Same split as belgium: horizontal start below 33, then
                                    // horizontal end below 66, then the rest.
                                    if (item.getHscanStart() < 33) {
                                        flag_color = 0xFF0009B5;
                                    } else if (item.getHscanEnd() < 66) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("germany")) {
                                for (LEDItem item : led_items) {

                                    if (item.getVscanStart() < 32) {
                                        flag_color = 0xFF000000;
                                    } else if (item.getVscanStart() < 67) {
                                        flag_color = 0xFFFF0000;
                                    } else {
                                        flag_color = 0xFFFFD800;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("ghana")) {
                                for (LEDItem item : led_items) {

                                    if (item.getVscanStart() < 32) {
                                        flag_color = 0xFFFF0000;
                                    } else if (item.getVscanStart() < 67) {
                                        flag_color = 0xFFFFD800;
                                    } else {
                                        flag_color = 0xFF006600;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("greece")) {
                                for (LEDItem item : led_items) {

                                    // The first colour goes to lights in narrow bands: vertical
                                    // start below 5 with horizontal start between 15 and 23;
                                    // horizontal start below 5 with vertical start between 15 and
                                    // 23; horizontal end above 95 in four vertical bands; and
                                    // horizontal start below 5 in the lower two of those bands.
                                    // All other lights take the second colour.
                                    if ((item.getVscanStart() < 5 && (item.getHscanStart() > 15 && item.getHscanStart() < 23)) || (item.getHscanStart() < 5 && (item.getVscanStart() > 15 && item.getVscanStart() < 23)) || (item.getHscanEnd() > 95 && ((item.getVscanStart() > 10 && item.getVscanStart() < 20 || item.getVscanStart() > 35 && item.getVscanStart() < 42) || (item.getVscanStart() > 60 && item.getVscanStart() < 68 || item.getVscanStart() > 85 && item.getVscanStart() < 93))) || (item.getHscanStart() < 5 && ((item.getVscanStart() > 60 && item.getVscanStart() < 68) || (item.getVscanStart() > 85 && item.getVscanStart() < 93)))) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFF005CCE;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("honduras")) {
                                for (LEDItem item : led_items) {

                                    // Same three-band vertical split at 25 and 75 as argentina,
                                    // with the outer bands sharing a colour.
                                    if (item.getVscanStart() < 25) {
                                        flag_color = 0xFF0058BC;
                                    } else if (item.getVscanStart() < 75) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFF0058BC;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("iran")) {
                                for (LEDItem item : led_items) {

                                    // Bands split at vertical starts 22 and 78.
                                    if (item.getVscanStart() < 22) {
                                        flag_color = 0xFF006600;
                                    } else if (item.getVscanStart() < 78) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("italy")) {
                                for (LEDItem item : led_items) {

                                    // Three bands split at horizontal starts 33 and 66; mexico and
                                    // nigeria use the same split.
                                    if (item.getHscanStart() < 33) {
                                        flag_color = 0xFF006600;
                                    } else if (item.getHscanStart() < 66) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("japan")) {
                                for (LEDItem item : led_items) {

                                    // A wider version of the england test: either scan starting
                                    // strictly between 30 and 70 takes the first colour.
                                    if ((item.getHscanStart() > 30 && item.getHscanStart() < 70) || (item.getVscanStart() > 30 && item.getVscanStart() < 70)) {
                                        flag_color = 0xFFFF0000;
                                    } else {
                                        flag_color = 0xFFFFFFFF;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("korea")) {
                                for (LEDItem item : led_items) {

                                    // Only lights with horizontal start between 30 and 70 can
                                    // differ. Those with vertical start below 5 take the first
                                    // colour, those whose vertical scan ends above 95 take the
                                    // second, and all others take the third.
                                    if (item.getHscanStart() > 30 && item.getHscanStart() < 70 && item.getVscanStart() < 5) {
                                        flag_color = 0xFFFF0000;
                                    } else if (item.getHscanStart() > 30 && item.getHscanStart() < 70 && item.getVscanEnd() > 95) {
                                        flag_color = 0xFF0009B5;
                                    } else {
                                        flag_color = 0xFFFFFFFF;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("mexico")) {
                                for (LEDItem item : led_items) {

                                    if (item.getHscanStart() < 33) {
                                        flag_color = 0xFF005000;
                                    } else if (item.getHscanStart() < 66) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("netherlands")) {
                                for (LEDItem item : led_items) {

                                    if (item.getVscanStart() < 32) {
                                        flag_color = 0xFFAA0000;
                                    } else if (item.getVscanStart() < 67) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFF0009B5;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("nigeria")) {
                                for (LEDItem item : led_items) {

                                    if (item.getHscanStart() < 33) {
                                        flag_color = 0xFF006600;
                                    } else if (item.getHscanStart() < 66) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFF006600;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("portugal")) {
                                for (LEDItem item : led_items) {

                                    // Two regions: horizontal start below 33, and everything else.
                                    if (item.getHscanStart() < 33) {
                                        flag_color = 0xFF006600;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("russia")) {
                                for (LEDItem item : led_items) {

                                    // Bands split at vertical starts 30 and 70.
                                    if (item.getVscanStart() < 30) {
                                        flag_color = 0xFFFFFFFF;
                                    } else if (item.getVscanStart() < 70) {
                                        flag_color = 0xFF0009B5;
                                    } else {
                                        flag_color = 0xFFAA0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("spain")) {
                                for (LEDItem item : led_items) {

                                    // Bands split at vertical starts 25 and 75, with the outer
                                    // bands sharing a colour.
                                    if (item.getVscanStart() < 25) {
                                        flag_color = 0xFFAA0000;
                                    } else if (item.getVscanStart() < 75) {
                                        flag_color = 0xFFFFD800;
                                    } else {
                                        flag_color = 0xFFAA0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("switzerland")) {
                                for (LEDItem item : led_items) {

                                    if ((item.getHscanStart() > 40 && item.getHscanStart() < 60) || (item.getVscanStart() > 40 && item.getVscanStart() < 60)) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFFFF0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("uruguay")) {
                                for (LEDItem item : led_items) {

                                    // Tests run in order: first a band between 10 and 30 along the
                                    // lowest vertical and horizontal starts, then the same narrow
                                    // bands as greece. A light that matches both takes the first
                                    // colour, because the first test wins.
                                    if ((item.getVscanStart() < 5 && (item.getHscanStart() > 10 && item.getHscanStart() < 30)) || (item.getHscanStart() < 5 && (item.getVscanStart() > 10 && item.getVscanStart() < 30))) {
                                        flag_color = 0xFFFFF600;
                                    } else if ((item.getHscanStart() < 5 && (item.getVscanStart() > 15 && item.getVscanStart() < 23)) || (item.getHscanEnd() > 95 && ((item.getVscanStart() > 10 && item.getVscanStart() < 20 || item.getVscanStart() > 35 && item.getVscanStart() < 42) || (item.getVscanStart() > 60 && item.getVscanStart() < 68 || item.getVscanStart() > 85 && item.getVscanStart() < 93))) || (item.getHscanStart() < 5 && ((item.getVscanStart() > 60 && item.getVscanStart() < 68) || (item.getVscanStart() > 85 && item.getVscanStart() < 93)))) {
                                        flag_color = 0xFF00377C;
                                    } else {
                                        flag_color = 0xFFFFFFFF;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            } else if (flag.equals("usa")) {
                                for (LEDItem item : led_items) {

                                    // Three tests in order. Lights with vertical start below 5 and
                                    // horizontal start below 40, or horizontal start below 5 and
                                    // vertical start below 50, take the first colour. Then
                                    // alternating bands on the low-horizontal and high-horizontal
                                    // edges take the second colour. All remaining lights take the
                                    // third.
                                    if ((item.getVscanStart() < 5 && item.getHscanStart() < 40) || (item.getHscanStart() < 5 && item.getVscanStart() < 50)) {
                                        flag_color = 0xFF0009B5;
                                    } else if (item.getHscanStart() < 5 && ((item.getVscanStart() > 49 && item.getVscanStart() < 57) || (item.getVscanStart() > 65 && item.getVscanStart() < 73) || (item.getVscanStart() > 80 && item.getVscanEnd() < 95))) {
                                        flag_color = 0xFFFFFFFF;
                                    } else if (item.getHscanEnd() > 95 && ((item.getVscanStart() > 8 && item.getVscanStart() < 16) || (item.getVscanStart() > 32 && item.getVscanStart() < 40) || (item.getVscanStart() > 48 && item.getVscanStart() < 56) || (item.getVscanStart() > 64 && item.getVscanStart() < 72) || (item.getVscanStart() > 80 && item.getVscanEnd() < 90))) {
                                        flag_color = 0xFFFFFFFF;
                                    } else {
                                        flag_color = 0xFFAA0000;
                                    }

                                    out.println("set light " + item.getName() + " rgb " + (float) Color.red(flag_color) / 255f + " " + (float) Color.green(flag_color) / 255f + " " + (float) Color.blue(flag_color) / 255f);
                                    out.println("sync");
                                }


                            }

                            // After drawing, the thread parks here until resume or disconnect
                            // notifies it.
                            synchronized (thread) {
                                if (!isStopped.get()) {
                                    thread.wait();
                                }
                            }

                        }
                    }

                    // Mode 6 animates a moving rainbow, redrawing every light each frame and
                    // sleeping between frames, with no wait on the monitor. With slow_device on
                    // (the default) it rotates the prebuilt rainbow_color_array; otherwise it
                    // computes hues on the fly from rainbow_sat and rainbow_val.
                    // rainbow_counterclock decides whether colours are assigned from the first
                    // light forward or from the last light backward.
                    while (mode == 6 && !isStopped.get()) {

                        if (settings.getBoolean("slow_device", true)) {

                            if (rainbow_counterclock) {

                                // count is the table index for the next light and wraps to 0 after
                                // the last entry, so one frame walks the whole table once and ends
                                // on its starting index.
                                int count = 0;

                                for (int i = 0; i <= ledcount - 1; i++) {

                                    for (int j = 0; j <= ledcount - 1; j++) {

                                        out.println("set light " + leds[j] + " rgb " + (float) Color.red(rainbow_color_array[count]) / 255f + " " + (float) Color.green(rainbow_color_array[count]) / 255f + " " + (float) Color.blue(rainbow_color_array[count]) / 255f);
                                        out.println("sync");
                                        count++;

                                        if (count >= ledcount) {
                                            count = 0;
                                        }

                                    }

                                    // Adding 3 after a frame shifts the pattern by three lights.
                                    // The overflow resets to 0 rather than taking a remainder:
                                    // with 50 lights, frames start at 0, 3, ..., 48, and then 51
                                    // becomes 0.
                                    count += 3;

                                    if (count >= ledcount) {
                                        count = 0;
                                    }

                                    try {
                                        if (isStopped.get()) {
                                            stopThread();
                                            return;
                                        }
                                        // A mode change only breaks this for loop; the enclosing
                                        // while then sees the new mode and exits to the next mode
                                        // loop.
                                        if (mode != 6) {
                                            break;
                                        }
                                        // The frame delay is 420 minus rainbow_delay milliseconds,
                                        // for example 320 ms when rainbow_delay is 100.
                                        Thread.sleep(420 - rainbow_delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }


                            } else {

                                // Same rotation as above, but j counts down, so table entry count
                                // goes to the last light first and the pattern moves the other
                                // way.
                                int count = 0;

                                for (int i = 0; i <= ledcount - 1; i++) {

                                    for (int j = ledcount - 1; j >= 0; j--) {

                                        out.println("set light " + leds[j] + " rgb " + (float) Color.red(rainbow_color_array[count]) / 255f + " " + (float) Color.green(rainbow_color_array[count]) / 255f + " " + (float) Color.blue(rainbow_color_array[count]) / 255f);
                                        out.println("sync");
                                        count++;

                                        if (count >= ledcount) {
                                            count = 0;
                                        }

                                    }

                                    count += 3;

                                    if (count >= ledcount) {
                                        count = 0;
                                    }

                                    try {
                                        if (isStopped.get()) {
                                            stopThread();
                                            return;
                                        }
                                        if (mode != 6) {
                                            break;
                                        }
                                        Thread.sleep(420 - rainbow_delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        } else {

                            // Reset to 0 each time this branch is entered, then carried from frame
                            // to frame within the for loop.
                            float h = 0f; // h must always be less than or equal to 360

                            if (rainbow_counterclock) {

                                for (int i = 0; i <= ledcount - 1; i++) {

                                    for (int j = 0; j <= ledcount - 1; j++) {

                                        hsv[0] = h;
                                        // Saturation is rainbow_sat plus 155, over 255, so
                                        // rainbow_sat 100 gives 1.0 and 0 gives about 0.61. Value
                                        // is rainbow_val over 255.
                                        hsv[1] = (rainbow_sat + 155f) / 255f;
                                        hsv[2] = rainbow_val / 255f;

                                        rainbow_color = Color.HSVToColor(hsv);

                                        // The hue steps 360/(ledcount-1) per light, about 7.35
                                        // degrees with 50 lights. Once it passes 360 it restarts
                                        // at 0 rather than wrapping by the overshoot.
                                        h += 360f / (ledcount - 1);

                                        if (!(h <= 360f)) {
                                            h = 0f;
                                        }

                                        out.println("set light " + leds[j] + " rgb " + (float) Color.red(rainbow_color) / 255f + " " + (float) Color.green(rainbow_color) / 255f + " " + (float) Color.blue(rainbow_color) / 255f);
                                        out.println("sync");

                                    }

                                    // After a frame the hue moves two more steps, so the next
                                    // frame starts shifted along the strip. The same over-360
                                    // reset is applied before sleeping.
                                    h += (2 * (360f / (ledcount - 1)));

                                    try {
                                        if (!(h <= 360f)) {
                                            h = 0f;
                                        }
                                        if (isStopped.get()) {
                                            stopThread();
                                            return;
                                        }
                                        if (mode != 6) {
                                            break;
                                        }
                                        // The frame delay here is 400 minus rainbow_delay, against
                                        // 420 in the table-based path.
                                        Thread.sleep(400 - rainbow_delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }


                            } else {

                                // Counting j down assigns the rising hues from the last light to
                                // the first.
                                for (int i = 0; i <= ledcount - 1; i++) {

                                    for (int j = ledcount - 1; j >= 0; j--) {

                                        hsv[0] = h;
                                        hsv[1] = (rainbow_sat + 155f) / 255f;
                                        hsv[2] = rainbow_val / 255f;

                                        rainbow_color = Color.HSVToColor(hsv);

                                        h += 360f / (ledcount - 1);

                                        if (!(h <= 360f)) {
                                            h = 0f;
                                        }

                                        out.println("set light " + leds[j] + " rgb " + (float) Color.red(rainbow_color) / 255f + " " + (float) Color.green(rainbow_color) / 255f + " " + (float) Color.blue(rainbow_color) / 255f);
                                        out.println("sync");

                                    }

                                    h += (2 * (360f / (ledcount - 1)));

                                    try {
                                        if (!(h <= 360f)) {
                                            h = 0f;
                                        }
                                        if (isStopped.get()) {
                                            stopThread();
                                            return;
                                        }
                                        if (mode != 6) {
                                            break;
                                        }
                                        Thread.sleep(400 - rainbow_delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }


                    }

                    // Mode 7 uses the microphone. It shows a background colour, and whenever the
                    // recorder's peak amplitude since the previous poll exceeds music_mic_vol, it
                    // sends a flash colour for 300 ms. Each entry creates and starts a
                    // MediaRecorder, which is stopped and released when the inner loop exits on a
                    // mode change or stop.
                    while (mode == 7 && !isStopped.get()) {

                        /* MediaRecorder has to be released from memory */
                        MediaRecorder mRecorder;

                        mRecorder = new MediaRecorder();
                        // The recorder serves only as an amplitude meter. Source, output format
                        // and encoder are set in this order, followed by the output file, before
                        // prepare is called.
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        mRecorder.setOutputFile("/dev/null/");
                        try {
                            // prepare failures are only printed, and start is still called
                            // afterwards.
                            mRecorder.prepare();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mRecorder.start();

                        while (mode == 7 && !isStopped.get()) {


                            // With music_flash_random, the flash colour is redrawn on every poll,
                            // each channel from nextInt(256). Otherwise it is reloaded from
                            // music_flash_color when colorChanged is set.
                            if (music_flash_random) {
                                red2 = rnd.nextInt(256);
                                green2 = rnd.nextInt(256);
                                blue2 = rnd.nextInt(256);
                            } else {

                                if (colorChanged) {
                                    red2 = Color.red(music_flash_color);
                                    green2 = Color.green(music_flash_color);
                                    blue2 = Color.blue(music_flash_color);
                                }
                            }

                            // The background follows the same pattern. When music_bg_rainbow is on
                            // and random is off, the stored background channels are left alone,
                            // because the rainbow table is drawn instead.
                            if (music_bg_random) {
                                red = rnd.nextInt(256);
                                green = rnd.nextInt(256);
                                blue = rnd.nextInt(256);
                            } else {
                                if (colorChanged && !music_bg_rainbow) {
                                    red = Color.red(music_bg_color);
                                    green = Color.green(music_bg_color);
                                    blue = Color.blue(music_bg_color);
                                }
                            }

                            // The background is sent only on the first pass or after a flash, so
                            // quiet polls send nothing to the server.
                            if (music_flashed) {

                                if (!music_bg_rainbow) {
                                    setLEDs(red, green, blue);
                                } else {

                                    for (int i = 0; i <= ledcount - 1; i++) {

                                        out.println("set light " + leds[i] + " rgb " + (float) Color.red(rainbow_color_array[i]) / 255f + " " + (float) Color.green(rainbow_color_array[i]) / 255f + " " + (float) Color.blue(rainbow_color_array[i]) / 255f);
                                        out.println("sync");

                                    }
                                }

                                // Cleared so the background is not resent until the next flash.
                                music_flashed = false;
                            }

                            // getMaxAmplitude reports the peak since its previous call, so each
                            // poll compares the loudest sample of the interval with music_mic_vol.
                            // When the peak is above it, the flash colour is sent and held for 300
                            // ms. An interrupt during that sleep has no local catch and ends run
                            // through the final catch-all.
                            if (mRecorder.getMaxAmplitude() > music_mic_vol) {

                                setLEDs(red2, green2, blue2);
                                music_flashed = true;

                                Thread.sleep(300);

                            }

                            // Stopping releases the recorder first; stopThread then closes the
                            // socket and run returns, skipping the broadcast after the try.
                            if (isStopped.get()) {
                                if (mRecorder != null) {
                                    mRecorder.stop();
                                    mRecorder.release();
                                }
                                stopThread();
                                return;
                            }

                            // On a mode change the inner loop breaks, so the recorder below is
                            // stopped and released before the outer loop moves to the next mode.
                            if (mode != 7) {
                                break;
                            }
                        }

                        // Runs on every break from the inner loop. The outer while then rechecks
                        // mode, and since mode is no longer 7, it falls through.
                        if (mRecorder != null) {
                            mRecorder.stop();
                            mRecorder.release();
                        }
                    }


                }

                // Reached when the outer loop ends because isStopped became true while a loop was
                // parked or between checks.
                in.close();
                out.close();
                socket.close();

            } catch (NumberFormatException e) {
                // An unparseable port, light count or scan value ends here, with the generic
                // connect error toast.
                showToast(getString(R.string.connect_error));
                e.printStackTrace();
            } catch (ConnectException e) {
                // A refused connection to ip:port shows the same connect error toast.
                showToast(getString(R.string.connect_error));
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                // Raised when connect does not finish within the 1500 ms timeout. This is the only
                // case that shows the timeout toast.
                showToast(getString(R.string.timeout));
                e.printStackTrace();
            } catch (UnknownHostException e) {
                // Raised when the ip setting cannot be resolved to an address.
                showToast(getString(R.string.connect_error));
                e.printStackTrace();
            } catch (IOException e) {
                // Other I/O failures, including errors while reading the handshake and light
                // lines.
                showToast(getString(R.string.connect_error));
                e.printStackTrace();
            } catch (Exception e) {
                // Anything else, such as a short light line or a null reply, is only printed and
                // gets no toast.
                e.printStackTrace();
            }

            // Runs after a normal stop or any caught exception, but not after the early returns
            // inside the mode loops. Closing the socket also closes the streams an exception left
            // open.
            try {
                // socket is set at the start of the try, so after a failed run it holds this
                // connection's socket, not null.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Pairs with the acquire at the top of run.
            wl.release();
            // Removes the ongoing notification posted after the handshake; cancelling an id that
            // is not showing has no effect.
            NM.cancel(1);
            // Leaves this connection's flag set so later calls see it as stopped, then broadcasts
            // switch=false on the intent made in onCreate.
            isStopped.set(true);
            intent.putExtra("switch", false);
            sendBroadcast(intent);
        }

        /**
         * Closes the streams and socket, releases the wake lock and cancels the notification for
         * the early returns inside the animated modes. Callers reach it only after isStopped is
         * already true. It does not broadcast switch=false; only the cleanup at the end of run
         * does that.
         */
        public void stopThread() {
            try {
                in.close();
                out.close();
                socket.close();
                wl.release();
                NM.cancel(1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* sync is important so we send it to every led */
        public void setLEDs(int red, int green, int blue) {

            // Sends one set light line and one sync per light, with each channel as value/255 in
            // float. For example, (255, 128, 0) goes out as 1.0 0.5019608 0.0 for every light.
            for (int i = 0; i <= ledcount - 1; i++) {
                out.println("set light " + leds[i] + " rgb " + (float) red / 255f + " " + (float) green / 255f + " " + (float) blue / 255f);
                out.println("sync");
            }
        }

    } ;

}
