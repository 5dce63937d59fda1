/*
 * Mutable Lombok bean for one travel plan, holding its owner, name, city, date range and creation
 * and update timestamps, and marked Serializable.
 */
package com.alvidex.travel.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class TravelPlan implements Serializable {
    private Long id;
    private Long userId;
    private String name;
    private String city;
    private Date startDate;
    private Date endDate;
    private Date createTime;
    private Date updateTime;
}
