/*
 * Chooses the folder where downloaded MP3 files are stored. It prefers an "mp3" subfolder on the
 * removable SD card when the user setting allows it and a card is mounted; otherwise it uses one
 * on primary external storage. Both are overridden by a user-chosen folder when READ_WRITE_FILE
 * permission is granted and that folder exists.
 */
package pl.tallatix.mwd.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;

import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.util.permission.Permission;
import pl.tallatix.mwd.util.permission.PermissionsUtil;

public class StorageUtil {

    private static final String MP3_SUBDIRECTORY = "mp3";

    /**
     * Primary storage comes first. A second entry is taken as the SD card, and only exactly two
     * entries count; the second is null while the card is unmounted or removed.
     */
    public static boolean availableExternalSDCard(Context context) {
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        return files.length == 2 && files[1] != null;
    }

    public static boolean canWriteOnExternalSDCard(Context context) {
        // Requires both the stored user setting and a mounted second storage entry.
        return MWDApplication.getDownloadToSDCardEnable(context) && availableExternalSDCard(context);
    }

    public static File getMusicFilesStorageDirectory(Context context) {
        File[] files = ContextCompat.getExternalFilesDirs(context, null);

        File file;
        if (canWriteOnExternalSDCard(context)) {
            // Index 1 is set here because canWriteOnExternalSDCard required exactly two entries.
            file = files[1];
        } else {
            file = files[0];
        }

        String albumPath = file.getAbsolutePath() + "/" + MP3_SUBDIRECTORY;
        // The mp3 subfolder is created even when a custom folder is returned below.
        // createDirectory returns false when the folder already exists, and that result is ignored
        // here.
        createDirectory(albumPath);

        file = new File(albumPath);

        PermissionsUtil permissionsUtil = new PermissionsUtil(context);

        File customDownloadFolder = MWDApplication.getDownloadMusicDirectory(context);

        if (permissionsUtil.hasPermissionGranted(Permission.READ_WRITE_FILE) && customDownloadFolder.exists()) {
            return customDownloadFolder;
        } else {
            return file;
        }
    }

    /**
     * Resolves the name against getMusicFilesStorageDirectory, so the result follows the same SD
     * card and custom-folder rules.
     */
    public static File getFileForFileName(Context context, String fileName) {
        File parentDirectory = getMusicFilesStorageDirectory(context);
        return new File(parentDirectory, fileName);
    }

    private static boolean createDirectory(String path) {
        File myFile = new File(path);
        if (!myFile.exists()) {
            return myFile.mkdirs();
        }
        return false;
    }
}
