/*
 * Lists saved tapes, which are the ".html" files in the app's private files directory, shown
 * newest modified first and without the extension. tapeNames backs the adapter, and reloadTapeList
 * refills it from disk and notifies the adapter; every rename or delete ends with that call. A tap
 * reads the file and starts TapeView with the name and contents as extras. A long press opens a
 * dialog to rename or delete, where delete asks for confirmation. deleteAllAdvTape, after
 * confirming, removes every file in the directory, not only the .html ones.
 */
package com.renmevel.ashley.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.renmevel.ashley.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class ListTape extends BaseActivity {

    /**
     * Wraps tapeNames, so changing that list and calling notifyDataSetChanged redraws the rows.
     */
    private ArrayAdapter<String> adapter;
    private final ArrayList<String> tapeNames = new ArrayList<>();

    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listtape);
        ListView listView = findViewById(R.id.ListView);

        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, tapeNames);

        setTitle("Saved Tape");
        listView.setAdapter(adapter);


        reloadTapeList();
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener((parent, view, position, id) -> openTape(parent, view, position, id));

        // showEditDialog returns true, which consumes the long press so it does not also count as
        // a tap.
        listView.setOnItemLongClickListener((parent, view, position, id) -> showEditDialog(parent, view, position, id));
    }


    public void Done(View v) {
        this.finish();

    }


    public void deleteAllAdvTape(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm Delete")
                .setMessage(getString(R.string.delete_all_tape_dialog_title))
                .setCancelable(true)
                .setNegativeButton("Cancel", ListTape::cancelDialog)
                .setPositiveButton("Yes", (dialog, which) -> deleteAllFiles(dialog, which)).create().show();
    }


    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }


    private void deleteAllFiles(DialogInterface dialog, int id) {
        // Deletes each entry in the directory whatever its extension. The results of delete are
        // ignored, and the reload shows what is actually left.
        File[] dirList = getBaseContext().getFilesDir().listFiles();

        if (dirList != null) {
            for (int i = 0; i < dirList.length; i++) {
                dirList[i].delete();
            }
        }
        reloadTapeList();
    }


    /**
     * This method loads the selected tape to the TapeView
     */

    private void openTape(AdapterView<?> adview, View v, int position, long id) {

        Intent intent;

        intent = new Intent(getBaseContext(), TapeView.class);
        // position indexes tapeNames directly, because the adapter shows that list in the same
        // order.
        String fileName = tapeNames.get(position);

        // The extra carries the name with its extension; for example, "Budget" becomes
        // "Budget.html".
        intent.putExtra("com.renmevel.ashley.HTML", fileName + ".html");
        fileName = fileName + ".html";

        StringBuilder contents = new StringBuilder();

        try {
            File file = new File(this.getBaseContext().getFilesDir() + File.separator + fileName);
            BufferedReader reader = new BufferedReader(new FileReader(file));

            String line;

            // readLine drops line terminators, so each line gets "\n" back; CRLF becomes LF and
            // the text always ends with a newline.
            while ((line = reader.readLine()) != null) {
                contents.append(line).append("\n");
            }
            reader.close();
        } catch (Exception error) {
            // On a read failure TapeView still starts, with whatever was read so far, which may be
            // empty.
            Log.v("fileContents", error.toString());
        }
        intent.putExtra("com.renmevel.ashley.Arg", contents.toString());

        this.startActivity(intent);
    }


    /**
     * As an InputFilter, returning "" drops the whole inserted chunk if any character is not
     * allowed, and null keeps it. Allowed characters are letters, digits, underscore, hyphen,
     * space, comma, period and parentheses. For example, pasting "a/b" inserts nothing.
     */
    private static CharSequence filterFileNameChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i)) &&
                    "_- ,.()".indexOf(source.charAt(i)) < 0) {
                return "";
            }
        }
        return null;
    }

    private void renameTape(EditText et, String oldFileName, String originalFileName, DialogInterface dialog, int which)
    {
        String rename= et.getText().toString();
        String newFileName = getBaseContext().getFilesDir()+ File.separator + rename +".html";
        File renamedFile = new File(newFileName);
        File originalFile = new File(oldFileName);

        boolean duplicateExist=false;
        // Names are compared in lower case. Renaming "Budget" to "budget" finds its own file as a
        // duplicate, but the rename still goes ahead because it matches the original name.
        newFileName = (rename +".html").toLowerCase();
        originalFileName = (originalFileName +".html").toLowerCase();

        File[] fileList = (new File(getBaseContext().getFilesDir(),"")).listFiles();
        for (File file : fileList) {
            if (file.isFile() && (file.getName().toLowerCase().equals(newFileName))) {
                duplicateExist =true;

            }
        }
        // A clash with another file (ignoring case) or an empty name leaves everything unchanged,
        // with no message.
        if(!originalFileName.equals(newFileName) && duplicateExist){

        }else if (!rename.equals("")) {
            originalFile.renameTo(renamedFile);

            // Setting the modified time to now moves the renamed tape to the top of the
            // newest-first list.
            renamedFile.setLastModified(System.currentTimeMillis());

        }
        reloadTapeList();

    }

    private boolean showEditDialog(AdapterView<?> adview, View v, int position, long id) {
        String originalFileName = tapeNames.get(position);

        LayoutInflater layoutInflater = getLayoutInflater();
        View inputfieldView = layoutInflater.inflate(R.layout.view_tape_rename_textbox, null);
        EditText renameTextbox = inputfieldView.findViewById(R.id.edit_text_tape_rename);
        String oldFileName = this.getBaseContext().getFilesDir() + File.separator + originalFileName + ".html";

        renameTextbox.setInputType(InputType.TYPE_CLASS_TEXT);
        renameTextbox.setMaxLines(1);
        renameTextbox.setText(originalFileName);
        renameTextbox.selectAll();

        InputFilter specialCharacterFilter = (source, start, end, dest, dstart, dend) -> filterFileNameChars(source, start, end, dest, dstart, dend);

        // Limits input to 25 characters, then applies the character filter. The text set above was
        // set before the filters, so it is not trimmed by them.
        renameTextbox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25), specialCharacterFilter});

        Dialog dialog = new AlertDialog.Builder(this)

                .setTitle("Edit File")
                .setCancelable(true)
                .setView(inputfieldView)
                .setNeutralButton("Rename", (dialog1, which) -> renameTape(renameTextbox, oldFileName, originalFileName, dialog1, which))
                .setNegativeButton("Delete", (dialog1, which) -> confirmDeleteTape(originalFileName, oldFileName, dialog1, which))
                .setPositiveButton("Cancel", ListTape::cancelEditDialog)
                .create();

        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        return true;

    }



    private void confirmDeleteTape(String originalFileName, String oldFileName, DialogInterface dialog, int which) {

        AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(this);
        confirmDeleteBuilder.setTitle("Confirm Delete");
        confirmDeleteBuilder.setMessage("Delete " + originalFileName + "?");
        confirmDeleteBuilder.setNegativeButton("No", (dialog1, which1) -> cancelConfirmDialog(dialog1, which1));
        // The file is deleted only after "Yes".
        confirmDeleteBuilder.setPositiveButton("Yes", (dialog1, which1) -> deleteTapeFile(oldFileName, dialog1, which1));
        confirmDeleteBuilder.show();
    }

    private void deleteTapeFile(String oldFileName, DialogInterface dialog, int which)  {

        new File(oldFileName).delete();

        reloadTapeList();
    }

    private static void cancelConfirmDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void cancelEditDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static int compareByModifiedDesc(File f1, File f2) {
        // Sorts newest first; for example, f1 modified at 100 and f2 at 200 gives a positive
        // result, so f2 comes first.
        return Long.compare(f2.lastModified(), f1.lastModified());
    }

    private void reloadTapeList() {
        File[] tapeFiles = getFilesDir().listFiles();

        // ArrayUtils.isEmpty is also true for null, so sorting is skipped when there are no files.
        if (!ArrayUtils.isEmpty(tapeFiles)) {
            Arrays.sort(tapeFiles, (f1, f2) -> compareByModifiedDesc(f1, f2));
        }

        // The list is cleared first so that a reload never adds duplicate names.
        tapeNames.clear();

        try {

            for (File tapefile : tapeFiles) {
                // The extension is compared case-sensitively, so a ".HTML" file is not listed.
                if (extOnly(tapefile.getName().trim()).equals(".html")) {
                    tapeNames.add(extTrim(tapefile.getName()));
                }
            }
        } catch (Exception e) {
            Log.v("listview exception", e.getMessage());

        }

        adapter.notifyDataSetChanged();
    }

    public String extTrim(String file) {
        // Cuts at the last dot, so "a.b.html" becomes "a.b". Here it is only called on names
        // ending in ".html".
        return file.substring(0, file.lastIndexOf("."));

    }

    public String extOnly(String file) {
        // For example, "notes.txt" gives ".txt", and a name with no dot gives "".
        if (!file.contains("."))
            return "";
        else
            return file.substring(file.lastIndexOf("."));

    }
}
