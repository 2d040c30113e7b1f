/*
 * Binds the minimal web-host callbacks to CurrentBase and this app's Settings.
 */
package com.brivirel.iseira;

import com.brivirel.incalib.CurrentBase;
import com.brivirel.incalib.MinimumWebHostCallbacks;

public interface Callbacks extends MinimumWebHostCallbacks<CurrentBase, Settings> {
}
