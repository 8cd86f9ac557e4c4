package com.zalleria.powwow.android.ui;

/**
 * A DialogFragmentActivity (Sherlock activity receiving the results of the DialogFragmentHelper
 * dialogs it shows) that Main builds on.
 */
public abstract class DialogFragmentActivityEx extends DialogFragmentActivity {
}
