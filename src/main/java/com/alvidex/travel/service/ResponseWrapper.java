/*
 * Server answer envelope: a success flag plus a typed payload, read through isSuccess and getData.
 */
package com.alvidex.travel.service;

import lombok.Data;

@Data
public class ResponseWrapper<T> {
    private boolean success;
    private T data;
}
