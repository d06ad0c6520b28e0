package com.lorlenix.sdk.base;

import android.app.DialogFragment;

/**
 * The platform DialogFragment the SDK's dialogs build on.
 */
public class BaseDialogFragment extends DialogFragment {
}
