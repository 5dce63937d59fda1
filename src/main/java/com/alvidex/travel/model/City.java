/*
 * Holds a city's place names, source URLs, image and crawl status, with Lombok-generated
 * accessors.
 */
package com.alvidex.travel.model;

import lombok.Data;

@Data
public class City {
	private Long id;

	private String country;

	private String province;

	private String city;

	private String qunarBaseUrl;

	private String wikiBaseUrl;

	private Boolean municipality;

	private Boolean crawlSuccess;

	private String imageUrl;
}
