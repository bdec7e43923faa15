/*
 * Each dialog lists the subfolders of one folder. Picking an entry or creating a folder calls
 * chooseDirectory again with the new path, so only the context, the listener and the new-folder
 * flag last between dialogs.
 */
package britera.free_dowloads.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import britera.free_dowloads.R;

/**
 * Walks folders one dialog at a time, starting at the given folder (the storage root when it is
 * empty), and hands the folder on screen to the listener when OK is pressed.
 */
public class DirectoryChooserDialog {

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    private final Context context;
    private final ChosenDirectoryListener listener;
    /**
     * Read each time a dialog is built, so a change applies from the next dialog on.
     */
    private boolean newFolderEnabled = true;

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setNewFolderEnabled(boolean newFolderEnabled) {
        this.newFolderEnabled = newFolderEnabled;
    }

    public void chooseDirectory(String dir) {
        // A null or empty path, or one that is not an existing directory, falls back to external
        // storage.
        File folder = new File(dir == null || dir.isEmpty()
                ? Environment.getExternalStorageDirectory().getAbsolutePath() : dir);
        if (!folder.isDirectory()) {
            folder = Environment.getExternalStorageDirectory();
        }
        final File current = folder;

        List<String> names = new ArrayList<>();
        // listFiles gives null for an unreadable folder, which leaves the list empty apart from
        // "..".
        File[] children = current.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    names.add(child.getName());
                }
            }
        }
        // Sorted in String order, so capitals come first. ".." goes in front only when there is a
        // parent, which is why the click handler repeats that check before treating index 0 as up.
        // Example: in /a with folders b and C the items are .., C, b, and index 2 opens /a/b.
        Collections.sort(names);
        if (current.getParentFile() != null) {
            names.add(0, "..");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(current.getAbsolutePath())
                .setItems(names.toArray(new String[0]), (dialog, which) -> chooseDirectory(
                        which == 0 && current.getParentFile() != null
                                ? current.getParent() : new File(current, names.get(which)).getAbsolutePath()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onChosenDir(current.getAbsolutePath()))
                .setNegativeButton(android.R.string.cancel, null);
        if (newFolderEnabled) {
            builder.setNeutralButton(R.string.new_folder, (dialog, which) -> askNewFolder(current));
        }
        builder.show();
    }

    private void askNewFolder(File parent) {
        EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.new_folder)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    File folder = new File(parent, input.getText().toString());
                    // If mkdir fails, for instance because the folder already exists, the parent
                    // is shown again.
                    chooseDirectory(folder.mkdir() ? folder.getAbsolutePath() : parent.getAbsolutePath());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
