/*
 * Account data whose accessors, equals, hashCode and toString are generated by Lombok @Data.
 */
package com.alvidex.travel.model;

import lombok.Data;

@Data
public class User {
    private String userName;
    private String password;
    private String email;
}
