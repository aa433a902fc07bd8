package com.renvovik.martingarrixnewsong;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the toolbar and its title, the up button, and
 * hands the subclass the theme's toolbar colours once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Decides whether a screen has a parent to go up to. */
	static class ParentNavigator
	{
		boolean canNavigateUp(Activity activity, String style)
		{
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** True when the screen colours the status bar itself rather than leaving it to the theme. */
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/** Called after the subclass's onCreate with the theme's primary and accent colours. */
	protected void onToolbarSwatchReady(int primary, int accent)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass's layout has to be set before findViewById can find the toolbar in it.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			// Without a toolbar view, whatever action bar the theme gives is used, and may be
			// null.
			if (toolbar != null)
				setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
		}
		// setStatusBarColor exists from API 21 on; older versions keep the theme's status bar.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21)
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate has returned, so its views exist when
		// the colours arrive.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), ThemeUtils.resolveColor(this, R.attr.colorAccent));
	}

	protected void setToolbarTitle(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleId);
		else
			setTitle(titleId);
	}

	/** The subclass's menu is already inflated; {@code added} says whether it added items itself. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean added)
	{
		// The menu is shown when the base class asks for it, the subclass added items, or any item
		// is visible.
		return super.onCreateOptionsMenu(menu) || added || menu.hasVisibleItems();
	}
}
