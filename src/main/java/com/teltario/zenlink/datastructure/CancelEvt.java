/*
 * Public-field event carrying an ID and an index, which start empty and -1.
 */
package com.teltario.zenlink.datastructure;

public class CancelEvt {
    public CancelEvt ()
    {
        UniqueID = new String("");
        index = -1;
    }
    public String UniqueID;
    public int index;
}
