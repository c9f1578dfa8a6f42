/*
 * Reads rows from a CSV file into beans keyed by a numeric reference counter, then scans a folder
 * of files and matches each file to a row by the last digit run in its name. The matched row's
 * values are written as metadata through exiftool, and the AppHelper preference checks decide
 * which tags are written. Most files get one exiftool write of the map that getTagsMap builds. A
 * .eip file is opened as a zip file system instead, and its .cos entries have attributes rewritten
 * with a regex. An .iiq file also gets a generated .cos sidecar in a CaptureOne/Settings120 folder
 * beside it. Progress goes to an optional log delegate, and subfolders are handled by new taggers
 * that share the CSV path and the delegate.
 */
package com.jalvifen.photoannotator;

import com.opencsv.bean.CsvToBeanBuilder;
import com.thebuzzmedia.exiftool.Argument;
import com.thebuzzmedia.exiftool.ExifTool;
import com.thebuzzmedia.exiftool.ExifToolBuilder;
import com.thebuzzmedia.exiftool.Tag;
import com.thebuzzmedia.exiftool.core.StandardArgument;
import com.thebuzzmedia.exiftool.core.StandardTag;
import com.thebuzzmedia.exiftool.core.UnspecifiedTag;
import com.thebuzzmedia.exiftool.exceptions.UnsupportedFeatureException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

/**
 * {@code ImageTagger} is the class responsible for reading EXIF data from CSV file and write them into image's EXIF tags.
 */
public class ImageTagger {
    
    /**
     * `exifTool` - Is the object used to write tags into images.
     */
    private ExifTool exifTool;
    
    /**
     * `imageFolder` - a string representing the absolute path of folder that contains images to process.
     */
    private String imageFolder;
    
    /**
     * `csvEsportFilePath` - a string representing the absolute path of the CSV file.
     */
    private String csvEsportFilePath;
    
    /**
     * `logReceiverDelegate` - a class delegate to delegate logger.
     */
    private LogReceiverDelegate logReceiverDelegate = null;
    
    // Constructor
    
    /**
     * Creates a new instance.
     */
    public ImageTagger() {
        // Empty strings mean "not set": doTag does nothing until both paths are non-empty, and
        // getDataMap returns an empty map while the CSV path is empty.
        imageFolder = "";
        csvEsportFilePath = "";
        try {
            // Stay-open mode keeps one exiftool process running and reuses it for every read and
            // write this instance makes. Each ImageTagger builds its own ExifTool, and that
            // includes each subfolder tagger created in doTag.
            exifTool = new ExifToolBuilder().enableStayOpen().build();
        } catch (UnsupportedFeatureException ex) {
            //Fallback to using multiple spawning processes
            exifTool = new ExifToolBuilder().build();
        }
        
    }
    
    /**
     * Creates a new instance.
     * @param imgFolder is a string representing the absolute path of folder that contains images to process.
     * @param dtFilePath is a string representing the absolute path of the CSV file.
     */
    public ImageTagger(String imgFolder, String dtFilePath) {
        // Running this() first builds exifTool, and the empty defaults are then overwritten.
        // Neither argument should be null, because doTag calls isEmpty on both.
        this();
        
        imageFolder = imgFolder;
        csvEsportFilePath = dtFilePath;
    }
    
    // Public Methods
    
    /**
     * Returns the {@code logReceiverDelegate} object reference.
     * @return the {@code logReceiverDelegate} object reference.
     */
    public LogReceiverDelegate getLogReceiverDelegate() {
        return logReceiverDelegate;
    }
    
    /**
     * Sets the {@code logReceiverDelegate} object reference.
     * @param logReceiverDelegate the new delegate object reference.
     */
    public void setLogReceiverDelegate(LogReceiverDelegate logReceiverDelegate) {
        // Null is allowed; sendLog then drops every message.
        this.logReceiverDelegate = logReceiverDelegate;
    }
    
    /**
     * Returns the absolute path to the image folder part.
     * @return the absolute path to the image folder part.
     */
    public String getImageFolder() {
        return imageFolder;
    }
    
    /**
     * Sets the absolute path to the image folder part.
     * @param imageFolder the absolute path to the image folder part.
     */
    public void setImageFolder(String imageFolder) {
        this.imageFolder = imageFolder;
    }
    
    /**
     * Returns the absolute path to the CSV file part.
     * @return the absolute path to the CSV file part.
     */
    public String getCsvEsportFilePath() {
        return csvEsportFilePath;
    }
    
    /**
     * Sets the absolute path to the CSV file part.
     * @param csvEsportFilePath the absolute path to the CSV file.
     */
    public void setCsvEsportFilePath( String csvEsportFilePath ) {
        // getDataMap reads this path on every doTag call, so a change takes effect on the next
        // run.
        this.csvEsportFilePath = csvEsportFilePath;
    }
    
    /**
     * Creates and returns a Map of Reference counter - ImageData pairs from a CSV file.
     * @return a Map of Reference counter - ImageData pairs.
     * @throws IOException if the CSV file can't be opened or closed.
     */
    private TreeMap<BigInteger, ImageData> getDataMap() throws IOException {
        
        // Stays empty when no CSV path is set, so every file in the folder then logs "no counter
        // matching found".
        TreeMap<BigInteger, ImageData> imageTreeMap = new TreeMap<>();
        
        if ( !getCsvEsportFilePath().equals("") ) {
            // The reader is closed once the CSV is parsed.
            List<ImageData> imageList;
            try ( FileReader csvReader = new FileReader(getCsvEsportFilePath()) ) {
                // Each CSV row becomes one ImageData bean; how columns map to its fields is
                // declared on ImageData.
                imageList = new CsvToBeanBuilder(csvReader)
                    .withType(ImageData.class)
                    .build()
                    .parse();
            }
            
            // A later CSV row with the same reference counter replaces an earlier one, so only the
            // last duplicate is ever applied. Leading zeros are dropped, so "007" and "7" become
            // the same key. A row whose reference counter is not a number is skipped.
            imageList.forEach((ImageData currentImageData) -> {
                try {
                    // The counter is not trimmed before parsing, so a value of " 42" fails to
                    // parse and its row is dropped, while "0042" is stored under key 42.
                    imageTreeMap.put(new BigInteger(currentImageData.getReferenceCounter()), currentImageData);
                } catch ( NumberFormatException e ) {}
            });
        }
        
        return imageTreeMap;
    }
    
    /**
     * Sends the parsed log to {@code logReceiverDelegate} if it's not {@code null}.
     * @param logContent a String representing the a content of the log.
     */
    private void sendLog(String logContent) {
        // Every message is silently dropped while no delegate is set.
        if ( logReceiverDelegate != null ) {
            logReceiverDelegate.log(logContent);
        }
    }
    
    /**
     * Writes tags to processed images.
     * @throws FileNotFoundException  if the file does not exist, is a directory
     * rather than a regular file, or for some other reason cannot be opened for
     * reading.
     * @throws IOException if an I/O error occurs.
     */
    public void doTag() throws FileNotFoundException, IOException {
        
        // When either path is empty the method returns without any log message.
        if ( !getCsvEsportFilePath().isEmpty() && !getImageFolder().isEmpty() ) {
            // Get a Map of Reference counter - ImageData pairs.
            TreeMap<BigInteger, ImageData> imageDataMap = getDataMap();
            
            
            // listFiles returns null when the path is not a readable directory.
            File[] files = new File( getImageFolder() ).listFiles();
            if ( files == null ) {
                throw new FileNotFoundException( getImageFolder() + " is not a readable folder" );
            }
            // Compiled once per call and reused for every file in this folder.
            Pattern numberPattern = Pattern.compile("\\d+");
            
            
            // Start the images process.
            for ( File file : files ) {
                
                // Folders are handled before the name filters below, so a folder whose name starts
                // with "." is still entered when recursion is enabled.
                if ( file.isDirectory() ) {
                    
                    // The preference is read again for each subfolder, not once per scan.
                    if ( AppHelper.isPreferenceEnabled(AppPreferences.RECURSE_SUBFOLDERS) ) {
                        // Each subfolder tagger builds its own ExifTool and parses the CSV again,
                        // and it recurses the same way, so the depth follows the folder nesting.
                        ImageTagger subfolderImageTagger = new ImageTagger();
                        subfolderImageTagger.setCsvEsportFilePath( csvEsportFilePath );
                        subfolderImageTagger.setImageFolder( file.getAbsolutePath() );
                        subfolderImageTagger.setLogReceiverDelegate( logReceiverDelegate );
                        // An IOException from a subfolder, such as an unreadable CSV, leaves this
                        // loop and stops the remaining files of this folder.
                        subfolderImageTagger.doTag();
                    }
                    
                } else if ( !file.getName().trim().endsWith("original")
                    && !file.getName().trim().startsWith(".")
                    && !file.getName().trim().equalsIgnoreCase("Export.csv")
                    ) {
                    
                    // Names that end in "original" were filtered out just above. This covers
                    // exiftool's "_original" backups and the copies tagP1EipFile makes, along with
                    // hidden dot files and Export.csv. The line opened here is finished by the
                    // status message of whichever branch runs below.
                    sendLog( "File: " + file.getName() + " ..." );
                    
                    // Get the reference counter from file name.
                    String fileName = file.getName();
                    Matcher numberMatcher = numberPattern.matcher(fileName);
                    
                    String fileRefCount = null;
                    // Only the last run of digits is kept: "roll3_frame0042.iiq" gives "0042", and
                    // so key 42. Digits in the extension count too, so "frame12.mp4" gives "4".
                    while ( numberMatcher.find() ) {
                        fileRefCount = numberMatcher.group();
                    }
                    
                    
                    // The pattern \d+ matches at least one digit, so this branch is reached only
                    // when the name has no digits at all.
                    if ( fileRefCount == null || fileRefCount.isEmpty() ) {
                        sendLog( "no counter matching found or file type not supported!\n" );
                    } else {
                        
                        // A BigInteger holds a digit run of any length, such as a timestamp.
                        ImageData matchingImageData = imageDataMap.get( new BigInteger(fileRefCount) );
                        
                        
                        // Null when no CSV row parsed to the same number.
                        if ( matchingImageData != null ) {
                            
                            // EIP packages go to tagP1EipFile, which rewrites their .cos entries.
                            if ( !file.getName().toLowerCase().endsWith(".eip") ) {
                                
                                // Set the metadata into an ArrayList to pass to exifTool.
                                String[] split = file.getName().split("\\.");
                                // The text after the last dot is the extension. A name without a
                                // dot, such as "frame7", is used whole and falls through to the
                                // default case.
                                String fileExtension = split[split.length - 1].toLowerCase();
                                // A fresh list for each file keeps the IGNORE_MINOR argument added
                                // for .fff files from carrying over to the next file.
                                List<Argument> arguments = new ArrayList<>();
                                
                                // If the IGNORE_MINOR is needed from time to time then set it here for image file format.
                                switch ( fileExtension ) {
                                    // The image is written first, and the sidecar step then reads
                                    // metadata back from it, so the sidecar reflects the values
                                    // just written.
                                    case "iiq":
                                        tagImageFile( file, arguments, matchingImageData );
                                        
                                        // A failure in the sidecar step is logged, and the scan goes
                                        // on.
                                        tagIIQShiftMetadata( file, matchingImageData );
                                        break;
                                    case "fff":
                                        // Set IGNORE_MINOR argument for .fff images.
                                        arguments.add( StandardArgument.IGNORE_MINOR );
                                        tagImageFile( file, arguments, matchingImageData );
                                        break;
                                    // Any other extension is handed to exiftool as-is; if exiftool
                                    // fails, the file is logged as an unsupported format.
                                    default:
                                        tagImageFile( file, arguments, matchingImageData );
                                        break;
                                }
                            } else {
                                tagP1EipFile( file, matchingImageData );
                            }
                            
                        } else {
                            // A digit run was found, but no CSV row has that counter.
                            sendLog( "no counter matching found or file type not supported!\n" );
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Keeps a one-time backup of the package, opens it as a zip file system, and runs
     * tagCosContent on every .cos entry. Changed entries go back into the same .eip file. Each
     * outcome is reported through sendLog, and no exception leaves this method for the caller.
     */
    private void tagP1EipFile( File file, ImageData matchingImageData ) {
        try {
            // The backup is named after the full file name plus "_original", so doTag's "original"
            // suffix check skips it on later scans.
            File originalFile = new File( file.getAbsolutePath() + "_original" );
            
            // The backup is only made when none exists, so repeated runs keep the first copy taken
            // before any tagging.
            if ( !originalFile.exists() ) {
                Files.copy( file.toPath(), originalFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
            
            // The "jar:" scheme lets the JDK zip file-system provider open the .eip as a zip
            // archive. The raw path keeps characters such as spaces percent-encoded, so the URI
            // stays valid.
            URI fileURI = URI.create("jar:file:" + file.toPath().toUri().getRawPath());
            
            // The empty environment map does not ask for creation, so the archive must already
            // exist and be a valid zip file.
            try ( FileSystem fs = FileSystems.newFileSystem( fileURI, new HashMap<>() ) ) {
                // Walks from the archive root, so .cos entries in every folder are reached.
                Files.walkFileTree( fs.getPath("/"), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs)
                        throws IOException, InvalidPathException
                    {
                        // Entry names are compared in lower case, so ".COS" entries are rewritten
                        // too.
                        if ( filePath.toString().toLowerCase().endsWith(".cos") ) {
                            
                            byte[] encoded = Files.readAllBytes( filePath );
                            // new String(bytes) and getBytes() below both use the platform default
                            // charset, so the text is decoded and encoded the same way.
                            String cosContent = new String(encoded);
                            
                            String cosUpdatedContent = tagCosContent(cosContent, matchingImageData);
                            
                            // Only entries whose text changed are written back, and the others
                            // stay untouched inside the archive.
                            if ( !cosContent.equals(cosUpdatedContent) ) {
                                Files.write( filePath, cosUpdatedContent.getBytes(), StandardOpenOption.CREATE,
                                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE );
                            }
                            
                        } else if ( filePath.toString().toLowerCase().endsWith(".iiq") ) {
                        }
                        
                        // Returning CONTINUE keeps the walk going over the remaining entries.
                        return FileVisitResult.CONTINUE;
                        
                    }
                    
                    @Override
                    public FileVisitResult preVisitDirectory(Path dirPath, BasicFileAttributes attrs)
                        throws IOException
                    {
                        // Every directory in the archive is entered.
                        return FileVisitResult.CONTINUE;
                    }
                });
                
                // Closing the zip file system is what stores the modified entries in the .eip file
                // on disk.
                fs.close();
            }
            
            sendLog("tagged!\n");
            
        } catch ( ZipException e ) {
            // ZipException is a subclass of IOException, so it must be caught before the broader
            // clause below, or the compiler would reject this catch.
            sendLog("can't read, EIP content wrong or corrupted!\n");
        } catch ( IOException | InvalidPathException e ) {
            sendLog("can't open/write the EIP file!\n");
        }
    }
    
    /**
     * Copies values from the same map that getTagsMap builds into the matching <E K=... V=.../>
     * elements. Each attribute is replaced only when its preference is on and the CSV field it
     * depends on is non-empty. Keys with no matching element leave the text unchanged.
     */
    private String tagCosContent( String cosContent, ImageData imageData ) {
        
        Map<Tag, String> tags = getTagsMap( imageData );
        
        // The make and model entries exist in the tag map only when the camera name is non-empty,
        // which is why that field is checked here.
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_CAMERA_MAKE) && !imageData.getCameraName().trim().isEmpty() ) {
            cosContent = cosReplace( cosContent, "Camera_Make", tags.get(StandardTag.MAKE) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_CAMERA_MODEL) && !imageData.getCameraName().trim().isEmpty() ) {
            cosContent = cosReplace( cosContent, "Camera_Model", tags.get(StandardTag.MODEL) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_CAMERA_MAKE) && !imageData.getCameraName().trim().isEmpty()
            && AppHelper.isPreferenceEnabled(AppPreferences.TAG_CAMERA_MODEL) && !imageData.getCameraName().trim().isEmpty()
        ) {
            cosContent = cosReplace( cosContent, "CameraDisplayName", tags.get(StandardTag.MAKE) + " " + tags.get(StandardTag.MODEL) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_LENS_MAKE) && !imageData.getLensMake().trim().isEmpty()
            && AppHelper.isPreferenceEnabled(AppPreferences.TAG_LENS_MODEL) && !imageData.getLensModel().trim().isEmpty()
        ) {
            cosContent = cosReplace( cosContent, "Camera_Lens", tags.get(StandardTag.LENS_MAKE) + " " + tags.get(StandardTag.LENS_MODEL) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_LENS_FOCAL_LENGTH) && !imageData.getLensFocalLength().trim().isEmpty() ) {
            cosContent = cosReplace( cosContent, "Exp_FocalLength", tags.get(StandardTag.FOCAL_LENGTH) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_SHUTTER_SPEED) && !imageData.getShutterSpeed().trim().isEmpty() ) {
            cosContent = cosReplace( cosContent, "Exp_ShutterSpeed", tags.get(StandardTag.SHUTTER_SPEED) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_APERTURE) && !imageData.getAperture().trim().isEmpty() ) {
            cosContent = cosReplace( cosContent, "Exp_Aperture", tags.get(StandardTag.APERTURE) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_LENS_MAX_APERTURE) && !imageData.getAperture().trim().isEmpty() ) {
            cosContent = cosReplace( cosContent, "LensAperture", tags.get(StandardTag.APERTURE) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_ISO) && !imageData.getIso().trim().isEmpty() ) {
            cosContent = cosReplace( cosContent, "ISO", tags.get(StandardTag.ISO) );
        }
        
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_SHIFT_MOVEMENTS)
            && !imageData.getHorizontalShift().trim().isEmpty()
            && !imageData.getVerticalShift().trim().isEmpty()
        ) {
            // The shifts are joined raw, for example horizontal 5 and vertical -3 give "5;-3".
            // Both must be non-empty here, while the sidecar path needs only one of them.
            cosContent = cosReplace( cosContent, "LensShiftXY", imageData.getHorizontalShift().trim() + ";" + imageData.getVerticalShift().trim() );
        }
        
        return cosContent;
    }
    
    private String cosReplace(String src, String attributeValue, String newValue) {
        // Only an element written with exactly this key and the spacing ` />` is matched. For
        // example, <E K="ISO" V="100" /> with newValue "400" becomes <E K="ISO" V="400" />, and
        // every such element in the text is replaced. An element written as V="1"/> is not matched
        // and stays as it is.
        return src.replaceAll("<E K=\"" + attributeValue + "\" V=\"(.*)\" \\/>", "<E K=\"" + attributeValue + "\" V=\"" + newValue + "\" />");
    }
    
    /**
     * Writes a complete .cos XML sidecar for the image into CaptureOne/Settings120 beside it. The
     * camera values come from an exiftool read of the image, and the shift values come from the
     * CSV row. doTag calls it after tagImageFile, so the read-back includes the tags just written.
     */
    private void tagIIQShiftMetadata( File file, ImageData matchingImageData ) throws IOException {
        // Runs when either shift is present. The absent one is still written, so horizontal "5"
        // with an empty vertical gives "5;".
        if (
            AppHelper.isPreferenceEnabled(AppPreferences.TAG_SHIFT_MOVEMENTS)
            && (!matchingImageData.getHorizontalShift().trim().isEmpty() || !matchingImageData.getVerticalShift().trim().isEmpty())
        ) {
            
            String directoryName = file.getParentFile() + "/CaptureOne/Settings120";
            File directory = new File( directoryName );
            if ( !directory.exists() ) {
                // The result of mkdirs is not checked. If the folder cannot be made, the
                // PrintWriter below throws FileNotFoundException, which is an IOException, and
                // that is caught and logged.
                directory.mkdirs();
            }
            
            try {
                List<Argument> arguments = new ArrayList<>();
                // Asks exiftool to include unknown tags and to return numeric values instead of
                // print-formatted text.
                arguments.add( StandardArgument.FORMAT_METADATA_AS_EXIFTOOL_ARGUMENTS );
                arguments.add( StandardArgument.EXTRACT_UNKNOWN_TAGS );
                arguments.add( StandardArgument.NO_PRINT_CONVERSION );
                
                // Any tag the image lacks is missing from this map, and string concatenation below
                // then writes it as the text "null".
                Map<Tag, String> imageMetadata = exifTool.getImageMeta(file, arguments);
                
                // The sidecar keeps the image's full name, so "frame7.iiq" gets "frame7.iiq.cos".
                // The file is rewritten in UTF-8 on every run.
                try ( PrintWriter writer = new PrintWriter(directoryName + "/" + file.getName() + ".cos", "UTF-8") ) {
                    writer.println("<?xml version=\"1.0\"?>");
                    writer.println("<IMG>");
                    writer.println("\t<E K=\"Author\" V=\"PhotoAnnotator\" />");
                    writer.println("\t<E K=\"Camera_Firmware\" V=\"" + imageMetadata.get(new UnspecifiedTag("FirmwareVersions")) + "\" />");
                    writer.println("\t<E K=\"Camera_Lens\" V=\"" + imageMetadata.get(new UnspecifiedTag("LensModel")) + "\" />");
                    writer.println("\t<E K=\"Camera_Make\" V=\"" + imageMetadata.get(new UnspecifiedTag("Make")) + "\" />");
                    writer.println("\t<E K=\"Camera_Model\" V=\"" + imageMetadata.get(new UnspecifiedTag("Model")) + " \" />");
                    writer.println("\t<E K=\"Camera_Serial\" V=\"" + imageMetadata.get(new UnspecifiedTag("SerialNumber")) + "\" />");
                    writer.println("\t<E K=\"CameraDisplayName\" V=\"" + imageMetadata.get(new UnspecifiedTag("Make")) + " " + imageMetadata.get(new UnspecifiedTag("Model")) + " \" />");
                    writer.println("\t<E K=\"Exp_Aperture\" V=\"" + imageMetadata.get(new UnspecifiedTag("Aperture")) + "\" />");
                    writer.println("\t<E K=\"Exp_ColorSpace\" V=\"--\" />");
                    // Exposure compensation is written as the read value over 1000, in the form
                    // "<value>/1000".
                    writer.println("\t<E K=\"Exp_ExposureCompensation\" V=\"" + imageMetadata.get(new UnspecifiedTag("ExposureCompensation")) + "/1000\" />");
                    writer.println("\t<E K=\"Exp_ExposureProg\" V=\"" + imageMetadata.get(new UnspecifiedTag("ExposureProgram")) + "\" />");
                    writer.println("\t<E K=\"Exp_FocalLength\" V=\"" + imageMetadata.get(new UnspecifiedTag("FocalLength")) + "\" />");
                    writer.println("\t<E K=\"Exp_ShutterSpeed\" V=\"" + imageMetadata.get(new UnspecifiedTag("ShutterSpeed")) + "\" />");
                    writer.println("\t<E K=\"Exp_WhiteBalance\" V=\"" + imageMetadata.get(new UnspecifiedTag("WhiteBalance")) + "\" />");
                    writer.println("\t<E K=\"File_Size\" V=\"" + imageMetadata.get(new UnspecifiedTag("FileSize")) + "\" />");
                    writer.println("\t<E K=\"Height\" V=\"" + imageMetadata.get(new UnspecifiedTag("ImageHeight")) + "\" />");
                    writer.println("\t<E K=\"ImageClassification\" V=\"" + imageMetadata.get(new UnspecifiedTag("Rating")) + "\" />");
                    writer.println("\t<E K=\"ISO\" V=\"" + imageMetadata.get(new UnspecifiedTag("ISO")) + "\" />");
                    writer.println("\t<E K=\"Width\" V=\"" + imageMetadata.get(new UnspecifiedTag("ImageWidth")) + "\" />");
                    writer.println("\t<E K=\"Version\" V=\"1200\" />");
                    writer.println("\t<VAR Engine=\"1200\">");
                    writer.println("\t\t<DL>");
                    writer.println("\t\t\t<E K=\"Basic_Rating\" V=\"" + imageMetadata.get(new UnspecifiedTag("Rating")) + "\" />");
                    writer.println("\t\t\t<E K=\"LensAperture\" V=\"" + imageMetadata.get(new UnspecifiedTag("Aperture")) + "\" />");
                    writer.println("\t\t\t<E K=\"LensFocalLength\" V=\"" + imageMetadata.get(new UnspecifiedTag("FocalLength")) + "\" />");
                    // The space-separated RGB levels are joined with semicolons, for example "1 2
                    // 3" becomes "1;2;3". A missing tag is written as "null", like the others.
                    writer.println("\t\t\t<E K=\"WhiteBalance\" V=\"" + String.valueOf(imageMetadata.get(new UnspecifiedTag("WB_RGBLevels"))).replace(" ", ";") + "\" />");
                    writer.println("\t\t\t<E K=\"WhiteRecovery\" V=\"0\" />");
                    writer.println("\t\t</DL>");
                    writer.println("\t\t<AL>");
                    // These shift values are written untrimmed, unlike the trimmed ones that
                    // tagCosContent writes.
                    writer.println("\t\t\t<E K=\"LensShiftXY\" V=\"" + matchingImageData.getHorizontalShift() + ";" + matchingImageData.getVerticalShift() + "\" />");
                    writer.println("\t\t</AL>");
                    writer.println("\t</VAR>");
                    writer.println("</IMG>");
                    writer.close();
                }
                
            } catch ( IOException e ) {
                // Failures in the exiftool read and in the file write both land here. doTag has
                // already logged "tagged!" for this file, so this message adds a second status
                // line.
                sendLog("can't write the .cos sidecar!\n");
            }
        }
    }
    
    /**
     * Like the sidecar step, a failure here is only logged, and the scan goes on with the next
     * file.
     */
    private void tagImageFile( File file, List<Argument> arguments, ImageData matchingImageData ) {
        // Sends the whole tag map in one exiftool call, together with the extra arguments doTag
        // chose for the extension.
        try {
            exifTool.setImageMeta(file, arguments, getTagsMap( matchingImageData ));
            sendLog("tagged!\n");
        } catch ( IOException e ) {
            // Every IOException is reported as an unsupported format, whatever caused it.
            sendLog("image format not supported!\n");
        }
    }
    
    /**
     * Builds two results in one pass over the row. The first is the exiftool tag map, filled only
     * where the matching preference is on. The second is a readable summary of every non-empty
     * field, built whatever the preferences are. The summary is stored under the Instructions tag
     * when that preference is enabled.
     */
    private Map<Tag, String> getTagsMap( ImageData imageData ) {
        
        Map<Tag, String> tags = new HashMap<>();
        
        String dataString = "";
        // This entry with an empty value is in every map returned, whatever the row holds.
        tags.put( new UnspecifiedTag("m"), "" );
        
        // Reference counter.
        if ( !imageData.getReferenceCounter().trim().isEmpty()  ) {
            // A separator goes only in front of the second and later parts, giving text such as
            // "RefCounter: 7 | Date: ...".
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "RefCounter: " + imageData.getReferenceCounter().trim();
        }
        
        // Date.
        if ( !imageData.getDate().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "Date: " + imageData.getDate().trim();
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_DATETIME) ) {
                // AllDates is exiftool's shortcut that sets its main date tags together from one
                // value.
                tags.put( new UnspecifiedTag("AllDates"), imageData.getDate().trim() );
            }
        }
        
        // Camera.
        if ( !imageData.getCameraName().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "Camera: " + imageData.getCameraName().trim();
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_CAMERA_MAKE) ) {
                // Make and model are written only when the camera name is non-empty, although
                // their values come from the separate make and model fields.
                tags.put( StandardTag.MAKE, imageData.getCameraMake().trim() );
            }
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_CAMERA_MODEL) ) {
                // The model tag joins make and model, so make "Alpha" and model "2" give "Alpha
                // 2".
                tags.put( StandardTag.MODEL, imageData.getCameraMake().trim() + " " + imageData.getCameraModel().trim() );
            }
        }
        
        // Lens.
        if ( !imageData.getLensName().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "Lens: " + imageData.getLensName().trim();
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_LENS_MAKE) ) {
                tags.put( StandardTag.LENS_MAKE, imageData.getLensMake().trim() );
            }
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_LENS_MODEL) ) {
                // As with the camera, the lens model tag is the lens make and model joined by a
                // space, and it is written only when the lens name is non-empty.
                tags.put( StandardTag.LENS_MODEL, imageData.getLensMake().trim() + " " + imageData.getLensModel().trim() );
            }
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_LENS_FOCAL_LENGTH) ) {
                // The focal length tag takes the lens focal length field; the separate focal
                // length field below only appears in the summary.
                tags.put( StandardTag.FOCAL_LENGTH, imageData.getLensFocalLength().trim() );
            }
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_LENS_MAX_APERTURE) ) {
                tags.put( new UnspecifiedTag("MaxApertureValue"), imageData.getLensMaximumAperture().trim() );
            }
        }
        
        // Filter.
        if ( !imageData.getFilters().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "Filters: " + imageData.getFilters().trim();
        }
        
        // Focal length.
        if ( !imageData.getFocalLength().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "Focal Length: " + imageData.getFocalLength().trim();
        }
        
        // Shutter speed.
        if ( !imageData.getShutterSpeed().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            // The summary adds an "s" suffix, while the tags get the raw value, such as "1/125".
            dataString += "Shutter: " + imageData.getShutterSpeed().trim() + "s";
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_SHUTTER_SPEED) ) {
                String shutterSpeed = imageData.getShutterSpeed().trim();
                tags.put( StandardTag.EXPOSURE_TIME, shutterSpeed );
                tags.put( StandardTag.SHUTTER_SPEED, shutterSpeed );
                tags.put( new UnspecifiedTag("ShutterSpeedValue"), shutterSpeed );
            }
        }
        
        // Aperture.
        if ( !imageData.getAperture().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            // An aperture of "8" reads "Aperture: f8" in the summary; the tags get the bare "8".
            dataString += "Aperture: f" + imageData.getAperture().trim();
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_APERTURE) ) {
                tags.put( StandardTag.FNUMBER, imageData.getAperture().trim() );
                tags.put( StandardTag.APERTURE, imageData.getAperture().trim() );
                tags.put( new UnspecifiedTag("ApertureValue"), imageData.getAperture().trim() );
            }
        }
        
        // ISO.
        if ( !imageData.getIso().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "ISO: " + imageData.getIso().trim();
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_ISO) ) {
                tags.put( StandardTag.ISO, imageData.getIso().trim() );
            }
        }
        
        // Focus distance.
        if ( !imageData.getFocusDistance().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "Distance: " + imageData.getFocusDistance().trim();
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_FOCUS_DISTANCE) ) {
                tags.put( new UnspecifiedTag("FocusDistance"), imageData.getFocusDistance().trim() );
            }
        }
        
        // Camera orientation.
        if ( !imageData.getCameraOrientation().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            // "0" reads as Horizontal, and any other non-empty value reads as Vertical.
            dataString += "Camera Orientation: " + ( imageData.getCameraOrientation().trim().equals("0") ? "Horizontal" : "Vertical" );
        }
        
        // Camera shifts.
        if ( !imageData.getHorizontalShift().trim().isEmpty() && !imageData.getHorizontalShift().trim().equals("0") ) {
            // Only the exact text "0" is left out, so "0.0" still shows. A value of "5" reads
            // "H-Shift: 5mm".
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "H-Shift: " + imageData.getHorizontalShift().trim() + "mm";
        }
        
        if ( !imageData.getVerticalShift().trim().isEmpty() && !imageData.getVerticalShift().trim().equals("0")  ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "V-Shift: " + imageData.getVerticalShift().trim() + "mm";
        }
        
        // Camera tilt.
        if ( !imageData.getHorizontalTilt().trim().isEmpty() && !imageData.getHorizontalTilt().trim().equals("0") ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "H-Tilt: " + imageData.getHorizontalTilt().trim() + "mm";
        }
        
        if ( !imageData.getVerticalTilt().trim().isEmpty() && !imageData.getVerticalTilt().trim().equals("0") ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "V-Tilt: " + imageData.getVerticalTilt().trim() + "mm";
        }
        
        // Film type.
        if ( !imageData.getFilmType().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "Film: " + imageData.getFilmType().trim();
        }
        
        // GPS.
        if ( !imageData.getLatitude().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "GPS-Latitude: " + imageData.getLatitude().trim();
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_GPS_LOCATION) ) {
                tags.put( StandardTag.GPS_LATITUDE, imageData.getLatitude().trim() );
                // exiftool takes the reference from the coordinate's sign or its N/S letter.
                tags.put( StandardTag.GPS_LATITUDE_REF, imageData.getLatitude().trim() );
            }
        }
        
        if ( !imageData.getLongitude().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "GPS-Longitude: " + imageData.getLongitude().trim();
            
            if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_GPS_LOCATION) ) {
                tags.put( StandardTag.GPS_LONGITUDE, imageData.getLongitude().trim() );
                // As with latitude, the coordinate itself is also given as the reference value.
                tags.put( StandardTag.GPS_LONGITUDE_REF, imageData.getLongitude().trim() );
            }
        }
        
        // Notes.
        if ( !imageData.getNotes().trim().isEmpty() ) {
            if ( !dataString.isEmpty() ) dataString += " | ";
            dataString += "Notes: " + imageData.getNotes().trim();
        }
        
        // Generic instructions.
        if ( AppHelper.isPreferenceEnabled(AppPreferences.TAG_INSTRUCTIONS) && !dataString.isEmpty() ) {
            // The summary is non-empty whenever any summarised field is filled, so a row with only
            // a reference counter still yields "RefCounter: 7".
            tags.put( new UnspecifiedTag("Instructions"), dataString );
        }
        
        
        return tags;
    }
    
}
