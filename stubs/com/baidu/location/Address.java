/*
 * Stand-in for the Baidu location SDK, which can't be had here: the street address of a fix.
 */
package com.baidu.location;

public class Address {
    public final String street;
    public final String streetNumber;

    public Address() {
        this("", "");
    }

    public Address(String street, String streetNumber) {
        this.street = street == null ? "" : street;
        this.streetNumber = streetNumber == null ? "" : streetNumber;
    }
}
