package org.evladex.abacusromania.customMenu;

/**
 * One item of the circular menu: its R.id.action_* id, its title and its icon.
 */
public class CustomMenu {
    private final int id;
    private final String text;
    private final int imageRes;

    public CustomMenu(int id, String text, int imageRes) {
        this.id = id;
        this.text = text;
        this.imageRes = imageRes;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getImageRes() {
        return imageRes;
    }
}
