/*
 * The start command's entry, part of the host stand-in (see AppHost): runs the app in Robolectric.
 *   mvn -B -q test -Dtest=Start [-Dactions="row:0;wait:3000;tap:pause"]
 * Each action is one thing a user does; the screen is printed after each, and a screenshot is
 * written to target/screen.png at the end. Actions:
 *   tap:ID            taps the view with that id (play, pause, prev, next, indicator_shuffle, indicator_repeat)
 *   row:N             taps row N of the track list
 *   context:N:TITLE   long-presses row N and picks the context menu item with that title
 *   menu:ID           picks an options menu item (share, stop, refresh, shuffle_mode_on, repeat_mode_all, ...)
 *   seek:MS           drags the seek bar to MS milliseconds
 *   dialog:ok|cancel  presses the showing dialog's button
 *   allow             grants what the app last asked for: the write-settings screen's switch, or a permission
 *   wait:MS           lets MS milliseconds pass
 *   away              leaves the screen (home button) and comes back to it
 *   restart           closes the screen and opens it anew (the services stay)
 *   rotate            turns the device, so the screen is made anew from its saved state
 *   screenshot:NAME   writes target/NAME.png
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.renvovik.martingarrixnewsong.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostShadowActivity.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		AppHost host = AppHost.launch();
		System.out.println("== started\n" + host.screen());
		String actions = System.getProperty("actions", "");
		for (String action : actions.split(";"))
		{
			if (action.trim().isEmpty())
				continue;
			run(host, action.trim());
			System.out.println("== " + action.trim() + "\n" + host.screen());
		}
		host.screenshot(new File("target/screen.png"));
		System.out.println("screenshot: target/screen.png");
		host.close();
	}

	private static void run(AppHost host, String action) throws Exception
	{
		String[] parts = action.split(":", 3);
		switch (parts[0])
		{
			case "tap":
				host.tap(id(parts[1]));
				break;
			case "row":
				host.tapRow(Integer.parseInt(parts[1]));
				break;
			case "context":
				host.contextMenu(Integer.parseInt(parts[1]), parts[2]);
				break;
			case "menu":
				host.menu(id(parts[1]));
				break;
			case "seek":
				host.seek(Integer.parseInt(parts[1]));
				break;
			case "dialog":
				host.dialogButton("ok".equals(parts[1]) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
				break;
			case "allow":
				allow(host);
				break;
			case "wait":
				host.settle(Long.parseLong(parts[1]));
				break;
			case "away":
				host.away();
				break;
			case "restart":
				host.restart();
				break;
			case "rotate":
				host.rotate();
				break;
			case "screenshot":
				host.screenshot(new File("target/" + parts[1] + ".png"));
				break;
			default:
				throw new IllegalArgumentException("unknown action " + action);
		}
	}

	/** The user grants what the app last asked for: the write-settings switch, or the permission request. */
	public static void allow(AppHost host)
	{
		Activity activity = host.activity();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction()))
		{
			// The app op is set directly, as the settings switch would; no settings screen ever
			// opens here.
			shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
					.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
			shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
		}
		else if (request != null)
		{
			shadowOf(host.app).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			// The result reaches the activity at once; no system permission dialog shows, as it
			// would on Android.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		host.settle(300);
	}

	private static int id(String name) throws ReflectiveOperationException
	{
		return R.id.class.getField(name).getInt(null);
	}
}
