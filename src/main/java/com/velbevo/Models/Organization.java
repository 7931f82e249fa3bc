package com.velbevo.Models;

/**
 * An organization of the signed-in user: the master organization or one of its children.
 */
public class Organization {

    private String name;
    private int id;

    public Organization(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
