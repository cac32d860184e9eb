package net.mivitia.amd.businessobjects;

public class Category {
    private String name;
    private String pin;

    public Category(String name, String pin) {
        this.name = name;
        this.pin = pin;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }
}
