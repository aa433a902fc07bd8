/*
 * Stand-in for the Android device and system that host the app: it is not Android, only the host's
 * part played under Robolectric. It starts the station stand-in, launches the manifest's launcher
 * activity, gives each service the app starts or binds one real instance and hands it its intents,
 * gives the media player its media (each source's duration worked out from its WAV header and
 * length), lets time pass, plays a user's taps and menu choices, and shows the screen as text and
 * as a PNG screenshot. The start command (host.Start) and the screen's tests run the app through it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvovik.martingarrixnewsong.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

public final class AppHost
{
	private static final String PACKAGE = "com.renvovik.martingarrixnewsong";
	/** The services the app binds, with the actions it binds them by. */
	private static final String[][] BOUND = {
			{PACKAGE + ".AudioService", PACKAGE + ".audio.action.START", PACKAGE + ".audio.action.PLAY"},
			{PACKAGE + ".AudioCacheService", PACKAGE + ".AudioCache.action.START"}};

	public final Application app = RuntimeEnvironment.getApplication();
	public final StationServer station;
	private final Map<String, Service> services = new HashMap<>();
	private final Map<String, Integer> durations = new HashMap<>();
	private static final int HEADER_BYTES = 512;
	private ActivityController<? extends Activity> controller;
	private int startId;

	private AppHost(StationServer station)
	{
		this.station = station;
	}

	/** Starts the station stand-in on the track data's port and opens the launcher activity. */
	public static AppHost launch() throws IOException
	{
		AppHost host = new AppHost(StationServer.start());
		// The device's part: storage is mounted, and the app may not change system settings until the user allows it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		host.giveMedia();
		for (String[] bound : BOUND)
		{
			Service service = host.service(bound[0]);
			ComponentName component = new ComponentName(PACKAGE, bound[0]);
			for (int i = 1; i < bound.length; i++)
			{
				Intent intent = new Intent(bound[i]).setComponent(component);
				shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
			}
		}
		host.open();
		return host;
	}

	/** Ends the app's screen and services and stops the station. */
	public void close()
	{
		if (controller != null)
			controller.pause().stop().destroy();
		settle(200);
		station.stop();
	}

	/** The launcher activity, as the manifest names it. */
	private void open()
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
		PackageManager packageManager = app.getPackageManager();
		String name = null;
		for (ResolveInfo info : packageManager.queryIntentActivities(launch, 0))
			name = info.activityInfo.name;
		if (name == null)
		{
			try
			{
				for (ActivityInfo info : packageManager.getPackageInfo(PACKAGE, PackageManager.GET_ACTIVITIES).activities)
					name = info.name;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			controller = Robolectric.buildActivity(cls, launch.setComponent(new ComponentName(PACKAGE, name))).setup();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		settle(1000);
		// The screen is up once its list shows (the playlist may come from the station first).
		settleUntil(() -> ((RecyclerView) view(R.id.recycler)).getChildCount() > 0, 10000);
	}

	/** Closes the screen and opens it anew, the services kept. */
	public void restart()
	{
		controller.pause().stop().destroy();
		settle(300);
		open();
	}

	/** Leaves the screen (as the home button does) and returns to the same one. */
	public void away()
	{
		controller.pause().stop();
		settle(300);
		controller.restart().resume();
		settle(1000);
	}

	/** Turns the device: the screen is made anew from its saved state, as a configuration change does. */
	public void rotate()
	{
		controller.recreate();
		settle(300);
	}

	public Activity activity()
	{
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(String className)
	{
		return (T) services.computeIfAbsent(className, name -> {
			try
			{
				return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	/** Lets {@code millis} of time pass, handing each started service its intents as they come. */
	public void settle(long millis)
	{
		for (long passed = 0; passed < millis; passed += 20)
		{
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null)
				service(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Lets time pass until {@code done} holds, or {@code maxMillis} have passed; returns whether it holds. */
	public boolean settleUntil(BooleanSupplier done, long maxMillis)
	{
		for (long passed = 0; !done.getAsBoolean(); passed += 50)
		{
			if (passed >= maxMillis)
				return false;
			settle(50);
		}
		return true;
	}

	/**
	 * The media player's and metadata retriever's media, worked out from each source as a device
	 * decodes it: a WAV's duration from its data size and byte rate, its bitrate, and its title
	 * from its INFO chunk (bundled assets by their file descriptor, remote files and streams by what
	 * the server sends).
	 */
	private void giveMedia()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// An asset's offset in the app's package names it, however often it is opened.
			String key = "fd@" + offset;
			durations.put(key, describe(DataSource.toDataSource(key), fileHeader(fd, offset), -1));
			return key;
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			Integer duration = durations.get(sourceKey(source));
			if (duration == null)
				duration = urlDuration(sourceKey(source));
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Math.max(0, duration), 50);
			// What the device cannot decode fails as it starts.
			if (duration < 0)
				info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
			return info;
		});
		for (String file : app.getResources().getStringArray(R.array.Audio228463_track_files))
			if (file.startsWith("http") && !file.endsWith(".pls") && !file.endsWith(".m3u"))
				urlDuration(file);
	}

	private static String sourceKey(DataSource source)
	{
		try
		{
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(source);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] fileHeader(FileDescriptor fd, long offset)
	{
		try
		{
			@SuppressWarnings("resource") // closing it would close the player's descriptor
			FileInputStream in = new FileInputStream(fd);
			ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
			in.getChannel().read(header, offset);
			return Arrays.copyOf(header.array(), header.position());
		}
		catch (IOException e)
		{
			return new byte[0];
		}
	}

	private int urlDuration(String url)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream())
			{
				int duration = describe(DataSource.toDataSource(url, null), in.readNBytes(HEADER_BYTES), connection.getContentLengthLong());
				durations.put(url, duration);
				return duration;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			return -1;
		}
	}

	/**
	 * Reads a WAV's chunks: gives the retriever its bitrate and title, and returns its duration in
	 * milliseconds (from the data size, or the whole length less the header); -1 for no WAV.
	 */
	private static int describe(DataSource source, byte[] header, long length)
	{
		// Only a WAV header gives a duration here, as data bytes over byte rate (88200 bytes at
		// 44100 bytes/s is 2000 ms); every other source gets -1 and the player fails it as it
		// starts, whereas an Android device also plays formats such as MP3.
		if (header.length < 12 || header[0] != 'R' || header[8] != 'W')
			return -1;
		ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		int byteRate = 1;
		for (int at = 12; at + 8 <= header.length; )
		{
			String id = new String(header, at, 4, StandardCharsets.US_ASCII);
			int size = wav.getInt(at + 4);
			if (id.equals("fmt ") && at + 20 <= header.length)
			{
				byteRate = Math.max(1, wav.getInt(at + 16));
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(byteRate * 8));
			}
			else if (id.equals("LIST") && at + 20 <= header.length && new String(header, at + 8, 8, StandardCharsets.US_ASCII).equals("INFOINAM"))
			{
				int end = Math.min(header.length, at + 20 + wav.getInt(at + 16));
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE,
						new String(header, at + 20, end - at - 20, StandardCharsets.UTF_8).replace("\0", ""));
			}
			else if (id.equals("data"))
			{
				long data = size & 0xffffffffL;
				if (length > 0)
					data = Math.min(data, length - at - 8);
				return (int) (data * 1000 / byteRate);
			}
			at += 8 + size + (size & 1);
		}
		return -1;
	}

	// The user's part.

	public View view(int id)
	{
		return activity().findViewById(id);
	}

	public void tap(int id)
	{
		view(id).performClick();
		settle(300);
	}

	private View row(int index)
	{
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
		if (holder == null)
		{
			// Scrolls the row into sight, as a user does.
			list.scrollToPosition(index);
			settle(50);
			holder = list.findViewHolderForAdapterPosition(index);
		}
		if (holder == null)
			throw new IllegalStateException("no row " + index);
		return holder.itemView;
	}

	public void tapRow(int index)
	{
		row(index).performClick();
		settle(300);
	}

	/** Long-presses the row and picks the context menu's item with the given title. */
	public void contextMenu(int index, String title)
	{
		row(index).performLongClick();
		settle(50);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (title.equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle())))
			{
				items.performItemClick(items.getChildAt(i), i, i);
				settle(300);
				return;
			}
		}
		throw new IllegalStateException("no context menu item " + title);
	}

	public Menu optionsMenu()
	{
		return ((Toolbar) view(R.id.toolbar)).getMenu();
	}

	/** Picks an options menu item (submenu items too), as a user does from the toolbar. */
	public void menu(int id)
	{
		optionsMenu().performIdentifierAction(id, 0);
		settle(20);
	}

	/** Drags the seek bar's thumb to where {@code millis} lies on it. */
	public void seek(int millis)
	{
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		int track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		float x = seekBar.getPaddingLeft() + track * (float) millis / Math.max(1, seekBar.getMax());
		float y = seekBar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		settle(100);
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog showing. */
	public void dialogButton(int which)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof android.support.v7.app.AlertDialog)
			((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
		else
			((AlertDialog) dialog).getButton(which).performClick();
		settle(300);
	}

	// What the user sees.

	public String text(int id)
	{
		View view = view(id);
		return (view instanceof TextView) ? String.valueOf(((TextView) view).getText()) : "";
	}

	public boolean shows(int id)
	{
		View view = view(id);
		return view != null && view.isShown();
	}

	/** The screen as text: title, rows (the current one marked), now-playing line, controls, menu, dialog, toast. */
	public String screen()
	{
		StringBuilder out = new StringBuilder();
		out.append("title: ").append(((Toolbar) view(R.id.toolbar)).getTitle()).append('\n');
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			out.append(row.isActivated() ? " > " : "   ").append(list.getChildAdapterPosition(row)).append(". ");
			appendTexts(row, out);
			out.append('\n');
		}
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		out.append("now playing: ").append(text(R.id.track_title)).append('\n');
		out.append("time: ").append(shows(R.id.time_current) ? text(R.id.time_current) : "    ").append(" / ")
				.append(text(R.id.time_total)).append("  seek bar ").append(seekBar.getProgress()).append('/')
				.append(seekBar.getMax()).append(seekBar.isEnabled() ? "" : " (disabled)").append('\n');
		out.append("controls:");
		int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
		for (int id : ids)
			if (shows(id))
				out.append(' ').append(view(id).getContentDescription());
		out.append('\n');
		// As the user opens the menu, the app prepares it.
		Menu menu = optionsMenu();
		activity().onPrepareOptionsMenu(menu);
		out.append("menu:");
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			out.append(' ').append(item.getTitle()).append(item.getActionView() != null ? " (spinning)" : "");
			if (item.hasSubMenu())
				for (int j = 0; j < item.getSubMenu().size(); j++)
					if (item.getSubMenu().getItem(j).isChecked())
						out.append(" (").append(item.getSubMenu().getItem(j).getTitle()).append(')');
		}
		out.append('\n');
		View ads = view(R.id.contentAdLayout);
		out.append("ad area: ").append(ads.getVisibility() == View.VISIBLE ? "shown" : "collapsed").append(", ")
				.append(((ViewGroup) ads).getChildCount()).append(" views\n");
		if (!dialog().isEmpty())
			out.append("dialog: ").append(dialog()).append('\n');
		Intent opened;
		while ((opened = shadowOf(app).getNextStartedActivity()) != null)
			out.append("opened: ").append(opened.getAction()).append(opened.hasExtra(Intent.EXTRA_TEXT)
					? " \"" + opened.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "").append('\n');
		if (ShadowToast.getLatestToast() != null)
			out.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	/** The texts of the dialog showing; empty when none shows. */
	public String dialog()
	{
		StringBuilder out = new StringBuilder();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			appendTexts(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void appendTexts(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append('[').append(((TextView) view).getText()).append("] ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				appendTexts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Draws the screen into a PNG file. */
	public void screenshot(File file) throws IOException
	{
		View root = activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
