/*
 * Describes one sort option: a label resource id, a position, a direction, a selected flag, a
 * comparator and an optional reverse comparator. Five constructors fill different subsets of these
 * fields. toggleDirection flips between the two direction constants.
 */
package com.ik.ovu.objects;

import java.util.Comparator;

public class SortItem<T> {

	public static final int FILTER_UP = 1;
	public static final int FILTER_DOWN = -1;

	public int labelId;
	public int index;
	/**
	 * Every new option starts in the FILTER_UP direction.
	 */
	public int direction = FILTER_UP;
	public boolean selected = false;

	public Comparator<T> comparator;
	/**
	 * Stays null when a constructor without a reverse comparator is used.
	 */
	public Comparator<T> comparatorReverse;

	public SortItem(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	public SortItem(Comparator<T> comparator, int labelId) {
		this.comparator = comparator;
		this.labelId = labelId;
	}

	public SortItem(Comparator<T> comparator, int labelId, int index) {
		this.comparator = comparator;
		this.labelId = labelId;
		this.index = index;
	}

	public SortItem(Comparator<T> comparator, Comparator<T> comparatorReverse, int labelId) {
		this.comparator = comparator;
		this.comparatorReverse = comparatorReverse;
		this.labelId = labelId;
	}

	public SortItem(Comparator<T> comparator, Comparator<T> comparatorReverse, int labelId, int index) {
		this.comparator = comparator;
		this.comparatorReverse = comparatorReverse;
		this.labelId = labelId;
		this.index = index;
	}

	/**
	 * Only FILTER_DOWN turns into FILTER_UP; any other value, including an unexpected one such as
	 * 0, becomes FILTER_DOWN.
	 */
	public void toggleDirection() {
		this.direction = (this.direction == FILTER_DOWN) ? FILTER_UP : FILTER_DOWN;
	}
}
