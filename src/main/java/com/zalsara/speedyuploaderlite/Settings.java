/*
 * Builds the app's preference screen on the same named preference file that SelectAlbum reads,
 * loading the full or the lite XML depending on Core.IS_FULL_VERSION. The lite build adds a buy
 * entry and blocks photo quality changes with an upgrade dialog. Both builds wire entries for
 * help, clearing the cache, rating, following the page and emailing support. The clear-cache entry
 * is enabled only while the cache directory lists at least one file, and it disables itself after
 * deleting them.
 */
package com.zalsara.speedyuploaderlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;

public class Settings extends PreferenceActivity
{
	private Preference rate_this_app;
	private Preference become_a_fan;
	private Preference email_support;
	private Preference clear_cache;
	private Preference helpful_tips;
	private Preference buy_this_app;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must be set before addPreferencesFromResource so the preferences read and write this
		// file instead of the default one.
		getPreferenceManager().setSharedPreferencesName("Speedy Uploader Lite");
		if (Core.IS_FULL_VERSION(this))
		{
			addPreferencesFromResource(R.xml.preferences);
		}
		else
		{
			addPreferencesFromResource(R.xml.preferences_lite);
			// Looked up only after the lite XML has been loaded, since this entry is used only in
			// that branch.
			buy_this_app = findPreference("settings_buy_this_app");
			buy_this_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.zalsara.speedyuploader"));
					// NO_HISTORY keeps the launched store activity out of the back stack once the
					// user leaves it, so returning lands back here.
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(i);
					return true;
				}
			});
		}

		become_a_fan = findPreference("settings_become_a_fan");
		helpful_tips = findPreference("settings_helpful_tips");
		rate_this_app = findPreference("settings_rate_comment");
		email_support = findPreference("settings_email_support");
		clear_cache = findPreference("settings_clear_cache");
		
		// listFiles returns null when the directory is missing or cannot be listed, and
		// files.length then throws a NullPointerException, which is caught below. Example: three
		// cached files enable the entry, while an empty or null listing disables it.
		File[] files = Utils.getCacheDir(this).listFiles();
		try
		{
			if (files.length > 0)
			{
				clear_cache.setEnabled(true);
			}
			else
			{
				clear_cache.setEnabled(false);
			}
		}
		catch (NullPointerException e)
		{
			clear_cache.setEnabled(false);
		}
		
		
		if (!Core.IS_FULL_VERSION(this))
		{
			ListPreference photo_quality = (ListPreference) findPreference("photo_quality");
			// Returning false rejects the change, so in the lite build the stored photo quality is
			// never updated; the dialog only offers the store search.
			photo_quality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Settings.this);
					dialogBuilder.setTitle("Speedy Uploader Lite");
					dialogBuilder.setMessage("Feature not available in Speedy Uploader Lite. Upgrade to the Full version to remove restrictions and get more features. Only 99cents!!!");
					dialogBuilder.setPositiveButton("Buy Now", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.zalsara.speedyuploader"));
							i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(i);
						}
					});
					// Only dismisses the dialog.
					dialogBuilder.setNegativeButton("Maybe Later", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// do nothing
						}
					});
					dialogBuilder.setCancelable(true);
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
					return false;
				}
			});
		}
		
		helpful_tips.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Help is told which raw resource to show through the res_id extra.
				Intent i = new Intent(Settings.this, Help.class);
				Bundle b = new Bundle();
				b.putInt("res_id", R.raw.help);
				i.putExtras(b);
				startActivity(i);
				return true;
			}
		});
		
		clear_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Utils.deleteCacheFiles(Settings.this);
				// Disabled right away because the cache was just emptied; it is re-evaluated only
				// when this screen is created again.
				clear_cache.setEnabled(false);
				return true;
			}
		});
		
		rate_this_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Built from getPackageName, so the rating search targets whichever build is
				// running.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:"+getPackageName()));
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
				return true;
			}
		});

		become_a_fan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Opens the page in a browser or any app that handles the link.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage"));
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
				return true;
			}
		});

		email_support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				Intent i = new Intent(Intent.ACTION_SEND);
				// The rfc822 type limits the chooser to mail-capable apps, and the chooser is
				// shown on every click, even when a default app exists.
				i.setType("message/rfc822");
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.putExtra(Intent.EXTRA_EMAIL, new String[]
				{ "support@mail.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				startActivity(Intent.createChooser(i, "Select email application."));
				return true;
			}
		});
	}
}
