package itz.cod3r.mtkport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kellinwood.security.zipsigner.ZipSigner;

/**
 * Holds one archive path and one directory, used both for unzipping and for zipping.
 */
public class ZIP extends MainActivity {

	private String zFile;
	private String path;
	
	public ZIP(String zip, String dest) {
		zFile = zip;
		path = dest;
	}

	public void unzip() throws IOException {
		UpdateStatusBar up = new UpdateStatusBar();
		ZipFile zipFile = new ZipFile(zFile);
 
		File targetDir = new File(path);
		String basePath = targetDir.getCanonicalPath();
 
		Enumeration<? extends ZipEntry> files = zipFile.entries();
 
		FileOutputStream fos = null;
		while (files.hasMoreElements()) {
			try {
				ZipEntry entry = files.nextElement();
 
				InputStream eis = zipFile.getInputStream(entry);
				byte[] buffer = new byte[1024];
 
				File f = new File(targetDir.getAbsolutePath() + File.separator + entry.getName());
				String entryPath = f.getCanonicalPath();
				// The canonical-path check rejects entries such as "../x" that would land outside
				// the target. The catch below logs this and passes it on, which stops the unzip.
				if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
 
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				} else {
					f.getParentFile().mkdirs();
					f.createNewFile();
				}
 
				fos = new FileOutputStream(f);
 
				while (true) {
					int bytesRead = eis.read(buffer);
					if (bytesRead == -1) {
						break;
					}
					fos.write(buffer, 0, bytesRead);
				}
				// Unzipping always reports 0%, so only the text changes.
				up.doInBackground("0", "Unzipping "+entry.getName()+" ...");
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
		zipFile.close();
	}
	
	/**
	 * populateFilesList() fills this with regular files only, so empty directories get no entry.
	 */
	List<String> filesListInDir = new ArrayList<String>();
	public void zip() throws ClassNotFoundException, IllegalAccessException, InstantiationException, IOException, GeneralSecurityException {
		UpdateStatusBar up = new UpdateStatusBar();
		try {
			File dir = new File(path);
			//get the list of files in the source folder
			populateFilesList(dir);
			
			FileOutputStream fos = new FileOutputStream(zFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			
			int i = 1;
			for(String filePath : filesListInDir){
				//for each file, get only the subdir/filename from the absolute path and use as ZipEntry name
				System.out.println("Zipping " + filePath);
				// For dir "/sdcard/tempROM", "/sdcard/tempROM/system/build.prop" becomes
				// "system/build.prop".
				ZipEntry ze = new ZipEntry(filePath.substring(dir.getAbsolutePath().length()+1, filePath.length()));
				zos.putNextEntry(ze);
				//read the file and write to ZipOutputStream
				FileInputStream fis = new FileInputStream(filePath);
				
				// transfer bytes from the file to the ZIP file
				byte[] buffer = new byte[1024];
				while (true) {
					int len = fis.read(buffer);
					if (len <= 0)
						break;
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();

				// close the InputStream
				fis.close();
				// For example, the 3rd of 12 files shows 25%.
				up.doInBackground(String.valueOf(Math.round(100f*i/filesListInDir.size())), "Zipping "+ze.getName()+"...");
				i++;
			}
			zos.close();
			fos.close();
		} catch (IOException e) {
			// Errors are logged and passed on, so the caller does not sign or keep a broken archive.
			e.printStackTrace();
			throw e;
		}
	}

	private void populateFilesList(File dir) throws IOException {
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile())
				filesListInDir.add(file.getAbsolutePath());
			else
				populateFilesList(file);
		}
	}
	
	public void sign() {
		UpdateStatusBar up = new UpdateStatusBar();
		up.doInBackground("100", "Signing "+zFile+"...");
		// Splits on the last dot, so "/sdcard/A_B.zip" becomes "/sdcard/A_B-signed.zip". That file
		// then replaces the original, so the zFile path is kept.
		String newout = zFile.split("\\.(?=[^\\.]+$)")[0]+"-signed.zip";
		try {
			ZipSigner signer = new ZipSigner();
			signer.setKeymode("testkey");
			signer.signZip(zFile, newout);
			(new File(zFile)).delete();
			(new File(newout)).renameTo(new File(zFile));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}
}
