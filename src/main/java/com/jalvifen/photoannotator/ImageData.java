/*
 * Holds one photo's shooting record, filled by opencsv from a CSV row whose header names match the
 * annotated columns, and exposes it as strings. Every plain getter turns a null field into an
 * empty string, so callers test isEmpty instead of null. Derived getters split the "Make: Model"
 * camera and lens fields on colons, taking the first piece as make and the second as model. They
 * pull focal length and maximum aperture out of the lens model with two regular expressions,
 * trying the "aperture/focal" form before the "focal mm f-aperture" form. Records sort by their
 * reference counter text.
 */
package com.jalvifen.photoannotator;

import com.opencsv.bean.CsvBindByName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ImageData implements Comparable<ImageData> {
	
	/**
	 * Group 2 is the first aperture and group 7 the first focal length; for "3.5-4.5/28-70" they
	 * are "3.5" and "28". The whole token must sit at the start of the text or after whitespace.
	 */
	private static final String LENS_NAME_REGEX_MATCH_1 = "(^|\\s+)([0-9]+(\\.[0-9]+)?)(\\-([0-9]+(\\.[0-9]+)?))?\\/([0-9]+)(\\-([0-9]+))?(\\s+|$)"; // aperture/focal length, e.g. "2.8/80", "3.5-4.5/28-70"
	/**
	 * Group 2 is the first focal length and group 5 the first aperture; for "70-210mm f4-5.6" they
	 * are "70" and "4".
	 */
	private static final String LENS_NAME_REGEX_MATCH_2 = "(^|\\s+)([0-9]+)(\\-([0-9]+))?mm\\s+f([0-9]+(\\.[0-9]+)?)(\\-([0-9]+(\\.[0-9]+)?))?(\\s+|$)"; // focal length in mm and aperture, e.g. "80mm f1.8", "70-210mm f4-5.6"
	
	/**
	 * opencsv keeps the capture group when the regex matches, so "0012" becomes "12"; values that
	 * don't start with zero, such as "A001", don't match and are kept whole. required=true makes
	 * opencsv reject a row with this column empty.
	 */
	@CsvBindByName(column = "ReferenceCounter", required = true, capture = "^0+([1-9][0-9]*)") private String referenceCounter; // series code + frame number (e.g. A001, A002, 19A003, 24B025, etc.)
	@CsvBindByName(column = "Date", required = true) private String date;
	@CsvBindByName(column = "CameraModel", required = true) private String cameraName; // make and camera model (e.g. "Nikon: F3")
	@CsvBindByName(column = "LensModel", required = true) private String lensName; // make and lens model (e.g. "Nikkor: 1.8/80", "Pentacon 6: 80mm f1.8")
	@CsvBindByName(column = "Filters", required = false) private String filters; // filters and exposure corrections (e.g. "Neutral density filter NG400, UV skylight filter, polariser and IR filter")
	@CsvBindByName(column = "FocalLength", required = false) private String focalLength; // when set, used instead of the focal length parsed from the lens model
	@CsvBindByName(column = "Shutter", required = false) private String shutterSpeed;
	@CsvBindByName(column = "Aperture", required = false) private String aperture;
	@CsvBindByName(column = "Iso", required = false) private String iso;
	@CsvBindByName(column = "Distance", required = false) private String focusDistance;
	@CsvBindByName(column = "CameraOrientation", required = false) private String cameraOrientation;
	@CsvBindByName(column = "HorizontalShift", required = false) private String horizontalShift;
	@CsvBindByName(column = "VerticalShift", required = false) private String verticalShift;
	@CsvBindByName(column = "HorizontalTilt", required = false) private String horizontalTilt;
	@CsvBindByName(column = "VerticalTilt", required = false) private String verticalTilt;
	@CsvBindByName(column = "FilmType", required = false) private String filmType; // e.g. "Ilford Delta 100 B36", "Cinestill 800T rem-jet", "Kodak Portra 160", "Polaroid Instant Film", ...
	@CsvBindByName(column = "Latitude", required = false) private String latitude;
	@CsvBindByName(column = "Longitude", required = false) private String longitude;
	@CsvBindByName(column = "Notes", required = false) private String notes;
	
	// additional methods
	public String getCleanReferenceCounter() {
		// strips leading zeros, keeping a single "0" for an all-zero input
		return this.referenceCounter.replaceFirst("^0+(?!$)", "");
	}
	
	// default getters and setters
	public String getReferenceCounter() {
		// Null becomes "", as in every plain getter below, so the derived getters can test isEmpty
		// without a null check.
		return this.referenceCounter != null ? this.referenceCounter : "";
	}
	
	public void setReferenceCounter(String referenceCounter) {
		this.referenceCounter = referenceCounter;
	}
	
	public String getDate() {
		return this.date != null ? this.date : "";
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getCameraName() {
		return this.cameraName != null ? this.cameraName : "";
	}
	
	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}
	
	public String getCameraMake() {
		String cameraMake = "";
		if (!this.getCameraName().isEmpty()) {
			try {
				// With no colon, the whole trimmed name is the make, e.g. "Leica" gives "Leica".
				cameraMake = this.getCameraName().split(":")[0].trim();
			} catch (PatternSyntaxException e) {
				cameraMake = "Unspecified";
			}
		}
		return cameraMake;
	}
	
	public String getCameraModel() {
		String cameraModel = "";
		if (!this.getCameraName().isEmpty()) {
			try {
				// Index 1 is the text between the first colon and any second one; "Nikon: F3"
				// gives "F3", while "Nikon" or "Nikon:" (split drops trailing empty strings) has
				// no index 1 and falls back to "Unspecified".
				cameraModel = this.getCameraName().split(":")[1].trim();
			} catch (PatternSyntaxException | ArrayIndexOutOfBoundsException e) {
				cameraModel = "Unspecified";
			}
		}
		return cameraModel;
	}
	
	public String getLensName() {
		return this.lensName != null ? this.lensName : "";
	}
	
	public void setLensName(String lensName) {
		this.lensName = lensName;
	}
	
	public String getLensMake() {
		String lensMake = "";
		if (!this.getLensName().isEmpty()) {
			try {
				// Same rule as the camera make: the text before the first colon, trimmed.
				lensMake = this.getLensName().split(":")[0].trim();
			} catch (PatternSyntaxException e) {
				lensMake = "Unspecified";
			}
		}
		return lensMake;
	}
	
	public String getLensModel() {
		String lensModel = "";
		if (!this.getLensName().isEmpty()) {
			try {
				// Same rule as the camera model; "Pentacon 6: 80mm f1.8" gives "80mm f1.8", and a
				// name with no model part gives "Unspecified".
				lensModel = this.getLensName().split(":")[1].trim();
			} catch (PatternSyntaxException | ArrayIndexOutOfBoundsException e) {
				lensModel = "Unspecified";
			}
		}
		return lensModel;
	}
	
	public String getLensFocalLength() {
		String lensFocalLength = "";
		// For example, FocalLength "50" with lens "Nikkor: 1.8/80" returns "50", not "80".
		if (!this.getFocalLength().isEmpty()) {
			// if field for focal length is populated, use this value
			lensFocalLength = this.getFocalLength();
		} else if (!this.getLensName().isEmpty()) {
			// otherwise, parse lens name as fallback option
			Pattern pattern = Pattern.compile(LENS_NAME_REGEX_MATCH_1, Pattern.MULTILINE);
			// Matching runs on the model part only, so a lens name without a colon is parsed as
			// "Unspecified", matches neither pattern and yields "".
			Matcher matcher = pattern.matcher(this.getLensModel());
			
			// Any match of the first form sets group 7, so the second form is tried only when the
			// first is absent; "1.8/80" gives "80".
			if (matcher.find() && matcher.group(7) != null && !matcher.group(7).isEmpty()) {
				lensFocalLength = matcher.group(7);
			}
			else {
				// Second form: "80mm f1.8" gives "80"; if neither form matches, the result stays
				// empty.
				pattern = Pattern.compile(LENS_NAME_REGEX_MATCH_2, Pattern.MULTILINE);
				matcher = pattern.matcher(this.getLensModel());
				
				if (matcher.find() && matcher.group(2) != null && !matcher.group(2).isEmpty()) {
					lensFocalLength = matcher.group(2);
				}
			}
		}
		return lensFocalLength;
	}
	
	public String getLensMaximumAperture() {
		String lensMaximumAperture = "";
		if (!this.getLensName().isEmpty()) {
			Pattern pattern = Pattern.compile(LENS_NAME_REGEX_MATCH_1, Pattern.MULTILINE);
			// Same two-step parse as getLensFocalLength but taking the aperture group;
			// "3.5-4.5/28-70" gives its first number, "3.5".
			Matcher matcher = pattern.matcher(this.getLensModel());
			
			if (matcher.find() && matcher.group(2) != null && !matcher.group(2).isEmpty()) {
				lensMaximumAperture = matcher.group(2);
			}
			else {
				pattern = Pattern.compile(LENS_NAME_REGEX_MATCH_2, Pattern.MULTILINE);
				matcher = pattern.matcher(this.getLensModel());
				
				// Group 5 is the number after the "f"; "70-210mm f4-5.6" gives "4", and without
				// either form the result is "".
				if (matcher.find() && matcher.group(5) != null && !matcher.group(5).isEmpty()) {
					lensMaximumAperture = matcher.group(5);
				}
			}
		}
		return lensMaximumAperture;
	}
	
	public String getFilters() {
		return this.filters != null ? this.filters : "";
	}
	
	public void setFilters(String filters) {
		this.filters = filters;
	}
	
	public String getFocalLength() {
		return this.focalLength != null ? this.focalLength : "";
	}
	
	public void setFocalLength(String focalLength) {
		this.focalLength = focalLength;
	}
	
	public String getShutterSpeed() {
		return this.shutterSpeed != null ? this.shutterSpeed : "";
	}
	
	public void setShutterSpeed(String shutterSpeed) {
		this.shutterSpeed = shutterSpeed;
	}
	
	public String getAperture() {
		return this.aperture != null ? this.aperture : "";
	}
	
	public void setAperture(String aperture) {
		this.aperture = aperture;
	}
	
	public String getIso() {
		return this.iso != null ? this.iso : "";
	}
	
	public void setIso(String iso) {
		this.iso = iso;
	}
	
	public String getFocusDistance() {
		return this.focusDistance != null ? this.focusDistance : "";
	}
	
	public void setFocusDistance(String focusDistance) {
		this.focusDistance = focusDistance;
	}
	
	public String getCameraOrientation() {
		return this.cameraOrientation != null ? this.cameraOrientation : "";
	}
	
	public void setCameraOrientation(String cameraOrientation) {
		this.cameraOrientation = cameraOrientation;
	}
	
	public String getHorizontalShift() {
		return this.horizontalShift != null ? this.horizontalShift : "";
	}
	
	public void setHorizontalShift(String horizontalShift) {
		this.horizontalShift = horizontalShift;
	}
	
	public String getVerticalShift() {
		return this.verticalShift != null ? this.verticalShift : "";
	}
	
	public void setVerticalShift(String verticalShift) {
		this.verticalShift = verticalShift;
	}
	
	public String getHorizontalTilt() {
		return this.horizontalTilt != null ? this.horizontalTilt : "";
	}
	
	public void setHorizontalTilt(String horizontalTilt) {
		this.horizontalTilt = horizontalTilt;
	}
	
	public String getVerticalTilt() {
		return this.verticalTilt != null ? this.verticalTilt : "";
	}
	
	public void setVerticalTilt(String verticalTilt) {
		this.verticalTilt = verticalTilt;
	}
	
	public String getFilmType() {
		return this.filmType != null ? this.filmType : "";
	}
	
	public void setFilmType(String filmType) {
		this.filmType = filmType;
	}
	
	public String getLatitude() {
		return this.latitude != null ? this.latitude : "";
	}
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLongitude() {
		return this.longitude != null ? this.longitude : "";
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public String getNotes() {
		return this.notes != null ? this.notes : "";
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	@Override
	public int compareTo(ImageData e) {
		// Plain string order, not numeric: "A010" sorts before "A2", and "10" sorts before "9".
		return this.referenceCounter.compareTo(e.getReferenceCounter());
	}
	
}
