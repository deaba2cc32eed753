/*
 * Ports a ROM zip to the running device. port unzips the ROM into a tempROM folder and reads a
 * chipset script one path per line, copying each listed file or folder from the device's own
 * filesystem over the ROM's copy. It can then copy three runtime libraries, rewrite the
 * updater-script's partition numbers from /proc/emmc, and dump the boot image as root. It then
 * zips the tree to outROM, deletes the temp folder, and can sign the zip and delete the source.
 * Status and Statusbar report each stage, and readChipset depends on cxt, which port sets first.
 */
package itz.cod3r.mtkport;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class PortROM extends MainActivity {
	public static Context cxt;
	/**
	 * Default output path, replaced on every call to port.
	 */
	public static String outROM = Environment.getExternalStorageDirectory().getPath()+"/NewROM.zip";

	public void port (Context cx, File ROM, String chipset, boolean kernel, boolean sign, boolean block, boolean bootloop, boolean delete) throws IOException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException, ClassNotFoundException, InstantiationException, GeneralSecurityException {
		
		// readChipset resolves raw resources through cxt, so this must be set before the script is
		// opened.
		cxt = cx;
		
		// Output name joins the ROM's base name with the model from build.prop, spaces made
		// underscores: "CM11.zip" on model "My Phone" gives "CM11_My_Phone.zip".
		outROM = Environment.getExternalStorageDirectory().getPath()+"/"+FilenameUtils.getBaseName(ROM.getName())+"_"+(readBuild("/system/build.prop", "ro.product.model")).replace(" ", "_")+".zip";
		String outdir = Environment.getExternalStorageDirectory().getPath()+"/tempROM/";
		File tdir = new File(outdir);
		// Leftovers from an earlier run are cleared so they are not zipped into the new ROM.
		if (tdir.exists()) {
			deleteDir(tdir);
		}
		tdir.mkdir();
		
		Status("Unzipping ROM...");
		ZIP rom = new ZIP(ROM.getAbsolutePath(), tdir.getAbsolutePath()+"/");
		rom.unzip();
		Status("Making changes...");
		
		// The script is opened twice because a stream can be read only once: the second stream is
		// used just to count lines for the percentage.
		InputStream chipsetStream = readChipset(chipset);
		
		//count the script's lines for the progress bar
		BufferedReader countAll = new BufferedReader(new InputStreamReader(readChipset(chipset)));
		int LineMax = 0;
		while (true) {
			String tempLine = countAll.readLine();
			if (tempLine == null)
				break;
			LineMax++;
		}
		countAll.close();
		
		BufferedReader buf = new BufferedReader(new InputStreamReader(chipsetStream));
		int lineCount = 1;
		while (true) {
			String line = buf.readLine();
			if (line == null) break;
			
			// Backslashes become slashes, so script paths may use either separator.
			String Line = line.replace("\\", "/");
			
			boolean Delete;
			
			// A leading "-" asks that an existing ROM folder be emptied before the device's copy
			// goes in, so files absent on the device do not survive.
			if (Line.startsWith("-")) {
				Delete = true;
				Line = Line.substring(1);
			} else {
				Delete = false;
			}
			
			boolean Wild;
			
			// A trailing "*" makes the line a prefix match within its folder.
			if (Line.endsWith("*")) {
				Wild = true;
			} else {
				Wild = false;
			}
				
			final String Card = FilenameUtils.getBaseName(Line);
			String PathCard = "/"+FilenameUtils.getPath(Line);
			File systemf, ROMf;
			if (Wild) {
				//WILDCARD
				File dir = new File(PathCard);
				File[] foundFiles = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// For "system/lib/libfoo*", Card is "libfoo*" and PathCard "/system/lib/",
						// so every entry there starting with "libfoo" matches.
						return name.startsWith(Card.substring(0,Card.length()-1));
					}
				});
				// A folder that is missing on the device is skipped, as for plain paths.
				if (foundFiles == null) foundFiles = new File[0];
			  
				for (File wMods : foundFiles) {
					// Each match lands at the same absolute path under tdir, e.g.
					// tdir+"/system/lib/libfoo.so".
					portFiles(wMods, new File(tdir.getAbsolutePath()+wMods.getAbsolutePath()));
				}
			} else {
				// Script paths are relative; the device copy is read from the root and the ROM
				// copy from tdir.
				systemf = new File("/"+Line);
				ROMf = new File(tdir.getAbsolutePath()+"/"+Line);
					
				if (systemf.exists()) {
					if (ROMf.isDirectory() & Delete) { // if it's a folder
						deleteDir(ROMf); //delete ROM's version
						ROMf.mkdirs(); //create necessary folders
					}
					portFiles(systemf, ROMf);
				}
				
				Statusbar(Math.round(100f*lineCount/LineMax), "Copying "+Line+" ...");
				Thread.sleep( 100);
			}
			
			lineCount++;	
		}
		buf.close();
		chipsetStream.close();
		
		if (bootloop) { 
			Statusbar(100, "Fixing bootloop...");
			// Replaces these three libraries in the ROM with the device's own.
			portFiles(new File("/system/lib/libandroid_runtime.so"), new File(tdir.getAbsolutePath()+"/system/lib/libandroid_runtime.so"));
			portFiles(new File("/system/lib/libandroid_servers.so"), new File(tdir.getAbsolutePath()+"/system/lib/libandroid_servers.so"));
			portFiles(new File("/system/lib/libmedia_jni.so"), new File(tdir.getAbsolutePath()+"/system/lib/libmedia_jni.so"));
		}
		
		if (block) {
			Status("Changing mount partitions");
			//read /proc/emmc and update the updater script
			Process p = Runtime.getRuntime().exec("cat /proc/emmc");
			BufferedReader buf2 = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			// A partition not found in /proc/emmc keeps number 0.
			int systemp = 0, datap = 0, cachep = 0;
			String systemn = "", datan = "", cachen = "";
			
			while (true) {
				String line = buf2.readLine();
				if (line == null) break;
			    // The number is the first field's part after "_" minus its first character:
			    // "emmc_p5" gives 5.
			    if (line.contains("android")) {systemp = Integer.parseInt(line.split(":")[0].split("_")[1].substring(1));}
			    else if (line.contains("usrdata")) {datap = Integer.parseInt(line.split(":")[0].split("_")[1].substring(1));}
			    else if (line.contains("cache")) {cachep = Integer.parseInt(line.split(":")[0].split("_")[1].substring(1));}
			}
			buf2.close();
			
			File thescript = new File(outdir+"META-INF/com/google/android/updater-script");
			
		    BufferedReader uscript = new BufferedReader(new InputStreamReader(new FileInputStream(thescript)));
		    StringBuilder theout = new StringBuilder();
		    while (true) {
		    	String scriptLine = uscript.readLine();
		    	if (scriptLine == null) break;
		    	// First pass records which mmcblk0 partition numbers the ROM mounts; the last
		    	// match on any line wins.
		    	if (scriptLine.contains("mmcblk0")) {
		    		//partition numbers the ROM's script mounts for each mount point
			    	Matcher systemMatcher = Pattern.compile("(?<=/dev/block/mmcblk0p)(\\d+)(?=\", \"/system\")").matcher(scriptLine);
		            while (systemMatcher.find()) systemn = systemMatcher.group();
		            Matcher dataMatcher = Pattern.compile("(?<=/dev/block/mmcblk0p)(\\d+)(?=\", \"/data\")").matcher(scriptLine);
		            while (dataMatcher.find()) datan = dataMatcher.group();
		            Matcher cacheMatcher = Pattern.compile("(?<=/dev/block/mmcblk0p)(\\d+)(?=\", \"/cache\")").matcher(scriptLine);
		            while (cacheMatcher.find()) cachen = cacheMatcher.group();
		    	}
		    	theout.append(scriptLine+"\n");
		    }
		    uscript.close();
		    BufferedWriter writeu = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(thescript)));
		    
		    // Second pass swaps the ROM's numbers for the device's, testing system, then data,
		    // then cache, so a line is rewritten for one mount point only.
		    for(String lined :  theout.toString().split("\n")) {
		    	if (lined.contains("mmcblk0p")) {
		    		if (lined.contains("system")) {lined = lined.replace("mmcblk0p"+systemn, "mmcblk0p"+systemp);
		    		} else if (lined.contains("data")) {lined = lined.replace("mmcblk0p"+datan, "mmcblk0p"+datap);
		    		} else if (lined.contains("cache")) {lined = lined.replace("mmcblk0p"+cachen, "mmcblk0p"+cachep);}
		    	}
		    	writeu.write(lined); writeu.newLine();
		    }
		    writeu.close();
		}
		
		//boot.img
		if (kernel) {
			Status("Porting boot.img");
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			// As root, dd copies one 6291456-byte block from /dev/bootimg into tdir/boot.img.
			os.writeBytes("dd if=/dev/bootimg of="+tdir.getAbsolutePath()+"/boot.img bs=6291456 count=1\n");
			os.writeBytes("exit\n");
			os.flush();
			// Waiting for the shell ensures boot.img is complete before zipping.
			p.waitFor();
		}
		
		Status("Zipping ROM...");
		// Same ZIP helper as the unzip, now with outROM as the archive and tdir as the source.
		ZIP myNewROM = new ZIP(outROM, tdir.getAbsolutePath()+"/");
		myNewROM.zip();
		
		// The temp tree is removed before signing, which needs only the archive.
		deleteDir(new File(tdir.getAbsolutePath()));
		
		if (sign) {
			Status("Signing ROM...");
			myNewROM.sign();
		}
		if (delete) {
			Status("Deleting ROM Source...");
			ROM.delete();
		}
		Status("FINISHED! Rom saved at\n"+outROM);
	}
	
	//For Update Status
	public void Status(String... st)
	{
		// All parts are joined with no separator into a single message.
		String out = "";
		for(int i=0; i<st.length; i++)
		  	out += st[i];
		
		UpdateStatus upd = new UpdateStatus();
		// doInBackground is called directly, so it runs on the calling thread.
		upd.doInBackground(out);
	}
	public void Statusbar(int percent, String out) {
		UpdateStatusBar upd = new UpdateStatusBar();
		upd.doInBackground(String.valueOf(percent), out);
	}
	
	//For Listing files (public)
	public static void listf(String directoryName, ArrayList<String> files) {
	    File directory = new File(directoryName);
	    /* get all the files from a directory */
	    File[] fList = directory.listFiles();
	    // Depth-first, adding absolute paths of regular files only; folders are descended into,
	    // not listed.
	    for (File file : fList) {
	        if (file.isFile()) {
	            files.add(file.getAbsolutePath());
	        } else if (file.isDirectory()) {
	            listf(file.getAbsolutePath(), files);
	        }
	    }
	}
	
	//For Deleting a folder and its contents
	public static boolean deleteDir(File dir) {
	    // Children go first, since a folder must be empty to delete; the first failure stops the
	    // walk and returns false.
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
	
	//Read chipset script
	public InputStream readChipset (String chipset) throws FileNotFoundException  {
		InputStream out;
		// A name ending ".txt" is read from SDFolder; any other name is looked up as a raw
		// resource of this package, e.g. "mt6589" as raw/mt6589.
		if (chipset.endsWith(".txt")) {
			out = new FileInputStream(SDFolder+chipset);
		} else {
			out = cxt.getResources().openRawResource(cxt.getResources().getIdentifier(chipset, "raw", cxt.getPackageName()));
		}
		return out;
	}
	
	//For Copying Files
	public static byte[] BUFFER = new byte[2048];
	public void portFiles (File start, File end) throws IOException {
		// Parent folders are made even when start does not exist.
		end.getParentFile().mkdirs();
		if (start.exists()) {
			if (!start.isDirectory()) { //if it's a file
				InputStream in = new FileInputStream(start);
				OutputStream out = new FileOutputStream(end);
				 
				// Transfer bytes from in to out
				while (true) {
					int len = in.read(BUFFER);
					if (len <= 0) break;
					out.write(BUFFER, 0, len);
				}
				in.close();
				out.close();
			} else { //if it's a folder
				end.mkdirs(); //create the necessary folders
				// copyFolder walks the tree and calls back here for each file, so files are copied
				// one by one.
				copyFolder(start, end);
			}
		} 
	}
	public void copyFolder(File sourceFolder, File destinationFolder) throws IOException
	{
	  //Check if sourceFolder is a directory or file
	  //If sourceFolder is file; then copy the file directly to new location
	  if (sourceFolder.isDirectory()) 
	  {
	    //Verify if destinationFolder is already present; If not then create it
	    if (!destinationFolder.exists()) 
	    {
	      destinationFolder.mkdirs();
	    }
	     
	    //Get all files from source directory
	    String files[] = sourceFolder.list();
	     
	    //Iterate over all files and copy them to destinationFolder one by one
	    for (String file : files) 
	    {
	      File srcFile = new File(sourceFolder, file);
	      File destFile = new File(destinationFolder, file);
	       
	      //Recursive function call
	      copyFolder(srcFile, destFile);
	    }
	  }
	  else
	  {
	    // An existing destination file is deleted before its replacement is copied in.
	    if (destinationFolder.exists()) {
	    	destinationFolder.delete();
	    }
	    portFiles(sourceFolder.getAbsoluteFile(), destinationFolder.getAbsoluteFile());
	  }
	}
	
	/**
	 * Only the last path component is tested: the parent is canonicalized first, so canon differs
	 * from its canonical form only when the name itself is a link. /a/link pointing to /b/t gives
	 * /b/t, unequal to /a/link, so true.
	 */
	public static boolean isSymlink(File file) throws IOException {
	    if (file == null)
	        throw new NullPointerException("File must not be null");
	    File canon;
	    if (file.getParent() == null) {
	        canon = file;
	    } else {
	        File canonDir = file.getParentFile().getCanonicalFile();
	        canon = new File(canonDir, file.getName());
	    }
	    return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
	}
}
