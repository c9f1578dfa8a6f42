/*
 * Builds small images in a fresh temp folder, writes an Export.csv beside them, runs ImageTagger
 * over the folder through tag(), and then checks the metadata with the exiftool program, the log
 * text, or the files the tagger wrote. Each test enables the settings it needs, and resetSettings
 * restores the defaults after each test. The tests cover JPEG, FFF and IIQ images, EIP zip
 * packages, GPS references and recursion into subfolders.
 */
package com.jalvifen.photoannotator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tags small images made in a temp folder from a CSV the test writes, and reads back with exiftool
 * what landed in them.
 */
class ImageTaggerTest {
	
	/**
	 * Header for the rows passed to csv(): each row has seven fields, and the last two are left
	 * empty when a test has no shift values.
	 */
	static final String CSV_HEADER = "ReferenceCounter,Date,CameraModel,LensModel,Iso,HorizontalShift,VerticalShift\n";
	/**
	 * Suffix the tagger logs after "File: <name> ..." for a file it skips; the tests look for it
	 * with contains, so other log lines do not matter.
	 */
	static final String NOT_MATCHED = "no counter matching found or file type not supported!\n";
	
	/**
	 * Path of the sidecar entry inside an EIP zip; the EIP test writes this entry and cosEntry
	 * reads it back.
	 */
	static final String COS_ENTRY = "CaptureOne/Settings120/IMG_0031.IIQ.cos";
	
	@TempDir
	Path folder;
	
	/**
	 * Gets the tagger's log lines through tag(); JUnit makes a new test instance for each test by
	 * default, so logs are not shared between tests.
	 */
	private final StringBuilder log = new StringBuilder();
	
	/**
	 * Settings changed in one test would otherwise carry into the next, so each test starts from
	 * the defaults.
	 */
	@AfterEach
	void resetSettings() throws BackingStoreException {
		AppHelper.preferencesResetToDefault();
	}
	
	/**
	 * Writes an 8x8 all-black image in the given ImageIO format and creates parent folders first,
	 * so nested paths such as roll/R2_0012.jpg work.
	 */
	static void image(Path file, String format) throws IOException {
		Files.createDirectories(file.getParent());
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, file.toFile());
	}
	
	/**
	 * tag() reads Export.csv, so this file name must match; the path is returned for
	 * PhotoAnnotatorTest, which passes it to main.
	 */
	static Path csv(Path folder, String rows) throws IOException {
		return Files.writeString(folder.resolve("Export.csv"), CSV_HEADER + rows);
	}
	
	/**
	 * The named tags of a file as exiftool prints them with -args -n, one "-Name=value" a line.
	 */
	static String exiftool(Path file, String... tags) throws IOException, InterruptedException {
		// -n turns off exiftool's print conversion, so values come back raw (FocalLength=80,
		// ISO=400) and can be compared as exact strings.
		List<String> command = new ArrayList<>(List.of("exiftool", "-args", "-n"));
		for (String tag : tags) {
			command.add("-" + tag);
		}
		command.add(file.toString());
		// Error output is merged into the result, so any warning from exiftool makes an equality
		// assertion fail instead of being lost; a tag the file lacks prints nothing, which is why
		// an untouched image gives "".
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the process cannot stall on a full
		// pipe; trim removes the final newline.
		String output = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		return output;
	}
	
	static String cosEntry(Path eip) throws IOException {
		try (ZipFile zip = new ZipFile(eip.toFile())) {
			return new String(zip.getInputStream(zip.getEntry(COS_ENTRY)).readAllBytes());
		}
	}
	
	/**
	 * Export.csv is in the same folder as the images; the exact log asserted in the FFF test shows
	 * that the CSV produces no log line.
	 */
	private void tag() throws IOException {
		ImageTagger imageTagger = new ImageTagger(folder.toString(), folder.resolve("Export.csv").toString());
		imageTagger.setLogReceiverDelegate(log::append);
		imageTagger.doTag();
	}
	
	@Test
	void tagsJpegFilesMatchedByTheirLastDigits() throws Exception {
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_ISO, true);
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_CAMERA_MAKE, true);
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_LENS_FOCAL_LENGTH, true);
		// The counter "0012" matches R2_0012 and is written as 12 in Instructions, and "13"
		// matches R2_0013. The row "A1" is not numeric. R2_0099 has no row, cover.jpg has no
		// digits, and the long digit run in IMG_20260101123456 matches no counter, so these three
		// are logged as not matched.
		csv(folder, "0012,2024:05:01,Nikon: F3,Nikkor: 1.8/80,400,,\n"
			+ "13,2024:05:02,Canon: F-1,Canon: 70-210mm f4-5.6,100,,\n"
			+ "A1,2024:05:03,Nikon: F3,Nikkor: 1.8/80,100,,\n");
		image(folder.resolve("R2_0012.jpg"), "jpg");
		image(folder.resolve("R2_0013.jpg"), "jpg");
		image(folder.resolve("R2_0099.jpg"), "jpg");
		image(folder.resolve("cover.jpg"), "jpg");
		image(folder.resolve("IMG_20260101123456.jpg"), "jpg");
		
		tag();
		
		// Make is taken from the camera name before the colon and FocalLength from the lens name
		// after the slash; Instructions sums up the whole row.
		assertEquals("-Instructions=RefCounter: 12 | Date: 2024:05:01 | Camera: Nikon: F3 | Lens: Nikkor: 1.8/80 | ISO: 400\n"
			+ "-Make=Nikon\n-FocalLength=80\n-ISO=400",
			exiftool(folder.resolve("R2_0012.jpg"), "Instructions", "Make", "FocalLength", "ISO"));
		// The lens "Canon: 70-210mm f4-5.6" gives FocalLength 70, the first number of the range.
		assertEquals("-Make=Canon\n-FocalLength=70\n-ISO=100",
			exiftool(folder.resolve("R2_0013.jpg"), "Make", "FocalLength", "ISO"));
		// A file with no matching row gets no tags at all, so exiftool prints nothing for it.
		assertEquals("", exiftool(folder.resolve("R2_0099.jpg"), "Instructions", "ISO"));
		assertTrue(log.toString().contains("File: R2_0012.jpg ...tagged!\n"), log::toString);
		assertTrue(log.toString().contains("File: R2_0099.jpg ..." + NOT_MATCHED), log::toString);
		assertTrue(log.toString().contains("File: cover.jpg ..." + NOT_MATCHED), log::toString);
		assertTrue(log.toString().contains("File: IMG_20260101123456.jpg ..." + NOT_MATCHED), log::toString);
	}
	
	@Test
	void takesGpsReferencesFromTheCoordinates() throws Exception {
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_GPS_LOCATION, true);
		// These columns differ from CSV_HEADER, so the file is written directly instead of through
		// csv().
		Files.writeString(folder.resolve("Export.csv"), "ReferenceCounter,Date,CameraModel,LensModel,Latitude,Longitude\n"
			+ "5,2024:05:01,Nikon: F3,Nikkor: 1.8/80,-33.5,-70.25\n");
		image(folder.resolve("R2_0005.jpg"), "jpg");
		
		tag();
		
		// Latitude -33.5 gives the reference S and longitude -70.25 gives W.
		assertEquals("-GPSLatitudeRef=S\n-GPSLongitudeRef=W", exiftool(folder.resolve("R2_0005.jpg"), "GPSLatitudeRef", "GPSLongitudeRef"));
	}
	
	@Test
	void tagsFffFilesIgnoringMinorErrors() throws Exception {
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_ISO, true);
		csv(folder, "7,2024:05:01,Hasselblad: 500C/M,Zeiss: 2.8/80,200,,\n");
		// The FFF image is really TIFF data, and X7 matches counter 7.
		image(folder.resolve("X7.fff"), "tiff");
		
		tag();
		
		assertEquals("-ISO=200", exiftool(folder.resolve("X7.fff"), "ISO"));
		// The whole log is compared, so this one line must be all the tagger reported.
		assertEquals("File: X7.fff ...tagged!\n", log.toString());
	}
	
	@Test
	void tagsIiqFilesAndWritesTheirShiftSidecar() throws Exception {
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_SHIFT_MOVEMENTS, true);
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_CAMERA_MAKE, true);
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_ISO, true);
		csv(folder, "21,2024:05:01,Phase One: XF,Schneider: 4.5/35,100,5,-3\n"
			+ "22,2024:05:01,Phase One: XF,Schneider: 4.5/35,100,5,-3\n");
		Path iiq = folder.resolve("CF000021.iiq");
		image(iiq, "tiff");
		// Both IIQ files share the same row values, but only CF000021 gets the white balance
		// levels below.
		image(folder.resolve("CF000022.iiq"), "tiff");
		// exiftool reports WB_RGBLevels from this XMP property, as it does from a camera's raw file.
		Path xmp = Files.writeString(folder.resolve("wb.xmp"), "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
			+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
			+ "<rdf:Description xmlns:pa=\"http://ns.jalvifen.com/photoannotator/test/\">"
			+ "<pa:WB_RGBLevels>1 2 3</pa:WB_RGBLevels></rdf:Description></rdf:RDF></x:xmpmeta>");
		// -overwrite_original stops exiftool from leaving a backup copy in the image folder.
		new ProcessBuilder("exiftool", "-overwrite_original", "-XMP<=" + xmp, iiq.toString()).start().waitFor();
		Files.delete(xmp);
		
		tag();
		
		assertEquals("-Make=Phase One\n-ISO=100", exiftool(iiq, "Make", "ISO"));
		// The sidecar goes into CaptureOne/Settings120 next to the image and is named after the
		// full image file name plus .cos.
		String cos = Files.readString(folder.resolve("CaptureOne/Settings120/CF000021.iiq.cos"));
		assertTrue(cos.contains("<E K=\"Camera_Make\" V=\"Phase One\" />"), cos);
		assertTrue(cos.contains("<E K=\"ISO\" V=\"100\" />"), cos);
		// The levels "1 2 3" from the metadata are written with semicolons.
		assertTrue(cos.contains("<E K=\"WhiteBalance\" V=\"1;2;3\" />"), cos);
		// The shift columns 5 and -3 are joined into one value, "5;-3".
		assertTrue(cos.contains("<E K=\"LensShiftXY\" V=\"5;-3\" />"), cos);
		// Without WB_RGBLevels in its metadata, the second file still gets its sidecar.
		assertTrue(Files.readString(folder.resolve("CaptureOne/Settings120/CF000022.iiq.cos")).contains("<E K=\"WhiteBalance\" V=\"null\" />"));
	}
	
	@Test
	void walksSubfoldersOnlyWhenRecursionIsOn() throws Exception {
		csv(folder, "12,2024:05:01,Nikon: F3,Nikkor: 1.8/80,400,,\n");
		Path nested = folder.resolve("roll/R2_0012.jpg");
		image(nested, "jpg");
		
		// Recursion is off by default, so the nested image stays untagged on this first run.
		tag();
		assertEquals("", exiftool(nested, "Instructions"));
		
		AppHelper.setPreferenceEnabled(AppPreferences.RECURSE_SUBFOLDERS, true);
		// The same folder and CSV, now with recursion on, reach roll/R2_0012.jpg.
		tag();
		assertTrue(exiftool(nested, "Instructions").startsWith("-Instructions=RefCounter: 12 | "));
	}
	
	@Test
	void rewritesTheCosEntriesOfEipPackages() throws Exception {
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_CAMERA_MAKE, true);
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_ISO, true);
		AppHelper.setPreferenceEnabled(AppPreferences.TAG_SHIFT_MOVEMENTS, true);
		AppHelper.setPreferenceEnabled(AppPreferences.RECURSE_SUBFOLDERS, true);
		csv(folder, "31,2024:05:01,Phase One: XF,Schneider: 4.5/35,100,5,-3\n");
		// A folder name with a space must reach the zip filesystem intact.
		Path eip = Files.createDirectories(folder.resolve("roll 2")).resolve("IMG_0031.eip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(eip))) {
			zip.putNextEntry(new ZipEntry(COS_ENTRY));
			// The existing entry already holds old values for the three keys the tagger will
			// write.
			zip.write(("<?xml version=\"1.0\"?>\n<IMG>\n\t<E K=\"Camera_Make\" V=\"old\" />\n"
				+ "\t<E K=\"ISO\" V=\"50\" />\n\t<E K=\"LensShiftXY\" V=\"0;0\" />\n</IMG>\n").getBytes());
		}
		
		tag();
		
		// The whole entry is compared, so only the V values of the three keys may change, and the
		// layout must stay byte for byte.
		assertEquals("<?xml version=\"1.0\"?>\n<IMG>\n\t<E K=\"Camera_Make\" V=\"Phase One\" />\n"
			+ "\t<E K=\"ISO\" V=\"100\" />\n\t<E K=\"LensShiftXY\" V=\"5;-3\" />\n</IMG>\n", cosEntry(eip));
		// The package as it was before tagging is kept beside it as .eip_original, still holding
		// the old values.
		assertTrue(cosEntry(folder.resolve("roll 2/IMG_0031.eip_original")).contains("<E K=\"Camera_Make\" V=\"old\" />"));
		assertEquals("File: IMG_0031.eip ...tagged!\n", log.toString());
	}
	
}
