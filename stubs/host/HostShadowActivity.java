/*
 * Part of the host stand-in (see AppHost): Robolectric's activity shadow prepares a managed dialog
 * only when it creates it; Android calls onPrepareDialog before every showDialog. This shadow
 * does as Android does, so a dialog the app shows again shows what it prepared.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostShadowActivity extends ShadowActivity
{
	@RealObject
	private Activity activity;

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
		return super.showDialog(id, bundle);
	}
}
