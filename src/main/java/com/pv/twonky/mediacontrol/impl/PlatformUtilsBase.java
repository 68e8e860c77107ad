/*
 * Installs and versions the server's data directory, and gives platform subclasses shared file
 * helpers while they supply zip unpacking, the installer version and the server-resource check.
 * installResourcesIfNeeded compares the number stored in a version file inside the data directory
 * with getInstallerVersion. On a mismatch it deletes the whole directory, recreates it, unpacks
 * the archives and records the new version. setDataDir must be called first, since every path is
 * built from mDataDir. Install failures are logged and reported through
 * MediaControlResult.setLastResult, not thrown to the caller.
 */
package com.pv.twonky.mediacontrol.impl;

import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public abstract class PlatformUtilsBase<CONTEXT> {

	static final String TAG = "PlatformUtils";

	public static final String SERVER_RESOURCES = "device_resources.zip";

	private String mDataDir;

	CONTEXT mContext;

	PlatformUtilsBase() {
	}

	public CONTEXT hostContext(Object context) {
		// Unchecked cast: because of erasure a wrong object type is not detected here, only later
		// where the result is used as a CONTEXT.
		return (CONTEXT) context; // cast to 'CONTEXT' type to be able to have methods declare CONTEXT as argument type.
	}

	public void setDataDir(String dataDir) {
		mDataDir = dataDir;
	}

	private String getVersionFile() {
		return getDataDir() + File.separator + "twonky_version.txt";
	}

	public String getDataDir() {
		return mDataDir;
	}

	protected void installResources() throws IOException, InterruptedException {
		Log.d(TAG, "Installing Resources.");

		// The cache directory is created before unpacking, so it exists even when the archives do
		// not contain it.
		createDir(mDataDir + "/db/cache");
		// The main archive is required: an IOException here propagates and makes
		// installResourcesIfNeeded return false.
		unpackZip("resources.zip", mDataDir);

		// The server archive is optional; any exception from it is only logged, and installation
		// continues without it.
		try {
			unpackZip(SERVER_RESOURCES, mDataDir);
			Log.d(TAG, "Server resources installed.");
		} catch (Exception e) {
			Log.d(TAG, "No server resources.");
		}
		
		new File(mDataDir, ".nomedia").createNewFile();  // prevent media scanning android dir

		// Runs the shell chmod command to limit the default ini file to owner read and write.
		Runtime.getRuntime().exec("chmod 600 " + mDataDir + File.separatorChar + "twonky-default.ini");
	}

	void onNetworkChanged() {
		Log.d(TAG, "onNetworkChanged, calling 'MediaControl.checkNetworkInterfaces()'");
		MediaControl.checkNetworkInterfaces();
	}

	public void startWifiMonitor(Object context) {
	}

	public void stopWifiMonitor() {
	}

	public boolean packageHasDtcp() {
		return false;
	}

	public boolean installResourcesIfNeeded() {


		if (!isInstalled()) {
			try {
				uninstallOldVersion(getDataDir());
				new File(getDataDir()).mkdirs();
				installResources();
				// The version is written last. The version file lives inside the directory that
				// uninstallOldVersion deletes, so any failure before this point leaves no version
				// recorded and the next call reinstalls.
				setInstalledVersion(getInstallerVersion());
			} catch (Exception e) {
				Log.e(TAG, "error installing server.", e);
				MediaControlResult.setLastResult(MediaControlResult.FAILED);
				return false;
			}
		}
		return true;
	}
	
	private boolean isInstalled() {
		int thisVersion = getInstallerVersion();
		int installedVersion = getInstalledVersion();
		Log.d(TAG, "Server version check: thisVersion=" + thisVersion + ", installedVersion=" + installedVersion + ".");
		// A missing or unreadable file gives -1 and a stored 0 gives 0, so both count as not
		// installed. Otherwise the numbers must match exactly, so an older installer version also
		// triggers a reinstall.
		if (installedVersion > 0) {
			return (installedVersion == thisVersion);
		}
		return false;
	}

	private int getInstalledVersion() {
		// Stays -1 if the file is missing, empty or not a number.
		int version = -1;

		File versionFile = new File(getVersionFile());

		if (versionFile.exists()) {

			FileInputStream fis = null;
			BufferedReader reader = null;
			try {
				fis = new FileInputStream(versionFile);
				reader = new BufferedReader(new InputStreamReader(fis), 128);
				String line = reader.readLine();
				if (line != null) {
					// Only the first line is parsed and it is not trimmed: "42" gives 42, while
					// "42 " throws NumberFormatException, which is caught below.
					version = Integer.parseInt(line);
				}
			} catch (Exception e) {
				setError(MediaControlResult.FAILED, "Error reading version file.");
			} finally {

				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException ex) {
					setError(MediaControlResult.FAILED, "Error closing version file.");
				}

				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException ex) {
					setError(MediaControlResult.FAILED, "Error reading version file stream.");
				}
			}
		}
		return version;
	}

	protected void setInstalledVersion(int version) throws IOException {

		// Overwrites the file with just the number and no newline, which getInstalledVersion reads
		// back as its first line.
		BufferedWriter out = new BufferedWriter(new FileWriter(getVersionFile()));
		out.write(Integer.toString(version));
		out.close();
		Log.d(TAG, "Set installed server version to " + version + ".");
	}

	/*
	 * Creates a file from a stream. Will create directories if needed.
	 */
	protected void writeFile(InputStream is, String fileName, String dataDir) throws IOException {

		byte[] buffer = new byte[4096];

		// A name ending in '/' is treated as a directory, and no file is written.
		String filePath = dataDir + "/" + fileName;

		// Create directory
		if (filePath.endsWith("/")) {
			Log.v(TAG, "Creating directory: " + filePath);
			createDir(filePath);
			return;
		}

		// Create parent dir if necessary
		createDir(filePath.substring(0, filePath.lastIndexOf('/')));

		Log.v(TAG, "Creating file: " + filePath);
		OutputStream os = new FileOutputStream(filePath);

		int n;
		// Copies until read returns -1 at end of stream; the input stream is left open for the
		// caller.
		while ((n = is.read(buffer)) > 0) {
			os.write(buffer, 0, n);
		}
		os.close();
	}

	abstract void unpackZip(String fileName, String dataDir) throws IOException;

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. It returns false at
	 * the first child that cannot be removed. A plain file goes straight to delete.
	 */
	protected boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					Log.d(TAG, "Deleting directory: " + dir);
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/*
	 * Will create a directory. All non-existent ancestor directories are automatically created.
	 */
	public void createDir(String path) {

		File dir = new File(path);

		if (dir.exists() && dir.isDirectory()) {
			Log.d(TAG, "Directory already exists: " + path);
		} else if (dir.mkdirs()) {
			Log.d(TAG, "Created directory: " + path);
		} else {
			Log.d(TAG, "Did not need to create directory: " + path);
		}
	}

	protected void uninstallOldVersion(String dataDir) {
		Log.d(TAG, "Removing old server files.");

		// The result of deleteDir is ignored, so leftover files do not stop installation.
		deleteDir(new File(dataDir));
	}

	protected abstract int getInstallerVersion();

	/**
	 * Records the result code without throwing, so getInstalledVersion continues and returns its
	 * default.
	 */
	void setError(MediaControlResult error, String errorMessage) {
		Log.e(TAG, errorMessage);
		MediaControlResult.setLastResult(error);
	}

	public abstract boolean hasServerResources();

}
