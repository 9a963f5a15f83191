/*
 * Mutable record of an index, name and type; the two-argument constructor leaves type at 0.
 */
package com.melnevik.smart.data;

/**
 * 指纹节点类
 * */
public class FingerPrint {
    public int index;
    public String name;
    public int type;
    
    public FingerPrint() {
        super();
    }
    
    public FingerPrint(int index, String name) {
        
        this.index = index;
        this.name = name;
    }
}
