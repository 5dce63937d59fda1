/*
 * Describes a lat/lng bounding box, a result limit and the center spots to search around.
 */
package com.alvidex.travel.model;

import java.util.List;

import lombok.Data;

@Data
public class NearSpotRequest {
	private double minLat;

	private double minLng;

	private double maxLat;

	private double maxLng;

	private int limit;

	private List<Spot> centerSpotList;
}
