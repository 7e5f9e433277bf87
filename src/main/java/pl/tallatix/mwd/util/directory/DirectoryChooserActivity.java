/*
 * Lets the user walk the folder tree and pick one folder. onCreate wires the list, up, new-folder,
 * cancel and confirm controls and then opens the start folder. Every move goes through
 * changeDirectory, which refills the shared dirs list and the adapter and decides whether confirm
 * is enabled. The config read from the intent decides whether new folders may be made and whether
 * read-only folders may be chosen. Cancel finishes without setting a result.
 */
package pl.tallatix.mwd.util.directory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import pl.tallatix.mwd.R;
import pl.tallatix.mwd.util.StorageUtil;

/**
 * Lists the folders of the current one. Result code 1 returns the chosen path under
 * "selected_dir", started with a DirectoryChooserConfig under "config".
 */
public class DirectoryChooserActivity extends Activity {

    /**
     * Read from the intent in onCreate and used by later calls without a check, so the starting
     * intent must carry it under "config".
     */
    private DirectoryChooserConfig config;
    private File currentDir;
    /**
     * Holds the folders in the same order as the adapter's names, so a clicked position indexes
     * both.
     */
    private final ArrayList<File> dirs = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathTv;
    private View confirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_chooser);
        config = (DirectoryChooserConfig) getIntent().getSerializableExtra("config");
        pathTv = findViewById(R.id.directory_chooser_path);
        confirmBtn = findViewById(R.id.directory_chooser_confirm);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.directory_chooser_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> changeDirectory(dirs.get(position)));

        findViewById(R.id.directory_chooser_up).setOnClickListener(view -> {
            // At a filesystem root, getParentFile is null, so the up button does nothing there.
            if (currentDir.getParentFile() != null) changeDirectory(currentDir.getParentFile());
        });
        View newFolderBtn = findViewById(R.id.directory_chooser_new_folder);
        if (config.isAllowNewDirectoryNameModification())
            newFolderBtn.setOnClickListener(view -> showNewFolderDialog());
        else
            newFolderBtn.setVisibility(View.GONE);
        findViewById(R.id.directory_chooser_cancel).setOnClickListener(view -> finish());
        confirmBtn.setOnClickListener(view -> {
            // The returned path is the folder currently shown, which changeDirectory has already
            // checked before enabling this button.
            setResult(1, new Intent().putExtra("selected_dir", currentDir.getAbsolutePath()));
            finish();
        });

        String initial = config.getInitialDirectory();
        // An empty initial directory falls back to the music storage folder.
        changeDirectory(initial.isEmpty() ? StorageUtil.getMusicFilesStorageDirectory(this) : new File(initial));
    }

    /**
     * An unreadable folder shows as empty.
     */
    private void changeDirectory(File dir) {
        currentDir = dir;
        dirs.clear();
        // listFiles returns null when the folder cannot be read, so the list stays empty instead
        // of failing.
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                if (file.isDirectory()) dirs.add(file);
        // File compares paths as text, so names sort lexicographically; on Unix-like systems
        // uppercase names come before lowercase ones.
        Collections.sort(dirs);
        adapter.clear();
        for (File file : dirs) adapter.add(file.getName());
        pathTv.setText(dir.getAbsolutePath());
        // When read-only folders are not allowed, a folder the app cannot write to leaves confirm
        // disabled.
        confirmBtn.setEnabled(config.isAllowReadOnlyDirectory() || dir.canWrite());
    }

    private void showNewFolderDialog() {
        final EditText nameEt = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.directory_chooser_new_folder)
                .setView(nameEt)
                .setPositiveButton(R.string.directory_chooser_create, (dialog, which) -> {
                    // The typed name is trimmed and resolved inside the current folder.
                    File dir = new File(currentDir, nameEt.getText().toString().trim());
                    // mkdir returns false if the folder already exists or cannot be created. On
                    // success the chooser moves into the new folder.
                    if (dir.mkdir())
                        changeDirectory(dir);
                    else
                        Toast.makeText(this, R.string.directory_chooser_create_error, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
