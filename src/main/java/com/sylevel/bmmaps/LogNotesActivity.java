/*
 * Shows a station's notes in a full-screen text box and writes them back to disk. onCreate fixes
 * the notes.txt file in the PID's folder and loads it once. onPause then rewrites that same file
 * with whatever the box holds each time the screen loses focus.
 */
package com.sylevel.bmmaps;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;

import com.sylevel.bmmaps.classes.FileUtilities;
import com.sylevel.bmmaps.classes.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows a station's notes for editing and keeps them in a text file in the station's folder.
 */
public class LogNotesActivity extends Activity {
    private EditText notesText;
    private File notesFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.enter("LogNotesActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        String pid = getIntent().getStringExtra("PID");
        setTitle("[" + pid + "] Notes");
        // This is kept in a field because onPause writes to the same file that onCreate read.
        notesFile = new File(FileUtilities.getPidDirectory(pid, true, this), "notes.txt");

        notesText = new EditText(this);
        // Places the text at the top of the box; an EditText centres its text vertically by
        // default.
        notesText.setGravity(Gravity.TOP);
        try {
            // If no notes file exists yet, the box starts empty. A read error is logged and the
            // box also starts empty.
            if (notesFile.exists()) {
                notesText.setText(new String(Files.readAllBytes(notesFile.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            Logger.errorWithCause("LogNotesActivity", "onCreate()", "Reading notes.", t);
        }
        setContentView(notesText);
        Logger.exit("LogNotesActivity", "onCreate()");
    }

    @Override
    protected void onPause() {
        Logger.enter("LogNotesActivity", "onPause()");
        super.onPause();
        try {
            // Files.write with no options creates the file or truncates it, so each pause replaces
            // the whole file. Reading and writing both use UTF-8, so the text comes back
            // unchanged.
            Files.write(notesFile.toPath(), notesText.getText().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Logger.errorWithCause("LogNotesActivity", "onPause()", "Saving notes.", t);
        }
        Logger.exit("LogNotesActivity", "onPause()");
    }
}
