package net.mivitia.amd.businessobjects;

import java.util.LinkedList;

public class Domain {
    private String name;
    private LinkedList<Category> categories;

    public Domain(String name, LinkedList<Category> categories) {
        this.name = name;
        this.categories = categories;
    }

    public String getName() {
        return name;
    }

    public LinkedList<Category> getCategories() {
        return categories;
    }
}
