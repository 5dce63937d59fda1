/*
 * Serializable record of one spot scheduled on a given day of a plan, sortable by priority.
 */
package com.alvidex.travel.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class DailySpotPlan implements Serializable ,Comparable<DailySpotPlan>{
	private Long id;

	private Long userId;

	private Long planId;

	private Long spotId;

	private String spotName;

	private String spotImage;

	private Date day;

	private Integer priority;

	private Integer lingerMinutes;

	private Date createTime;

	private Date updateTime;

	@Override
	public int compareTo(DailySpotPlan another) {
		// Sorts ascending, so priority 1 comes before 3; both priorities are unboxed and must be
		// set.
		return this.priority.compareTo(another.getPriority());
	}
}
