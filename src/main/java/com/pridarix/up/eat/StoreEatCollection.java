/*
 * Holds two lists of food scans, one eaten and one saved, together with total, offset and limit
 * paging numbers that the caller sets.
 */
package com.pridarix.up.eat;

import com.pridarix.up.datamodel.FoodScanData;

import java.util.ArrayList;

public class StoreEatCollection {

	private ArrayList<FoodScanData> eatenScans = new ArrayList<FoodScanData>();
	private ArrayList<FoodScanData> savedScans = new ArrayList<FoodScanData>();
	private int total;
	private int offset;
	private int limit;
	
	public StoreEatCollection() {
		
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by the caller change this collection.
	 */
	public ArrayList<FoodScanData> getEatenScans() {
		return this.eatenScans;
	}
	
	public ArrayList<FoodScanData> getSavedScans() {
		return this.savedScans;
	}
	
	public int getTotal() {
		return this.total;
	}
	
	public int getOffset() {
		return this.offset;
	}
	
	public int getLimit() {
		return this.limit;
	}
	
	/**
	 * Appends each scan in order and keeps duplicates; a null list throws from the for-each loop.
	 */
	public void addEatenScans(ArrayList<FoodScanData> fds) {
		
		for (FoodScanData scan : fds) {
			this.eatenScans.add(scan);
		}
	}

	public void addSavedScans(ArrayList<FoodScanData> fds) {
		
		for (FoodScanData scan : fds) {
			this.savedScans.add(scan);
		}
	}

	public void setTotal(int total) {
		this.total = total;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
}
