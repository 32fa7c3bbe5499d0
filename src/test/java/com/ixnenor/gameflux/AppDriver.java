package com.ixnenor.gameflux;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would: the launcher activity, its dialogs, the screens it starts. */
public class AppDriver {

    /** Starts the manifest's launcher activity and lets the splash time pass. */
    public static Activity launch() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        idle(1600);
        return splash;
    }

    /** Presses the positive button ("I Agree", "Close") of each dialog that is showing. */
    public static void pressPositiveButtons() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle(0);
            }
        }
    }

    /** Builds and shows the activity that from last started. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the main screen as the splash screen does. */
    public static MainActivity main() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("SplashScreenActivity", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(0);
        return main;
    }

    /** Lets background tasks run until done holds, for at most 20 s. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The activity's own drawer list (fragments' layouts hold drawer views of their own). */
    public static ListView drawer(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(R.id.drawer_layout)).getChildAt(1);
    }

    /** Taps a row of the activity's drawer. */
    public static void tapDrawer(Activity activity, int position) {
        ListView drawer = drawer(activity);
        drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position, 0);
        idle(0);
    }

    /** The dialog shown last. */
    public static Dialog latestDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    /** Taps the list row of the latest dialog that shows the given text. */
    public static void tapDialogItem(String text) {
        ListView list = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                list.performItemClick(null, i, 0);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no dialog item " + text);
    }

    /** The EditTexts of a dialog, in layout order. */
    public static List<EditText> editTexts(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Logs in and switches to the account through LoginAction, as the account dialog does. */
    public static void loginAs(Activity activity, String email, String password) throws Exception {
        LoginAction loginAction = new LoginAction(activity, ((MyApplication) activity.getApplication()).getDbAdapter());
        loginAction.userName = email;
        loginAction.userPassEnc = ObjectCrypter.simpleEncrypt(HttpGfRequest.passwordKey(activity), password);
        LoginAction.LoginDetails details = loginAction.new LoginDetails();
        details.silent = true;
        details.switchUser = true;
        details.execute("");
        until(() -> details.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Chooses an options-menu item, as a tap on it does. */
    public static boolean menu(Activity activity, int itemId) {
        boolean handled = activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId));
        idle(0);
        return handled;
    }

    /** The list of the page that the activity's pager shows (BoardActivity, ThreadActivity). */
    public static androidx.fragment.app.ListFragment page(androidx.fragment.app.FragmentActivity activity) {
        int current = ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.ListFragment && f.getArguments() != null
                    && f.getArguments().getInt("pageNum", -1) == current && f.getView() != null) {
                return (androidx.fragment.app.ListFragment) f;
            }
        }
        return null;
    }

    /** Waits until the shown page has loaded rows, and returns them. */
    public static android.widget.ListAdapter loadedPage(androidx.fragment.app.FragmentActivity activity) {
        until(() -> page(activity) != null && page(activity).getListAdapter().getCount() > 0);
        return page(activity).getListAdapter();
    }

    /** The next activity that from started, as an Intent. */
    public static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** A dialog's message text, "" when it has none. */
    public static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** What the file logger has written so far. */
    public static String log() throws IOException {
        File file = new File(com.ixnenor.gameflux.utils.Logger.getLogDir(RuntimeEnvironment.getApplication()), "gameflux.log");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    public static String latestToast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper for the given time, waiting for background tasks first. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window, and on top of it each dialog that is showing, to a PNG. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
