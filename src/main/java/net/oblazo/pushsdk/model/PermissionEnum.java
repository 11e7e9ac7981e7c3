package net.oblazo.pushsdk.model;

/**
 * Permisos que se registran en el servidor.
 */
public enum PermissionEnum {

    location("location"),
    phone("phone");

    private String text;

    PermissionEnum(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
