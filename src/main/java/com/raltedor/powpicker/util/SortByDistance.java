/*
 * Orders a list of maps by squared distance from a reference point, reading each map's LATITUDE
 * and LONGITUDE strings. A bubble sort swaps the distance array and the list entries in step, so
 * the list passed in is reordered in place and returned.
 */
package com.raltedor.powpicker.util;

import java.util.ArrayList;
import java.util.Map;

public class SortByDistance {


	/**
	 * Each map must hold both keys as numeric strings; pointA holds latitude then longitude,
	 * matching pointB's order.
	 */
	public ArrayList<Map<String, Object>> SortByDistance(
			ArrayList<Map<String, Object>> initial, double[] pointA) {

		int count = initial.size();

		double[] Distance = new double[count];

		for (int i = 0; i < count; i++) {

			double[] pointB = new double[2];
			pointB[0] = Double.parseDouble((String) initial.get(i).get("LATITUDE"));
			pointB[1] = Double.parseDouble((String) initial.get(i).get("LONGITUDE"));

			Distance[i] = Distance(pointA, pointB);
		}

		return BubbleSort(Distance, initial);
	}

	private ArrayList<Map<String, Object>> BubbleSort(double[] Distance,
			ArrayList<Map<String, Object>> initial) {
		int count = Distance.length - 1;
		for (int i = count; i > 0; i--) {
			boolean isSort = false;
			for (int j = 0; j < i; j++) {
				// The strict comparison keeps entries at equal distance in their original order.
				if (Distance[j] > Distance[j + 1]) {
					double temp = Distance[j + 1];
					Distance[j + 1] = Distance[j];
					Distance[j] = temp;
					isSort = true;
					Map<String, Object> tempmap = initial.get(j + 1);
					initial.set(j + 1, initial.get(j));
					initial.set(j, tempmap);
				}
			}
			// A pass with no swaps means the remaining range is already ordered, so sorting stops
			// early.
			if (!isSort) {
				return initial;
			}
		}
		return initial;
	}

	/**
	 * Squared distance in degrees, without a square root, gives the same ordering; from (0,0) to
	 * (3,4) it is 9 + 16 = 25.
	 */
	private double Distance(double[] pointA, double[] pointB) {
		return Math.pow(pointA[0] - pointB[0], 2)
				+ Math.pow(pointA[1] - pointB[1], 2);
	}

}
