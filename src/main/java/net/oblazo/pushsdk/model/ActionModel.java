package net.oblazo.pushsdk.model;

/**
 * Modelo para los tipos de acciones.
 */
public class ActionModel {

    /** Tipos de acciones */
    public enum ActionEnum {

        openApp("OpenApp"),
        openURL("OpenURL"),
        share("Share"),
        video("Video"),
        click2Call("Click2Call"),
        redirect2Market("Redirect2Market");

        private String text;

        ActionEnum(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    ActionEnum action = ActionEnum.openApp;
    String data = null;

    /**
     * Constructor de la clase.
     *
     * @param action Acción.
     * @param data Datos.
     */
    public ActionModel(String action, String data) {
        // Expects the constant name such as "openApp", not its text "OpenApp"; unmatched names
        // throw IllegalArgumentException.
        this.action = ActionEnum.valueOf(action);
        this.data = data;
    }

    /**
     * Constructor de la clase.
     */
    public ActionModel() {
    }
}
