// Stand-in for the device that hosts the app: starts the backend stand-in, opens the launcher
// activity under Robolectric and reads commands on standard input, as a user would act on the
// screen. It creates no app class itself: activities come from the manifest and the app's own
// startActivity calls, as the system would start them.
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galreza.asr.engine.AsrEngine;
import com.tencent.imsdk.CustomerApp;
import com.tencent.trtc.TRTCRoom;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.BackendServer;
import stub.backend.Pop;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, DeviceMediaRecorder.class, DeviceEncoder.class, DeviceMuxer.class,
        DeviceRetriever.class, ConsoleHost.DeviceGeocoder.class})
public class ConsoleHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<View> previews = Collections.newSetFromMap(new IdentityHashMap<>());
    private CustomerApp customer;
    private Toast shownToast;
    private Toast printedToast;
    private long toastShownAt;
    private BackendServer server;
    private int logShown;
    private ShadowActivity.PermissionsRequest answered;
    /** Each open screen that was started for a result: the screen that started it, and how. */
    private final Map<ActivityController<? extends Activity>, ForResult> forResult = new IdentityHashMap<>();
    /** The latest screen started for a result that the console cannot open (a system screen). */
    private ForResult unopened;

    private static final class ForResult {
        final Activity starter;
        final Intent intent;

        ForResult(Activity starter, Intent intent) {
            this.starter = starter;
            this.intent = intent;
        }
    }

    /** mvn -q test-compile exec:java (see README): runs the host in this JVM, reading System.in. */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(ConsoleHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        server = BackendServer.start(Integer.getInteger("backend.port", 0));
        System.setProperty("galravo.server.url", server.baseUrl());
        System.setProperty("galreza.cv.server.url", server.baseUrl());
        System.setProperty("galravo.ca.ocr.url", server.baseUrl() + "HWR/RecvServlet");
        // The resource package (recognition model and speech model) the version check names.
        server.setResourceFiles("recognition model".getBytes(StandardCharsets.UTF_8), "speech model".getBytes(StandardCharsets.UTF_8));
        System.out.println("backend stand-in at " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        device(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        launcher.setComponent(new ComponentName(info.packageName, info.name));
        open(launcher);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.print("> ");
        for (String line; (line = in.readLine()) != null; System.out.print("> ")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
                settle();
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            show();
        }
        server.stop();
    }

    private void command(String line) throws Exception {
        List<String> words = split(line);
        String verb = words.get(0);
        switch (verb) {
            case "show":
                break;
            case "type":
                type(view(words.get(1)), words.size() > 2 ? words.get(2) : "");
                break;
            case "click":
                click(words.get(1));
                break;
            case "longclick":
                if (enabled(view(words.get(1)))) {
                    view(words.get(1)).performLongClick();
                }
                break;
            case "item":
                item(Integer.parseInt(words.get(1)), words.size() > 2 ? words.get(2) : null);
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                advance((long) (Double.parseDouble(words.get(1)) * 1000));
                break;
            case "allow":
            case "deny":
                permissions(verb.equals("allow"));
                break;
            case "result":
                result(words);
                break;
            case "photo":
                DeviceCamera.nextPicture = Files.readAllBytes(Paths.get(words.get(1)));
                break;
            case "say":
                AsrEngine.hear(line.substring(3).trim());
                break;
            case "location":
                location(words);
                break;
            case "hold":
                hold(words.get(1).equals("landscape"));
                break;
            case "customer":
                customer(words);
                break;
            case "refresh":
                refresh();
                break;
            case "swipe":
                if (words.get(1).equals("up") || words.get(1).equals("down")) {
                    Finger.swipe(root(), words.get(1).equals("up"));
                    settle();
                    break;
                }
                ViewPager pager = (ViewPager) find(root(), v -> v instanceof ViewPager && v.isShown());
                pager.setCurrentItem(pager.getCurrentItem() + (words.get(1).equals("left") ? 1 : -1), true);
                advance(1000);
                break;
            case "release":
                server.setAppVersion(Integer.parseInt(words.get(1)), ("app version " + words.get(1)).getBytes(StandardCharsets.UTF_8));
                break;
            case "card":
                Pop.of(server).tellNextCard(words.get(1), words.get(2));
                break;
            default:
                System.out.println("! unknown command: " + verb);
        }
    }

    /** Lets the tap's time pass, then clicks the view, or the dialog button or visible text given in quotes. */
    private void click(String target) {
        advance(600);
        View view = target.startsWith("\"") ? viewWithText(target.substring(1, target.length() - 1)) : view(target);
        if (!enabled(view)) {
            return;
        }
        // A text with no listener of its own is tapped where it stands: in a clickable row, or a row of its list.
        View tapped = view;
        while (target.startsWith("\"") && !tapped.hasOnClickListeners() && tapped.getParent() instanceof View) {
            if (tapped.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) tapped.getParent();
                int position = list.getPositionForView(tapped);
                list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
                return;
            }
            tapped = (View) tapped.getParent();
        }
        (tapped.hasOnClickListeners() ? tapped : view).performClick();
    }

    /** A disabled view ignores the finger, as on the device. */
    private static boolean enabled(View view) {
        if (!view.isEnabled()) {
            System.out.println("! disabled");
        }
        return view.isEnabled();
    }

    /** Types into a field; on a picker wheel chooses the entry showing the text, on a date picker the day YYYY-MM-DD. */
    private static void type(View view, String text) {
        if (!enabled(view)) {
            return;
        }
        if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            String[] shown = picker.getDisplayedValues();
            int index = shown == null ? Integer.parseInt(text) - picker.getMinValue() : Arrays.asList(shown).indexOf(text);
            if (index < 0) {
                throw new IllegalArgumentException("no entry " + text);
            }
            picker.setValue(picker.getMinValue() + index);
        } else if (view instanceof DatePicker) {
            String[] ymd = text.split("-");
            ((DatePicker) view).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        } else {
            ((EditText) view).setText(text);
        }
    }

    /** The user pulls down the list on screen. */
    private void refresh() {
        View layout = find(root(), v -> v instanceof SwipeRefreshLayout && v.isShown());
        if (layout == null) {
            System.out.println("! nothing to pull down");
        } else if (enabled(layout)) {
            Finger.pullDown(layout);
            advance(1000);
        }
    }

    private void item(int n, String id) {
        RecyclerView list = (RecyclerView) find(root(), v -> v instanceof RecyclerView && v.isShown());
        if (list == null) {
            throw new IllegalArgumentException("no list on the screen");
        }
        // The finger scrolls the list until the row shows, and lets it come to rest.
        list.smoothScrollToPosition(n);
        advance(1000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(n);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + n);
        }
        View row = holder.itemView;
        advance(600);
        View view = id == null ? row : find(row, v -> idName(v).equals(id));
        if (view == null) {
            throw new IllegalArgumentException("no view " + id + " in row " + n);
        }
        view.performClick();
    }

    /** The pending permission request, answered as the user does in the system's dialog. */
    private void permissions(boolean allow) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            System.out.println("! no permission request");
            return;
        }
        answered = request;
        PermissionDialog.answer(activity, allow);
    }

    /**
     * The screen started for a result on top gives it: a system screen the console could not open
     * answers its starter; a screen of the app finishes with it, and its starter receives it.
     */
    private void result(List<String> words) {
        int code = words.get(1).equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent data = new Intent();
        for (String pair : words.subList(2, words.size())) {
            int eq = pair.indexOf('=');
            data.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        ActivityController<? extends Activity> screen = stack.peek();
        if (unopened != null && !stack.isEmpty() && unopened.starter == top()) {
            if (code == Activity.RESULT_OK && unopened.intent.getComponent().getClassName().contains("MediaProjection")) {
                data = CaptureConsent.startNow();
            }
            shadowOf(unopened.starter).receiveResult(unopened.intent, code, data);
            unopened = null;
        } else if (screen != null && forResult.containsKey(screen)) {
            screen.get().setResult(code, data);
            screen.get().finish();
        } else {
            System.out.println("! no screen was started for a result");
        }
    }

    /** Runs the main looper and lets background work end, then starts and finishes screens as the system does. */
    private void settle() {
        // Unlike the system, settling stops after at most 50 rounds. After round 10, a round that
        // starts and finishes nothing, even after a 20 ms pause for background threads, ends it.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = startNext() | dropFinished();
            showPreviews();
            toastLifetime();
            if (!changed) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (!startNext() && !dropFinished() && round > 10) {
                    return;
                }
            }
        }
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private boolean startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null && !stack.isEmpty()) {
            next = shadowOf(top()).getNextStartedActivity();
        }
        if (next == null) {
            return false;
        }
        Activity starter = stack.isEmpty() ? null : top();
        boolean wantsResult = starter != null && startedForResult(starter, next);
        // Unlike the platform, no permission screen opens: the request waits until an allow or
        // deny command answers it through PermissionDialog.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            System.out.println("(permission asked: allow or deny)");
            return true;
        }
        // The platform honours FLAG_ACTIVITY_CLEAR_TASK only together with FLAG_ACTIVITY_NEW_TASK;
        // here the flag alone destroys every screen on the stack.
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        ActivityController<? extends Activity> opened = open(next);
        if (wantsResult && opened != null) {
            forResult.put(opened, new ForResult(starter, next));
        } else if (wantsResult && next.getComponent() != null) {
            unopened = new ForResult(starter, next);
        }
        return true;
    }

    /** Whether the starter asked for the started screen's result (keeps the started-for-result log in step). */
    private static boolean startedForResult(Activity starter, Intent next) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(starter).getNextStartedActivityForResult()) != null; ) {
            if (started.intent == next) {
                return started.requestCode >= 0;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) {
        if (intent.getComponent() == null) {
            // An intent without a component is not resolved to another app as the system would; it
            // is only printed, and no screen opens.
            System.out.println("(the app opened " + intent + ")");
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            orient(intent.getComponent());
            stack.push(Robolectric.buildActivity(type, intent).setup());
            return stack.peek();
        } catch (ClassNotFoundException e) {
            System.out.println("(the app opened " + intent.getComponent().getClassName() + ")");
            return null;
        }
    }

    /** The display turns to the orientation the screen declares, as the window system turns it. */
    private static void orient(ComponentName screen) {
        int rotation = Surface.ROTATION_0;
        try {
            int declared = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(screen, 0).screenOrientation;
            // Only the landscape declarations turn the display. Portrait, sensor-driven and
            // unspecified ones all set ROTATION_0, so the hold command never rotates the display.
            if (declared == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || declared == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || declared == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                rotation = Surface.ROTATION_90;
            } else if (declared == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                rotation = Surface.ROTATION_270;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not the app's screen: the display stays as it is
            return;
        }
        if (ShadowDisplay.getDefaultDisplay().getRotation() != rotation) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        }
    }

    private boolean dropFinished() {
        boolean changed = false;
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().isFinishing()) {
                finished.add(controller);
            }
        }
        for (ActivityController<? extends Activity> controller : finished) {
            boolean wasTop = controller == stack.peek();
            stack.remove(controller);
            controller.pause().stop().destroy();
            ForResult started = forResult.remove(controller);
            if (wasTop && !stack.isEmpty()) {
                orient(stack.peek().get().getComponentName());
                stack.peek().restart();
            }
            if (started != null && !started.starter.isFinishing()) {
                shadowOf(started.starter).receiveResult(started.intent, shadowOf(controller.get()).getResultCode(),
                        shadowOf(controller.get()).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                stack.peek().resume();
            }
            changed = true;
        }
        return changed;
    }

    /** The device as the app finds it: camera, recording profiles, speaker, accelerometer; no fix yet. */
    private static void device(Application app) {
        DeviceCamera.install();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(duration(dataSource), 0));
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** A video's length as its recorder or muxer wrote it; 500 ms for a sound clip. */
    private static int duration(DataSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) ReflectionHelpers.getField(source, "dataSource"));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // If the retriever finds no duration or fails, the player reports a fixed 500 ms
            // rather than the file's real length.
            return duration == null ? 500 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 500;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }

    /** "location LAT LON PROVINCE CITY DISTRICT STREET": the device's fix and the address it has. */
    private static void location(List<String> words) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(words.get(1)));
        fix.setLongitude(Double.parseDouble(words.get(2)));
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Every address uses Locale.CHINA whatever the device locale. Its single line joins
        // province, city, district and street with no separator.
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(words.get(3));
        address.setLocality(words.get(4));
        address.setSubLocality(words.get(5));
        address.setAddressLine(0, words.get(3) + words.get(4) + words.get(5) + words.get(6));
        DeviceGeocoder.addresses = Collections.singletonList(address);
    }

    /** The device's geocoder: the address of where the device is, for every Geocoder. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static volatile List<Address> addresses = Collections.emptyList();

        /**
         * Unlike the platform Geocoder, which looks up addresses near the given point and returns
         * at most maxResults of them, this ignores all three arguments. It returns the list the
         * last location command set, which is empty until then.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** The device held upright, or turned on its side (landscape). */
    private static void hold(boolean landscape) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(landscape ? new float[]{9.8f, 0f, 0f} : new float[]{0f, 9.8f, 0f})
                .setTimestamp(System.nanoTime()).build());
    }

    /** A toast shows in a window for its 2 s and then leaves it, as on the device. */
    private void toastLifetime() {
        // Every toast here leaves after 2 s whatever its duration, while the platform keeps a
        // LENGTH_LONG toast longer. The check runs only when settle runs. Only a toast with its
        // own view is added, and it goes into the top screen's window.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != shownToast && toast != null && toast.getView() != null && !stack.isEmpty()) {
            if (shownToast != null && shownToast.getView().getParent() != null) {
                top().getWindowManager().removeView(shownToast.getView());
            }
            shownToast = toast;
            toastShownAt = SystemClock.uptimeMillis();
            top().getWindowManager().addView(toast.getView(), new WindowManager.LayoutParams());
        } else if (shownToast != null && shownToast.getView().getParent() != null
                && SystemClock.uptimeMillis() - toastShownAt >= 2000) {
            top().getWindowManager().removeView(shownToast.getView());
        }
    }

    /** The window system creates the surface of each camera preview once it is shown. */
    private void showPreviews() {
        if (stack.isEmpty()) {
            return;
        }
        // Only the first SurfaceView not yet seen in the top screen gets its callbacks per call;
        // another one waits for the next settle round. Views in a dialog are not searched.
        View surface = find(top().getWindow().getDecorView(), v -> v instanceof SurfaceView && !previews.contains(v));
        if (surface != null) {
            previews.add(surface);
            SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                callback.surfaceCreated(holder);
                // Unlike a real surface, whose size follows the laid-out view, every preview
                // reports format 0 and a fixed 1080 by 1920 size.
                callback.surfaceChanged(holder, 0, 1080, 1920);
            }
        }
    }

    /**
     * The customer's app in the newest room: "customer join [ROLE NAME]" (role 2 policyholder, 3
     * insured), "customer confirm BIG LITTLE", "customer sign FILE", "customer send TEXT",
     * "customer leave", "customer show" (what it received).
     */
    private void customer(List<String> words) throws Exception {
        switch (words.get(1)) {
            case "join":
                List<Integer> rooms = TRTCRoom.roomIds();
                int role = words.size() > 2 ? Integer.parseInt(words.get(2)) : 2;
                customer = new CustomerApp("customer" + role, role, words.size() > 3 ? words.get(3) : "客户", "北京市朝阳区");
                System.out.println(customer.join(rooms.get(rooms.size() - 1)) ? "(customer joined)" : "(customer refused)");
                break;
            case "confirm":
                customer.confirm(Integer.parseInt(words.get(2)), Integer.parseInt(words.get(3)));
                break;
            case "sign":
                customer.sendImage(new File(words.get(2)));
                break;
            case "send":
                customer.send(words.get(2));
                break;
            case "leave":
                customer.leave();
                break;
            default:
                customer.received().forEach(m -> System.out.println("(customer received) " + m));
        }
    }

    private Activity top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("the app has no screen open");
        }
        return stack.peek().get();
    }

    /** The dialogs showing, the newest last. */
    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing.remove(dialog);
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private View root() {
        List<Dialog> showing = dialogs();
        if (!showing.isEmpty()) {
            return showing.get(showing.size() - 1).getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /** The view by id name; "ID:N" is the Nth visible view with that id. */
    private View view(String name) {
        int colon = name.lastIndexOf(':');
        String idName = colon > 0 ? name.substring(0, colon) : name;
        int nth = colon > 0 ? Integer.parseInt(name.substring(colon + 1)) : 1;
        List<View> shown = new ArrayList<>();
        find(root(), v -> {
            if (idName.equals(idName(v)) && v.isShown()) {
                shown.add(v);
            }
            return false;
        });
        if (shown.size() < nth) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return shown.get(nth - 1);
    }

    private View viewWithText(String text) {
        View view = find(root(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
        if (view == null) {
            throw new IllegalArgumentException("no visible text " + text);
        }
        return view;
    }

    private interface Match {
        boolean test(View view);
    }

    private static View find(View view, Match match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view's id name; a view without an id goes by its name tag (the picker wheels). */
    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() == 0) {
            return view.getTag() instanceof String && ((String) view.getTag()).matches("[A-Za-z]\\w*") ? (String) view.getTag() : "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Prints the foreground screen: activity, visible views, the dialog showing, the last toast and the server's log. */
    private void show() {
        if (stack.isEmpty()) {
            System.out.println("== no screen (the app has closed)");
        } else {
            System.out.println("== " + top().getClass().getSimpleName());
            print(top().getWindow().getDecorView(), 1);
        }
        for (Dialog dialog : dialogs()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), 1);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != printedToast) {
            printedToast = toast;
            String text = ShadowToast.getTextOfLatestToast();
            View own = text == null && toast.getView() != null
                    ? find(toast.getView(), v -> v instanceof TextView && ((TextView) v).length() > 0) : null;
            System.out.println("== toast: " + (own != null ? ((TextView) own).getText() : text));
        }
        List<String> log = server.log();
        for (; logShown < log.size(); logShown++) {
            if (log.get(logShown).startsWith("[sms]")) {
                System.out.println("== server: " + log.get(logShown));
            }
        }
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (!id.isEmpty()) {
                line.append(" #").append(id);
            }
            if (!text.isEmpty()) {
                line.append(" \"").append(text.replace("\n", "\\n")).append('"');
            }
            if (!view.isEnabled()) {
                line.append(" [disabled]");
            }
            if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                line.append(" [checked]");
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"[^\"]*\"|\\S+").matcher(line);
        while (m.find()) {
            words.add(m.group());
        }
        // "type ID TEXT": the text is the rest of the line.
        if (words.size() > 2 && words.get(0).equals("type")) {
            String rest = line.substring(line.indexOf(words.get(1)) + words.get(1).length()).trim();
            return List.of(words.get(0), words.get(1), rest);
        }
        return words;
    }
}
