package testhost;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubserver.BookServer;

import static org.robolectric.Shadows.shadowOf;

/** What the device gives the app around it in the tests: the book server, the task list, time. */
public final class Host {
    static {
        // As on Android, connect() sends a request that has no body: the JDK's own waits for the
        // response to be asked for.
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new sun.net.www.protocol.http.Handler() {
                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return new sun.net.www.protocol.http.HttpURLConnection(url, proxy, this) {
                        private boolean reading;

                        @Override
                        public void connect() throws IOException {
                            super.connect();
                            if (!reading && !getDoOutput()) {
                                getResponseCode();
                            }
                        }

                        @Override
                        public synchronized InputStream getInputStream() throws IOException {
                            reading = true;
                            try {
                                return super.getInputStream();
                            } finally {
                                reading = false;
                            }
                        }
                    };
                }

                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }
            });
        } catch (Error alreadySetByAnotherSandbox) {
            // each Robolectric sandbox loads this class once; the first one set the factory
        }
    }

    private static final java.util.Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.WeakHashMap<>();

    private Host() {
    }

    public static BookServer server() {
        newProcess();
        try {
            return BookServer.start(new File("stubs/books"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Context process;

    /**
     * Each test is a new start of the app on a device with its storage mounted; the database
     * helpers and the download flag that the previous one left in static fields are dropped, as a
     * new process would not have them.
     */
    private static void newProcess() {
        Context app = RuntimeEnvironment.getApplication();
        if (process != app) {
            process = app;
            // the device's storage is mounted, so the map log keeps its records there
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            // a download left running by the previous test belongs to the process that ended
            com.dalvivo.actibook.service.CollectiveFileDownloader.isDownloading = false;
            for (Class<?> model : new Class<?>[] {com.dalvivo.actibook.model.HistoryBookModel.class,
                    com.dalvivo.actibook.model.BookmarkModel.class, com.dalvivo.actibook.model.PageModel.class,
                    com.dalvivo.myapp.model.BookGroupModel.class}) {
                for (java.lang.reflect.Field field : model.getDeclaredFields()) {
                    if (field.getType() == model && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            field.set(null, null);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }

    /** Starts the activity as the root of its task, as the launcher or another screen would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        newProcess();
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, type);
        task.topActivity = task.baseActivity;
        task.numActivities = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // A screen that finishes in onCreate goes no further, as on a device.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        T activity = controller.get();
        CONTROLLERS.put(activity, controller);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds, as background work and posts finish. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Opens the screen that the activity started last, as Android would resolve its intent; the
     * activity goes to the background meanwhile.
     */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail(from.getClass().getSimpleName() + " started no screen");
        }
        ActivityController<?> controller = CONTROLLERS.get(from);
        if (controller != null && !from.isFinishing()) {
            controller.pause().stop();
        }
        return next(intent);
    }

    /** Hands a finished screen's result back to the screen that started it, which comes back. */
    public static void returnTo(Activity parent, Activity child) {
        ActivityController<?> controller = CONTROLLERS.get(parent);
        boolean stopped = controller != null && !parent.isFinishing() && !parent.isResumed();
        if (stopped) {
            controller.restart();
        }
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        if (stopped && !parent.isFinishing()) {
            controller.resume();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the dialog shown last, as a tap would. */
    public static void answer(int which) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            fail("no dialog is showing");
        }
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Puts a book of the stand-in server on the shelf through a direct link, as a tap on one in a
     * browser would, and gives the intent with which the app then opens it in the viewer.
     */
    public static Intent shelve(String bookId, String password) {
        return follow("bid=" + bookId + "&pwd=" + password + "&csid=1");
    }

    /** Follows a direct link with the given query as {@link #shelve} does. */
    public static Intent follow(String query) {
        server();
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                RuntimeEnvironment.getApplication().getString(com.dalvivo.myapp.R.string.scheme)
                        + ":///" + query));
        Activity receiver = next(link);
        Activity register = next(receiver);
        waitFor("the registration to end", register::isFinishing);
        returnTo(receiver, register);
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (asked != null && asked.isShowing()) {
            answer(android.content.DialogInterface.BUTTON_POSITIVE);
        }
        Intent viewer = shadowOf(receiver).getNextStartedActivity();
        if (viewer == null) {
            fail("the book did not open");
        }
        return viewer;
    }

    /** Opens the screen that the intent names, as Android would resolve it. */
    public static Activity next(Intent intent) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (component == null) {
            fail("no screen takes " + intent);
        }
        try {
            return launch(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> SERVICES = new java.util.HashMap<>();

    /**
     * Hands the commands that the app sent with startService to its services, as Android would,
     * each service created once; gives the service of the given class, or null.
     */
    @SuppressWarnings("unchecked")
    public static <S extends android.app.Service> S runServices(Class<S> type) {
        Context app = RuntimeEnvironment.getApplication();
        if (process != app) {
            SERVICES.clear();
        }
        for (Intent command; (command = shadowOf((android.app.Application) app).getNextStartedService()) != null; ) {
            String name = command.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<?> service = SERVICES.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), command).create();
                    SERVICES.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.withIntent(command).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
        org.robolectric.android.controller.ServiceController<?> service = SERVICES.get(type.getName());
        return service == null ? null : (S) service.get();
    }

    /** Ends a screen that has finished, as Android then destroys it. */
    public static void close(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Sends the screen to the background, as the home key would. */
    public static void background(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
        ShadowLooper.idleMainLooper();
    }
}
