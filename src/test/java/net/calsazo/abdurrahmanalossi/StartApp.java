/*
 * Launches one screen under Robolectric and dumps what it shows. start picks the activity from the
 * manifest's launcher entries, falling back to any declared activity when a name is asked for. It
 * then drives the chosen activity through its lifecycle and calls runStartedServices, so the
 * results of IntentService work reach the screen before capture. Finally it draws the decor view
 * into a PNG and writes the visible texts depth-first through writeTexts.
 */
package net.calsazo.abdurrahmanalossi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does: resolves the manifest's MAIN/LAUNCHER screens, launches the one named by
 * -Dstart.activity (a simple class name; default the first launcher) through its whole lifecycle, and writes what
 * it shows to target/start/NAME.png and NAME.txt. Run: mvn -B -ntp test -Dtest=StartApp [-Dstart.activity=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launcher, 0);
        // With the default empty name, the suffix is just ".". No normal class name ends with a
        // dot, so the first launcher is kept.
        String wanted = System.getProperty("start.activity", "");
        String name = null;
        for (ResolveInfo info : launchers)
        {
            System.out.println("launcher: " + info.activityInfo.name);
            // The first launcher is taken unconditionally; a later one replaces it only if it ends
            // with "." + wanted, so with several matches the last one wins.
            if (name == null || info.activityInfo.name.endsWith("." + wanted))
                name = info.activityInfo.name;
        }
        // Runs only when a name was asked for and no launcher matched. If no declared activity
        // matches either, the first launcher is kept; with no launcher at all, name stays null and
        // the exception below is thrown.
        if (!wanted.isEmpty() && (name == null || !name.endsWith("." + wanted)))
        {
            // Another declared screen, started directly.
            for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities)
                if (info.name.endsWith("." + wanted))
                    name = info.name;
        }
        if (name == null)
            throw new IllegalStateException("no launcher activity in the manifest");

        // Keeps the MAIN action and LAUNCHER category and adds the explicit component, so the
        // activity receives a launcher-style intent.
        Intent intent = new Intent(launcher).setClassName(context, name);
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // before drawing.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        runStartedServices();

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; at xhdpi one dp is two pixels, so a full-width 360dp
        // view gives 720 pixels. createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // The path is relative to the working directory; the output streams below fail if the
        // folder could not be made.
        dir.mkdirs();
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        try (FileOutputStream out = new FileOutputStream(new File(dir, simpleName + ".png")))
        {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, simpleName + ".txt"), "UTF-8"))
        {
            writeTexts(root, texts);
        }
        System.out.println("started " + name + "; wrote target/start/" + simpleName + ".png and .txt");
    }


    /**
     * Runs the intent services the screen started, as Android would, until none is left: Robolectric only records
     * startService. Other started services are left to their binding.
     */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws ClassNotFoundException
    {
        // Each round takes one started intent, and the cap of 20 stops a chain of services that
        // keep starting one another.
        for (int round = 0; round < 20; round++)
        {
            // Idling first lets work posted by the screen or by the previous service run and start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the oldest recorded start; null means the queue is empty and the loop ends.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started == null)
                return;
            // The recorded intent must name its component explicitly.
            Class<?> service = Class.forName(started.getComponent().getClassName());
            // A started service that is not an IntentService has already been taken off the queue
            // and is not run.
            if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService((Class<? extends IntentService>)service, started).create().handleIntent();
        }
    }


    private static void writeTexts(View view, PrintWriter out)
    {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped; output order follows a pre-order walk of the view tree.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            String text = ((TextView)view).getText().toString();
            out.println(text);
            System.out.println("text: " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                writeTexts(((ViewGroup)view).getChildAt(i), out);
    }
}
