/*
 * Empty common supertype, so that a Response can hold any of the payload classes.
 */
package com.ixlanix.sign.httpservice.dto;

public class BaseDTO {
}
