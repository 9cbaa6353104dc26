package com.fennero.audiocutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.ContactsProviderStub;
import host.MediaProviderStub;

/**
 * The start of the app with Robolectric as its host (run it with `mvn -q test -Dtest=StartApp`; the
 * name keeps it out of the normal test run). It does only what the device does: the MediaStore and
 * contacts providers, the permissions a user grants, the launcher intent, and the activity manager
 * starting each activity the app starts, until MainActivity shows. Each screen reached is written to
 * target/start-N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The providers of the app's manifest, then the system's MediaStore and contacts.
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        shadowOf(app).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MySplashActivity.class.getName());
        List<String> ran = new ArrayList<>();
        ActivityController<? extends Activity> controller = null;
        for (int waited = 0; intent != null || waited < 20; waited++) {
            if (intent != null) {
                Activity previous = controller == null ? null : controller.get();
                if (previous != null) controller.pause();
                Class<? extends Activity> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
                if (previous != null) {
                    controller.stop();
                    if (previous.isFinishing()) controller.destroy();
                }
                controller = next;
                ran.add(cls.getSimpleName());
                waited = 0;
            }
            // Timers and posted callbacks run as the clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            snapshot(controller.get(), ran.size());
            intent = shadowOf(controller.get()).getNextStartedActivity();
            if (intent == null && controller.get() instanceof MainActivity) break;
        }
        System.out.println("StartApp: activities that ran: " + String.join(" -> ", ran));
        System.out.println("StartApp: a picture of each screen is in target/start-N-Name.png");
    }

    private static void snapshot(Activity activity, int n) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
