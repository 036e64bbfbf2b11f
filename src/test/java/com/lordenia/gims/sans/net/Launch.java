package com.lordenia.gims.sans.net;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as the platform would (its Application, then the manifest's launcher
 * activity, with its services run by Host), prints the titles that the list shows and writes
 * target/screen.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // This takes the package's first launcher activity. get(0) throws if the manifest declares
        // none.
        ResolveInfo info = host.app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        // The services the activity started handle their intents before the list is read.
        host.run();
        for (String title : Host.rowTitles((RecyclerView) activity.findViewById(R.id.recycler))) {
            System.out.println(title);
        }
        // The output path is relative to the working directory.
        Screenshots.save(activity.getWindow().getDecorView(), new File("target/screen.png"));
    }
}
