package com.melretia;

import android.util.SparseArray;

/**
 * Names looked up by GameScreen.findKeyByName.
 */
public class NameMap extends SparseArray<String> {
}
