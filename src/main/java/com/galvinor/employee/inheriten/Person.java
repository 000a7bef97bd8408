/*
 * Serializable value that pairs a name, returned by toString, with a label, shown on contact
 * chips. The no-argument constructor sets every field to an empty string rather than null.
 */
package com.galvinor.employee.inheriten;

import java.io.Serializable;

public class Person implements Serializable {

    private String name;
    private String label;
    @SuppressWarnings("unused")
    private String note;

    public Person() {
        this.name = "";
        this.label = "";
        this.note = "";
    }

    public Person(String name, String label) {
        this.name = name;
        this.label = label;
        this.note = "";
    }

    public final String getName() {
        return name;
    }

    public final String getLabel() {
        return label;
    }

    @Override
    public String toString () {
        return name;
    }
}
