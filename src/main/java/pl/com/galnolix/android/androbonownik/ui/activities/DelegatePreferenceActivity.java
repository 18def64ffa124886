/*
 * Lets a framework PreferenceActivity use AppCompat by forwarding content-view, menu, title,
 * configuration and lifecycle calls to one AppCompatDelegate. Subclasses get an AppCompat action
 * bar through getSupportActionBar.
 */
package pl.com.galnolix.android.androbonownik.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A {@link android.preference.PreferenceActivity} which implements and proxies the necessary calls
 * to be used with AppCompat.
 */
abstract class DelegatePreferenceActivity extends PreferenceActivity {

	/**
	 * Created lazily by getDelegate and then reused, so every forwarded call talks to the same
	 * delegate for the life of the activity.
	 */
	private AppCompatDelegate delegate;

	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			// A null callback is passed, so the delegate reports no action-mode events back to
			// this activity.
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	/**
	 * Can be null when the theme provides no action bar, so callers must check.
	 */
	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both delegate calls must come before super.onCreate. The view factory has to be
		// installed before any inflation so that AppCompat widgets replace framework ones.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Teardown calls run super first and then the delegate, the reverse of onCreate.
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Without this, title changes would reach only the framework window and not the AppCompat
		// action bar.
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(int layoutResId) {
		// Content goes through the delegate so it is placed under AppCompat's decor, next to its
		// action bar.
		getDelegate().setContentView(layoutResId);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}
}
