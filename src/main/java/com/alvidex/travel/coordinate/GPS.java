/*
 * Latitude and longitude in degrees, with Lombok accessors and a (lat, lon) constructor.
 */
package com.alvidex.travel.coordinate;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GPS {
    private double lat;
    private double lon;
}
