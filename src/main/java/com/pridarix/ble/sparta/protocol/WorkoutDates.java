/*
 * Keeps one process-wide list of workout times in static fields, created lazily on first use, plus
 * a shared lock object that callers can synchronize on. The finder scans the list for the first
 * entry whose completion flag matches, and the insert and get helpers pass positions straight to
 * the list.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.sparta.datamodel.WorkoutTime;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDates {

	private static List<WorkoutTime> workouts;
	private static Object lock;

	/**
	 * The lock is created once under the class monitor, so every caller gets the same object.
	 */
	public static synchronized Object getLock() {
		if (lock == null) {
			lock = new Object();
		}
		return lock;
	}

	public static synchronized List<WorkoutTime> getWorkouts() {
		if (workouts == null) {
			workouts = new ArrayList<WorkoutTime>();
		}

		return workouts;
	}

	public static synchronized  WorkoutTime findWorkoutByFlag(boolean workoutFlag) {
		// If the list was never created, nothing is found and null is returned; otherwise the
		// first match in list order wins.
		int nWorkouts = workouts != null ? workouts.size() : 0;
		if (workouts != null && nWorkouts > 0) {
			for (int i = 0; i < nWorkouts; i++) {
				WorkoutTime workoutTime = workouts.get(i);
				if (workoutTime.complete == workoutFlag) {
					return workoutTime;
				}

			}
		}
		return null;
	}

	public static void insertWorkout(int pos, WorkoutTime wt) {
		// Follows List.add index rules, so pos must be between 0 and the current size.
		getWorkouts().add(pos, wt);
	}

	public static WorkoutTime getWorkout(int pos) {

		return getWorkouts().get(pos);

	}



}
