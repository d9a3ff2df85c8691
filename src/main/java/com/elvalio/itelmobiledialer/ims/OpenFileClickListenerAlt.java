package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.File;

/**
 * Opens the file at a fixed path on click; a null path ignores the click, and existence is checked
 * only when the click happens.
 */
class OpenFileClickListenerAlt implements View.OnClickListener {
    final ImsChatFragment owner;
    final String filePath;

    OpenFileClickListenerAlt(ImsChatFragment owner, String filePath) {
        this.owner = owner;
        this.filePath = filePath;
    }

    @Override
    public final void onClick(View v) {
        if (this.filePath == null) return;

        File fileToShow = new File(this.filePath);
        // A file deleted after the row was built shows the toast.
        if (fileToShow.exists()) {
            ImsChatFragment.openFile(this.owner, fileToShow);
        } else {
            Toast.makeText(this.owner.activity.getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
        }
    }
}
