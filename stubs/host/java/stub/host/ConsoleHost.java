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
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.BackendServer;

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
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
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
                ((EditText) view(words.get(1))).setText(words.size() > 2 ? words.get(2) : "");
                break;
            case "click":
                click(words.get(1));
                break;
            case "longclick":
                view(words.get(1)).performLongClick();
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
            default:
                System.out.println("! unknown command: " + verb);
        }
    }

    /** Lets the tap's time pass, then clicks the view, or the dialog button or visible text given in quotes. */
    private void click(String target) {
        advance(600);
        View view = target.startsWith("\"") ? viewWithText(target.substring(1, target.length() - 1)) : view(target);
        view.performClick();
    }

    private void item(int n, String id) {
        RecyclerView list = (RecyclerView) find(root(), v -> v instanceof RecyclerView && v.isShown());
        list.scrollToPosition(n);
        advance(100);
        View row = list.findViewHolderForAdapterPosition(n).itemView;
        advance(600);
        if (id == null) {
            row.performClick();
        } else {
            find(row, v -> idName(v).equals(id)).performClick();
        }
    }

    /** The pending permission request, answered as the user does in the system's dialog. */
    private void permissions(boolean allow) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            System.out.println("! no permission request");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        answered = request;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Finishes the screen started for a result, handing the given extras back. */
    private void result(List<String> words) {
        Activity activity = top();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("! no screen was started for a result");
            return;
        }
        Intent data = new Intent();
        for (String pair : words.subList(2, words.size())) {
            int eq = pair.indexOf('=');
            data.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().contains("MediaProjection")) {
            data = consent();
        }
        shadowOf(activity).receiveResult(started.intent,
                words.get(1).equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Runs the main looper and lets background work end, then starts and finishes screens as the system does. */
    private void settle() {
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
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            System.out.println("(permission asked: allow or deny)");
            return true;
        }
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        open(next);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("(the app opened " + intent + ")");
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("(the app opened " + intent.getComponent().getClassName() + ")");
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
            if (wasTop && !stack.isEmpty()) {
                stack.peek().restart().resume();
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
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowSettings.setCanDrawOverlays(true);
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
        View surface = find(top().getWindow().getDecorView(), v -> v instanceof SurfaceView && !previews.contains(v));
        if (surface != null) {
            previews.add(surface);
            SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, 1080, 1920);
            }
        }
    }

    /** The user's "start now" on the screen capture consent: the result carries the projection. */
    private static Intent consent() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Binder token = new Binder();
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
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

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private View view(String idName) {
        View view = find(root(), v -> idName.equals(idName(v)) && v.isShown());
        if (view == null) {
            view = find(top().getWindow().getDecorView(), v -> idName.equals(idName(v)));
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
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

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() == 0) {
            return "";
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), 1);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != printedToast) {
            printedToast = toast;
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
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
