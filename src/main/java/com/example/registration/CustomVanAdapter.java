package com.example.registration;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Drop-down list of the vans offered on the registration screen.
 */
public class CustomVanAdapter extends ArrayAdapter<String> {
    public CustomVanAdapter(Context context, ArrayList<String> vans) {
        // Each van is one line of text, shown in the list's order.
        super(context, android.R.layout.simple_dropdown_item_1line, vans);
    }
}
