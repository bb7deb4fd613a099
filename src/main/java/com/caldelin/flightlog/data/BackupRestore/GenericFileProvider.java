/*
 * Adds nothing to the support library FileProvider; it only supplies a separate class.
 */
package com.caldelin.flightlog.data.BackupRestore;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
