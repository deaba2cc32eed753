/*
 * Checks that the device's build.prop names a MediaTek platform, lets the user pick a ROM ZIP, and
 * shows the chip, Android version, model and SIM count of both the device and the ZIP side by
 * side. onCreate fills the views, the method spinner and the click listeners. onActivityResult
 * takes the path returned by FileDialog, checks it with isROM, then pulls the ZIP's build.prop out
 * with ExZIP and reads it with readBuild. Start checks free space and then runs PortROM.port on a
 * worker thread with the spinner choice and checkbox flags; any failure goes through portFailed,
 * which gives the controls back on the UI thread. A banner ad and a repeating interstitial run
 * alongside.
 */
package itz.cod3r.mtkport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lamerman.FileDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {

	
	private TextView stockchip;
	private TextView stocksim;
	private TextView stockandroid;
	private TextView stockmodel;
	/**
	 * These views are static, so they hold whichever instance's views onCreate assigned last.
	 */
	protected static TextView portchip;
	protected static TextView portsim;
	protected static TextView portandroid;
	protected static TextView portmodel;
	private Spinner method;
	private Button portzip;
	private CheckBox kernel;
	private CheckBox signzip;
	private CheckBox mmcblk;
	private CheckBox fixboot;
	private CheckBox deleterom;
	protected static Button start;
	protected static TextView status;
	protected static TextView statustext;
	protected static TextView statusbarpercent;
	protected static ProgressBar statusbar;
	
	/**
	 * showFileChooser always passes REQUEST_SAVE as its request code, and onActivityResult
	 * compares the result against it; REQUEST_LOAD is only compared against.
	 */
	public static Integer REQUEST_SAVE = Integer.MAX_VALUE;
	public static Integer REQUEST_LOAD = -1;
	/**
	 * onCreate adds every .txt file in this folder to the method spinner, after the built-in
	 * choices.
	 */
	public static String SDFolder = Environment.getExternalStorageDirectory().getPath()+"/MTKTransfROM/";
	
	/**
	 * The chosen ROM ZIP. It stays null until a pick passes isROM, and goes back to null when the
	 * check fails or throws; Start refuses to run while it is null.
	 */
	private File Zip;
	
	InterstitialAd mInterstitialAd;
	private Handler adIn;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);



		
		
		
		AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        
        requestNewInterstitial();
        
        adIn = new Handler();
        // Shows a loaded interstitial every 300000 ms (5 minutes). The runnable reposts itself
        // each time, until onDestroy removes it.
        adIn.postDelayed(new Runnable() {
        	@Override
			public void run() {
        		if (mInterstitialAd.isLoaded()) {
        			mInterstitialAd.show();
        		}
        		adIn.postDelayed(this, 300000);
			}
		}, 300000);
        
		
		stockchip = findViewById(R.id.stockchip);
		stocksim = findViewById(R.id.stocksim);
		stockandroid = findViewById(R.id.stockandroid);
		stockmodel = findViewById(R.id.stockmodel);
		portchip = findViewById(R.id.portchip);
		portsim = findViewById(R.id.portsim);
		portandroid = findViewById(R.id.portandroid);
		portmodel = findViewById(R.id.portmodel);
		
		method = findViewById(R.id.method);
		
		portzip = findViewById(R.id.portzip);
		
		kernel = findViewById(R.id.kernel);
		signzip = findViewById(R.id.signzip);
		mmcblk = findViewById(R.id.mmcblk);
		fixboot = findViewById(R.id.fixboot);
		deleterom = findViewById(R.id.deleterom);
		
		start = findViewById(R.id.start);
		status = findViewById(R.id.status);
		statustext = findViewById(R.id.statustext);
		statusbarpercent = findViewById(R.id.statusbarpercent);
		statusbar = findViewById(R.id.statusbar);
		
		// A leftover tempROM folder is removed in the background by Loading, which keeps a modal
		// dialog up until the deletion ends.
		File deleting_files = new File(Environment.getExternalStorageDirectory().getPath()+"/tempROM/");
		if (deleting_files.exists()) {
			Loading del = new Loading(this);
			del.execute(new String[] { Environment.getExternalStorageDirectory().getPath()+"/tempROM/" });
		}
		
		
		String mtk = readBuild("/system/build.prop", "ro.mediatek.platform");
		
		// readBuild returns "none" when the property is missing
		if (mtk != null && !mtk.equals("none")) {
			stockchip.setText(mtk);
		} else {
			// The dialog can't be cancelled, and dismissing it finishes the activity, so the app
			// can't be used without the platform property.
			AlertDialog noMTK = new AlertDialog.Builder(this)
					.setTitle("No MTK Device")
					.setMessage(
							"This app is meant for MTK device. Your device is not MTK!")
					.setCancelable(false)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					}).create();
			noMTK.show();
		}
		
		// realAndroid pulls the version out of the fingerprint; a missing property comes back from
		// readBuild as "none", which realAndroid turns into "Error!".
		stockandroid.setText(realAndroid(readBuild("/system/build.prop", "ro.build.fingerprint")));
		stockmodel.setText(readBuild("/system/build.prop", "ro.product.model"));
		stocksim.setText(readBuild("/system/build.prop", "persist.gemini.sim_num"));
		
		
		
		// Spinner entries are the public fields of R.raw whose names start with "mt", followed by
		// the custom .txt names with their extension kept.
		List<String> list = new ArrayList<String>();
		Field[] fields = R.raw.class.getFields();
		for (int count = 0; count < fields.length; count++) {
			String field = fields[count].getName();
			if (field.startsWith("mt")) {
				list.add(fields[count].getName());
			}
		}
		
		File custom = new File(SDFolder);
		if (custom.exists()) {
			String[] chip = custom.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return (filename.endsWith(".txt"));
				}
			});
			for (int i = 0; i < chip.length; i++) {
				list.add(chip[i]);
			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		method.setAdapter(dataAdapter);

		portzip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFileChooser(true);
			}
		});

		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Zip != null) {

					StatFs stat = new StatFs(Environment
							.getExternalStorageDirectory().getPath());
					// Each factor is cast to double before multiplying, so a large card can't
					// overflow an int product.
					double sdAvailSize = (double) stat.getAvailableBlocks()
							* (double) stat.getBlockSize();

					double ROMSize = 0;

					try {
						ZipFile zf = new ZipFile(Zip);
						Enumeration<? extends ZipEntry> e = zf.entries();

						while (e.hasMoreElements()) {
							ZipEntry ze = e.nextElement();
							// Adds the uncompressed size of each entry, giving the unpacked size
							// of the ROM.
							ROMSize += ze.getSize();
						}
						zf.close();
					} catch (IOException ex) {
						System.err.println(ex);
					}

					// Needs room for two unpacked copies plus the ZIP itself; for a ZIP of 200 MB
					// holding 300 MB of files, more than 800 MB must be free.
					if (sdAvailSize > ((2 * ROMSize) + Zip.length())) {

						// Start and the ZIP chooser are disabled so a second port can't begin;
						// only portFailed re-enables them here.
						start.setClickable(false);
						start.setText("Porting ROM...");
						start.setEnabled(false);

						portzip.setEnabled(false);
						

						
						// The port runs off the UI thread; Looper.prepare gives this thread a
						// Looper, which any Handler created on it needs.
						new Thread(new Runnable() {
                            public void run() {

                        		// Each checked exception listed, and any RuntimeException, ends in
                        		// portFailed.
                        		try {
									Looper.prepare();
									PortROM myROM = new PortROM();
									// The spinner and checkbox values are read on the worker
									// thread at the moment the call is made.
									myROM.port(
											MainActivity.this,
											Zip,
											method.getSelectedItem()
													.toString(),
											kernel.isChecked(),
											signzip.isChecked(),
											mmcblk.isChecked(),
											fixboot.isChecked(),
											deleterom.isChecked());
								} catch (IOException e) {

									portFailed(e);
								} catch (IllegalArgumentException e) {

									portFailed(e);
								} catch (IllegalAccessException e) {

									portFailed(e);
								} catch (NoSuchFieldException e) {

									portFailed(e);
								} catch (InterruptedException e) {

									portFailed(e);
								} catch (ClassNotFoundException e) {

									portFailed(e);
								} catch (InstantiationException e) {

									portFailed(e);
								} catch (GeneralSecurityException e) {

									portFailed(e);
								} catch (RuntimeException e) {

									portFailed(e);
								}

                            }
                        }).start();
						

					} else {

						AlertDialog lowspace = new AlertDialog.Builder(
								MainActivity.this)
								.setTitle("Low Space")
								.setMessage(
										"Low Space on External Storage\n\nFree Space: "
												+ Math.round((sdAvailSize / 1024) / 1024)
												+ " MB\n\nRequired Space: "
												+ Math.round((ROMSize + ROMSize + Zip
														.length()) / 1024 / 1024)
												+ " MB").setNeutralButton(
										"OK", null).create();
						lowspace.show();

					}

				} else {

					AlertDialog noZIP = new AlertDialog.Builder(
							MainActivity.this).setTitle("No ZIP chosen")
							.setMessage("You have to choose a ZIP ROM to port!")
							.setNeutralButton("OK", null).create();
					noZIP.show();
				}

			}
		});
		
		
		
		// Shows the interstitial only if it has already finished loading by the end of onCreate.
		if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

	}
	

	@Override
	protected void onDestroy() {
		// Passing null removes every pending callback, which stops the self-reposting interstitial
		// runnable.
		adIn.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Called once in onCreate and again after each close, so a fresh interstitial is loading for
	 * the next five-minute tick.
	 */
	private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }
	

	/**
	 * Takes the part after the first colon of the third "/" field:
	 * "brand/product/device:4.4.2/KOT49H/1:user/release-keys" gives "4.4.2". Any input with too
	 * few fields, such as "none", gives "Error!".
	 */
	public String realAndroid(String fingerprint) {
		String s = "Error!";
		try {
			s = fingerprint.split("/")[2].split(":")[1];
		} catch (ArrayIndexOutOfBoundsException e) {
		
		}
		return s;
	}

	/**
	 * The extras set the start folder, forbid choosing folders and limit files to .zip; load picks
	 * SELECTION_MODE 1, otherwise 0.
	 */
	private void showFileChooser(boolean load) {
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", Environment
				.getExternalStorageDirectory().getPath());
		intent.putExtra("CAN_SELECT_DIR", false);
		intent.putExtra("FORMAT_FILTER", new String[] { "zip" });

		if (load) {
			intent.putExtra("SELECTION_MODE", 1);
		} else {
			intent.putExtra("SELECTION_MODE", 0);
		}
		startActivityForResult(intent, REQUEST_SAVE);
	}
	
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, final Intent data) {
		
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_SAVE) {
				System.out.println("Saving...");
			} else if (requestCode == REQUEST_LOAD) {
				System.out.println("Loading...");
			}

			// RESULT_PATH is the extra that FileDialog returns with the chosen path.
			Zip = new File(data.getStringExtra("RESULT_PATH"));
			portzip.setText(data.getStringExtra("RESULT_PATH"));

			


			try {
				
				// A ZIP without boot.img, system/build.prop and an updater-script is rejected, and
				// the chooser text is reset.
				if (!isROM(Zip)) {
					AlertDialog error = new AlertDialog.Builder(
							this)
							.setTitle("Errore")
							.setMessage("The ZIP file is not a ROM")
							.setPositiveButton("OK", null).create();
					error.show();
					Zip = null;
					portzip.setText("Choose ZIP file...");
					return;
				} else {
					
					// The ZIP's build.prop is copied to a temporary file in the cache folder so
					// readBuild can read it like the device's own file.
					File temp = File.createTempFile("build", "prop", getCacheDir());
					ExZIP(Zip, "system/build.prop", temp.getAbsolutePath());
					
	
					portchip.setText(readBuild(temp.getAbsolutePath(), "ro.mediatek.platform"));
					portandroid.setText(realAndroid(readBuild(temp.getAbsolutePath(), "ro.build.fingerprint")));
					portmodel.setText(readBuild(temp.getAbsolutePath(), "ro.product.model"));
					portsim.setText(readBuild(temp.getAbsolutePath(), "persist.gemini.sim_num"));

				}
				
			} catch (IOException e) {
				e.printStackTrace();
				Zip = null;
				portzip.setText("Choose ZIP file...");
			}

			
			
			
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Logger.getLogger("Logger").log(Level.WARNING, "File not selected");
		}
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * Reads entries in order and copies only the first one whose name ends with file; matching by
	 * suffix means "x/system/build.prop" also counts. Reading stops once that entry is written.
	 */
	public void ExZIP(File Zip, String file, String outfile)
			throws ZipException, IOException {
		byte[] buffer = new byte[1024];
		boolean found = false;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(
				Zip.getAbsoluteFile()));
		while (found == false) {
			ZipEntry ze = zis.getNextEntry();
			if (ze.getName().endsWith(file)) {
				int len;
				File out = new File(outfile);
				FileOutputStream fos = new FileOutputStream(out);
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				found = true;
			}
		}
		zis.close();
	}
	
	/**
	 * A content URI is resolved through its "_data" column, and a file URI through its path. Any
	 * other scheme, an empty cursor or any exception during the query returns null.
	 */
	public static String getPath(Context context, Uri uri)
			throws URISyntaxException {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(uri, projection,
						null, null, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {

			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		return null;
	}
	
	/**
	 * A ZIP counts as a ROM only if all three suffixes are found. The else-if chain lets one entry
	 * set at most one flag.
	 */
	public boolean isROM(File Zip) throws ZipException, IOException {

		ZipFile zipFile = new ZipFile(Zip.getAbsoluteFile());
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		boolean hasBoot = false;
		boolean hasBuild = false;
		boolean hasScript = false;

		while (entries.hasMoreElements()) {

			ZipEntry entry = entries.nextElement();

			if (entry.getName().endsWith("boot.img")) {
				hasBoot = true;
			} else if (entry.getName().endsWith("system/build.prop")) {
				hasBuild = true;
			} else if (entry.getName().endsWith("META-INF/com/google/android/updater-script")) {
				hasScript = true;
			}

		}
		zipFile.close();

		return hasBoot && hasBuild && hasScript;
	}
	

	/**
	 * Returns the value of the last line whose key equals get, or "none" if no line matches or the
	 * file can't be opened. Any line containing "#" is skipped, even if the "#" is only in the
	 * value. A line must split into exactly two parts: "a=b=c" is skipped, and "a=" is skipped
	 * because split drops the trailing empty part.
	 */
	public String readBuild(String prop, String get) {

		String det = "none";

		try {

			FileInputStream str = new FileInputStream(new File(prop));
			InputStreamReader inputStreamReader = new InputStreamReader(str);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);

			String read;
			while ((read = bufferedReader.readLine()) != null) {
				if (read.contains("#")) {

				} else {
					String out[] = read.split("=");
					if (out.length == 2) {
						if (out[0].equals(get)) {
							det = out[1];
						}
					}
				}
			}

			str.close();

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}

		return det;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_exit) {

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only builds the dialog; the caller decides when to show it.
	 */
	public AlertDialog error() {

		AlertDialog error = new AlertDialog.Builder(MainActivity.this)
				.setTitle("Error while executing")
				.setMessage(
						"It seems something has blocked the application.\n\nCheck your parameters!")
				.setNeutralButton("OK", null).create();

		return error;
	}

	/**
	 * Logs why a port stopped, shows error() and gives Start and the ZIP chooser back.
	 */
	void portFailed(Exception e) {
		e.printStackTrace();
		// portFailed is called from the worker thread, so the dialog and button changes are posted
		// to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				error().show();
				start.setText(R.string.start);
				start.setClickable(true);
				start.setEnabled(true);
				portzip.setEnabled(true);
			}
		});
	}
	
	/**
	 * Deletes depth-first, children before their parent. It returns false at the first child that
	 * can't be deleted and leaves the rest in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	
	/**
	 * Reads up to noBytes bytes starting at offset with a single read call into a zero-filled
	 * array.
	 */
	private byte[] readByteBlock(File file, int offset, int noBytes)
			throws IOException {
		byte[] result = new byte[noBytes];

		RandomAccessFile in = new RandomAccessFile(file, "r");
		in.seek(offset);
		in.read(result);
		in.close();

		return result;
	}

	/**
	 * Bytes are written from last to first, which reads a little-endian value: the bytes 34 12
	 * give "1234".
	 */
	public String readHexBlock(File file, int offset, int noBytes)
			throws IOException {
		byte[] bytes = readByteBlock(file, offset, noBytes);

		StringBuilder sb = new StringBuilder();
		for (int i = bytes.length - 1; i >= 0; i--) {
			sb.append(String.format("%02X", bytes[i]));
		}

		return sb.toString();
	}

	/**
	 * Parses the hex as base 16, so "1234" gives 4660. parseInt throws NumberFormatException for
	 * values above 7FFFFFFF, so only values below that fit.
	 */
	public int readIntBlock(File file, int offset, int noBytes)
			throws IOException {
		return Integer.parseInt(readHexBlock(file, offset,
				noBytes).trim(), 16);
	}
	
	
	/**
	 * Passes one string through publishProgress so status is set on the UI thread.
	 */
	class UpdateStatus extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			publishProgress(params[0]);
			return params[0];
		}

		@Override
		protected void onProgressUpdate(String... values) {
			status.setText(values[0]);
		}
	}
	
	/**
	 * params[0] must be a whole-number percentage string and params[1] the text shown under the
	 * bar; a non-numeric percentage throws in onProgressUpdate.
	 */
	class UpdateStatusBar extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			publishProgress(params[0], params[1]);
			return params[0];
		}

		@Override
		protected void onProgressUpdate(String... par) {

			int prg = Integer.valueOf(par[0]);
			statusbar.setProgress(prg);
			statusbarpercent.setText(prg + "%");
			statustext.setText(par[1]);
		}
	}
	
	/**
	 * Deletes the folder given as the first parameter, with a non-cancelable dialog shown from
	 * onPreExecute until onPostExecute dismisses it.
	 */
	class Loading extends AsyncTask<String, String, String> {
	    private ProgressDialog progressDialog;
	    private Context context;

	    public Loading(Context con) {
	       context = con;
	    }

	    @Override
	    protected void onPreExecute() {

	    	// ProgressDialog.show already displays the dialog; the last argument makes it
	    	// indeterminate.
	    	progressDialog = ProgressDialog.show(context,"", "Cleaning old directories. Please wait...", true);
	       progressDialog.setCancelable(false);
	       progressDialog.show();
	    }

	    @Override
	    protected String doInBackground(String... params) {
	       
	    	deleteDir(new File(params[0]));
	    	
	    	return "finish";
	    }

	    @Override
	    protected void onPostExecute(String result) {

	       progressDialog.dismiss();
	    }

	}

}
