package com.dorbedex.dorbedex;

/** A host activity that wants to know when the signature drawn in it has been saved. */
public interface ParentActivity {
    void onSignatureSaved();
}
