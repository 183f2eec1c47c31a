/*
 * Runs an Android bound service that opens a TCP connection to a light server, reads the server's
 * list of lights and then, on one worker thread, keeps sending color commands for every light
 * until it is told to stop. The worker picks its effect from the inherited mode field: 1 or 2 for
 * a fixed color, 3 for a fade between three colors, 6 for a moving rainbow and 7 for flashes
 * triggered by microphone loudness. Other code changes mode, the colors and the delays while the
 * worker runs, and disconnect only clears isConnected, which the worker polls before it closes the
 * socket itself. A partial wake lock and an ongoing notification are held while the connection is
 * up.
 */
package com.almelia.bobdroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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

/**
 * Fields used here but not declared, such as ip, port, priority, mode, color, colorChanged, the
 * delays and isConnected, come from NetworkService and are shared between this worker and whoever
 * sets them.
 */
public class HyperionNetworkService extends NetworkService{

  /**
   * Created in the worker's run and closed either there or in stopThread.
   */
  private Socket socket;
  private PrintWriter out;
  private BufferedReader in;
  private SharedPreferences settings;
  private PowerManager pm;
  private PowerManager.WakeLock wl;
  private Notification notification;
  private NotificationManager mNotificationManager;
  /**
   * Light ids in the order the server listed them, indexed 0 to ledcount-1 by every send loop.
   */
  private String[] leds;
  /**
   * The start value of 50 is replaced by the count parsed from the server before any loop uses it.
   */
  private int ledcount = 50;
  private ArrayList<LEDItem> led_items = new ArrayList<LEDItem>();
  /**
   * Scratch array for HSVToColor, rewritten before each conversion by the worker thread.
   */
  private float hsv[] = new float[3];
  /**
   * Starts true so the first pass of the music loop paints the background before checking for a
   * flash.
   */
  private boolean music_flashed = true;
  private Random rnd = new Random();
  /**
   * One precomputed color per light, used by the power-saving rainbow and the rainbow background
   * of music mode.
   */
  private int[] rainbow_color_array;

  // Binder given to clients
  private final IBinder myBinder = new MyLocalBinder();

  /**
   * Lets a client in the same process call methods on this service instance directly.
   */
  public class MyLocalBinder extends Binder {
    HyperionNetworkService getService() {
      return HyperionNetworkService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcast target for the activity; the worker sends it with switch=false when the connection
    // ends.
    intent = new Intent("com.almelia.bobdroid.sendtoactivity");
    settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // get IP & Port from settings
    ip = settings.getString("ip", "").toString();
    port = settings.getString("port", "").toString();
    priority = settings.getString("priority", "").toString();
    //keep the CPU running
    pm = (PowerManager) getSystemService(POWER_SERVICE);
    // A partial wake lock keeps the CPU running with the screen off; run acquires it and releases
    // it on exit.
    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPU ON");
    // ongoing notification
    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Intent intent = new Intent(this, MainActivity.class);
    // Tapping the notification opens MainActivity.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder mb = new Notification.Builder(getApplicationContext());
    mb.setSmallIcon(R.drawable.ic_notification);
    mb.setContentIntent(pendingIntent);
    mb.setContentTitle("BobDroid (Hyperion)");
    mb.setContentText(ip + ":" + port);
    mb.setOngoing(true);
    // Built now but posted only after the lights have been read and only if the notification
    // setting is on.
    notification = mb.getNotification();
    // Clears any notification with id 1 left from an earlier connection.
    mNotificationManager.cancel(1);
  }
  @Override
  public IBinder onBind(Intent arg0) {
    return myBinder;
  }

  @Override
  public void connect() {
    // isConnected turns true only once the socket has connected, so this guard stops a second
    // worker only after that point.
    if(!isConnected) {
      new Thread() {
        // Cleanup for exits from inside an effect loop; each caller returns from run right after,
        // so the broadcast and isConnected reset at the end of run do not happen on those paths.
        public void stopThread() {
          try {
            in.close();
            out.close();
            socket.close();
            wl.release();
            mNotificationManager.cancel(1);
          }
          catch (IOException e1) {
            e1.printStackTrace();
          }
        }

        // Sends one set command and one sync per light, scaling each channel to 0-1, so r=255
        // becomes 1.0 and r=128 becomes 0.5019608.
        public void setLEDs(int r, int g, int b) {
          for (int i = 0; i < ledcount; i++) {
            out.println("set light " + leds[i] + " rgb " + (float) r / 255 + " " + (float) g / 255 + " " + (float) b / 255);
            out.println("sync");
          }
        }

        @Override
        public void run() {
          // Gives this thread a Looper, which the end of run quits.
          Looper.prepare();
          // Reads the settings again so edits made since onCreate apply to this connection.
          SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          ip = settings.getString("ip", "").toString();
          port = settings.getString("port", "").toString();
          priority = settings.getString("priority", "").toString();
          // Taken before connecting so the CPU stays awake through the handshake; every exit path
          // releases it.
          wl.acquire();
          try {
            // SOCKET
            socket = new Socket();
            // A 1500 ms connect timeout ends in SocketTimeoutException, which gets its own toast
            // below.
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 1500);
            isConnected = true;
            //writer for sending socket
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // A null reply, at end of stream, makes toString throw NullPointerException, which
            // falls to the last catch and shows no toast.
            out.println("hello");
            Log.w("BobDroid",in.readLine().toString());

            // ask how many lights are there
            out.println("get lights");

            // get ledcount
            ledcount = Integer.parseInt(in.readLine().substring(7));

            leds = new String[ledcount];
            String line;
            // Each reply line is split on single spaces: field 1 is the light id and fields 3 to 6
            // are parsed as doubles, so a shorter line throws and ends the connection through the
            // last catch.
            for (int i = 0; i < ledcount; i++) {
                line = in.readLine();
                String[] led = line.split(" ");
                led_items.add(new LEDItem(led[1], Double.parseDouble(led[3]), Double.parseDouble(led[4]), Double.parseDouble(led[5]), Double.parseDouble(led[6])));
                //id of led
                leds[i] = led[1];
            }
            // ask how many lights are there (END)

            isConnected = true;
            if(settings.getBoolean("notification", true)) {
              mNotificationManager.notify(1, notification);
            }

            // send priority
            out.println("set priority " + priority);
            // color for our rainbow
            rainbow_color_array = new int[ledcount];
            // The hue step is 360/(ledcount-1), so the first light gets hue 0 and the last gets
            // 360; with 5 lights the hues are 0, 90, 180, 270 and 360.
            for (int i = 0; i < ledcount; i++) {
              float hue = (i * (360 / (float) (ledcount-1)));
              // hsv[0] = Hue 0-360
              hsv[0] = hue;
              // hsv[1] = Saturation
              hsv[1] = 410f/255f;
              // hsv[2] = Value 0-1
              hsv[2] = 1;
              rainbow_color_array[i] = Color.HSVToColor(hsv);
            }
            // Modes other than 1, 2, 3, 6 and 7 match no inner loop, so this loop repeats until
            // mode changes or isConnected turns false.
            while (isConnected) {
              // we've just started
              colorChanged = true;
              // constant color mode: only send when the color changes
              while ((mode == 1 || mode == 2) && isConnected) {
                // The flag is cleared after sending, so code that changes color must also set
                // colorChanged for the new color to go out.
                if (colorChanged) {
                  setLEDs(Color.red(color), Color.green(color), Color.blue(color));
                  colorChanged = false;
                }
              }
              // mood loop
              while (mode == 3 && isConnected) {
                // mood is based on RGB, so I used RGB for moodring
                if (colorChanged) {
                  // Loads color as the current value and color2 as the target of the first fade.
                  red = Color.red(color);
                  green = Color.green(color);
                  blue = Color.blue(color);
                  red2 = Color.red(color2);
                  green2 = Color.green(color2);
                  blue2 = Color.blue(color2);
                  colorChanged = false;
                }
                // When the fade reaches its target, mood_position moves to the next leg: 1 fades
                // color2 to color3, 2 fades color3 to color, and 3 resets to 1 and sets
                // colorChanged so the next pass reloads color to color2.
                if (red == red2 && green == green2 && blue == blue2) {
                  if (mood_position == 1) {
                    mood_position = mood_position + 1;
                    red = Color.red(color2);
                    green = Color.green(color2);
                    blue = Color.blue(color2);
                    red2 = Color.red(color3);
                    green2 = Color.green(color3);
                    blue2 = Color.blue(color3);
                  }
                  else if (mood_position == 2) {
                    mood_position = mood_position + 1;
                    red = Color.red(color3);
                    green = Color.green(color3);
                    blue = Color.blue(color3);
                    red2 = Color.red(color);
                    green2 = Color.green(color);
                    blue2 = Color.blue(color);
                  }
                  else if (mood_position == 3) {
                    mood_position = 1;
                    colorChanged = true;
                  }
                }
                else {
                  // RED CHANNEL LOOP. to get current red and next red
                  if (red2 > red) {
                    red++;
                  }
                  else if (red2 < red) {
                    red--;
                  }
                  // slow_device defaults to true; when it is off, the lights get an update after
                  // each channel step instead of once per pass.
                  if (!(settings.getBoolean("slow_device", true))) {
                    setLEDs(red, green, blue);
                  }
                  try {
                    if (isConnected) {
                      // isConnected is checked at each sleep so a disconnect during a long fade
                      // closes the connection within one step.
                      sleep(250 - mood_delay);
                    }
                    else {
                      stopThread();
                      return;
                    }
                  }
                  catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  // RED CHANNEL LOOP END
                  // GREEN CHANNEL LOOP. to get current green and next green
                  if (green2 > green) {
                    green++;
                  }
                  else if (green2 < green) {
                    green--;
                  }
                  if (!(settings.getBoolean("slow_device", true))) {
                    setLEDs(red, green, blue);
                  }
                  try {
                    if (isConnected) {
                      sleep(250 - mood_delay);
                    }
                    else {
                      stopThread();
                      return;
                    }
                  }
                  catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  // GREEN CHANNEL LOOP END
                  // BLUE CHANNEL LOOP. to get current blue and next blue
                  if (blue2 > blue) {
                    blue++;
                  }
                  else if (blue2 < blue) {
                    blue--;
                  }
                  if (!(settings.getBoolean("slow_device", true))) {
                    setLEDs(red, green, blue);
                  }
                  try {
                    if (isConnected) {
                      sleep(250 - mood_delay);
                    }
                    else {
                      stopThread();
                      return;
                    }
                  }
                  catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  // BLUE CHANNEL LOOP END
                  if (settings.getBoolean("slow_device", true)) {
                    // Slow devices get a single update per pass, after all three channels have
                    // moved.
                    setLEDs(red, green, blue);
                  }
                }
              }
              // rainbow loop
              while (mode == 6 && isConnected) {
                // POWER SAVING RAINBOW LOOP
                if (settings.getBoolean("slow_device", true)) {
                  // Power-saving rainbow: each frame assigns the precomputed colors to the lights
                  // starting at index, and one frame's ledcount increments with wrap bring index
                  // back to where it began.
                  int index = 0;
                  // rainbow_counterclock sends the lights in forward order; the else branch below
                  // walks them in reverse.
                  if (rainbow_counterclock) {
                    for (int i = 0; i < ledcount; i++) {
                      for (int j = 0; j < ledcount; j++) {
                        out.println("set light " + leds[j] + " rgb " + (float) Color.red(rainbow_color_array[index]) / 255 + " " + (float) Color.green(rainbow_color_array[index]) / 255 + " " + (float) Color.blue(rainbow_color_array[index]) / 255);
                        out.println("sync");
                        index++;
                        if (index >= ledcount) {
                          index = 0;
                        }
                      }
                      // Each frame starts three colors later, reset to 0 instead of taken modulo,
                      // so with 10 lights the frames start at 0, 3, 6, 9 and then 0.
                      index = index + 3;
                      if (index >= ledcount) {
                        index = 0;
                      }
                      try {
                        if (isConnected) {
                          // Leaves the frame loop at once on a mode change; the enclosing while
                          // then sees the new mode and exits.
                          if (mode != 6) {
                            break;
                          }
                          // The frame delay is 420 ms minus rainbow_delay.
                          sleep(420 - rainbow_delay);
                        }
                        else {
                          stopThread();
                          return;
                        }
                      }
                      catch (InterruptedException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                  else {
                    for (int i = 0; i < ledcount; i++) {
                      for (int j = ledcount - 1; j >= 0; j--) {
                        out.println("set light " + leds[j] + " rgb " + (float) Color.red(rainbow_color_array[index]) / 255 + " " + (float) Color.green(rainbow_color_array[index]) / 255 + " " + (float) Color.blue(rainbow_color_array[index]) / 255);
                        out.println("sync");
                        index++;
                        if (index >= ledcount) {
                          index = 0;
                        }
                      }
                      index = index + 3;
                      if (index >= ledcount) {
                        index = 0;
                      }
                      try {
                        if (isConnected) {
                          if (mode != 6) {
                            break;
                          }
                          sleep(420 - rainbow_delay);
                        }
                        else {
                          stopThread();
                          return;
                        }
                      }
                      catch (InterruptedException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                }
                // POWER SAVING RAINBOW LOOP END
                // NORMAL RAINBOW LOOP
                else {
                  // Normal rainbow: colors are computed live from rainbow_sat and rainbow_val, so
                  // rainbow_sat 100 gives saturation (100+155)/255 = 1.0 and rainbow_val 255 gives
                  // value 1.0.
                  float hue = 0;
                  if (rainbow_counterclock) {
                    for (int i = 0; i < ledcount; i++) {
                      for (int j = 0; j < ledcount; j++) {
                        // hsv[0] = Hue 0-360
                        hsv[0] = hue;
                        // hsv[1] = Saturation 0-1
                        hsv[1] = (rainbow_sat+155f)/255f;
                        // hsv[2] = Value 0-1
                        hsv[2] = rainbow_val/255f;
                        rainbow_color = Color.HSVToColor(hsv);
                        // The hue is reset to 0 instead of reduced by 360; with 5 lights the step
                        // is 90, so the first frame uses 0, 90, 180, 270 and 360 and then the hue
                        // drops from 450 to 0.
                        hue = hue + (360 / (float) (ledcount - 1));
                        if (hue > 360) {
                          hue = 0;
                        }
                        out.println("set light " + leds[j] + " rgb " + (float) Color.red(rainbow_color) / 255 + " " + (float) Color.green(rainbow_color) / 255 + " " + (float) Color.blue(rainbow_color) / 255);
                        out.println("sync");
                      }
                      // Two extra steps between frames move the pattern; in the 5-light example
                      // the next frame starts at hue 180.
                      hue = hue + 2 * (360 / (float) (ledcount - 1));
                      if (hue > 360) {
                        hue = 0;
                      }
                      try {
                        if (isConnected) {
                          if (mode != 6) {
                            break;
                          }
                          // The frame delay here is 400 ms minus rainbow_delay.
                          sleep(400 - rainbow_delay);
                        }
                        else {
                          stopThread();
                          return;
                        }
                      }
                      catch (InterruptedException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                  else {
                    for (int i = 0; i < ledcount; i++) {
                      for (int j = ledcount - 1; j >= 0; j--) {
                        // hsv[0] = Hue 0-360
                        hsv[0] = hue;
                        // hsv[1] = Saturation 0-1
                        hsv[1] = (rainbow_sat+155f)/255f;
                        // hsv[2] = Value 0-1
                        hsv[2] = rainbow_val/255f;
                        rainbow_color = Color.HSVToColor(hsv);
                        hue = hue + (360 / (float) (ledcount - 1));
                        if (hue > 360) {
                          hue = 0;
                        }
                        out.println("set light " + leds[j] + " rgb " + (float) Color.red(rainbow_color) / 255 + " " + (float) Color.green(rainbow_color) / 255 + " " + (float) Color.blue(rainbow_color) / 255);
                        out.println("sync");
                      }
                      hue = hue + 2 * (360 / (float) (ledcount - 1));
                      if (hue > 360) {
                        hue = 0;
                      }
                      try {
                        if (isConnected) {
                          if (mode != 6) {
                            break;
                          }
                          sleep(400 - rainbow_delay);
                        }
                        else {
                          stopThread();
                          return;
                        }
                      }
                      catch (InterruptedException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                }
                // NORMAL RAINBOW LOOP END
              }
              // music loop
              while (mode == 7 && isConnected) {
                // The recorder is started only so that getMaxAmplitude can be polled; a failed
                // prepare is logged and start still runs.
                MediaRecorder mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setOutputFile("/dev/null/");
                try {
                  mRecorder.prepare();
                }
                catch (IllegalStateException e) {
                  e.printStackTrace();
                }
                catch (IOException e) {
                  e.printStackTrace();
                }
                mRecorder.start();
                while (mode == 7 && isConnected) {
                  // RR VALUE
                  if (music_flash_random) {
                    red2 = rnd.nextInt(256);
                    green2 = rnd.nextInt(256);
                    blue2 = rnd.nextInt(256);
                  }
                  // SR VALUE
                  else if (colorChanged) {
                    red2 = Color.red(music_flash_color);
                    green2 = Color.green(music_flash_color);
                    blue2 = Color.blue(music_flash_color);
                  }
                  if (music_bg_random) {
                    red = rnd.nextInt(256);
                    green = rnd.nextInt(256);
                    blue = rnd.nextInt(256);
                  }
                  // SR VALUE
                  else if (colorChanged && !music_bg_rainbow) {
                    red = Color.red(music_bg_color);
                    green = Color.green(music_bg_color);
                    blue = Color.blue(music_bg_color);
                  }
                  // SEND BG VALUE
                  if (music_flashed) {
                    if (!music_bg_rainbow) {
                      setLEDs(red, green, blue);
                    }
                    // RR is ignored if there's rainbow BG
                    else {
                      for (int i = 0; i < ledcount; i++) {
                        out.println("set light " + leds[i] + " rgb " + (float) Color.red(rainbow_color_array[i]) / 255 + " " + (float) Color.green(rainbow_color_array[i]) / 255 + " " + (float) Color.blue(rainbow_color_array[i]) / 255);
                        out.println("sync");
                      }
                    }
                    music_flashed = false;
                  }
                  // get last amplitude and check if it's higher than threshold set in settings
                  if (mRecorder.getMaxAmplitude() > music_mic_vol) {
                    // if we detect music, we flash the RR
                    setLEDs(red2, green2, blue2);
                    music_flashed = true;
                    // This sleep has no try of its own, so an interrupt ends the connection
                    // through the last catch of run.
                    sleep(300);
                  }
                  // exit /* ON DISCONNECT */
                  if (!isConnected) {
                    // The recorder is stopped and released before stopThread closes the
                    // connection.
                    if (mRecorder != null) {
                      mRecorder.stop();
                      mRecorder.release();
                    }
                    stopThread();
                    return;
                  }
                  // exit /* ON MODE CHANGE */
                  if (mode != 7) {
                    break;
                  }
                }
                // A mode change releases the recorder; if mode returns to 7, a new recorder is
                // created.
                if (mRecorder != null) {
                  mRecorder.stop();
                  mRecorder.release();
                }
              }
            }
            // Reached when isConnected turns false outside a sleep check; the shared cleanup below
            // then runs as well.
            in.close();
            out.close();
            socket.close();
          }
          // exit /* ON EXCEPTION */

          catch (NumberFormatException e) {
            // Each connection failure shows a toast from the main thread and then continues to the
            // shared cleanup.
            showToast(getString(R.string.connect_error));
            e.printStackTrace();
          }
          catch (ConnectException e) {
            showToast(getString(R.string.connect_error));
            e.printStackTrace();
          }
          catch (SocketTimeoutException e) {
            showToast(getString(R.string.timeout));
            e.printStackTrace();
          }
          catch (UnknownHostException e) {
            showToast(getString(R.string.connect_error));
            e.printStackTrace();
          }
          catch (IOException e) {
            showToast(getString(R.string.connect_error));
            e.printStackTrace();
          }
          catch (Exception e) {
            // Parsing failures, null replies and interrupts end up here and are only logged.
            e.printStackTrace();
          }
          // exit /* ON DISCONNECT */
          // Closing the socket also closes the streams an exception above left open.
          try {
            // Runs on every path that did not return through stopThread, including after an
            // exception.
            socket.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
          wl.release();
          mNotificationManager.cancel(1);
          isConnected = false;
          // Tells the activity the connection has ended.
          intent.putExtra("switch",false);
          sendBroadcast(intent);
          // The looper is told to quit first, so loop() returns and the worker ends.
          Looper.myLooper().quit();
          Looper.loop();
        }
      }.start();
    }
  }

  /**
   * Returns at once; the worker closes the connection when it next checks the flag, which can take
   * up to the current sleep.
   */
  @Override
  public void disconnect() {
    // The worker's loops run while isConnected holds; they close the socket when it turns false.
    isConnected = false;
  }

// toast messages
  public void showToast(final String toast) {
    // The Handler runs the toast on the main looper, because showToast is called from the worker
    // thread.
    Handler h = new Handler(getApplicationContext().getMainLooper());

    h.post(new Runnable() {
      public void run() {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
      }
    });
  }
}
