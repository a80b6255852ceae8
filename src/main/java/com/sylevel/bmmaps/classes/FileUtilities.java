package com.sylevel.bmmaps.classes;

import android.content.Context;
import android.os.Environment;

import com.sylevel.bmmaps.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;

public class FileUtilities {

    /**
     * Checks to see if the passed directory exists and creates it if necessary.
     * @return {@code true} if directory is created successfully or already exists
     *         {@code false} if directory could not be verified or created
     */
    public static boolean verifyDirExists(String fullpath) {
        Logger.enter("FileUtilities", "VerifyDirExists()");
        boolean result = false;

        // make some cursory checks to make sure we can actually write files in storage
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File tmpFile = new File(fullpath);

            try {
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }

                // The result of mkdirs is not checked, so true is returned even if the directory
                // was not created.
                result = true;
            }
            catch (Throwable e) {
                Logger.errorWithCause("FileUtilities", "VerifyDirExists()", "Could not create file.", e);
            }
        }

        Logger.exit("FileUtilities", "VerifyDirExists()");

        return result;
    }

    /**
     * Builds the path of a station's subfolder.
     * @param pid PID of the station this image belongs to
     * @param alsoCreate If true, this function will create the directory if it doesn't exist
     * @return Fully-qualified path to the PID's subfolder, or null if it can't be verified
     */
    public static String getPidDirectory(String pid, boolean alsoCreate, Context context) {
        Logger.enter("FileUtilities", "GetPidDirectory()");
        String subDirName = getBenchmapDirectory(context);
        String ret = null;

        // The returned path always ends in a separator, for example BenchMap/AB1234/.
        subDirName += File.separatorChar + pid;
        subDirName += File.separatorChar;

        if (alsoCreate) {
            try {
                if (!verifyDirExists(subDirName))
                    throw new IOException();

                ret = subDirName;
            }
            catch (Throwable e) {
                ret = null;
            }
        }
        else
            ret = subDirName;

        Logger.exit("FileUtilities", "GetPidDirectory()");

        return ret;
    }

    public static String getNextImageFilename(String pidFolder) {
        Logger.enter("FileUtilities", "GetNextImageFilename()");
        Matcher m;
        int counter = 0;

        File dir = new File(pidFolder);
        File filenames[] = dir.listFiles();

        // hunt for files matching photo naming pattern and pull out max
        if (filenames != null) {
            for (File f : filenames) {
                m = AppSettings.imageFilePattern.matcher(f.getName());

                // check file name and set file number
                if (m.find() && m.groupCount() > 0) {
                    // The first pattern group is parsed as the image number; a non-numeric group
                    // throws out of this method.
                    int curCount = Integer.parseInt(m.group(1));
                    if (curCount > counter)
                        counter = curCount;
                }
            }
        }

        // increment one and return new filename
        ++counter;
        File newFile = new File(pidFolder + File.separator + "Image_" + counter + ".jpg");

        Logger.exit("FileUtilities", "GetNextImageFilename()");

        return newFile.toString();
    }

    public static String getBenchmapDirectory(Context context) {
        Logger.enter("FileUtilities", "GetBenchmapDirectory()");
        File benchMapDir = Environment.getExternalStoragePublicDirectory("BenchMap");
        // Files written to publicly visible location.  Will not be automatically wiped upon uninstall.

        verifyDirExists(benchMapDir.toString());

        // add an invisible file to tell the gallery to stop scanning this directory
        File nomediaFile = new File(benchMapDir, ".nomedia");
        // The .nomedia file is written once; a failed write is ignored and tried again on the next
        // call.
        if (!nomediaFile.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(nomediaFile);

                out.write(0);
                out.close();
            }
            catch (Throwable ex) {
                // this isn't fatal but gallery results will be impure
            }
        }

        Logger.exit("FileUtilities", "GetBenchmapDirectory()");

        return benchMapDir.toString();
    }
}
