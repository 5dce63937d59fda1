/*
 * Holds one scenic spot record as a mutable Lombok bean, with @Data generating accessors, equals,
 * hashCode and toString from every field.
 */
package com.alvidex.travel.model;

import lombok.Data;

@Data
public class Spot {
    private Long id;
    private String city;
    private Integer pageNum;
    private Integer offset;
    private Double lat;
    private Double lng;
    private Integer strategyNum;
    private Integer commentNum;
    private String name;
    private String enName;
    private Double visPercent;
    private Integer score;
    private Integer ranking;
    private String spotDesc;
    private String qunarUrl;
    private String hybirdQunarUrl;
    private String imageSrc;
    private Integer lingerMinutes;
    /**
     * Unlike the boxed fields, this primitive can never be null and starts as false.
     */
    private boolean checked = false;
}
