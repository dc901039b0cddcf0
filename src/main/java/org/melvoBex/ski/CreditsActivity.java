/*
 * Shows the installed version name and, once a background request returns the latest version from
 * the server, whether the two match. versionName is filled in onCreate and then compared in
 * onPostExecute.
 */
package org.melvoBex.ski;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * Écran des crédits : version de l'application et, d'après le serveur, si une nouvelle version
 * existe.
 */
public class CreditsActivity extends Activity {

	/**
	 * Stays empty if the package lookup fails, so any non-empty server answer then reads as a new
	 * version.
	 */
	private String versionName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("melvobex", "credits: " + e.toString());
		}
		((TextView) findViewById(R.id.creditsVersion)).setText(getString(R.string.version) + " " + versionName);
		new versionTask().execute();
	}

	// interroge le serveur hors du thread principal
	private class versionTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg) {
			return Receiver.getLastVersion();
		}

		@Override
		protected void onPostExecute(String lastVersion) {
			// A null answer leaves the newVersion text as it is in the layout; otherwise
			// surrounding whitespace is trimmed before the exact string comparison.
			if (lastVersion != null)
				((TextView) findViewById(R.id.newVersion)).setText(lastVersion.trim().equals(versionName)
						? R.string.uptodate : R.string.newVersionAvailable);
		}
	}
}
