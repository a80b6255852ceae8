/*
 * Shows the entries of a folder as a list and lets the user walk down into subfolders. The caller
 * uses the setters to choose the start folder and the filters, then shows the dialog. onCreate
 * builds the list and calls showDirectory. showDirectory refills the entries field and a matching
 * list of names. A click's position indexes entries, so the two lists must stay in the same order.
 */
package com.sylevel.bmmaps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sylevel.bmmaps.classes.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the entries of one folder by name. Tapping a folder opens it; tapping a selectable file
 * hands it to the listener.
 */
public class FileChooserDialog extends Dialog {

    public interface FileChooserListener {
        void onFileSelected(Dialog source, File file);
        void onFileNamed(Dialog source, File folder, String name);
    }

    /**
     * Must be set with setStartDirectory before the dialog is shown, because onCreate passes it
     * straight to showDirectory.
     */
    private File currentDirectory;
    private boolean showHidden;
    private boolean showFolders = true;
    private boolean showFiles = true;
    private boolean filesSelectable = true;
    private FileChooserListener listener;
    /**
     * The files behind the visible rows, at the same indexes as the adapter's names.
     */
    private final ArrayList<File> entries = new ArrayList<>();
    private ListView listView;

    public FileChooserDialog(Context context) {
        super(context);
    }

    public void setStartDirectory(String path) {
        currentDirectory = new File(path);
    }

    public void setShowHidden(boolean show) {
        showHidden = show;
    }

    public void setShowFolders(boolean show) {
        showFolders = show;
    }

    public void setShowFiles(boolean show) {
        showFiles = show;
    }

    public void setFilesSelectable(boolean selectable) {
        filesSelectable = selectable;
    }

    public void setListener(FileChooserListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(getContext());
        // The row position indexes entries directly. This works because showDirectory builds the
        // names from entries in the same order.
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClick(entries.get(position)));
        setContentView(listView);
        showDirectory(currentDirectory);
    }

    private void onEntryClick(File entry) {
        Logger.enter("FileChooserDialog", "onEntryClick()");
        // A folder always opens, whatever the flags are. A file goes to the listener only when
        // files are selectable and a listener is set; otherwise the tap does nothing.
        if (entry.isDirectory()) {
            showDirectory(entry);
        } else if (filesSelectable && listener != null) {
            listener.onFileSelected(this, entry);
        }
        Logger.exit("FileChooserDialog", "onEntryClick()");
    }

    private void showDirectory(File directory) {
        currentDirectory = directory;
        setTitle(directory.getAbsolutePath());
        entries.clear();
        // listFiles returns null when the path is not a readable folder. The list is then empty,
        // but the title still shows the path.
        File[] files = directory.listFiles();
        if (files != null) {
            // File sorts by path name, so on Android the order is case-sensitive and "B" comes
            // before "a".
            Arrays.sort(files);
            for (File f : files) {
                // Hidden entries need showHidden. Beyond that, a folder needs showFolders and a
                // file needs showFiles. For example, a hidden folder such as ".cache" appears only
                // when both showHidden and showFolders are true.
                if ((showHidden || !f.isHidden()) && (f.isDirectory() ? showFolders : showFiles)) {
                    entries.add(f);
                }
            }
        }
        ArrayList<String> names = new ArrayList<>();
        for (File f : entries) {
            // Folder names get a trailing separator, such as "maps/", so they stand apart from
            // file names.
            names.add(f.isDirectory() ? f.getName() + File.separator : f.getName());
        }
        // A new adapter replaces all the rows on each call.
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }
}
