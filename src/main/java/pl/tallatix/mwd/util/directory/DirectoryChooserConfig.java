/*
 * Carries two settings for a directory chooser: whether read-only directories may be picked, and
 * whether a new directory's name may be edited. Being Serializable lets it travel in a Bundle or
 * Intent extra. The constructor fixes the initial directory to an empty string, and no member here
 * changes it.
 */
package pl.tallatix.mwd.util.directory;

import java.io.Serializable;

public class DirectoryChooserConfig implements Serializable{

    private boolean allowReadOnlyDirectory;
    private boolean allowNewDirectoryNameModification;

    private String initialDirectory;

    public DirectoryChooserConfig(boolean allowReadOnlyDirectory,
                                  boolean allowNewDirectoryNameModification) {
        this.initialDirectory = "";
        this.allowReadOnlyDirectory = allowReadOnlyDirectory;
        this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;

    }

    public String getInitialDirectory() {
        return initialDirectory;
    }

    public boolean isAllowReadOnlyDirectory() {
        return allowReadOnlyDirectory;
    }

    public boolean isAllowNewDirectoryNameModification() {
        return allowNewDirectoryNameModification;
    }
}
