/*
 * Presents a typed List<T> as a List<Object> by forwarding each overridden operation to the
 * wrapped list. Changes made through the wrapper show in the original, and changes to the original
 * show here.
 */
package com.fenbetec.util;

import java.util.AbstractList;
import java.util.List;

public class ObjectListWrapper<T> extends AbstractList<Object> {

    /**
     * Backing list; the wrapper holds no elements of its own.
     */
    private List<T> realList;

    public ObjectListWrapper(List<T> realList) { this.realList = realList; }

    @Override
    public boolean add(Object object) { return realList.add((T) object); }
    
    @Override @SuppressWarnings("unchecked")
    public void add(int location, Object object) { realList.add(location, (T) object); }
    
    @Override
    public void clear() { realList.clear(); }
    
    @Override
    public boolean contains(Object object) { return realList.contains(object); }
    
    @Override
    public Object get (int location) { return realList.get(location); }
    
    @Override
    public int indexOf(Object o) { return realList.indexOf(o); }
    
    @Override
    public boolean isEmpty() { return realList.isEmpty(); }
    
    @Override
    public Object remove(int location) { return realList.remove(location); }

    @Override @SuppressWarnings("unchecked")
    public Object set(int location, Object object) { return realList.set(location, (T) object); }

    @Override
    public int size() { return realList.size(); }
    
}
