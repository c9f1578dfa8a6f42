/*
 * Small replacement for the exiftool Java wrapper, which no registry serves.
 */
package com.thebuzzmedia.exiftool;

import com.thebuzzmedia.exiftool.core.UnspecifiedTag;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the exiftool program once a call.
 */
public class ExifTool {
	
	/**
	 * Runs "exiftool <arguments> -Name=value ... <image>".
	 */
	public void setImageMeta(File image, List<Argument> arguments, Map<Tag, String> tags) throws IOException {
		List<String> command = command(arguments);
		for (Map.Entry<Tag, String> tag : tags.entrySet()) {
			command.add("-" + tag.getKey().getName() + "=" + tag.getValue());
		}
		run(command, image);
	}
	
	/**
	 * Runs "exiftool <arguments> <image>" and keeps the "-Name=value" lines it prints, as the
	 * arguments format (-args) gives them.
	 */
	public Map<Tag, String> getImageMeta(File image, List<Argument> arguments) throws IOException {
		Map<Tag, String> tags = new HashMap<>();
		for (String line : run(command(arguments), image).split("\\R")) {
			int equals = line.indexOf('=');
			if (line.startsWith("-") && equals > 1) {
				tags.put(new UnspecifiedTag(line.substring(1, equals)), line.substring(equals + 1));
			}
		}
		return tags;
	}
	
	private static List<String> command(List<Argument> arguments) {
		List<String> command = new ArrayList<>();
		command.add("exiftool");
		for (Argument argument : arguments) {
			command.addAll(argument.getArgs());
		}
		return command;
	}
	
	/**
	 * Returns what exiftool printed, or throws it when exiftool exits non-zero.
	 */
	private static String run(List<String> command, File image) throws IOException {
		command.add(image.getAbsolutePath());
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new IOException("exiftool failed on " + image + ": " + output.trim());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		return output;
	}
	
}
