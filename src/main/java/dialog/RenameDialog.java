/*
 * Builds an AlertDialog whose only content is a single-line EditText filled with the given name.
 * The constructor that was used decides the callback: the first sets songViewHolderRename and the
 * second sets renameListener. The positive button checks songViewHolderRename first. The text is
 * passed on exactly as typed, with no trimming and no check for an empty name.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Asks for a song's new name in a text field that starts with its current name; Rename hands the
 * text to the callback it was given, Cancel only closes.
 */
public class RenameDialog extends DialogFragment {
    public interface SongViewHolderRename {
        void rename(String text);
    }

    public interface RenameListener {
        void renameSong(String newName);
    }

    /**
     * The text the field starts with, which the user then edits.
     */
    public final String name;
    public SongViewHolderRename songViewHolderRename;
    public RenameListener renameListener;

    public RenameDialog(SongViewHolderRename songViewHolderRename, String name) {
        this.songViewHolderRename = songViewHolderRename;
        this.name = name;
    }

    public RenameDialog(String name, RenameListener renameListener) {
        this.name = name;
        this.renameListener = renameListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from getActivity(), so the dialog can only be created while the fragment is
        // attached to an activity.
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine(true);
        editText.setText(name);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Rename")
                .setView(editText)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Read when the button is clicked, so the user's edited text is passed on,
                        // not the name the field started with.
                        String text = editText.getText().toString();
                        // The view-holder callback wins when it is present; otherwise
                        // renameListener is called, which the second constructor sets.
                        if (songViewHolderRename != null)
                            songViewHolderRename.rename(text);
                        else
                            renameListener.renameSong(text);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
