/*
 * Lombok data holder for the signed-in user's id, name and password.
 */
package com.alvidex.travel.session;

import lombok.Data;

@Data
public class UserInfo {
    private Long userId;
    private String userName;
    private String password;
}
