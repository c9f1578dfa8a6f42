/*
 * Checks that ImageData splits "Make: Model" names at the colon and derives focal length and
 * maximum aperture from two styles of lens name.
 */
package com.jalvifen.photoannotator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ImageDataTest {
	
	@Test
	void splitsNamesAndParsesLensModels() {
		ImageData imageData = new ImageData();
		imageData.setCameraName("Nikon: F3");
		imageData.setLensName("Nikkor: 3.5-4.5/28-70");
		assertEquals("Nikon", imageData.getCameraMake());
		assertEquals("F3", imageData.getCameraModel());
		assertEquals("Nikkor", imageData.getLensMake());
		assertEquals("3.5-4.5/28-70", imageData.getLensModel());
		// From "3.5-4.5/28-70", each range gives its first number: 28 after the slash and 3.5
		// before it.
		assertEquals("28", imageData.getLensFocalLength());
		assertEquals("3.5", imageData.getLensMaximumAperture());
		
		imageData.setLensName("Pentacon: 70-210mm f4-5.6");
		assertEquals("70", imageData.getLensFocalLength());
		assertEquals("4", imageData.getLensMaximumAperture());
		
		// A focal length set directly takes precedence over the one parsed from the lens name.
		imageData.setFocalLength("135");
		assertEquals("135", imageData.getLensFocalLength());
		
		// Without a colon, the whole name becomes the make.
		imageData.setCameraName("Rolleiflex");
		assertEquals("Rolleiflex", imageData.getCameraMake());
		assertEquals("Unspecified", imageData.getCameraModel());
	}
	
}
