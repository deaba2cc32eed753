/*
 * Runs MainActivity under Robolectric through launch, choosing a ROM ZIP, the space check and
 * whole ports, then checks what the screen, the dialogs and the output ZIP show. Each test builds
 * its inputs in external storage with rom or zip, picks one through choose, and starts with start,
 * which first registers enough free space. The port runs off the main thread, so waitForPort and
 * assertFailed pump the main looper through idleUntil until the status text or the Start button
 * shows the end. Every launch reads /system/build.prop, so a test that rewrites it puts its bytes
 * back.
 */
package itz.cod3r.mtkport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lamerman.FileDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Each job through MainActivity as Robolectric starts it, on the stand-in phone that
 * stubs/device/bin/java binds onto /system, /proc/emmc and /dev/bootimg.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Path of the updater script inside a ROM: one of the three entries a ZIP needs to count as a
	 * ROM, and the file the mmcblk option rewrites.
	 */
	private static final String SCRIPT = "META-INF/com/google/android/updater-script";

	@Test
	public void launchShowsThePhoneAndListsBuiltInThenCustomMethods() throws Exception {
		// A .txt file in MainActivity.SDFolder is listed as a custom method under its file name;
		// notes.md shows that other extensions are not listed.
		FileUtils.writeStringToFile(new File(MainActivity.SDFolder, "custom.txt"), "system/etc/vold.fstab\n",
				"UTF-8");
		FileUtils.writeStringToFile(new File(MainActivity.SDFolder, "notes.md"), "not a method\n", "UTF-8");

		MainActivity activity = launch();

		// With no ROM chosen, the stock fields come from the phone's /system/build.prop; the same
		// keys in a ROM's build.prop fill the port fields.
		assertEquals("MT6572", text(activity, R.id.stockchip));
		assertEquals("4.4.2", text(activity, R.id.stockandroid));
		assertEquals("MTK Phone", text(activity, R.id.stockmodel));
		assertEquals("2", text(activity, R.id.stocksim));
		List<String> methods = methods(activity);
		// The built-in method comes first and custom files after it, so the Spinner's default
		// selection, position 0, is the built-in one.
		assertEquals("mt6572", methods.get(0));
		assertTrue(methods.indexOf("custom.txt") > 0);
		assertFalse(methods.contains("notes.md"));
		// Neither the not-MTK alert nor the cleanup progress dialog appears when the phone is MTK
		// and no tempROM is left over.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void launchOnAPhoneThatIsNotMtkFinishesAfterTheDialog() throws Exception {
		File prop = new File("/system/build.prop");
		// Kept so the finally block can restore the file for later tests.
		byte[] phone = Files.readAllBytes(prop.toPath());
		try {
			// With only a model line left, the launch finds none of the MTK values it reads and
			// shows the alert below.
			FileUtils.writeStringToFile(prop, "ro.product.model=Other Phone\n", "UTF-8");
			MainActivity activity = launch();

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("No MTK Device", shadowOf(dialog).getTitle().toString());
			assertFalse(shadowOf(dialog).isCancelable());
			// The alert alone doesn't finish the activity; finishing waits for the dialog to
			// close, and idle() runs the main-looper work that closing posts.
			assertFalse(activity.isFinishing());
			dialog.dismiss();
			idle();
			assertTrue(activity.isFinishing());
		} finally {
			Files.write(prop.toPath(), phone);
		}
	}

	@Test
	public void launchDeletesAnOldTempRomBehindAProgressDialog() throws Exception {
		// tempROM is the port's working folder (the built-in port test checks it is gone
		// afterwards); one left from an earlier run is removed at launch.
		File temp = new File(Environment.getExternalStorageDirectory(), "tempROM");
		FileUtils.writeStringToFile(new File(temp, "system/lib/old.so"), "old", "UTF-8");

		launch();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertEquals("Cleaning old directories. Please wait...",
				shadowOf((ProgressDialog) dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		// The deletion runs on another thread, so the looper is pumped for up to 10 seconds until
		// the dialog is gone.
		idleUntil(10000, () -> !dialog.isShowing());
		assertFalse(dialog.isShowing());
		assertFalse(temp.exists());
	}

	@Test
	public void exitFromTheMenuFinishes() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_exit));
		assertTrue(controller.get().isFinishing());
		// The timed interstitial goes with the activity.
		controller.destroy();
		idle();
		// After destroy and idle, a next scheduled time of zero means no delayed task is left on
		// the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void readsALittleEndianBlockWhole() throws Exception {
		File block = File.createTempFile("block", ".bin");
		// Offsets 0 to 6 hold 7f 01 00 00 00 02 0a.
		Files.write(block.toPath(), new byte[] { 0x7f, 0x01, 0x00, 0x00, 0x00, 0x02, 0x0a });
		MainActivity activity = launch();

		// Bytes 1 to 4 are 01 00 00 00; taken least significant first they give 1.
		assertEquals(1, activity.readIntBlock(block, 1, 4));
		// Bytes 5 and 6 are 02 0a; the hex string lists them last to first in uppercase, giving
		// "0A02".
		assertEquals("0A02", activity.readHexBlock(block, 5, 2));
		// Bytes 7f 01 00 00 give "0000017F": each byte keeps two digits, so leading zeros stay.
		assertEquals("0000017F", activity.readHexBlock(block, 0, 4));
	}

	@Test
	public void chooseZipReadsARomAndRejectsAZipThatIsNotOne() throws Exception {
		MainActivity activity = launch();
		// All entries sit under "rom/", so the three ROM entries must also be found below a shared
		// leading folder.
		File rom = zip("prefixed.zip", "rom/boot.img", "ROM boot", "rom/system/build.prop", romProp(),
				"rom/" + SCRIPT, "ui_print(\"rom\");\n");

		Intent chooser = choose(activity, rom);
		// The chooser is FileDialog, opening at the external storage root.
		assertEquals(FileDialog.class.getName(), chooser.getComponent().getClassName());
		assertEquals(Environment.getExternalStorageDirectory().getPath(),
				chooser.getStringExtra("START_PATH"));
		assertEquals(rom.getPath(), text(activity, R.id.portzip));
		// Each port field comes from one key of romProp: chip from ro.mediatek.platform, Android
		// from the version inside ro.build.fingerprint, model from ro.product.model, SIMs from
		// persist.gemini.sim_num.
		assertEquals("MT6582", text(activity, R.id.portchip));
		assertEquals("4.4.4", text(activity, R.id.portandroid));
		assertEquals("ROM Phone", text(activity, R.id.portmodel));
		assertEquals("1", text(activity, R.id.portsim));

		// A cancelled choice changes nothing.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(rom.getPath(), text(activity, R.id.portzip));

		// Each of the three entries is needed.
		String[][] lacking = { { "system/build.prop", SCRIPT }, { "boot.img", SCRIPT },
				{ "boot.img", "system/build.prop" } };
		for (String[] two : lacking) {
			choose(activity, zip("other.zip", two[0], romProp(), two[1], "x"));
			assertEquals("The ZIP file is not a ROM",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// A rejected ZIP resets the label to its prompt.
			assertEquals("Choose ZIP file...", text(activity, R.id.portzip));
		}
		// The valid ROM chosen before the rejected ones is dropped too, so Start finds no ZIP.
		activity.findViewById(R.id.start).performClick();
		assertEquals("No ZIP chosen",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void startWithTooLittleSpaceSaysHowMuchIsNeeded() throws Exception {
		MainActivity activity = launch();
		activity.findViewById(R.id.start).performClick();
		assertEquals("No ZIP chosen",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// 3 MB of entries need 6 MB and the ZIP's few bytes; 5 MB are free.
		choose(activity, rom("big.zip", "system/big.bin", new String(new char[3 << 20])));
		// ShadowStatFs counts 4096-byte blocks, so 1280 available blocks are 1280 × 4096 =
		// 5,242,880 bytes, the 5 MB the message shows.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1280, 1280);
		activity.findViewById(R.id.start).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Low Space", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("Free Space: 5 MB"));
		assertTrue(message, message.contains("Required Space: 6 MB"));
		// The port never starts: the button keeps its label and stays enabled.
		assertEquals("Start", text(activity, R.id.start));
		assertTrue(activity.findViewById(R.id.start).isEnabled());
	}

	// The three line forms of the built-in method
	@Test
	public void portWithTheBuiltInMethodCopiesThePhoneFiles() throws Exception {
		MainActivity activity = launch();
		File rom = rom("rom.zip");
		choose(activity, rom);
		List<String> statuses = new ArrayList<String>();
		// The listener catches every intermediate status, since each new text replaces the last.
		record(activity, statuses);

		start(activity);
		// While the port runs, the button shows its progress and is disabled against a second
		// start.
		assertEquals("Porting ROM...", text(activity, R.id.start));
		assertFalse(activity.findViewById(R.id.start).isEnabled());
		File out = waitForPort(activity);

		// The output sits beside the source, named from the ZIP's base name and the phone's model
		// with the space turned to an underscore: rom.zip and "MTK Phone" give rom_MTK_Phone.zip.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "rom_MTK_Phone.zip"), out);
		assertTrue(statuses.toString(), statuses.containsAll(Arrays.asList(
				"Unzipping ROM...", "Making changes...", "Zipping ROM...")));
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.statusbar)).getProgress());
		// The working folder is removed and, without deleterom, the source ZIP is kept.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "tempROM").exists());
		assertTrue(rom.exists());

		Map<String, String> ported = entries(out);
		// Entries the method doesn't name keep the ROM's bytes; copied phone files carry their
		// "phone's …" text.
		assertEquals("ROM boot.img", ported.get("boot.img"));
		assertEquals("ROM app", ported.get("system/app/Rom.apk"));
		assertEquals("phone's vold.fstab\n", ported.get("system/etc/vold.fstab"));
		// "-system/etc/firmware": the phone's folder replaces the ROM's whole.
		assertEquals("phone's modem.img\n", ported.get("system/etc/firmware/modem.img"));
		assertFalse(ported.containsKey("system/etc/firmware/rom_only.bin"));
		// wlan.ko is not in the ROM at all, so listed phone files are added as well as replaced.
		assertEquals("phone's wlan.ko\n", ported.get("system/lib/modules/wlan.ko"));
		// "system/lib/hw/audio*": every phone file with that prefix.
		assertEquals("phone's audio.primary.default.so\n", ported.get("system/lib/hw/audio.primary.default.so"));
		assertEquals("phone's audio_policy.default.so\n", ported.get("system/lib/hw/audio_policy.default.so"));
		// gralloc doesn't match the audio prefix, so the ROM's copy stays.
		assertEquals("ROM gralloc", ported.get("system/lib/hw/gralloc.default.so"));
		// Without fixboot and mmcblk, this library and the script stay as the ROM has them.
		assertEquals("ROM runtime", ported.get("system/lib/libandroid_runtime.so"));
		assertEquals(romScript(), ported.get(SCRIPT));
	}

	// The partition rewrite, bootloop fix, kernel, signing and deletion
	@Test
	public void portWithEveryOption() throws Exception {
		MainActivity activity = launch();
		File rom = rom("full.zip");
		choose(activity, rom);
		// Each click ticks one option, so all five are on for the port.
		for (int option : new int[] { R.id.kernel, R.id.signzip, R.id.mmcblk, R.id.fixboot, R.id.deleterom }) {
			activity.findViewById(option).performClick();
		}

		start(activity);
		File out = waitForPort(activity);

		Map<String, String> ported = entries(out);
		// fixboot copies these three phone libraries over the ROM's.
		assertEquals("phone's libandroid_runtime.so\n", ported.get("system/lib/libandroid_runtime.so"));
		assertEquals("phone's libandroid_servers.so\n", ported.get("system/lib/libandroid_servers.so"));
		assertEquals("phone's libmedia_jni.so\n", ported.get("system/lib/libmedia_jni.so"));
		// kernel replaces boot.img with the contents of the phone's /dev/bootimg.
		assertEquals(new String(Files.readAllBytes(new File("/dev/bootimg").toPath()), "UTF-8"),
				ported.get("boot.img"));
		// mmcblk rewrites the script's block devices: the ROM's p17 (system), p19 (data) and p18
		// (cache) become p3, p5 and p4.
		assertEquals(romScript().replace("mmcblk0p17", "mmcblk0p3").replace("mmcblk0p19", "mmcblk0p5")
				.replace("mmcblk0p18", "mmcblk0p4"), ported.get(SCRIPT));
		assertFalse(rom.exists());

		// Opening with verify set makes JarFile check signatures as entries are read.
		JarFile signed = new JarFile(out, true);
		int checked = 0;
		for (Enumeration<JarEntry> e = signed.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			// An entry's code signers are known only once its stream is read to the end, so each
			// entry is read whole first.
			IOUtils.toByteArray(signed.getInputStream(entry));
			// Only files directly in META-INF are unsigned; SCRIPT lies deeper and is checked like
			// any other entry.
			if (!entry.getName().matches("META-INF/[^/]+")) {
				assertTrue(entry.getName(), entry.getCodeSigners() != null);
				checked++;
			}
		}
		signed.close();
		// The three unchecked entries are the manifest and the .SF and .RSA files the signer adds.
		assertEquals(ported.size() - 3, checked);
	}

	@Test
	public void aCustomMethodDecidesWhatIsCopied() throws Exception {
		// The lines take the built-in forms: a trailing * takes every phone file with that prefix,
		// a plain path takes one file; libnone* matches no phone file, and the port still
		// finishes.
		FileUtils.writeStringToFile(new File(MainActivity.SDFolder, "mycustom.txt"),
				"system/lib/hw/gralloc*\nsystem/lib/none/libnone*\nsystem/etc/media_profiles.xml\n", "UTF-8");
		MainActivity activity = launch();
		int custom = methods(activity).indexOf("mycustom.txt");
		assertTrue(custom > methods(activity).indexOf("mt6572"));
		((Spinner) activity.findViewById(R.id.method)).setSelection(custom);
		choose(activity, rom("custom.zip"));

		start(activity);
		Map<String, String> ported = entries(waitForPort(activity));

		assertEquals("phone's gralloc.default.so\n", ported.get("system/lib/hw/gralloc.default.so"));
		assertEquals("phone's media_profiles.xml\n", ported.get("system/etc/media_profiles.xml"));
		// Files the built-in method would copy keep the ROM's bytes: a custom method replaces the
		// built-in list rather than adding to it.
		assertEquals("ROM vold", ported.get("system/etc/vold.fstab"));
		assertEquals("ROM audio", ported.get("system/lib/hw/audio.primary.default.so"));
	}

	// When a step fails, the port stops, says so and gives Start back, and no ZIP is lost
	@Test
	public void aFailedPortSaysSoAndLosesNoZip() throws Exception {
		MainActivity activity = launch();
		// deleterom is ticked so the test can show that a failed port keeps the source.
		activity.findViewById(R.id.deleterom).performClick();
		File rom = rom("taken.zip");
		choose(activity, rom);
		// A folder already has the output's name, so zipping fails.
		new File(Environment.getExternalStorageDirectory(), "taken_MTK_Phone.zip").mkdir();
		start(activity);
		assertFailed(activity);
		assertTrue(rom.exists());

		// A damaged entry stops the unzip.
		File damaged = rom("damaged.zip");
		byte[] bytes = Files.readAllBytes(damaged.toPath());
		String name = "system/app/Rom.apk";
		// ISO-8859-1 maps each byte to one char, so the string index of the name's first
		// occurrence, in its local header, is its byte offset; the byte just past the name is
		// overwritten with 0xFF.
		bytes[new String(bytes, "ISO-8859-1").indexOf(name) + name.length()] = (byte) 0xFF;
		Files.write(damaged.toPath(), bytes);
		choose(activity, damaged);
		start(activity);
		assertFailed(activity);

		// When signing fails, the unsigned ZIP stays.
		activity.findViewById(R.id.deleterom).performClick();
		activity.findViewById(R.id.signzip).performClick();
		choose(activity, rom("unsigned.zip"));
		// A folder with the signed output's name makes signing fail.
		new File(Environment.getExternalStorageDirectory(), "unsigned_MTK_Phone-signed.zip").mkdir();
		start(activity);
		// The port still reports success, and the ZIP it names is the unsigned one with the ROM's
		// entries intact.
		assertEquals("ROM app", entries(waitForPort(activity)).get(name));
	}

	/**
	 * setup() takes the activity through create, start, resume and visible.
	 */
	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idle() {
		// In Robolectric's paused looper mode posted work doesn't run on its own; idle runs all
		// that is due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done says so or the time is up, for work on other threads. */
	private static void idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
		// done is checked before each wait, so a condition already true returns at once; at the
		// time limit the loop ends quietly and the caller's assertion reports the failure.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			idle();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> methods(Activity activity) {
		Spinner method = activity.findViewById(R.id.method);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < method.getCount(); i++) {
			names.add(method.getItemAtPosition(i).toString());
		}
		return names;
	}

	/** Taps "Choose ZIP file..." and answers the chooser it starts with the given file. */
	private static Intent choose(MainActivity activity, File zip) {
		activity.findViewById(R.id.portzip).performClick();
		// Takes the intent the tap started for a result, so each call consumes one chooser start.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// receiveResult hands the answer to the activity's onActivityResult under that intent's
		// request code; RESULT_PATH is the key FileDialog returns.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("RESULT_PATH", zip.getPath()));
		return chooser;
	}

	private static void record(Activity activity, final List<String> statuses) {
		((TextView) activity.findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				statuses.add(s.toString());
			}
		});
	}

	/** Gives the port room on external storage and taps Start. */
	private static void start(Activity activity) {
		// 1 << 20 blocks of 4096 bytes is 4 GB free, room for any ZIP these tests build, and it
		// replaces any smaller figure registered earlier.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		activity.findViewById(R.id.start).performClick();
	}

	/** Waits for the port's worker to finish and returns the ZIP it names. */
	private static File waitForPort(Activity activity) throws Exception {
		String prefix = "FINISHED! Rom saved at\n";
		// Up to 60 seconds; the saved path follows the prefix in the status text.
		idleUntil(60000, () -> text(activity, R.id.status).startsWith(prefix));
		String status = text(activity, R.id.status);
		assertTrue(status, status.startsWith(prefix));
		return new File(status.substring(prefix.length()));
	}

	/** Waits for a failed port to give Start and the chooser back, and checks the error it shows. */
	private static void assertFailed(Activity activity) throws Exception {
		View start = activity.findViewById(R.id.start);
		// A failed port ends by enabling Start again, so that is what is waited for.
		idleUntil(60000, start::isEnabled);
		assertTrue(start.isEnabled() && activity.findViewById(R.id.portzip).isEnabled());
		assertEquals("Start", text(activity, R.id.start));
		assertEquals("Error while executing",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Shows the error came instead of a finished port, not after one.
		assertFalse(text(activity, R.id.status).startsWith("FINISHED"));
	}

	private static String romProp() {
		// These values all differ from the phone's, so the port fields prove they come from the
		// ZIP.
		return "ro.build.fingerprint=alps/rom/rom:4.4.4/KTU84P/1:user/release-keys\n"
				+ "ro.product.model=ROM Phone\nro.mediatek.platform=MT6582\npersist.gemini.sim_num=1\n";
	}

	private static String romScript() {
		// p17, p19 and p18 are the devices portWithEveryOption expects mmcblk to rewrite.
		return "mount(\"ext4\", \"EMMC\", \"/dev/block/mmcblk0p17\", \"/system\");\n"
				+ "format(\"ext4\", \"EMMC\", \"/dev/block/mmcblk0p17\", \"0\", \"/system\");\n"
				+ "package_extract_dir(\"system\", \"/system\");\n"
				+ "mount(\"ext4\", \"EMMC\", \"/dev/block/mmcblk0p19\", \"/data\");\n"
				+ "mount(\"ext4\", \"EMMC\", \"/dev/block/mmcblk0p18\", \"/cache\");\n";
	}

	/** A ROM ZIP in external storage, with the given entries besides its own. */
	private static File rom(String name, String... more) throws Exception {
		// Pairs of entry name and content, as zip expects; the contents differ from the phone's
		// "phone's …" texts, so each output entry shows its source.
		String[] own = { "boot.img", "ROM boot.img", "system/build.prop", romProp(), SCRIPT, romScript(),
				"system/app/Rom.apk", "ROM app", "system/etc/vold.fstab", "ROM vold",
				"system/etc/firmware/rom_only.bin", "ROM firmware", "system/lib/hw/audio.primary.default.so",
				"ROM audio", "system/lib/hw/gralloc.default.so", "ROM gralloc",
				"system/lib/libandroid_runtime.so", "ROM runtime" };
		// more follows own, and ZipOutputStream throws a ZipException on a repeated name, so more
		// must hold only new names.
		String[] all = new String[own.length + more.length];
		System.arraycopy(own, 0, all, 0, own.length);
		System.arraycopy(more, 0, all, own.length, more.length);
		return zip(name, all);
	}

	private static File zip(String name, String... namesAndTexts) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// FileOutputStream truncates an existing file, so a reused name such as other.zip is
		// overwritten.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// Arguments alternate name and text; an odd count fails with
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndTexts[i]));
			out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return file;
	}

	private static Map<String, String> entries(File file) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		ZipFile zip = new ZipFile(file);
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			// Every entry is read as UTF-8 text, which holds for the text entries these tests
			// write.
			entries.put(entry.getName(), IOUtils.toString(zip.getInputStream(entry), "UTF-8"));
		}
		zip.close();
		return entries;
	}
}
