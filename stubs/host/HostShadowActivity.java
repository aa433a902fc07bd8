/*
 * Part of the host stand-in (see AppHost): Robolectric's activity shadow prepares a managed dialog
 * only when it creates it; Android calls onPrepareDialog before every showDialog. This shadow
 * does as Android does, so a dialog the app shows again shows what it prepared. As on Android, the
 * managed dialogs that show are kept in the saved state and shown again when the activity is made
 * anew from it, as a rotation does.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostShadowActivity extends ShadowActivity
{
	@RealObject
	private Activity activity;
	private final Set<Integer> shownIds = new LinkedHashSet<>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle bundle)
	{
		Dialog dialog = getDialogById(id);
		if (dialog != null)
		{
			try
			{
				Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
				prepare.setAccessible(true);
				prepare.invoke(activity, id, dialog, bundle);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		}
		shownIds.add(id);
		return super.showDialog(id, bundle);
	}

	@Implementation
	protected void saveManagedDialogs(Bundle outState)
	{
		ArrayList<Integer> showing = new ArrayList<>();
		for (int id : shownIds)
		{
			Dialog dialog = getDialogById(id);
			if (dialog != null && dialog.isShowing())
				showing.add(id);
		}
		outState.putIntegerArrayList("host:showingDialogs", showing);
	}

	@Implementation
	protected void restoreManagedDialogs(Bundle savedInstanceState)
	{
		ArrayList<Integer> showing = savedInstanceState.getIntegerArrayList("host:showingDialogs");
		if (showing != null)
			for (int id : showing)
				activity.showDialog(id);
	}
}
