/*
 * Wraps an ArrayList of items with a public size counter; items are added one by one, replaced
 * from an array, or read back as an array.
 */
package com.pridarix.up.datamodel;

import java.util.ArrayList;

public class UpArrayList<T>{
	public int size = 0;
	public ArrayList<T> items = new ArrayList<T>();
	
	/**
	 * Clearing first means the list ends up holding exactly the array's elements in order; a null
	 * array throws NullPointerException in the loop.
	 */
	public void setItems(T[] items){
		this.items.clear();
		for (T item : items)
			this.items.add(item);
	}

	public T[] getItems(){
		// items is public and reassignable, so null comes back only if a caller set the field to
		// null.
		if(items != null){
			return (T[]) items.toArray();
		}
		else{
			return null;
		}
	}
	
	public void addItem(T t){
		this.items.add(t);		
		this.size++;		
	}
	
}
