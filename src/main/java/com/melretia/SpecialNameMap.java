package com.melretia;

import android.util.SparseArray;

/**
 * Names looked up by GameScreen.findKeyByName after those of NameMap.
 */
public class SpecialNameMap extends SparseArray<String> {
}
