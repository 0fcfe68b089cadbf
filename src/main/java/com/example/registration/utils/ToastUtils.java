/*
 * Shows toasts to the agent. Success messages use the short duration, while errors and warnings
 * stay up for the long one.
 */
package com.example.registration.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the agent.
 */
public class ToastUtils {
    public static void showSuccessToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showWarningToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
