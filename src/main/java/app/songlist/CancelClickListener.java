/*
 * Dismisses the delete confirmation dialog when Cancel is pressed; the view holder passed in is
 * ignored.
 */
package app.songlist;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(SongAdapter.SongViewHolder songViewHolder) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
