/*
 * Mutable pair of an index and a name, with empty and two-argument constructors.
 */
package com.melnevik.smart.data;

public class FingerPrintName {
    public int index;
    public String name;
    
    public FingerPrintName() {
        super();
    }
    
    public FingerPrintName(int index, String name) {

        this.index = index;
        this.name = name;
    }
}
