/*
 * Click listener for category rows; the constructor keeps neither argument, and a click runs no
 * code.
 */
package com.telmerix.rtvbroadcaster.archive.category;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ArchiveCategoryListener implements AdapterView.OnItemClickListener {

    public ArchiveCategoryListener(Activity activity, ArrayList<ArchiveCategoryObj> categories) {
        
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }
}
