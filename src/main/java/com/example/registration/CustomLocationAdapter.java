package com.example.registration;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Drop-down list of the locations of the van picked on the registration screen.
 */
public class CustomLocationAdapter extends ArrayAdapter<String> {
    public CustomLocationAdapter(Context context, ArrayList<String> locations) {
        // Each location is one line of text, shown in the list's order.
        super(context, android.R.layout.simple_dropdown_item_1line, locations);
    }
}
