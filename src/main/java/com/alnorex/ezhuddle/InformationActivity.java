/*
 * Shows the installed app's version name on a screen with the action bar hidden and a button that
 * closes it.
 */
package com.alnorex.ezhuddle;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Tells about the app itself: its version as the manifest gives it.
 */
public class InformationActivity extends ActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The bar is hidden before the layout is set, so the screen opens without it.
		getSupportActionBar().hide();

		setContentView(R.layout.activity_information);

		findViewById(R.id.BackButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});

		TextView tTextVersion = (TextView)findViewById(R.id.VersionText);
		try
		{
			// The version name comes from the package manager with flag 0; if the package is not
			// found, the text keeps whatever the layout gave it.
			tTextVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
